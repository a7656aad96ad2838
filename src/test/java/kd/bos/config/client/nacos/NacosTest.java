package kd.bos.config.client.nacos;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import java.nio.file.Files;

import kd.bos.config.client.ZkTest;
import nacos.NacosConfigServer;

/**
 * ZooKeeper and the Nacos config stand-in, with configServer.extra.* pointing at the stand-in and
 * app1 and common publishing prop.properties there.
 */
public abstract class NacosTest extends ZkTest {
    protected static NacosConfigServer nacos;
    protected static ConfigService publisher;

    protected static void startNacos() throws Exception {
        System.setProperty("JM.SNAPSHOT.PATH", Files.createTempDirectory("nacos").toString());
        // Port 0 binds any free port, so the client address is built from getPort afterwards.
        nacos = new NacosConfigServer(0);
        publisher = NacosFactory.createConfigService("127.0.0.1:" + nacos.getPort());
    }

    protected static void startBoth() throws Exception {
        startZk();
        startNacos();
        put(CONFIG + "common/prop/shared", "zk");
        // ZooKeeper and app1 both define shared, with different values; z.properties is listed
        // here but never published.
        publisher.publishConfig("prop.properties", "app1", "shared=nacos\nnacos.key=n1\ncomplex.dataids=x.properties, y.properties, z.properties");
        publisher.publishConfig("x.properties", "app1", "x.one=1");
        publisher.publishConfig("y.properties", "app1", "y.one=1");
        publisher.publishConfig("prop.properties", "common", "nacos.common=nc");
        System.setProperty("configServer.extra.types", "nacos");
        System.setProperty("configServer.extra.nacos.configUrl", "127.0.0.1:" + nacos.getPort() + "/");
    }
}
