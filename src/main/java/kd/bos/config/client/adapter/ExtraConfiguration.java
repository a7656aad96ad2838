/*
 * Wraps an ExtraConfigService plugin as a Configuration and delegates keys and property lookups to
 * it. The constructor registers the adapter with the service through addConfiguration.
 * ConfigurationFactoryNew.loadExtConfigServer creates one adapter per service it obtains.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.spi.ExtraConfigService;

/**
 * 扩展ExtraConfigService接口的Configuration适配器
 */
public class ExtraConfiguration extends Configuration {
	private ExtraConfigService extraConfigService;

	public ExtraConfiguration(ExtraConfigService extraConfigService) {
		this.extraConfigService = extraConfigService;
		extraConfigService.addConfiguration(this);
	}

	@Override
	public Iterator<String> keys() {
		return extraConfigService.keys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return extraConfigService.getProperty(key,defaultValue);
	}
}
