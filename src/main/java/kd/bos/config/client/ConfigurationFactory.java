/*
 * Static entry point for configurations. A class initializer loads the factory class named by
 * Env.getConfigureClassName() through reflection, and every static method delegates to that single
 * instance. If lookup, the cast or instantiation fails, even with an Error, the failure is logged
 * and ConfigurationFactoryNew is used instead.
 */
package kd.bos.config.client;

import kd.bos.config.client.impl.ConfigurationFactoryNew;
import kd.bos.env.Env;
import kd.bos.util.SafeLogUtils;

/**
 * 对外统一获配置的入口
 * 
 */
public abstract class ConfigurationFactory {

    abstract public Configuration _getGlobalConfiguration();

    abstract protected Configuration _getConfigurationByPath(String path);

    /**
     * No-op by default, so reinit() does nothing unless the chosen factory overrides it.
     */
    public void _reinit() {

    }

    private static ConfigurationFactory instance;

    static {
        try {
            String className = Env.getConfigureClassName();

            Class<?> c = Class.forName(className);
            instance = (ConfigurationFactory) c.newInstance();
        } catch (Exception | Error e) {
            SafeLogUtils.error(ConfigurationFactory.class, "get ConfigurationFactory Impl from env error,will use default ", e);
            instance = new ConfigurationFactoryNew();
        }

    }

    public static Configuration getGlobalConfiguration() {
        return instance._getGlobalConfiguration();
    }

    public static Configuration getConfigurationByPath(String path) {
        return instance._getConfigurationByPath(path);
    }

    public static void reinit() {
        instance._reinit();
    }

}
