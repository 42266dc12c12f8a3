package com.dallator.eop.editor.layout;

import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Lays out and paints one block of the document: a paragraph span, or a
 * whole table (then <code>i</code> is <code>null</code>). Offsets are read
 * live from the span, so a renderer only keeps geometry.
 */
public abstract class Renderer {

	/** the span this renderer shows, <code>null</code> for tables */
	public ListableElement span;

	/** the bounds of the block */
	protected Rectangle bounds = new Rectangle();

	/** whether the whole block has been laid out */
	protected boolean fullyLaidOut;

	/** whether the last layout overflowed the maximum width */
	protected boolean overflows;

	/** the preferred (maximum) width */
	protected int maximumWidth;

	/** the minimum width */
	protected int minimumWidth;

	/** the vertical shift done by the last partial layout */
	protected int j_2;

	/** the origin the block was laid out at */
	protected Point origin = new Point();

	/**
	 * Only dispose() sets this, and nothing here clears it again. isStale() reports it.
	 */
	private boolean disposed;

	/** @return the start offset */
	public int getStartOffset() {
		// This reads the span on every call, so the offset follows edits to the document. It needs
		// a span, so a renderer whose span is null must override it.
		return span.getStartOffset();
	}

	/** @return the end offset (exclusive) */
	public int getEndOffset() {
		return span.getEndOffset();
	}

	/** @return the offset where the content starts */
	public int getContentStartOffset() {
		// By default the content starts at the block's own start offset.
		return getStartOffset();
	}

	/** Sets the start offset; paragraphs read it from their span. */
	public void setStartOffset(int start) {
	}

	/** @return the top of the block */
	public int getTop() {
		return bounds.y;
	}

	/** @return the bottom of the block */
	public int getBottom() {
		return bounds.y + bounds.height;
	}

	/** @return a copy of the laid out bounds */
	public Rectangle getLaidOutBounds() {
		// This returns a copy, so a caller that changes the rectangle cannot move the block.
		return new Rectangle(bounds);
	}

	/** @return a copy of the full bounds */
	public Rectangle getFullBounds() {
		// Here the full bounds are the same as the laid out bounds, and both are returned as
		// copies.
		return new Rectangle(bounds);
	}

	/** Translates the block. */
	public void translate(int dx, int dy) {
		// Only the bounds move. The origin keeps the point the block was laid out at.
		bounds.translate(dx, dy);
	}

	/** @return the markup of the block */
	public DocumentNode getMarkup() {
		return span.getMarkup();
	}

	/**
	 * Lays out <code>length</code> offsets from <code>start</code> at (x,y)
	 * within <code>width</code>.
	 *
	 * @return the bottom of floats still pending below the block, or -1
	 */
	public abstract int layout(int x, int y, int width, int limit, int maxWidth, int start,
			int length, boolean rtl, BlockRenderer.FloatContext floats, boolean checkOverflow);

	/** Computes the minimum and maximum width of the given range. */
	public abstract void computeMinMaxWidths(int start, int length);

	/** @return the minimum width */
	public int getMinimumWidth() {
		return minimumWidth;
	}

	/** @return the maximum width */
	public int getMaximumWidth() {
		return maximumWidth;
	}

	/** @return whether the block has a fixed width */
	public boolean isFixedWidth() {
		return false;
	}

	/** @return whether the renderer has been disposed (is stale) */
	public boolean isStale() {
		return disposed;
	}

	/** @return whether the block floats */
	public boolean isFloating() {
		return false;
	}

	/** Invalidates the layout. */
	public void invalidate() {
		// This only clears the flag. The bounds stay as they are until the next layout.
		fullyLaidOut = false;
	}

	/** Fills the background of the block. */
	public void paintBackground(Graphics graphics, Rectangle area) {
		DocumentNode node = getMarkup();
		// Only HtmlElement markup can give a background colour. Other markup, or no colour, paints
		// nothing.
		Color bg = node instanceof HtmlElement ? ((HtmlElement) node).getBackgroundColor() : null;
		if (bg == null) {
			return;
		}
		// Clipping to the area fills only the part being repainted. An empty intersection draws
		// nothing.
		Rectangle r = getFullBounds().intersection(area);
		if (!r.isEmpty()) {
			graphics.setColor(bg);
			graphics.fillRect(r.x, r.y, r.width, r.height);
		}
	}

	/**
	 * This paints left to right (rtl is false).
	 */
	public void paint(Rectangle area, Graphics graphics, DocumentModel2 doc) {
		paint(area, graphics, doc, false);
	}

	/** Paints the block. */
	public abstract void paint(Rectangle area, Graphics graphics, DocumentModel2 doc, boolean rtl);

	/** @return the offset at the point, leading side; -1 if none */
	public abstract int offsetAt(Point pos);

	/** @return the offset at the point, trailing side; -1 if none */
	public abstract int trailingOffsetAt(Point pos);

	/** @return the table cell at the point, <code>null</code> outside tables */
	public CellPosition d(Point pos) {
		// By default there is no cell at any point.
		return null;
	}

	/**
	 * @return whether a list marker is painted before <code>current</code>:
	 * it is the first block of its list item
	 */
	public boolean startsListItem(ListableElement previous, ListableElement current) {
		HtmlElement item = listItem(current);
		// A marker is painted when current is inside an li and previous is null or inside a
		// different li. For two paragraphs in one li, only the first gets it.
		return item != null && (previous == null || listItem(previous) != item);
	}

	/**
	 * This gives the nearest li at or above the markup. It is null for a null element or for
	 * markup that is not an HtmlElement.
	 */
	static HtmlElement listItem(ListableElement e) {
		DocumentNode node = e == null ? null : e.getMarkup();
		return node instanceof HtmlElement ? ((HtmlElement) node).findSelfOrAncestor("li") : null;
	}

	/** Disposes the renderer. */
	public void dispose() {
		// Only the flag is set. The geometry is kept.
		disposed = true;
	}
}
