package kd.bos.config.client.configurl;

/**
 * 获取ConfigUrl的服务
 */
@FunctionalInterface
public interface ConfigUrlService {
    /**
     * @return configUrl
     */
    String getConfigUrl();
}
