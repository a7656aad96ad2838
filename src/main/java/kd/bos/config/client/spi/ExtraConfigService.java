/*
 * Lets pluggable config sources expose keys and string properties, and ties each source to one
 * Configuration stored under the key spiName_configAppName in a map shared by every
 * implementation, so the source can forward later changes to that Configuration's listeners.
 */
package kd.bos.config.client.spi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.config.client.Configuration;

public interface ExtraConfigService {
	
	static Map<String, Configuration> configAppName_configuration_map = new HashMap<String, Configuration>();
	
	default void addConfiguration(Configuration configuration) {
		String key = spiName() + "_" + getConfigAppName();
		configAppName_configuration_map.putIfAbsent(key, configuration);
	}
	
	/**
	 * Expects addConfiguration to have run first with the same spiName and app name, since the
	 * Configuration is looked up under that same key.
	 */
	default void fireConfigurationChanged(Object key, Object value) {
		String configurationKey = spiName() + "_" + getConfigAppName();
		Configuration configuration = configAppName_configuration_map.get(configurationKey);
		configuration.fireConfigurationChanged(key, value);
	}
	
	String spiName();
	
	void setConfigAppName(String appName);
	
	String getConfigAppName();
	
	Iterator<String> keys();
	
	String getProperty(String key, String defaultValue);
}
