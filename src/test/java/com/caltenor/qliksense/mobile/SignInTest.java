/*
 * Checks sign-in through OAuthManagerImpl and the periodic TokenRefresher that a sign-in schedules
 * in WorkManager. signIn idles the main looper so that results posted there reach Qt before the
 * assertions read QtNativeLibrary.CALLS. The refresher is checked twice: as the WorkSpec that
 * WorkManager stores, and by running a TokenRefresher's doWork directly with that WorkSpec's
 * input. lastQtCall and signIn also serve the other test classes.
 */
package com.caltenor.qliksense.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.microsoft.aad.adal.AuthenticationContext;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.qtproject.qt5.android.natives.QtNativeLibrary;
import org.robolectric.RuntimeEnvironment;

/** Sign-in through OAuthManagerImpl and the token refresher. */
public class SignInTest extends AppTest {
    static String lastQtCall() {
        // Throws if Qt has received nothing yet.
        return QtNativeLibrary.CALLS.get(QtNativeLibrary.CALLS.size() - 1);
    }

    static void signIn(String loginHint, boolean interactive) {
        OAuthManagerImpl.acquireAccessToken("client", "tenant", "https://qs.example.com", loginHint, interactive);
        // Sign-in results are posted to the main looper, so they run only when it idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<WorkInfo> refreshers() throws Exception {
        // Blocks until WorkManager's query future completes.
        return WorkManager.getInstance().getWorkInfosByTag("TokenRefresher").get();
    }

    /** The refresher's request as WorkManager holds it, enqueued. */
    private static WorkSpec enqueuedRefresher() throws Exception {
        List<WorkInfo> enqueued = refreshers().stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).toList();
        // Exactly one enqueued refresher must exist; a repeated sign-in does not add a second.
        assertEquals(1, enqueued.size());
        String id = enqueued.get(0).getId().toString();
        // The DAO query runs on its own thread, and the test waits on its future.
        return Executors.newSingleThreadExecutor().submit(
                () -> WorkManagerImpl.getInstance().getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
    }

    private static ListenableWorker.Result refresh(Data input) {
        // Builds the worker by hand with a direct executor, so doWork runs on the test thread
        // without WorkManager scheduling it.
        return new TokenRefresher(RuntimeEnvironment.getApplication(), new WorkerParameters(UUID.randomUUID(), input, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }

    private static void emptyTokenCache() {
        // Clears the ADAL token cache so a silent sign-in finds nothing.
        new AuthenticationContext(RuntimeEnvironment.getApplication(), "", true).getCache().removeAll();
    }

    @Test
    public void signInGivesQtTheTokenAndSchedulesOneRefresher() throws Exception {
        signIn("ann@example.com", true);
        signIn("ann@example.com", true);
        String token = OAuthManagerImpl.getAccessToken();
        String userId = OAuthManagerImpl.getUserId();
        // The call is made of the token, an expiry of 3599 or 3600 seconds, the user id and the
        // login hint.
        assertTrue(lastQtCall(), lastQtCall().matches("setTokenNativeToQt " + token + " 3(599|600) " + userId + " ann@example.com"));
        assertEquals("ann@example.com", OAuthManagerImpl.getDisplayableUserId());
        assertEquals("tenant", OAuthManagerImpl.getTenantId());
        WorkSpec refresher = enqueuedRefresher();
        assertTrue(refresher.isPeriodic());
        assertEquals("https://qs.example.com", refresher.input.getString("url"));
        assertEquals("client", refresher.input.getString("clientId"));
        assertEquals(userId, refresher.input.getString("userId"));
        // The authority is built from the tenant passed to signIn.
        assertEquals("https://login.microsoftonline.com/tenant", refresher.input.getString("authority"));

        int refresherCount = refreshers().size();
        signIn("ann@example.com", false);
        assertTrue(lastQtCall().startsWith("setTokenNativeToQt " + token + " "));
        // A silent sign-in gives back the cached token and schedules no further refresher.
        assertEquals(refresherCount, refreshers().size());
    }

    @Test
    public void silentSignInWithNothingCachedIsReportedToQt() {
        emptyTokenCache();
        signIn("ann@example.com", false);
        // A silent sign-in with an empty cache reports false, then the reason.
        assertTrue(lastQtCall(), lastQtCall().startsWith("invalidTokenNativeToQt false No token cached for user"));
    }

    @Test
    public void refresherRenewsTheTokenFailsWithoutOneAndSkipsWithoutAuthority() throws Exception {
        signIn("bob@example.com", true);
        String token = OAuthManagerImpl.getAccessToken();
        Data input = enqueuedRefresher().input;
        // A successful refresh renews the cached token, so the next silent sign-in gives a
        // different one.
        assertEquals(ListenableWorker.Result.success(), refresh(input));
        signIn("bob@example.com", false);
        assertTrue(lastQtCall().startsWith("setTokenNativeToQt "));
        assertNotEquals(token, OAuthManagerImpl.getAccessToken());

        emptyTokenCache();
        // With nothing cached, the refresh fails.
        assertEquals(ListenableWorker.Result.failure(), refresh(input));
        // With an empty authority, the refresher does no work and still reports success.
        assertEquals(ListenableWorker.Result.success(),
                refresh(new Data.Builder().putAll(input).putString("authority", "").build()));
    }
}
