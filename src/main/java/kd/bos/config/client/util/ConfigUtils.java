/*
 * Builds node paths in a configuration tree under one root path. The root is resolved once, at
 * class load, by passing the configUrl value from system properties or the environment to
 * ZKFactory. Each path joins that root, a cluster name and either the common node or an app node,
 * and ends in a var, prop or service leaf.
 */
package kd.bos.config.client.util;

import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class ConfigUtils {
    public final static String CLUSTER_NAME_KEY = "clusterName";
    public final static String APP_NAME_KEY = "appName";
    public final static String CONFIG_URL_KEY = "configUrl";
    public final static String NACOS_CONFIG_URL_KEY="configServer.extra.nacos.configUrl";
    public final static String CONFIG_ROOTPATH_KEY = "configRootPath";
    public final static String NODE_NAME_KEY = "nodeName";
    public final static String NODE_CONFIG_PATH_KEY = "nodeConfigPath";
    public final static String CONFIGSERVER_URL_KEY = "configServerUrl";

    private static final String configRootPath;
    static {
        configRootPath = initRootPath();
    }

    private static String initRootPath() {
        String configUrl = SystemProperties.getWithEnv(CONFIG_URL_KEY);
        return ZKFactory.getZkRootPath(configUrl);
    }

    public static String getCommonVarPath(String clusterName) {
        // No separator is added between the root and the cluster name, so a root "/r/" with
        // cluster "c1" gives "/r/c1/config/common/var".
        return configRootPath + clusterName + "/config/common/var";
    }

    public static String getCommonPropertyPath(String clusterName) {
        return configRootPath + clusterName + "/config/common/prop";
    }

    public static String getAppPropertyPath(String clusterName, String configAppName) {
        // Example: root "/r/", cluster "c1" and app "demo" give "/r/c1/config/demo/prop".
        return configRootPath + clusterName + "/config/" + configAppName + "/prop";
    }

    public static String getAppServicePath(String clusterName, String configAppName) {
        return configRootPath + clusterName + "/config/" + configAppName + "/service";
    }

}
