/*
 * Turns Apache Commons configuration events into fireConfigurationChanged calls on the given
 * Configuration. Adding or setting a property passes the new value. Clearing one property or the
 * whole configuration passes null.
 */
package kd.bos.config.client.adapter;

import kd.bos.config.client.Configuration;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * Apache Configuration changes 监听适配器<br>
 * 触发Apache Configuration changes 的事件处理
 */
public class ApacheConfigurationListenerAdapter implements ConfigurationListener {
	private Configuration configuration;

	public ApacheConfigurationListenerAdapter(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void configurationChanged(ConfigurationEvent event) {
		String name = event.getPropertyName();
		Object value = event.getPropertyValue();
		// Commons reports each change both before and after it is applied, and only the after
		// notification is forwarded here. Event types not listed in this switch are ignored.
		switch (event.getType()) {
		case AbstractConfiguration.EVENT_ADD_PROPERTY:
		case AbstractConfiguration.EVENT_SET_PROPERTY:
			if (!(event.isBeforeUpdate())) {
				configuration.fireConfigurationChanged(name, value);
			}
			break;
		case AbstractConfiguration.EVENT_CLEAR_PROPERTY:
		case AbstractConfiguration.EVENT_CLEAR:
			if (!(event.isBeforeUpdate())) {
				configuration.fireConfigurationChanged(name, null);
			}
			break;
		}
	}
}
