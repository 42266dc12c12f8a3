/*
 * Wraps one img tag as a single-character document element: width, height, alt, border, src and
 * align live in the markup's attribute store, while the displayed Image, the original kept for
 * rescaling and the frame count live in fields. Attribute reads and writes pick either the markup
 * itself or its img child. Resizing runs through a ResizableImageFrame that handleDrag creates
 * lazily and paintOverlay discards, so the methods that delegate to renderer, including
 * createDragItem, expect a handleDrag call first. paintImage and the total-size methods combine
 * the image's pixel size with border, margin and hspace/vspace values read from attributes and
 * CSS.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorWidget;
import com.dallator.eop.editor.css.HtmlTokenizer;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.layout.DashedLinePainter;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * ImageElement4 represents an img tag in the document.
 */
public class ImageElement4 extends CharElement implements PropertyStore, ImageStyleAccess, EditorWidget, ImageLayout, ResourceNode {
  /**
   * The image drawn by paintImage and measured by getTotalWidth and getTotalHeight; createDragItem
   * replaces it with a rescaled copy or a labelled placeholder.
   */
  protected Image image;
  protected Image hoverImage;
  /**
   * Original image kept to scale from; getWidth and getHeight fall back to its size when the
   * attribute is missing or not a number, and createDragItem loads it from src while it is still
   * null.
   */
  protected Image scaledImage;
  /**
   * One of the ImageLayout ALIGN_ constants, refreshed by applyAlign each time getAlign, setAlign
   * or setAttribute with "align" runs.
   */
  protected int alignment;

  protected URL sourceUrl;
  boolean visible;
  /**
   * Created by handleDrag and set back to null by paintOverlay after releasing it.
   */
  ResizableImageFrame renderer;
  /**
   * -1 until a count is set; createDragItem sets 0 for a placeholder image and otherwise the count
   * the loader returns.
   */
  int frameCount;
  boolean imageLoaded = false;
  int fileSize = 0;

  /**
   * Sets no attributes, unlike the longer constructor, so the markup keeps whatever src, size and
   * alt it already has.
   */
  public ImageElement4 (Image image, DocumentNode markup ) {
    super(' ', markup);
    this.image = image;
    renderer = null;
    alignment = ALIGN_EXTRA;
    frameCount = -1;
    visible = true;
  }

  public ImageElement4 (
    Image image, DocumentNode markup, URL sourceUrl, String source, int width, int height,
    String alt, int border, EditorIcons icons) {
    this(image, markup, sourceUrl, source, width, height, alt, border, null, icons);
  }

  /**
   * Writes src, alt, width, height and border into the chosen attribute store, so markup must be
   * an HtmlElement; align is written only when given, and the hover image comes from the icon
   * set's buffer.
   */
  public ImageElement4(Image image, DocumentNode markup, URL sourceUrl, String source, int width, int height,
                       String alt, int border, String align, EditorIcons icons) {
    super(' ', markup);
    this.image = image;
    renderer = null;
    alignment = ALIGN_EXTRA;
    frameCount = -1;
    visible = true;
    this.sourceUrl = sourceUrl;
    setSrc(source);
    setAlt(alt);
    setWidth(width);
    setHeight(height);
    setBorder(border);
    if (align != null) {
      setAlign(align);
    }
    if (icons != null) {
      hoverImage = icons.getBuffer();
    }
  }

  public ElementType getType() {
    return ElementType.IMAGE;
  }

  public void setSourceUrl(URL sourceUrl) {
    this.sourceUrl = sourceUrl;
  }

  public void setUrl(URL sourceUrl) {
    setSourceUrl(sourceUrl);
  }

  public URL getSourceUrl() {
    return sourceUrl;
  }

  public URL getUrl() {
    return getSourceUrl();
  }

  public void setImage(Image image) {
    this.image = image;
  }

  public Image getImage() {
    return image;
  }

  public void setAlt(String alt) {
    setAttribute("alt",alt);
  }

  public String getAlt() {
    return getAttribute("alt");
  }

  public void setBorder(int border) {
    // Negative widths pass null to the store; 0 is kept, so border="0" can be written.
    if (border >= 0) {
      setAttribute("border", "" + border);
    }
    else {
      setAttribute("border", null);
    }

  }

  /**
   * Resolves in order: the border attribute, the border-width style property, then the width from
   * CssUtils.getBorderAttribute; for example border="3" gives 3, and anything unparseable gives 0.
   */
  public int getBorderWidth() {
    String bd = getAttribute("border");
    if (bd == null) {
      bd = ((HtmlElement)markup).getStyleProperty("border-width");
      if (bd == null) {
        Integer temp = (Integer)CssUtils.getBorderAttribute("width", (HtmlElement)markup);
        if (temp != null) {
          return temp.intValue();
        }
      }
      else {
        // A border-width that fails to parse gives 0 here without trying the CssUtils border
        // width.
        try {
          return CssUtils.parseLengthPixels(bd);
        }
        catch(Exception e) {}
        return 0;
      }
    }
    // Reached with the raw attribute, or with null when no CSS width was found either.
    try {
      if (bd == null) return 0;
      return Integer.parseInt(bd);
    }
    catch(Exception e) {}
    return 0;
  }

  public int getMarginLeft() {
    try {
      // A specific margin-left property wins over the margin shorthand, which parseMarginValue
      // splits for the requested side; any exception yields 0, and the other three margin getters
      // follow the same pattern.
      String marg = ((HtmlElement)getMarkup()).getStyleProperty("margin-left");
      if (marg == null) {
       return CssUtils.parseMarginValue(((HtmlElement)getMarkup()).getStyleProperty("margin"), "margin-left");
      }

      return CssUtils.parseFontSize(marg);
    }
    catch (Exception e) {}
    return 0;
  }

  public int getMarginRight() {
    try {
      String marg = ((HtmlElement)getMarkup()).getStyleProperty("margin-right");
      if (marg == null) {
       return CssUtils.parseMarginValue(((HtmlElement)getMarkup()).getStyleProperty("margin"), "margin-right");
      }

      return CssUtils.parseFontSize(marg);
    }
    catch (Exception e) {}
    return 0;
  }

  public int getMarginTop() {
    try {
      String marg = ((HtmlElement)getMarkup()).getStyleProperty("margin-top");
      if (marg == null) {
       return CssUtils.parseMarginValue(((HtmlElement)getMarkup()).getStyleProperty("margin"), "margin-top");
      }

      return CssUtils.parseFontSize(marg);
    }
    catch (Exception e) {}
    return 0;
  }

  public int getMarginBottom() {
    try {
      String marg = ((HtmlElement)getMarkup()).getStyleProperty("margin-bottom");
      if (marg == null) {
       return CssUtils.parseMarginValue(((HtmlElement)getMarkup()).getStyleProperty("margin"), "margin-bottom");
      }

      return CssUtils.parseFontSize(marg);
    }
    catch (Exception e) {}
    return 0;
  }

  public void setHeight(int height) {
    // Non-positive sizes pass null, so getWidth and getHeight fall back to the kept image's size.
    if (height > 0) {
      setAttribute("height", "" + height);
    }
    else {
      setAttribute("height", null);
    }
  }

  /**
   * Integer.parseInt throws on a null or non-numeric attribute, so a missing height falls back to
   * the kept image's height, or 0 when none is kept.
   */
  public int getHeight() {
    int height;
    try {
      height = Integer.parseInt(getAttribute("height"));
    }
    catch (Exception e) {
      if (scaledImage == null)
        height = 0;
      else
        height = scaledImage.getHeight(null);
    }
    return height;
  }

  public void setWidth(int width) {
    if (width > 0) {
      setAttribute("width", "" + width);
    }
    else {
      setAttribute("width", null);
    }
  }

  public int getWidth() {
    int width;
    try {
      width = Integer.parseInt(getAttribute("width"));
    }
    catch (Exception e) {
      if (scaledImage == null)
        width = 0;
      else
        width = scaledImage.getWidth(null);
    }
    return width;
  }

  public void setSrc(String source) {
    setAttribute("src", source);
  }

  public String getSrc() {
    return getAttribute("src");
  }

  public String getSource() {
    return getSrc();
  }

  public boolean isVisible2() {
    return visible;
  }

  public void setVisible2(boolean visible) {
    this.visible = visible;
  }

  public void setActive(boolean active) {
    setVisible2(active);
  }

  public void reset() {
    image = null;
  }

  public void flushImage() {
    image.flush();
    if (hoverImage != null) {
      hoverImage.flush();
    }
    if (renderer != null) {
      renderer.release();
    }
  }

  public Enumeration attributeNames() {
    final String tagName = "img";
    // When hasAncestorTag("img") is true the attributes belong to the element returned by
    // getChildByTag("img"); replaceAttributes, getAttribute, setAttribute, getAttributes and
    // getOwnerStyle make the same choice.
    if (!((HtmlElement)getMarkup()).hasAncestorTag(tagName)) {
      return ((HtmlElement)getMarkup()).getAttributes().attributeNames();
    }
    else {
      return ((HtmlElement)getMarkup()).getChildByTag(tagName).
          getAttributes().attributeNames();
    }
  }

  public void replaceAttributes(Hashtable attributes) {
    final String tagName = "img";
    if (!((HtmlElement)getMarkup()).hasAncestorTag(tagName)) {
      ((HtmlElement)getMarkup()).getAttributes().replaceAttributes(attributes);
    }
    else {
      ((HtmlElement)getMarkup()).getChildByTag(tagName).getAttributes().replaceAttributes(
        attributes);
    }
  }

  public String getAttribute(String name) {
    final String tagName = "img";
   if ( !((HtmlElement)getMarkup()).hasAncestorTag(tagName)) {
      return ((HtmlElement)getMarkup()).getAttributes().getAttribute(name);
    }
    else {
      return ((HtmlElement)getMarkup()).getChildByTag(tagName).
          getAttributes().getAttribute(name);
    }
  }

  public void setAttribute(String name, String value) {
    final String tagName = "img";
    if ( !((HtmlElement)getMarkup()).hasAncestorTag(tagName)) {
      ((HtmlElement)getMarkup()).getAttributes().setAttribute(name, value);
    }
    else {
      ((HtmlElement)getMarkup()).getChildByTag(tagName).getAttributes().setAttribute(
        name, value);
    }

    // Keeps the alignment field in step with the stored value, so writing align through the
    // generic setter also changes layout.
    if (name.equalsIgnoreCase("align")) {
      applyAlign(value);
    }
  }

  public void fillAttributes(Hashtable attributes) {
    applyImageAttributes(attributes);
  }

  /**
   * Mutates the caller's table: when no width or height attribute is set and the incoming value
   * equals the current size from getWidth or getHeight, that entry is removed before copying.
   * Example: no width attribute, kept image 120 wide, incoming "120" is dropped and "150" is kept;
   * a missing or non-numeric entry throws inside the try and stays in the table.
   */
  public void applyImageAttributes(Hashtable attributes) {
    PropertyStore props = getAttributes();
    // drop a width/height that only repeats the current size
    if (props.getAttribute("width") == null) {
      try {
        if (new Integer((String)attributes.get("width")).intValue() == getWidth()) {
          attributes.remove("width");
        }
      }
      catch (Exception e) { }
    }

    if (props.getAttribute("height") == null) {
      try {
        if (new Integer((String)attributes.get("height")).intValue() ==
            getHeight()) {
          attributes.remove("height");
        }
      }
      catch (Exception e) { }
    }
    // Copies whatever remains into the chosen store.
    props.fillAttributes(attributes);
  }

  public PropertyStore getAttributes() {
    if (!((HtmlElement)getMarkup()).hasAncestorTag("img")) {
      return ((HtmlElement)getMarkup()).getAttributes();
    }
    else {
      return ((HtmlElement)getMarkup()).getChildByTag("img").getAttributes();
    }
  }

  public HtmlElement getOwnerStyle() {
    if (!((HtmlElement)getMarkup()).hasAncestorTag("img")) {
      return (HtmlElement)getMarkup();
    }
    else {
      return ((HtmlElement)getMarkup()).getChildByTag("img");
    }
  }

  public void setAlign(String alignValue) {
    setAttribute("align", alignValue);
    applyAlign(alignValue);
  }

  /**
   * Case-insensitive: "left" and "right" map to ALIGN_LEFT and ALIGN_RIGHT; null or any other
   * value, such as "center", maps to ALIGN_NONE.
   */
  private void applyAlign(String alignValue) {
    if (alignValue == null) {
      alignment = ALIGN_NONE;
    }
    else if (alignValue.equalsIgnoreCase("left")) {
      alignment = ALIGN_LEFT;
    }
    else if (alignValue.equalsIgnoreCase("right")) {
      alignment = ALIGN_RIGHT;
    }
    else {
      alignment = ALIGN_NONE;
    }
  }

  /**
   * Recomputes alignment on every call from the owner element and returns it; code reading the
   * field directly must call this first, as isFloating does.
   */
  public int getAlign() {
    String alignValue;
    HtmlElement owner = getOwnerStyle();

    // the align attribute wins over the CSS float property
    if ( (alignValue = owner.getAttributes().getAttribute("align")) != null &&
        alignValue.length() > 0) {
      applyAlign(alignValue);
    }
    else {
      // Without inline rules the matched stylesheet rules decide and an empty float means no
      // alignment; with inline rules only their float is used, and a missing value there also
      // gives ALIGN_NONE. Example: no align attribute and an inline float:left give ALIGN_LEFT.
      if (owner.getInlineRules() == null) {
        String value = owner.getMatchedRules().getAttribute("float");
        if (value == null || value.length() <= 0) {
          alignment = ALIGN_NONE;
        } else {
          applyAlign(value);
        }
      } else {
        applyAlign(owner.getInlineRules().getAttribute("float"));
      }
    }

    return alignment;
  }

  public void setHoverImage(Image image) {
    hoverImage = image;
  }

  public Image getHoverImage() {
    return hoverImage;
  }

  public boolean isFloating() {
    getAlign();
    return alignment == ALIGN_LEFT || alignment == ALIGN_RIGHT;
  }

  /**
   * Uses the border-color style property when present, parsed by ColorNames; otherwise the Color
   * from CssUtils.getBorderAttribute, or null. A value that fails to parse returns null, not the
   * CSS fallback.
   */
  public Color getBorderColor() {
        Color color = null;

        String col = ((HtmlElement)markup).getStyleProperty("border-color");
        if(col == null) {
            Object temp = CssUtils.getBorderAttribute("color", (HtmlElement)markup);
            if(temp != null) {
                color = (Color)(temp);
            }
            else {
                color = null;
            }

        }
        try {
            if(col != null) {
                color = ColorNames.parseColor(col);
            }

            return color;
        }
        catch(Exception egal) {}

        return null;
    }

  /**
   * Each side's own property wins; without it the general border color is used, and a side value
   * that fails to parse gives null; paintImage replaces null with the foreground color.
   */
  public Color getBorderLeftColor() {
    Color color = null;

    String col = ((HtmlElement)markup).getStyleProperty("border-left-color");
    if(col == null) {
      color = getBorderColor();
    }
    try {
      if(col != null) {
        color = ColorNames.parseColor(col);
      }

      return color;
    }
    catch(Exception egal) {}

    return null;
  }

  public Color getBorderRightColor() {
    Color color = null;

    String col = ((HtmlElement)markup).getStyleProperty("border-right-color");
    if(col == null) {
      color = getBorderColor();
    }
    try {
      if(col != null) {
        color = ColorNames.parseColor(col);
      }

      return color;
    }
    catch(Exception egal) {}

    return null;
  }

  public Color getBorderTopColor() {
    Color color = null;

    String col = ((HtmlElement)markup).getStyleProperty("border-top-color");
    if(col == null) {
      color = getBorderColor();
    }
    try {
      if(col != null) {
        color = ColorNames.parseColor(col);
      }

      return color;
    }
    catch(Exception egal) {
    }

    return null;
  }

  public Color getBorderBottomColor() {
    Color color = null;

    String col = ((HtmlElement)markup).getStyleProperty("border-bottom-color");
    if(col == null) {
      color = getBorderColor();
    }
    try {
      if(col != null) {
        color = ColorNames.parseColor(col);
      }

      return color;
    }
    catch(Exception egal) {}

    return null;
  }

  /**
   * An absent or non-numeric hspace gives 0; getVspace works the same way.
   */
  public int getHspace() {
    String space = getAttribute("hspace");
    if (space != null) {
      try {
        return Integer.parseInt(space);
      }
      catch (Exception ex) {
      }
    }
    return 0;
  }

  public int getVspace() {
    String space = getAttribute("vspace");
    if (space != null) {
      try {
        return Integer.parseInt(space);
      }
      catch (Exception ex) {
      }
    }
    return 0;
  }

  /**
   * Reads src from the markup's own attributes, without the img-child choice used by getAttribute.
   */
  public String toString() {
    return ((HtmlElement)markup).getAttributes().getAttribute("src");
  }

  /**
   * Creates the resize frame on the first drag; it lives until paintOverlay.
   */
  public void handleDrag(int x, int y, Rectangle maxRect, DashedLinePainter
                         lineHandler, EditorSettings settings) {
    if (renderer == null) {
      renderer = new ResizableImageFrame(this);
    }
    renderer.handleDrag(x, y, maxRect, lineHandler, settings);
  }

  public void paintContent(Graphics g) {
    renderer.paintContent(g);
  }

  public void setBounds(Rectangle r) {
    renderer.setBounds(r);
  }

  public Rectangle getBounds() {
    return renderer.getBounds();
  }

  /**
   * After drawing the overlay the frame is released and dropped, so the next handleDrag starts a
   * new one and the other renderer delegates need that call again.
   */
  public void paintOverlay(Graphics g) {
    if (renderer == null) {
      return;
    }
    renderer.paintOverlay(g);
    renderer.release();
    renderer = null;
  }

  public void paintAt(Graphics g, Point p) {
    renderer.paintAt(g, p);
  }

  public void paintSelection(Graphics g) {
    renderer.paintSelection(g);
  }

  public void setState(int state) {
    renderer.setState(state);
  }

  /**
   * Records the size before a resize: the width and height attributes, as empty strings when
   * unset, then the current image's pixel width and height; the edit is stored for the current
   * selection index and the host is marked dirty.
   */
  private void recordSizeEdit(EditorSettings settings) {
    Object currentRecord = null;
    TreeNode2 command = null;
    Vector change = new Vector();
    String widthStr = null;
    String heightStr = null;

    // Read before createDragItem overwrites them, so the edit holds the old values.
    widthStr = getAttribute("width");
    heightStr= getAttribute("height");
    if (widthStr == null) {
      change.addElement("");
    }
    else {
      change.addElement(widthStr);
    }
    if (heightStr == null) {
      change.addElement("");
    }
    else {
      change.addElement(heightStr);
    }
    change.addElement(new Integer(image.getWidth(null)));
    change.addElement(new Integer(image.getHeight(null)));
    command = EditFactory.createEdit(9,
                                     3, settings,
        settings.getSelectionModel().getCurrentIndex(), 1,
        change);
    settings.getDocumentModel().recordEdit(command);
    settings.getComponentHost().setDirty(true);
  }

  private EditRecord buildResizeCommand(EditorSettings settings) {
    EditRecord elem = null;

    settings.getComponentHost().setDirty(false);
    int offset = settings.getSelectionModel().getCurrentIndex();
    // Captures the one span at the selection index; the record's data is the frame's bounds after
    // the resize.
    ListableElement[] current = settings.getDocumentSource().getSpansInRange(
        offset, 1);
    elem = new EditRecord(offset, 1, current, EditRecord.NONE);
    elem.setData(getBounds());
    return elem;
  }

  /**
   * Order matters: the old size is recorded first, then the renderer's resize delta becomes the
   * new width and height attributes, then the image is rebuilt at that size and handed to the
   * renderer before the resize record is returned.
   */
  public EditRecord createDragItem(Graphics g, Point p, JComponent component,
                                   EditorSettings settings) {
    EditRecord elem = null;
    int w = 0;
    int h = 0;

    recordSizeEdit(settings);
    // Index 0 is the new width and index 1 the new height.
    int[] sizeChanges = renderer.getResizeDelta(p);
    w = sizeChanges[0];
    h = sizeChanges[1];
    setAttribute("width", Integer.toString(w));
    setAttribute("height", Integer.toString(h));
    if (scaledImage == null) {
      // no original kept yet: load it from the source at the new size
      try {
        // The src attribute has its entities decoded and is resolved against the settings' cached
        // URL; in the returned list index 0 becomes the kept original, index 1 the displayed image
        // and index 2 the frame count.
        List li = ImageLoader.loadImagesFromUrl(
            new URL(settings.getCachedUrl(),
                    HtmlTokenizer.decodeEntities(getAttribute("src"))), component, w, h);
        image = (Image)li.get(0);
        // An entry with no positive size is replaced by a w by h placeholder labelled with the alt
        // text; no original is kept, so the next resize loads from src again.
        if (image == null || image.getWidth(null) <= 0 ||
            image.getHeight(null) <= 0) {
          image = ImageUtils.createLabeledImage(component, w, h, getAlt());
          setScaledImage((Image)null);
          frameCount = 0;
        }
        else {
          setScaledImage(image);
          image = (Image)li.get(1);
          frameCount = ((Integer)li.get(2)).intValue();
        }
      }
      catch (MalformedURLException e) {
        // On a bad URL the previous image stays in place.
        e.printStackTrace();
      }
    }
    else {
      // Later resizes scale the kept original rather than the current image, and MediaTracker
      // waits until the scaled copy is ready before the renderer gets it.
      MediaTracker t = new MediaTracker(component);
      image = scaledImage.getScaledInstance(w, h, Image.SCALE_DEFAULT);
      t.addImage(image, 0);
      try {
        t.waitForAll();
      }
      catch (Exception e) {
      }
    }
    renderer.setImage(image);
    renderer.paintSelection(g);
    renderer.createDragItem(null, null, null, null);
    return buildResizeCommand(settings);
  }

  public boolean isActive() {
    return true;
  }

  public boolean hitTest(Point p) {
    return renderer.hitTest(p);
  }

  public int getHandleAt(Point p) {
    return renderer.getHandleAt(p);
  }

  public int getCursorFor(int h) {
    return renderer.getCursorFor(h);
  }

  public Rectangle getHandleBounds() {
    return renderer.getHandleBounds();
  }

  public void setScaledImage(Image scaledImage) {
    this.scaledImage = scaledImage;
  }

  public Image getScaledImage() {
    return scaledImage;
  }

  public boolean isVisible() {
    return true;
  }

  public void setImageLoaded(boolean loaded) {
    this.imageLoaded = loaded;
  }

  public void setFileSize(int bytes) {
    this.fileSize = bytes;
  }

  public String getLabel() {
    return renderer.getLabel();
  }

  /**
   * Draws border rings and then the image at its natural pixel size; only left margin, top margin,
   * hspace and vspace offset the drawing from (x, y).
   */
  public void paintImage(Graphics g, int x, int y) {
    int border = getBorderWidth();
    int margin_left = getMarginLeft();
    int margin_top = getMarginTop();
    int space_vert = getVspace();
    int space_hor = getHspace();

    int image_width = image.getWidth(null);
    int image_height = image.getHeight(null);

    int i = 0;

    // Its foreground color stands in for any side whose border color resolves to null.
    FontAttributes att = (FontAttributes)getValue();

    if(border > 0) {
      Color color_left = getBorderLeftColor();
      Color color_top = getBorderTopColor();
      Color color_right = getBorderRightColor();
      Color color_bottom = getBorderBottomColor();

      if(color_left == null) {
        color_left = att.getForeground();
      }

      if(color_right == null) {
        color_right = att.getForeground();
      }

      if(color_top == null) {
        color_top = att.getForeground();
      }

      if(color_bottom == null) {
        color_bottom = att.getForeground();
      }

      int start_x = margin_left + space_hor + x;
      int start_y = margin_top + space_vert + y;

      // Each pass draws one ring inset by i on a box image_width + 2*border wide. Example: border
      // 2, a 10 by 5 image and start (0,0): pass 0 draws left at x=0 and right at x=14 from y 0 to
      // 9, pass 1 moves each line one pixel inward, and the image is then drawn with its corner at
      // (2,2).
      for(i = 0; i < border; i++) {
        g.setColor(color_left);
        g.drawLine(
          start_x + i,
          start_y + i,
          start_x + i,
          start_y + image_height + 2 * border - i);

        g.setColor(color_bottom);
        g.drawLine(
          start_x + i,
          start_y + image_height + 2 * border - i,
          start_x + image_width + 2 * border - i,
          start_y + image_height + 2 * border - i);

        g.setColor(color_right);
        g.drawLine(
          start_x + image_width + 2 * border - i,
          start_y + i,
          start_x + image_width + 2 * border - i,
          start_y + image_height + 2 * border - i);

        g.setColor(color_top);
        g.drawLine(
          start_x + i,
          start_y + i,
          start_x + image_width + 2 * border - i,
          start_y + i);
      }
    }

    g.drawImage(image, x + border + margin_left + space_hor, y + border +
                margin_top + space_vert, null);
  }

  /**
   * Natural width plus both borders, both margins and hspace on each side; for example 100 + 2*1 +
   * 5 + 5 + 2*3 = 118.
   */
  public int getTotalWidth() {
    return getImage().getWidth(null) + 2 * getBorderWidth() + getMarginLeft() +
        getMarginRight() + 2 * getHspace();
  }

  /**
   * The same sum vertically, with vspace on each side.
   */
  public int getTotalHeight() {
    return getImage().getHeight(null) + 2 * getBorderWidth() + getMarginTop() +
        getMarginBottom() + 2 * getVspace();
  }

  public int getNodeType() {
    return 1;
  }

  // nothing to clear
  public void clearCache() {

  }

  public String getUrlString() {
    return getAttribute("src");
  }

  public void setFrameCount(int frameCount) {
    this.frameCount = frameCount;
  }

  public int getFrameCount() {
    return frameCount;
  }
}
