/*
 * Checks how the app's Intune layer reports to Qt: enrollment for a signed-in user, app config per
 * account, thread identity, and MAM notifications turned into Qt calls. Each test starts from the
 * app that AppTest launches. It reads what Qt received from QtNativeLibrary.CALLS, either the last
 * entry through SignInTest.lastQtCall or a slice taken after a recorded size. The token-less case
 * clears static fields of OAuthManagerImpl by reflection, so a token set by an earlier sign-in in
 * the process cannot leak into it.
 */
package com.caltenor.qliksense.mobile;

import static org.junit.Assert.assertEquals;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.MAMEnrollmentManager.Result;
import com.microsoft.intune.mam.policy.appconfig.MAMAppConfigManager;
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotification;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.qtproject.qt5.android.natives.QtNativeLibrary;

/** Intune enrollment, app config, thread identity and notifications. */
public class IntuneTest extends AppTest {
    /**
     * Delivers through the registry that MAMComponents returns, the path the app's registered
     * receivers listen on; the assertions read CALLS right after, so the Qt call is expected
     * before this returns.
     */
    private static void send(MAMNotification notification) {
        MAMComponents.get(MAMNotificationReceiverRegistry.class).sendNotification(notification);
    }

    @Test
    public void signedInUserEnrollsAndGetsItsAppConfig() {
        // The same account name is then used as the app config key and the expected thread
        // identity.
        SignInTest.signIn("carol@example.com", true);
        IntuneProvider.enrollApp();
        assertEquals("enrollmentSucceededNativeToQt", SignInTest.lastQtCall());
        // With no config set for the account, the result is an empty string, not null.
        assertEquals("", IntuneProvider.getAppConfig());
        // Config is keyed by account; getAppConfig is expected to return the "mdm" value of the
        // one map in the list.
        MAMComponents.get(MAMAppConfigManager.class).setAppConfig("carol@example.com", List.of(Map.of("mdm", "{\"hub\":1}")));
        assertEquals("{\"hub\":1}", IntuneProvider.getAppConfig());
        // Clears the identity so that only enterThread can set it back to the signed-in account.
        MAMPolicyManager.setCurrentThreadIdentity(null);
        IntuneProvider.enterThread();
        assertEquals("carol@example.com", MAMPolicyManager.getCurrentThreadIdentity());
    }

    @Test
    public void enrollmentWithoutTokenFails() throws Exception {
        // Nobody has signed in in this process.
        for (String name : new String[]{"mAccessToken", "mDisplayableUserId"}) {
            Field field = OAuthManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields take null as the target object.
            field.set(null, null);
        }
        IntuneProvider.enrollApp();
        assertEquals("enrollmentFailedNativeToQt Intune enrollment failed for an unknown reason", SignInTest.lastQtCall());
        // The account is registered now, with a failed status.
        IntuneProvider.enrollApp();
        // The second attempt finds the account already registered with a failed status, and it
        // must still report the same failure text.
        assertEquals("enrollmentFailedNativeToQt Intune enrollment failed for an unknown reason", SignInTest.lastQtCall());
    }

    @Test
    public void notificationsReachQt() {
        // Only the calls made by the five notifications below are compared.
        int before = QtNativeLibrary.CALLS.size();
        // A lambda stands for a notification that carries only its type.
        send(() -> MAMNotificationType.WIPE_USER_DATA);
        send(() -> MAMNotificationType.REFRESH_APP_CONFIG);
        send(new MAMEnrollmentNotification(Result.NOT_LICENSED, "dan@example.com"));
        send(new MAMEnrollmentNotification(Result.WRONG_USER, "dan@example.com"));
        send(new MAMEnrollmentNotification(Result.COMPANY_PORTAL_REQUIRED, "dan@example.com"));
        // Five notifications give four calls: REFRESH_APP_CONFIG adds none, and each enrollment
        // result maps to its own call or message.
        assertEquals(List.of("wipeDataNativeToQt", "userNotLicensedNativeToQt",
                "enrollmentFailedNativeToQt Intune enrollment failed - wrong user",
                "enrollmentFailedNativeToQt Microsoft Company portal not installed"),
                QtNativeLibrary.CALLS.subList(before, QtNativeLibrary.CALLS.size()));
    }
}
