/*
 * Exposes the classpath resource /app.properties as a Configuration, read once in the constructor.
 * If the resource is absent, prop stays null, keys() is empty and every lookup returns defaultV. A
 * read error is logged, and whatever was loaded before it is kept.
 */
package kd.bos.config.client.abc;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import kd.bos.config.client.Configuration;

import org.apache.log4j.Logger;

public class ApplicationPropertiesConfiguration extends Configuration {
	private static Logger logger = Logger.getLogger(ApplicationPropertiesConfiguration.class);

	private static final String fileName = "app.properties";

	private Properties prop = null;

	public ApplicationPropertiesConfiguration() {
		try(InputStream in = getClass().getResourceAsStream("/" + fileName)){
		    if(in!=null){
			prop = new Properties();
			prop.load(in);
		    }
		}catch (IOException e) {
            logger.error("Load property file " + fileName + "error.", e);
        }
	}

	public Iterator<String> keys() {
		if (prop == null)
			return Collections.emptyIterator();
	        else
			return Iterators.transform(prop.keySet().iterator(), new Function<Object,String>(){
				public String apply(Object key) {
					return (String)key;
				}
			});
	}

	public String getProperty(String key, String defaultV) {
		if (prop == null)
                    return defaultV;
               	else
        		return prop.getProperty(key, defaultV);
	}

}
