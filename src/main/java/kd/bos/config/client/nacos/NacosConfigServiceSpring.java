/*
 * Loads a YAML document from Nacos under the data id given to setConfigAppName and the group from
 * a system property, flattens it into dotted keys, and serves them through getProperty. keys()
 * must be called before getProperty returns anything: it fetches the document, registers a
 * listener that reloads it on each change, and runs the same load path once straight away. Each
 * load rebuilds the simple-key map, reports keys that were removed or set through
 * fireConfigurationChanged, and copies every entry into JVM system properties. Listeners for extra
 * data ids are tracked in complexDataId_listener_map and are detached when the document comes back
 * empty.
 */
package kd.bos.config.client.nacos;

import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import kd.bos.config.client.ConfigService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nacos.NacosConfigService;
import kd.bos.nacos.NacosFactory;
import kd.bos.util.SafeLogUtils;
import kd.bos.config.client.util.StringUtils;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class NacosConfigServiceSpring implements ConfigService {
	private static final String COMPLEX_DATAIDS = "complex.dataids";
	private static final String COMPLEX_PROPERTIES_SUFFIX = ".properties";
	private static final String EMPTY_VALUE_NIL = "{nil}";

	/**
	 * Holds the current flattened values; each simple load swaps in a new map rather than editing
	 * this one in place.
	 */
	private Map<String, String> innerConfigMap = new HashMap<>();
	/**
	 * Maps each extra data id to the listener registered for it, so the same listener object can
	 * later be passed to removeListener.
	 */
	private Map<String, Listener> complexDataId_listener_map = new HashMap<>();

	/**
	 * Starts as the raw system property and is replaced in the constructor by the namespace that
	 * NacosFactory parses from the built URL.
	 */
	private String namespace = System.getProperty("spring.cloud.nacos.config.namespace");
	private String group = System.getProperty("spring.cloud.nacos.config.group", "DEFAULT_GROUP");
	private String dataId;
	private String serverAddr = System.getProperty("spring.cloud.nacos.config.server-addr");
	private String fileExtension = System.getProperty("spring.cloud.nacos.config.file-extension");
	private String username = System.getProperty("spring.cloud.nacos.config.username");
	private String password = System.getProperty("spring.cloud.nacos.config.password");
	private NacosConfigService configService;

	/**
	 * Builds the client URL from system properties; server-addr must be set, which is why
	 * needProperties reports it as required.
	 */
	public NacosConfigServiceSpring() {
		StringBuilder nacosConfigUrl = new StringBuilder();
		int pindex = serverAddr.indexOf("//");
		if (pindex > 0) {
			nacosConfigUrl.append(serverAddr.substring(pindex + 2));
		} else
			nacosConfigUrl.append(serverAddr);

		// The namespace goes in the path, giving for example "host:8848/ns?username=u&password=p"
		// when a username is set.
		nacosConfigUrl.append("/");
		if (namespace != null)
			nacosConfigUrl.append(namespace);
		else
			nacosConfigUrl.append("");

		if (username != null)
			nacosConfigUrl.append("?username=").append(username).append("&password=").append(password);
		configService = NacosFactory.getNacosConfigClient(nacosConfigUrl.toString());
		namespace = NacosFactory.getNacosNamespace(nacosConfigUrl.toString());
	}

	public String[] needProperties() {
		return new String[] { "spring.cloud.nacos.config.server-addr" };
	}


	/**
	 * Combines spring.application.name with any configAppName list, splitting on commas or
	 * semicolons, so "app" and "a;b" give "app,a;b" and then [app, a, b].
	 */
	public String[] getConfigAppNames() {
		String springApplicationName = System.getProperty("spring.application.name");
		String configNames = System.getProperty("configAppName");
		if (configNames != null)
			configNames = springApplicationName + "," + configNames;
		else
			configNames = springApplicationName;
		return configNames.split(",|;");
	}

	@Override
	public String getVarConfigName() {
		return null;
	}


	/**
	 * Fetches the document and signs a listener in the same call, so later edits re-run
	 * loadPropYaml; a NacosException during a listener reload is swallowed and the previous values
	 * stay.
	 */
	public Iterator<String> keys() {
		String config = null;
		try {
			config = configService.getConfigAndSignListener(dataId, group, new Listener() {
				@Override
				public void receiveConfigInfo(String propConfig) {
					try {
						loadPropYaml(propConfig);
					} catch (NacosException e) {
					}
				}

				@Override
				public Executor getExecutor() {
					return null;
				}
			});
			// The listener only covers later changes, so the content returned now has to be loaded
			// here.
			loadPropYaml(config);
		} catch (NacosException e) {
			throw new KDException(BosErrorCode.nacosConfiguration,
					"getConfigError,namespace=" + getNacosNamespace() + ",group=" + getGroup() + ",dataId=" + getDataId());
		}
		// Keys ending in ".properties" are listed first and all other keys after them, each key
		// once.
		Set<String> innerConfigKeySet = innerConfigMap.keySet();
		List<String> tempKeyList = new ArrayList<String>(innerConfigKeySet.size());
		for (String tempConfigKey : innerConfigKeySet)
			if (tempConfigKey.endsWith(COMPLEX_PROPERTIES_SUFFIX))
				tempKeyList.add(tempConfigKey);
		for (String tempConfigKey : innerConfigKeySet)
			if (!tempKeyList.contains(tempConfigKey))
				tempKeyList.add(tempConfigKey);
		return tempKeyList.iterator();
	}

	/**
	 * An empty or null document detaches all extra data id listeners and returns without touching
	 * the simple keys.
	 */
	private void loadPropYaml(String propConfig) throws NacosException {
		if (StringUtils.isEmpty(propConfig)) {
			removeComplexConfigAndListener(null);
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> configMap = (Map) new Yaml(new SafeConstructor()).load(propConfig);
		Map<String, String> res = new HashMap<String, String>(2);
		resolveYamlMap(null, configMap, res);
		loadSimpleConfig(res);
	}

	/**
	 * Walks the YAML tree depth first, joining map keys with dots, so {spring: {port: 80}} stores
	 * "spring.port" = "80"; null values and other types are skipped.
	 */
	private void resolveYamlMap(String parent, Map<String, Object> configMap, Map<String, String> res) {
		configMap.forEach((k, v) -> {
			if (v == null) {
				return;
			}
			if (v instanceof String || v instanceof Number || v instanceof Boolean) {
				String storeKey;
				if (parent == null)
					storeKey = k;
				else
					storeKey = parent + "." + k;
				// A leading "ts." is dropped, so "ts.a.b" is stored as "a.b".
				if (storeKey.startsWith("ts.")) {
					storeKey = storeKey.substring(3);
				}
				SafeLogUtils.info(getClass(), storeKey);
				res.put(storeKey, v.toString());
			} else if (v instanceof Map) {
				resolveYamlMap((parent == null ? "" : parent + ".") + k, (Map) v, res);
			} else if (v instanceof List) {
				// List items become indexed keys under the same parent, so "hosts: [a, b]" under
				// "db" yields "db.hosts[0]" and "db.hosts[1]".
				List<?> list = (List<?>) v;
				Map<String, Object> items = new LinkedHashMap<>();
				for (int i = 0; i < list.size(); i++)
					items.put(k + "[" + i + "]", list.get(i));
				resolveYamlMap(parent, items, res);
			} else {
				return;
			}
		});
	}

	/**
	 * Merges a freshly flattened map into a copy of the current one: stale keys are removed and
	 * reported with null, new values are stored and reported.
	 */
	private void loadSimpleConfig(Map<String, String> configMap) {
		Map<String, String> allConfigMap = new HashMap<String, String>(innerConfigMap);
		Map<String, String> complexConfigMap = new HashMap<String, String>();
		// Values under extra data ids are set aside first so the removal pass below, which only
		// looks at the new document, does not drop them.
		if (complexDataId_listener_map.size() > 0) {
			Set<String> complexDataIdSet = complexDataId_listener_map.keySet();
			for (String tempComplexDataId : complexDataIdSet) {
				String tempComplexValue = allConfigMap.remove(tempComplexDataId); // remove complex config
				complexConfigMap.put(tempComplexDataId, tempComplexValue);
			}
		}

		Map<String, String> simpleConfigMap = allConfigMap;

		Iterator<String> simpleDataIdIt = simpleConfigMap.keySet().iterator();
		while (simpleDataIdIt.hasNext()) {
			String tempSimpleDataId = simpleDataIdIt.next().trim();
			if (!configMap.containsKey(tempSimpleDataId)) {
				fireConfigurationChanged(tempSimpleDataId, null);
				simpleDataIdIt.remove();// remove config that not exists
			}
		}

		for (Map.Entry<String, String> entry : configMap.entrySet()) {
			String key = entry.getKey().trim();
			String value = entry.getValue();// as string type
			if (value == null) {
				continue;
			}
			String valueString = value.trim();
			// The "{nil}" marker stands for an empty value, so "{nil}" is stored as "".
			if (valueString.equals(EMPTY_VALUE_NIL))
				valueString = "";
			simpleConfigMap.put(key, valueString);
			fireConfigurationChanged(key, valueString);
		}
		// combine complex config
		allConfigMap.putAll(complexConfigMap);
		// The merged map replaces the old one in a single assignment, so a reader sees either the
		// old set or the new set.
		innerConfigMap = allConfigMap;
		// Every entry, extra data id content included, is also published as a JVM system property.
		innerConfigMap.forEach((k,v)->{
			System.setProperty(k, v);
		});

	}

	/**
	 * Reads "complex.dataids" as a list, resets the listeners to match it, then loads each listed
	 * id; without that key all extra listeners are removed.
	 */
	private void loadComplexConfig(Map<String, Object> configMap) throws NacosException {
		if (configMap.containsKey(COMPLEX_DATAIDS)) {
			@SuppressWarnings("unchecked")
			List<String> complexDataIdList = (List<String>) configMap.get(COMPLEX_DATAIDS);
			removeComplexConfigAndListener(complexDataIdList);
			loadComplexDataIds(complexDataIdList);
		} else {
			removeComplexConfigAndListener(null);
		}
	}

	/**
	 * A null or empty list detaches every listener, drops its value and reports null for it.
	 */
	private void removeComplexConfigAndListener(List<String> complexDataIdList) throws NacosException {
		if (complexDataIdList == null || complexDataIdList.size() == 0) {
			if (complexDataId_listener_map.size() > 0) {
				for (Map.Entry<String, Listener> tempEntry : complexDataId_listener_map.entrySet()) {
					final String tempDataId = tempEntry.getKey();
					Listener listener = tempEntry.getValue();
					configService.removeListener(tempDataId, group, listener);
					innerConfigMap.remove(tempDataId);
					fireConfigurationChanged(tempDataId, null);
				}
				complexDataId_listener_map.clear();
			}
			return;
		}

		// With listeners already present, listeners for ids still listed are reused, new ids get a
		// new listener, and ids no longer listed are detached before the new map replaces the old
		// one.
		if (complexDataId_listener_map.size() > 0) {
			Map<String, Listener> complexDataIdListenerMap = new HashMap<String, Listener>(complexDataIdList.size());
			for (final String tempComplexDataId : complexDataIdList) {
				Listener complexDataIdListener = complexDataId_listener_map.get(tempComplexDataId);
				if (complexDataIdListener == null) {// new listener
					complexDataIdListener = new Listener() {
						public Executor getExecutor() {
							return null;
						}

						// Each change to an extra data id replaces its whole stored value; for
						// ".properties" ids "{nil}" markers are blanked first.
						public void receiveConfigInfo(String complexConfig) {
							if (tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX))
								complexConfig = complexConfig.replace(EMPTY_VALUE_NIL, "");
							innerConfigMap.put(tempComplexDataId, complexConfig);
							fireConfigurationChanged(tempComplexDataId, complexConfig);
						}
					};
					configService.addListener(tempComplexDataId, group, complexDataIdListener);
				}
				complexDataIdListenerMap.put(tempComplexDataId, complexDataIdListener);
			}

			for (Map.Entry<String, Listener> tempEntry : complexDataId_listener_map.entrySet()) {
				final String tempDataId = tempEntry.getKey();
				Listener listener = tempEntry.getValue();
				if (!complexDataIdList.contains(tempDataId)) {
					configService.removeListener(tempDataId, group, listener);
					innerConfigMap.remove(tempDataId);
					fireConfigurationChanged(tempDataId, null);
				}
			}
			complexDataId_listener_map = complexDataIdListenerMap;
		} else {
			// With no listeners yet, every listed id gets a fresh listener.
			for (final String tempComplexDataId : complexDataIdList) {
				Listener complexDataIdListener = new Listener() {
					public Executor getExecutor() {
						return null;
					}

					public void receiveConfigInfo(String complexConfig) {
						if (tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX))
							complexConfig = complexConfig.replace(EMPTY_VALUE_NIL, "");
						innerConfigMap.put(tempComplexDataId, complexConfig);
						fireConfigurationChanged(tempComplexDataId, complexConfig);
					}
				};
				configService.addListener(tempComplexDataId, group, complexDataIdListener);
				complexDataId_listener_map.put(tempComplexDataId, complexDataIdListener);
			}
		}
	}

	/**
	 * Fetches each listed id once, trimming the id first, and stores the whole content under the
	 * id as its key.
	 */
	private void loadComplexDataIds(List<String> complexDataIdList) throws NacosException {
		if (complexDataIdList == null || complexDataIdList.size() == 0) {
			return;
		}

		for (String tempComplexDataId : complexDataIdList) {
			tempComplexDataId = tempComplexDataId.trim();

			String tempComplexConfig = configService.getConfig(tempComplexDataId, group);
			if (tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX))
				tempComplexConfig = tempComplexConfig.replace(EMPTY_VALUE_NIL, "");
			innerConfigMap.put(tempComplexDataId, tempComplexConfig);
			fireConfigurationChanged(tempComplexDataId, tempComplexConfig);
		}

	}

	/**
	 * Returns the default when the key is absent, which also covers any key read before keys() has
	 * loaded the document.
	 */
	public String getProperty(String key, String defaultValue) {
		String value = innerConfigMap.get(key);
		return value == null ? defaultValue : value;
	}

	private String getNacosNamespace() {
		return namespace;
	}

	public String getGroup() {
		return group;
	}

	public String getDataId() {
		return dataId;
	}

	@Override
	public void setConfigAppName(String configAppName) {
		dataId = configAppName;
	}

	@Override
	public String getConfigAppName() {
		return dataId;
	}

	@Override
	public String spiName() {
		return "nacosspringcloud";
	}
}
