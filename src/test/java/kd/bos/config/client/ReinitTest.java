/*
 * Checks that reinit rereads configAppName and the nodes, so an app added afterwards contributes
 * its properties.
 */
package kd.bos.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ReinitTest extends ZkTest {

    @Test
    public void reinitReadsTheSettingsAndNodesAgain() throws Exception {
        startZk();
        put(CONFIG + "app2/prop/app2.key", "x");
        // app2 is not yet a config app, so its key is absent.
        assertNull(ConfigurationFactory.getGlobalConfiguration().getProperty("app2.key"));
        System.setProperty("configAppName", "app1;app2");
        ConfigurationFactory.reinit();
        assertEquals("x", ConfigurationFactory.getGlobalConfiguration().getProperty("app2.key"));
        // Common entries stay loaded after reinit.
        assertEquals("v", ConfigurationFactory.getGlobalConfiguration().getProperty("k"));
    }
}
