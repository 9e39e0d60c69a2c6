/*
 * Foreground service that owns the ongoing notification 1124, built from RemoteViews on channel
 * "ChannelID-01". The play and next buttons broadcast "dorletor.music" with their view id under
 * extra "2". The exit button restarts this service with action "updateNoti" and "2" set to true.
 * onStartCommand passes that exit intent to controlReceiver, which rebroadcasts the exit id and
 * leaves the foreground. Other local "updateNoti" broadcasts carry "play" and "title" and refresh
 * the label, art and icons. onDestroy cancels the notification and unregisters the receiver.
 */
package dorletor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// This service displays the notification bar
public class NotificationService extends Service {
    public NotificationService() {
    }

    /**
     * These are kept as fields so controlReceiver can change the views and rebuild the
     * notification after onCreate.
     */
    RemoteViews remoteViews;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    Notification notification;
    LocalBroadcastManager localBroadcastManager;

    // Broadcast the clicked control's id to the player
    private PendingIntent createControlIntent(int viewId) {
        Intent intent = new Intent("dorletor.music");
        intent.putExtra("2", viewId);
        // Using viewId as the request code keeps the play and next PendingIntents separate.
        // PendingIntent matching ignores extras, so with equal codes one would replace the other.
        return PendingIntent.getBroadcast(this, viewId, intent, 0);
    }

    private PendingIntent createExitIntent() {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("updateNoti");
        intent.putExtra("2", true);
        // getService sends the click to onStartCommand rather than to the local receiver. The
        // local receiver cannot get broadcasts from outside the app process.
        return PendingIntent.getService(this, R.id.notiExit, intent, 0);
    }

    BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extra "2" is a boolean exit flag on the way in and an int view id on the outgoing
            // "dorletor.music" intent.
            if (intent.getBooleanExtra("2", false)) {
                // If exit, change to global action
                Intent i = new Intent("dorletor.music");
                i.putExtra("2", R.id.notiExit);
                sendBroadcast(i);
                // Passing true also removes the notification. The service itself is not stopped
                // here.
                stopForeground(true);
            } else {
                // Not exit: Change play pause icon
                if (intent.getBooleanExtra("play", true)) {
                    remoteViews.setTextViewText(R.id.notiTv,
                            intent.getStringExtra("title"));
                    // The art is read from MyApplication on every update. A null value falls back
                    // to the shape drawable.
                    if (((MyApplication) getApplication()).albumArt != null) {
                        remoteViews.setImageViewBitmap(R.id.notibg, ((MyApplication) getApplication()).albumArt);
                    } else {
                        remoteViews.setImageViewResource(R.id.notibg, R.drawable.shape);
                    }
                    // While playing, the button shows pause, and the small icon is swapped to
                    // match.
                    remoteViews.setImageViewResource(R.id.notiPlay, R.drawable.pause);
                    notificationBuilder.setSmallIcon(R.drawable.btn_play);
                } else {
                    remoteViews.setImageViewResource(R.id.notiPlay, R.drawable.play);
                    notificationBuilder.setSmallIcon(R.drawable.btn_pause);
                }
                notification = notificationBuilder.build();
                // Reuses id 1124, the one given to startForeground, so it replaces the same
                // notification.
                notificationManager.notify(1124, notification);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; binding always throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local intent
        IntentFilter filter = new IntentFilter();
        filter.addAction("updateNoti");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered with LocalBroadcastManager, so only in-process "updateNoti"
        // broadcasts reach it.
        localBroadcastManager.registerReceiver(controlReceiver, filter);

        // Create notification content
        Intent nIntent = new Intent(this, MainActivityPlayer.class);
        // Tapping the notification body opens MainActivityPlayer.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nIntent, 0);

        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        remoteViews.setOnClickPendingIntent(R.id.notiExit, createExitIntent());
        remoteViews.setOnClickPendingIntent(R.id.notiPlay, createControlIntent(R.id.notiPlay));
        remoteViews.setOnClickPendingIntent(R.id.notiNext, createControlIntent(R.id.notiNext));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create notification channel on Android Oreo and newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "ChannelID-01",
                    "MusicChannel",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder =
                new NotificationCompat.Builder(this, "ChannelID-01");
        notificationBuilder.setSmallIcon(R.drawable.btn_pause);
        notificationBuilder.setContent(remoteViews);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        // Built here so onStartCommand has a notification ready for startForeground.
        notification = notificationBuilder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels id 1124 in case it is still showing after the service stops.
        notificationManager.cancel(1124);
        localBroadcastManager.unregisterReceiver(controlReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification exit button forwards exit as the global action
        if (intent != null && "updateNoti".equals(intent.getAction())
                && intent.getBooleanExtra("2", false)) {
            // The receiver is called directly, so the exit path does not rely on a broadcast.
            controlReceiver.onReceive(this, intent);
            return super.onStartCommand(intent, flags, startId);
        }
        // Every start other than an exit click promotes the service to the foreground again with
        // the stored notification.
        startForeground(1124, notification); // Start foreground service.

        return super.onStartCommand(intent, flags, startId);
    }
}
