// Stand-in for the ADAL sign-in library (a sign-in service, not rebuilt): its settings.
package com.microsoft.aad.adal;

public enum AuthenticationSettings {
    INSTANCE;

    private boolean useBroker;

    /** Sign-in through a broker app; this stand-in signs in by itself either way. */
    public void setUseBroker(boolean useBroker) {
        this.useBroker = useBroker;
    }
}
