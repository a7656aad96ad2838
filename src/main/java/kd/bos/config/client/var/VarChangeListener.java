/*
 * Callback telling which referencing property key is affected when a variable gets a new value.
 */
package kd.bos.config.client.var;

public interface VarChangeListener {
	void onChange(String refKey, String varName, String varValue);
}
