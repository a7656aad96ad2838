/*
 * Maps extension names to implementation classes for each interface and creates them by
 * reflection. One factory per interface is cached in a static map. Its constructor loads every
 * META-INF/extension resource named after the interface into one name table, where a later
 * resource replaces an earlier duplicate name. getExtension either caches one instance per name or
 * builds a new one on each call.
 */
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扩展工厂:扩展名与实现类的对应写在类路径的 META-INF/extension/接口全名 中,形如 name=实现类
 */
public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Properties names = new Properties();
    private final Map<String, T> singletons = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        try {
            Enumeration<URL> urls = type.getClassLoader().getResources("META-INF/extension/" + type.getName());
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    names.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Load extensions of " + type.getName() + " failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        // computeIfAbsent builds at most one factory per type, even when callers race.
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, t -> new ExtensionFactory<>(t));
    }

    /**
     * @param singleton true 时同名扩展只创建一次,false 时每次新建
     */
    public T getExtension(String name, boolean singleton) {
        // If create throws, computeIfAbsent stores nothing, so a later call tries again.
        return singleton ? singletons.computeIfAbsent(name, this::create) : create(name);
    }

    private T create(String name) {
        // The name is trimmed before lookup; a name not in the table is rejected.
        String className = names.getProperty(name.trim());
        if (className == null) {
            throw new IllegalArgumentException("No extension " + name + " of " + type.getName());
        }
        try {
            // Needs an accessible no-arg constructor; type.cast throws ClassCastException if the
            // class does not implement the interface.
            return type.cast(Class.forName(className.trim(), true, type.getClassLoader()).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Create extension " + name + " of " + type.getName() + " failed", e);
        }
    }
}
