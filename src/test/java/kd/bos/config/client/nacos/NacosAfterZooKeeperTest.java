/*
 * Checks that with override disabled ZooKeeper keeps shared keys, while keys found only in Nacos
 * still appear.
 */
package kd.bos.config.client.nacos;

import static org.junit.Assert.assertEquals;

import kd.bos.config.client.ConfigurationFactory;

import org.junit.Test;

public class NacosAfterZooKeeperTest extends NacosTest {

    @Test
    public void zooKeeperWinsWhenOverrideIsDisabled() throws Exception {
        startBoth();
        // Set before the global configuration is first requested in this test.
        System.setProperty("configServer.extra.override.enable", "false");
        assertEquals("zk", ConfigurationFactory.getGlobalConfiguration().getProperty("shared"));
        assertEquals("n1", ConfigurationFactory.getGlobalConfiguration().getProperty("nacos.key"));
    }
}
