/*
 * Runs the app's main screen under Robolectric with native graphics next to a local tunnel server
 * holding one account, then prints the visible texts and saves a PNG of the screen, so the result
 * can be looked at by hand.
 */
package com.welnelin.securetun;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the app's host: `mvn -q test -Dtest=Launch`. The host's part only:
 * the service and VPN consent, the tunnel server stand-in on 127.0.0.1; then MainActivity, whose
 * texts are printed and whose screen is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        new AndroidHost();
        // try-with-resources closes the server when the run ends, even on failure.
        try (TunnelServer server = new TunnelServer(Map.of("<username>", "<password>"))) {
            System.out.println("Tunnel server stand-in: " + server.address() + " (user <username>, password <password>)");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the work queued on the paused main looper, such as the service binding, before
            // the views are read.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // The bitmap matches the decor view's laid-out size; native graphics mode makes the
            // drawing real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }

    /**
     * Walks the view tree depth first, printing each non-empty text, or the hint in brackets for
     * an empty field.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println(text.getText());
            else if (text.getHint() != null) System.out.println("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
