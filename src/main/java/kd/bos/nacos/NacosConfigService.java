/*
 * Delegates to one nacos-client ConfigService: reads pass a fixed timeout, and listener calls pass
 * straight through.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * nacos-client ConfigService 的封装,读取带超时
 */
public class NacosConfigService {

    /**
     * Applied to both reads; registering or removing a listener takes no timeout.
     */
    private static final long READ_TIMEOUT_MS = 5000;

    private final ConfigService configService;

    public NacosConfigService(ConfigService configService) {
        this.configService = configService;
    }

    public String getConfig(String dataId, String group) throws NacosException {
        return configService.getConfig(dataId, group, READ_TIMEOUT_MS);
    }

    /**
     * Reads the current content and registers the listener in one client call, and returns that
     * content.
     */
    public String getConfigAndSignListener(String dataId, String group, Listener listener) throws NacosException {
        return configService.getConfigAndSignListener(dataId, group, READ_TIMEOUT_MS, listener);
    }

    public void addListener(String dataId, String group, Listener listener) throws NacosException {
        configService.addListener(dataId, group, listener);
    }

    public void removeListener(String dataId, String group, Listener listener) {
        configService.removeListener(dataId, group, listener);
    }
}
