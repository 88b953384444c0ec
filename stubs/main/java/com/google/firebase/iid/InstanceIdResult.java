// Stand-in for Firebase (its registry versions need Google Play services and FCM servers): the
// answer to getInstanceId.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
