/*
 * Reads a Java properties document, fixed as data id "prop.properties", from the Nacos server
 * named by configServer.extra.nacos.configUrl, using the group given to setConfigAppName. keys()
 * fetches it, registers a listener for later edits, and loads plain keys into innerConfigMap for
 * getProperty. The key "complex.dataids" names further data ids: each one's whole content is
 * stored under its own id and kept current by a listener tracked in complexDataId_listener_map.
 * Every load runs the simple pass before the listener update, so the simple pass can still see
 * which ids are extra ones and keep their values. Unlike the Spring variant, values are not copied
 * into system properties.
 */
package kd.bos.config.client.nacos;

import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import kd.bos.config.client.spi.ExtraConfigService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nacos.NacosConfigService;
import kd.bos.nacos.NacosFactory;
import kd.bos.config.client.util.StringUtils;
import kd.bos.util.SystemProperties;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class NacosExtraConfigService implements ExtraConfigService {
	private static final String COMPLEX_DATAIDS = "complex.dataids";
	private static final String COMPLEX_PROPERTIES_SUFFIX = ".properties";
	private static final String EMPTY_VALUE_NIL = "{nil}";
	
	/**
	 * Current values; replaced wholesale by each simple load and updated in place by the extra
	 * data id listeners.
	 */
	private Map<String, String> innerConfigMap = new HashMap<String, String>();
	/**
	 * Listener per extra data id, kept so removeListener gets the same instance that was added.
	 */
	private Map<String, Listener> complexDataId_listener_map = new HashMap<String, Listener>();
	
	private String nacosConfigUrl;
	private String namespace;
	/**
	 * Stays null until setConfigAppName stores the group, so that call has to come before keys().
	 */
	private String group;
	private String dataId="prop.properties";
	private NacosConfigService configService;


	/**
	 * Fails with a KDException when the URL setting is absent; otherwise the client and namespace
	 * are both derived from the URL.
	 */
	public NacosExtraConfigService() {
		this.nacosConfigUrl = SystemProperties.getWithEnv("configServer.extra.nacos.configUrl");
		if(nacosConfigUrl==null){
			throw new KDException(BosErrorCode.nacosConfiguration, "nacosConfigUrl not assigned,configServer.extra.nacos.configUrl");
		}
		this.configService = NacosFactory.getNacosConfigClient(nacosConfigUrl);
		this.namespace =  NacosFactory.getNacosNamespace(nacosConfigUrl);
	}


	
	/**
	 * Loads the document once now and re-runs loadPropProperties on each change; a NacosException
	 * during a listener reload is swallowed, and ".properties" keys come first in the returned
	 * order.
	 */
	public Iterator<String> keys() {
		String config=null;
		try {
			config = configService.getConfigAndSignListener(dataId, group, new Listener() {
				public void receiveConfigInfo(String propConfig) {
					try {
						loadPropProperties(propConfig);
					} catch (NacosException e) {
					}
				}

				public Executor getExecutor() {
					return null;
				}
			});
			loadPropProperties(config);
		} catch (NacosException e) {
			throw new KDException(BosErrorCode.nacosConfiguration, "getConfigError,namespace="+getNacosNamespace()+",group="+getGroup()+",dataId="+getDataId());
		}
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
	 * An empty document clears all simple keys by loading an empty map and then detaches every
	 * extra data id.
	 */
	private void loadPropProperties(String propConfig)throws NacosException {
		if(StringUtils.isEmpty(propConfig)){
			loadSimpleConfig(new HashMap<String, Object>());
			removeComplexConfigAndListener(null);
			return;
		}
		
		Properties properties = new Properties();
		StringReader reader = new StringReader(propConfig);
		try {
			properties.load(reader);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.nacosConfiguration, e.getMessage());
		}
		// Properties values are strings, so the comma-separated "complex.dataids" entry is turned
		// into a list before the loaders see it.
		Map<String, Object> configMap = new HashMap<String, Object>((Map) properties);
		Object complexDataIdsObject = configMap.remove(COMPLEX_DATAIDS);
		if(complexDataIdsObject!=null){
			// " a.properties , b.yml " is trimmed and split on commas with surrounding spaces,
			// giving [a.properties, b.yml].
			String[] tempDataIdsArray = complexDataIdsObject.toString().trim().split("\\s*,\\s*");
			List<String> complexDataIdList = new ArrayList<String>();
			Collections.addAll(complexDataIdList, tempDataIdsArray);
			configMap.put(COMPLEX_DATAIDS, complexDataIdList);
		}
		
		// The simple pass skips the list value; it must run before loadComplexConfig so
		// complexDataId_listener_map still names the old extra ids whose values must be kept.
		loadSimpleConfig(configMap);
		loadComplexConfig(configMap);
	}
	
	
	/**
	 * YAML form of the loader; only top-level scalars become keys, since loadSimpleConfig skips
	 * nested maps and lists, and "complex.dataids" is read as a YAML list.
	 */
	private void loadPropYaml(String propConfig) throws NacosException {
		if(StringUtils.isEmpty(propConfig)){
			removeComplexConfigAndListener(null);
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> configMap = (Map) new Yaml(new SafeConstructor()).load(propConfig);

		loadSimpleConfig(configMap);
		loadComplexConfig(configMap);
	}
	
	


	/**
	 * Copies the current values, sets extra data id values aside, drops and reports with null each
	 * key missing from the new map, then stores and reports the new scalar values.
	 */
	private void loadSimpleConfig(Map<String, Object> configMap){
		Map<String, String> allConfigMap = new HashMap<String, String>(innerConfigMap);
		Map<String, String> complexConfigMap = new HashMap<String, String>();
		if(complexDataId_listener_map.size()>0){
			Set<String> complexDataIdSet = complexDataId_listener_map.keySet();
			for(String tempComplexDataId:complexDataIdSet){
				String tempComplexValue=allConfigMap.remove(tempComplexDataId);//remove complex config 
				complexConfigMap.put(tempComplexDataId, tempComplexValue);
			}
		}
		
		Map<String, String> simpleConfigMap = allConfigMap;
		
		Iterator<String> simpleDataIdIt = simpleConfigMap.keySet().iterator();
		while (simpleDataIdIt.hasNext()) {
			String tempSimpleDataId = simpleDataIdIt.next().trim();
			if (!configMap.containsKey(tempSimpleDataId)) {
				fireConfigurationChanged(tempSimpleDataId, null);
				simpleDataIdIt.remove();		//remove config that not exists      
			}
		}

		for (Map.Entry<String, Object> entry : configMap.entrySet()) {
			String key = entry.getKey().trim();
			Object value = entry.getValue();
			// Only these scalar types are kept; a List value such as the parsed "complex.dataids"
			// is skipped here.
			if (value instanceof String || value instanceof Integer || value instanceof Boolean ||
					value instanceof Float || value instanceof Double || value instanceof Long) {
				String valueString = value.toString().trim();
				// "{nil}" marks an empty value and is stored as "".
				if(valueString.equals(EMPTY_VALUE_NIL))
					valueString = "";
				simpleConfigMap.put(key, valueString);
				fireConfigurationChanged(key, valueString);
			} else {	// only support simple type , not yet support complex type  (List, Map)
				continue;
			}
		}
		//combine complex config
		allConfigMap.putAll(complexConfigMap);
		// A single assignment swaps in the new map, so readers never see a half-built map.
		innerConfigMap = allConfigMap;
	}
	
	/**
	 * With "complex.dataids" present, the listeners are reset to that list and each id is loaded;
	 * otherwise all extra listeners are removed.
	 */
	private void loadComplexConfig(Map<String, Object> configMap) throws NacosException {
		if(configMap.containsKey(COMPLEX_DATAIDS)){
			@SuppressWarnings("unchecked")
			List<String> complexDataIdList = (List<String>) configMap.get(COMPLEX_DATAIDS);
			removeComplexConfigAndListener(complexDataIdList);
			loadComplexDataIds(complexDataIdList);
		}else{
			removeComplexConfigAndListener(null);
		}
	}
	
	/**
	 * Null or empty input detaches all listeners; otherwise existing listeners for listed ids are
	 * reused, new ones are added, and unlisted ones are removed and reported with null.
	 */
	private void removeComplexConfigAndListener(List<String> complexDataIdList ) throws NacosException{
		if(complexDataIdList==null || complexDataIdList.size()==0){
			if(complexDataId_listener_map.size()>0){
				for (Map.Entry<String, Listener> tempEntry: complexDataId_listener_map.entrySet()) {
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

		
		if(complexDataId_listener_map.size()>0){
			Map<String, Listener> complexDataIdListenerMap = new HashMap<String, Listener>(complexDataIdList.size());
			for (final String tempComplexDataId : complexDataIdList) {
				Listener complexDataIdListener = complexDataId_listener_map.get(tempComplexDataId);
				if(complexDataIdListener==null){						//new listener
					complexDataIdListener = new Listener() {
						public Executor getExecutor() {
							return null;
						}

						// A change replaces the whole value stored under the id; "{nil}" is
						// blanked only for ".properties" ids and only when content is present.
						public void receiveConfigInfo(String complexConfig) {
							if(complexConfig!=null && tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX))
								complexConfig = complexConfig.replace(EMPTY_VALUE_NIL, "");
							innerConfigMap.put(tempComplexDataId, complexConfig);
							fireConfigurationChanged(tempComplexDataId, complexConfig);
						}
					};
					configService.addListener(tempComplexDataId, group, complexDataIdListener);
				}
				complexDataIdListenerMap.put(tempComplexDataId, complexDataIdListener);
			}
			
			// Ids dropped from the list are detached from Nacos, removed from the values and
			// reported as null.
			for (Map.Entry<String, Listener> tempEntry: complexDataId_listener_map.entrySet()) {
				final String tempDataId = tempEntry.getKey();
				Listener listener = tempEntry.getValue();
				if (!complexDataIdList.contains(tempDataId)) {
					configService.removeListener(tempDataId, group, listener);
					innerConfigMap.remove(tempDataId);
					fireConfigurationChanged(tempDataId, null);
				}
			}
			// The rebuilt map replaces the old one, so it holds exactly the ids in the current
			// list.
			complexDataId_listener_map = complexDataIdListenerMap;
		}else{
			for (final String tempComplexDataId : complexDataIdList) {
				Listener complexDataIdListener = new Listener() {
					public Executor getExecutor() {
						return null;
					}

					public void receiveConfigInfo(String complexConfig) {
						if (complexConfig != null && tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX))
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
	 * Fetches each listed id once; an id with no content is skipped, leaving any earlier value in
	 * place.
	 */
	private void loadComplexDataIds(List<String> complexDataIdList) throws NacosException{
		if(complexDataIdList==null || complexDataIdList.size()==0){
			return ;
		}
		
		for(String tempComplexDataId:complexDataIdList){
			tempComplexDataId = tempComplexDataId.trim();
			
			String tempComplexConfig = configService.getConfig(tempComplexDataId, group);
			if(tempComplexConfig==null)
				continue;
			if(tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX))
				tempComplexConfig = tempComplexConfig.replace(EMPTY_VALUE_NIL, "");
			innerConfigMap.put(tempComplexDataId, tempComplexConfig);
			fireConfigurationChanged(tempComplexDataId, tempComplexConfig);
		}
		
	}

	
	/**
	 * Returns the default when the key is missing, including before keys() has loaded anything.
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


	/**
	 * The name given here is used as the Nacos group, not the data id, which stays
	 * "prop.properties".
	 */
	@Override
	public void setConfigAppName(String configAppName) {
		group = configAppName;
	}


	@Override
	public String getConfigAppName() {
		return group;
	}

	@Override
	public String spiName() {
		return "nacos";
	}
}
