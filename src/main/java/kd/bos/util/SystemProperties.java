/*
 * Looks a setting up as a system property, then as an environment variable of the same name.
 */
package kd.bos.util;

public class SystemProperties {

    /**
     * 先取系统属性,再取同名环境变量
     */
    public static String getWithEnv(String key) {
        return getWithEnv(key, null);
    }

    public static String getWithEnv(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        // A system property with any value, even empty, hides the environment variable.
        return value == null ? defaultValue : value;
    }
}
