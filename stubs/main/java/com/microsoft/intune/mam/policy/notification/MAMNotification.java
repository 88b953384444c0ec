// Stand-in for the Intune App SDK (MAM), which no registry serves: a notification, told apart by type.
package com.microsoft.intune.mam.policy.notification;

public interface MAMNotification {
    MAMNotificationType getType();
}
