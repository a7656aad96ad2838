/*
 * Exposes configuration stored under a ZooKeeper root path through the Configuration base type:
 * the constructor starts a ZooKeeper source, wraps it in a watched dynamic configuration with a
 * listener adapter built on this object, and key and property lookups read from that
 * configuration.
 */
package kd.bos.config.client.zk;

import com.netflix.config.DynamicWatchedConfiguration;
import com.netflix.config.source.ZooKeeperConfigurationSource;

import java.util.Iterator;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.adapter.ApacheConfigurationListenerAdapter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.zk.ZKFactory;

public class ZookeeperConfiguration extends Configuration
{
  private ZooKeeperConfigurationSource zkConfigSource;
  private final DynamicWatchedConfiguration zkConfiguration;

  public ZookeeperConfiguration(String url, String rootPath)
  {
    this.zkConfigSource = new ZooKeeperConfigurationSource(ZKFactory.getZKClient(url), rootPath);
    try {
      // The source is started before it is wrapped, and any failure is rethrown as a KDException
      // carrying the ZooKeeper configuration error code.
      this.zkConfigSource.start();
    } catch (Exception e) {
      throw new KDException(e, BosErrorCode.zookeepConfiguration);
    }
    try {
      this.zkConfiguration = new DynamicWatchedConfiguration(this.zkConfigSource);
      // Disabling delimiter parsing keeps a value that contains commas as one string instead of
      // splitting it into a list.
      this.zkConfiguration.setDelimiterParsingDisabled(true);
      this.zkConfiguration.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
    } catch (Exception t) {
      throw new KDException(t, BosErrorCode.zookeepConfiguration);
    }
  }

  public DynamicWatchedConfiguration getZKConfiguration()
  {
    return this.zkConfiguration;
  }

  @Override
  public Iterator<String> keys() {
    return this.zkConfiguration.getKeys();
  }

  @Override
  public String getProperty(String key)
  {
    return getProperty(key, null);
  }

  @Override
  public String getProperty(String key, String defaultValue)
  {
    String value = this.zkConfiguration.getString(key);

    // A missing key gives null from getString, so the default is returned; the one-argument
    // overload passes null as that default.
    return value == null ? defaultValue : value;
  }
}
