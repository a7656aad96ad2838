/*
 * Wraps a ConfigService as a Configuration and delegates key listing and lookups to it. The
 * constructor registers this adapter with the service through addConfiguration, so the service
 * keeps a reference to it.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.ConfigService;
import kd.bos.config.client.Configuration;

/**
 * ConfigService通用Configuration 适配器
 */
public class CommonConfiguration extends Configuration {
	private ConfigService configService;

	public CommonConfiguration(ConfigService extraConfigService) {
		this.configService = extraConfigService;
		extraConfigService.addConfiguration(this);
	}

	@Override
	public Iterator<String> keys() {
		return configService.keys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return configService.getProperty(key,defaultValue);
	}
}
