// Stand-in for the support library's local broadcast manager, under its obfuscated name: the
// platform's broadcasts, sent to this app's own package only.
package android.support.v4.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class c {
    private final Context context;

    private c(Context context) {
        this.context = context;
    }

    public static c a(Context context) {
        return new c(context.getApplicationContext());
    }

    /** Sends the intent to this app's receivers. */
    public void a(Intent intent) {
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }

    /** Registers a receiver. */
    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    /** Unregisters a receiver. */
    public void a(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }
}
