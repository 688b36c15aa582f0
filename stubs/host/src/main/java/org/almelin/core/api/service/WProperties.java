package org.almelin.core.api.service;

import java.util.Properties;

/** Stand-in for the viewer host's settings: properties with typed accessors. */
public class WProperties extends Properties {

  public boolean getBooleanProperty(String key, boolean def) {
    String value = getProperty(key);
    return value == null ? def : Boolean.parseBoolean(value.trim());
  }

  public void putBooleanProperty(String key, boolean value) {
    setProperty(key, Boolean.toString(value));
  }
}
