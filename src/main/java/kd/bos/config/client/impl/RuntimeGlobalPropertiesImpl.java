/*
 * Keeps cluster-wide runtime properties as persistent ZooKeeper nodes under the cluster's
 * runtime/globalproperties path. Reads go through a Configuration for that path, and writes go
 * straight to ZooKeeper. The constructor creates the root path if it is missing. It also needs the
 * configUrl system property, which ConfigurationFactoryNew.init sets.
 */
package kd.bos.config.client.impl;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class RuntimeGlobalPropertiesImpl extends RuntimeGlobalProperties {
    private static final Charset charset = Charset.forName("UTF-8");
    private CuratorFramework client;
    private Configuration configuration;
    private String rootPath;

    public RuntimeGlobalPropertiesImpl() {

        rootPath = getPath();

        String zookeeper = System.getProperty("configUrl");
        client = ZKFactory.getZKClient(zookeeper);

        File file = new File(rootPath);
        try {
            createPath(client, file);
        } catch (Exception t) {
            throw new KDException(t, BosErrorCode.configZookeepConfig, "create path failed:" + rootPath);
        }
        configuration = ConfigurationFactory.getConfigurationByPath(rootPath);
    }

    /**
     * Missing nodes are created parent first by recursing on getParentFile. The recursion stops at
     * null or at the first node that already exists. Backslashes become slashes so that Windows
     * file separators still form a ZooKeeper path. New nodes get no data, an open ACL and
     * persistent mode.
     */
    private void createPath(CuratorFramework client, File file) {
        if (file == null)
            return;
        String path = null;
        try {
            path = file.getPath().replaceAll("\\\\", "/");
            Stat exists = client.checkExists().forPath(path);
            if (exists == null) {
                createPath(client, file.getParentFile());

                client.getZookeeperClient().getZooKeeper().create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.configZookeepConfig, "create path failed:" + path);
        }
    }

    private String getPath() {
        String configUrl = SystemProperties.getWithEnv("configUrl");

        // Example: if getZkRootPath returns /kd/ and the cluster is c1, the result is
        // /kd/c1/runtime/globalproperties.
        return ZKFactory.getZkRootPath(configUrl) + Instance.getClusterName() + "/runtime/globalproperties";
    }

    @Override
    public String _get(String key) {

        return configuration.getProperty(key);
    }

    @Override
    public void _put(String key, String value) {

        // A non-null value equal to the current one writes nothing. A null value deletes an
        // existing node and does nothing when no node exists. Version -1 lets setData and delete
        // act on any node version, and values are stored as UTF-8 bytes.
        if (value != null && value.equals(_get(key)))
            return;

        try {
            String path = rootPath + "/" + key;
            Stat exists = client.checkExists().forPath(path);
            if (exists == null) {
                if (value != null)
                    client.getZookeeperClient().getZooKeeper().create(path, value.getBytes(charset), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } else {
                if (value != null)
                    client.getZookeeperClient().getZooKeeper().setData(path, value.getBytes(charset), -1);
                else
                    client.getZookeeperClient().getZooKeeper().delete(path, -1);
            }
        } catch (Exception t) {
            throw new KDException(t, BosErrorCode.configZookeepConfig, "put global property failed. key=" + key + ", value=" + value);
        }
    }

}
