// Stand-in for the Intune App SDK (MAM), which no registry serves: the notification types.
package com.microsoft.intune.mam.policy.notification;

public enum MAMNotificationType { WIPE_USER_DATA, MAM_ENROLLMENT_RESULT, REFRESH_APP_CONFIG }
