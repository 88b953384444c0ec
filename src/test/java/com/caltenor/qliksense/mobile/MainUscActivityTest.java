package com.caltenor.qliksense.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry;
import com.microsoft.intune.mam.policy.notification.MAMNotificationType;

import org.junit.Test;
import org.qtproject.qt5.android.natives.QtNativeLibrary;
import org.robolectric.RuntimeEnvironment;

public class MainUscActivityTest extends AppTest {
    @Test
    public void startHandsTheAppToQt() {
        assertTrue(QtNativeLibrary.CALLS.get(0).startsWith("setAssetManager android.content.res.AssetManager"));
        assertTrue(MainUscActivity.isJniReady());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(application).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction("com.caltenor.qliksense.mobile.CUSTOM_USC_ACTION")));
        MAMComponents.get(MAMNotificationReceiverRegistry.class).sendNotification(() -> MAMNotificationType.WIPE_USER_DATA);
        assertEquals(QtNativeLibrary.CALLS.size() - 1, QtNativeLibrary.CALLS.indexOf("wipeDataNativeToQt"));
        OAuthManagerImpl.acquireAccessToken("client", "tenant", "https://qs", "ann@example.com", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QtNativeLibrary.CALLS.get(QtNativeLibrary.CALLS.size() - 1).startsWith("setTokenNativeToQt"));
    }
}
