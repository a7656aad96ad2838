/*
 * Reads each setting from the process environment at call time and falls back to defaultV for
 * unset variables. It caches nothing and fires no changes.
 */
package kd.bos.config.client.abc;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

public class SystemEnvConfiguration extends Configuration {

    @Override
    public Iterator<String> keys() {
        return System.getenv().keySet().iterator();
    }

    @Override
    public String getProperty(String key, String defaultV) {
        String v = System.getenv(key);
        if (v == null) {
            v = defaultV;
        }

        return v;
    }

}
