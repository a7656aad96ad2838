/*
 * Turns the address string into nacos-client Properties. The server address is the part before the
 * first slash and the namespace the part after it. Each query parameter is copied as a property of
 * the same name. The client is created once per exact URL string.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.PropertyKeyConst;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Nacos 配置中心地址形如 host:port/namespace[?username=u&amp;password=p],同一地址共用一个客户端
 */
public class NacosFactory {

    private static final Map<String, NacosConfigService> clients = new ConcurrentHashMap<>();

    public static NacosConfigService getNacosConfigClient(String url) {
        // Keyed on the full string, so the same server with parameters in another order gets a
        // separate client.
        return clients.computeIfAbsent(url, u -> {
            Properties properties = new Properties();
            int q = u.indexOf('?');
            String address = address(u);
            int p = address.indexOf('/');
            properties.setProperty(PropertyKeyConst.SERVER_ADDR, p < 0 ? address : address.substring(0, p));
            properties.setProperty(PropertyKeyConst.NAMESPACE, getNacosNamespace(u));
            if (q >= 0) {
                for (String param : u.substring(q + 1).split("&")) {
                    String[] kv = param.split("=", 2);
                    // Limit 2 keeps any '=' inside a value; a parameter without '=' gets an empty
                    // value.
                    properties.setProperty(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            try {
                return new NacosConfigService(com.alibaba.nacos.api.NacosFactory.createConfigService(properties));
            } catch (NacosException e) {
                // The message carries the address without its query part.
                throw new KDException(e, BosErrorCode.nacosConfiguration, "create config service failed," + address);
            }
        });
    }

    public static String getNacosNamespace(String url) {
        String address = address(url);
        int p = address.indexOf('/');
        // With no slash the namespace is the empty string.
        return p < 0 ? "" : address.substring(p + 1);
    }

    /** The URL without its query: host:port/namespace */
    private static String address(String url) {
        // Both helpers cut the query first, so a slash inside it is not taken as the namespace
        // separator.
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }
}
