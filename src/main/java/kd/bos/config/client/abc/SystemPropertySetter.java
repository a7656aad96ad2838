/*
 * Receives each resolved key and value that ABCConfiguration publishes.
 */
package kd.bos.config.client.abc;

public interface SystemPropertySetter {
    void set(String key, String value);
}
