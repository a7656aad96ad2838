/*
 * Picks the configuration factory class: the configureClassName property or environment variable,
 * else ConfigurationFactoryNew.
 */
package kd.bos.env;

import kd.bos.util.SystemProperties;

public class Env {

    public static String getConfigureClassName() {
        return SystemProperties.getWithEnv("configureClassName", "kd.bos.config.client.impl.ConfigurationFactoryNew");
    }
}
