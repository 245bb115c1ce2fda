/*
 * Two-level map from key to subkey to value. A missing outer key reads as an empty map instead of
 * null, so lookups can chain.
 */
package com.velmeria.util.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DoubleStringMap extends HashMap<String, Map<String, String>> {
    
    private static final long serialVersionUID = -4670561388331942930L;

    /** Returns the value of the specified key, or an empty map. */
    @Override
    public Map<String, String> get(Object key) {
        Map<String,String> map = super.get(key);
        if (map == null) {
            // This empty map is immutable, which is why the three-argument put below installs a
            // real HashMap before writing.
            map = Collections.emptyMap();
        }
        return map;
    }
    
    /** Returns the value of the specified two-level string key, or null if not found. */
    public String get(String key, String subkey) {
        return get(key).get(subkey);
    }
    
    /** Puts the specified value in the specified two-level string key. */
    public String put(String key, String subkey, String value) {
        // containsKey is tested rather than get, because the overridden get never returns null.
        if (!containsKey(key)) {
            put(key, new HashMap<String, String>());
        }
        return get(key).put(subkey, value);
    }
}
