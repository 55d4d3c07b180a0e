/*
 * Layered key lookup for a plugin: the plugin's own properties are searched first, then the shared
 * public ones, and the default is returned if neither holds a non-null value. Both maps are copied
 * into fresh HashMaps on construction, so later changes to the caller's maps are not seen.
 */
package fox.ninetales;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FXPreferences {

  private Map<String, Object> privateProperties = new HashMap();
  private Map<String, Object> publicProperties = new HashMap();

  public FXPreferences(Map<String, Object> privateProperties,
                         Map<String, Object> publicProperties) {
    // Null maps are not accepted, because putAll would throw.
    this.privateProperties.putAll(privateProperties);
    this.publicProperties.putAll(publicProperties);
  }

  public Object get(String key, Object defaultValue) {
    Object obj = privateProperties.get(key);
    if(obj == null) {
      obj = publicProperties.get(key);
    }
    if(obj == null) {
      return defaultValue;
    } else {
      return obj;
    }
  }

  /**
   * The typed getters cast without converting, so a stored Integer read with getLong throws
   * ClassCastException rather than widening.
   */
  public String getString(String key, String defaultValue) {
    return (String) this.get(key, defaultValue);
  }

  public Byte getByte(String key, Byte defaultValue) {
    return (Byte) this.get(key, defaultValue);
  }


  public Short getShort(String key, Short defaultValue) {
    return (Short) this.get(key, defaultValue);
  }

  public Integer getInt(String key, Integer defaultValue) {
    return (Integer) this.get(key, defaultValue);
  }

  public Long getLong(String key, Long defaultValue) {
    return (Long) this.get(key, defaultValue);
  }

  public Float getFloat(String key, Float defaultValue) {
    return (Float) this.get(key, defaultValue);
  }

  public Double getDouble(String key, Double defaultValue) {
    return (Double) this.get(key, defaultValue);
  }

  /**
   * The primitive default is autoboxed to Boolean before the lookup.
   */
  public Boolean getBoolean(String key, boolean defaultValue) {
    return (Boolean) this.get(key, defaultValue);
  }

  public <T> List<T> getList(String key, List<T> defaultValue) {
    return (List<T>) this.get(key, defaultValue);
  }

  public <T> Map<String, T> getMap(String key, Map<String, T> defaultValue) {
    return (Map<String, T>) this.get(key, defaultValue);
  }

}
