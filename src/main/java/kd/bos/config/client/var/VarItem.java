/*
 * Holds one variable's current value, the set of property keys whose text references it, and a
 * regex for {{varName}} that transform uses to substitute the value into such text.
 */
package kd.bos.config.client.var;

import java.util.HashSet;
import java.util.regex.Matcher;

public class VarItem {
	private String varName;
	private String varValue;
	private HashSet<String> refs = new HashSet<>(2);
	private String pattern;

	public VarItem(String varName, String varValue) {
		this.varName = varName;
		// 保证varValue中的$和\不被转义
		this.varValue = Matcher.quoteReplacement(varValue);
		this.pattern = "\\{\\{" + varName + "\\}\\}";
	}

	public String getVarName() {
		return varName;
	}

	public String getVarValue() {
		return varValue;
	}

	public HashSet<String> getRefs() {
		return refs;
	}

	public void addRef(String key) {
		refs.add(key);
	}

	public void removeRef(String key) {
		refs.remove(key);
	}

	public String transform(String value) {
		// Replaces every occurrence, so name port and value 8080 turn "h:{{port}}" into "h:8080".
		return value.replaceAll(pattern, varValue);
	}

	public void setVarValue(String varValue) {
		this.varValue = Matcher.quoteReplacement(varValue);
	}

}
