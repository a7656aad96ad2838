/*
 * Merges an ordered array of Configuration sources into one view, where the source with the lowest
 * index wins for each key. Each key maps to an ArrayValue with one slot per source, plus a second
 * slot set for names parsed from values whose keys end in .properties. Construction loads every
 * source and publishes the resolved values through the SystemPropertySetter. It then attaches a
 * listener to each source, which keeps the map, the system properties, ConfigurationUtil and this
 * object's own listeners in step.
 */
package kd.bos.config.client.abc;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import kd.bos.config.client.Configuration;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.log4j.Logger;

public class ABCConfiguration extends Configuration {

    private static Logger logger = Logger.getLogger(ABCConfiguration.class);
    private static final String PRO_SPLIT = ".properties";
    private int n;
    private Configuration[] configurations;
    /**
     * Holds both plain keys and names parsed from .properties values, and is shared by the loaders
     * and every MyListener.
     */
    private HashMap<String, ArrayValue> map = new HashMap<String, ArrayValue>();
    private SystemPropertySetter systemPropertySetter;

    public ABCConfiguration(Configuration[] configurations, SystemPropertySetter systemPropertySetter) {
        this.systemPropertySetter = systemPropertySetter;
        n = configurations.length;
        this.configurations = configurations;

        // init must fill the map before initSystemProperties publishes from it, and the listeners
        // are attached only once both are done.
        init();
        initSystemProperties();

        for (int i = 0; i < n; i++) {
            configurations[i].addConfigurationChangeListener(new MyListener(i));
        }
    }

    private void initSystemProperties() {
        map.forEach((key, av) -> setSystemProperty(key, av.get()));
    }

    private void setSystemProperty(String key, String value) {
        if (!key.endsWith(PRO_SPLIT)) {
            systemPropertySetter.set(key, value);
        }
    }

    /**
     * Walks the sources from index n-1 down to 0. Only the first pass, i = n-1, creates a fresh
     * ArrayValue for each key, and later passes reuse an existing entry. Which value wins is
     * settled later by ArrayValue.get through slot index, not by the order of these passes.
     */
    private void init() {
        boolean firstLevel = true;
        for (int i = n - 1; i >= 0; i--) {
            Iterator<String> iter = configurations[i].keys();
            while (iter.hasNext()) {
                setMapValue(iter, i, firstLevel);
            }
            firstLevel = false;
        }
    }

    private void setMapValue(Iterator<String> iter, int i, boolean firstLevel) {
        String key = iter.next();

        String value = configurations[i].getProperty(key);

        ArrayValue av;
        if (firstLevel) {
            av = new ArrayValue(n);
            map.put(key, av);
        } else {
            av = map.get(key);
            if (av == null) {
                av = new ArrayValue(n);
                map.put(key, av);
            }
        }

        av.set(i, value);
        // For a .properties key the raw text is kept in slot i, and the parsed entries also go
        // into the in-properties slots at i.
        if (key.endsWith(PRO_SPLIT)) {
            createProperties(i, key, value);
        }
    }

    /**
     * Reacts to changes from the source at index. Notifications and system property updates go out
     * only when the resolved value differs from the one before the change.
     */
    public class MyListener implements ConfigurationChangeListener {

        private int index;

        public MyListener(int index) {
            this.index = index;
        }

        /**
         * Used only for a key not yet in the map: the new value is published and fired without any
         * comparison.
         */
        private void buildArrayValue(Object key, Object value) {
            ArrayValue av = new ArrayValue(n);
            map.put((String) key, av);
            av.set(index, (String) value);
            setSystemProperty((String) key, (String) value);
            ConfigurationUtil.fireChanged((String) key, av.get());
            fireConfigurationChanged(key, av.get());
            if (((String) key).endsWith(PRO_SPLIT)) {
                onAddProperties(index, (String) key, (String) value);
            }
        }

        /**
         * Runs after the slot at index was cleared. If every slot in both arrays is null, the key
         * is dropped from the map and from System properties and fired as null. Otherwise a change
         * is fired only if the resolved value moved. For a .properties key, the names parsed from
         * oldValue are then cleared at this index.
         */
        private void changeValue(ArrayValue av, Object key, String oldValue) {
            if (av.isEmpty()) {
                map.remove(key);
                System.getProperties().remove(key);
                ConfigurationUtil.fireChanged((String) key, null);
                fireConfigurationChanged(key, null);
            } else {
                String v = av.get();
                if (!v.equals(oldValue)) {
                    setSystemProperty((String) key, v);
                    ConfigurationUtil.fireChanged((String) key, v);
                    fireConfigurationChanged(key, v);
                }
            }

            if (((String) key).endsWith(PRO_SPLIT)) {
                onRemoveProperties(index, (String) key, oldValue);
            }
        }

        @Override
        public void onChange(Object key, Object value) {
            ArrayValue av = map.get(key);
            if (av == null) {
                buildArrayValue(key, value);
            } else {
                // Example with n = 2: slots ["2", "1"] give oldValue "2". If source 0 then sends
                // null, the slots become [null, "1"], get() returns "1" and changeValue fires "1".
                String oldValue = av.get();
                av.set(index, (String) value);
                if (value == null) {
                    changeValue(av, key, oldValue);

                } else {
                    String v = av.get();
                    // v cannot be null here, because slot index was just set to a non-null value.
                    if (!v.equals(oldValue)) {
                        setSystemProperty((String) key, v);
                        ConfigurationUtil.fireChanged((String) key, v);
                        fireConfigurationChanged(key, v);
                    }

                    if (((String) key).endsWith(PRO_SPLIT)) {
                        onUpdateProperties(index, (String) key, oldValue, (String) value);
                    }
                }
            }
        }

    }

    /**
     * oldValue is taken only when the name also has a direct value at this index. Otherwise it
     * stays null and a change is always fired, because the new in-properties value is non-null.
     */
    private void onAddProperties(int index, String key, String value) {
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(value));

            for (String name : prop.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                String oldValue = null;
                if (av == null) {
                    av = new ArrayValue(n);
                    map.put(name, av);
                } else if (av.get(index) != null) {
                    oldValue = av.get();
                }

                av.setInProperties(index, prop.getProperty(name));
                String newValue = av.get();
                if (!newValue.equals(oldValue)) {
                    fireChanged(name, newValue);
                }
            }
        } catch (IOException e) {
            logger.error("onAddProperties error：", e);
        }
    }

    /**
     * Names in the new text are set at index and fired when their resolved value changes. Each is
     * removed from oldProp, so the second loop sees only the names dropped from the text and
     * clears them.
     */
    public void onUpdateProperties(int index, String key, String oldValue, String newValue) {
        Properties oldProp = new Properties();
        Properties newProp = new Properties();
        try {
            oldProp.load(new StringReader(oldValue));
            newProp.load(new StringReader(newValue));

            for (String name : newProp.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                if (av == null) {
                    av = new ArrayValue(n);
                    map.put(name, av);
                }
                String beforePropValue = av.get();
                av.setInProperties(index, newProp.getProperty(name));
                String afterPropValue = av.get();
                if (!afterPropValue.equals(beforePropValue)) {
                    fireChanged(name, afterPropValue);
                }

                oldProp.remove(name);
            }

            for (String name : oldProp.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                String beforePropValue = av.get();
                av.setInProperties(index, null);
                String afterPropValue = av.get();
                // A dropped name is skipped only if it still resolves to the same non-null value.
                // If it now resolves to null, it is fired as null.
                if (afterPropValue != null && afterPropValue.equals(beforePropValue)) {
                    continue;
                }
                fireChanged(name, afterPropValue);
            }

        } catch (IOException e) {
            logger.error("onUpdateProperties error:", e);
        }
    }

    private void onRemoveProperties(int index, String key, String value) {
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(value));

            for (String name : prop.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                String oldValue = av.get();
                av.setInProperties(index, null);
                String newValue = av.get();
                if (newValue != null && newValue.equals(oldValue)) {
                    continue;
                }

                fireChanged(name, newValue);
            }
        } catch (IOException e) {
            logger.error("onRemoveProperties error:", e);
        }

    }

    /**
     * A null value removes the key from System properties directly, bypassing the
     * SystemPropertySetter. A non-null value goes through setSystemProperty, which skips
     * .properties names.
     */
    private void fireChanged(String key, String value) {
        if (value == null) {
            System.getProperties().remove(key);
        } else {
            setSystemProperty(key, value);
        }
        ConfigurationUtil.fireChanged(key, value);
        fireConfigurationChanged(key, value);
    }

    /**
     * Used only by init. It warns when a parsed name already has a direct value at the same index,
     * while a name found in two .properties texts of one source just overwrites the in-properties
     * slot.
     */
    private void createProperties(int index, String key, String value) {
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(value));

            for (String name : prop.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                if (av == null) {
                    av = new ArrayValue(n);
                    map.put(name, av);
                } else if (av.get(index) != null) {
                    logger.warn("Config item " + name + " of " + key + " defined twice.");
                }

                av.setInProperties(index, prop.getProperty(name));
            }

        } catch (IOException e) {
            logger.error("createProperties error:", e);
        }
    }

    @Override
    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    @Override
    public String getProperty(String key, String defaultV) {
        ArrayValue av = map.get(key);
        if (av == null) {
            return defaultV;
        } else {
            return av.get();
        }
    }

}
