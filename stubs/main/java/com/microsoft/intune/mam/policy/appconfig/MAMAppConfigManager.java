// Stand-in for the Intune App SDK (MAM), which no registry serves: the app config that the service
// holds per identity (the admin's key/value sets); null for an identity without one.
package com.microsoft.intune.mam.policy.appconfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MAMAppConfigManager {
    private final Map<String, MAMAppConfig> configs = new HashMap<>();

    /** The service's side: the key/value sets targeted at an identity. */
    public synchronized void setAppConfig(String identity, List<Map<String, String>> data) {
        configs.put(identity, new MAMAppConfig(data));
    }

    public synchronized MAMAppConfig getAppConfig(String identity) {
        return configs.get(identity);
    }
}
