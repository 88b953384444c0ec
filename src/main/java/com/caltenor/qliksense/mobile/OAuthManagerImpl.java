package com.caltenor.qliksense.mobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.AuthenticationSettings;
import com.microsoft.aad.adal.PromptBehavior;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * All state is static and shared by every call from Qt. init must run before acquireAccessToken so
 * that mActivity and mCallback are set.
 */
@SuppressWarnings("unused") // functions called from QT via JNI
public class OAuthManagerImpl {
    private static Activity mActivity;
    private static AuthenticationContext mAuthenticationContext;
    private static AuthenticationCallback<AuthenticationResult> mCallback;
    private static String mUserId;
    /**
     * Starts empty rather than null so getAuthority can call isEmpty before any tenant is known.
     */
    private static String mTenantId = "";
    private static String mDisplayableUserId;
    private static String mAccessToken;
    private static String mUrl;
    private static final String mTokenRefresherTag = "TokenRefresher";

    /**
     * Get authority url
     * @return url. If the tenant ID is not set return an empty string.
     */
    public static String getAuthority() {
        String authorityBase = "https://login.microsoftonline.com/";
        // With no tenant the authority is "", and TokenRefresher then skips the refresh and
        // reports success.
        if(mTenantId.isEmpty())
            return "";
        return authorityBase + mTenantId;
    }

    /**
     * Cancelling by tag before enqueueing keeps at most one refresher from this path. The flex is
     * half the period: with 3480 s, each run falls in the last 1740 s. WorkManager raises periods
     * under 15 minutes to that minimum.
     */
    private static void createTokenRefreshTask(final String url, final String clientId, final String userId, long interval) {
        Log.d("UnifiedSenseClient", "Creating TokenRefresher task based on retry interval of " + interval + " seconds");
        WorkManager workManager = WorkManager.getInstance();
        workManager.cancelAllWorkByTag(mTokenRefresherTag);
        Constraints.Builder constraintBuilder = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED);
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("url",url);
        dataBuilder.putString("clientId",clientId);
        dataBuilder.putString("userId",userId);
        // The authority is read now and stored in the work data, so the worker uses the tenant set
        // by the latest success.
        dataBuilder.putString("authority",getAuthority());
        PeriodicWorkRequest refreshRequest = new PeriodicWorkRequest.Builder(TokenRefresher.class,interval, TimeUnit.SECONDS,interval/2,TimeUnit.SECONDS)
                .addTag(mTokenRefresherTag)
                .setInputData(dataBuilder.build())
                .setConstraints(constraintBuilder.build()).build();
        workManager.enqueue(refreshRequest);
    }

    /**
     * Initilize OAuthManger. Called from QT code
     * @param activity activity used for interactive token acquisition
     */
    @SuppressWarnings("unused")
    public static void init(Activity activity) {
        AuthenticationSettings.INSTANCE.setUseBroker(true);

        mActivity = activity;

        // Called when a token is acquired
        mCallback = new AuthenticationCallback<AuthenticationResult>() {
            @Override
            public void onSuccess(AuthenticationResult result) {
                if (result.getStatus() == AuthenticationResult.AuthenticationStatus.Succeeded) {
                    mUserId = result.getUserInfo().getUserId();
                    mDisplayableUserId = result.getUserInfo().getDisplayableId();
                    // The tenant must be set before createTokenRefreshTask, because it reads
                    // getAuthority.
                    mTenantId = result.getTenantId();
                    mAccessToken = result.getAccessToken();
                    Date expiresOnDate = result.getExpiresOn();
                    Date currentDate = new Date();
                    // For example, 3,600,000 ms until expiry gives 3600 s. The refresher is then
                    // scheduled every 3480 s, 120 s before expiry.
                    long timeDelta = expiresOnDate.getTime() - currentDate.getTime();
                    // In Java the delta in epoch time is in milliseconds
                    long durationToExpiration = timeDelta/1000; // Convert to seconds
                    // mUrl is null after a silent acquisition, so only interactive logins schedule
                    // the refresher.
                    if (mUrl != null)
                        createTokenRefreshTask(mUrl, result.getClientId(),mUserId,durationToExpiration-120);
                    setTokenNativeToQt(mAccessToken, durationToExpiration, mUserId, mDisplayableUserId);
                }
                else {
                    // Error
                    String errStr = "ADAL acquireTokenWithResource call failed with ADAL protocol code of " + result.getErrorCode();

                    // Also output the ADAL protocol error details
                    errStr += " ADAL error details: " + result.getErrorDescription();

                    // Clear out all tokens from the cache
                    mAuthenticationContext.getCache().removeAll();
                    // Only a Cancelled status is reported to Qt as a cancel. Other failures, and
                    // every exception in onError, report false.
                    invalidTokenNativeToQt(result.getStatus()== AuthenticationResult.AuthenticationStatus.Cancelled,errStr);
                }
            }

            @Override
            public void onError(Exception exc) {
                // Exception returned, perhaps some network connectivity issue
                String errStr = exc.getMessage();
                if (exc instanceof AuthenticationException) {
                    AuthenticationException authEx = (AuthenticationException) exc;
                    errStr += " error code " + authEx.getCode();
                }

                // Clear out all tokens from the cache
                mAuthenticationContext.getCache().removeAll();
                // The cache was cleared above, so a later silent acquisition has no cached token
                // to use.
                invalidTokenNativeToQt(false,errStr);
            }
        };
    }

    /**
     * Forwards the result of the interactive login screen. It is ignored until acquireAccessToken
     * has created a context.
     */
    public static void onActivityResult(int requestCode,int resultCode, Intent data) {
        if (mAuthenticationContext!=null)
            mAuthenticationContext.onActivityResult(requestCode,resultCode,data);
    }
    @SuppressWarnings("unused")
    public static String getUserId() { return mUserId; }

    @SuppressWarnings("unused")
    public static String getTenantId() { return mTenantId; }

    @SuppressWarnings("unused")
    public static String getDisplayableUserId() {
        return mDisplayableUserId;
    }

    @SuppressWarnings("unused")
    public static String getAccessToken() { return mAccessToken; }

    /**
     * Get an access token for a user. This can be done silently or interactively.
     * @param clientId OAuth client id to use to get the token
     * @param tenantId OAuth tenant id
     * @param url URL for the qlik backend
     * @param loginHint User id for logged in user
     * @param interactive If set then the prompt for password is displayed. If false then a silent token acquisition is attempted.
     */
    @SuppressWarnings("unused")
    public static void acquireAccessToken(final String clientId,final String tenantId, final String url,final String loginHint, boolean interactive) {
        mUrl = url;
        mTenantId = tenantId;
        Log.d("UnifiedSenseClient","AuthManager acquireAccessToken: authority: " + getAuthority() + " url: " + url + " clientId: " + clientId);
        // A new context is made on every call with the current tenant's authority. The callbacks
        // clear the cache of whichever context was created last.
        mAuthenticationContext = new AuthenticationContext(mActivity, getAuthority(), true);
        Log.d("UnifiedSenseClient","ADAL Broker Redirect Uri is: " + mAuthenticationContext.getRedirectUriForBroker());
        if (interactive) {
            mUrl = url;
            mAuthenticationContext.acquireToken(mActivity, url, clientId, mAuthenticationContext.getRedirectUriForBroker(),
                    loginHint, PromptBehavior.Auto, null, mCallback);
        } else {
            // Clearing mUrl stops the success callback from rescheduling the refresher. The silent
            // call uses mUserId from the last success, which is null if there was none.
            mUrl = null;
            mAuthenticationContext.acquireTokenSilentAsync(url,clientId,mUserId,mCallback);
        }
    }
    /**
     * Implemented on the Qt side. expiresIn is in seconds.
     */
    private static native void setTokenNativeToQt(String accessToken, long expiresIn,String userId,String displayUserId);
    private static native void invalidTokenNativeToQt(boolean cancelled,String errMsg);
}
