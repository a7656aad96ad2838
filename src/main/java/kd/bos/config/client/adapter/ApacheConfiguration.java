/*
 * Adapts any Apache Commons AbstractConfiguration to the Configuration type: key listing and
 * lookups delegate to the wrapped instance, and its change events are passed on through an
 * ApacheConfigurationListenerAdapter.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * Apache Configuration 适配器，可适配所有apache Config的实现类。
 */
public class ApacheConfiguration extends Configuration {
	private AbstractConfiguration ac;

	/**
	 * The listener is registered at construction, so each later change made on ac is reported
	 * through this object.
	 */
	public ApacheConfiguration(AbstractConfiguration ac) {
		this.ac = ac;
		ac.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
	}

	/**
	 * 所有属性的键名称。
	 *
	 * @return
	 */
	@Override
	public Iterator<String> keys() {
		return ac.getKeys();
	}

	/**
	 * 获取属性值
	 * 
	 * @param key 属性键
	 * @return 属性值
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		return ac.getString(key, defaultValue);
	}
}
