/*
 * Represents an image inside an editable HTML document: it holds the displayed Image and its
 * unscaled source, reads and writes the image's HTML attributes, works out alignment, border,
 * margins and spacing from attributes and CSS, and paints itself. Attribute access goes to the
 * nearest img ancestor of the markup node when there is one and to the node itself otherwise; link
 * attributes use the nearest a ancestor in the same way. Interactive resizing is handed to a
 * ResizableImageFrame that handleDrag creates on demand and paintOverlay releases and drops, so
 * the methods backed by that frame rely on handleDrag having run since the last paintOverlay.
 * createDragItem records an undo edit, writes the new width and height, reloads or rescales the
 * image and returns an EditRecord carrying the new bounds.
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

public class ImageElement3 extends LinkElement implements PropertyStore, ImageStyleAccess, EditorWidget, ImageLayout, ImageResource {
  protected Image image;
  /**
   * Returned by getHoverImage; taken from EditorIcons.getBuffer() when icons are supplied to the
   * long constructor.
   */
  protected Image fallbackImage;
  // 1 = left, 2 = right, 3 = inline; 4 until an alignment has been applied
  protected int alignment = ALIGN_EXTRA;
  protected URL sourceUrl;
  /**
   * Backs isActive2, setActive, isVisible2 and setVisible2 alike; isActive and isVisible do not
   * read it.
   */
  boolean active = true;
  /**
   * Created lazily in handleDrag and set back to null in paintOverlay.
   */
  ResizableImageFrame painter = null;
  /**
   * Unscaled image: getWidth and getHeight fall back to its size when the attributes are missing,
   * and createDragItem scales from it instead of reloading the file.
   */
  protected Image sourceImage;
  /**
   * Stays -1 until createDragItem or setFrameCount assigns a count.
   */
  int frameCount = -1;
  boolean imageLoaded = false;
  int fileSize = 0;

  public ImageElement3(Image image, DocumentNode node, URL sourceUrl, String src) {
    super(' ', node, src, null, null, null);
    this.image = image;
    this.sourceUrl = sourceUrl;
  }

  /**
   * Each value goes through the attribute setters, so their rules apply: a width or height of 0 or
   * less removes that attribute, and so does a negative border.
   */
  public ImageElement3(Image image, DocumentNode node,
                       URL sourceUrl, String src,
                       int width,
                       int height,
                       int border,
                       String alt,
                       String style,
                       String extra,
                       LinkElement previous, LinkElement next, EditorIcons icons) {
    super(' ', node, style, extra, previous, next);
    this.image = image;
    this.sourceUrl = sourceUrl;
    setSrc(src);
    setAlt(alt);
    setWidth(width);
    setHeight(height);
    setBorder(border);

    if (icons != null) {
      fallbackImage = icons.getBuffer();
    }
  }

  public ElementType getType() {
    return ElementType.LINK_IMAGE;
  }

  public URL getSourceUrl() {
    return sourceUrl;
  }

  public URL getImageUrl() {
    return getSourceUrl();
  }

  public void setImage(Image image) {
    this.image = image;
  }

  public Image getImage() {
    return this.image;
  }

  public void setAlt(String alt) {
    setAttribute("alt", alt);
  }

  public String getAlt() {
    return getAttribute("alt");
  }

  public void setBorder(int border) {
    // Zero is stored as border 0; only negative values remove the attribute.
    if (border >= 0) {
      setAttribute("border", "" + border);
    }
    else {
      setAttribute("border", null);
    }
  }

  /**
   * Looks in order at the border attribute, the border-width style property and the width part of
   * the border shorthand read through CssUtils. That last value is returned as is, while the first
   * two are parsed to pixels; a value that cannot be parsed, or no value at all, gives 0.
   */
  public int getBorderWidth() {
    String border = getAttribute("border");
    if(border == null) {
      border= ((HtmlElement)markup).getStyleProperty("border-width");
      if(border == null) {
        Integer width= (Integer)CssUtils.getBorderAttribute("width", (HtmlElement)markup);
        if(width != null) {
          return width.intValue();
        }
      }
    }

    try {
      return border == null ? 0 : CssUtils.parseLengthPixels(border).intValue();
    }
    catch (Exception e) {
      return 0;
    }
  }

  /**
   * A margin-left property wins over the margin shorthand; a single value goes through
   * CssUtils.parseFontSize, while the shorthand is split by parseMarginValue. Any exception gives
   * 0, and the other three margin getters follow the same pattern.
   */
  public int getMarginLeft() {
    try {
      String margin= ((HtmlElement)getNode()).getStyleProperty("margin-left");
      if(margin == null) {
        return CssUtils.parseMarginValue(((HtmlElement)getNode()).getStyleProperty("margin"), "margin-left");
      }
      return CssUtils.parseFontSize(margin);
    }
    catch (Exception e) {
      return 0;
    }
  }

  public int getMarginRight() {
    try {
      String margin= ((HtmlElement)getNode()).getStyleProperty("margin-right");
      if(margin == null) {
        return CssUtils.parseMarginValue(((HtmlElement)getNode()).getStyleProperty("margin"), "margin-right");
      }
      return CssUtils.parseFontSize(margin);
    }
    catch (Exception e) {
      return 0;
    }
  }

  public int getMarginTop() {
    try {
      String margin= ((HtmlElement)getNode()).getStyleProperty("margin-top");
      if(margin == null) {
        return CssUtils.parseMarginValue(((HtmlElement)getNode()).getStyleProperty("margin"), "margin-top");
      }
      return CssUtils.parseFontSize(margin);
    }
    catch (Exception e) {
      return 0;
    }
  }

  public int getMarginBottom() {
    try {
      String margin= ((HtmlElement)getNode()).getStyleProperty("margin-bottom");
      if(margin == null) {
        return CssUtils.parseMarginValue(((HtmlElement)getNode()).getStyleProperty("margin"), "margin-bottom");
      }
      return CssUtils.parseFontSize(margin);
    }
    catch (Exception e) {
      return 0;
    }
  }

  public void setHeight(int height) {
    // Values of 0 or less remove the attribute, so getHeight falls back to the source image.
    if (height > 0) {
      setAttribute("height", "" + height);
    }
    else {
      setAttribute("height", null);
    }
  }

  /**
   * Integer.parseInt throws on a missing (null) or non-numeric attribute, which leads to the
   * fallback: the source image's height, which AWT reports as -1 while it is still unknown, or 0
   * when there is no source image. For example, height="50%" yields the source image's height.
   */
  public int getHeight() {
    try {
      return Integer.parseInt(getAttribute("height"));
    }
    catch (Exception e) {
      if (sourceImage == null) {
        return 0;
      }
      else {
        return sourceImage.getHeight(null);
      }
    }
  }

  public void setWidth(int width) {
    if (width > 0) {
      setAttribute("width", "" + width);
    }
    else {
      setAttribute("width", null);
    }
  }

  /**
   * Same lookup and fallback as getHeight, applied to width.
   */
  public int getWidth() {
    try {
      return Integer.parseInt(getAttribute("width"));
    }
    catch (Exception e) {
      if (sourceImage == null) {
        return 0;
      }
      else {
        return sourceImage.getWidth(null);
      }
    }
  }

  public void setSourceUrl(URL sourceUrl) {
    this.sourceUrl = sourceUrl;
  }

  public void setUrl(URL url) {
    setSourceUrl(url);
  }

  public void setSrc(String src) {
    setAttribute("src", src);
  }

  public String getSrc() {
    return getAttribute("src");
  }

  public String getSource() {
    return getSrc();
  }

  public boolean isActive2() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isVisible2() {
    return active;
  }

  public void setVisible2(boolean visible) {
    this.active = visible;
  }

  /**
   * Clears only the displayed image; sourceImage and the painter keep their values.
   */
  public void reset() {
    image = null;
  }

  /**
   * Needs a displayed image; after reset the field is null.
   */
  public void flushImage() {
    image.flush();
  }

  // PropertyStore implementation

  public Enumeration attributeNames() {
    // Reads names from the enclosing img element's attributes when one exists, otherwise from this
    // node's own attributes.
    if (!((HtmlElement)getNode()).hasAncestorTag("img")) {
      return ((HtmlElement)getNode()).getAttributes().attributeNames();
    }
    else {
      return ((HtmlElement)getNode()).findAncestor("img").getAttributes().attributeNames();
    }
  }

  public Enumeration getLinkAttributeNames() {
    // Same routing as attributeNames, but based on the nearest a ancestor, so link attributes can
    // live on a different element than the image's.
    if (!((HtmlElement)getNode()).hasAncestorTag("a")) {
      return ((HtmlElement)getNode()).getAttributes().attributeNames();
    }
    else {
      return ((HtmlElement)getNode()).findAncestor("a").getAttributes().attributeNames();
    }
  }

  public void replaceAttributes(Hashtable updates) {
    if (!((HtmlElement)getNode()).hasAncestorTag("img")) {
      ((HtmlElement)getNode()).getAttributes().replaceAttributes(updates);
    }
    else {
      ((HtmlElement)getNode()).findAncestor("img").getAttributes().replaceAttributes(updates);
    }
  }

  public void putLinkAttributes(Hashtable updates) {
    if (!((HtmlElement)getNode()).hasAncestorTag("a")) {
      ((HtmlElement)getNode()).getAttributes().replaceAttributes(updates);
    }
    else {
      ((HtmlElement)getNode()).findAncestor("a").getAttributes().replaceAttributes(updates);
    }
  }

  public String getAttribute(String name) {
    if (!((HtmlElement)getNode()).hasAncestorTag("img")) {
      return ((HtmlElement)getNode()).getAttributes().getAttribute(name);
    }
    else {
      return ((HtmlElement)getNode()).findAncestor("img").getAttributes().getAttribute(name);
    }
  }

  /**
   * After storing, a change to align also updates the cached alignment field, so alignment follows
   * the attribute without waiting for getAlign.
   */
  public void setAttribute(String name, String value) {
    if (!((HtmlElement)getNode()).hasAncestorTag("img")) {
      ((HtmlElement)getNode()).getAttributes().setAttribute(name, value);
    }
    else {
      ((HtmlElement)getNode()).findAncestor("img").getAttributes().setAttribute(name, value);
    }

    if (name.equalsIgnoreCase("align")) {
      applyAlignment(value);
    }
  }

  public void fillAttributes(Hashtable token) {
    applyImageAttributes(token);
  }

  /**
   * Fills the attribute store of the same element that getAttribute reads from.
   */
  public void applyImageAttributes(Hashtable token) {
    PropertyStore ps = null;

    if (!((HtmlElement)getNode()).hasAncestorTag("img")) {
      ps = ((HtmlElement)getNode()).getAttributes();
    }
    else {
      ps = ((HtmlElement)getNode()).findAncestor("img").getAttributes();
    }

    ps.fillAttributes(token);
  }

  /**
   * Unlike setAttribute, targets the nearest a ancestor and never touches alignment.
   */
  public void setAttribute2(String name, String value) {
    if (!((HtmlElement)getNode()).hasAncestorTag("a")) {
      ((HtmlElement)getNode()).getAttributes().setAttribute(name, value);
    }
    else {
      ((HtmlElement)getNode()).findAncestor("a").getAttributes().setAttribute(name, value);
    }
  }

  public String getLinkAttribute(String name) {
    if (!((HtmlElement)getNode()).hasAncestorTag("a")) {
      return ((HtmlElement)getNode()).getAttributes().getAttribute(name);
    }
    else {
      return ((HtmlElement)getNode()).findAncestor("a").getAttributes().getAttribute(name);
    }
  }

  public HtmlElement getImageElement() {
    if (!((HtmlElement)getNode()).hasAncestorTag("img")) {
      return (HtmlElement)getNode();
    }
    else {
      return ((HtmlElement)getNode()).findAncestor("img");
    }
  }

  public void setAlign(String alignment) {
    // setAttribute already calls applyAlignment for align, so the call below repeats the same
    // result.
    setAttribute("align", alignment);
    applyAlignment(alignment);
  }

  /**
   * Only left and right, in any case, float the image; null and every other value, such as center,
   * become ALIGN_NONE.
   */
  private void applyAlignment(String value) {
    if (value == null) {
      alignment = ALIGN_NONE;
    }
    else if (value.equalsIgnoreCase("left")) {
      alignment = ALIGN_LEFT;
    }
    else if (value.equalsIgnoreCase("right")) {
      alignment = ALIGN_RIGHT;
    }
    else {
      alignment = ALIGN_NONE;
    }
  }

  /**
   * Recomputes alignment on each call. A non-empty align attribute on the image element wins;
   * otherwise, without inline rules, the float property from matched style rules is used, and with
   * inline rules only their float counts, where null gives ALIGN_NONE. For example, no align
   * attribute plus inline float:right gives ALIGN_RIGHT even if a matched rule says left.
   */
  public int getAlign() {
    String align = null;

    HtmlElement element = getImageElement();
    if (((align = element.getAttributes().getAttribute("align")) != null) && (align.length() > 0)) {
      applyAlignment(align);
    }
    else {
      if (element.getInlineRules() == null) {
        align = element.getMatchedRules().getProperty("float");
        if ((align != null) && (align.length() > 0)) {
          applyAlignment(align);
        }
        else {
          alignment = ALIGN_NONE;
        }
      }
      else {
        applyAlignment(element.getInlineRules().getProperty("float"));
      }
    }

    return alignment;
  }

  public Image getHoverImage() {
    return fallbackImage;
  }

  public void setFallbackImage(Image fallbackImage) {
    this.fallbackImage = fallbackImage;
  }

  public void setHoverImage(Image image) {
    setFallbackImage(image);
  }

  public boolean isFloating() {
    // Called first so the cached field reflects the current attributes and styles.
    getAlign();
    return alignment == ALIGN_LEFT || alignment == ALIGN_RIGHT;
  }

  /**
   * Uses the border-color style property when present, otherwise the color part of the border
   * shorthand from CssUtils; a value that fails to parse gives null, which paintImage replaces
   * with the text color.
   */
  public Color getBorderColor() {
    String col= ((HtmlElement)markup).getStyleProperty("border-color");
    Color color= null;
    if(col == null) {
      Object borderColor= CssUtils.getBorderAttribute("color", (HtmlElement)markup);

      if(borderColor != null) {
        color= (Color)borderColor;
      }
    }

    try {
      return col == null ? color : ColorNames.parseColor(col);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * A color set for this side wins; otherwise the general border color is used. The other three
   * side getters work the same way.
   */
  public Color getBorderLeftColor() {
    String col= ((HtmlElement)markup).getStyleProperty("border-left-color");
    Color color= null;
    if(col == null) {
      color= getBorderColor();
    }

    try {
      return col == null ? color : ColorNames.parseColor(col);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Color getBorderRightColor() {
    String col= ((HtmlElement)markup).getStyleProperty("border-right-color");
    Color color= null;
    if(col == null) {
      color= getBorderColor();
    }

    try {
      return col == null ? color : ColorNames.parseColor(col);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Color getBorderTopColor() {
    String col= ((HtmlElement)markup).getStyleProperty("border-top-color");
    Color color= null;
    if(col == null) {
      color= getBorderColor();
    }

    try {
      return col == null ? color : ColorNames.parseColor(col);
    }
    catch (Exception e) {
      return null;
    }
  }

  public Color getBorderBottomColor() {
    String col= ((HtmlElement)markup).getStyleProperty("border-bottom-color");
    Color color= null;
    if(col == null) {
      color= getBorderColor();
    }

    try {
      return col == null ? color : ColorNames.parseColor(col);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * A missing or non-numeric hspace gives 0; getVspace works the same way.
   */
  public int getHspace() {
    String hspace = getAttribute("hspace");
    if (hspace != null) {
      try {
        return Integer.parseInt(hspace);
      }
      catch (Exception e) {
        return 0;
      }
    }
    else {
      return 0;
    }
  }

  public int getVspace() {
    String vspace = getAttribute("vspace");
    if (vspace != null) {
      try {
        return Integer.parseInt(vspace);
      }
      catch (Exception e) {
        return 0;
      }
    }
    else {
      return 0;
    }
  }

  public void handleDrag(int mode, int delta, Rectangle bounds, DashedLinePainter painter, EditorSettings settings) {
    // The first drag of a gesture creates the frame; later calls reuse it until paintOverlay
    // discards it.
    if (this.painter == null) {
      this.painter = new ResizableImageFrame(this);
    }

    this.painter.handleDrag(mode, delta, bounds, painter, settings);
  }

  /**
   * This and the other frame-backed methods below use painter without a null check, so they need
   * handleDrag to have created it.
   */
  public void paintContent(Graphics g) {
    painter.paintContent(g);
  }

  public void setBounds(Rectangle bounds) {
    painter.setBounds(bounds);
  }

  public Rectangle getBounds() {
    return painter.getBounds();
  }

  /**
   * Painting the overlay ends the resize gesture: the frame is released and dropped, and the next
   * handleDrag builds a fresh one.
   */
  public void paintOverlay(Graphics g) {
    if (painter == null) {
      return;
    }

    painter.paintOverlay(g);
    painter.release();
    painter = null;
  }

  public void paintAt(Graphics g, Point p) {
    painter.paintAt(g, p);
  }

  public void paintSelection(Graphics g) {
    painter.paintSelection(g);
  }

  public void setState(int state) {
    painter.setState(state);
  }

  /**
   * Captures the state before the resize: the current width and height attributes (an empty string
   * when absent), then the displayed image's pixel size, in that order, for the edit added to the
   * document model. It must run before createDragItem overwrites the attributes, or the edit would
   * hold the new size.
   */
  private void recordSizeEdit(EditorSettings settings) {
    TreeNode2 edit = null;
    Vector info = new Vector();
    String w = getAttribute("width");
    String h = getAttribute("height");

    if (w == null) {
      info.addElement("");
    }
    else {
      info.addElement(w);
    }

    if (h == null) {
      info.addElement("");
    }
    else {
      info.addElement(h);
    }

    info.addElement(new Integer(image.getWidth(null)));
    info.addElement(new Integer(image.getHeight(null)));

    edit = EditFactory.createEdit(9, 3, settings, settings.getSelectionModel().getPosition(), 1, info);
    settings.getDocumentModel().addEdit(edit);
    settings.getComponentHost().setModified(true);
  }

  /**
   * Clears the host's modified flag and builds a record covering the one element at the selection
   * position, with the frame's current bounds as its data.
   */
  private EditRecord buildResizeCommand(EditorSettings settings) {
    settings.getComponentHost().setModified(false);
    int    pos = settings.getSelectionModel().getPosition();
    ListableElement[] source = settings.getDocumentSource().getSpansInRange(pos, 1);

    EditRecord    entry = new EditRecord(pos, 1, source, EditRecord.NONE);

    entry.setData(getBounds());

    return entry;
  }

  public EditRecord createDragItem(Graphics g, Point p, JComponent parent, EditorSettings settings) {
    recordSizeEdit(settings);

    // Element 0 is the new width and element 1 the new height, both written to the attributes
    // before the image is rebuilt.
    int[] delta = painter.getResizeDelta(p);
    int newWidth  = delta[0];
    int newHeight = delta[1];

    setAttribute("width", Integer.toString(newWidth));
    setAttribute("height", Integer.toString(newHeight));

    //
    // Reload the image at the new size
    //
    if (sourceImage == null) {
      // Without a source image the file is fetched again at the new size, resolving the decoded
      // src against the cached base URL. The returned list holds the source image, the display
      // image and the frame count at indexes 0, 1 and 2.
      try {

        List imageSet = ImageLoader.loadImagesFromUrl(new URL(settings.getCachedUrl(), HtmlTokenizer.decodeEntities(getAttribute("src"))), parent, newWidth, newHeight);

        image = (Image)imageSet.get(0);
        // A null or zero-sized result counts as a failed load and is replaced by a placeholder of
        // the new size labeled with the alt text, with no source image and a frame count of 0.
        if ((image != null) && (image.getWidth(null) > 0) && (image.getHeight(null) > 0)) {
          setSourceImage(image);
          image = (Image)imageSet.get(1);
          frameCount = ((Integer)imageSet.get(2)).intValue();
        }
        else {
          image = ImageUtils.createLabeledImage(parent, newWidth, newHeight, getAlt());
          setSourceImage((Image)null);
          frameCount = 0;
        }
      }
      catch (MalformedURLException ignore) {
        // On a malformed URL the stack trace is printed and the previous image stays in place.
        ignore.printStackTrace();
      }
    }
    else {
      // With a source image present, scaling it avoids a reload; waitForAll blocks until the
      // scaled instance has loaded, so the frame gets a complete image, and an interruption is
      // ignored.
      MediaTracker tracker = new MediaTracker(parent);
      image = sourceImage.getScaledInstance(newWidth, newHeight, Image.SCALE_DEFAULT);
      tracker.addImage(image, 0);

      //
      // Wait for images to load
      //
      try {
        tracker.waitForAll();
      }
      catch (Exception ignore) {}
    }

    // The frame gets the new image and repaints its selection before the resize record is built
    // from its bounds.
    painter.setImage(image);
    painter.paintSelection(g);
    painter.createDragItem(null, null, null, null);

    return buildResizeCommand(settings);
  }

  public boolean isActive() {
    // A spell state of 'b' is the only case that makes the element inactive.
    if (getSpellState() == 'b') {
      return false;
    }

    return true;
  }

  public boolean hitTest(Point p) {
    return painter.hitTest(p);
  }

  public int getHandleAt(Point p) {
    return painter.getHandleAt(p);
  }

  public int getCursorFor(int handle) {
    return painter.getCursorFor(handle);
  }

  public Rectangle getHandleBounds() {
    return painter.getHandleBounds();
  }

  public String toString() {
    // Reads src from the markup node's own attributes, without the img-ancestor lookup that
    // getAttribute does.
    return (((HtmlElement)markup).getAttributes().getAttribute("src"));
  }

  public void setSourceImage(Image sourceImage) {
    this.sourceImage = sourceImage;
  }

  public Image getSourceImage() {
    return sourceImage;
  }

  public boolean isVisible() {
    return true;
  }

  public void setScaledImage(Image image) {
    // Stores into sourceImage, and getScaledImage reads the same field, so scaled and source image
    // are one value here.
    setSourceImage(image);
  }

  public Image getScaledImage() {
    return sourceImage;
  }

  public void setImageLoaded(boolean loaded) {
    this.imageLoaded = loaded;
  }

  public void setFileSize(int bytes) {
    this.fileSize = bytes;
  }

  public String getLabel() {
    return painter.getLabel();
  }

  /**
   * The border rings and the image are placed after hspace and the left and top margins; only
   * those left and top offsets are applied here. Side colors that are missing fall back to the
   * foreground of the FontAttributes this element holds as its value.
   */
  public void paintImage(Graphics g, int x, int y) {
    int borderWidth = getBorderWidth();
    int marginLeft = getMarginLeft();
    int marginTop  = getMarginTop();
    int vspace = getVspace();
    int hspace = getHspace();

    int width  = image.getWidth(null);
    int height = image.getHeight(null);

    FontAttributes fa = (FontAttributes)getValue();

    // draw the border one pixel ring at a time, falling back to the text color
    if (borderWidth > 0) {
      Color left   = getBorderLeftColor();
      Color top    = getBorderTopColor();
      Color right  = getBorderRightColor();
      Color bottom = getBorderBottomColor();

      if(left == null) {
        left = fa.getForeground();
      }

      if(right == null) {
        right = fa.getForeground();
      }

      if(top == null) {
        top = fa.getForeground();
      }

      if(bottom == null) {
        bottom = fa.getForeground();
      }

      // For example, x=10, hspace=2, marginLeft=3 and borderWidth=2 give lsideX 15, so the two
      // rings start at x 15 and 16 and the image is drawn from x 17.
      int lsideX = x + hspace + marginLeft;
      int tsideY = y + vspace + marginTop;

      // Each pass draws four one-pixel lines inset by counter, so borderWidth rings nest inward
      // from the outer edge.
      for (int counter = 0; counter < borderWidth; counter++) {
        g.setColor(left);
        g.drawLine(lsideX+counter, tsideY+counter, lsideX+counter, tsideY + height + (borderWidth*2) - counter);
        // draw bottom row
        g.setColor(bottom);
        g.drawLine(lsideX+counter, tsideY + height + (borderWidth*2) - counter, lsideX + width + (borderWidth*2) - counter, tsideY + height + (borderWidth*2) - counter);
        g.setColor(right);
        g.drawLine(lsideX + width + (borderWidth*2) - counter, tsideY+counter, lsideX + width + (borderWidth*2) - counter, tsideY + height + (borderWidth*2) - counter);
        g.setColor(top);
        g.drawLine(lsideX+counter, tsideY+counter, lsideX + width + (borderWidth*2) - counter, tsideY+counter);
      }
    }

    g.drawImage(image, x + borderWidth + marginLeft + hspace, y + borderWidth + marginTop + vspace, null);
  }

  /**
   * Horizontal footprint: image width, plus border and hspace on both sides, plus both margins;
   * for example, width 50, border 2, margins 3 and 3 and hspace 2 give 50+4+6+4 = 64.
   */
  public int getTotalWidth() {
    return image.getWidth(null) + (2*getBorderWidth()) + getMarginLeft() + getMarginRight() + 2*getHspace();
  }

  /**
   * Vertical counterpart of getTotalWidth, using vspace and the top and bottom margins.
   */
  public int getTotalHeight() {
    return image.getHeight(null) + (2*getBorderWidth()) + getMarginTop() + getMarginBottom() + 2*getVspace();
  }

  public int getNodeType() {
    return 1;
  }

  public String getSrcValue() {
    return getAttribute("src");
  }

  public void setFrameCount(int frameCount) {
    this.frameCount = frameCount;
  }

  public int getFrameCount() {
    return frameCount;
  }

  public void dispose() {}
}
