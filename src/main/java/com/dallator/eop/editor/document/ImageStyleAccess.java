/*
 * Declares the accessors an image element offers for its picture, attributes, borders, margins,
 * spacing, sizes and loading state, and adds default methods that map further names onto those
 * members. Implementations supply the core members; the defaults only forward, except
 * setAttributes, which clears the store before replacing its contents.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public interface ImageStyleAccess {
  public void setImage(Image image);

  public Image getImage();

  public void setAlt(String alt);

  public String getAlt();

  public void setBorder(int border);

  public int getBorderWidth();

  public Color getBorderColor();

  public Color getBorderLeftColor();

  public Color getBorderRightColor();

  public Color getBorderTopColor();

  public Color getBorderBottomColor();

  public int getMarginLeft();

  public int getMarginRight();

  public int getMarginTop();

  public int getMarginBottom();

  public int getHspace();

  public int getVspace();

  public void setHeight(int height);

  /**
   * ImageElement4 falls back to the kept image's height when the attribute is absent or not a
   * number; getWidth does the same for width.
   */
  public int getHeight();

  public void setWidth(int width);

  public int getWidth();

  public void setSourceUrl(URL sourceUrl);

  public URL getSourceUrl();

  public void setSrc(String source);

  public String getSrc();

  public boolean isVisible2();

  public void setVisible2(boolean flag);

  public void reset();

  public void flushImage();

  public Enumeration attributeNames();

  public void replaceAttributes(Hashtable attributes);

  public String getAttribute(String name);

  public void setAttribute(String name, String value);

  public void applyImageAttributes(Hashtable attributes);

  public DocumentNode getMarkup();

  /**
   * In ImageElement4 this is the image createDragItem scales from on later resizes.
   */
  public void setScaledImage(Image image);

  public Image getScaledImage();

  /**
   * In ImageElement4 these add border, margins and spacing on both sides to the image's own pixel
   * size.
   */
  public int getTotalWidth();

  public int getTotalHeight();

  /**
   * ImageElement4 starts at -1 and uses 0 for a placeholder image.
   */
  public void setFrameCount(int frames);

  public int getFrameCount();

  /** The loader's report: the image arrived (false: a label image stands in). */
  public void setImageLoaded(boolean loaded);

  public void setFileSize(int bytes);

  public String getLabel();

  /** The original image, kept to scale from. */
  default void setOriginalImage(Image image) { setScaledImage(image); }

  // the names the editing code uses for the members above
  default String getSource() { return getSrc(); }

  default void setUrl(URL url) { setSourceUrl(url); }

  default URL getUrl() { return getSourceUrl(); }

  default void setVisible(boolean flag) { setVisible2(flag); }

  /**
   * Calls AttributeSet.clearAll before replaceAttributes; the cast means the implementing class
   * must also be a PropertyStore, as ImageElement4 is, or a ClassCastException follows.
   */
  default void setAttributes(Hashtable attributes) { AttributeSet.clearAll((PropertyStore) this); replaceAttributes(attributes); }

  default Color getLeftBorderColor() { return getBorderLeftColor(); }

  default Color getTopBorderColor() { return getBorderTopColor(); }

  default Color getRightBorderColor() { return getBorderRightColor(); }

  default Color getBottomBorderColor() { return getBorderBottomColor(); }

  /** Room outside the border: the margins. */
  default int getTopPadding() { return getMarginTop(); }

  default int getLeftPadding() { return getMarginLeft(); }

  default int getRightPadding() { return getMarginRight(); }

  default int getBottomPadding() { return getMarginBottom(); }

  /** Room on each side inside the margins: hspace and vspace. */
  default int getLeftInset() { return getHspace(); }

  default int getTopInset() { return getVspace(); }
}
