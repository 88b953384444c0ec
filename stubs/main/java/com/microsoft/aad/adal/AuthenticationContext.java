// Stand-in for the ADAL sign-in library (a sign-in service, not rebuilt): signs in the user that
// the login hint names and issues tokens that live one hour, kept in one cache that every context
// shares. Silent calls answer from that cache; with nothing cached for the user they fail.
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthenticationContext {
    /** The request code of the sign-in screen, whose result reaches onActivityResult. */
    public static final int SIGN_IN_REQUEST_CODE = 1001;
    private static final long TOKEN_LIFETIME_MS = 3600 * 1000;
    private static final TokenCache CACHE = new TokenCache();

    private final Context context;
    private final String authority;
    private AuthenticationCallback<AuthenticationResult> pendingSignIn;

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
        this.context = context;
        this.authority = authority;
    }

    public String getRedirectUriForBroker() {
        return "msauth://" + context.getPackageName();
    }

    public TokenCache getCache() {
        return CACHE;
    }

    /** Signs in the user named by loginHint and answers on the main thread. */
    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri, String loginHint,
                             PromptBehavior prompt, String extraQueryParameters,
                             AuthenticationCallback<AuthenticationResult> callback) {
        pendingSignIn = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pendingSignIn == callback) {
                pendingSignIn = null;
                String userId = UUID.nameUUIDFromBytes(loginHint.getBytes(StandardCharsets.UTF_8)).toString();
                callback.onSuccess(issueToken(clientId, userId, loginHint));
            }
        });
    }

    /** The sign-in screen's result: a user who leaves it cancels the sign-in under way. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SIGN_IN_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED && pendingSignIn != null) {
            AuthenticationCallback<AuthenticationResult> callback = pendingSignIn;
            pendingSignIn = null;
            callback.onSuccess(new AuthenticationResult(AuthenticationResult.AuthenticationStatus.Cancelled,
                    null, null, null, null, null, "auth_cancelled", "The user cancelled the sign-in"));
        }
    }

    public void acquireTokenSilentAsync(String resource, String clientId, String userId,
                                        AuthenticationCallback<AuthenticationResult> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.onSuccess(acquireTokenSilentSync(resource, clientId, userId, false));
            } catch (AuthenticationException e) {
                callback.onError(e);
            }
        });
    }

    /** forceRefresh issues a fresh token for the cached user even when the cached one is still valid. */
    public AuthenticationResult acquireTokenSilentSync(String resource, String clientId, String userId, boolean forceRefresh)
            throws AuthenticationException {
        AuthenticationResult cached = CACHE.get(userId);
        if (cached == null) {
            throw new AuthenticationException("AUTH_REFRESH_FAILED_PROMPT_NOT_ALLOWED",
                    "No token cached for user " + userId + ", and a prompt is not allowed");
        }
        if (!forceRefresh && cached.getExpiresOn().after(new Date())) {
            return cached;
        }
        return issueToken(clientId, userId, cached.getUserInfo().getDisplayableId());
    }

    private AuthenticationResult issueToken(String clientId, String userId, String displayableId) {
        AuthenticationResult result = new AuthenticationResult(AuthenticationResult.AuthenticationStatus.Succeeded,
                UUID.randomUUID().toString(), new UserInfo(userId, displayableId), authority.substring(authority.lastIndexOf('/') + 1), clientId,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS), null, null);
        CACHE.put(userId, result);
        return result;
    }

    public static class TokenCache {
        private final Map<String, AuthenticationResult> tokens = new HashMap<>();

        synchronized AuthenticationResult get(String userId) {
            return tokens.get(userId);
        }

        synchronized void put(String userId, AuthenticationResult result) {
            tokens.put(userId, result);
        }

        public synchronized void removeAll() {
            tokens.clear();
        }
    }
}
