/*
 * Shows an embedded object in the editor as a framed placeholder image and lets the user resize
 * it. The image is sized from the width and height attributes and painted inside margins,
 * hspace/vspace and a border whose side colours come from style properties. Alignment is read
 * lazily from the align attribute. clearCache resolves the data URL against codebase and the
 * editor's cached URL, then starts a background thread to look up the content length. Resizing
 * goes through a StyledBox that handleDrag creates and paintOverlay releases, so the methods that
 * use the box need handleDrag first.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorWidget;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.layout.DashedLinePainter;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.ImageUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class ImageElement extends TextElement implements ImageLayout, EditorWidget, Selectable {

	/**
	 * Resize box, null outside a drag: created by handleDrag, released and dropped by
	 * paintOverlay.
	 */
	StyledBox layout = null;

	// 4 means the align attribute has not been read yet
	int align = ALIGN_EXTRA;

	/**
	 * True only after readAlign has seen align="left" or "right".
	 */
	boolean floating = false;

	/**
	 * Hover image from the view holder, replaced through setImage or setHoverImage.
	 */
	Image image2;

	/**
	 * Last URL resolved by loadUrl; an unchanged URL does not restart the size lookup.
	 */
	URL url = null;

	/**
	 * -1 while the lookup is pending, and it stays -1 if the lookup throws; 0 when there is no URL
	 * or no length is reported; otherwise the reported length.
	 */
	int contentLength = -1;

	Thread sizeThread = null;

	/**
	 * Document offset from the last handleDrag, used to build the resize edit and the edit record.
	 */
	int position;

	public ImageElement(EditorSettings editor, String position, DocumentNode markup) {
		super(editor, position, markup);
		// Without a view holder the hover image stays null.
		if (this.editor.getViewHolder() != null) {
			image2 = this.editor.getViewHolder().getHoverImage();
		}
	}

	private void readAlign() {
		String val = ((HtmlElement) markup).getAttributes().getAttribute("align");
		// A missing value or any value but exact lower-case "left" or "right" gives ALIGN_NONE;
		// when the attribute is missing, floating keeps its previous value.
		align = ALIGN_NONE;
		if (val != null) {
			if (val.equals("left")) {
				align = ALIGN_LEFT;
			}
			else if (val.equals("right")) {
				align = ALIGN_RIGHT;
			}
			floating = (align == ALIGN_LEFT || align == ALIGN_RIGHT);
		}
	}

	public void clearCache() {
		super.clearCache();
		loadUrl();
		// Cleared here because readAlign does not reset floating when the align attribute is
		// missing.
		floating = false;
		readAlign();
	}

	public Image getImage() {
		FontAttributes attributes = (FontAttributes) this.getValue();
		// Rebuilt when the cache was dropped or the style object is a different instance (identity
		// check, not equals).
		if (image == null || lastStyle != attributes) {
			lastStyle = attributes;
			String widthAF = getAttribute("width");
			String heightAF = getAttribute("height");
			// A missing or non-integer size stays 0, e.g. width="50%" fails parseInt and leaves
			// width at 0.
			int width = 0;
			int height = 0;
			if (widthAF != null)
				try {
					width = Integer.parseInt(widthAF);
				}
				catch (Exception e) {
				}
			if (heightAF != null)
				try {
					height = Integer.parseInt(heightAF);
				}
				catch (Exception e) {
				}
			Image img = null;
			// The image for the type attribute comes first, with the view holder's default image
			// as fallback.
			img = editor.getViewHolder().getImageForType(getAttribute("type"));
			if (img == null) {
				img = editor.getViewHolder().getDefaultImage();
			}
			image = ImageUtils.createFramedImage(editor.getComponentHost().getComponent(), img, width, height);
		}
		return image;
	}

	public void paintAt(Graphics g, int x, int y) {
		Image img = getImage();

		int border = getBorderWidth();
		FontAttributes style = (FontAttributes) this.getValue();

		int left = getMarginLeft();
		int top = getMarginTop();

		int w = img.getWidth(null);
		int h = img.getHeight(null);

		int vSpace = getVerticalSpace();
		int hSpace = getHorizontalSpace();

		// The image sits inside margin, space and border, e.g. x=10, left=2, hSpace=3, border=1
		// draws at x=16.
		g.drawImage(img, x + left + hSpace + border, y + top + vSpace + border, null);

		if (border > 0) {
			Color bl = getBorderLeftColor();
			Color bt = getBorderTopColor();
			Color br = getBorderRightColor();
			Color bb = getBorderBottomColor();

			// A missing or unparsable side colour falls back to the style's foreground.
			if (bl == null) {
				bl = style.getForeground();
			}
			if (br == null) {
				br = style.getForeground();
			}
			if (bt == null) {
				bt = style.getForeground();
			}
			if (bb == null) {
				bb = style.getForeground();
			}

			int xorg = x + left + hSpace;
			int yorg = y + top + vSpace;

			// Each pass draws one ring inset by i; with w=20 and border=2, ring 0 spans
			// xorg..xorg+24, ring 1 spans xorg+1..xorg+23, and the image fills xorg+2..xorg+22.
			for (int i = 0; i < border; i++) {
				g.setColor(bl);
				g.drawLine(xorg + i, yorg + i, xorg + i, yorg + h + 2 * border - i);

				g.setColor(bb);
				g.drawLine(xorg + i, yorg + h + 2 * border - i, xorg + w + 2 * border - i, yorg + h + 2 * border - i);

				g.setColor(br);
				g.drawLine(xorg + w + 2 * border - i, yorg + i, xorg + w + 2 * border - i, yorg + h + 2 * border - i);

				g.setColor(bt);
				g.drawLine(xorg + i, yorg + i, xorg + w + 2 * border - i, yorg + i);
			}
		}
	}

	public boolean isFloating() {
		// align starts at ALIGN_EXTRA, so the first call reads the attribute.
		if (align == ALIGN_EXTRA)
			readAlign();
		return floating;
	}

	public int getAlign() {
		if (align == ALIGN_EXTRA)
			readAlign();
		return align;
	}

	public void setAlign(String value) {
		setAttribute("align", value);
		readAlign();
	}

	public Image getHoverImage() {
		return image2;
	}

	public void setAlt(String alt) {
	}

	public void setImage(Image i) {
		this.image2 = i;
	}

	public void setHoverImage(Image i) {
		setImage(i);
	}

	public int getTotalWidth() {
		// Mirrors the layout used by paintAt, e.g. a 100 px image with border 2, margins 5 and 5
		// and hspace 4 gives 100+4+10+8=122.
		return getImage().getWidth(null) + 2 * getBorderWidth() + getMarginLeft() + getMarginRight() + 2 * getHorizontalSpace();
	}

	public int getTotalHeight() {
		return getImage().getHeight(null) + 2 * getBorderWidth() + getMarginTop() + getMarginBottom() + 2 * getVerticalSpace();
	}

	public void handleDrag(int mode, int position, Rectangle r, DashedLinePainter pc, EditorSettings editor) {
		// The box is built once per drag from the current margins, border width and colours, and
		// is reused until paintOverlay drops it.
		if (layout == null) {
			layout = new StyledBox(this, getMarginLeft(), getMarginTop(), getMarginRight(), getMarginBottom(), getBorderWidth(), getBorderLeftColor(), getBorderRightColor(), getBorderTopColor(), getBorderBottomColor());
		}
		this.position = position;
		this.layout.handleDrag(mode, position, r, pc, editor);
	}

	public void paintContent(Graphics gg) {
		this.layout.paintContent(gg);
	}

	public void setBounds(Rectangle r) {
		this.layout.setBounds(r);
	}

	public Rectangle getBounds() {
		return this.layout.getBounds();
	}

	public void paintOverlay(Graphics g) {
		this.layout.paintOverlay(g);
		// After this, every method that uses layout needs a new handleDrag.
		layout.release();
		layout = null;
	}

	public void paintImage(Graphics g, int x, int y) {
		paintAt(g, x, y);
	}

	public void paintAt(Graphics g, Point p) {
		this.layout.paintAt(g, p);
	}

	public void paintSelection(Graphics g) {
		this.layout.paintSelection(g);
	}

	public Rectangle getHandleBounds() {
		return this.layout.getHandleBounds();
	}

	public void setState(int mode) {
		this.layout.setState(mode);
	}

	private void insertSizeEdit(EditorSettings editor) {
		Object oldNode = null;
		List data = new ArrayList();
		String width = getAttribute("width");
		String height = getAttribute("height");
		// A missing attribute becomes "", so the data always holds two entries, width then height.
		if (width == null)
			data.add("");
		else
			data.add(width);
		if (height == null)
			data.add("");
		else
			data.add(height);
		TreeNode2 chars = EditFactory.createEdit(18, 1, editor, position, 1, data);
		editor.getDocumentModel().addEdit(chars);
		editor.getComponentHost().setModified(true);
	}

	private EditRecord createEditSession(EditorSettings editor) {
		// Resets the modified flag that insertSizeEdit just set; the record covers one position
		// and carries the current bounds.
		editor.getComponentHost().setModified(false);
		ListableElement[] updated = editor.getDocumentSource().getSpansInRange(position, 1);
		EditRecord result = new EditRecord(position, 1, updated, EditRecord.NONE);
		result.setData(getBounds());
		return result;
	}

	public EditRecord createDragItem(Graphics g, Point constraint, JComponent component, EditorSettings editor) {
		// Runs before the attributes change, so the edit captures the old width and height.
		insertSizeEdit(editor);
		// The box turns the constraint point into the new size: index 0 is width, index 1 is
		// height.
		int[] wxh = layout.getResizeDelta(constraint);
		setAttribute("width", Integer.toString(wxh[0]));
		setAttribute("height", Integer.toString(wxh[1]));
		image = null;
		// Rebuilds the framed image at the new size before the box repaints with it.
		getImage();
		EditRecord result = createEditSession(editor);
		this.layout.setImage(image);
		this.layout.paintSelection(g);
		this.layout.createDragItem(null, null, null, null);
		return result;
	}

	public boolean isActive() {
		return true;
	}

	public boolean hitTest(Point point) {
		return this.layout.hitTest(point);
	}

	public int getHandleAt(Point point) {
		return this.layout.getHandleAt(point);
	}

	public int getCursorFor(int part) {
		return this.layout.getCursorFor(part);
	}

	public boolean isVisible() {
		return true;
	}

	public String getLabel() {
		return layout.getLabel();
	}

	public String getAttribute(String label) {
		return ((HtmlElement) this.getMarkup()).getAttributes().getAttribute(label);
	}

	public void setAttribute(String name, String value) {
		((HtmlElement) this.getMarkup()).getAttributes().setAttribute(name, value);
		// A size change drops the cached image so the next getImage builds it at the new size.
		if (name.equals("width") || name.equals("height")) {
			image = null;
		}
	}

	public String getStyle(String name) {
		return ((HtmlElement) this.getMarkup()).getStyleProperty(name);
	}

	public int getMarginLeft() {
		try {
			// A missing or unparsable margin counts as 0.
			String v = getStyle("margin-left");
			if (v == null)
				return 0;
			else
				return CssUtils.parseFontSize(v);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getMarginRight() {
		try {
			String v = getStyle("margin-right");
			if (v == null)
				return 0;
			else
				return CssUtils.parseFontSize(v);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getMarginTop() {
		try {
			String v = getStyle("margin-top");
			if (v == null)
				return 0;
			else
				return CssUtils.parseFontSize(v);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getMarginBottom() {
		try {
			String v = getStyle("margin-bottom");
			if (v == null)
				return 0;
			else
				return CssUtils.parseFontSize(v);
		}
		catch (Exception e) {
			return 0;
		}
	}

	public int getBorderWidth() {
		String name = "border";
		// Read from the HTML attribute rather than a style property; an unparsable value gives 0.
		String value = getAttribute(name);
		if (value != null) {
			try {
				return CssUtils.parseFontSize(value);
			}
			catch (Exception e) {
			}
		}
		return 0;
	}

	public Color getBorderLeftColor() {
		String name = "border-left-color";
		// Returns null when the property is missing or unparsable, and paintAt then uses the
		// foreground.
		String value = getStyle(name);
		Color c = null;
		if (value != null) {
			try {
				c = ColorNames.parseColor(value);
			}
			catch (Exception e) {
			}
		}
		return c;
	}

	public Color getBorderRightColor() {
		String name = "border-right-color";
		String value = getStyle(name);
		Color c = null;
		if (value != null) {
			try {
				c = ColorNames.parseColor(value);
			}
			catch (Exception e) {
			}
		}
		return c;
	}

	public Color getBorderTopColor() {
		String name = "border-top-color";
		String value = getStyle(name);
		Color c = null;
		if (value != null) {
			try {
				c = ColorNames.parseColor(value);
			}
			catch (Exception e) {
			}
		}
		return c;
	}

	public Color getBorderBottomColor() {
		String name = "border-bottom-color";
		String value = getStyle(name);
		Color c = null;
		if (value != null) {
			try {
				c = ColorNames.parseColor(value);
			}
			catch (Exception e) {
			}
		}
		return c;
	}

	public int getVerticalSpace() {
		String name = "vspace";
		// Counted on both sides: paintAt offsets by it once, getTotalHeight adds it twice.
		String value = getAttribute(name);
		if (value != null) {
			try {
				return CssUtils.parseFontSize(value);
			}
			catch (Exception e) {
			}
		}
		return 0;
	}

	public int getHorizontalSpace() {
		String name = "hspace";
		String value = getAttribute(name);
		if (value != null) {
			try {
				return CssUtils.parseFontSize(value);
			}
			catch (Exception e) {
			}
		}
		return 0;
	}

	public URL getUrl() {
		return url;
	}

	private void loadUrl() {
		String codebase = ((HtmlElement) this.markup).getAttributes().getAttribute("codebase");
		URL baseUrl = null;
		// A malformed codebase leaves baseUrl null, so data must then be an absolute URL.
		if (codebase != null) {
			try {
				baseUrl = new URL(editor.getCachedUrl(), codebase);
			}
			catch (MalformedURLException e) {
			}
		}
		else {
			baseUrl = editor.getCachedUrl();
		}

		String data = ((HtmlElement) this.markup).getAttributes().getAttribute("data");
		URL newUrl = baseUrl;
		// Without a data attribute there is no URL even if a base exists; a malformed data value
		// leaves newUrl equal to the base.
		if (data != null) {
			try {
				if (baseUrl != null) {
					newUrl = new URL(baseUrl, data);
				}
				else {
					newUrl = new URL(data);
				}
			}
			catch (MalformedURLException e) {
			}
		}
		else {
			newUrl = null;
		}

		// Interrupts a lookup still running for an earlier URL.
		if (sizeThread != null && sizeThread.isAlive())
			sizeThread.interrupt();

		if (newUrl == null)
			contentLength = 0;

		// Only a changed URL restarts the lookup; the same URL keeps its previous contentLength.
		if (newUrl != null && (!newUrl.equals(url))) {
			contentLength = -1;
			url = newUrl;
			// Reads the content length of the data in the background
			sizeThread = new Thread("OBJECT FILE SIZE") {
				public void run() {
					try {
						URLConnection conn = url.openConnection();
						if (conn instanceof HttpURLConnection) {
							((HttpURLConnection) conn).setRequestMethod("HEAD");
						}
						contentLength = conn.getContentLength();
						// getContentLength gives -1 when the length is unknown; this maps it to 0
						// so that -1 means pending or failed.
						if (contentLength == -1) {
							contentLength = 0;
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			sizeThread.start();
		}
		else {
			url = newUrl;
		}
	}

	public void setUrl(URL src) {
	}

	public String getDataAttribute() {
		return ((HtmlElement) markup).getAttributes().getAttribute("data");
	}

	public int getKind2() {
		return 2;
	}

	public String getUrlString() {
		// Unlike toString, this needs url to be non-null.
		return url.toString();
	}

	public String toString() {
		return url != null ? url.toString() : "";
	}

	public int getContentLength() {
		return contentLength;
	}
}
