// Stand-in for the ADAL sign-in library (a sign-in service, not rebuilt): its settings.
package com.microsoft.aad.adal;

public enum AuthenticationSettings {
    INSTANCE;

    /** Sign-in through a broker app; this stand-in signs in by itself either way, so it keeps nothing. */
    public void setUseBroker(boolean useBroker) {
    }
}
