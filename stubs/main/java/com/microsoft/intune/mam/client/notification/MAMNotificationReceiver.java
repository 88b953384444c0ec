// Stand-in for the Intune App SDK (MAM), which no registry serves: takes notifications from the SDK.
package com.microsoft.intune.mam.client.notification;

import com.microsoft.intune.mam.policy.notification.MAMNotification;

public interface MAMNotificationReceiver {
    boolean onReceive(MAMNotification notification);
}
