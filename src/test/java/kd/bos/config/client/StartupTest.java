/*
 * Startup cases for ConfigurationFactoryNew: no config URL at all, a common prop node with no
 * children, and an unknown factory class name.
 */
package kd.bos.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import kd.bos.config.client.impl.ConfigurationFactoryNew;
import kd.bos.exception.KDException;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest extends ZkTest {

    @BeforeClass
    public static void start() throws Exception {
        startZk();
    }

    @Test
    public void noConfigUrlAnywhereIsRefused() {
        // With configUrl cleared, the factory is expected to reject startup with a KDException
        // naming the missing URL.
        String configUrl = System.clearProperty("configUrl");
        try {
            new ConfigurationFactoryNew();
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Config Url not assigned"));
        } finally {
            // Restored so later tests in the class still find ZooKeeper.
            System.setProperty("configUrl", configUrl);
        }
    }

    @Test
    public void emptyCommonPropIsAnError() throws Exception {
        // The node exists but has no child entries.
        client.create().creatingParentsIfNeeded().forPath("/kd/empty/config/common/prop");
        System.setProperty("clusterName", "empty");
        try {
            new ConfigurationFactoryNew();
            fail();
        } catch (Error e) {
            // Expects an Error, not a KDException, whose message holds the connect string and the
            // node path.
            assertEquals("Config " + zk.getConnectString() + "/kd/kd/empty/config/common/prop not configured.", e.getMessage());
        } finally {
            // Back to c1, the cluster ZkTest seeds.
            System.setProperty("clusterName", "c1");
        }
    }

    @Test
    public void unknownFactoryClassFallsBackToDefault() {
        // An unloadable class name falls back to the default factory, which still reads k=v.
        System.setProperty("configureClassName", "no.such.Factory");
        assertEquals("v", ConfigurationFactory.getGlobalConfiguration().getProperty("k"));
    }
}
