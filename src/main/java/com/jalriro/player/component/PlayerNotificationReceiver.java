/*
 * Builds and posts a media-style player notification with previous, play or pause, next and close
 * buttons, and turns taps on those buttons into calls on a shared ExoPlayer. setPlayer must run
 * first: createNotification reads player.isPlaying() to choose between the pause and play buttons,
 * and onReceive ignores actions while player is null. Every notification uses id 1000, so posting
 * again replaces the old one and cancelNotification or Close removes it. Each button's intent
 * carries its name as the intent action, which onReceive switches on.
 */
package com.jalriro.player.component;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlayer;

import app.player.ui.DrawableIds;

import org.apache.commons.lang3.StringUtils;

public class PlayerNotificationReceiver extends BroadcastReceiver {
    /**
     * Static because the system creates receiver instances for broadcasts, so what setPlayer
     * stores must outlive each onReceive.
     */
    private static ExoPlayer player;
    /**
     * Activity opened when the notification body is tapped; while it is null the notification has
     * no content intent.
     */
    private static Class<?> activityClass;

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Same id that createNotification posts with.
        notificationManager.cancel(1000);
    }

    public static void setPlayer(Class<?> activityClass, ExoPlayer player) {
        PlayerNotificationReceiver.activityClass = activityClass;
        PlayerNotificationReceiver.player = player;
    }

    public static Notification createNotification(Context context, String title, String subTitle,
                                                  MediaSessionCompat mediaSession) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on the first call and reused afterwards: low importance, with no
        // badge, lights, sound or vibration, and hidden on the lock screen.
        if (notificationManager.getNotificationChannel("PlayerController") == null) {
            NotificationChannel channel = new NotificationChannel("PlayerController", "PlayerController",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "PlayerController");
        builder.setSmallIcon(DrawableIds.notificationIcon);
        builder.setContentTitle(title);
        builder.setContentText(subTitle);
        builder.setCategory(Notification.CATEGORY_TRANSPORT);
        builder.setShowWhen(false);
        builder.setAutoCancel(false);
        // The compact view shows the first three actions added, in order previous, play or pause,
        // and next; close appears only in the expanded view.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mediaSession.getSessionToken()));
        if (activityClass != null) {
            Intent intent = new Intent(context, activityClass);
            // FLAG_ACTIVITY_CLEAR_TOP delivers the intent to an instance already in the task
            // instead of stacking another one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        // All pending intents share request code 1000 and stay distinct only because their actions
        // differ. With FLAG_CANCEL_CURRENT, two intents with the same action would replace each
        // other.
        Intent prevIntent = new Intent(context, PlayerNotificationReceiver.class);
        prevIntent.setAction("Previous");
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 1000, prevIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(DrawableIds.previous, "Previous", prevPendingIntent);

        // The choice is fixed when the notification is built, so after playback state changes
        // createNotification must run again to swap the button.
        if (player.isPlaying()) {
            Intent pauseIntent = new Intent(context, PlayerNotificationReceiver.class);
            pauseIntent.setAction("Pause");
            PendingIntent pausePendingIntent = PendingIntent.getBroadcast(context, 1000, pauseIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(DrawableIds.pause, "Pause", pausePendingIntent);
        } else {
            Intent playIntent = new Intent(context, PlayerNotificationReceiver.class);
            playIntent.setAction("Play");
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 1000, playIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(DrawableIds.play, "Play", playPendingIntent);
        }
        Intent nextIntent = new Intent(context, PlayerNotificationReceiver.class);
        nextIntent.setAction("Next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 1000, nextIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(DrawableIds.next, "Next", nextPendingIntent);

        Intent closeIntent = new Intent(context, PlayerNotificationReceiver.class);
        closeIntent.setAction("Close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 1000, closeIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.addAction(DrawableIds.close, "Close", closePendingIntent);

        Notification notification = builder.build();
        // The posted notification is the returned one, so the flag keeps it from being swiped away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(1000, notification);
        return notification;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with no action, or that arrive before setPlayer, are dropped.
        if (StringUtils.isEmpty(action) || player == null) {
            return;
        }
        switch (action) {
            case "Close":
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(1000);
                // Ends the whole process after removing the notification, which stops playback and
                // every activity with it.
                System.exit(0);
                break;
            case "Pause":
                player.pause();
                break;
            case "Play":
                player.play();
                break;
            case "Next":
                // ExoPlayer's seekToPrevious may restart the current item instead of moving back,
                // depending on the playback position.
                player.seekToNext();
                break;
            case "Previous":
                player.seekToPrevious();
                break;
        }
    }
}
