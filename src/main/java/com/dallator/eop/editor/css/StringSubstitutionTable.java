/*
 * Maps strings to strings. resolve returns the mapped value for a known key and otherwise the key
 * itself, so unmapped strings pass through unchanged.
 */
package com.dallator.eop.editor.css;

import java.util.Hashtable;

public class StringSubstitutionTable {
  protected Hashtable map = null;

  public StringSubstitutionTable() {
    map = new Hashtable();
  }

  public String resolve(String key) {
    String result = key;
    if (map.containsKey(key))
      result = (String) map.get(key);
    return result;
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }

  public void put(String o, String v) {
    map.put(o, v);
  }

  public int size() {
    return map.size();
  }
}
