/*
 * Wraps a Configuration so property reads come back with {{variable}} placeholders substituted
 * from a shared VarMap, while the list of keys comes straight from the inner Configuration.
 */
package kd.bos.config.client.var;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

public class VarProxyConfiguration extends Configuration {
	private Configuration inner;
	private VarMap varMap;

	public VarProxyConfiguration(Configuration inner, VarMap varMap) {
		super();
		this.inner = inner;
		this.varMap = varMap;
	}

	@Override
	public Iterator<String> keys() {
		return inner.keys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String value = inner.getProperty(key);
		if (value == null) {
			return defaultValue;
		} else {
			// Only keys registered in the VarMap are transformed; any other key comes back as
			// stored.
			if (varMap.containsRefKey(key)) {
				value = varMap.transform(key, value);
			}
			return value;
		}
	}

}
