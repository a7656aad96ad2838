/*
 * Checks that Nacos app and common configs join the global configuration. By default a Nacos value
 * beats ZooKeeper for the same key. Each dataId listed in complex.dataids is stored both as raw
 * text under its name and as its expanded entries. Published changes, edits and removals arrive
 * live, and a missing Nacos URL is rejected.
 */
package kd.bos.config.client.nacos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

import org.junit.BeforeClass;
import org.junit.Test;

public class NacosExtraConfigTest extends NacosTest {

    @BeforeClass
    public static void start() throws Exception {
        startBoth();
    }

    @Test
    public void nacosAppAndCommonConfigsJoinTheGlobalConfiguration() {
        Configuration conf = ConfigurationFactory.getGlobalConfiguration();
        assertEquals("n1", conf.getProperty("nacos.key"));
        assertEquals("nc", conf.getProperty("nacos.common"));
        // The Nacos value beats the ZooKeeper value for the same key.
        assertEquals("nacos", conf.getProperty("shared"));
        // A dataId from complex.dataids keeps its raw text under its own name and also has its
        // entries expanded.
        assertEquals("x.one=1", conf.getProperty("x.properties"));
        assertEquals("1", conf.getProperty("x.one"));
        assertEquals("n1", System.getProperty("nacos.key"));
    }

    @Test
    public void publishedChangesArriveLive() throws Exception {
        Configuration conf = ConfigurationFactory.getGlobalConfiguration();
        List<Object> seen = new CopyOnWriteArrayList<>();
        ConfigurationUtil.observeChange("nacos.live", (k, v) -> seen.add(v));
        // Republishes prop.properties with nacos.live added; spaces after the commas in
        // complex.dataids are allowed.
        publisher.publishConfig("prop.properties", "app1", "shared=nacos\nnacos.key=n1\nnacos.live=yes\ncomplex.dataids=x.properties, y.properties, z.properties");
        await(() -> "yes".equals(conf.getProperty("nacos.live")) && seen.contains("yes"));
        assertEquals("yes", System.getProperty("nacos.live"));
        // y.properties, listed in complex.dataids, was loaded as well.
        assertEquals("1", conf.getProperty("y.one"));
        publisher.publishConfig("y.properties", "app1", "y.one=2");
        await(() -> "2".equals(conf.getProperty("y.one")));
        // Removing the dataId removes its entries from the configuration and from system
        // properties.
        publisher.removeConfig("y.properties", "app1");
        await(() -> conf.getProperty("y.one") == null && System.getProperty("y.one") == null);
    }

    @Test
    public void missingNacosUrlIsRefused() {
        // Without this property, building the service must throw a KDException naming it.
        String url = System.clearProperty("configServer.extra.nacos.configUrl");
        try {
            new NacosExtraConfigService();
            fail();
        } catch (KDException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("configServer.extra.nacos.configUrl"));
        } finally {
            System.setProperty("configServer.extra.nacos.configUrl", url);
        }
    }
}
