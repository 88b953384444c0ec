// Stand-in for the Qt side, the native library libUnifiedSenseClient (Qt is served by no
// registry): one Robolectric shadow per class with native methods. Each call that reaches Qt is
// printed as "Qt <- name args" and kept, in order, in CALLS.
package org.qtproject.qt5.android.natives;

import android.content.res.AssetManager;

import com.caltenor.qliksense.mobile.FirebaseService;
import com.caltenor.qliksense.mobile.IntuneProvider;
import com.caltenor.qliksense.mobile.MainUscActivity;
import com.caltenor.qliksense.mobile.OAuthManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

/**
 * Replaces the native methods of MainUscActivity, FirebaseService, OAuthManagerImpl and
 * IntuneProvider with Robolectric shadows that only record each call, whereas the real methods run
 * native code. No native code runs here. CALLS lasts across runs, so Host.launch clears it before
 * each start, and the tests check it for expected entries.
 */
public final class QtNativeLibrary {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    static void receive(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg);
        }
        CALLS.add(call.toString());
        System.out.println("Qt <- " + call);
    }

    @Implements(MainUscActivity.class)
    public static class MainUscActivityNatives extends ShadowActivity {
        @Implementation
        protected void setAssetManager(AssetManager assetManager) {
            receive("setAssetManager", assetManager);
        }

        @Implementation
        protected void broadcastFromAndroidNativeToQt(String message) {
            receive("broadcastFromAndroidNativeToQt", message);
        }
    }

    @Implements(FirebaseService.class)
    public static class FirebaseServiceNatives extends ShadowService {
        @Implementation
        protected void broadcastFromAndroidNativeToQt(String data) {
            receive("broadcastFromAndroidNativeToQt", data);
        }
    }

    @Implements(OAuthManagerImpl.class)
    public static class OAuthManagerImplNatives {
        @Implementation
        protected static void setTokenNativeToQt(String accessToken, long expiresIn, String userId, String displayUserId) {
            receive("setTokenNativeToQt", accessToken, expiresIn, userId, displayUserId);
        }

        @Implementation
        protected static void invalidTokenNativeToQt(boolean cancelled, String errMsg) {
            receive("invalidTokenNativeToQt", cancelled, errMsg);
        }
    }

    @Implements(IntuneProvider.class)
    public static class IntuneProviderNatives {
        @Implementation
        protected static void wipeDataNativeToQt() {
            receive("wipeDataNativeToQt");
        }

        @Implementation
        protected static void userNotLicensedNativeToQt() {
            receive("userNotLicensedNativeToQt");
        }

        @Implementation
        protected static void enrollmentSucceededNativeToQt() {
            receive("enrollmentSucceededNativeToQt");
        }

        @Implementation
        protected static void enrollmentFailedNativeToQt(String reason) {
            receive("enrollmentFailedNativeToQt", reason);
        }
    }
}
