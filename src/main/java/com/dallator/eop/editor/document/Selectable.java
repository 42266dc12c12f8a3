package com.dallator.eop.editor.document;

import java.net.URL;

/** An object element, selected whole in the page; collectObjects reads its address and content length. */
public interface Selectable {
  public URL getUrl();
  /**
   * The length that collectObjects reads alongside the address from getUrl.
   */
  public int getContentLength();
}
