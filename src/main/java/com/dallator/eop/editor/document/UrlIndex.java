package com.dallator.eop.editor.document;

import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The URLs a page's relative image URLs resolve against: the page's own, then those of the style sheets it links,
 * since a url() of a linked style sheet is relative to the sheet.
 */
public class UrlIndex {
  private final Hashtable bases = new Hashtable();

  /** Adds base to the URLs of page. */
  public void add(URL page, URL base) {
    if (page != null && !lookup(page).contains(base)) {
      if (!bases.containsKey(page)) {
        bases.put(page, new Vector());
      }
      ((List) bases.get(page)).add(base);
    }
  }

  /** The URLs of page, page first. */
  public List lookup(URL page) {
    Vector list = new Vector();
    if (page != null) {
      list.add(page);
      if (bases.containsKey(page)) {
        list.addAll((List) bases.get(page));
      }
    }
    return list;
  }

  public void clear() {
    bases.clear();
  }
}
