/*
 * Exposes the JVM system properties as a Configuration: keys are the names of string-valued
 * properties, and a missing key yields the given default.
 */
package kd.bos.config.client.abc;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

public class SystemPropertiesConfiguration extends Configuration {

    @Override
    public Iterator<String> keys() {
        return System.getProperties().stringPropertyNames().iterator();
    }

    @Override
    public String getProperty(String key, String defaultV) {
        return System.getProperty(key, defaultV);
    }

}
