/*
 * Defines an abstract source of string settings: subclasses supply keys() and the two-argument
 * getProperty, and the one-argument lookup and toMap are built on them. Listeners added here are
 * called in the order they were added, each time fireConfigurationChanged runs.
 */
package kd.bos.config.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationChangeListener;

/**
 * 配置读取类<br/>
 * 所有配置项的读取<br/>
 * 不用缓存属性,由中间层实现<br/>
 * 
 */
public abstract class Configuration {

    /**
     * 遍历所有的配置
     * 
     * @return 无序
     */
    public abstract Iterator<String> keys();

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * @param defaultV 默认值
     */
    public abstract String getProperty(String key, String defaultV);

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();

        // Builds a snapshot by asking getProperty for every key, so a key whose value is null is
        // stored with a null value.
        Iterator<String> iter = keys();
        while (iter.hasNext()) {
            String key = iter.next();
            map.put(key, getProperty(key));
        }

        return map;
    }

    /**
     * CopyOnWriteArrayList lets the firing loop walk a snapshot, so adding or clearing listeners
     * during a notification does not disturb it.
     */
    private List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 添加监听
     * 
     * @param listener
     */
    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void fireConfigurationChanged(Object key, Object value) {
        // No exception is caught, so a listener that throws stops the listeners after it from
        // being called.
        for (ConfigurationChangeListener listener : listeners) {
            listener.onChange(key, value);
        }
    }
}
