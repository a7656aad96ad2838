/*
 * Keeps listeners per configuration key and calls them when fireChanged reports a new value for
 * that key.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按配置项监听全局配置的变更
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // A copy-on-write list lets fireChanged iterate while listeners are added; a listener
        // added twice is called twice.
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void fireChanged(String key, String value) {
        List<ConfigurationChangeListener> list = listeners.get(key);
        if (list != null) {
            for (ConfigurationChangeListener listener : list) {
                // Runs on the caller's thread in registration order; an exception from one
                // listener stops the rest.
                listener.onChange(key, value);
            }
        }
    }
}
