/*
 * Runs a VPN tunnel as a foreground service: connection work happens on a background ConnectTask,
 * and a bound client drives it through VpnBinder. startConnection launches the task, which loops:
 * it waits on connectionLock while offline, starts a HeaderTunnelSession with the first JSON
 * parameter, and retries after a pause until the session is marked failed, the task is cancelled
 * or the attempt limit is passed. The listener method onComplete publishes progress, which starts
 * a countdown on the main thread; when the countdown expires it stops the connection. Every state
 * change goes out as a local broadcast, and most also update the foreground notification.
 */
package com.welnelin.securetun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class AppVpnService extends VpnService implements VpnBuilderProvider, SocketProtector {

    /**
     * Monitor shared by three parties. connect() waits on it for up to 5 seconds while there is no
     * network, and ConnectivityReceiver and cleanUp call notifyAll on it so the wait ends early on
     * reconnection or on a stop request.
     */
    public static final Object connectionLock = new Object();
    /**
     * Static running totals fed by the onUpload and onDownload callbacks, read through the binder
     * getters and zeroed in onDestroy.
     */
    private static long uploadedBytes = 0;
    private static long downloadedBytes = 0;
    /**
     * Static so that stopTimer can cancel whichever countdown startTimer last created.
     */
    private static CountDownTimer connectionTimer;
    /**
     * Last millisUntilFinished seen by onTick; onProgress reuses it to resume the countdown when a
     * connection comes back.
     */
    private static long remainingMillis = 0L;
    public IBinder binder;
    private ConnectivityReceiver connectivityReceiver;
    private ConnectTask connectTask;
    /**
     * Guards appContext, which a client stores through setContext and which onDestroy and onRevoke
     * cast to Notifier, so only a Notifier may be passed there.
     */
    private Object contextLock;
    private Context appContext;


    public AppVpnService() {
        binder = new VpnBinder();
        contextLock = new Object();
    }

    /**
     * Unregisters any earlier receiver first, so repeated onStartCommand calls leave a single
     * registration.
     */
    private void registerConnectivityReceiver() {
        unregisterConnectivityReceiver();
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that is no longer registered throws, for example on a second call,
     * since the field keeps the old receiver; all exceptions here are ignored.
     */
    private void unregisterConnectivityReceiver() {
        try {

            if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * VpnService.Builder is an inner class that needs a service instance, so the session obtains
     * builders through this VpnBuilderProvider method.
     */
    @Override
    public Builder createBuilder() {
        return new Builder();
    }

    /**
     * Builds the ongoing notification from the string resource message_id and passes it to
     * startForeground under the fixed id 48998. Each call therefore replaces the previous status
     * text instead of adding a notification. Tapping it brings MainActivity forward, reusing an
     * existing instance.
     */
    protected void showNotification(int message_id) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String channel_id = "com.welnelin.securetun";


        // Android 8.0 and later need a channel before a notification can be posted; creating it
        // again with the same id on later calls does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel =
                    new NotificationChannel(channel_id, getText(R.string.app_name), importance);
            // Configure the notification channel.
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }


        Notification notification = new NotificationCompat
                .Builder(this, channel_id)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_welnelin_notif)
                .setTicker(getString(message_id))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(message_id))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
        startForeground(48998, notification);

    }

    /**
     * Posts a separate, auto-cancelling warning under its own id 9201 and a high-importance
     * channel named after that id. It can therefore vibrate and pop up without replacing the
     * status notification that showNotification keeps under 48998.
     */
    protected void showTimerNotification(long seconds) {
        int id = 9201;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channel_id = Integer.toString(id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel =
                    new NotificationChannel(channel_id, getText(R.string.app_name), importance);
            // Configure the notification channel.
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);
            mNotifyMgr.createNotificationChannel(mChannel);
        }

        String content = getString(R.string.app_name) + " " + "Timer is running low";

        Notification mNotification = new NotificationCompat
                .Builder(this, channel_id)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_welnelin_notif)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setContentTitle("Timer is running low")
                .setContentText("Click here to reset timer")
                .setTicker(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true).build();
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotifyMgr.notify(id, mNotification);

    }

    synchronized void broadcastState(String state) {
        broadcastStateWithMessage(state, null);
    }

    /**
     * The state goes in CONNECTION_STATE, and CONNECTION_MESSAGE is present only when message is
     * non-null, so receivers must treat it as optional. Local broadcasts stay inside this app's
     * process.
     */
    public void broadcastStateWithMessage(String state, String message) {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
        Intent i = new Intent("headertun.connectionstate");
        i.putExtra("CONNECTION_STATE", state);
        if (message != null) {
            i.putExtra("CONNECTION_MESSAGE", message);
        }
        bm.sendBroadcast(i);
    }

    /**
     * True only when an active network exists and reports connected; connect() checks this before
     * every attempt.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) return true;
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();


    }

    /**
     * Tears down in order: stop the session, tell the stored client through Notifier, clear the
     * byte totals, drop the connectivity receiver and remove the foreground notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((VpnBinder) binder).stopConnection();
        Context context = ((VpnBinder) binder).getContext();
        if (context != null) ((Notifier) context).notifyChanged();
        downloadedBytes = uploadedBytes = 0;
        unregisterConnectivityReceiver();
        stopForeground(true);
    }

    /**
     * Called when the system revokes the VPN, and by VpnBinder for the last transaction code. It
     * stops the connection and notifies the client but leaves the service running.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        ((VpnBinder) binder).stopConnection();
        Context context = ((VpnBinder) binder).getContext();
        if (context != null) ((Notifier) context).notifyChanged();
    }

    /**
     * Only registers the connectivity receiver; the tunnel itself starts through
     * VpnBinder.startConnection. START_STICKY asks the system to recreate the service if its
     * process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerConnectivityReceiver();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handed to the session as its SocketProtector so the tunnel's own sockets are kept off the
     * VPN interface instead of looping back into it.
     */
    @Override
    public boolean protect(Socket socket) {
        return super.protect(socket);
    }

    /**
     * Control object returned by onBind; onDestroy and onRevoke cast binder back to this type.
     */
    public class VpnBinder extends Binder {
        boolean connected = false;
        boolean timerRunning = false;
        /**
         * onTick compares against remainingMinutes * 60,000 ms. Warnings appear at 10 minutes left
         * (the max) and again at 5, 4, 3, 2 and 1.
         */
        long remainingMinutes = 10L;
        final long maxRemainingMinutes = 10L;
        //when to show last effort notification
        final long minRemainingMinutes = 5L;

        /**
         * Starts a countdown that ticks every second unless one is already flagged as running.
         * timerRunning becomes true only on the first tick and false again on finish or stopTimer.
         */
        private void startTimer(long millis) {
            if (!timerRunning) {
                connectionTimer = new CountDownTimer(millis, 1000L) {
                    @Override
                    public void onFinish() {
                        // Expiry ends the connection through cleanUp, which lets connect() leave
                        // its loop, and then tells listeners the time ran out.
                        stopConnection();
                        timerRunning = false;
                        broadcastState("headertun.connectionstateconnectiontimemillisfinished");
                    }

                    @Override

                    public void onTick(long millisUntilFinished) {
                        timerRunning = true;
                        remainingMillis = millisUntilFinished;
                        // Every tick publishes the remaining milliseconds as the message text.
                        broadcastStateWithMessage("headertun.connectionstateconnectiontimemillis", millisUntilFinished + "");
                        // Whenever the remaining time is at or below the current threshold, one
                        // minute is taken off remainingMinutes. Starting with 3 minutes left, the
                        // first tick (180,000) is under 600,000, so the 10-minute warning shows at
                        // once. The following ticks lower the threshold by one per second and warn
                        // again at 5, 4 and 3; after that, 2 minutes (120,000) is not reached yet.
                        if (millisUntilFinished <= 60000L * remainingMinutes) {
                            if (remainingMinutes == maxRemainingMinutes) {
                                showTimerNotification(millisUntilFinished);
                            }
                            if (remainingMinutes <= minRemainingMinutes) {
                                showTimerNotification(millisUntilFinished);
                            }
                            --remainingMinutes;
                        }
                    }
                }.start();
            }
        }

        /**
         * Cancels the current countdown and clears the running and connected flags.
         */
        private void stopTimer() {
            if (connectionTimer != null) connectionTimer.cancel();
            timerRunning = false;
            connected = false;
            // Back to the max, so the next countdown repeats the full set of warnings.
            remainingMinutes = maxRemainingMinutes;
        }

        /**
         * Both accessors hold contextLock, so a context stored on one thread is seen when read on
         * another.
         */
        public Context getContext() {
            synchronized (contextLock) {
                return appContext;
            }
        }

        public void setContext(Context context) {
            synchronized (contextLock) {
                appContext = context;
            }
        }

        /**
         * Returns true only if a fresh task was launched. An AsyncTask runs once, so a finished
         * one is replaced; a task still running is left alone and the call returns false.
         * THREAD_POOL_EXECUTOR keeps the long loop from holding up tasks on AsyncTask's default
         * serial executor.
         */
        public boolean startConnection(JSONObject... params) {
            if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.FINISHED) {

                connectTask = null;
            }
            if (connectTask == null) {
                connectTask = new ConnectTask();
            }
            boolean started = false;
            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                started = true;
            }
            return started;
        }

        public long getUploadedBytes() {
            return uploadedBytes;
        }

        public long getDownloadedBytes() {
            return downloadedBytes;
        }

        /**
         * True while the task has not finished and is not in its offline wait, so waiting for a
         * network reports as not connecting.
         */
        boolean isConnecting() {
            if (connectTask != null && connectTask.getStatus() != AsyncTask.Status.FINISHED) {

                if (connectTask.waitingForNetwork) return false;
                return true;
            }
            return false;
        }

        /**
         * cleanUp marks the session failed and wakes any network wait, which makes connect() leave
         * its loop. failed is cleared so that a requested stop is not reported as a connection
         * error in onFinished.
         */
        void stopConnection() {
            if (connectTask != null) {
                connectTask.cleanUp();
                connectTask.failed = false;
            }
        }

        void stopService() {
            stopConnection();
            stopSelf();
        }

        /**
         * stopTimer must run first because startTimer does nothing while timerRunning is set; the
         * countdown then restarts at a full hour whatever time was left.
         */
        public synchronized void reset() {
            stopTimer();
            timerRunning = false;
            // 60 * 60_000 = 3,600,000 ms, one hour.
            remainingMillis = 60 * 60_000;
            startTimer(remainingMillis);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // the last transaction code is used to revoke the VPN
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Single-use task: connect runs on a background thread, while onPreExecute, onProgressUpdate
     * and onPostExecute run on the main thread, where the countdown is started and stopped. It
     * also receives the session's traffic, readiness and log callbacks.
     */
    private class ConnectTask extends AsyncTask<JSONObject, String, String> implements ByteCountListener, CompletionListener, LogListener {
        HeaderTunnelSession session;
        boolean waitingForNetwork = false;
        /**
         * Counts retries; onComplete resets it to 0, so a later drop gets the full allowance
         * again.
         */
        int reconnectAttempts = 0;
        final int maxAttempts = 10;
        final int retryDelayMillis = 1500;
        /**
         * Set when connect() hits an unexpected exception, cleared by stopConnection, and reported
         * by onFinished as a connection error.
         */
        boolean failed = false;

        protected String connect(JSONObject... params) {

            try {
                session = new HeaderTunnelSession();
                session.setSocketProtector(AppVpnService.this);
                session.setVpnBuilderFactory(AppVpnService.this);
                session.setTrafficListener(this);
                session.setReadyListener(this);
                session.setMessageListener(this);

                int loop_count = 0;
                // The loop ends when cleanUp has marked the session failed, when the task is
                // cancelled, or when the retry count passes maxAttempts.
                while (!session.failed && !isCancelled()) {
                    if (reconnectAttempts > maxAttempts) {
                        break;
                    }

                    failed = false;
                    if (!isNetworkConnected()) {
                        waitingForNetwork = true;
                        broadcastState("headertun.connectionstatewaitingnetwork");
                        showNotification(R.string.waiting_network);
                        // Waits up to 5 seconds, or less if ConnectivityReceiver or cleanUp calls
                        // notifyAll, then rechecks. Offline rounds do not count as attempts, so
                        // this can repeat without limit.
                        synchronized (connectionLock) {
                            connectionLock.wait(5000);
                        }
                    } else {
                        waitingForNetwork = false;
                        try {
                            // params[0] is the session configuration. Called with no parameters
                            // this throws; it is caught below like any other failure and retried.
                            session.start(params[0]);
                        } catch (Exception e) {
                            e.printStackTrace(new PrintStream(System.out));
                            loop_count++;
                            // Only socket errors are logged to listeners, and the word "time" in
                            // the exception message selects the timeout text; other exceptions are
                            // only printed.
                            if (e instanceof SocketTimeoutException || e instanceof SocketException) {
                                if (e.getMessage() != null && e.getMessage().contains("time")) {
                                    log("Connection Timeout");
                                } else {
                                    log("Connection Failed");
                                }

                                // loop_count was just incremented, so this branch runs after every
                                // socket error: the server host is cleared and the streams closed
                                // before the next attempt.
                                if (loop_count > 0) {
                                    session.clearServerHost();
                                    session.closeStreams();
                                    loop_count = 0;
                                }
                            }
                        }
                        // Whether start returned or threw, another attempt follows after 1.5
                        // seconds unless stopped. With the counter starting at 0 and the limit at
                        // 10, start is tried up to 11 times: after the attempt with counter 10,
                        // the counter becomes 11 and the loop check breaks.
                        if (session.failed || isCancelled() || reconnectAttempts > maxAttempts) {
                            break;
                        } else {
                            reconnectAttempts++;
                            Thread.sleep(retryDelayMillis);
                            broadcastState("headertun.connectionstatereconnecting");
                            showNotification(R.string.is_reconnecting);
                        }
                    }
                }
            } catch (Exception e) {
                // An InterruptedException from the wait or the sleep also lands here and is
                // reported as a failure.
                e.printStackTrace(new PrintStream(System.out));
                failed = true;
            } finally {
                // Runs on every exit path, so the session is stopped before onPostExecute reports
                // the disconnect.
                broadcastState("headertun.connectionstatedisconnecting");
                if (session != null) session.stop();

            }
            return "";
        }

        @Override
        public void onComplete() {
            // Called once the session is up: it resets the retry count, and publishProgress hands
            // control to onProgressUpdate on the main thread, which starts the countdown.
            reconnectAttempts = 0;
            publishProgress((String[]) null);
            broadcastState("headertun.connectionstateconnected");
            showNotification(R.string.is_connected);
            waitingForNetwork = false;
        }

        @Override
        public void onUpload(long bytes) {
            uploadedBytes += bytes;
        }

        /**
         * Stops the countdown, then reports disconnected, an error if failed is set, and a
         * reconnection error when the retry count reached maxAttempts. The loop's limit break
         * leaves the count at 11, so the >= check catches it.
         */
        protected void onFinished(String result) {
            super.onPostExecute(result);
            try {
                ((VpnBinder) binder).stopTimer();
            } catch (Exception e) {
                log("ERROR! SOME COMPONENTS WERE ABSENT");
                cleanUp();
            }
            broadcastState("headertun.connectionstatedisconnected");
            if (failed) {
                broadcastState("headertun.connectionstateconnectionerror");
            }
            showNotification(R.string.is_disconnected);

            if (reconnectAttempts >= maxAttempts) {
                showNotification(R.string.reconnection_timeout);
                broadcastState("headertun.connectionstatereconnectionerror");
            }

        }

        /**
         * Resumes the saved countdown when more than 5 minutes remain, otherwise starts a new
         * hour. With 12 minutes (720,000 ms) saved, the timer resumes at 720,000; with 3 minutes
         * saved, it starts at 3,600,000.
         */
        protected void onProgress(String... result) {
            super.onProgressUpdate(result);
            try {
                ((VpnBinder) binder).startTimer(remainingMillis > 5 * 60_000 ? remainingMillis : 60 * 60_000);
            } catch (Exception e) {
                log("ERROR! SOME COMPONENTS WERE ABSENT");
                cleanUp();
            }
        }


        /**
         * session is null if this runs before connect() creates it; the NullPointerException is
         * ignored, and any waiting loop is still woken.
         */
        void cleanUp() {
            try {
                session.failed = true;
                session.stop();
            } catch (NullPointerException e) {
            }
            synchronized (connectionLock) {
                connectionLock.notifyAll();
            }
        }

        @Override
        public void onDownload(long bytes) {
            downloadedBytes += bytes;
        }

        /**
         * Log lines reach listeners as a connectionmessage state, with the text in
         * CONNECTION_MESSAGE.
         */
        @Override
        public void log(String message) {
            broadcastStateWithMessage("headertun.connectionstateconnectionmessage", message);
        }

        @Override
        protected String doInBackground(JSONObject[] params) {
            return connect(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background loop starts, so listeners see
            // connecting before any other state.
            broadcastState("headertun.connectionstateconnecting");
        }

        @Override
        protected void onProgressUpdate(String[] result) {
            onProgress(result);
        }
    }

    /**
     * Wakes the offline wait in connect() as soon as a connected network appears, instead of
     * letting it sit out the 5 seconds.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    try {
                        NetworkInfo network = ((ConnectivityManager) (getSystemService(CONNECTIVITY_SERVICE))).getActiveNetworkInfo();
                        if (network != null && network.getState() == NetworkInfo.State.CONNECTED) {
                            synchronized (connectionLock) {
                                connectionLock.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                        Log.d("ERROR", "NETWORK_OBJECT", e);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
