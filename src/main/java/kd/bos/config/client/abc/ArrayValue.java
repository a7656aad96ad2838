/*
 * Holds one setting's candidate values in two parallel arrays with one slot per source index:
 * values for direct definitions and valuesInProperties for entries parsed from .properties text.
 * Indices must lie in 0..n-1.
 */
package kd.bos.config.client.abc;

public class ArrayValue {

    private int n;

    private String[] values;
    private String[] valuesInProperties;

    public ArrayValue(int n) {
        this.n = n;
        values = new String[n];
        valuesInProperties = new String[n];
    }

    /**
     * Scans from index 0 and checks the direct slot before the properties slot at each index.
     * Example: values [null, "a"] and valuesInProperties ["b", null] give "b".
     */
    public String get() {
        for (int i = 0; i < n; i++) {
            if (values[i] != null) {
                return values[i];
            }
            if (valuesInProperties[i] != null) {
                return valuesInProperties[i];
            }
        }
        return null;
    }

    public String getInProperties() {
        for (int i = 0; i < n; i++) {
            if (valuesInProperties[i] != null) {
                return valuesInProperties[i];
            }
        }
        return null;
    }

    public String get(int index) {
        return values[index];
    }

    public String getInProperties(int index) {
        return valuesInProperties[index];
    }

    public void set(int index, String value) {
        values[index] = value;
    }

    public void setInProperties(int index, String value) {
        valuesInProperties[index] = value;
    }

    public void remove(int index) {
        values[index] = null;
    }

    public void removeInProperties(int index) {
        valuesInProperties[index] = null;
    }

    /**
     * A single non-null slot in either array makes this false, even when isEmptyInProperties() is
     * true.
     */
    public boolean isEmpty() {
        for (int i = 0; i < n; i++) {
            if (values[i] != null || valuesInProperties[i] != null) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmptyInProperties() {
        for (int i = 0; i < n; i++) {
            if (valuesInProperties[i] != null) {
                return false;
            }
        }
        return true;
    }
}
