/*
 * Builds the process-wide configuration stack. init resolves the ZooKeeper address and checks that
 * the common property node and each application property node have children. It builds a VarMap
 * from the variable node, then an ABCConfiguration over system properties, environment,
 * application properties, ZooKeeper nodes and optional extra config servers, wrapped in a
 * VarProxyConfiguration. Afterwards it installs a _Properties copy as the System properties and
 * may start the HA keep-alive service. _reinit clears the variables and listeners and runs init
 * again.
 */
package kd.bos.config.client.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.abc.ABCConfiguration;
import kd.bos.config.client.abc.ApplicationPropertiesConfiguration;
import kd.bos.config.client.abc.SystemEnvConfiguration;
import kd.bos.config.client.abc.SystemPropertiesConfiguration;
import kd.bos.config.client.adapter.ExtraConfiguration;
import kd.bos.config.client.configurl.ConfigUrlService;
import kd.bos.config.client.spi.ExtraConfigService;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.config.client.var.VarChangeListener;
import kd.bos.config.client.var.VarItem;
import kd.bos.config.client.var.VarMap;
import kd.bos.config.client.var.VarProxyConfiguration;
import kd.bos.config.client.var.VarSystemPropertySetter;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.ha.component.KeepAliveService;
import kd.bos.instance.Instance;
import kd.bos.config.client.util.StringUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.curator.framework.CuratorFramework;
import org.apache.log4j.Logger;

/**
 * 配置工厂。
 */
public class ConfigurationFactoryNew extends ConfigurationFactory {
	private final static Logger logger = Logger.getLogger(ConfigurationFactoryNew.class);
	private String configUrl = null;
	private String clusterName = null;
	private String[] configAppName = null;
	private String commonVarPath = null;
	private String commonPropertyPath = null;
	/**
	 * Holds the property paths that initGlobal reads: one per configured application name, in the
	 * order Instance.getConfigAppName gives, with the common path added last.
	 */
	private List<String> pathLs = new ArrayList<>(4);

	// ZK变量配置
	private VarMap varMap = null;

	private ABCConfiguration abcConfiguration;
	private VarProxyConfiguration globalConfiguration = null;

	public ConfigurationFactoryNew() {
		init();
	}

	@Override
	public void _reinit() {
		if (varMap != null) {
			varMap.clear();
		}
		
		if (abcConfiguration != null) {
			abcConfiguration.clearListeners();
		}
		
		if (globalConfiguration != null) {
			globalConfiguration.clearListeners();
		}
		init();
	}
	
	private void init() {
        // A list delimiter of character 0 turns off Commons Configuration's splitting of values at
        // commas, so a value such as a,b stays one string.
        AbstractConfiguration.setDefaultListDelimiter((char) 0);
		// The configUrl sources are tried in this order: a ConfigUrlService provider, then
		// configUrl in /app.properties, then SystemProperties.getWithEnv("configUrl"). If every
		// source gives null, startup fails with a KDException.
		configUrl = getConfigUrlBySPI();
		if (configUrl == null) {
			configUrl = getConfigUrlByConfigFile();
		}

		if (configUrl == null) {
			configUrl = SystemProperties.getWithEnv("configUrl");
			if (configUrl == null) {// curl文件未指定configUrl，抛出异常
				throw new KDException(BosErrorCode.zookeepConfiguration, "Config Url not assigned,configUrl");
			}
		}
		System.setProperty("configUrl", configUrl);

		clusterName = Instance.getClusterName();
		configAppName = Instance.getConfigAppName();

		commonVarPath = ConfigUtils.getCommonVarPath(clusterName);
		commonPropertyPath = ConfigUtils.getCommonPropertyPath(clusterName);
		CuratorFramework client = ZKFactory.getZKClient(configUrl);

		List<String> child = null;
		try {
			// The common property node must exist and have at least one child. A ZooKeeper failure
			// is rethrown as a KDException, and a node with no children raises an Error that names
			// the full path.
			child = client.getChildren().forPath(commonPropertyPath);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.zookeepConfiguration, e.getMessage());
		}
		if (child == null || child.isEmpty()) {
			throw new Error("Config " + configUrl + commonPropertyPath + " not configured.");
		}

		// Each application path gets the same check, and the first one with no children stops
		// startup. pathLs therefore lists application paths first, followed by the common path.
		for (int i = 0; i < configAppName.length; i++) {
			String appPropertyPath = ConfigUtils.getAppPropertyPath(clusterName, configAppName[i]);
			try {

				child = client.getChildren().forPath(appPropertyPath);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.zookeepConfiguration, e.getMessage());
			}
			if (child == null || child.isEmpty()) {
				throw new Error("Config " + configUrl + appPropertyPath + " not configured.");
			}
			pathLs.add(appPropertyPath);
		}

		pathLs.add(commonPropertyPath);
		// initVar must run first, because initGlobal hands varMap to VarSystemPropertySetter and
		// VarProxyConfiguration.
		initVar();
		initGlobal();

		// From this point System.getProperties returns a _Properties backed by a concurrent map.
		// Writes made through it are also copied into the previous Properties object.
		_Properties p = new _Properties(System.getProperties());
		System.setProperties(p);

		System.setProperty("mc.isstarted", "true");
		
		// HA starts only when the global value of ha.component.enable parses as true. Any
		// exception thrown in this block stays inside init and does not stop startup.
		try {
			String property = globalConfiguration.getProperty("ha.component.enable", "false");
			if(Boolean.parseBoolean(property)) {
				// 如果启用了ha，则启动
				System.setProperty("ha.component.enable", property);
				KeepAliveService.start();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 通过ServiceLoader方式获取ConfigUrl值
	 * @return
	 */
	private String getConfigUrlBySPI() {
		// Providers are tried in ServiceLoader order, and the first non-null URL wins. A provider
		// that returns null is skipped, and so is one that throws an Exception or Error, after a
		// log entry. The method returns null only when no provider gives a URL.
		String configUrl = null;
		ServiceLoader<ConfigUrlService> serviceLoader = ServiceLoader.load(ConfigUrlService.class);
		@SuppressWarnings("rawtypes")
		Iterator itr = serviceLoader.iterator();
		while (itr.hasNext()) {
			try {
				Object configUrlService = itr.next();
				if (!(configUrlService instanceof ConfigUrlService)) {
					continue;
				}
				configUrl = ((ConfigUrlService) configUrlService).getConfigUrl();
				logger.info("ConfigurationFactoryNew getConfigUrlBySPI successfully loaded class: " + configUrlService.getClass().getName());
				if (configUrl == null) {
					continue;
				}
				return configUrl;
			} catch (Exception | Error e) {
				logger.warn("Load configUrlServices failed,errorMessage:" + e.getMessage(), e);
			}

		}
		return configUrl;
	}

	/**
	 * 通过配置文件的方式获取ConfigUrl值
	 * @return
	 */
	private String getConfigUrlByConfigFile() {
		// 以spi为第一优先级，配置文件为第二优先级, 环境变量为第三优先级。
		Properties properties = new Properties();
		// The file is read from the classpath root. A missing file, a missing or empty configUrl
		// entry, or any read failure returns null, so init moves on to the next source.
		try (InputStream inputStream = this.getClass().getResourceAsStream("/app.properties")) {
			if (inputStream != null) {
				properties.load(inputStream);
				String configUrl = properties.getProperty("configUrl");
				if (StringUtils.isNotEmpty(configUrl)) {
					System.setProperty("configUrl", configUrl);
					return configUrl;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}

	}

	private void initVar() {
		// The VarMap reads variables from the ZooKeeper node at commonVarPath. When a variable
		// changes, the listener looks up refKey in the global configuration. If that key has a
		// value, the value is passed through the variable's VarItem transform and stored as a
		// system property; otherwise nothing is written.
		Configuration varConf = _getConfigurationByPath(commonVarPath);
		varMap = new VarMap(varConf, new VarChangeListener() {
			@Override
			public void onChange(String refKey, String varName, String varValue) {
				String value = globalConfiguration.getProperty(refKey);
				if (value != null) {// 有相关配置
					VarItem varItem = varMap.get(varName);
					value = varItem.transform(value);
					System.setProperty(refKey, value);
				}
			}
		});
	}

	@Override
	public Configuration _getGlobalConfiguration() {
		return globalConfiguration;
	}

	private void initGlobal() {
		 AbstractConfiguration.setDefaultListDelimiter((char) 0);
		List<Configuration> configurationList = new ArrayList<>();

		configurationList.add(new SystemPropertiesConfiguration());

		configurationList.add(new SystemEnvConfiguration());

		configurationList.add(new ApplicationPropertiesConfiguration());

		// configServer.extra.override.enable defaults to true, which puts the extra config servers
		// ahead of the ZooKeeper nodes. Example: with application names [a] and
		// configServer.extra.types=x, the list is system, env, app, x for a, x for common,
		// ZooKeeper a, ZooKeeper common. With false, the two ZooKeeper entries come before the two
		// x entries.
		String extConfigLoadFirst = SystemProperties.getWithEnv("configServer.extra.override.enable","true");
		boolean extConfigLoadFirstFlag = Boolean.parseBoolean(extConfigLoadFirst);
		if (extConfigLoadFirstFlag) {
			loadExtConfigServer(configurationList);
			pathLs.forEach(path -> {
				ZookeeperConfiguration c = new ZookeeperConfiguration(configUrl, path);
				configurationList.add(c);
			});
		} else {
			pathLs.forEach(path -> {
				ZookeeperConfiguration c = new ZookeeperConfiguration(configUrl, path);
				configurationList.add(c);
			});
			loadExtConfigServer(configurationList);
		}

		VarSystemPropertySetter vps = new VarSystemPropertySetter(varMap);

		abcConfiguration = new ABCConfiguration(configurationList.toArray(new Configuration[configurationList.size()]), vps);
		globalConfiguration = new VarProxyConfiguration(abcConfiguration, varMap);
	}

	private void loadExtConfigServer(List<Configuration> configurationList) {
		// An unset or empty configServer.extra.types adds nothing. Otherwise each comma-separated
		// type, taken as written without trimming, yields one ExtraConfiguration per application
		// name plus one for the name common. For example, two types and two application names give
		// six entries.
		String extConfigCenters = SystemProperties.getWithEnv("configServer.extra.types");
		if (StringUtils.isEmpty(extConfigCenters))
			return;
		ExtensionFactory<ExtraConfigService> configSpiFactory = ExtensionFactory.getExtensionFacotry(ExtraConfigService.class);
		String[] configCenterArray = extConfigCenters.split(",");
		for (String tempConfigCenter : configCenterArray) {
			for (int i = 0; i < configAppName.length; i++) {
				String tempConfigAppName = configAppName[i];
				ExtraConfigService extExtraConfigService = configSpiFactory.getExtension(tempConfigCenter, false);
				extExtraConfigService.setConfigAppName(tempConfigAppName);
				configurationList.add(new ExtraConfiguration(extExtraConfigService));
			}
			ExtraConfigService extExtraConfigService = configSpiFactory.getExtension(tempConfigCenter, false);
			extExtraConfigService.setConfigAppName("common");
			configurationList.add(new ExtraConfiguration(extExtraConfigService));
		}
	}

	@Override
	public Configuration _getConfigurationByPath(String path) {
		return new ZookeeperConfiguration(configUrl, path);
	}
}
