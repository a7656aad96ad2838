package kd.bos.util;

/**
 * 配置项变更监听
 */
public interface ConfigurationChangeListener {

    /**
     * @param key 配置项
     * @param value 新值,删除时为null
     */
    void onChange(Object key, Object value);
}
