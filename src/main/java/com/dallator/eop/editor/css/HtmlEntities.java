package com.dallator.eop.editor.css;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The entity names by character, used by MarkupTag.escape(): the reverse of
 * the entity table of HtmlTokenizer, with a space written as nbsp.
 */
class HtmlEntities {

  static Hashtable entityNames = new Hashtable();

  static {
    Enumeration names = HtmlTokenizer.entityTable.keys();
    while (names.hasMoreElements()) {
      Object name = names.nextElement();
      entityNames.put(HtmlTokenizer.entityTable.get(name), name);
    }
    entityNames.put(new Character(' '), "nbsp");
  }
}
