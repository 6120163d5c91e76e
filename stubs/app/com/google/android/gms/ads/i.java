// Stand-in for the ad SDK's start-up call, under its obfuscated name: ads are not rebuilt, so it
// does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class i {

    public static void a(Context context, String applicationId) {
    }
}
