/*
 * Sets system properties after substituting variables, registering each key whose value has
 * placeholders in the VarMap so that later variable changes reach it.
 */
package kd.bos.config.client.var;

import kd.bos.config.client.abc.SystemPropertySetter;

public class VarSystemPropertySetter implements SystemPropertySetter {
	private VarMap varMap;

	public VarSystemPropertySetter(VarMap varMap) {
		super();
		this.varMap = varMap;
	}

	@Override
	public void set(String key, String value) {
		if (varMap.addRefKeyIfPossible(key, value)) {
			value = varMap.transform(key, value);
		}
		System.setProperty(key, value);
	}
}
