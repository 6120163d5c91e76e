// Stand-in for the support library's compat LinearLayout, under its obfuscated name: the
// platform's android.widget.LinearLayout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class at extends LinearLayout {

    public at(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
