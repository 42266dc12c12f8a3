/*
 * Provides an ImageButton that paints either a solid color rectangle inside its margin or, in
 * automatic mode, an image, by default the auto-color icon scaled to fit within the margins.
 * setData switches between a color and automatic mode and also enables, disables or flattens the
 * swatch. getData reports null when disabled, the color, or the string "Automatic". In flat mode
 * the mouse handlers skip ImageButton's hover and press handling. release clears this class's
 * references after the superclass releases its own.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

public class ColorSwatch extends ImageButton {
  /**
   * This field and stringSample serve only as type probes for the isInstance checks in setData.
   */
  Color placeholderColor = new Color(0xFFFFFF);
  String stringSample = new String();
  Color color;
  boolean flat = false;
  boolean automatic = false;

  public ColorSwatch(EditorBean eb, ColorScheme cs, Image image, Color aColor, String s, int w, int h, int imgWidth,
      boolean keyboard) {
    // Example: w=20, h=16 and imgWidth=2 scale the default icon to 16x12.
    super(cs, ((image == null) ? ImageLoader.loadScaledImageFromResourceOrUrl(eb, "com/dallator/eop/bean/icons/autocolor.gif", w - (imgWidth * 2),
        h - (imgWidth * 2), eb.getCodeBase()) : image), s, keyboard);
    color = aColor;
    // The inherited margin is reused by paintSwatch as the inset of the color rectangle.
    margin = imgWidth;
  }

  public ColorSwatch(EditorBean eb, ColorScheme cs, Color aColor, String s, int w, int h, int imgWidth, boolean keyboard) {
    this(eb, cs, null, aColor, s, w, h, imgWidth, keyboard);
  }

  public ColorSwatch(EditorBean eb, ColorScheme cs, Image image, String s, int w, int h, int imgWidth, boolean keyboard) {
    // The black color is stored but not painted while automatic is true; a Color passed to setData
    // replaces it and leaves automatic mode.
    this(eb, cs, image, Color.black, s, w, h, imgWidth, keyboard);
    automatic = true;
  }

  @Override
  public void paint(Graphics g) {
    // Painting uses the inherited preferredSize rather than the current component size.
    Dimension d = preferredSize;

    if (automatic) {
      paintImage(g);
    } else {
      paintSwatch(g, d);
    }

    if (pressed) {
      // The pressed bevel is drawn over either kind of content.
      drawBevel(g, d, true);
    }
  }

  /**
   * Accepts either a Color or one of the commands "Automatic", "DISABLE", "ENABLE", "FLAT" and "3D".
   */
  public void setData(Object data) {
    // A Color is checked first; data of any type other than Color or String is ignored.
    if (placeholderColor.getClass().isInstance(data)) {
      automatic = false;
      color = (Color) data;
      repaint();
    } else if (stringSample.getClass().isInstance(data)) {
      if (((String) data).equalsIgnoreCase("Automatic")) {
        automatic = true;
        repaint();
      } else if (((String) data).equalsIgnoreCase("DISABLE")) {
        cacheEnabled = true;
        setEnabled(false);
        repaint();
      } else if (((String) data).equalsIgnoreCase("ENABLE")) {
        cacheEnabled = false;
        setEnabled(true);
        repaint();
      } else if (((String) data).equalsIgnoreCase("FLAT")) {
        // FLAT and 3D only change how mouse events are handled and do not repaint; unrecognized
        // strings are ignored.
        flat = true;
      } else if (((String) data).equalsIgnoreCase("3D")) {
        flat = false;
      }
    }
  }

  public Object getData() {
    // Disabled takes precedence, so null is returned even when a color is held.
    if (isEnabled() == false) {
      return null;
    } else if (automatic == false) {
      return (Object) color;
    }

    // The returned string matches the "Automatic" command that setData accepts, so the value can
    // be passed back in.
    return new String("Automatic");
  }

  protected void paintImage(Graphics g) {
    super.paint(g);
  }

  protected void paintSwatch(Graphics g, Dimension d) {
    if (isEnabled()) {
      g.setColor(color);
      // Example: margin 2 at a 20x16 preferred size fills (2,2) at 15x11, and the gray frame
      // outlines the same rectangle even when disabled.
      g.fillRect(margin, margin, d.width - (margin * 2) - 1, d.height - (margin * 2) - 1);
    }

    g.setColor(Color.gray);
    g.drawRect(margin, margin, d.width - (margin * 2) - 1, d.height - (margin * 2) - 1);
  }

  public void mouseEntered(MouseEvent event) {
    // In flat mode none of the four hover and press handlers reaches ImageButton, so its state
    // does not change.
    if (flat == false) {
      super.mouseEntered(event);
    }
  }

  public void mouseExited(MouseEvent event) {
    if (flat == false) {
      super.mouseExited(event);
    }
  }

  public void mousePressed(MouseEvent event) {
    if (flat == false) {
      super.mousePressed(event);
    }
  }

  public void mouseReleased(MouseEvent event) {
    if (flat == false) {
      super.mouseReleased(event);
    }
  }

  @Override
  public void release() {
    // The superclass is released first, then this class's own references are cleared.
    super.release();

    placeholderColor = null;
    stringSample = null;
    color = null;
  }
}
