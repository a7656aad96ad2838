/*
 * Implements Properties so that every entry lives in a ConcurrentHashMap, and all reads come from
 * that map. The write methods that touch origin_properties also copy each change into the
 * Properties object given at construction. ConfigurationFactoryNew installs this class as the
 * System properties and passes in the previous ones, so both objects keep the same entries as long
 * as writes go through the copying methods.
 */
package kd.bos.config.client.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.iterators.IteratorEnumeration;

//Hashtable without synchronized feature
public class _Properties extends Properties {

    private static final long serialVersionUID = 4112578634029874840L;

    private transient Map<Object, Object> m;
    private transient Properties origin_properties;

    public _Properties(Properties defaults) {
        m = new ConcurrentHashMap<>();
        this.origin_properties = defaults;
        init(defaults);
    }

    /**
     * Every string-named entry is copied as a plain entry, including entries visible only through
     * the defaults chain. Entries whose key or value is not a String are not copied.
     */
    private void init(Properties defaults) {
        Set<String> s = defaults.stringPropertyNames();

        for (String key : s) {
            this.setProperty(key, defaults.getProperty(key));
        }
    }

    @Override
    public Object setProperty(String key, String value) {
        // ConcurrentHashMap rejects nulls, so a null key or value is ignored and returns null
        // instead of throwing. Otherwise the previous value in m is returned.
        if (key == null || value == null)
            return null;
        origin_properties.setProperty(key, value);
        return m.put(key, value);
    }

    @Override
    public String getProperty(String key) {
        // Unlike Properties, there is no defaults lookup, and a value that is not a String reads
        // as null.
        Object oval = m.get(key);
        if (oval == null)
            return null;
        String sval = (oval instanceof String) ? (String) oval : null;
        return sval;
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String val = getProperty(key);
        return (val == null) ? defaultValue : val;
    }

    @Override
    public Object put(Object key, Object value) {
        // origin_properties is written first, so a null key or value throws NullPointerException
        // there before m changes.
        origin_properties.put(key, value);
        return m.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        origin_properties.remove(key);
        return m.remove(key);
    }

    @Override
    public void putAll(Map<? extends Object, ? extends Object> t) {
        origin_properties.putAll(t);
        m.putAll(t);
    }

    @Override
    public void clear() {
        origin_properties.clear();
        m.clear();
    }

    /**
     * Both maps receive the function, so it runs once per entry in each map.
     */
    public void replaceAll(BiFunction<? super Object, ? super Object, ? extends Object> function) {
        origin_properties.replaceAll(function);
        m.replaceAll(function);
    }

    public Object putIfAbsent(Object key, Object value) {
        origin_properties.putIfAbsent(key, value);
        return m.putIfAbsent(key, value);
    }

    public boolean remove(Object key, Object value) {
        origin_properties.remove(key, value);
        return m.remove(key, value);
    }

    /**
     * The change is applied to both maps, but only m's outcome is returned.
     */
    public boolean replace(Object key, Object oldValue, Object newValue) {
        origin_properties.replace(key, oldValue, newValue);
        return m.replace(key, oldValue, newValue);
    }

    public Object replace(Object key, Object value) {
        origin_properties.replace(key, value);
        return m.replace(key, value);
    }

    public boolean containsKey(Object key) {
        return m.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return m.containsValue(value);
    }

    public Set<Object> keySet() {
        return m.keySet();
    }

    public Collection<Object> values() {
        return m.values();
    }

    public Set<Map.Entry<Object, Object>> entrySet() {
        return m.entrySet();
    }

    public int size() {
        return m.size();
    }

    public boolean isEmpty() {
        return m.isEmpty();
    }

    /**
     * These enumerations wrap ConcurrentHashMap iterators, which are weakly consistent and do not
     * throw ConcurrentModificationException while other threads write.
     */
    public Enumeration<Object> keys() {
        Iterator<Object> iter = m.keySet().iterator();

        return new IteratorEnumeration<Object>(iter);
    }

    public Enumeration<Object> elements() {
        Iterator<Object> iter = m.values().iterator();

        return new IteratorEnumeration<Object>(iter);
    }

    public Object get(Object key) {
        return m.get(key);
    }

    // Writes a snapshot of the current entries
    public void store(Writer writer, String comments) throws IOException {
        // Copying into a plain Properties first lets the standard writer format the output from m.
        Properties prop = new Properties();
        prop.putAll(m);
        prop.store(writer, comments);
    }

    // Writes a snapshot of the current entries
    @Override
    public void store(OutputStream out, String comments) throws IOException {
        Properties prop = new Properties();
        prop.putAll(m);
        prop.store(out, comments);
    }

    public Enumeration<?> propertyNames() {
        Set<Object> keys = m.keySet();
        return new IteratorEnumeration<Object>(keys.iterator());
    }

    public Set<String> stringPropertyNames() {
        // Only m's String keys are returned. Unlike Properties, it neither consults defaults nor
        // checks that values are Strings.
        return m.keySet().stream().filter(s -> s instanceof String).map(String.class::cast).collect(Collectors.toSet());
    }

    public boolean contains(Object value) {
        return m.containsValue(value);
    }

    public Object getOrDefault(Object key, Object defaultValue) {
        return m.getOrDefault(key, defaultValue);
    }

    public void forEach(BiConsumer<? super Object, ? super Object> action) {
        m.forEach(action);
    }

    /**
     * getOrDefault, forEach and the compute methods act on m alone, so entries changed through
     * compute are not copied into origin_properties.
     */
    public Object computeIfAbsent(Object key, Function<? super Object, ? extends Object> mappingFunction) {
        return m.computeIfAbsent(key, mappingFunction);
    }

    public Object computeIfPresent(Object key, BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction) {
        return m.computeIfPresent(key, remappingFunction);
    }

    public Object compute(Object key, BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction) {
        return m.compute(key, remappingFunction);
    }

    public Object merge(Object key, Object value, BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction) {
        // The remapping function runs in both maps, so it may be called twice for one merge, and
        // the returned result comes from m.
        origin_properties.merge(key, value, remappingFunction);
        return m.merge(key, value, remappingFunction);
    }

}
