/*
 * Seeds a ZooKeeper server and a Nacos server with sample settings, then reads them back through
 * the global configuration and prints them. It then watches one key change, stores and rereads a
 * runtime global property, and loads a YAML dataId through the Spring-style Nacos service. The
 * nodes and dataIds are written before the global configuration is first requested.
 */
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.config.client.adapter.CommonConfiguration;
import kd.bos.config.client.nacos.NacosConfigServiceSpring;
import kd.bos.util.ConfigurationUtil;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads the global configuration of app "shop" in cluster "demo" from ZooKeeper and Nacos.
 * Run by example/run.sh, which starts both servers and passes configUrl, clusterName, appName,
 * configServer.extra.*, and the servers' addresses as zk.addr and nacos.addr.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        // Root path, then cluster name, then config, the layout the global configuration reads;
        // common holds shared entries and shop holds the app's own.
        String config = "/kd/demo/config/";
        CuratorFramework zk = CuratorFrameworkFactory.newClient(System.getProperty("zk.addr"), new RetryOneTime(500));
        zk.start();
        // Curator's create fails if the node already exists, so a fresh server is needed.
        create(zk, config + "common/var/dbHost", "db.internal");
        create(zk, config + "common/prop/db.url", "jdbc:mysql://{{dbHost}}:3306/{{clusterName}}");
        create(zk, config + "common/prop/shop.currency", "USD");
        create(zk, config + "shop/prop/shop.currency", "EUR");
        // A key ending in .properties is expanded into its entries, giving mail.host and
        // mail.port.
        create(zk, config + "shop/prop/mail.properties", "mail.host=smtp.internal\nmail.port=25");
        create(zk, config + "shop/prop/shop.discount", "5");

        // The imported com.alibaba NacosFactory, not kd.bos.nacos.NacosFactory; it takes a plain
        // server address.
        ConfigService nacos = NacosFactory.createConfigService(System.getProperty("nacos.addr"));
        nacos.publishConfig("prop.properties", "shop", "shop.banner=Winter sale");
        nacos.publishConfig("shop.yaml", "DEFAULT_GROUP", "ts:\n  shop:\n    title: Demo shop\n    motto: '{nil}'\n");

        Configuration conf = ConfigurationFactory.getGlobalConfiguration();
        System.out.println("db.url        = " + conf.getProperty("db.url") + " (system property " + System.getProperty("db.url") + ")");
        System.out.println("shop.currency = " + conf.getProperty("shop.currency") + " (app overrides common)");
        System.out.println("mail.host     = " + conf.getProperty("mail.host") + " (from mail.properties)");
        System.out.println("shop.banner   = " + conf.getProperty("shop.banner") + " (from Nacos)");

        // Capacity one: a second event arriving before the poll would make add throw inside the
        // listener.
        BlockingQueue<String> changes = new ArrayBlockingQueue<>(1);
        ConfigurationUtil.observeChange("shop.discount", (key, value) -> changes.add(key + " changed to " + value));
        zk.setData().forPath(config + "shop/prop/shop.discount", "10".getBytes(StandardCharsets.UTF_8));
        // Waits up to ten seconds and prints null if no event arrived.
        System.out.println("observed: " + changes.poll(10, TimeUnit.SECONDS));

        RuntimeGlobalProperties.put("maintenance", "off");
        String maintenance = null;
        // The put reaches ZooKeeper at once, but get sees it only after the change is delivered
        // back, so this polls every 100 ms for about ten seconds.
        for (int i = 0; i < 100 && maintenance == null; i++, Thread.sleep(100)) {
            maintenance = RuntimeGlobalProperties.get("maintenance");
        }
        System.out.println("runtime global property maintenance = " + maintenance);

        // The Spring-style service reads its server address from this property, given with an http
        // scheme.
        System.setProperty("spring.cloud.nacos.config.server-addr", "http://" + System.getProperty("nacos.addr"));
        NacosConfigServiceSpring spring = new NacosConfigServiceSpring();
        spring.setConfigAppName("shop.yaml");
        // YAML under ts loses that prefix and '{nil}' becomes empty, so this prints {shop.motto=,
        // shop.title=Demo shop}; the TreeMap sorts the keys.
        System.out.println("shop.yaml     = " + new TreeMap<>(new CommonConfiguration(spring).toMap()));
        System.exit(0);
    }

    private static void create(CuratorFramework zk, String path, String value) throws Exception {
        zk.create().creatingParentsIfNeeded().forPath(path, value.getBytes(StandardCharsets.UTF_8));
    }
}
