package kd.bos.config.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public interface ConfigService {

    /**
     * Shared by every implementation of this interface. Entries are keyed by spiName() + "_" +
     * getConfigAppName(), for example "x_app1".
     */
    static final Map<String, Configuration> configAppName_configuration_map = new HashMap<String, Configuration>();

    /**
     * 相同的name+appName只会读取一次配置
     */
    default void addConfiguration(Configuration configuration) {
        // Services with the same name and app name share one Configuration. putIfAbsent keeps the
        // first one registered and ignores later ones.
        String key = spiName() + "_" + getConfigAppName();
        configAppName_configuration_map.putIfAbsent(key, configuration);
    }

    default void fireConfigurationChanged(Object key, Object value) {
        // addConfiguration must already have run for this same key. The change is passed to the
        // listeners of that Configuration.
        String configurationKey = spiName() + "_" + getConfigAppName();
        Configuration configuration = configAppName_configuration_map.get(configurationKey);
        configuration.fireConfigurationChanged(key, value);
    }

    /**
     * 返回当前 spi 对应的 name
     * 
     * @return String
     */
    String spiName();

    /**
     * 设置该 spi 对应的 appName
     * <p/>
     * 
     * @param configAppName
     */
    void setConfigAppName(String configAppName);

    /**
     * 返回该 spi 对应的 appName<br/>
     * 
     * 
     * @return
     */
    String getConfigAppName();

    /**
     * 返回该 spi 配置下所有的key的 iterator
     * 
     * @return
     */
    Iterator<String> keys();

    /**
     * 通过配置的key,获取对应的 value
     * 
     * @param key 配置的key
     * @param defaultV 默认值
     * @return
     */
    String getProperty(String key, String defaultV);

    /**
     * 配置该服务需要的配置项,仅供配置项查看专用</br>
     * 默认适用于apollo </br>
     * 比如返回的为 new String[]{configAppies} </br>
     * kd服务所在apppol的namespace,默认读取该配置项appname下的app.configs指定的所有properties文件
     * 
     * @return
     */
    String[] needProperties();

    /**
     * 返回需要读取配置的应用，<br/>
     * 一般读取当前应用以及租户中心应用<br/>
     * 
     * @return
     */
    String[] getConfigAppNames();

    /**
     * 配置存储名称 <br/>
     * 
     * @return
     */
    String getVarConfigName();

}
