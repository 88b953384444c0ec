// Stand-in for the ADAL sign-in library (a sign-in service, not rebuilt): a failed sign-in, with its code.
package com.microsoft.aad.adal;

public class AuthenticationException extends Exception {
    private final String code;

    AuthenticationException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
