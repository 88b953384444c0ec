// Stand-in for the Intune App SDK (MAM), which no registry serves: hands on to NotificationManager.
package com.microsoft.intune.mam.client.app;

import android.app.Notification;
import android.app.NotificationManager;

public final class MAMNotificationManagement {
    public static void notify(NotificationManager manager, int id, Notification notification) {
        manager.notify(id, notification);
    }
}
