/*
 * Static get and put delegate to one RuntimeGlobalPropertiesImpl created when the class
 * initializes, and subclasses supply _get and _put.
 */
package kd.bos.config.client;

import kd.bos.config.client.impl.RuntimeGlobalPropertiesImpl;

/**
 * 供系统运行时从外部设置创建并维护配置项的方法类,请注意,使用方法不得存在配置级联的情况,否则容易出现配置更新为最终配置,(如a级联到b,b再级联到a,a、b都属于本方法创建的配置),</br>
 * 如果出现这种设置,在读取时可能导致不期望的结果<br/>
 * 
 */
public abstract class RuntimeGlobalProperties {

    public static String get(String key) {
        return instance._get(key);
    }

    public static void put(String key, String value) {
        instance._put(key, value);
    }

    abstract public String _get(String key);

    abstract public void _put(String key, String value);

    private static RuntimeGlobalProperties instance = new RuntimeGlobalPropertiesImpl();

}
