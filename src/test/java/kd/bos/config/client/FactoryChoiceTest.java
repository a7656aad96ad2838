/*
 * Checks that the configureClassName property selects which ConfigurationFactory subclass serves
 * the global configuration.
 */
package kd.bos.config.client;

import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.Iterator;

import org.junit.Test;

public class FactoryChoiceTest {

    static final Configuration GLOBAL = new Configuration() {
        public Iterator<String> keys() {
            return Collections.emptyIterator();
        }

        public String getProperty(String key, String defaultV) {
            return defaultV;
        }
    };

    /**
     * Instantiated by class name, so it needs the implicit public no-arg constructor.
     */
    public static class Factory extends ConfigurationFactory {
        public Configuration _getGlobalConfiguration() {
            return GLOBAL;
        }

        protected Configuration _getConfigurationByPath(String path) {
            return GLOBAL;
        }
    }

    @Test
    public void configureClassNameChoosesTheFactory() {
        System.setProperty("configureClassName", Factory.class.getName());
        // assertSame proves that the named factory's own instance is returned, not an equal copy.
        assertSame(GLOBAL, ConfigurationFactory.getGlobalConfiguration());
    }
}
