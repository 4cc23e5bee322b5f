/*
 * ThreadFactory that hands each runnable to ChatNotificationRenderer.createThread and returns that
 * thread, adding no settings of its own.
 */
package app.tasks2;

import com.talretix.player.notifications.ChatNotificationRenderer;

import java.util.concurrent.ThreadFactory;

public final class NotificationThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return ChatNotificationRenderer.createThread(runnable);
    }
}
