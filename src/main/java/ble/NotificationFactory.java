/*
 * Wraps creation of a Notification.Builder bound to a context and a channel id in one static call.
 */
package ble;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationFactory {
    public static Notification.Builder createBuilder(
            Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
