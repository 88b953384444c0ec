// Stand-in for the ADAL sign-in library (a sign-in service, not rebuilt): the answer to an asynchronous call.
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}
