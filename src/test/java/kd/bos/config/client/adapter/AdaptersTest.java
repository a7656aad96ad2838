/*
 * Checks that the Apache Commons and Archaius adapters read values, apply defaults, list keys and
 * forward each change as key and value, with null for a cleared key.
 */
package kd.bos.config.client.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netflix.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.config.client.Configuration;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

public class AdaptersTest {

    /**
     * Records each event as "key=value", so a cleared key shows as "key=null".
     */
    private static List<Object> events(Configuration conf) {
        List<Object> events = new ArrayList<>();
        conf.addConfigurationChangeListener((k, v) -> events.add(k + "=" + v));
        return events;
    }

    @Test
    public void apacheConfigurationReadsAndForwardsChanges() {
        BaseConfiguration base = new BaseConfiguration();
        base.setProperty("a", "1");
        ApacheConfiguration conf = new ApacheConfiguration(base);
        List<Object> events = events(conf);
        assertEquals("1", conf.getProperty("a"));
        assertEquals("x", conf.getProperty("missing", "x"));
        base.setProperty("a", "2");
        base.addProperty("b", "3");
        base.clearProperty("a");
        // Set, add and clear each give exactly one event, in order.
        assertEquals(Arrays.asList("a=2", "b=3", "a=null"), events);
        // After a was cleared only b remains.
        assertEquals(Arrays.asList("b"), toList(conf));
    }

    @Test
    public void netflixConfigurationReadsArchaiusAndForwardsChanges() {
        // Reads Archaius's JVM-wide ConfigurationManager instance, so values set there are visible
        // through this adapter.
        NetflixConfiguration conf = new NetflixConfiguration();
        List<Object> events = events(conf);
        ConfigurationManager.getConfigInstance().setProperty("n", "1");
        assertEquals("1", conf.getProperty("n"));
        assertTrue(toList(conf).contains("n"));
        ConfigurationManager.getConfigInstance().clearProperty("n");
        assertEquals("d", conf.getProperty("n", "d"));
        // setProperty gives n=1 and clearProperty gives n=null.
        assertEquals(Arrays.asList("n=1", "n=null"), events);
    }

    private static List<String> toList(Configuration conf) {
        List<String> keys = new ArrayList<>();
        conf.keys().forEachRemaining(keys::add);
        return keys;
    }
}
