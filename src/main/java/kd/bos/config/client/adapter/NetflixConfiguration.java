/*
 * Backs the Configuration type with a new Netflix Archaius DynamicConfiguration, which is
 * installed through ConfigurationManager. Its change events are forwarded by an
 * ApacheConfigurationListenerAdapter.
 */
package kd.bos.config.client.adapter;

import com.netflix.config.ConfigurationManager;
import com.netflix.config.DynamicConfiguration;
import com.netflix.config.DynamicPropertyFactory;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * 默认的Netflix Config Configuration 适配器
 */
public class NetflixConfiguration extends Configuration {
	private DynamicConfiguration dc;

	public NetflixConfiguration() {

		dc = new DynamicConfiguration();
		ConfigurationManager.install(dc);
		dc.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
	}

	@Override
	public Iterator<String> keys() {
		return dc.getKeys();
	}

	/**
	 * 获取属性值
	 * 
	 * @param key 属性键
	 * @return 属性值
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		// The value is read through the process-wide DynamicPropertyFactory rather than from dc,
		// so it comes from whatever configuration ConfigurationManager has installed. defaultValue
		// is returned when the key is absent.
		return DynamicPropertyFactory.getInstance().getStringProperty(key, defaultValue).get();
	}
}
