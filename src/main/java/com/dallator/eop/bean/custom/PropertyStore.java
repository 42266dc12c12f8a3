/*
 * Holds named values in a hashtable supplied through setValues, which must be called before the
 * other accessors since the table starts out null.
 */
package com.dallator.eop.bean.custom;

import com.dallator.eop.editor.util.LangBase;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Container for named values, kept in a hashtable.
 */
public abstract class PropertyStore {
  private Hashtable values = null;

  protected LangBase langBase = null;

  /**
   * Changes p in place and returns it: x is clamped to 0 then the right edge, y to the bottom edge
   * then 0, so an oversized frame ends left of the screen but at its top. Example: screen width
   * 1024, frame 400, x 800 becomes 624.
   */
  public static Point clampToScreen (Point p, Component frame) {
    try {
      Dimension size = frame.getSize ();
      Dimension screen = Toolkit.getDefaultToolkit ().getScreenSize ();

      if (p.x < 0)
        p.x = 0;

      if (p.x > ((screen.width) - size.width))
        p.x = (screen.width) - size.width;

      if (p.y > ((screen.height) - size.height))
        p.y = (screen.height) - size.height;

      if (p.y < 0)
        p.y = 0;

      return p;
    } 
    catch (Exception e1) {
      e1.printStackTrace ();
      return p;
    }
  }
  
  abstract public boolean isReady();
  
  final public void setValue(String name, Object value) {
    try {
      // Hashtable rejects a null value with an exception; the entry is then removed unless its
      // name is one of those listed, which keep their earlier value.
      values.put(name, value);
    }
    catch (Exception e) {
      if (!(name.equals("frame") || name.equals("applet") || name.equals("bean") || name.equals("bean") || name.equals("langbase") || name.equals("windowsetting") || name.equals("edit-on JavaBean SDK"))) {
        values.remove(name);
      }
    }
  }

  final public Object getValue(String name) {
    return values.get(name);
  }

  final public Enumeration getKeys() {
    return values.keys();
  }

  final public void setValues(Hashtable values) {
    this.values = values;
  }
  
  final public void putAll(Hashtable values) {
    Enumeration keys = values.keys ();
    while (keys.hasMoreElements ()) {
      Object key = keys.nextElement ();
      this.values.put (key, values.get (key));
    }
  }
  
  final public Hashtable getValues() {
    return this.values;
  }
  
}
