/*
 * Keeps every variable by name, first seeded with the cluster and app names and then with each
 * entry of a variables Configuration, plus refKey2Var, which maps each property key to the
 * variable names its value references. Properties register through addRefKeyIfPossible or addRef,
 * and transform substitutes current variable values into their text. A listener on the
 * Configuration updates variables as they change and reports each referencing key to the
 * VarChangeListener.
 */
package kd.bos.config.client.var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;

public class VarMap extends HashMap<String, VarItem> {
	private static final Pattern pattern = Pattern.compile("(?<=\\{\\{)(.+?)(?=\\}\\})");
	private HashMap<String, List<String>> refKey2Var = new HashMap<>();
	private Configuration conf;
	private VarChangeListener listener;

	public VarMap(Configuration conf, VarChangeListener listener) {
		super();
		this.conf = conf;
		this.listener = listener;
		initSystemVar();

		// Configuration entries are put after the system variables, so an entry named clusterName
		// or appName replaces the built-in value.
		Iterator<String> iter = conf.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = conf.getProperty(key);
			this.put(key, new VarItem(key, value));
		}

		initListener();
	}

	@Override
	public void clear() {
		conf.clearListeners();
	}

	private void initSystemVar() {
		put(ConfigUtils.CLUSTER_NAME_KEY, new VarItem(ConfigUtils.CLUSTER_NAME_KEY, Instance.getClusterName()));
		put(ConfigUtils.APP_NAME_KEY, new VarItem(ConfigUtils.APP_NAME_KEY, Instance.getAppName()));
	}

	private void initListener() {
		conf.addConfigurationChangeListener(new ConfigurationChangeListener() {

			@Override
			public void onChange(Object key, Object value) {
				onVarChange((String) key, (String) value);
			}

		});
	}

	private void onVarChange(String varName, String value) {
		// A null value removes the variable, but refKey2Var keeps its references, so they are
		// linked again if the variable comes back.
		if (value == null) {
			remove(varName);
		} else {
			VarItem varItem = get(varName);
			if (varItem == null) {
				varItem = new VarItem(varName, value);
				put(varName, varItem);
				// A new variable starts with no refs, so keys registered earlier that already name
				// it are found by scanning refKey2Var.
				for (Map.Entry<String, List<String>> refEntry : refKey2Var.entrySet()) {
					if (refEntry.getValue().contains(varName)) {
						varItem.addRef(refEntry.getKey());
					}
				}
			} else {
				varItem.setVarValue(value);
			}
			// Each referencing key is reported with the new value; nothing is reported on removal.
			for (String refKey : varItem.getRefs()) {
				listener.onChange(refKey, varName, value);
			}
		}
	}

	public String transform(String key, String value) {
		List<String> varNames = refKey2Var.get(key);
		if (varNames == null) {
			return value;
		}
		// Variables are applied in the order they were extracted; a name with no VarItem is
		// skipped, which leaves its {{name}} text in place.
		for (String varName : varNames) {
			VarItem varItem = get(varName);
			if (varItem != null) {
				value = varItem.transform(value);
			}
		}
		return value;
	}

	public boolean containsRefKey(String key) {
		return refKey2Var.containsKey(key);
	}

	
	/**
	 * Returns false and registers nothing when the value has no {{...}} placeholder.
	 */
	public boolean addRefKeyIfPossible(String key, String value) {
		List<String> varNames = extractVars(value);
		
		if (varNames != null) {
			addRef(key, varNames);
			return true;
		} else {
			return false;
		}
	}

	private static List<String> extractVars(String value) {
		Matcher matcher = pattern.matcher(value);
		ArrayList<String> list = new ArrayList<>(2);
		while (matcher.find()) {
			String group = matcher.group();
			if (!list.contains(group)) {
				list.add(group);
			}
		}
		// Names are deduplicated, and null rather than an empty list signals that there are no
		// placeholders.
		return list.size() > 0 ? list : null;
	}

	/**
	 * Replaces any earlier list for key; variables that are not defined yet get linked later, in
	 * onVarChange.
	 */
	public void addRef(String key, List<String> varNames) {
		refKey2Var.put(key, varNames);
		for (String varName : varNames) {
			VarItem varItem = get(varName);
			if (varItem != null) {
				varItem.addRef(key);
			}
		}
	}

	/**
	 * key must have been registered before, since the list removed for it is iterated directly.
	 */
	public void removeRef(String key) {
		List<String> varNames = refKey2Var.remove(key);
		for (String varName : varNames) {
			VarItem varItem = get(varName);
			if (varItem != null) {
				varItem.removeRef(key);
			}
		}
	}

	public static void main(String[] args) {
		String url = "http://{{ip}}:{{port}}/";
		List<String> vars = extractVars(url);
		for (String varName : vars) {
			String pattern = "\\{\\{" + varName + "\\}\\}";
			url = url.replaceAll(pattern, "value");
		}
	}

}
