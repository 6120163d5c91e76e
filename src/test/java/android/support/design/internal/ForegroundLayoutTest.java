/*
 * Checks ForegroundLinearLayout under Robolectric: where draw places the foreground for given
 * gravity and padding attributes, that pressing the view reaches the drawable's state, and how
 * setForegroundGravity completes a one-axis gravity.
 */
package android.support.design.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.welnelin.securetun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout that draws a foreground, built from its XML attributes. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lays the view out at exactly 100 by 100 with padding 10 and draws it once, so the size
     * change sets the bounds flag and draw computes the drawable's bounds.
     */
    private static Rect drawnBounds(ForegroundLinearLayout layout) {
        layout.setPadding(10, 10, 10, 10);
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        layout.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        return layout.getForeground().getBounds();
    }

    @Test
    public void placesTheForegroundByGravityAndPadding() {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/ic_welnelin_notif")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right")
                .addAttribute(R.attr.foregroundInsidePadding, "false")
                .build();
        // With foregroundInsidePadding false the box is (10,10,90,90); BOTTOM|RIGHT puts the
        // drawable, 24 pixels on a side here, in its corner at (66,66,90,90).
        assertEquals(new Rect(66, 66, 90, 90), drawnBounds(new ForegroundLinearLayout(context, attributes)));

        AttributeSet whole = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/ic_welnelin_notif")
                .build();
        // Without those attributes the gravity stays FILL and the flag true, so the drawable
        // covers the whole view.
        assertEquals(new Rect(0, 0, 100, 100), drawnBounds(new ForegroundLinearLayout(context, whole)));
    }

    @Test
    public void foregroundStateFollowsTheView() {
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context);
        StateListDrawable foreground = new StateListDrawable();
        foreground.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff0000ff));
        layout.setForeground(foreground);
        // setPressed triggers drawableStateChanged, which copies the pressed state into the
        // stateful foreground.
        layout.setPressed(true);
        boolean pressed = false;
        for (int state : foreground.getState()) pressed |= state == android.R.attr.state_pressed;
        assertTrue(pressed);
    }

    @Test
    public void partialGravityIsCompleted() {
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context);
        layout.setForegroundGravity(Gravity.BOTTOM);
        // START is added because BOTTOM sets no horizontal bits; TOP is added below because RIGHT
        // sets no vertical ones.
        assertEquals(Gravity.BOTTOM | Gravity.START, layout.getForegroundGravity());
        layout.setForegroundGravity(Gravity.RIGHT);
        assertEquals(Gravity.RIGHT | Gravity.TOP, layout.getForegroundGravity());
    }
}
