/*
 * Answers MAM service token requests with OAuthManagerImpl's last stored access token, whatever
 * user or resource is asked for.
 */
package com.caltenor.qliksense.mobile;

import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback;

class TokenProvider implements MAMServiceAuthenticationCallback {
    public String acquireToken(String upn, String aadId, String resourceId) {
        return OAuthManagerImpl.getAccessToken();
    }
}
