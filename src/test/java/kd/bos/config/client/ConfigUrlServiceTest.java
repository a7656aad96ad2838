/*
 * Checks that a config URL served through ConfigUrlService, with no configUrl property set, drives
 * both the global configuration and runtime global properties.
 */
package kd.bos.config.client;

import static org.junit.Assert.assertEquals;

import kd.bos.config.client.configurl.ConfigUrlService;

import org.junit.Test;

public class ConfigUrlServiceTest extends ZkTest {
    static String url;

    /** Registered in META-INF/services; answers null outside this test. */
    public static class Service implements ConfigUrlService {
        public String getConfigUrl() {
            return url;
        }
    }

    @Test
    public void configUrlFromServiceLoaderIsUsedEverywhere() throws Exception {
        startZk();
        // clearProperty returns the old value, which the Service then serves while the property is
        // absent.
        url = System.clearProperty("configUrl");
        assertEquals("v", ConfigurationFactory.getGlobalConfiguration().getProperty("k"));
        // The factory is expected to write the served URL back into the configUrl property.
        assertEquals(url, System.getProperty("configUrl"));
        RuntimeGlobalProperties.put("r", "1");
        // Runtime global properties must reach ZooKeeper through the same URL.
        await(() -> "1".equals(RuntimeGlobalProperties.get("r")));
    }
}
