// Stand-in for the ADAL sign-in library (a sign-in service, not rebuilt): a token and its user, or a cancelled
// sign-in.
package com.microsoft.aad.adal;

import java.util.Date;

/**
 * Holds a sign-in's status, access token, user, tenant, client, expiry and error. Unlike ADAL's
 * class, it has no refresh token or ID token.
 */
public class AuthenticationResult {
    public enum AuthenticationStatus { Succeeded, Cancelled }

    private final AuthenticationStatus status;
    private final String accessToken;
    private final UserInfo userInfo;
    private final String tenantId;
    private final String clientId;
    private final Date expiresOn;
    private final String errorCode;
    private final String errorDescription;

    AuthenticationResult(AuthenticationStatus status, String accessToken, UserInfo userInfo, String tenantId,
                         String clientId, Date expiresOn, String errorCode, String errorDescription) {
        this.status = status;
        this.accessToken = accessToken;
        this.userInfo = userInfo;
        this.tenantId = tenantId;
        this.clientId = clientId;
        this.expiresOn = expiresOn;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public AuthenticationStatus getStatus() {
        return status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public Date getExpiresOn() {
        return expiresOn;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
