// Stand-in for the Intune App SDK (MAM), which no registry serves: keeps the identity that policy
// is applied for: per thread, for the UI, and for the process (none is given to it here: "").
package com.microsoft.intune.mam.client.identity;

import android.content.Context;

import com.microsoft.intune.mam.client.app.IdentitySwitchOption;

import java.util.EnumSet;

public final class MAMPolicyManager {
    public enum MAMIdentitySwitchResult { SUCCEEDED }

    private static final ThreadLocal<String> THREAD_IDENTITY = new ThreadLocal<>();
    private static String uiPolicyIdentity;
    private static String processIdentity = "";

    public static MAMIdentitySwitchResult setCurrentThreadIdentity(String identity) {
        THREAD_IDENTITY.set(identity);
        return MAMIdentitySwitchResult.SUCCEEDED;
    }

    public static String getCurrentThreadIdentity() {
        return THREAD_IDENTITY.get();
    }

    /** callback: told of the switch's result; the app passes none. */
    public static void setUIPolicyIdentity(Context context, String identity, Object callback,
                                           EnumSet<IdentitySwitchOption> options) {
        uiPolicyIdentity = identity;
    }

    public static String getProcessIdentity() {
        return processIdentity;
    }
}
