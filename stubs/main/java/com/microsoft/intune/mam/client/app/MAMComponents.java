// Stand-in for the Intune App SDK (MAM), which no registry serves: one instance of each of the
// SDK's components (MAMUserInfo, MAMEnrollmentManager, MAMNotificationReceiverRegistry,
// MAMAppConfigManager), made on first use and kept for the process.
package com.microsoft.intune.mam.client.app;

import java.util.HashMap;
import java.util.Map;

public final class MAMComponents {
    private static final Map<Class<?>, Object> COMPONENTS = new HashMap<>();

    public static synchronized <T> T get(Class<T> type) {
        return type.cast(COMPONENTS.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No MAM component " + t.getName(), e);
            }
        }));
    }
}
