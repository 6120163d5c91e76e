// Stand-in for the support library's notification compat, under its obfuscated name: the
// builder's members that AppVpnService chains, handing on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class y {

    public static class b {
        private final Notification.Builder builder;

        public b(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        /** Large icon. */
        public b a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Small icon. */
        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Vibration pattern. */
        public b a(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /** Title. */
        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Ticker. */
        public b c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Time shown. */
        public b a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Intent sent when the notification is clicked. */
        public b a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Ongoing. */
        public b a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Cancelled when clicked. */
        public b b(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
