/*
 * Deletes the app's notification channels except those whose ids are listed.
 */
package com.jalriro.common.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

public class NotificationUtil {

    /**
     * exceptions must not be null; an empty array deletes every channel. Ids are compared exactly.
     * A failure deleting one channel is logged and the loop goes on with the rest.
     */
    public static void deleteChannelsExcept(Context context, String[] exceptions) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        for (NotificationChannel channel : channels) {
            String channelId = channel.getId();
            boolean excepted = false;
            for (String exception : exceptions) {
                if (channelId.equals(exception)) {
                    excepted = true;
                }
            }
            if (excepted) {
                continue;
            }
            try {
                notificationManager.deleteNotificationChannel(channelId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
