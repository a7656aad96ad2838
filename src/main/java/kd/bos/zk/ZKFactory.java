/*
 * Creates and starts one Curator client per config URL and derives the root path from the part
 * after the first slash.
 */
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * configUrl 形如 host:port[,host:port...][/root/path]
 */
public class ZKFactory {

    private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String url) {
        return clients.computeIfAbsent(url, u -> {
            int p = u.indexOf('/');
            // The connect string is everything before the first slash; retries back off from 1000
            // ms, at most 3 times.
            CuratorFramework client = CuratorFrameworkFactory.newClient(p < 0 ? u : u.substring(0, p), new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }

    public static String getZkRootPath(String url) {
        int p = url.indexOf('/');
        if (p < 0) {
            return "/";
        }
        String path = url.substring(p);
        // For example, "h:2181/kd" gives "/kd/", and a URL without a slash gives "/".
        return path.endsWith("/") ? path : path + "/";
    }
}
