package kd.bos.config.client;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;

/**
 * A real ZooKeeper server for one test class, with configUrl, clusterName c1 and appName app1 set to
 * use the root /kd, so that the configuration lives under /kd/c1/config, seeded with k=v in common
 * and app=app1 in app1.
 */
public abstract class ZkTest {
    /**
     * The configuration of cluster c1 under the root /kd.
     */
    protected static final String CONFIG = "/kd/c1/config/";
    protected static TestingServer zk;
    /**
     * Static: shared by all tests of one class. Each call of startZk replaces both the server and
     * the client.
     */
    protected static CuratorFramework client;

    protected static void startZk() throws Exception {
        // TestingServer starts at once on a free port.
        zk = new TestingServer();
        client = CuratorFrameworkFactory.newClient(zk.getConnectString(), new RetryOneTime(100));
        client.start();
        // The "/kd" suffix sets the root, which ZKFactory turns into "/kd/".
        System.setProperty("configUrl", zk.getConnectString() + "/kd");
        System.setProperty("clusterName", "c1");
        System.setProperty("appName", "app1");
        put(CONFIG + "common/prop/k", "v");
        put(CONFIG + "app1/prop/app", "app1");
    }

    protected static void put(String path, String value) throws Exception {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // Creates the node if it is missing and overwrites it otherwise, so put can run many times
        // on the same path.
        if (client.checkExists().forPath(path) == null) {
            client.create().creatingParentsIfNeeded().forPath(path, data);
        } else {
            client.setData().forPath(path, data);
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition first, then every 50 ms, and fails once 45 s have passed.
        for (long end = System.currentTimeMillis() + 45000; !condition.call(); Thread.sleep(50)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
        }
    }
}
