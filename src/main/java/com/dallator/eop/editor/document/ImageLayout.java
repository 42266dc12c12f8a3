package com.dallator.eop.editor.document;

import java.awt.Graphics;
import java.awt.Image;

/**
 * In ImageElement4, only ALIGN_LEFT and ALIGN_RIGHT make isFloating true. ALIGN_EXTRA lasts only
 * until the alignment is first resolved.
 */
public interface ImageLayout {
  public static final int ALIGN_LEFT = 1; //float left
  public static final int ALIGN_RIGHT = 2; //float right
  public static final int ALIGN_NONE = 3; //no alignment
  public static final int ALIGN_EXTRA = 4; //initial value, before the alignment has been determined

  public int getAlign();

  public void setAlign(String align);

  public Image getHoverImage();

  public void setHoverImage(Image image);

  public boolean isFloating();

  public Image getImage();

  public void paintImage(Graphics gBuffer, int startX, int startY);

  public int getTotalWidth();

  public int getTotalHeight();
}
