// Stand-in for the Intune App SDK (MAM), which no registry serves: one identity's app config, a list
// of key/value sets; Max answers the greatest of the values that the sets give a key.
package com.microsoft.intune.mam.policy.appconfig;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MAMAppConfig {
    public enum StringQueryType { Max }

    private final List<Map<String, String>> data;

    MAMAppConfig(List<Map<String, String>> data) {
        this.data = data;
    }

    public List<Map<String, String>> getFullData() {
        return data;
    }

    /** null when no set holds the key. */
    public String getStringForKey(String key, StringQueryType queryType) {
        return data.stream().map(set -> set.get(key)).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
    }
}
