// Stand-in for the Intune App SDK (MAM), which no registry serves: the app's source of the tokens
// that enrollment asks for.
package com.microsoft.intune.mam.policy;

public interface MAMServiceAuthenticationCallback {
    String acquireToken(String upn, String aadId, String resourceId);
}
