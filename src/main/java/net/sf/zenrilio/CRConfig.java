package net.sf.zenrilio;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.FilterConfig;

import net.sf.zenrilio.servlet.Util;

/**
 *  The framework's settings: the filter's init parameters, and the values
 *  the framework sets itself (such as cr.contextpath).
 */
public class CRConfig {

  private Properties properties = new Properties() ;

  public String getProperty(String name) {
    return properties.getProperty(name) ;
  }

  public String getProperty(String name, String defaultValue) {
    return properties.getProperty(name, defaultValue) ;
  }

  public void setProperty(String name, String value) {
    properties.setProperty(name, value) ;
  }

  public void setProperties(FilterConfig filterConfig) {
    properties.putAll(Util.getInitParametersToProperties(filterConfig)) ;
  }

  /**
   *  The settings whose names begin with the prefix and a dot, names kept whole.
   */
  public Properties getPropertiesSubset(String prefix) {
    Properties out = new Properties() ;
    for (Iterator it = properties.stringPropertyNames().iterator(); it.hasNext(); ) {
      String key = (String)it.next() ;
      if (key.startsWith(prefix + ".")) {
        out.setProperty(key, properties.getProperty(key)) ;
      }
    }
    return out ;
  }
}
