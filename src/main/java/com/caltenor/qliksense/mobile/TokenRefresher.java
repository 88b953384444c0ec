/*
 * Background WorkManager job that silently renews an ADAL token through the broker, using the url,
 * client id, user id and authority passed in its input data. Outcomes map to WorkManager results:
 * success when no error code comes back or no authority was set, retry on an ADAL error code,
 * failure when the call throws.
 */
package com.caltenor.qliksense.mobile;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;

public class TokenRefresher extends Worker {
    private static final String mTokenRefresherTag = "UnifiedSenseClient";
    public TokenRefresher(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.d(mTokenRefresherTag,"TokenRefresher is refreshing");
        // The broker flag is global static state, so it is set here too before any token call.
        AuthenticationSettings.INSTANCE.setUseBroker(true);

        String url = getInputData().getString("url");
        String clientId = getInputData().getString("clientId");
        String userId = getInputData().getString("userId");
        String authority = getInputData().getString("authority");
        Log.d(mTokenRefresherTag,"TokenRefresher is refreshing with authority " + authority);
        // The authority is empty when no tenant id was known at scheduling time; nothing is
        // refreshed and success is still reported.
        if (!authority.isEmpty()) {
            AuthenticationContext authenticationContext = new AuthenticationContext(getApplicationContext(), authority, true);
            try {
                // A blocking call, which doWork allows because it runs off the main thread.
                AuthenticationResult result = authenticationContext.acquireTokenSilentSync(url, clientId, userId, true);
                if (result.getErrorCode() != null) {
                    Log.e(mTokenRefresherTag, "Token Refresh error code " + result.getErrorCode() + " error description " + result.getErrorDescription());
                    return ListenableWorker.Result.retry();
                }
            } catch (Exception e) {
                Log.e(mTokenRefresherTag, "TokenRefreshFailed", e);
                return ListenableWorker.Result.failure();
            }
        }
        return ListenableWorker.Result.success();
    }
}
