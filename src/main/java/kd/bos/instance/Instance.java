/*
 * Reads cluster name, app name and the list of apps to load from system properties, falling back
 * to environment variables.
 */
package kd.bos.instance;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.util.SystemProperties;

public class Instance {

    public static String getClusterName() {
        return SystemProperties.getWithEnv(ConfigUtils.CLUSTER_NAME_KEY);
    }

    public static String getAppName() {
        return SystemProperties.getWithEnv(ConfigUtils.APP_NAME_KEY);
    }

    /**
     * 需要读取配置的应用,configAppName 以逗号或分号分隔,未设置时为当前应用
     */
    public static String[] getConfigAppName() {
        // For example, "app1;app2" gives [app1, app2].
        return SystemProperties.getWithEnv("configAppName", getAppName()).split(",|;");
    }
}
