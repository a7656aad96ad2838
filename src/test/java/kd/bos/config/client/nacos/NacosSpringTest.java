/*
 * Checks that NacosConfigServiceSpring flattens a YAML dataId into dotted keys, copies them into
 * system properties and reports republished differences to listeners.
 */
package kd.bos.config.client.nacos;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.adapter.CommonConfiguration;

import org.junit.Test;

public class NacosSpringTest extends NacosTest {

    @Test
    public void yamlIsFlattenedAndRepublishingReachesListeners() throws Exception {
        startNacos();
        publisher.publishConfig("demo.yaml", "DEFAULT_GROUP", "ts:\n  db:\n    url: jdbc:x\n  blank: '{nil}'\napp:\n  name: demo\n  port: 80\n  debug: false\n  hosts: [h1, h2]\n");
        // The server address is read from this property, with an http scheme.
        System.setProperty("spring.cloud.nacos.config.server-addr", "http://127.0.0.1:" + nacos.getPort());
        NacosConfigServiceSpring service = new NacosConfigServiceSpring();
        // Takes the dataId to read.
        service.setConfigAppName("demo.yaml");
        CommonConfiguration conf = new CommonConfiguration(service);
        Map<String, String> expected = new HashMap<>();
        expected.put("db.url", "jdbc:x");
        expected.put("blank", "");
        expected.put("app.name", "demo");
        expected.put("app.port", "80");
        expected.put("app.debug", "false");
        expected.put("app.hosts[0]", "h1");
        expected.put("app.hosts[1]", "h2");
        // Flattening drops the ts prefix, turns '{nil}' into an empty string, indexes list items
        // as [0], [1] and writes scalars as strings.
        assertEquals(expected, conf.toMap());
        assertEquals("jdbc:x", System.getProperty("db.url"));

        List<Object> seen = new CopyOnWriteArrayList<>();
        conf.addConfigurationChangeListener((k, v) -> seen.add(k + "=" + v));
        publisher.publishConfig("demo.yaml", "DEFAULT_GROUP", "app:\n  name: demo2\n");
        // The new text lacks db.url, so listeners get db.url=null as well as the changed app.name.
        await(() -> seen.contains("app.name=demo2") && seen.contains("db.url=null"));
        assertEquals("demo2", conf.getProperty("app.name"));
    }
}
