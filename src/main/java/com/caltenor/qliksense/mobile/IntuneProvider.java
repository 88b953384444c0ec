/*
 * Connects the Intune app-protection SDK to a native Qt layer, with all state held in static
 * fields. init creates one shared receiver and registers it for wipe, enrollment-result and
 * app-config-refresh notifications. It then reads the primary user into the stored identity,
 * applies that identity to the calling thread and UI policy, and registers a TokenProvider
 * authentication callback. enrollApp checks the account's status and either registers it or
 * reports it as already enrolled. Enrollment results reach onReceive and are forwarded to native
 * methods. getAppConfig reads the "mdm" value for whatever identity is stored.
 */
package com.caltenor.qliksense.mobile;

import android.content.Context;
import android.util.Log;

import com.microsoft.intune.mam.client.app.IdentitySwitchOption;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiver;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfig;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.util.EnumSet;

public class IntuneProvider implements MAMNotificationReceiver {

    /**
     * Shared by every static method. init sets it to the primary user, which may be null, and
     * appEnrolled overwrites it with the enrolled identity.
     */
    private  static String mIdentity = null;
    private static Context mContext = null;
    /**
     * Created once, so repeated init calls register the same receiver object each time.
     */
    private static IntuneProvider mInstance;

    /**
     * Returns "" in three cases: no identity is stored yet, no config exists for the identity, or
     * the "mdm" key has no value. Otherwise it returns that key's value, resolved with the Max
     * query type.
     */
    public static String getAppConfig() {

        String appConfigData = "";
        if(mIdentity != null) {
            Log.i("EMMManager", "Getting App Config for " + mIdentity);
            MAMAppConfig appConfig = MAMComponents.get(MAMAppConfigManager.class).getAppConfig(mIdentity);

            if (appConfig != null) {
                // The full config is only logged; the returned value comes from the single key
                // read below.
                String json = appConfig.getFullData().toString();
                Log.i("EMMManager - getAppConfig(): ", json);
                appConfigData = appConfig.getStringForKey("mdm", MAMAppConfig.StringQueryType.Max);
                if (appConfigData == null) {
                    appConfigData = "";
                }
                Log.d("EMMManager - getAppConfig() = ", appConfigData);
            } else {
                Log.d("EMMManager", "no appconfig found for QSM");
            }
        }

        return appConfigData;
    }

    /**
     * Reached from enrollApp when the account already reports success, and from onReceive on a
     * success notification. The identity is stored before native code is told, so a getAppConfig
     * call made in response can see it.
     */
    public static void appEnrolled(String identity) {
        Log.d("EMMManager", "App enrolled for " + identity);
        mIdentity = identity;
        enrollmentSucceededNativeToQt();
    }

    public static void init (Context context){
        if (mInstance == null) {
            mInstance = new IntuneProvider();
        }
        // Must be assigned before the identity step below, which passes it to the UI policy call.
        mContext = context;
        MAMNotificationReceiverRegistry notificationRegistry = MAMComponents.get(MAMNotificationReceiverRegistry.class);
        notificationRegistry.registerReceiver(mInstance, MAMNotificationType.WIPE_USER_DATA);
        notificationRegistry.registerReceiver(mInstance, MAMNotificationType.MAM_ENROLLMENT_RESULT);
        notificationRegistry.registerReceiver(mInstance, MAMNotificationType.REFRESH_APP_CONFIG);

        MAMUserInfo mamUserInfo = MAMComponents.get(MAMUserInfo.class);
        // Null when no user is known. The identity step then only logs a warning.
        mIdentity = mamUserInfo.getPrimaryUser();

        if (mIdentity != null)
            Log.d("EMMManager - MDM Identity is ", mIdentity);
        else
            Log.d("EMMManager - MDM Identity is ", "not set");
        //Set identity for the calling thread and the UI policy
        setProcessIdentityToCurrentUser(mIdentity);
        // register authentication callback
        MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);
        enrollmentManager.registerAuthenticationCallback(new TokenProvider());
    }


    /**
     * The argument only decides whether anything happens; both SDK calls read the mIdentity field.
     * From init the two hold the same value.
     */
    private static void setProcessIdentityToCurrentUser(String identity) {
        if (identity != null) {
            MAMPolicyManager.setCurrentThreadIdentity(mIdentity);
            MAMPolicyManager.setUIPolicyIdentity(mContext, mIdentity, null, EnumSet.noneOf(IdentitySwitchOption.class));

        } else {
            Log.w("EMMManager" , "User not set, setProcessIdentity not set.");
        }
    }

    public static void enrollApp () {
        Log.d("EMMManager", "Enrolling app...");
        MAMEnrollmentManager enrollmentManager = MAMComponents.get(MAMEnrollmentManager.class);

        // The displayable user id serves as the key for the status lookup and as the account name
        // passed to registration.
        String username = OAuthManagerImpl.getDisplayableUserId();
        MAMEnrollmentManager.Result res = enrollmentManager.getRegisteredAccountStatus(username);

        // A null status means the account is not registered yet. It is registered then, and again
        // after any result but success; the outcome arrives asynchronously as MAM_ENROLLMENT_RESULT
        // in onReceive.
        if (res != MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED)
            enrollmentManager.registerAccountForMAM(username, OAuthManagerImpl.getUserId(), OAuthManagerImpl.getTenantId());
        else
            appEnrolled(username);
    }

    /**
     * Logs the process identity, then applies the stored identity to the calling thread only and
     * logs the call's result as text.
     */
    public static void enterThread(){
        String result = MAMPolicyManager.getProcessIdentity();
        Log.d("EMMManager", "Current process identity is set to " + result);
        result = MAMPolicyManager.setCurrentThreadIdentity(mIdentity).toString();
        Log.d("EMMManager", "setCurrentThreadIdentity Result = " + result);
    }

    /**
     * Each type is tested separately. The method returns true for every notification, including
     * app-config refreshes and results that trigger no action here.
     */
    @Override
    public boolean onReceive(MAMNotification notification) {
        if (notification.getType() == MAMNotificationType.WIPE_USER_DATA) {
            Log.d("EMMManager", "got wipe data request");
            wipeDataNativeToQt();
        }
        if (notification.getType() == MAMNotificationType.MAM_ENROLLMENT_RESULT) {
            // Enrollment-result notifications are delivered as MAMEnrollmentNotification, which
            // carries the result and user identity read below.
            MAMEnrollmentNotification enrollNotification = (MAMEnrollmentNotification)notification;

            MAMEnrollmentManager.Result result = enrollNotification.getEnrollmentResult();
            switch(result){
                case NOT_LICENSED:
                    userNotLicensedNativeToQt();
                    break;
                case WRONG_USER:
                    enrollmentFailedNativeToQt("Intune enrollment failed - wrong user");
                    break;
                case ENROLLMENT_FAILED:
                    enrollmentFailedNativeToQt("Intune enrollment failed for an unknown reason");
                    break;
                // If enrollment_succeeded
                case ENROLLMENT_SUCCEEDED:
                    // This identity replaces the one read in init.
                    String identity = enrollNotification.getUserIdentity();
                    Log.d("UnifiedSenseClient", "got enrollment identity " + identity);
                    appEnrolled(identity);
                    break;
                case COMPANY_PORTAL_REQUIRED:
                    enrollmentFailedNativeToQt("Microsoft Company portal not installed");
                    break;
                // Any other result changes no state and sends nothing to native code.
                default:
                    // do nothing
            }
        }
        return true;
    }

    /**
     * Implemented on the native side through JNI. For example, a WRONG_USER result reaches native
     * code as enrollmentFailedNativeToQt with a wrong-user reason string.
     */
    static public native void wipeDataNativeToQt();
    static public native void userNotLicensedNativeToQt();
    static public native void enrollmentSucceededNativeToQt();
    static public native void enrollmentFailedNativeToQt(String reason);
}
