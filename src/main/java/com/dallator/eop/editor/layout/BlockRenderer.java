package com.dallator.eop.editor.layout;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Lays out the paragraph spans of a document one below the other, one
 * {@link Renderer} per span, and paints them.
 */
public class BlockRenderer implements BlockLayout {

	/** the document */
	protected DocumentModel2 model;

	/** the settings */
	protected EditorSettings editorSettings;

	/** span to renderer */
	protected Map spanRenderers = new IdentityHashMap();

	/** the float context of the page */
	protected FloatContext pageFloats = new FloatContext(null, null);

	/** the floats of the page */
	protected FloatContext v = pageFloats;

	protected DashedLinePainter linePainter = new DashedLinePainter();

	/** the scroll origin */
	protected Point r_2 = new Point();

	/** the laid out size: the layout width and the content height */
	protected Dimension size = new Dimension();

	/**
	 * The width every block is laid out to. It is set only by setPreferredSize and stays 0 until
	 * then.
	 */
	protected int width;

	/**
	 * The renderers laid out since the last invalidation. updateLayout lays out any renderer
	 * missing here, and paint skips it.
	 */
	protected Set laidOut = new HashSet();

	/**
	 * SizeChangeListeners, told in order of registration whenever updateLayout changes the size.
	 */
	private Vector listeners = new Vector();

	private boolean selected;

	private boolean editable = true;

	private Dimension minimumSize = new Dimension();

	/** Marks the owner of a layout box. */
	public static class ShapeHandle {
	}

	/**
	 * The floats beside the blocks of a container (the page or a table
	 * cell). Floats are not laid out beside the text: blocks get the full
	 * width.
	 */
	public class FloatContext {

		protected FloatContext parent;

		protected LayoutContainer owner;

		public FloatContext(FloatContext parent, LayoutContainer owner) {
			this.parent = parent;
			this.owner = owner;
		}

		/** @return the free area at y between left and right, null if all of it */
		public Rectangle findFreeArea(int y, int left, int right, Object element, int minWidth) {
			return null;
		}

		/** @return the number of floats */
		public int getFloatCount() {
			return 0;
		}

		/** @return the bottom of the floats up to the element, -1 if none */
		public int getFloatsBottom(Object element) {
			return -1;
		}

		/** Drops the floats from the offset on. */
		public void removeFrom(int offset) {
		}

		/** @return the widest float */
		public int getWidestFloat(boolean minimum) {
			return 0;
		}

		/** Moves the floats after the element by the change. */
		public void moveFloatsAfter(ListableElement element, int change) {
		}

		/** Removes a floating renderer. */
		public void removeFloat(Renderer renderer) {
		}
	}

	public BlockRenderer() {
		this(null, null);
	}

	public BlockRenderer(DocumentModel2 doc, EditorSettings settings) {
		model = doc;
		editorSettings = settings;
	}

	// ---- core

	/** @return the renderer of the span */
	protected Renderer rendererOf(ListableElement element) {
		return renderer(element);
	}

	/**
	 * Creates a span's renderer on first use and keeps it until the span leaves the document or
	 * the renderers are cleared. The map is keyed by identity, so an equal but distinct span gets
	 * a renderer of its own.
	 */
	private Renderer renderer(ListableElement element) {
		Renderer r = (Renderer) spanRenderers.get(element);
		if (r == null) {
			r = new ParagraphRenderer(this, element);
			spanRenderers.put(element, r);
		}
		return r;
	}

	/** @return the renderer after the given one */
	protected Renderer c(Renderer r) {
		// The renderer of the span that starts at this block's end offset. Null once that end
		// reaches the document length.
		return r.getEndOffset() < model.getLength() ? rendererOf(model.spanAt(r.getEndOffset())) : null;
	}

	/** @return the renderer before the given one */
	protected Renderer previousRenderer(Renderer r) {
		ListableElement e = previous(r.span);
		return e == null ? null : rendererOf(e);
	}

	/** @return the span before the given one, null for the first */
	protected ListableElement previous(ListableElement e) {
		// The span holding the offset just before this one's start. Null when the span starts at
		// or before the document start.
		return e.getStartOffset() > model.getStart() ? model.spanAt(e.getStartOffset() - 1) : null;
	}

	/** @return the paragraph renderers of the spans */
	protected Renderer[] renderersOf(ListableElement[] elements) {
		// A null array gives an empty result.
		Renderer[] r = new Renderer[elements == null ? 0 : elements.length];
		for (int k = 0; k < r.length; k++) {
			r[k] = renderer(elements[k]);
		}
		return r;
	}

	/** @return the renderers of the whole document, in order */
	protected Renderer[] renderers() {
		return renderersOf(model.getSpansInRange(model.getStart(), model.getLength()));
	}

	/** @return the top of the block: below the previous one, plus its top margin */
	protected int computeTop(Renderer r) {
		Renderer prev = previousRenderer(r);
		// The first block starts at the body's top margin, the others at the bottom of the block
		// before. Margins are added, not collapsed: a bottom of 40 and a top margin of 12 give 52.
		int y = prev == null ? ((HtmlElement) model.getDomDocument().getBody()).getMarginTop() : prev.getBottom();
		y += ((HtmlElement2) r.span.getMarkup()).getMarginTop((HtmlDocument) model, r.span, false);
		// A negative margin can pull the top above 0, so it is clamped there.
		return y < 0 ? 0 : y;
	}

	/** Invalidates the layout of every block. */
	protected void invalidateRenderers() {
		// Clearing laidOut makes the next updateLayout lay out every block again rather than just
		// move it.
		laidOut.clear();
		Iterator it = spanRenderers.values().iterator();
		while (it.hasNext()) {
			((Renderer) it.next()).invalidate();
		}
	}

	/** Drops all renderers. */
	protected void clearRenderers() {
		// Renderers are disposed before the map is cleared. laidOut is cleared too, so it keeps no
		// dropped renderer.
		Iterator it = spanRenderers.values().iterator();
		while (it.hasNext()) {
			((Renderer) it.next()).dispose();
		}
		spanRenderers.clear();
		laidOut.clear();
	}

	/** Lays out a right-to-left range; text is laid out left to right. */
	protected void b(int start, int length, boolean rtl) {
	}

	/** @return the marker text of list item <code>index</code> (from 1) of the list */
	protected String formatListNumber(int index, HtmlElement2 list) {
		String type = list.getListStyleType();
		if ("lower-alpha".equals(type) || "upper-alpha".equals(type)) {
			// Base 26 with no zero digit: 1 is a, 26 is z, 27 is aa and 28 is ab. An index of 0 or
			// less gives an empty string, so only the dot.
			String t = "";
			for (int n = index; n > 0; n = (n - 1) / 26) {
				t = (char) ('a' + (n - 1) % 26) + t;
			}
			return (type.startsWith("upper") ? t.toUpperCase() : t) + ".";
		}
		if ("lower-roman".equals(type) || "upper-roman".equals(type)) {
			// Greedy Roman numerals, with the subtractive pairs listed between the plain digits:
			// 1994 is m cm xc iv, mcmxciv. There is no upper bound, so 4000 is mmmm. An index of 0
			// or less gives only the dot.
			String[] digits = { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };
			int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
			StringBuffer t = new StringBuffer();
			for (int k = 0, n = index; k < values.length; k++) {
				for (; n >= values[k]; n -= values[k]) {
					t.append(digits[k]);
				}
			}
			return (type.startsWith("upper") ? t.toString().toUpperCase() : t.toString()) + ".";
		}
		// Any other style type, null included, gives a decimal number such as 3.
		return index + ".";
	}

	/** @return the block at the height of the point, clamped to the first and last */
	public Renderer rendererAt(Point point) {
		Renderer[] r = renderers();
		int k = 0;
		// Stops at the first block whose bottom is below the point. A point above the first block
		// gets the first block, and one below the last gets the last.
		while (k < r.length - 1 && point.y >= r[k].getBottom()) {
			k++;
		}
		return r[k];
	}

	/**
	 * Applies an edit: lays out the changed spans, the spans never laid out
	 * and those whose length changed, moves the others to their new tops,
	 * and updates the size.
	 */
	public synchronized void updateLayout(EditRecord edit, DocumentModel2 doc) {
		if (doc != null) {
			model = doc;
		}
		// Spans in document order. live is an identity set of them, used to drop the renderers of
		// spans no longer in the document.
		ListableElement[] spans = model.getSpansInRange(model.getStart(), model.getLength());
		Map live = new IdentityHashMap();
		for (int k = 0; k < spans.length; k++) {
			live.put(spans[k], spans[k]);
		}
		Iterator it = spanRenderers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			// Removed through the iterator so the loop can go on. The renderer also leaves laidOut
			// before it is disposed.
			if (!live.containsKey(e.getKey())) {
				Renderer gone = (Renderer) e.getValue();
				it.remove();
				laidOut.remove(gone);
				gone.dispose();
			}
		}
		// Creates renderers for spans new to the document. They are not yet in laidOut, so the
		// loop below lays them out.
		Renderer[] r = renderersOf(spans);
		Set changed = new HashSet();
		ListableElement[] es = edit == null ? null : edit.getElements();
		for (int k = 0; es != null && k < es.length; k++) {
			// Edited elements no longer in the document are skipped, so no renderer is created for
			// a removed span.
			if (live.containsKey(es[k])) {
				changed.add(rendererOf(es[k]));
			}
		}
		// Runs top to bottom, because computeTop reads the bottom of the previous block, which
		// must already be in its final place.
		for (int k = 0; k < r.length; k++) {
			int y = computeTop(r[k]);
			// A paragraph whose box count differs from its span length has gained or lost
			// characters without being named in the edit, so it is laid out again too.
			if (changed.contains(r[k]) || !laidOut.contains(r[k]) || (r[k] instanceof ParagraphRenderer
					&& ((ParagraphRenderer) r[k]).boxes.getSize() != r[k].getEndOffset() - r[k].getStartOffset())) {
				r[k].layout(0, y, width, -1, width, r[k].getStartOffset(), r[k].getEndOffset() - r[k].getStartOffset(), false, pageFloats, true);
				laidOut.add(r[k]);
			} else if (r[k].getTop() != y) {
				// An unchanged block is only shifted, which keeps its line breaks and moves its
				// boxes by the difference.
				r[k].translate(0, y - r[k].getTop());
			}
		}
		Dimension old = new Dimension(size);
		size.width = width;
		// Height is the bottom of the last block plus the body's bottom margin. An empty document
		// has height 0.
		size.height = r.length == 0 ? 0 : r[r.length - 1].getBottom()
				+ ((HtmlElement) model.getDomDocument().getBody()).getMarginBottom();
		// Listeners are told only when the width or height changed. The event gets the old size
		// and the size field itself, not a copy.
		if (!old.equals(size)) {
			SizeChangeEvent e = new SizeChangeEvent(this, old, size);
			for (int k = 0; k < listeners.size(); k++) {
				((SizeChangeListener) listeners.elementAt(k)).sizeChanged(e);
			}
		}
	}

	/** Applies the edit and paints the bounds. */
	public synchronized void updateLayoutAndPaint(Rectangle bounds, EditRecord edit, Graphics g, DocumentModel2 doc) {
		updateLayout(edit, doc);
		// Paints with the model that updateLayout may just have switched to.
		paint(bounds, g, model);
	}

	/** Disposes the renderer. */
	protected void releaseAll() {
		clearRenderers();
		listeners.removeAllElements();
	}

	private ParagraphRenderer paragraphAt(int offset) {
		// An offset outside 0 up to the length, or no document, gives null. So does a span whose
		// renderer is not a paragraph. Only renderers already created are looked up.
		Object r = model == null || offset < 0 || offset >= model.getLength() ? null : spanRenderers.get(model.spanAt(offset));
		return r instanceof ParagraphRenderer ? (ParagraphRenderer) r : null;
	}

	// ---- BlockLayout

	public void setSelected(boolean value) {
		selected = value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setEditable(boolean value) {
		editable = value;
	}

	public boolean isEditable() {
		return editable;
	}

	/** @return the laid out size */
	public Dimension getPreferredSize() {
		// Returns a copy, so callers cannot change the laid-out size.
		return new Dimension(size);
	}

	/** Sets the layout width; a new width lays the document out again. */
	public void setPreferredSize(Dimension preferredSize) {
		// Only a changed width lays the document out again. The height of the argument is ignored.
		if (preferredSize.width != width) {
			width = preferredSize.width;
			if (model != null) {
				invalidate();
			}
		}
	}

	public Dimension getSize() {
		return getPreferredSize();
	}

	public Dimension getMinimumSize() {
		return new Dimension(minimumSize);
	}

	public void setMinimumSize(Dimension minimumSize) {
		this.minimumSize = new Dimension(minimumSize);
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	public void applyEdit(EditRecord edit, DocumentModel2 document) {
		updateLayout(edit, document);
	}

	public void setDocument(DocumentModel2 container) {
		// Renderers belong to one document, so they are dropped before the new one is set. Nothing
		// is laid out until the next update.
		clearRenderers();
		model = container;
	}

	public void previewEdit(Rectangle allocation, EditRecord edit, Graphics g, DocumentModel2 document) {
		updateLayoutAndPaint(allocation, edit, g, document);
	}

	/** Paints the page background and the blocks that meet the rectangle. */
	public synchronized void paint(Rectangle rect, Graphics g, DocumentModel2 document) {
		if (document != null) {
			model = document;
		}
		// Fills the rectangle with the background colour, then tiles the background image over it.
		// For a non-negative origin, tiles start at a multiple of the image size, so they line up
		// whatever the rectangle. With w 64 and rect.x 100, the tiles start at 64.
		g.setColor(model.getBackgroundColor());
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
		Image image = model.getBackgroundImage();
		int w = image == null ? -1 : image.getWidth(null);
		int h = image == null ? -1 : image.getHeight(null);
		// An image not loaded yet reports -1 and is not tiled.
		if (w > 0 && h > 0) {
			for (int y = rect.y - rect.y % h; y < rect.y + rect.height; y += h) {
				for (int x0 = rect.x - rect.x % w; x0 < rect.x + rect.width; x0 += w) {
					g.drawImage(image, x0, y, null);
				}
			}
		}
		Renderer[] r = renderers();
		for (int k = 0; k < r.length; k++) {
			// Blocks not laid out since the last invalidation are not painted.
			if (laidOut.contains(r[k]) && r[k].getFullBounds().intersects(rect)) {
				r[k].paint(rect, g, model, false);
			}
		}
	}

	/** @return the caret bounds at the offset */
	public Rectangle getBounds(int shift, DocumentModel2 document) {
		return getBoundsOf(shift, false);
	}

	public int findCellIndex(Point point, DocumentModel2 document) {
		return -1;
	}

	/** @return the number of the line at the point */
	public int findLineAt(Point location) {
		// Counts lines over the paragraphs in document order until it reaches the one holding the
		// offset.
		int offset = findOffset(location, model, false);
		ListableElement[] spans = model.getSpansInRange(model.getStart(), model.getLength());
		int line = 0;
		for (int k = 0; k < spans.length; k++) {
			Object r = spanRenderers.get(spans[k]);
			if (r instanceof ParagraphRenderer) {
				ParagraphRenderer p = (ParagraphRenderer) r;
				if (offset >= p.getStartOffset() && offset < p.getEndOffset()) {
					return line + p.lineAt(offset);
				}
				line += p.getLineCount();
			}
		}
		// An offset in no paragraph gives the last line number, or -1 when there are no lines.
		return line - 1;
	}

	public int findRowAt(Point location) {
		return -1;
	}

	/** @return the start and end offsets of the line */
	public int[] getLineOffsets(int line) {
		ListableElement[] spans = model.getSpansInRange(model.getStart(), model.getLength());
		for (int k = 0; k < spans.length; k++) {
			Object r = spanRenderers.get(spans[k]);
			if (r instanceof ParagraphRenderer) {
				ParagraphRenderer p = (ParagraphRenderer) r;
				// line is counted down by each paragraph's line count until it falls inside one.
				// Past the last line the result is null.
				if (line < p.getLineCount()) {
					return p.lineOffsets(line);
				}
				line -= p.getLineCount();
			}
		}
		return null;
	}

	/** @return the number of laid out lines */
	public int getLineCount() {
		int count = 0;
		// Counts the lines of every renderer created, in map order, which does not matter for a
		// sum.
		Iterator it = spanRenderers.values().iterator();
		while (it.hasNext()) {
			Object r = it.next();
			if (r instanceof ParagraphRenderer) {
				count += ((ParagraphRenderer) r).getLineCount();
			}
		}
		return count;
	}

	public int[] getCellIndices(Point location) {
		return null;
	}

	public Rectangle getCellBounds(int cellIndex) {
		return null;
	}

	public Rectangle getRowBounds(int rowIndex) {
		return null;
	}

	/** @return the caret bounds in front of (or after) the character at the offset */
	public Rectangle getBoundsOf(int characterOffset, boolean afterCharacter) {
		ParagraphRenderer r = paragraphAt(characterOffset);
		return r == null ? null : r.caretBounds(characterOffset, afterCharacter);
	}

	/** @return the bounds of the character at the point */
	public Rectangle getBoundsAt(Point location, DocumentModel2 document) {
		return getBoundsOf(findOffset(location, document, false), false);
	}

	public int findRow(Point location, DocumentModel2 document) {
		return -1;
	}

	/** @return the offset nearest to the point */
	public int findOffset(Point offset, DocumentModel2 document, boolean trailing) {
		// As in paint, a non-null document replaces the model.
		if (document != null) {
			model = document;
		}
		Renderer r = rendererAt(offset);
		return trailing ? r.trailingOffsetAt(offset) : r.offsetAt(offset);
	}

	/** @return the bounds of the span with the index */
	public Rectangle getItemBounds(int index) {
		return rendererOf(model.getSpanByIndex(index)).getLaidOutBounds();
	}

	/** @return the number of spans */
	public int getCount() {
		return model.getSpanCount();
	}

	/**
	 * Fills the selection between the offsets start.x and until.x in the
	 * graphics' current colour and mode.
	 */
	public void paintSelectionRange(Graphics g, TableElement table, Point start, Point until) {
		// Only the x of each point is used, as a document offset. The points may come in either
		// order, and an empty range paints nothing.
		int a = Math.min(start.x, until.x);
		int b = Math.max(start.x, until.x);
		if (a == b) {
			return;
		}
		ListableElement[] spans = model.getSpansInRange(a, b - a);
		for (int k = 0; k < spans.length; k++) {
			Object r = spanRenderers.get(spans[k]);
			if (r instanceof ParagraphRenderer) {
				((ParagraphRenderer) r).paintSelection(g, a, b);
			}
		}
	}

	/** Paints selected table cells; see TableSetRenderer. */
	public void paintSelection(Graphics g, TableElement table, ArrayList path) {
	}

	public void addSizeChangeListener(SizeChangeListener listener) {
		listeners.addElement(listener);
	}

	public void removeSizeChangeListener(SizeChangeListener listener) {
		listeners.removeElement(listener);
	}

	/** Lays the whole document out again. */
	public void invalidate() {
		invalidateRenderers();
		// A null edit is enough, since laidOut was just cleared and every block gets laid out.
		updateLayout((EditRecord) null, model);
	}

	public int findCaretIndex(Point location) {
		return findOffset(location, model, false);
	}

	/** @return the blocks of the document, in order */
	public List getChildren() {
		return Arrays.asList(renderers());
	}

	public TableElement getDocument() {
		return null;
	}

	public void refresh() {
		invalidate();
	}

	public void dispose() {
		releaseAll();
	}
}
