package com.dallator.eop.editor.util;

import com.dallator.eop.editor.document.html.HtmlElement;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;
import java.util.StringTokenizer;

/**
 * Miscellaneous CSS helper methods.
 */
public class CssUtils {
  /**
   * Uses the current size, not the preferred size, so call this after the component has been
   * sized. Otherwise its top-left corner lands at the screen centre.
   */
  public static void centerOnScreen(Component comp) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension pref = comp.getSize();
    comp.setLocation((screen.width / 2) - (pref.width / 2), screen.height / 2 - pref.height / 2);
  }

  /**
   * Two nulls count as equal; otherwise o1.equals(o2) decides.
   */
  public static boolean objectsEqual(Object o1, Object o2) {
    if (o1 == null)
      return o2 == null;
    else
      return o1.equals(o2);
  }

  /**
   * A trailing '%' takes that share of parentLength, truncated: "50%" of 300 gives 150, "12.5%" of
   * 100 gives 12. Anything else must be a plain integer, so "10px" throws NumberFormatException.
   */
  public static int parseLength(String value, int parentLength) {
    int result;
    value = value.trim();

    // Only a final '%' counts as a percentage; one anywhere earlier goes to Integer.valueOf and
    // throws.
    if (value.lastIndexOf('%') == value.length() - 1)
      result = (int) (Float.valueOf(value.substring(0, value.length() - 1)) / 100 * parentLength);
    else
      result = Integer.valueOf(value);
    return result;
  }

  /** Transform tabs into spaces */
  public static String tabsToSpaces(String value) {
    if (value == null) return null;
    StringBuffer temp = new StringBuffer();
    int len = value.length();
    for (int idx = 0; idx < len; idx++) {
      // Each tab becomes exactly one space, with no tab-stop alignment.
      if (value.charAt(idx) == '\t')
        temp.append(" ");
      else
        temp.append(value.charAt(idx));
    }
    return temp.toString();
  }

  /** Turns spaces and tabs into non-breakable spaces 
      (only characters outside of tags are converted)*/
  public static String spacesToNbsp(String value) {
    // Text between '<' and '>' is copied unchanged, so the spaces that separate attributes inside
    // a tag survive. Tags do not nest: the first '>' ends the tag. Outside tags a tab becomes four
    // &nbsp; and a space one.
    if (value == null) return null;
    StringBuffer temp = new StringBuffer();
    int len = value.length();
    boolean outsideTag= true;
    for (int idx = 0; idx < len; idx++) {
      if (value.charAt(idx) == '<')
        outsideTag= false;
      if (value.charAt(idx) == '>' && outsideTag == false)
        outsideTag= true;
      if (value.charAt(idx) == '\t' && outsideTag == true)
        temp.append("&nbsp;&nbsp;&nbsp;&nbsp;");
      else if (value.charAt(idx) == ' ' && outsideTag == true)
        temp.append("&nbsp;");
      else
        temp.append(value.charAt(idx));
    }
    return temp.toString();
  }
  

  /** The font used for label images. */
  static Font labelFont = new Font("Serif", Font.PLAIN, 12);
  /**
   * Label widths are measured with these toolkit metrics for labelFont, not with the target
   * component's graphics.
   */
  static FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);

  /** The color label images are filled with. */
  static Color tooltipColor = new Color(250, 250, 195);

  /**
   * Creates an image with the given string rendered within
   * optional arrows.  A single arrow can point to the left
   * or right.  Double-arrows pointing both directions exist.
   * The background color is filtered out to make the background transparent.
   *
   * @param comp a Component of any kind used to create the image.
   *
   * @param label the String to be rendered.
   *
   * @param leftArrow boolean designating whether the single arrow
   * points to the left instead of to the right.
   *
   * @param doubleArrow boolean designating whether the image
   * has arrows pointing in both directions.
   * 
   * @return the Image created or null if the image could not be
   * generated.
   */
  static public Image createLabelImage(Component comp, String label,
          boolean leftArrow, boolean doubleArrow) {
    return createLabelImageWithMaxWidth(comp, label, leftArrow, doubleArrow, 0);
  }

  /**
   * Creates an image with the given string rendered within
   * optional arrows.  A single arrow can point to the left
   * or right.  Double-arrows pointing both directions exist.
   * The background color is filtered out to make the background transparent.
   *
   * @param comp a Component of any kind used to create the image.
   *
   * @param label the String to be rendered.
   *
   * @param leftArrow boolean designating whether the single arrow
   * points to the left instead of to the right.
   *
   * @param doubleArrow boolean designating whether the image
   * has arrows pointing in both directions.
   * 
   * @param maxWidth the image width is limited to maxWidth if the width exceeds the given
   * value.  The text is clipped accordingly.  If the value is zero nothing happens.
   * 
   * @return the Image created or null if the image could not be
   * generated.
   */
  static public Image createLabelImageWithMaxWidth(Component comp, String label,
          boolean leftArrow, boolean doubleArrow, int maxWidth) {
    // The layout is a 9-pixel arrow plus a 5-pixel margin at a fixed height of 17. A text width of
    // 40 gives 54 pixels with one arrow and 63 with two.
    int arrowWidth = 9;
    // Blue is only a key colour that the final transparency filter removes. It has to differ from
    // tooltipColor and black, which are used for drawing.
    Color backgroundColor = Color.blue;

    int width = fontMetrics.stringWidth(label);
    int height = 17;
    int baseline = fontMetrics.getAscent();

    Dimension size = new Dimension(width + arrowWidth + 5, height);
    if (doubleArrow)
      size.width += arrowWidth;

    // Zero means no limit. A smaller width shrinks the text clip below accordingly.
    if (maxWidth != 0) {
        size.width = size.width > maxWidth ? maxWidth : size.width;
    }

    // Component.createImage returns null while the component is not displayable.
    Image image = comp.createImage(size.width, size.height);
    if (image == null)
      return null;
    Graphics g = image.getGraphics();

    g.setColor(backgroundColor);
    g.fillRect(0, 0, size.width, size.height);

    g.setColor(tooltipColor);
    g.setFont(labelFont);

    // Initialize the polygon
    int[] arrowXPoints = new int[6];
    int[] arrowYPoints = new int[6];

    arrowXPoints[0] = 0;
    arrowYPoints[0] = 0;

    arrowXPoints[1] = size.width - arrowWidth;
    arrowYPoints[1] = 0;

    arrowXPoints[2] = size.width - 1;
    arrowYPoints[2] = size.height / 2;

    arrowXPoints[3] = size.width - arrowWidth;
    arrowYPoints[3] = size.height - 1;

    arrowXPoints[4] = 0;
    arrowYPoints[4] = size.height - 1;

    arrowXPoints[5] = arrowXPoints[4];
    arrowYPoints[5] = arrowYPoints[4];

    if (doubleArrow) {
      // The left edge moves in by arrowWidth - 1 and point 5 becomes the left tip, giving a
      // six-point outline.
      arrowXPoints[0] = arrowWidth - 1;

      arrowXPoints[4] = arrowWidth - 1;

      arrowXPoints[5] = 0;
      arrowYPoints[5] = size.height / 2;

      g.fillPolygon(arrowXPoints, arrowYPoints, arrowXPoints.length);

      g.setColor(Color.black);
      g.drawPolygon(arrowXPoints, arrowYPoints, arrowXPoints.length);

      // The text area leaves out both arrows and the margin; if nothing remains, no text is drawn.
      int clipWidth = size.width - (arrowWidth * 2) - 5;
      if (clipWidth > 0) {
        g.setClip(arrowWidth + 3, 0, clipWidth, size.height);
        g.drawString(label, arrowWidth + 3, baseline);
      }
    } else if (leftArrow) {
      // The x coordinates are mirrored so the tip sits at x = 0 and the text starts after it.
      arrowXPoints[0] = size.width - 1;
      arrowXPoints[1] = arrowWidth - 1;
      arrowXPoints[2] = 0;
      arrowXPoints[3] = arrowWidth - 1;
      arrowXPoints[4] = size.width - 1;
      arrowXPoints[5] = arrowXPoints[4];

      g.fillPolygon(arrowXPoints, arrowYPoints, arrowXPoints.length - 1);

      g.setColor(Color.black);
      g.drawPolygon(arrowXPoints, arrowYPoints, arrowXPoints.length - 1);

      int clipWidth = size.width - (arrowWidth * 1) - 5;
      if (clipWidth > 0) {
        g.setClip(arrowWidth + 3, 0, clipWidth, size.height);
        g.drawString(label, arrowWidth + 3, baseline);
      }
    } else {
      g.fillPolygon(arrowXPoints, arrowYPoints, arrowXPoints.length - 1);

      g.setColor(Color.black);
      g.drawPolygon(arrowXPoints, arrowYPoints, arrowXPoints.length - 1);

      int clipWidth = size.width - (arrowWidth * 1) - 5;
      if (clipWidth > 0) {
        g.setClip(5, 0, clipWidth, size.height);
        g.drawString(label, 5, baseline);
      }
    }
    return applyTransparentColorFilter(image, backgroundColor);
  }

  /**
   * Uses a RGBImageFilter to make the pixels within an
   * image that match the given transparent color transparent.
   */
  static public Image applyTransparentColorFilter(Image image,
          final Color transparentColor) {

    RGBImageFilter filter = new RGBImageFilter() {
      // Alpha is forced to FF on both sides so only RGB is compared. Matching pixels keep their
      // RGB and get alpha 0.
      public int transparentRGB = transparentColor.getRGB() | 0xFF000000;

      public final int filterRGB(int x, int y, int rgb) {
        if ((rgb | 0xFF000000) == transparentRGB)
          return 0x00FFFFFF & rgb;
        else
          return rgb;
      }
    };

    ImageProducer ip = new FilteredImageSource(image.getSource(), filter);

    return Toolkit.getDefaultToolkit().createImage(ip);
  }

  /**
   * Changes all pixels within an image that match the color 
   * given to be fully transparent.
   */
  static public Image makeColorTransparent(Image image, Color transparentColor) {
    // The image must already be loaded; getWidth(null) reports -1 until its size is known.
    int width = image.getWidth(null);
    int height = image.getHeight(null);
    int[] pixels = new int[width * height];

    PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
    try {
      pixelGrabber.grabPixels();
    } catch (Exception e) {
      e.printStackTrace();
      // If the grab fails, the original image is returned unchanged.
      return image;
    }

    int transparentRGB = transparentColor.getRGB() | 0xFF000000;

    for (int i = 0; i < pixels.length; i++) {
      if ((pixels[i] | 0xFF000000) == transparentRGB)
        pixels[i] &= 0x00FFFFFF;
    }
    return Toolkit.getDefaultToolkit().createImage(
            new MemoryImageSource(width, height, pixels, 0, width));
  }

  /**
   * Returns a string with each world in the source starting with an uppercase
   * character and all the remaining characters as non-uppercase.
   *
   * This uppercasing only applies to spaces as word delimiters.
   * 
   * @param source a String to be transformed into title case.
   *
   * @return a title case version of the source String.
   */
  public static String toTitleCase(final String source) {
    if (source != null) {
      // Everything is lowercased first. trim() guarantees the string never ends in a space, so
      // array[i] below stays in bounds.
      String result = source.toLowerCase().trim();
      char[] array = new char[result.length()];
      result.getChars(0, result.length(), array, 0);

      if (array.length > 0)
        array[0] = Character.toUpperCase(array[0]);

      int i = 0;
      // Only spaces delimit words, and runs of spaces work: "hello  WORLD" gives "Hello  World".
      while (result.indexOf(" ", i) != -1) {
        i = result.indexOf(" ", i) + 1;
        array[i] = Character.toUpperCase(array[i]);
      }

      return String.copyValueOf(array);
    }
    return null;
  }

  /**
   * Converts a string representing a font size into a parsed Integer
   * representing the size in pixels in case the string includes a unit. 
   * @param size
   * which is an e.g. xx-small, small, medium, large, x-large, a percentage, or an absolute size in pt, px, cm, etc.
   * @return the parsed size, or 16 if the size cannot be parsed
   */
  public static Integer parseFontSize(String size) {
    // The order is: plain integer, then percentage of 16, then keyword, then two-letter unit, then
    // 16.
    Integer pt = null;
    try {
      pt = new Integer(size);
    } catch (Exception ex) {
    }
    if (pt == null) {
      if (size.indexOf("%") != -1) {
        try {
          // This assumes '%' is the last character. "50%" gives 8, and "1%" would floor to 0, so
          // it is raised to 1.
          String sizeStr = size.substring(0, size.length() - 1);
          int cursorSize = new Integer(sizeStr).intValue();
          pt = new Integer((int) Math.floor((new Double(cursorSize).floatValue() / 100f) * 16f));
          int sizeInt = pt.intValue();
          pt = sizeInt == 0 ? new Integer(1) : pt;
        } catch (Exception ex) {
        }
      } else if (size.equalsIgnoreCase("x-large")) {
        pt = new Integer(32);
      } else if (size.equalsIgnoreCase("large")) {
        pt = new Integer(24);
      } else if (size.equalsIgnoreCase("medium")) {
        pt = new Integer(19);
      } else if (size.equalsIgnoreCase("small")) {
        pt = new Integer(16);
      } else if (size.equalsIgnoreCase("x-small")) {
        pt = new Integer(13);
      } else if (size.equalsIgnoreCase("xx-small")) {
        pt = new Integer(11);
      }
    }
    // This also runs when a percentage failed to parse. The last two characters are the unit, and
    // an unknown unit leaves pt null so the default of 16 applies.
    if (pt == null && size.length() >= 2) {
      String sizeStr = size.substring(0, size.length() - 2);
      String unit = size.substring(size.length() - 2, size.length());
      try {
        Double sizeDouble = new Double(sizeStr);
        double multi = 1;
        if (unit.equals("px")) {
          multi= 1.0;
        }
        else if (unit.equals("pt")) {
          multi= 1.33;
        }
        else if (unit.equals("pc")) {
          multi= 15.96;
        }
        else if (unit.equals("in")) {
          multi= 15.96*6;
        }
        else if (unit.equals("cm")) {
          // The per-unit factors match parseLengthPixels: "12pt" gives 16, and "2cm" gives
          // round(74.48) = 74.
          multi= 18.62/0.5;
        }
        else if (unit.equals("mm")) {
          multi= 18.62/5.0;
        }
        else {
          multi= -1;
        }
        if (multi != -1) {
          pt = new Integer((int) Math.round(sizeDouble.floatValue() * multi));
        }
        else {
          pt= null;
        }
      } catch (Exception ex) {
      }
    }
    if (pt == null) {
      pt = new Integer(16);
    }
    return pt;
  }

  /** Returns a pixel margin value, if the value cannot be parsed, zero is returned
   * @param value the css string symbolizing the attribute
   * @param attribute is "margin-left" "margin-right" "margin-top" "margin-bottom"
   * @return margin pixel value
   */
  public static int parseMarginValue(String value, String attribute) {
    if (value == null) {
      return 0;
    }
    // Values are separated by spaces, CR, LF, form feed or backspace; tabs are not separators.
    String[] margins = value.split("[ \r\f\b\n]+");
    if (margins.length == 0) {
      return 0;
    }
    // CSS order of the values: top, right, bottom, left
    int index = 0;
    // An attribute name not listed here reads the top value.
    if (attribute.equalsIgnoreCase("margin-top")) {
      index = 0;
    } else if (attribute.equalsIgnoreCase("margin-left")) {
      index = 3;
    } else if (attribute.equalsIgnoreCase("margin-bottom")) {
      index = 2;
    } else if (attribute.equalsIgnoreCase("margin-right")) {
      index = 1;
    }
    Integer pixels = null;
    for (int i = 0; i < margins.length; i++) {
      // A single value applies to all four sides.
      if ((index == i) || (margins.length == 1)) {
        pixels = parseLengthPixels(margins[i]);
        if (pixels == null) {
          return 0;
        }
        return pixels.intValue();
      }
    }
    // With fewer values than the index, the index modulo 2 picks the side. For "5 10" margin-left
    // gives 10, and for "1 2 3" margin-left gives the right value 2.
    pixels = parseLengthPixels(margins[index % 2]);
    if (pixels == null) {
      return 0;
    }
      return pixels.intValue();
  }

  /**
   * Checks if a point is within a polygon defined by the given arrays.
   *
   * The algorithm used is a multiple-crossing algorithm.
   * 
   * @param x[] the array of x coordinates of the polygon points.
   * @param y[] the array of y coordinates of the polygon points. 
   * @param p the Point object representing the point being tested.
   * @see java.awt.Point
   * @return true if the point is within the polygon; false otherwise.
   */
  public static boolean isPointInPolygon(int[] x, int[] y, Point p) {
    boolean inside = false;
    // j trails i, so every edge (j, i) is tested, including the closing edge from the last point
    // to the first.
    for (int i = 0, j = x.length - 1; i < x.length; j = i++) {
      // The half-open y test skips horizontal edges, so the division below never divides by zero.
      // The crossing x is truncated by integer division.
      if ((((y[i] <= p.y) && (p.y < y[j])) || ((y[j] <= p.y) && (p.y < y[i])))
              && (p.x < ((x[j] - x[i]) * (p.y - y[i]) / (y[j] - y[i])) + x[i])) {
        inside = !inside;
      }
    }
    return inside;
  }

  /**
   * Returns whether a line with the given bounds crosses a horizontal
   * band delimited by the bounds min and max.
   */
  public static boolean crossesScanline(int lo, int hi, int min, int max) {
    // True when the span lo..hi overlaps the band min..max in any way: crossing min, crossing max,
    // starting inside or ending inside.
    return ((lo <= min && hi > min) || (lo < max  && hi > max)
            || (lo >= min && lo < max) || (hi > min && hi < max));
  }

  /**
   * Returns a luminance version of a given image, masked with the given color.
   *
   * @param c a Component used to create the returned image.
   *
   * @param image the Image from which to get the luminance.
   *
   * @param smoothing the Color the luminance pixels are masked with.
   *
   * @return a Image representing a luminance version of the given image.
   */
  static public Image toGrayscale(Component c, Image image, Color smoothing) {
    Object hints = null;

    int w = image.getWidth(null);
    int h = image.getHeight(null);
    int[] pixels = new int[w * h];
    PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, pixels, 0, w);

    try {
      // An interruption is ignored and the loop works on whatever pixels were grabbed.
      pg.grabPixels();
    } catch (InterruptedException e) {
    }

    int alpha = 0;
    for (int i = 0; i < pixels.length; i++) {
      // A shift of an int by 32 is a shift by 0, so alpha holds the masked top byte in place. Only
      // whether it is nonzero matters; fully transparent pixels stay as they are.
      alpha = (pixels[i] & 0xff000000) >> 32;
      if (alpha != 0) {
        int value = (int) ((.399 * ((pixels[i] & 0xff0000) >> 16))
                + (.686 * ((pixels[i] & 0xff00) >> 8))
                + (.214 * (pixels[i] & 0xff)));
        // The floor at 0x80 keeps every visible pixel at least mid-grey before masking.
        if (value < 0x80)
          value = 0x80;

        pixels[i] = 0xFF000000 + (value << 16) + (value << 8) + value;
        // ANDing with the smoothing colour's RGB keeps only the channels set in that colour.
        pixels[i] = pixels[i] & smoothing.getRGB();
      }
    }
    return c.createImage(new MemoryImageSource(w, h, pixels, 0, w));
  }

  /**
   * A plain integer is taken as pixels. Otherwise the last two characters name the unit. An
   * unknown unit, a bad number or a string shorter than two characters gives null.
   */
  public static Integer parseLengthPixels(String str) {
    Integer pixels = null;
    try {
      pixels = new Integer(str);
    } catch (Exception ex) {
    }
    if (pixels == null && str.length() >= 2) {
      String sizeStr = str.substring(0, str.length() - 2);
      String unit = str.substring(str.length() - 2, str.length());
      try {
        Double sizeDouble = new Double(sizeStr);
        double multi= 1.0;
        if (unit.equals("px")) {
          multi= 1.0;
        }
        else if (unit.equals("pt")) {
          multi= 1.33;
        }
        else if (unit.equals("pc")) {
          multi= 15.96;
        }
        else if (unit.equals("in")) {
          multi= 15.96*6;
        }
        else if (unit.equals("cm")) {
          multi= 18.62/0.5;
        }
        else if (unit.equals("mm")) {
          multi= 18.62/5.0;
        }
        else {
          multi= -1.0;
        }
        if (multi != -1.0) {
          pixels = new Integer((int) Math.round(sizeDouble.floatValue() * multi));
        }
        else {
          pixels= null;
        }
      } catch (Exception ex) {
      }
    }
    return pixels;
  }

  /**
   * Converts String representing a border into a color object
   * or a width value in case the string represents a color name or width
   */
  public static Object getBorderAttribute(String value, HtmlElement element) {
    // Tokens of the "border" shorthand are scanned in order and the first match wins. The result
    // is a Color for "color", an Integer for "width", and always null for "style".
    String style = element.getStyleProperty("border");
    if (style == null) {
      return null;
    }
    StringTokenizer tok = new StringTokenizer(style);
    while (tok.hasMoreTokens()) {
      String single = tok.nextToken();
      if (value.equals("color")) {
        try {
          // Pure integer tokens are skipped so they are never taken as colours.
          Integer.parseInt(single);
          continue;
        } catch (Exception ex) {
          Color color = ColorNames.parseColor(single);
          if (color != null) {
            return color;
          }
        }
      } else if (value.equals("style")) {
        continue;
      } else if (value.equals("width")) {
        Integer width = parseLengthPixels(single);
        if (width != null) {
          return width;
        }
      }
    }
    return null;
  }
}
