/*
 * Runs the global configuration against seeded ZooKeeper nodes and checks precedence, placeholder
 * variables, expanded .properties values, live updates, observers, path-based configurations,
 * runtime global properties and the HA switch. One shared configuration is loaded once in start,
 * so the tests see each other's changes and rely on await for updates that arrive asynchronously.
 */
package kd.bos.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.AppenderSkeleton;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZooKeeperConfigurationTest extends ZkTest {
    /**
     * Rendered messages from the root logger, checked later for startup logging.
     */
    private static final List<String> logged = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        startZk();
        put(CONFIG + "common/prop/common.only", "c");
        put(CONFIG + "common/prop/shared", "common");
        put(CONFIG + "app1/prop/shared", "app");
        put(CONFIG + "common/prop/sys.wins", "zk");
        put(CONFIG + "common/prop/file.wins", "zk");
        put(CONFIG + "common/var/dbHost", "db1");
        put(CONFIG + "common/prop/db.url", "jdbc://{{dbHost}}/{{clusterName}}");
        put(CONFIG + "common/var/logRoot", "C:\\logs$1");
        put(CONFIG + "common/prop/log.dir", "{{logRoot}}\\app");
        put(CONFIG + "common/prop/svc.url", "http://{{svcHost}}/");
        put(CONFIG + "app1/prop/extra.properties", "p.one=1\np.two=2");
        put(CONFIG + "common/prop/ha.component.enable", "true");
        // Set before loading so the test can show that a system property beats the ZooKeeper
        // value.
        System.setProperty("sys.wins", "system");
        // Attached before the first load so that messages logged at startup are captured.
        Logger.getRootLogger().addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });
        // Loads once here; all the startup effects, including the HA log line, happen in this
        // call.
        ConfigurationFactory.getGlobalConfiguration();
    }

    private static String get(String key) {
        return ConfigurationFactory.getGlobalConfiguration().getProperty(key);
    }

    @Test
    public void layersSystemFileAppAndCommonFirstWins() {
        assertEquals("c", get("common.only"));
        // The app node beats common for the same key.
        assertEquals("app", get("shared"));
        assertEquals("system", get("sys.wins"));
        // file.wins resolves to file, outranking the ZooKeeper value.
        assertEquals("file", get("file.wins"));
        // The winning values are also copied into system properties.
        assertEquals("app", System.getProperty("shared"));
        assertEquals("file", System.getProperty("file.wins"));
    }

    @Test
    public void propertiesKeyEntriesFollowTheKey() throws Exception {
        assertEquals("1", get("p.one"));
        assertEquals("2", System.getProperty("p.two"));
        // The new text updates p.one, adds p.three and drops p.two, both in the configuration and
        // in system properties.
        put(CONFIG + "app1/prop/extra.properties", "p.one=11\np.three=3");
        await(() -> "11".equals(get("p.one")) && "3".equals(System.getProperty("p.three")) && get("p.two") == null);
        assertNull(System.getProperty("p.two"));
    }

    @Test
    public void variablesAreReplacedAndFollowTheirNode() throws Exception {
        // {{dbHost}} comes from common/var and {{clusterName}} from the cluster name c1.
        assertEquals("jdbc://db1/c1", get("db.url"));
        assertEquals("jdbc://db1/c1", System.getProperty("db.url"));
        put(CONFIG + "common/var/dbHost", "db2");
        // Changing a var node re-resolves every property that uses it.
        await(() -> "jdbc://db2/c1".equals(System.getProperty("db.url")));
        assertEquals("jdbc://db2/c1", get("db.url"));
        // The replacement is literal: the backslashes and $1 in "C:\logs$1" survive unchanged into
        // "C:\logs$1\app".
        assertEquals("C:\\logs$1\\app", get("log.dir"));
        assertEquals("C:\\logs$1\\app", System.getProperty("log.dir"));
        put(CONFIG + "common/var/svcHost", "s1");
        // svcHost had no var node; adding one later fills svc.url.
        await(() -> "http://s1/".equals(System.getProperty("svc.url")));
    }

    @Test
    public void addChangeAndDeleteReachPropertiesAndObservers() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        ConfigurationUtil.observeChange("live.key", (k, v) -> seen.add(v));
        put(CONFIG + "common/prop/live.key", "v1");
        await(() -> "v1".equals(get("live.key")) && "v1".equals(System.getProperty("live.key")));
        put(CONFIG + "app1/prop/live.key", "v2");
        await(() -> "v2".equals(get("live.key")) && "v2".equals(System.getProperty("live.key")));
        client.delete().forPath(CONFIG + "app1/prop/live.key");
        await(() -> "v1".equals(get("live.key")));
        client.delete().forPath(CONFIG + "common/prop/live.key");
        await(() -> get("live.key") == null && System.getProperty("live.key") == null);
        // The observer sees each change in order: common v1, app override v2, back to v1 when the
        // app node is deleted, then null when the key is gone.
        assertEquals(java.util.Arrays.asList("v1", "v2", "v1", null), seen);
    }

    @Test
    public void configurationByPathReadsAndWatchesAnyNode() throws Exception {
        // A node outside the config tree; its children become the keys.
        put("/other/node/a", "1");
        Configuration conf = ConfigurationFactory.getConfigurationByPath("/other/node");
        assertEquals("1", conf.getProperty("a"));
        List<Object> seen = new CopyOnWriteArrayList<>();
        conf.addConfigurationChangeListener((k, v) -> seen.add(k + "=" + v));
        put("/other/node/b", "2");
        // A newly added child reaches the listener as "b=2".
        await(() -> seen.contains("b=2"));
        assertEquals("2", conf.getProperty("b"));
    }

    @Test
    public void runtimeGlobalPropertiesAreStoredInZooKeeper() throws Exception {
        // The layout is root, cluster, runtime/globalproperties, then the key.
        String path = "/kd/c1/runtime/globalproperties/run.key";
        RuntimeGlobalProperties.put("run.key", "r1");
        // put writes the node synchronously, while get only catches up later, hence the await.
        assertEquals("r1", new String(client.getData().forPath(path), "UTF-8"));
        await(() -> "r1".equals(RuntimeGlobalProperties.get("run.key")));
        // A null value deletes the node rather than storing an empty value.
        RuntimeGlobalProperties.put("run.key", null);
        assertNull(client.checkExists().forPath(path));
        await(() -> RuntimeGlobalProperties.get("run.key") == null);
    }

    @Test
    public void haSwitchStartsKeepAlive() {
        assertEquals("true", System.getProperty("ha.component.enable"));
        // ha.component.enable=true in common makes startup log "KeepAliveService started".
        assertTrue(logged.contains("KeepAliveService started"));
    }
}
