// Stand-in for the Intune App SDK (MAM), which no registry serves: enrollment. Registering an account
// asks the authentication callback for a token for the MAM service: a token enrolls the user, none
// fails; either way the result is sent as a MAM_ENROLLMENT_RESULT notification.
package com.microsoft.intune.mam.policy;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;

import java.util.HashMap;
import java.util.Map;

public class MAMEnrollmentManager {
    public enum Result { NOT_LICENSED, WRONG_USER, ENROLLMENT_FAILED, ENROLLMENT_SUCCEEDED, COMPANY_PORTAL_REQUIRED }

    private static final String MAM_SERVICE_RESOURCE = "https://msmamservice.api.application";
    private final Map<String, Result> accounts = new HashMap<>();
    private MAMServiceAuthenticationCallback authenticationCallback;

    public void registerAuthenticationCallback(MAMServiceAuthenticationCallback callback) {
        authenticationCallback = callback;
    }

    /** null while the account is not registered. */
    public synchronized Result getRegisteredAccountStatus(String upn) {
        return accounts.get(upn);
    }

    public void registerAccountForMAM(String upn, String aadId, String tenantId) {
        String token = authenticationCallback == null ? null : authenticationCallback.acquireToken(upn, aadId, MAM_SERVICE_RESOURCE);
        Result result = token == null ? Result.ENROLLMENT_FAILED : Result.ENROLLMENT_SUCCEEDED;
        synchronized (this) {
            accounts.put(upn, result);
        }
        if (result == Result.ENROLLMENT_SUCCEEDED) {
            MAMComponents.get(MAMUserInfo.class).primaryUser = upn;
        }
        MAMComponents.get(MAMNotificationReceiverRegistry.class).sendNotification(new MAMEnrollmentNotification(result, upn));
    }
}
