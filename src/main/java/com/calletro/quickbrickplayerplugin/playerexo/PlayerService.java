/*
 * Runs playback as a foreground lifecycle service around the player held by the shared
 * PlayerHolder. onCreate first goes foreground with a placeholder notification, then takes the
 * current player from the holder's live data, binds the holder, observes it, and routes the
 * player's own media notifications back into foreground start and stop. Clients bind through
 * LocalBinder to reach the service instance. The service stops itself when going foreground fails,
 * when the holder has no player or later emits null, and, if the player asks for it, when the app
 * task is removed.
 */
package com.calletro.quickbrickplayerplugin.playerexo;

import android.app.Notification;
import android.app.ServiceStartNotAllowedException;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.Observer;

import com.calletro.quickbrickplayerplugin.api.IPlayer;
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper;
import com.calletro.util.APLogger;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.NotificationUtil;

import java.util.Objects;

import resources.R;

import holder.PlayerHolder;

public final class PlayerService extends LifecycleService implements Observer<IPlayer> {

    public PlayerExo player;
    public PlayerHolder sharedPlayer;
    public LocalBinder binder;

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        binder = new PlayerService.LocalBinder(this);

        // Going foreground comes before any player lookup; if the system refuses it, no player,
        // holder binding or observer is set up.
        if (startForegroundSafely(NotificationMediaControlsHelper.INSTANCE.getNotificationId(), createNotification())) {
            sharedPlayer = PlayerHolder.instance();
            player = (PlayerExo) sharedPlayer.playerLiveData().getValue();

            // With no player in the holder the service stops without binding or observing, and
            // onDestroy then skips release because player stays null.
            if (player == null) {
                APLogger.error(TAG, "No player in PlayerViewModel state");
                stopSelf();
                return;
            }

            sharedPlayer.bind();
            // Using the service as lifecycle owner ties the subscription to the service's
            // lifetime; onChanged stops the service when the holder later emits null.
            sharedPlayer.playerLiveData().observe(this, this);

            player.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                @Override
                public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                    // An ongoing notification keeps the service in the foreground under the
                    // player's notification id; a non-ongoing one leaves foreground state but
                    // keeps the notification shown, because stopForeground is passed false.
                    if (ongoing) {
                        if (!startForegroundSafely(notificationId, notification)) {
                            APLogger.error(TAG, "Failed to start foreground service");
                            stopSelf();
                        }
                    } else {
                        stopForeground(false);
                    }
                }
            });

            player.enableNowPlaying(true);

            APLogger.info(TAG, "Service was created");
        } else {
            APLogger.error(TAG, "Failed to start foreground service");
            stopSelf();
        }
    }

    /**
     * Returns false only when Android 12 or later refuses the start with
     * ServiceStartNotAllowedException; on older versions the call is unguarded and the result is
     * true.
     */
    public final boolean startForegroundSafely(final int notificationId, final Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification);
            } catch (ServiceStartNotAllowedException ex) {
                return false;
            }
        } else {
            startForeground(notificationId, notification);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // player is non-null only when onCreate passed its null check and called bind, so this
        // release pairs with that bind.
        if (player != null) {
            sharedPlayer.release();
        }

        APLogger.info(TAG, "Service was stopped");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing happens unless a player exists and asks to stop on task removal; even then only
        // a root intent with ACTION_MAIN stops the service.
        if (!(player != null && player.shouldStopOnTaskRemoved())) {
            return;
        }

        if (Intent.ACTION_MAIN.equals(rootIntent != null ? rootIntent.getAction() : null)) {
            APLogger.info(TAG, "Stopping background playback since app task was removed");
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    /**
     * Builds the placeholder ongoing notification for the first foreground start; the
     * low-importance channel is created first because Android 8 and later need the channel before
     * posting to it.
     */
    public final Notification createNotification() {
        NotificationUtil.createNotificationChannel(
            this,
            "default_player",
            R.string.notifications_control_channel_title,
            R.string.notifications_control_channel_description,
            NotificationUtil.IMPORTANCE_LOW
        );

        return new NotificationCompat.Builder(this, "default_player")
            .setSmallIcon(R.drawable.exo_notification_small_icon)
            .setContentTitle(this.getString(R.string.notifications_control_channel_title))
            .setContentText(null)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onChanged(IPlayer iPlayer) {
        if (Objects.isNull(iPlayer)) {
            // Service shouldn't be active in this case
            stopSelf();
        }
    }

    public static final class LocalBinder extends Binder {
        public final PlayerService service;

        public LocalBinder(final PlayerService service) {
            this.service = service;
        }
    }

    private static final String TAG = "LifecycleService";
}
