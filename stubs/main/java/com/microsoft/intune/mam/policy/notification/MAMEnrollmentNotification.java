// Stand-in for the Intune App SDK (MAM), which no registry serves: the result of an enrollment.
package com.microsoft.intune.mam.policy.notification;

import com.microsoft.intune.mam.policy.MAMEnrollmentManager;

public class MAMEnrollmentNotification implements MAMNotification {
    private final MAMEnrollmentManager.Result result;
    private final String userIdentity;

    public MAMEnrollmentNotification(MAMEnrollmentManager.Result result, String userIdentity) {
        this.result = result;
        this.userIdentity = userIdentity;
    }

    @Override
    public MAMNotificationType getType() {
        return MAMNotificationType.MAM_ENROLLMENT_RESULT;
    }

    public MAMEnrollmentManager.Result getEnrollmentResult() {
        return result;
    }

    public String getUserIdentity() {
        return userIdentity;
    }
}
