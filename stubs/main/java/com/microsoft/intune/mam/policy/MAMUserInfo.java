// Stand-in for the Intune App SDK (MAM), which no registry serves: the enrolled (primary) user, set
// by a successful enrollment.
package com.microsoft.intune.mam.policy;

public class MAMUserInfo {
    String primaryUser;

    public String getPrimaryUser() {
        return primaryUser;
    }
}
