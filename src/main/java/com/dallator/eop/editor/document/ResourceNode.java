package com.dallator.eop.editor.document;

import java.awt.Image;
import java.net.URL;

/** An image character: what the document reads from it (imageAt, urlAt, labelAt) and frees (release). */
public interface ResourceNode {
  public Image getImage();
  public URL getSourceUrl();
  public String getAlt();
  /**
   * The step that release goes through to free the image.
   */
  public void flushImage();
}
