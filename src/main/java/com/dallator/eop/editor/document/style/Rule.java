/*
 * Stores a rule's declarations in the inherited AttributeSet, lower-casing names on setAttribute.
 * It also keeps a separate insertion-ordered map of properties, which fills only while recording
 * is on. toString prints the attributes and formatIndented prints the recorded properties. In
 * compact mode both forms stay on one line instead of putting a CRLF between entries. A
 * SelectorChain makes itself this rule's selector when it is built around the rule or given it
 * through setRule.
 */
package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.document.AttributeSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Rule extends AttributeSet {
  private boolean compact=false;
  private boolean deferred=false;
  private boolean overridden=false;

  private SelectorChain selector=null;
  private boolean recording=false;
  /**
   * Insertion order is kept, so formatIndented prints properties in the order they were first put;
   * putting an existing key again replaces its value but keeps its place.
   */
  private Map properties = new LinkedHashMap();

  public Rule() {
    compact=false;
  }

  public Rule(boolean writeCompact) {
    compact=writeCompact;
  }

  public void setOverridden(boolean value){
    overridden=value;
  }
  public boolean isOverridden(){
    return overridden;
  }
  public void setRecording(boolean record){
    recording=record;
  }
  public void setDeferred(boolean value){
    deferred=value;
  }
  public boolean isDeferred(){
    return deferred;
  }
  public void clearProperties(){
    properties.clear();
  }
  void setSelector(SelectorChain selector){
    this.selector = selector;
  }
  public SelectorChain getSelector(){
    return selector;
   }

  // Every recorded property after the first is prefixed with the given number of spaces.
  public String formatIndented(int indent){
    StringBuffer out = new StringBuffer();
    StringBuffer pad = new StringBuffer();
    for (int i = 0; i < indent; i++){
      pad.append(" ");
    }
    String indentTxt = pad.toString();
    boolean first = true;
    Iterator it = properties.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry key = (Map.Entry) it.next();
      if (!first){
        out.append(indentTxt);
      } else {
        first =false;
      }
      out.append(key.getKey());
      out.append(": ");
      out.append(key.getValue());
      out.append("; ");
      // Every entry ends with "; ", the last one included, while the line break goes only between
      // entries: color=red then margin=0 at indent 2, not compact, give "color: red; \r\n  margin:
      // 0; ".
      if(it.hasNext()&&!compact){
        out.append("\r\n");
      }
    }
    return out.toString();
  }
  public String toString(){
    StringBuffer out = new StringBuffer();
    Enumeration rs = attributeNames();
    while (rs.hasMoreElements()) {
      String key = (String)rs.nextElement();
      out.append(key);
      out.append(": ");
      out.append(getAttribute(key));
      // Unlike formatIndented, "; " goes only between attributes here, so the text has no trailing
      // separator.
      if(rs.hasMoreElements()){
        out.append("; ");
        if(!compact){
          out.append("\r\n");
        }
      }
    }
    return out.toString();
  }
  public void setAttribute(String name, String value){
    super.setAttribute(name.toLowerCase(),value);
  }

  public void putProperty(String key, String value){
    // Calls are ignored unless recording is on, and null values are dropped, so an existing entry
    // is never replaced by null.
    if (recording&&value!=null){
      properties.put(key,value);
    }
  }
  public Iterator propertyEntries(){
    return properties.entrySet().iterator();
  }
  public String getProperty(String key){
    return (String) properties.get(key);
  }

  // names used by the document code for the inherited AttributeSet members
  public String getValue(String name){
    return getAttribute(name);
  }
  public Enumeration keys(){
    return attributeNames();
  }
  public void putAll(Hashtable attributes){
    replaceAttributes(attributes);
  }
  public boolean isEqualTo(Rule other){
    return matches(other);
  }
}
