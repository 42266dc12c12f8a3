/*
 * Lays out, hit-tests and paints HTML tables inside the editor's block layout. TableSetRenderer
 * extends BlockRenderer so that the spans of a table in the main flow are served by one
 * TableRenderer per TableElement, kept in tableRenderers, while tables nested in cells get
 * TableRenderers kept in floatingTableRenderers. A TableRenderer owns RowRenderers in table order,
 * each owning CellRenderers in offset order, and a cell stacks its child renderers vertically with
 * a FloatContext of its own built on the page floats. Layout collects cell minimum and maximum
 * widths, lets ColumnWidthCalculator turn them into columnWidths, places rows top to bottom
 * through computeRowTop and then corrects the heights of row-spanning cells. Table edits are
 * rewritten into plain EditRecords covering the table before the base class lays them out.
 */
package com.dallator.eop.editor.layout;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.document.ParagraphSequence;
import com.dallator.eop.editor.document.TableEdit;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.CssUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Block renderer that lays out tables by their rows and cells instead of as
 * plain blocks.
 */
public class TableSetRenderer extends BlockRenderer {

	/**
	 * Maps each TableElement of the main flow to its TableRenderer. renderersOf fills it lazily
	 * and drops entries whose table reports isRemoved; clearRenderers empties it.
	 */
	protected Map tableRenderers = null;

	/**
	 * Renderers of tables that sit inside table cells, keyed by TableElement.
	 * CellRenderer.getChildRenderer creates them, and syncChildren and CellRenderer.dispose remove
	 * them; TableRenderer.layout skips its cell width pass for a table found here, and
	 * getTableRenderer falls back to this map.
	 */
	protected Map floatingTableRenderers = null;

	/**
	 * Table whose border findTableBorderAt hit last; null when the last probe hit no border.
	 * getColumnDragInfo reads its drag data from it.
	 */
	private TableRenderer selectedTable = null;

	/**
	 * Innermost table found under the pointer by CellRenderer.findChildAt during the current hit
	 * test. rendererAt, updateLayout and clearLastHit reset it to null, and getCurrentTable
	 * reports its table.
	 */
	private TableRenderer lastHitTable = null;

	/**
	 * When set, table and cell edges whose border width is zero are drawn as dashed lines so the
	 * grid stays visible while editing; borders that have a width are unaffected.
	 */
	private boolean showGrid = true;

	/**
	 * Width kinds returned by widthType: no width attribute, a width without a percent sign, and a
	 * width containing one.
	 */
	static final int WIDTH_AUTO = 0;

	static final int WIDTH_FIXED = 1;

	static final int WIDTH_PERCENT = 2;

	/** @return the number in the attribute of the cell (a width: pixels, or percent), or dflt */
	static int attribute(TableElement.CellElement cell, String key, int dflt) {
		// Any exception thrown while reading or parsing, for example a cell without markup or a
		// missing or unparsable attribute, falls back to dflt, so callers get the default rather
		// than an exception.
		try {
			return CssUtils.parseLength(cell.getMarkup().getAttributes().getAttribute(key), 100);
		} catch (Exception e) {
			return dflt;
		}
	}

	/** @return the width attribute of the cell: pixels, or percent; 0 if none */
	static int declaredWidth(TableElement.CellElement cell) {
		return attribute(cell, "width", 0);
	}

	/** @return WIDTH_AUTO, WIDTH_FIXED or WIDTH_PERCENT by the width attribute of the cell */
	static int widthType(TableElement.CellElement cell) {
		// A null markup counts as no attribute. Any value containing '%' is a percentage and any
		// other present value is fixed, even one that does not parse; declaredWidth then yields 0
		// for it.
		String width = cell.getMarkup() == null ? null : cell.getMarkup().getAttributes().getAttribute("width");
		return width == null ? WIDTH_AUTO : width.indexOf('%') != -1 ? WIDTH_PERCENT : WIDTH_FIXED;
	}

	/** @return the rowspan attribute of the cell, 1 if none */
	static int rowSpan(TableElement.CellElement cell) {
		// The clamp turns 0, negative or unparsable spans into 1, so callers can use the value as
		// a count of rows that includes the cell's own row.
		return Math.max(1, attribute(cell, "rowspan", 1));
	}

	/** @return the colspan attribute of the cell, 1 if none */
	static int colSpan(TableElement.CellElement cell) {
		// Clamped like rowSpan: a colspan of 0 or an unparsable value gives 1.
		return Math.max(1, attribute(cell, "colspan", 1));
	}

	/** @return whether the row has a cell of its own that spans no rows below (it gives the row its height) */
	static boolean singleRow(TableElement.RowElement row) {
		for (int i = 0; i < row.cells.size(); i++) {
			// Kind 0 marks the cells that have renderers of their own (RowRenderer.getCellRenderer
			// returns null for other kinds); one such cell with rowspan 1 is what lets the row be
			// placed directly below the row before it in computeRowTop.
			if (row.getCell(i).getKind() == 0 && rowSpan(row.getCell(i)) == 1) {
				return true;
			}
		}
		return false;
	}

	/** @return whether a cell of the row spans rows, or a cell above spans into it */
	static boolean spansRows(TableElement.RowElement row) {
		for (int i = 0; i < row.cells.size(); i++) {
			// getOwner names the column (x) and row (y) of the cell owning this position; the
			// rowspan is read from that owning cell, so a row counts when it holds a spanning cell
			// and when it is covered by one from above.
			Point p = row.getCell(i).getOwner();
			if (rowSpan(row.getTableElement().getRow(p.y).getCell(p.x)) > 1) {
				return true;
			}
		}
		return false;
	}

	/** @return the index of the row in the table, -1 if it is gone */
	static int indexOfRow(TableElement table, TableElement.RowElement row) {
		// Rows are compared by identity; the -1 result is how getRows and getRowRenderer notice
		// that a row element has left the table.
		for (int i = 0; i < table.getRowCount(); i++) {
			if (table.getRow(i) == row) {
				return i;
			}
		}
		return -1;
	}

	public TableSetRenderer() {
		// Passes null document and settings to BlockRenderer; both maps are still created by the
		// two-argument constructor.
		this(null, null);
	}

	public TableSetRenderer(DocumentModel2 doc, EditorSettings settings) {
		super(doc, settings);

		// Both maps start empty; renderers are added lazily as spans and cells are first rendered.
		tableRenderers = new HashMap();
		floatingTableRenderers = new HashMap();
	}

	protected int computeTop(Renderer renderer) {
		ListableElement element;
		// A TableRenderer has no span of its own, so the span at the table's start offset is used
		// to find the element before it.
		if (renderer instanceof TableRenderer) {
			element = model.spanAt(renderer.getStartOffset());
		} else {
			element = renderer.span;
		}

		int y;
		// The first span of the document starts at the body's top margin; any other element starts
		// at the bottom of the renderer before it, which is the whole table's renderer when the
		// previous span lies in a table.
		if (element == model.spanAt(model.getStart())) {
			y = ((HtmlElement2) model.getDomDocument().getBody()).getMarginTop();
		} else {
			ListableElement prevElement = previous(element);
			Renderer prevRenderer;
			if (model.hasTableAt(prevElement.getStartOffset())) {
				prevRenderer = (Renderer) tableRenderers.get(model.getTableAt(prevElement.getStartOffset()));
			} else {
				prevRenderer = (Renderer) spanRenderers.get(prevElement);
			}
			y = prevRenderer.getBottom();
		}

		// The table's own top margin is asked for with the flag set to true, a span's with false;
		// either is added to the bottom found above.
		if (renderer instanceof TableRenderer) {
			y = y
					+ ((HtmlElement2) ((TableRenderer) renderer).table.getMarkup()).getMarginTop((HtmlDocument) model, renderer.span,
							true);
		} else {
			y = y
					+ ((HtmlElement2) renderer.span.getMarkup()).getMarginTop((HtmlDocument) model, renderer.span,
							false);
		}

		// Negative margins can pull y above the page; it is clamped so layout does not start above
		// 0.
		if (y < 0) {
			y = 0;
		}
		return y;
	}

	public Renderer rendererAt(Point point) {
		// A new hit test starts without a remembered nested table; CellRenderer.findChildAt sets
		// one again if the point falls into a cell.
		this.lastHitTable = null;
		// Points at or above the top edge map to the first span's renderer, which is the table
		// renderer when the document opens with a table.
		if (point.y <= 0) {
			return rendererOf(model.spanAt(model.getStart()));
		}
		// Tables are checked first, by their vertical band only; x plays no part, and HashMap
		// order decides which table wins if bands overlap.
		Iterator it = tableRenderers.values().iterator();
		while (it.hasNext()) {
			TableRenderer tblRenderer = (TableRenderer) it.next();
			if (point.y >= tblRenderer.getTop()
					&& point.y < tblRenderer.getBottom()) {
				return tblRenderer;
			}
		}

		// The remaining renderers are searched in document order, skipping tables already ruled
		// out above.
		Renderer[] rdrs = renderersOf(model.getSpansInRange(model.getStart(), model.getLength()));
		int i;
		for (i = 0; i < rdrs.length; i++) {
			if (rdrs[i] instanceof TableRenderer) {
				continue;
			}
			if (point.y >= rdrs[i].getTop()
					&& point.y < rdrs[i].getBottom()) {
				break;
			}
		}

		// No band matched, so the point lies below the content and the last renderer is returned.
		if (i == rdrs.length) {
			i = rdrs.length - 1;
		}

		return rdrs[i];
	}

	protected Renderer rendererOf(ListableElement element) {
		// Any span inside a table resolves to the table's renderer, so callers get the table
		// rather than a row span's renderer.
		if (model.hasTableAt(element.getStartOffset())) {
			return (Renderer) tableRenderers.get(model.getTableAt(element.getStartOffset()));
		}
		return super.rendererOf(element);
	}

	protected Renderer c(Renderer rdr) {
		// For a table the following renderer is the one for the span found at the table's end
		// offset, which may be another table's renderer; null is returned when the model has no
		// span there.
		if (rdr instanceof TableRenderer) {
			ListableElement pe = model.spanAt(((TableRenderer) rdr).getEndOffset());
			if (pe != null) {
				return rendererOf(pe);
			}
			return null;
		}
		return super.c(rdr);
	}

	protected Renderer previousRenderer(Renderer rdr) {
		// The span found one offset before the table's start gives the renderer in front of the
		// table; null comes back when the model has no span there.
		if (rdr instanceof TableRenderer) {
			ListableElement pe = model.spanAt(((TableRenderer) rdr).getStartOffset() - 1);
			if (pe != null) {
				return rendererOf(pe);
			}
			return null;
		}
		return super.previousRenderer(rdr);
	}

	protected Renderer[] renderersOf(ListableElement[] elements) {
		// BlockRenderer supplies one renderer per element; runs of renderers whose spans start
		// inside the same table are then collapsed into that table's single TableRenderer.
		// Example: spans at 0, 10, 20, 30 and 40 with a table covering [10, 40) give [span 0,
		// table, span 40].
		Renderer[] r = super.renderersOf(elements);
		Vector resultRenderers = new Vector();

		for (int i = 0; i < r.length; i++) {
			Renderer rdr = r[i];

			TableElement tbl = model.getTableAt(rdr.span.getStartOffset());
			if (tbl != null) {
				// this element is part of a table
				TableRenderer tblRenderer = (TableRenderer) tableRenderers
						.get(tbl);
				// Created on first sight of the table and reused afterwards, so row and cell
				// layout survive between calls.
				if (tblRenderer == null) {
					tblRenderer = new TableRenderer(tbl);
					tableRenderers.put(tbl, tblRenderer);
				}

				int start = tbl.getStart();// start offset of the table
				int end = tbl.getEnd();// end of the table

				// skip the rest of the elements that form the table rows
				i++;
				// The loop advances past each following renderer whose span starts inside [start,
				// end); on the first one outside, i steps back so the outer loop's increment lands
				// on that renderer next.
				for (; i < r.length; i++) {
					int off = r[i].span.getStartOffset();
					if (off < start || off >= end) {
						i--;
						break;
					}
				}
				rdr = tblRenderer;// replace the renderer with the table renderer
			}

			resultRenderers.addElement(rdr);
		}

		// cleanup the rest of the unused TableRenderer objects
		Iterator it = tableRenderers.values().iterator();
		// Tables removed from the model are dropped here: the renderer leaves the map, is passed
		// to v.removeFloat when isFloating is true, and dispose releases its rows and cells.
		while (it.hasNext()) {
			TableRenderer tblRenderer = (TableRenderer) it.next();
			if (tblRenderer.table.isRemoved()) {
				it.remove();
				if (tblRenderer.isFloating()) {
					v.removeFloat(tblRenderer);
				}
				tblRenderer.dispose();
			}
		}

		Renderer[] renderers = new Renderer[resultRenderers.size()];
		resultRenderers.copyInto(renderers);
		return renderers;
	}

	protected void e(Renderer renderer) {
		// Shifts everything after a renderer that has just been laid out. For a table the
		// following spans start at the table's end offset and the span there is the element after
		// which floats move; for a span renderer they start at its own end.
		ListableElement[] es;
		ListableElement lastAffectedElement;
		if (renderer instanceof TableRenderer) {
			es = model.getSpansInRange(renderer.getEndOffset(),
					model.getLength() - (renderer.getEndOffset()));
			lastAffectedElement = model.spanAt(renderer.getEndOffset());
		} else {
			es = model.getSpansInRange(renderer.span.getEndOffset(),
					model.getLength() - (renderer.span.getEndOffset()));
			lastAffectedElement = renderer.span;
		}

		if (es == null || es.length == 0) {
			return;
		}

		Renderer[] r = renderersOf(es);

		// deltaY is the gap between the laid-out renderer's bottom and the current top of the
		// first following renderer. Example: bottom 120 and next top 100 give deltaY 20, and all
		// following renderers move down 20.
		int deltaY = renderer.getBottom() - r[0].getTop();
		for (int i = 0; i < r.length; i++) {
			// Each following renderer's start offset is set to the end offset of the one before
			// it, so offsets are chained forward even when deltaY is 0.
			int yStart = renderer.getEndOffset();
			renderer = r[i];
			renderer.setStartOffset(yStart);

			if (deltaY != 0) {
				renderer.translate(0, deltaY);
				// Floats recorded in the table's cell FloatContexts are moved by the same amount
				// as the table.
				if (renderer instanceof TableRenderer) {
					((TableRenderer) renderer).moveFloatsAfter(lastAffectedElement, deltaY);
				}
			}
		}

		// Page-level floats after the changed element are moved once, after all renderers have
		// been translated.
		if (deltaY != 0) {
			pageFloats.moveFloatsAfter(lastAffectedElement, deltaY);
		}
	}

	/**
	 * Forgets the renderers of the spans that start in the range, which a
	 * table edit put in or took out: its spans get new renderers, laid out
	 * anew in the cells they now belong to.
	 */
	protected void dropRenderers(int start, int length) {
		Iterator it = spanRenderers.values().iterator();
		while (it.hasNext()) {
			Renderer r = (Renderer) it.next();
			// Only renderers whose start offset falls in [start, start + length) are dropped; one
			// starting before the range is kept even if it reaches into it. Example: start 50 and
			// length 10 drop renderers starting at 50 through 59. They also leave laidOut before
			// dispose.
			if (r.getStartOffset() >= start && r.getStartOffset() < start + length) {
				it.remove();
				laidOut.remove(r);
				r.dispose();
			}
		}
	}

	public synchronized void updateLayout(EditRecord edit, DocumentModel2 doc) {
		// Rewrites a table edit, chosen by the value of d(), into one BlockRenderer.updateLayout
		// can handle. Branches drop the renderers of affected cells where needed, then either
		// point the edit itself at the whole table with EditRecord.DELETE as parent, or build
		// newEdit from the table start.
		lastHitTable = null;
		EditRecord previous = null;
		EditRecord newEdit = null;
		// The parent is saved because several branches overwrite it; it is put back after the base
		// layout when it was not null.
		if (edit != null) {
			previous = edit.getParent();
		}
		if (edit instanceof TableEdit) {
			// The cells listed by i() lose their renderers before the table is relaid. Example: a
			// cell over [120, 135) drops renderers starting at 120 through 134.
			if (((TableEdit) edit).d() == TableEdit.q) {
				TableElement.CellElement[] deletedCells = ((TableEdit) edit)
						.i();
				for (int i = 0; i < deletedCells.length; i++) {
					dropRenderers(deletedCells[i].getStart(),
							deletedCells[i].getEnd()
									- deletedCells[i].getStart());
				}

				edit.setParent(EditRecord.DELETE);
				TableElement tbl = ((TableEdit) edit).h();
				// The edit is widened to the whole table with EditRecord.DELETE as parent, so the
				// base class lays the table out from its first offset.
				edit.setStart(tbl.getStart());
				edit.setCount(tbl.getLength());
				edit.setParent(EditRecord.DELETE);
			} else if (((TableEdit) edit).d() == TableEdit.y) {
				edit.setParent(EditRecord.FORMAT);
			} else if (((TableEdit) edit).d() == TableEdit.s) {
				dropRenderers(edit.getStart(), edit.getCount());
				// position is the offset just before the edit, or the document start when the edit
				// begins there, so the span in front of the inserted material can be found.
				int position = doc.getStart() == edit.getStart() ? doc.getStart()
						: (edit.getStart() - 1);
				TableElement tbl = ((TableEdit) edit).h();
				// When the table ends exactly where the edit starts, the changed list is the span
				// at position followed by the edit's own elements, and newEdit covers the table
				// plus one offset. Example: a table at 100 with length 40 gives start 100 and
				// count 41.
				if (tbl != null && tbl.getEnd() == edit.getStart()) {
					// a new row is being created at the end of the table
					ListableElement[] changed = new ListableElement[edit.getElements().length + 1];
					changed[0] = doc.spanAt(position);
					for (int i = 0; i < edit.getElements().length; i++) {
						changed[i + 1] = edit.getElements()[i];
					}
					newEdit = new EditRecord(tbl.getStart(), (tbl.getLength() + 1),
							changed, EditRecord.DELETE);
				} else {
					edit.setStart(tbl.getStart());
					edit.setCount(tbl.getLength());
					edit.setParent(EditRecord.DELETE);
				}
			} else if (((TableEdit) edit).d() == TableEdit.t) {
				// getPoints carries ranges here, x being a start offset and y a length as
				// dropRenderers reads them; they are walked from last to first.
				Point[] points = edit.getPoints();
				for (int i = points.length - 1; i >= 0; i--) {
					dropRenderers(points[i].x, points[i].y);
				}
				TableElement tbl = ((TableEdit) edit).h();
				ListableElement[] changed = edit.getElements();
				// When the edit lies inside the table but not at its end, the span at the table's
				// end offset joins the changed elements so the block after the table is relaid as
				// well.
				if (tbl != null && tbl.isInside(edit.getStart())
						&& tbl.getEnd() != edit.getStart()) {
					changed = new ListableElement[edit.getElements().length + 1];
					for (int i = 0; i < edit.getElements().length; i++) {
						changed[i] = edit.getElements()[i];
					}
					changed[changed.length - 1] = doc.spanAt(tbl.getEnd());
				}
				// Without a table from h(), the table is looked up one offset before the edit;
				// newEdit below reads its start and length, so the lookup has to find one.
				if (tbl == null) {
					tbl = doc.findTable(edit.getStart() - 1);
				}

				newEdit = new EditRecord(tbl.getStart(),
						(tbl.getLength() + 1), changed, EditRecord.DELETE);
			} else if ((((TableEdit) edit).d() == TableEdit.z)
					|| (((TableEdit) edit).d() == TableEdit.ab)) {
				// Apply the actual edit on the renderers
				if (((TableEdit) edit).getPoints() != null) {
					// The ranges from getPoints and then the edit's own range are dropped only
					// when points were supplied; either way newEdit covers the table plus one
					// offset.
					Point[] points = edit.getPoints();
					for (int i = points.length - 1; i >= 0; i--) {
						dropRenderers(points[i].x, points[i].y);
					}
					dropRenderers(edit.getStart(), edit.getCount());
				}
				TableElement tbl = ((TableEdit) edit).h();
				newEdit = new EditRecord(tbl.getStart(),
						(tbl.getLength() + 1), edit.getElements(), EditRecord.DELETE);
			} else if ((((TableEdit) edit).d() == TableEdit.u)
					|| (((TableEdit) edit).d() == TableEdit.bb)) {
				// No renderers are dropped for these kinds; the table is relaid with the edit's
				// elements.
				TableElement tbl = ((TableEdit) edit).h();
				newEdit = new EditRecord(tbl.getStart(),
						(tbl.getLength() + 1), edit.getElements(), EditRecord.DELETE);
			} else if (((TableEdit) edit).d() == TableEdit.x) {
				// The edit range is dropped and newEdit covers exactly the table length, without
				// the extra offset the branches above add.
				dropRenderers(edit.getStart(), edit.getCount());
				TableElement tbl = ((TableEdit) edit).h();
				newEdit = new EditRecord(tbl.getStart(), (tbl.getLength()),
						edit.getElements(), EditRecord.DELETE);
			} else if (((TableEdit) edit).d() == TableEdit.w) {
				TableElement.CellElement[] deletedCells = ((TableEdit) edit)
						.i();
				for (int i = 0; i < deletedCells.length; i++) {
					dropRenderers(deletedCells[i].getStart(),
							deletedCells[i].getEnd()
									- deletedCells[i].getStart());
				}

				TableElement tbl = ((TableEdit) edit).h();
				newEdit = new EditRecord(tbl.getStart(), (tbl.getLength()),
						edit.getElements(), EditRecord.DELETE);
			}
		}

		// The base class gets either the newly built record or the original edit, possibly with a
		// rewritten start, count or parent.
		if (newEdit != null) {
			super.updateLayout(newEdit, doc);
		} else {
			super.updateLayout(edit, doc);
		}
		if (previous != null) {
			edit.setParent(previous);
		}
	}

	public synchronized void updateLayoutAndPaint(Rectangle bounds, EditRecord edit,
			Graphics g2d, DocumentModel2 doc) {
		// Rewrites table edits for the combined layout-and-paint path. The records built here are
		// narrower than in updateLayout, mostly spanning from the span at the edit start to the
		// end of the last changed span, and no renderers are dropped.
		EditRecord previous = null;
		EditRecord newEdit = null;
		if (edit != null) {
			previous = edit.getParent();
		}
		if (edit instanceof TableEdit) {
			if ((((TableEdit) edit).d() == TableEdit.q)
					|| (((TableEdit) edit).d() == TableEdit.y)) {
				edit.setParent(EditRecord.FORMAT);
			} else if (((TableEdit) edit).d() == TableEdit.s) {
				int position = doc.getStart() == edit.getStart() ? doc.getStart()
						: (edit.getStart() - 1);
				TableElement tbl = ((TableEdit) edit).h();
				// For a new row at the table end the record runs from the span before the edit to
				// the end of the first inserted element; otherwise the edit only gets
				// EditRecord.PLAIN as parent.
				if (tbl != null && tbl.getEnd() == edit.getStart()) {
					// a new row is being created at the end of the table
					ListableElement[] changed = new ListableElement[2];
					changed[0] = doc.spanAt(position);
					changed[1] = edit.getElements()[0];
					newEdit = new EditRecord(changed[0].getStartOffset(),
							changed[1].getEndOffset() - changed[0].getStartOffset(), changed,
							EditRecord.DELETE);
				} else {
					edit.setParent(EditRecord.PLAIN);
				}
			} else if (((TableEdit) edit).d() == TableEdit.t) {
				TableElement tbl = ((TableEdit) edit).h();
				ListableElement[] changed;
				ListableElement[] oldEls = edit.getElements();
				// When the edit starts inside the table or its last old element still holds
				// characters, the last span inside the table and the span at the table end form
				// the changed list; otherwise only the span at the edit start does.
				if (tbl != null
						&& (tbl.isInside(edit.getStart()) || oldEls[oldEls.length - 1].getCharCount() != 0)) {
					changed = new ListableElement[2];
					changed[0] = doc.spanAt(tbl.getEnd() - 1);
					changed[1] = doc.spanAt(tbl.getEnd());
				} else {
					changed = new ListableElement[1];
					changed[0] = doc.spanAt(edit.getStart());
				}

				newEdit = new EditRecord(edit.getStart(), edit.getStart() + 1, changed,
						EditRecord.DELETE);
			} else if ((((TableEdit) edit).d() == TableEdit.w)
					|| (((TableEdit) edit).d() == TableEdit.x)) {
				edit.setParent(EditRecord.DELETE);
			} else if ((((TableEdit) edit).d() == TableEdit.u)
					|| (((TableEdit) edit).d() == TableEdit.bb)) {
				// The record runs from the start of the span at the edit start to the end of the
				// span at the edit's last offset. Example: edit start 200 and count 30 take the
				// spans at 200 and 229.
				ListableElement[] changed = new ListableElement[2];
				changed[0] = doc.spanAt(edit.getStart());
				changed[1] = doc.spanAt((edit.getStart() + edit.getCount() - 1));
				newEdit = new EditRecord(changed[0].getStartOffset(),
						changed[1].getEndOffset()
								- changed[0].getStartOffset(), changed,
						EditRecord.DELETE);
			} else if ((((TableEdit) edit).d() == TableEdit.z)
					|| (((TableEdit) edit).d() == TableEdit.ab)) {
				ListableElement[] els = edit.getElements();
				ListableElement last = doc.spanAt(((TableEdit) edit).h()
						.getEnd());
				ListableElement[] changed;
				// When the edit's last element is the span right after the table, it joins as a
				// third entry and the record's end moves to that span's end.
				if (els[els.length - 1] == last) {
					changed = new ListableElement[3];
					changed[2] = last;
				} else {
					changed = new ListableElement[2];
				}
				changed[0] = doc.spanAt(edit.getStart());
				changed[1] = doc.spanAt((edit.getStart() + edit.getCount() - 1));
				newEdit = new EditRecord(changed[0].getStartOffset(),
						changed[changed.length - 1].getEndOffset()
								- changed[0].getStartOffset(), changed,
						EditRecord.DELETE);
			}
		}

		if (newEdit != null) {
			super.updateLayoutAndPaint(bounds, newEdit, g2d, doc);
		} else {
			super.updateLayoutAndPaint(bounds, edit, g2d, doc);
		}
		if (previous != null) {
			edit.setParent(previous);
		}
	}

	protected Rectangle b(Renderer[] r) {
		// Combines the laid-out bounds of a non-empty array: x becomes the smallest x seen, width
		// is stretched whenever a right edge lies further right than the current one, and height
		// reaches the lowest bottom. y stays that of the first renderer, so the first should be
		// the topmost.
		Rectangle r0 = r[0].getLaidOutBounds();
		int bottom = r0.y + r0.height;
		for (int i = 1; i < r.length; i++) {
			Rectangle rx = r[i].getLaidOutBounds();
			r0.x = r0.x > rx.x ? rx.x : r0.x;
			r0.width = r0.x + r0.width < (rx.x + rx.width) ? ((rx.x + rx.width) - r0.x)
					: r0.width;
			bottom = bottom < (rx.y + rx.height) ? (rx.y + rx.height) : bottom;
		}
		r0.height = bottom - r0.y;
		return r0;
	}

	protected void invalidateRenderers() {
		// Table renderers live in tableRenderers, so they are invalidated here after the base
		// class's renderers.
		super.invalidateRenderers();
		Iterator it = tableRenderers.values().iterator();
		while (it.hasNext()) {
			TableRenderer r = ((TableRenderer) it.next());
			r.invalidate();
		}
	}

	protected void clearRenderers() {
		// Rows of main-flow tables are cleared before both maps are emptied and the base class
		// clears its own renderers.
		Iterator it = tableRenderers.values().iterator();
		while (it.hasNext()) {
			TableRenderer r = (TableRenderer) it.next();
			r.clearRows();
		}
		tableRenderers.clear();
		floatingTableRenderers.clear();
		super.clearRenderers();
	}

	public List getColumnDragInfo() {
		// Null unless findTableBorderAt last hit a table border.
		if (selectedTable == null)
			return null;

		return selectedTable.getColumnDragInfo();
	}

	public void paintSelection(Graphics g, TableElement tbl, ArrayList cells) {
		// Floating tables are found too; a table without a renderer paints nothing.
		TableRenderer r = getTableRenderer(tbl);
		if (r == null) {
			return;
		}
		r.paintSelectionCells(g, cells);
	}

	TableRenderer getTableRenderer(TableElement tbl) {
		TableRenderer r = ((TableRenderer) tableRenderers.get(tbl));
		if (r == null) {
			r = ((TableRenderer) floatingTableRenderers.get(tbl));
		}
		return r;
	}

	/**
	 * Returns the kind of table border under the point, or -1 if there is
	 * none; remembers the table that was hit.
	 */
	public int findTableBorderAt(Point p) {
		// Main-flow tables are probed before nested ones; only a table whose vertical band
		// contains the point is passed to findBorderAt, and the first hit becomes selectedTable.
		Iterator it = tableRenderers.values().iterator();
		while (it.hasNext()) {
			TableRenderer tblRenderer = ((TableRenderer) it.next());
			if (p.y >= tblRenderer.getTop()
					&& p.y < tblRenderer.getBottom()) {

				int offs = tblRenderer.findBorderAt(p);
				if (offs != -1) {
					selectedTable = tblRenderer;
					return offs;
				}
			}
		}

		it = floatingTableRenderers.values().iterator();
		while (it.hasNext()) {
			TableRenderer tblRenderer = ((TableRenderer) it.next());
			if (p.y >= tblRenderer.getTop()
					&& p.y < tblRenderer.getBottom()) {
				int offs = tblRenderer.findBorderAt(p);
				if (offs != -1) {
					selectedTable = tblRenderer;
					return offs;
				}
			}
		}

		// A miss clears selectedTable, so a later getColumnDragInfo returns null.
		selectedTable = null;
		return -1;
	}

	public void setShowGrid(boolean flag) {
		showGrid = flag;
	}

	public boolean getShowGrid() {
		return showGrid;
	}

	public TableElement getCurrentTable() {
		if (lastHitTable != null) {
			return lastHitTable.table;
		}
		return null;
	}

	public void clearLastHit() {
		lastHitTable = null;
	}

	/**
	 * Renderer for a table in a document. A table renderer knows about the row
	 * elements that belong to this table.
	 */
	protected class TableRenderer extends Renderer {

		private final int padding = 10;
		/**
		 * The table this renderer lays out, and its key in tableRenderers or
		 * floatingTableRenderers.
		 */
		protected TableElement table = null;

		/**
		 * RowRenderers kept in the table's row order; getRowRenderer inserts new ones at the row's
		 * index and getRows removes those whose row left the table.
		 */
		protected List rows = null;

		/**
		 * Width produced by the last computeWidth call; -1 until then.
		 */
		int computedWidth = -1;
		/**
		 * Cache for isFixedWidth; layout sets needsWidthCheck again so the answer is recomputed
		 * after each layout.
		 */
		private boolean needsWidthCheck = true;
		private boolean allColumnsFixed = false;

		/**
		 * Per column, whether the last width computation changed it; RowRenderer.layout relays a
		 * cell outside the edited range only when one of its columns is flagged.
		 */
		boolean columnChanged[] = null;

		/**
		 * Content width of each column in pixels, without cell spacing or borders; computeColumns
		 * replaces it with a new array on each run, and it is null before the first layout.
		 */
		int columnWidths[] = null;

		int previousColumnWidths[] = null;
		Vector renderCache = null;

		Vector pendingRows = null;

		protected ColumnWidthCalculator columnCalculator = new ColumnWidthCalculator();

		int left; // x value from where this table is rendered
		/**
		 * Width of the free area found among floats at the last layout.
		 */
		int availableWidth;

		/**
		 * Width passed to the last layout call; computeAvailableWidth measures from it.
		 */
		int containerWidth;
		/**
		 * Caption state: the caption child's text, its wrapped lines in an array whose unused
		 * entries are null, their size, and the top-left point they are drawn from.
		 */
		String captionText = null;
		Dimension captionSize = new Dimension(0, 0);
		String captionLines[] = null;
		Point captionOrigin = null;

		int firstRow = -1; // index of the first row rendered during the last layout
		int lastRow = -1; // index of the last row rendered during the last layout

		/**
		 * Column whose right-hand separator findBorderAt last hit, -1 when none; dragStartX holds
		 * the x of that hit.
		 */
		int selectedColumn = -1;

		int dragStartX = 0;

		public TableRenderer(TableElement tbl) {
			super();
			table = tbl;
			rows = new ArrayList();
		}

		public DocumentNode getMarkup() {
			return ((HtmlElement2) table.getMarkup());
		}

		public HtmlConstants.TextAlignment getAlignment() {
			return ((HtmlElement2) table.getMarkup()).getTextAlign();
		}

		public int computeWidth(int width) {
			// A width attribute is resolved by CssUtils.parseLength against the given width;
			// without one the table takes the whole width. The result is also stored in
			// computedWidth.
			String widthAttr = table.getAttribute("width");
			if (widthAttr != null) {
				computedWidth = CssUtils.parseLength(widthAttr, width);
			} else {
				computedWidth = width;
			}

			return computedWidth;
		}

		public int getContentWidth() {
			// Sum of the columns plus one cell spacing before each column and after the last, plus
			// the border on both sides. Example: widths 100, 100 and 100, spacing 2 and border 1
			// give 300 + 8 + 2 = 310.
			int w = 0;
			for (int i = 0; i < columnWidths.length; i++) {
				w += columnWidths[i];
			}

			int offsBtwCells = table.getCellSpacing();
			return w + (table.getColumnCount() + 1) * offsBtwCells + table.getBorderWidth() + table.getBorderWidth();
		}

		int computeAvailableWidth() {
			// The container width minus the table's horizontal margins goes through computeWidth,
			// so a width attribute applies to what is left.
			computeWidth(containerWidth - ((HtmlElement2) table.getMarkup()).getMarginLeft()
					- ((HtmlElement2) table.getMarkup()).getMarginRight());
			return computedWidth;
		}

		public int g() {
			// Laid-out width plus both horizontal margins: the space the table takes in its
			// container.
			return bounds.width
					+ ((HtmlElement2) table.getMarkup()).getMarginLeft()
					+ ((HtmlElement2) table.getMarkup()).getMarginRight();
		}

		/**
		 * @return the x position of the given column
		 */
		public int getColumnX(int tableX, int column) {
			int itemPad = table.getCellSpacing();
			// The first column starts after the table border and one spacing; each earlier column
			// adds its width and another spacing. Example: tableX 0, spacing 2, border 1 and
			// widths 100 and 80 put column 2 at 3 + 102 + 82 = 187.
			int x = tableX + itemPad + table.getBorderWidth();
			for (int i = 0; i < column; i++) {
				x = x + itemPad + getColumnWidth(i);
			}
			return x;
		}

		/**
		 * @return the width in pixels of the given number of columns
		 */
		public int getColumnSpanWidth(int start, int span) {
			// Spanned columns plus the spacings between them, not around them. Example: widths 100
			// and 80 with spacing 2 and span 2 give 182.
			int w = getColumnWidth(start);
			int itemPad = table.getCellSpacing();
			for (int i = 1; i < span; i++) {
				w = w + itemPad + getColumnWidth(start + i);
			}
			return w;
		}

		public int getColumnWidth(int column) {
			// Requires a prior column width computation, since columnWidths is null before the
			// first layout.
			return columnWidths[column];
		}

		public int bb() {
			// Smallest table width: ten pixels per column plus spacings and both borders. Example:
			// 3 columns, spacing 2 and border 1 give 30 + 8 + 2 = 40.
			int itemPad = table.getCellSpacing();
			int numColumns = table.getColumnCount();
			return numColumns * 10 + (numColumns + 1) * itemPad + table.getBorderWidth()
					+ table.getBorderWidth();
		}

		public void applyColumnWidth(int width) {
			// Delegates to the calculator, which overwrites columnWidths.
			columnCalculator.compute(width);
		}

		public int getTop() {
			// Derived from the first row: its top minus the spacing and border above it, minus the
			// caption height when the caption is not at the bottom.
			int y = getRowRenderer(table.getRow(0)).getTop()
					- table.getCellSpacing()
					- table.getBorderWidth();

			if (table.getMode() != TableElement.ALIGN_BOTTOM) {
				y = y - captionSize.height;
			}

			// The top margin is taken off only while the result is still above 0; at or above the
			// page top it is left out.
			if (y > 0) {
				y = y
						- ((HtmlElement2) table.getMarkup()).getMarginTop((HtmlDocument) TableSetRenderer.this.model, null, true);
			}
			return y;
		}

		public int db() {
			// Pixels of inner width not used by the columns; negative when the columns are wider
			// than the inner width.
			int length = columnWidths.length;
			int w = 0;
			for (int i = 0; i < length; i++) {
				w += columnWidths[i];
			}
			return getInnerWidth() - w;
		}

		public int getInnerWidth() {
			// computeAvailableWidth updates computedWidth as a side effect; the inner width is
			// that available width minus all spacings and both borders.
			int itemPad = table.getCellSpacing();
			int numColumns = table.getColumnCount();

			return computeAvailableWidth() - ((numColumns + 1) * itemPad)
					- table.getBorderWidth() - table.getBorderWidth();
		}

		public int cb() {
			int itemPad = table.getCellSpacing();
			int numColumns = table.getColumnCount();

			// Computed from availableWidth, the free area found at the last layout, rather than
			// from the container width.
			return availableWidth
					- ((numColumns + 1) * itemPad) - -table.getBorderWidth()
					- table.getBorderWidth();
		}

		public int getBottom() {
			// The bottom comes from the last row's single-row part plus spacing, border and a
			// fixed 10 pixels, then the bottom margin when the markup has one, then the caption
			// height when it sits at the bottom.
			int y = getRowRenderer(table.getRow(table.getRowCount() - 1)).getSingleRowBottom()
					+ table.getCellSpacing()
					+ table.getBorderWidth()
					+ 10;

			Integer bottomMargin = ((HtmlElement2) table.getMarkup()).getMarginBottom((HtmlDocument) TableSetRenderer.this.model,
					null, true);
			if (bottomMargin != null) {
				y += bottomMargin.intValue();
			}

			if (table.getMode() == TableElement.ALIGN_BOTTOM) {
				y = y + captionSize.height;
			}

			return y;
		}

		public Rectangle getFullBounds() {
			return new Rectangle(left, getTop(), getContentWidth(), getBottom() - getTop());
		}

		public Rectangle getLaidOutBounds() {
			// A fully laid-out table reports all of itself; otherwise only rows firstRow to
			// lastRow, ending at the table bottom when lastRow is the last row.
			if (fullyLaidOut) {
				return getFullBounds();
			}
			RowRenderer first = getRow(firstRow);
			Rectangle rectangle = new Rectangle();
			rectangle.x = left;
			rectangle.y = first.getTop();
			rectangle.width = getContentWidth();
			if (lastRow == table.getRowCount() - 1) {
				rectangle.height = getBottom() - rectangle.y;
			} else {
				rectangle.height = getRow(lastRow).getSingleRowBottom() - rectangle.y;
			}
			return rectangle;
		}

		public Rectangle getOuterBounds() {
			// Like getFullBounds but without caption and margins: from the first row's top to the
			// last row's single-row bottom, with spacing, border and the fixed 10 pixels below.
			int y = getRowRenderer(table.getRow(0)).getTop()
					- table.getCellSpacing()
					- table.getBorderWidth();

			int bottom = getRowRenderer(table.getRow(table.getRowCount() - 1)).getSingleRowBottom()
					+ table.getCellSpacing() + table.getBorderWidth() + 10;

			return new Rectangle(left, y, getContentWidth(), bottom - y);
		}

		/**
		 * Returns the lowest bottom of the cells spanning into the given row.
		 */
		public int getSpannedCellsBottom(RowRenderer row) {
			int max = 0;
			// Only covered cells (kind other than 0) in the same column as their owner are
			// considered, so a cell covered sideways by a colspan is skipped; with no such cell
			// the result is just the border spacing.
			for (int i = 0; i < row.rowElement.cells.size(); i++) {
				TableElement.CellElement cell = row.rowElement.getCell(i);
				if (cell.getKind() != 0) {
					Point point = cell.getOwner();
					if (point != null && i == point.x) {
						TableElement.CellElement anchor = table.getRow(point.y).getCell(point.x);
						RowRenderer.CellRenderer cr = getRowRenderer(table.getRow(point.y)).getCellRenderer(anchor);
						max = max > cr.getBottom() ? max : cr.getBottom();
					}
				}
			}
			return max + table.getBorderSpacing();
		}

		public int getStartOffset() {
			return table.getStart();
		}

		public int getEndOffset() {
			return table.getEnd();
		}

		public int getContentStartOffset() {
			// Requires at least one row renderer.
			return getRow(0).getContentStartOffset();
		}

		public void layoutCaption(int x, int y, int width) {
			// The caption width is the width given; the caption child's text content is wrapped,
			// and a missing caption clears the lines and the height.
			captionSize.width = width;
			HtmlElement caption = table.getMarkup().getChildByTag("caption");
			captionText = caption == null ? null : caption.getTextContent();
			if (captionText == null) {
				captionSize.height = 0;
				captionLines = null;
				return;
			}

			if (captionOrigin == null) {
				captionOrigin = new Point(x, y);
			} else {
				captionOrigin.setLocation(x, y);
			}

			// Lines are measured with the table's computed font from the document font cache,
			// through Toolkit font metrics.
			Font captionFont = (Font) TableSetRenderer.this.model.getDomDocument().getFontCache().get(((HtmlElement2) table.getMarkup()).getComputedFont());
			FontMetrics fm = (Toolkit.getDefaultToolkit()).getFontMetrics(captionFont);
			int lineHeight = fm.getHeight();

			int tableWidth = width;

			int widthLine = 0;
			int lineCount = 0;
			int maxLineHeight = 0;
			StringTokenizer tokenizer = new StringTokenizer(captionText);
			StringBuffer str = new StringBuffer();
			captionLines = new String[5];

			boolean doNewTokenize = true;
			boolean isEndLine = true;
			String token = null;

			// Greedy word wrap: each token is measured with a trailing space. isEndLine is true at
			// the start of a line, so a line's first token is accepted even if it alone is wider.
			// Example: width 100 and tokens 40 pixels wide put two on a line; the third reaches
			// 120, closes the line and is retried on the next.
			for (;;) {
				if (doNewTokenize) {
					if (!tokenizer.hasMoreTokens()) {
						break;
					}
					token = tokenizer.nextToken();
				}
				widthLine += fm.stringWidth(token + " ");

				if (widthLine <= tableWidth || isEndLine) {
					str.append(token + " ");
				}
				if (widthLine > tableWidth && !isEndLine) {
					// the token does not fit: close the line and retry it on the next one
					doNewTokenize = false;
					// The line array grows by 5 entries when full; unused entries stay null and
					// end the loop in paintCaption.
					if (captionLines.length == lineCount) {
						String[] newCaptionLines = new String[captionLines.length + 5];
						System.arraycopy(captionLines, 0, newCaptionLines, 0,
								captionLines.length);
						captionLines = newCaptionLines;
					}
					captionLines[lineCount++] = str.toString();
					str.delete(0, str.length());
					widthLine = 0;

					// maxLineHeight counts closed lines only; the last, open line is added once
					// below.
					maxLineHeight += lineHeight;
					isEndLine = true;

				} else {
					isEndLine = false;
					doNewTokenize = true;
				}
			}

			// The open line is stored even when it holds a single token.
			if (str.length() > 0) {
				if (captionLines.length == lineCount) {
					String[] newCaptionLines = new String[captionLines.length + 5];
					System.arraycopy(captionLines, 0, newCaptionLines, 0,
							captionLines.length);
					captionLines = newCaptionLines;
				}
				captionLines[lineCount++] = str.toString();
			}
			// Height is one line per closed line plus one; a caption whose text has no tokens
			// still takes one line height.
			captionSize.height = maxLineHeight + lineHeight;

		}

		private boolean updateColumnFlags(int newWidths[]) {
			// Compares the fresh columnWidths with the previous array and fills columnChanged. A
			// null previous array flags every column, and columns beyond the old length count as
			// changed. Example: old 100, 80 and new 100, 90 flag only column 1 and return true.
			boolean result = false;
			columnChanged = (new boolean[columnWidths.length]);
			if (newWidths != null) {
				for (int i = 0; i < columnWidths.length; i++) {
					if (i >= newWidths.length) {
						columnChanged[i] = true;
						result = true;
					} else if (columnWidths[i] != newWidths[i]) {
						columnChanged[i] = true;
						result = true;
					} else {
						columnChanged[i] = false;
					}
				}
			} else {
				Arrays.fill(columnChanged, true);
				result = true;
			}

			return result;
		}

		public void clearRowSizes() {
			// clearSizes resyncs each cell's child renderers with the document; it does not reset
			// heights.
			Iterator it = rows.iterator();
			while (it.hasNext()) {
				RowRenderer rr = (RowRenderer) it.next();
				rr.clearSizes();
			}
		}

		public int computeRowTop(int initialTop, int rowNo, RowRenderer renderer) {
			int rowTop = initialTop;

			// Row 0 sits below the caption (unless the caption is at the bottom), the table border
			// and one cell spacing.
			if (rowNo == 0) {
				if (table.getMode() != TableElement.ALIGN_BOTTOM) {
					rowTop += captionSize.height;
				}

				return (rowTop + (table.getBorderWidth() + table
						.getCellSpacing()));
			}
			RowRenderer previousRowRender = getRow(rowNo - 1);

			// A row with a single-row cell fixes the next row's top: its single-row bottom plus
			// the spacing. Rows without one are covered by spanning cells, and the next top
			// depends on where those spans end.
			int gapBetweenRows = table.getCellSpacing();
			if (!singleRow(previousRowRender.rowElement)) {
				// Row 1 after such a row shares its top.
				if (rowNo == 1) {
					rowTop = previousRowRender.getTop();
				} else {
					int rowYFor;
					// A positive result is one past the anchor row, so rowYFor - 1 picks the
					// anchor row's renderer; -1 means the previous row holds the spanning cell
					// itself.
					if ((rowYFor = findSpanAnchorRow(rowNo - 1, false)) != 0) {
						RowRenderer rowRenderAbove;
						if (rowYFor > 0) {
							rowRenderAbove = getRowRenderer(table.getRow(rowYFor - 1));
						} else {
							rowRenderAbove = previousRowRender;
						}

						// When this row has a single-row cell it starts below the main cell of the
						// chosen row above, plus the gap.
						if (singleRow(renderer.rowElement)) {
							rowTop = rowRenderAbove.getMainCellBottom() + gapBetweenRows;
						} else if (rowYFor == -1) {
							// For an own span of the previous row, the top is the lower of the
							// previous row's content midpoint and the bottom of spans ending there
							// plus a gap. Example: top 100 and content height 41 give 100 + 20 + 1
							// = 121; spans ending at 110 with gap 2 give 112, so the top is 121.
							int yEnd = computeRowBottom(rowNo - 1);
							int height = rowRenderAbove.getContentHeight();

							int y = rowRenderAbove.getTop() + (height / 2)
									+ (height % 2);

							if (y > (yEnd + gapBetweenRows)) {
								rowTop = y;
							} else {
								rowTop = yEnd + gapBetweenRows;
							}
						} else {
							rowTop = rowRenderAbove.getMainCellBottom()
									+ gapBetweenRows;
						}
					} else {
						rowTop = previousRowRender.getTop();
					}
				}
			} else {
				rowTop = previousRowRender.getSingleRowBottom() + gapBetweenRows;
			}

			return rowTop;
		}

		public void setStartOffset(int start) {
			// Offsets are chained row by row so each row begins where the one before ends.
			RowRenderer[] rowCollection = getRows(getStartOffset(), getEndOffset() - getStartOffset());

			int offset = start;
			for (int i = 0; i < rowCollection.length; i++) {
				rowCollection[i].updateOffsets(offset);
				offset = rowCollection[i].getEndOffset();
			}
		}

		private RowRenderer.CellRenderer findCellInRow(Point pos, RowRenderer rowRenderer,
				boolean set) {
			// Finds a cell of the row for an x that no cell's hit zone contains.
			RowRenderer.CellRenderer cellToReturn = null;

			TableElement.CellElement[] cells = (TableElement.CellElement[]) rowRenderer.rowElement.cells.toArray(new TableElement.CellElement[0]);
			int contentWidth = getContentWidth();
			boolean addCellFromLeft = true;
			boolean positionUsed = false;
			// A point at or beyond the inner right edge searches from the last cell leftwards, a
			// point at or left of the table's left edge from the first cell rightwards; the first
			// own cell, or the owner of a covered cell, wins.
			if (pos.x >= left + contentWidth - table.getBorderWidth()
					- table.getCellSpacing()) {
				addCellFromLeft = false;
				positionUsed = true;
			} else if (pos.x <= left) {
				positionUsed = true;
			}

			if (positionUsed) {
				// take the first usable cell from the nearest table edge
				int step = addCellFromLeft ? 1 : -1;
				for (int i = addCellFromLeft ? 0 : (cells.length - 1); i >= 0
						&& i < cells.length; i += step) {
					if (cells[i].getKind() == 0) {
						cellToReturn = rowRenderer.getCellRenderer(cells[i]);
						break;
					}
					if (cells[i].getKind() == 1 && cells[i].getOwner() != null) {
						Point cellPoint = cells[i].getOwner();
						TableElement.RowElement rRow = table
								.getRow(cellPoint.y);
						cellToReturn = getRowRenderer(rRow).getCellRenderer(
								rRow.getCell(cellPoint.x));
						break;
					}
				}
			} else {
				// Between the edges the cells are walked from right to left and the first
				// candidate whose left edge is at or left of x wins; own cells count only when set
				// is true, and if none qualifies the last candidate examined is kept.
				for (int i = cells.length - 1; i >= 0; i--) {
					Rectangle boundsOfCell = null;
					if (set && cells[i].getKind() == 0) {
						cellToReturn = rowRenderer.getCellRenderer(cells[i]);
						boundsOfCell = cellToReturn.getBounds();
					} else if (cells[i].getKind() == 1 && cells[i].getOwner() != null) {
						Point cellPoint = cells[i].getOwner();
						TableElement.RowElement rRow = table
								.getRow(cellPoint.y);
						cellToReturn = getRowRenderer(rRow).getCellRenderer(
								rRow.getCell(cellPoint.x));
						boundsOfCell = cellToReturn.getBounds();
					}

					if (boundsOfCell != null && pos.x >= boundsOfCell.x) {
						break;
					}
				}
			}

			// Falls back to the main cell when nothing was found.
			if (cellToReturn == null) {
				cellToReturn = rowRenderer.getMainCell();
			}

			return cellToReturn;
		}

		public RowRenderer getRowAt(Point pos) {
			rows.size();
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				RowRenderer rr = (RowRenderer) rows.get(i);
				// The first row whose single-row part reaches below y, or the last row for points
				// further down.
				if (rr.getSingleRowBottom() > pos.y || i == size - 1) {
					return rr;
				}
			}
			return null;
		}

		public int offsetAt(Point pos) {
			int cellOffset = -1;
			// Points above the table are resolved in the first row, by x alone.
			if (pos.y < getTop()) {
				// point is above the table
				RowRenderer rowRenderer = getRow(0);
				RowRenderer.CellRenderer cRdr = rowRenderer.getCellAt(pos);
				if (cRdr == null) {
					cRdr = findCellInRow(pos, rowRenderer, false);
				}
				return cRdr.offsetAt(pos);
			}
			int rowIndex = 0;
			while (rowIndex < rows.size()) {
				RowRenderer rowRenderer = getRow(rowIndex);
				// Rows are skipped while their single-row part ends at or above y; the last row
				// takes anything lower.
				if (rowRenderer.getSingleRowBottom() <= pos.y && rowIndex != rows.size() - 1) {
					rowIndex++;
					continue;
				}

				// A cell directly under x answers first; -1 from it sends the search on.
				RowRenderer.CellRenderer cRdr = rowRenderer.getCellAt(pos);
				if (cRdr != null) {
					cellOffset = cRdr.offsetAt(pos);
					if (cellOffset != -1) {
						return cellOffset;
					}
				}

				RowRenderer anchorRow = null;
				RowRenderer.CellRenderer anchorCell = null;
				int startIndex;
				// No own cell is at x, so covered cells whose owning cell's bounds contain x are
				// tried; the last cell's right edge counts as inside so the table's right edge
				// still hits.
				if (cRdr == null) {
					TableElement.CellElement[] cells = (TableElement.CellElement[]) rowRenderer.rowElement.cells.toArray(new TableElement.CellElement[0]);
					for (int i = 0; i < cells.length; i++) {
						if (cells[i].getKind() == 1 && cells[i].getOwner() != null) {
							Point cellPoint = cells[i].getOwner();
							TableElement.RowElement rRow = table
									.getRow(cellPoint.y);
							anchorRow = getRowRenderer(rRow);
							anchorCell = anchorRow.getCellRenderer(rRow.getCell(cellPoint.x));
							Rectangle r = anchorCell.bounds;
							if (i == cells.length - 1) {
								if (pos.x >= r.x && pos.x <= (r.x + r.width)) {
									cRdr = anchorCell;
									break;
								}
							} else if (pos.x >= r.x && pos.x < (r.x + r.width)) {
								cRdr = anchorCell;
								break;
							}
						}
					}

					// Still nothing: the last cell for points right of the left border, else the
					// first; the search below then starts at the next row.
					if (cRdr == null) {
						if (pos.x >= left + table.getCellSpacing() + table.getBorderWidth()) {
							cRdr = rowRenderer.getCell(rowRenderer.cells.size() - 1);
						} else {
							cRdr = rowRenderer.getCell(0);
						}
						startIndex = rowIndex + 1;
					} else {
						// With an owner found, the search continues in the first row below that
						// owner's span. Example: an owner in row 2 with rowspan 3 restarts at row
						// 5.
						startIndex = indexOfRow(table, anchorRow.rowElement) + rowSpan(anchorCell.cell);
					}
					cellOffset = cRdr.offsetAt(pos);
					if (cellOffset != -1) {
						return cellOffset;
					}
				} else {
					// A cell was hit but returned -1, so the search moves to the first row below
					// that cell's own rowspan.
					startIndex = indexOfRow(table, rowRenderer.rowElement) + rowSpan(cRdr.cell);
				}

				// Following rows are scanned for an own cell whose bounds contain x, to answer a
				// point that lies below a cell's content.
				if (startIndex < rows.size()) {
					// search the following rows for a cell below the point
					RowRenderer.CellRenderer found = null;
					search:
					for (int i = startIndex; i < rows.size(); i++) {
						RowRenderer carriedRowRenderer = getRow(i);
						TableElement.CellElement[] cells = (TableElement.CellElement[]) carriedRowRenderer.rowElement.cells.toArray(new TableElement.CellElement[0]);
						for (int k = 0; k < cells.length; k++) {
							if (cells[k].getKind() != 0) {
								continue;
							}
							RowRenderer.CellRenderer tmpRdr = carriedRowRenderer.getCellRenderer(cells[k]);
							Rectangle cellBounds = tmpRdr.bounds;
							if (k == cells.length - 1) {
								if (pos.x >= cellBounds.x
										&& pos.x <= (cellBounds.x + cellBounds.width)) {
									found = tmpRdr;
									break search;
								}
							} else if (pos.x >= cellBounds.x
									&& pos.x < (cellBounds.x + cellBounds.width)) {
								found = tmpRdr;
								break search;
							}
						}
					}

					// If no lower cell matches, the last cell of the next row, or of the row
					// owning that row's first cell, supplies the offset.
					if (found == null) {
						RowRenderer nextRow = getRow(rowIndex + 1);
						TableElement.CellElement cell = nextRow.rowElement.getCell(0);
						if (cell.getKind() == 1 && cell.getOwner() != null) {
							Point cellPoint = cell.getOwner();
							RowRenderer rendTmp = getRowRenderer(table.getRow(cellPoint.y));
							found = rendTmp.getCell(rendTmp.cells.size() - 1);
						} else {
							found = nextRow.getCell(nextRow.cells.size() - 1);
						}
					}
					return found.offsetAt(pos);
				}
				// When the search would start past the last row the loop ends and cellOffset is
				// returned, -1 or the value from the hit cell.
				break;
			}

			return cellOffset;
		}

		public int trailingOffsetAt(Point pos) {
			RowRenderer candidate = null;
			int cellOffset = -1;
			RowRenderer anchorRow = null;
			// Mirror of offsetAt working upwards: points below the table are resolved in the last
			// row.
			if (pos.y >= getBottom()) {
				// point is below the table
				RowRenderer lastRowRenderer = getRow(rows.size() - 1);
				lastRowRenderer.rowElement.cells.toArray(new TableElement.CellElement[0]);
				RowRenderer.CellRenderer cRdr = lastRowRenderer.getCellAt(pos);
				if (cRdr == null) {
					cRdr = findCellInRow(pos, lastRowRenderer, false);
				}
				return cRdr.trailingOffsetAt(pos);
			}
			int rowIndex = 0;
			// rowIndex runs past the rows whose top is at or above y, then steps back one, landing
			// on the lowest row that starts at or above the point.
			while (rowIndex <= rows.size()) {
				if (rowIndex < rows.size()) {
					candidate = getRow(rowIndex);
				}
				if (candidate.getTop() <= pos.y && rowIndex != rows.size()) {
					rowIndex++;
					continue;
				}
				rowIndex--;
				RowRenderer rowRenderer = getRow(rowIndex);
				RowRenderer.CellRenderer cRdr = rowRenderer.getCellAt(pos);
				if (cRdr != null) {
					cellOffset = cRdr.trailingOffsetAt(pos);
					if (cellOffset != -1) {
						return cellOffset;
					}
				}

				int startIndex;
				if (cRdr == null) {
					TableElement.CellElement[] cells = (TableElement.CellElement[]) rowRenderer.rowElement.cells.toArray(new TableElement.CellElement[0]);
					for (int i = 0; i < cells.length; i++) {
						if (cells[i].getKind() == 1 && cells[i].getOwner() != null) {
							Point cellPoint = cells[i].getOwner();
							TableElement.RowElement rRow = table
									.getRow(cellPoint.y);
							anchorRow = getRowRenderer(rRow);
							RowRenderer.CellRenderer anchorCell = anchorRow.getCellRenderer(rRow.getCell(cellPoint.x));
							Rectangle r = anchorCell.bounds;
							if (i == cells.length - 1) {
								if (pos.x >= r.x && pos.x <= (r.x + r.width)) {
									cRdr = anchorCell;
									break;
								}
							} else if (pos.x >= r.x && pos.x < (r.x + r.width)) {
								cRdr = anchorCell;
								break;
							}
						}
					}

					if (cRdr == null) {
						if (pos.x >= left + table.getCellSpacing() + table.getBorderWidth()) {
							cRdr = rowRenderer.getCell(rowRenderer.cells.size() - 1);
						} else {
							cRdr = rowRenderer.getCell(0);
						}
						// Without an owner the search looks one row up; with one, in the row above
						// the owner.
						startIndex = rowIndex - 1;
					} else {
						startIndex = indexOfRow(table, anchorRow.rowElement) - 1;
					}
					cellOffset = cRdr.trailingOffsetAt(pos);
					if (cellOffset != -1) {
						return cellOffset;
					}
				} else {
					startIndex = rowIndex - 1;
				}

				// A single earlier row is searched here, unlike offsetAt which scans all lower
				// rows.
				if (startIndex >= 0) {
					// search the previous row for a cell above the point
					RowRenderer carriedRowRenderer = getRow(startIndex);
					TableElement.CellElement[] cells = (TableElement.CellElement[]) carriedRowRenderer.rowElement.cells.toArray(new TableElement.CellElement[0]);

					// closerCell remembers the last candidate left of x. Once a covered cell
					// without owner has been seen, the first candidate starting right of x ends
					// the scan and the closer cell, or that candidate if none, is taken.
					RowRenderer.CellRenderer closerCell = null;
					Rectangle rClose = null;
					boolean couldBeClosed = false;
					for (int i = 0; i < cells.length; i++) {
						RowRenderer.CellRenderer tmp;
						if (cells[i].getKind() == 0) {
							tmp = carriedRowRenderer.getCellRenderer(cells[i]);
							rClose = tmp.bounds;
						} else {
							Point anchorCellPoint = cells[i].getOwner();
							if (anchorCellPoint == null) {
								tmp = null;
								couldBeClosed = true;
							} else {
								TableElement.RowElement cellRow = table
										.getRow(anchorCellPoint.y);
								tmp = getRowRenderer(cellRow)
										.getCellRenderer(cellRow.getCell(anchorCellPoint.x));
								rClose = tmp.bounds;
							}
						}

						if (tmp != null) {
							if (i == cells.length - 1) {
								if (pos.x >= rClose.x
										&& pos.x <= (rClose.x + rClose.width)) {
									cRdr = tmp;
									break;
								}
							} else if (pos.x >= rClose.x
									&& pos.x < (rClose.x + rClose.width)) {
								cRdr = tmp;
								break;
							}

							if (couldBeClosed && rClose.x > pos.x) {
								cRdr = closerCell == null ? tmp : closerCell;
								break;
							}
							closerCell = tmp;
						}
					}

					// No cell contained x, so the nearest candidate to its left is used.
					if (cRdr == null) {
						cRdr = closerCell;
					}

					return cRdr.trailingOffsetAt(pos);
				}
				return cellOffset;
			}

			return cellOffset;
		}

		public CellPosition d(Point origin) {
			// Locates the row by y, then a cell with set true so own cells qualify, and lets that
			// cell find the CellPosition.
			return findCellInRow(origin, getRowAt(origin), true).e(origin);
		}

		public boolean isFixedWidth() {
			// Cached until the next layout. A table is fixed-width when its width is not a
			// percentage and each row reports isFixed, which asks each cell's children
			// isFixedWidth.
			if (!needsWidthCheck) {
				return allColumnsFixed;
			}
			allColumnsFixed = true;
			String widthAttr = table.getAttribute("width");
			if (widthAttr == null || widthAttr.indexOf("%") == -1) {
				int size = rows.size();
				for (int i = 0; i < size; i++) {
					if (!getRow(i).isFixed()) {
						allColumnsFixed = false;
						break;
					}
				}
			} else {
				allColumnsFixed = false;
			}
			needsWidthCheck = false;
			return allColumnsFixed;
		}

		public boolean isStale() {
			// A renderer is stale once its table has been removed from the model; syncChildren
			// disposes stale children.
			return table.isRemoved();
		}

		public void translate(int dx, int dy) {
			// Moves origin, all rows, the caption origin, bounds and left together, so hit testing
			// and painting agree after a shift.
			origin.x += dx;
			origin.y += dy;
			RowRenderer[] rowRdrs = getRows(getStartOffset(), getEndOffset() - getStartOffset());
			for (int i = 0; i < rowRdrs.length; i++) {
				rowRdrs[i].translate(dx, dy);
			}
			if (captionText != null) {
				captionOrigin.translate(dx, dy);
			}
			bounds.x += dx;
			bounds.y += dy;
			left += dx;
		}

		public Point r() {
			// Returns origin itself, so a caller changing it changes the stored point.
			return origin;
		}

		public void b(int x, int y, int width, boolean rtl, FloatContext floats) {
			// Repositions the table without laying out rows: finds the free area among floats for
			// a table at least minWidth wide, applies text alignment with the current column
			// widths, and translates the whole table so its bounds start at that area.
			int marginLeft = ((HtmlElement2) table.getMarkup()).getMarginLeft();
			int marginRight = ((HtmlElement2) table.getMarkup()).getMarginRight();
			int minWidth = 10;
			String widthAttr = table.getAttribute("width");
			// A percentage width sets the minimum free width asked of the float context, resolved
			// against the width inside the margins.
			if (widthAttr != null && widthAttr.indexOf("%") != -1) {
				minWidth = CssUtils.parseLength(table.getWidth(), width - marginRight - marginLeft);
			}
			Rectangle rectangle = null;
			// Floats are consulted only when the context exists and holds at least one float.
			if (floats != null && floats.getFloatCount() > 0) {
				rectangle = floats.findFreeArea(y, x + marginLeft, x + width - marginRight, TableSetRenderer.this.model.spanAt(table.getStart()), minWidth);
			}
			if (rectangle == null) {
				rectangle = new Rectangle(x + marginLeft, y, width - marginLeft - marginRight, 0);
			}
			int numColumns = table.getColumnCount();
			int tableWidth = (numColumns + 1) * table.getCellSpacing() + table.getBorderWidth() + table.getBorderWidth();
			for (int i = 0; i < numColumns; i++) {
				tableWidth += columnWidths[i];
			}
			HtmlConstants.TextAlignment alignment = getAlignment();
			// Centered tables get half the spare width, right-aligned ones all of it. Example: a
			// free width of 500 and a table width of 310 move a centered table right by 95.
			if (alignment != HtmlConstants.TextAlignment.LEFT) {
				if (alignment.equals(HtmlConstants.TextAlignment.CENTER)) {
					rectangle.x += (rectangle.width - tableWidth) / 2;
				} else if (alignment.equals(HtmlConstants.TextAlignment.RIGHT)) {
					rectangle.x += rectangle.width - tableWidth;
				}
			}
			translate(rectangle.x - bounds.x, rectangle.y - bounds.y);
			left = rectangle.x;
		}

		public void computeMinMaxWidths(int start, int length) {
			// Each row computes its cells' widths for the part of [start, start + length) it
			// covers. Example: start 10 and length 25 with rows ending at 20 and 40 give the first
			// row 10..20 and the second 20..35.
			RowRenderer[] rowRdrs = getRows(start, length);
			int end = start + length;
			int i = 0;
			int rowLength;
			for (int pos = start; i < rowRdrs.length && pos < end; pos += rowLength, i++) {
				int rowEnd = rowRdrs[i].getEndOffset();
				rowLength = end > rowEnd ? rowEnd - pos : end - pos;
				rowRdrs[i].computeCellWidths(pos, rowLength);
			}
			// A plain integer width attribute is a lower bound for the minimum width; percentages
			// and values that do not parse give 0.
			String widthAttr = table.getWidth();
			int fixedWidth = 0;
			if ((widthAttr == null || widthAttr.indexOf("%") == -1) && widthAttr != null) {
				try {
					fixedWidth = Integer.parseInt(widthAttr);
				} catch (NumberFormatException nfe) {
				}
			}
			int numColumns = table.getColumnCount();
			int numRows = table.getRowCount();
			int width = ((HtmlElement2) table.getMarkup()).getMarginLeft() + ((HtmlElement2) table.getMarkup()).getMarginRight();
			// Per column the widest minimum of its own single-column cells counts; spanning and
			// covered cells are left out.
			for (int col = 0; col < numColumns; col++) {
				int columnMin = 0;
				for (int row = 0; row < numRows; row++) {
					if (table.getRow(row).cells.size() > col) {
						TableElement.CellElement cell = table.getRow(row).getCell(col);
						if (cell.getKind() != 1 && colSpan(cell) <= 1) {
							columnMin = Math.max(columnMin, getRow(row).getCellRenderer(cell).getMinWidth());
						}
					}
				}
				width += columnMin;
			}
			// Example: two columns with minimums 50 and 70, no margins, spacing 2 and border 1
			// give 120 + 6 + 2 = 128; a width of 200 raises it to 200. The maximum is set equal to
			// the minimum.
			minimumWidth = Math.max(width + ((numColumns + 1) * table.getCellSpacing() + table.getBorderWidth() + table.getBorderWidth()), fixedWidth);
			maximumWidth = minimumWidth;
		}

		public int layout(int x, int y, int width, int limit, int maxWidth, int start,
				int length, boolean rtl, FloatContext floats, boolean checkOverflow) {
			// An empty range only moves the table so its top equals y, resyncs cell children and
			// returns -1 without recomputing widths.
			if (length == 0) {
				int top = getTop();
				if (y != top) {
					translate(0, y - top);
				}
				clearRowSizes();
				return -1;
			}
			// Per-layout state is reset: the fixed-width cache, the container width that
			// getInnerWidth uses, and the first and last row bookkeeping.
			needsWidthCheck = true;
			this.containerWidth = width;
			fullyLaidOut = false;
			lastRow = -1;
			firstRow = -1;
			j_2 = 0;
			RowRenderer[] rowRdrs = getRows(start, length);
			int pos = start;
			int end = start + length;
			// Nested tables skip this pass; their cell widths are computed when the enclosing
			// cell's computeMinMaxWidths calls computeMinMaxWidths on its children.
			if (!TableSetRenderer.this.floatingTableRenderers.containsKey(table)) {
				int i = 0;
				int rowLength;
				for (; i < rowRdrs.length && pos < end; pos += rowLength, i++) {
					int rowEnd = rowRdrs[i].getEndOffset();
					rowLength = end > rowEnd ? rowEnd - pos : end - pos;
					rowRdrs[i].computeCellWidths(pos, rowLength);
				}
			}
			int marginLeft = ((HtmlElement2) table.getMarkup()).getMarginLeft();
			int marginRight = ((HtmlElement2) table.getMarkup()).getMarginRight();
			int minWidth = 10;
			String widthAttr = table.getAttribute("width");
			if (widthAttr != null && widthAttr.indexOf("%") != -1) {
				minWidth = CssUtils.parseLength(table.getWidth(), width - marginRight - marginLeft);
			}
			// Unlike the repositioning method above, floats must not be null here. When
			// findFreeArea returns null the full width between the margins is used.
			Rectangle rectangle = floats.findFreeArea(y, x + marginLeft, x + width - marginRight, TableSetRenderer.this.model.spanAt(table.getStart()), minWidth);
			if (rectangle == null) {
				rectangle = new Rectangle(x + marginLeft, y, width - marginLeft - marginRight, 0);
			}
			left = rectangle.x;
			availableWidth = rectangle.width;
			// The old array is kept so updateColumnFlags can compare it with the one
			// computeColumns creates.
			int[] oldWidths = this.columnWidths;
			computeWidth(rectangle.width);
			applyColumnWidth(rectangle.width);
			boolean widthsChanged = updateColumnFlags(oldWidths);
			int numColumns = table.getColumnCount();
			int tableWidth = (numColumns + 1) * table.getCellSpacing() + table.getBorderWidth() + table.getBorderWidth();
			for (int i = 0; i < numColumns; i++) {
				tableWidth += this.columnWidths[i];
			}
			HtmlConstants.TextAlignment alignment = getAlignment();
			if (alignment != HtmlConstants.TextAlignment.LEFT) {
				if (alignment.equals(HtmlConstants.TextAlignment.CENTER)) {
					rectangle.x += (rectangle.width - tableWidth) / 2;
				} else if (alignment.equals(HtmlConstants.TextAlignment.RIGHT)) {
					rectangle.x += rectangle.width - tableWidth;
				}
				left = rectangle.x;
			}
			// The caption is wrapped to the table's content width at the aligned left edge.
			layoutCaption(rectangle.x, rectangle.y, getContentWidth());
			boolean allRowsLaidOut = true;
			RowRenderer.CellRenderer firstCell = getRow(0).getCell(0);
			if (firstCell != null && firstCell.floats != null) {
				firstCell.floats.removeFrom(firstCell.cell.getStart());
			}
			if (widthsChanged) {
				// column widths changed: every row has to be laid out again
				fullyLaidOut = true;
				// Column changes affect cells outside the edited range too, so the row list is
				// replaced by all rows.
				rowRdrs = new RowRenderer[rows.size()];
				rows.toArray(rowRdrs);
			}
			int heightBase = -1;
			// rowNo is the table index of the first row laid out, so computeRowTop sees real row
			// numbers.
			int rowNo = indexOfRow(table, rowRdrs[0].rowElement);
			int i = 0;
			while (i < rowRdrs.length) {
				RowRenderer row = rowRdrs[i];
				try {
					// The next row's offsets are chained to this row's end before this row is laid
					// out; the listed exceptions from the chaining are ignored.
					if (i < rowRdrs.length - 1) {
						rowRdrs[i + 1].updateOffsets(row.getEndOffset());
					}
				} catch (ArrayIndexOutOfBoundsException | NoSuchElementException ex) {
				}
				// heightBase is -1 here.
				row.layout(rectangle.x, computeRowTop(rectangle.y, rowNo, row), heightBase, start, length);
				// Once a row takes part in a row span the rows cannot be finished one by one;
				// spanned heights are corrected afterwards.
				if (allRowsLaidOut && spansRows(row.rowElement)) {
					allRowsLaidOut = false;
				}
				i++;
				rowNo++;
			}
			// When only some rows were laid out, later rows are moved by shiftRowsAfter to follow
			// the last one.
			if (rowRdrs.length < rows.size()) {
				shiftRowsAfter(rowRdrs[rowRdrs.length - 1]);
			}
			// Without spans, bounds come from the rows, and the result is the bottom of the floats
			// started in the table when it lies below the table top, else -1.
			if (allRowsLaidOut) {
				bounds = getOuterBounds();
				if (captionText != null && table.getMode() == TableElement.ALIGN_BOTTOM) {
					captionOrigin.y = bounds.y + bounds.height - table.getBorderWidth() - 10;
				}
				int floatBottom = floats.getFloatsBottom(TableSetRenderer.this.model.spanAt(table.getStart()));
				int top = getTop();
				if (checkOverflow) {
					overflows = bounds.width + marginLeft + marginRight > maxWidth;
				}
				if (!fullyLaidOut) {
					firstRow = indexOfRow(table, rowRdrs[0].rowElement);
					lastRow = indexOfRow(table, rowRdrs[rowRdrs.length - 1].rowElement);
					// A partial layout counts as full when it reached the last row.
					fullyLaidOut = table.getRowCount() - 1 == lastRow;
				}
				return floatBottom > top ? floatBottom : -1;
			}
			// With spans present, work restarts at the topmost row whose spans reach the first
			// laid-out row: heights are reset and each following row is moved to the top
			// computeRowTop now gives, measured from y.
			int spanStart = 0;
			if (rowRdrs.length < table.getRowCount()) {
				spanStart = findSpanStartRow(rowRdrs[0].rowElement);
				RowRenderer row = getRowRenderer(table.getRow(spanStart));
				int lastIndex = table.getRowCount() - 1;
				for (int k = spanStart; k < lastIndex + 1; k++) {
					row.resetHeights();
					if (k < lastIndex) {
						TableElement.RowElement next = table.getRow(k + 1);
						if (next != null) {
							row = getRowRenderer(next);
							row.translate(0, computeRowTop(y, k + 1, row) - row.getTop());
						}
					}
				}
			}
			// Here fullyLaidOut becomes true only when that restart reached row 0.
			if (!fullyLaidOut) {
				firstRow = spanStart;
				lastRow = table.getRowCount() - 1;
				fullyLaidOut = firstRow == 0;
			}
			// Spanning cells and the rows they cover are reconciled before the final bounds and
			// caption position are read.
			adjustSpannedRowHeights(spanStart);
			bounds = getOuterBounds();
			if (captionText != null && table.getMode() == TableElement.ALIGN_BOTTOM) {
				captionOrigin.y = bounds.y + bounds.height - table.getBorderWidth() - 10;
			}
			if (checkOverflow) {
				overflows = bounds.width + marginLeft + marginRight > maxWidth;
			}
			int floatBottom = floats.getFloatsBottom(TableSetRenderer.this.model.spanAt(table.getStart()));
			return floatBottom > getTop() ? floatBottom : -1;
		}

		/**
		 * Returns the index of the topmost row whose cells span into the given
		 * row.
		 */
		private int findSpanStartRow(TableElement.RowElement rowElement) {
			// Walks upward through owners of covered cells in their own column; the recursion
			// continues from the highest owner until it reaches row 0 or stops moving. Example:
			// row 3 covered from row 1, and row 1 covered from row 0, gives 0.
			int first = indexOfRow(table, rowElement);
			int index = first;
			TableElement.CellElement[] cells = (TableElement.CellElement[]) rowElement.cells.toArray(new TableElement.CellElement[0]);
			for (int i = 0; i < cells.length; i++) {
				Point point = cells[i].getOwner();
				if (cells[i].getKind() == 1 && point != null && point.x == i) {
					first = first > point.y ? point.y : first;
				}
			}
			if (index != first && first != 0) {
				first = findSpanStartRow(table.getRow(first));
			}
			return first;
		}

		private void adjustSpannedRowHeights(int start) {
			// Two passes. First each cell spanning rows is compared with the height its rows
			// offer: a taller cell spreads its extra height over the rows through
			// distributeSpanHeight, a shorter one is stretched. Then own cells are stretched down
			// to just above the row after their span.
			int cellPadding = table.getBorderSpacing();
			int gap = table.getCellSpacing();
			int[] singleHeights = new int[table.getRowCount()];
			for (int i = 0; i < table.getRowCount(); i++) {
				singleHeights[i] = getRow(i).getSingleRowHeight() - 2 * cellPadding;
			}
			for (int i = start; i < table.getRowCount(); i++) {
				RowRenderer row = getRow(i);
				for (int col = 0; col < row.rowElement.cells.size(); col++) {
					TableElement.CellElement cell = row.rowElement.getCell(col);
					if (cell.getKind() == 0 && rowSpan(cell) > 1) {
						RowRenderer.CellRenderer cr = row.getCellRenderer(cell);
						int height = cr.getHeight();
						int span = rowSpan(cell);
						int[] spanInfo = computeSpanHeight(cr.getTop() - table.getBorderSpacing(), i, col, span);
						// A two-row span in a row whose own spanning cell covers no single-row
						// cell only grows the cell; rows below are then re-placed.
						if (span == 2 && findSpanAnchorRow(i, true) == -1) {
							if (height < spanInfo[0]) {
								cr.bounds.height = spanInfo[0];
								cr.applyVerticalAlign();
								distributeSpanHeight(null, i, 0, span, 0);
							}
						} else {
							int spanHeight = spanInfo[0];
							// Extra height of a taller cell goes to the rows listed by
							// computeSpanHeight.
							if (height > spanHeight) {
								distributeSpanHeight(spanInfo, i, col, span, height - spanHeight);
							} else if (height != spanHeight) {
								cr.bounds.height = spanHeight;
								cr.applyVerticalAlign();
								distributeSpanHeight(null, i, 0, 0, 0);
							}
						}
					}
				}
			}
			int numRows = table.getRowCount();
			for (int i = start; i < table.getRowCount(); i++) {
				RowRenderer row = getRow(i);
				for (int col = 0; col < row.rowElement.cells.size(); col++) {
					TableElement.CellElement cell = row.rowElement.getCell(col);
					if (cell.getKind() == 0) {
						RowRenderer.CellRenderer cr = row.getCellRenderer(cell);
						int height = cr.getHeight();
						int span = rowSpan(cell);
						int bottom;
						// The bottom is the top of the row after the span minus gap and padding,
						// or the last row's single-row bottom minus padding when the span reaches
						// the last row.
						if (i + span == numRows) {
							bottom = getRow(i + span - 1).getSingleRowBottom() - cellPadding;
						} else {
							bottom = getRow(i + span).getTop() - gap - cellPadding;
						}
						int top = cr.getTop();
						// Cells only grow here; a cell already reaching the bottom keeps its
						// height.
						if (top + height < bottom) {
							// stretch the cell down to the row below it
							cr.bounds.height += bottom - (top + height);
							cr.applyVerticalAlign();
						}
					}
				}
			}
		}

		/**
		 * Returns 0 if no cell of the given row spans rows, -1 if a cell of the
		 * row itself spans, else one past the index of the anchor row.
		 */
		public int findSpanAnchorRow(int rowIndex, boolean ownOnly) {
			// Only spans of at most two rows whose rows hold no single-row cell qualify; the
			// smallest span wins, and an own cell replaces a covered one of equal span because its
			// test uses >=. Example: a covered cell whose owner in row 4 spans 2 free rows gives
			// 5.
			TableElement.RowElement[] rowElements = table.getRows(table.getStart(), table.getLength());
			RowRenderer row = getRowRenderer(rowElements[rowIndex]);
			int cellCount = row.rowElement.cells.size();
			int result = 0;
			int minSpan = table.getRowCount();
			for (int i = 0; i < cellCount; i++) {
				TableElement.CellElement cell = row.rowElement.getCell(i);
				// With ownOnly true covered cells are ignored, so only the row's own spans count.
				if (!ownOnly && cell.getKind() == 1 && cell.getOwner() != null) {
					Point point = cell.getOwner();
					if (i == point.x) {
						int span = rowSpan(table.getRow(point.y).getCell(point.x));
						if (span <= 2) {
							boolean free = true;
							for (int y = point.y; y < point.y + span; y++) {
								if (singleRow(rowElements[y])) {
									free = false;
									break;
								}
							}
							if (free && minSpan > span) {
								result = point.y + 1;
								minSpan = span;
							}
						}
					}
				} else if (cell.getKind() == 0) {
					int span = rowSpan(cell);
					if (span <= 2) {
						boolean free = true;
						for (int k = rowIndex; k < rowIndex + span; k++) {
							if (singleRow(rowElements[k])) {
								free = false;
								break;
							}
						}
						if (free && minSpan >= span) {
							result = -1;
							minSpan = span;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Returns the lowest bottom of the spanned cells that end in the given
		 * row.
		 */
		private int computeRowBottom(int index) {
			// Bottom plus border spacing of the lowest owning cell whose span ends in the given
			// row; 0 when none ends there. Example: an owner in row 1 with rowspan 3 ends in row
			// 3.
			TableElement.CellElement[] cells = (TableElement.CellElement[]) table.getRow(index).cells.toArray(new TableElement.CellElement[0]);
			TableElement.RowElement[] rowElements = table.getRows(table.getStart(), table.getLength());
			int max = 0;
			for (int i = 0; i < cells.length; i++) {
				if (cells[i].getKind() == 1) {
					Point point = cells[i].getOwner();
					if (point != null) {
						TableElement.CellElement anchor = rowElements[point.y].getCell(point.x);
						int span = rowSpan(anchor);
						if (point.y + span - 1 == index) {
							int bottom = getRowRenderer(rowElements[point.y]).getCellRenderer(anchor).getBottom() + table.getBorderSpacing();
							if (bottom > max) {
								max = bottom;
							}
						}
					}
				}
			}
			return max;
		}

		private int getMinRowSpan(RowRenderer row) {
			return rowSpan(row.getMainCell().cell);
		}

		/**
		 * Computes the height available to a cell spanning several rows;
		 * element 0 is the height, the others are the rows that may grow.
		 */
		private int[] computeSpanHeight(int top, int firstRowIndex, int column, int span) {
			// Walks the spanned rows adding what each contributes. Rows with a single-row cell add
			// that height and a gap and may grow; rows without one add an amount derived from
			// their own spans, often half the main cell height rounded up.
			Vector growRows = new Vector();
			int height = 0;
			int gap = table.getCellSpacing();
			boolean firstIsSingle = false;
			boolean counted = false;
			boolean resetCounted = false;
			for (int row = firstRowIndex; row < firstRowIndex + span; row++) {
				// counted keeps a main-cell height from being added for two consecutive rows: once
				// set it survives the next row's processing and is cleared at the end of it.
				if (counted) {
					resetCounted = true;
				}
				RowRenderer rowRdr = getRowRenderer(table.getRow(row));
				// Example: a span of 2 over rows with single-row heights 30 and 40, gap 2 and
				// border spacing 1 sums to 32 + 42 = 74, and the final correction leaves 74 - 4 =
				// 70.
				if (singleRow(rowRdr.rowElement)) {
					growRows.addElement(new Integer(row));
					height += rowRdr.getSingleRowHeight() + gap;
					if (span == 2 && row == firstRowIndex) {
						firstIsSingle = true;
					}
				} else {
					int anchor;
					if ((anchor = findSpanAnchorRow(row, false)) != 0) {
						if (anchor == -1) {
							if (row == firstRowIndex) {
								if (span == 2) {
									height += computeRowBottom(row) - top + gap;
								} else {
									if (!counted) {
										height += rowRdr.getMainCellHeight() + gap;
										counted = true;
									}
									growRows.addElement(new Integer(row));
								}
							} else {
								if (row == firstRowIndex + span - 1) {
									if (span == 2 && !firstIsSingle) {
										int k = rowRdr.getMainCellHeight();
										height += k - k / 2;
									} else if (span != 2) {
										int rowTop = rowRdr.getTop();
										int rowBottom = computeRowBottom(row);
										int k = rowRdr.getMainCellHeight();
										if (rowTop + k / 2 + k % 2 > rowBottom + gap) {
											height += k / 2 + k % 2;
										} else {
											height += rowBottom + gap - rowTop;
										}
									} else {
										int contentHeight = rowRdr.getContentHeight();
										height += contentHeight / 2 + contentHeight % 2;
									}
								} else if (!counted) {
									int k = rowRdr.getMainCellHeight();
									if (findSpanAnchorRow(row + 1, true) == -1) {
										int rowBottom = computeRowBottom(row);
										int rowTop = rowRdr.getTop();
										int middle = rowTop + k / 2 + k % 2;
										int limit;
										if (middle > rowBottom + gap) {
											limit = middle;
										} else {
											limit = rowBottom + gap;
										}
										int used = limit - rowTop;
										if (k - used < getRowRenderer(table.getRow(row + 1)).getMainCellHeight() / 2) {
											height += used;
										} else {
											height += k + gap;
											counted = true;
										}
									} else {
										height += k + gap;
										counted = true;
									}
								}
								if (!firstIsSingle) {
									growRows.addElement(new Integer(row));
								}
							}
						} else {
							if (row == firstRowIndex) {
								if (span == 2) {
									getRowRenderer(table.getRow(anchor - 1));
									height += computeRowBottom(row) - top + gap;
								} else {
									getRowRenderer(table.getRow(anchor - 1));
									height += computeRowBottom(row) - top + gap;
								}
							} else if (span == 2 && !firstIsSingle) {
								int minSpan = getMinRowSpan(rowRdr);
								int rowBottom = computeRowBottom(row);
								int k = rowRdr.getMainCellHeight();
								int rowTop = rowRdr.getTop();
								int middle = rowTop + k / minSpan;
								int limit;
								if (middle > rowBottom + gap) {
									limit = middle;
								} else {
									limit = rowBottom + gap;
								}
								height += limit - rowTop;
							}
							if (!firstIsSingle) {
								growRows.addElement(new Integer(row));
							}
						}
					}
				}
				if (resetCounted) {
					counted = false;
					resetCounted = false;
				}
			}
			// Two border spacings and one trailing gap are taken off a non-zero total.
			if (height != 0) {
				height -= 2 * table.getBorderSpacing() + gap;
			} else if (height < 0) {
				height = 0;
			}
			int size = growRows.size();
			// When no row was found growable, all spanned rows are listed instead.
			if (size == 0) {
				size = span;
			}
			// Element 0 holds the height; the rest hold row indexes in ascending order.
			int[] result = new int[size + 1];
			result[0] = height;
			for (int i = 1; i < result.length; i++) {
				if (growRows.size() == 0) {
					result[i] = firstRowIndex + i - 1;
				} else {
					result[i] = (Integer) growRows.elementAt(i - 1);
				}
			}
			return result;
		}

		/**
		 * Spreads the extra height of a spanning cell over the given rows and
		 * moves the following rows down.
		 */
		private void distributeSpanHeight(int[] spanInfo, int rowIndex, int column, int span, int extra) {
			// A null spanInfo skips the growing step and only re-places the rows from rowIndex.
			if (spanInfo != null) {
				int sum = 0;
				int[] shares = new int[spanInfo.length - 1];
				// The extra height is split evenly and the remainder goes one pixel each to the
				// first rows. Example: 10 over 3 rows gives shares 4, 3 and 3, and offsets 0, 4
				// and 7 for the shift already gathered above each row.
				for (int i = 0; i < spanInfo.length - 1; i++) {
					shares[i] = extra / (spanInfo.length - 1);
					sum += shares[i];
				}
				int rest = extra - sum;
				for (int i = 0; i < rest; i++) {
					shares[i]++;
				}
				int[] offsets = new int[shares.length];
				offsets[0] = 0;
				for (int i = 1; i < shares.length; i++) {
					offsets[i] = offsets[i - 1] + shares[i - 1];
				}
				// The walk runs from the first to the last listed row; rows in between that are
				// not listed and have no single-row cell only move by the shift gathered so far.
				int lastIndex = spanInfo[1];
				if (spanInfo.length > 2) {
					lastIndex = spanInfo[spanInfo.length - 1];
				}
				int shift = 0;
				int shareIndex = 0;
				for (int r = spanInfo[1]; r <= lastIndex; r++) {
					RowRenderer row = getRowRenderer(table.getRow(r));
					if (!row.hasSingleRowCell()) {
						boolean listed = false;
						for (int k = 1; k <= spanInfo.length - 1; k++) {
							if (r == spanInfo[k]) {
								listed = true;
								break;
							}
						}
						if (!listed) {
							row.translate(0, shift);
							continue;
						}
					}
					// Listed rows add their share to the running shift and grow their cells by it.
					shift += shares[shareIndex];
					int cellCount = row.rowElement.cells.size();
					for (int col = 0; col < cellCount; col++) {
						if (col != column) {
							RowRenderer.CellRenderer cr = row.getCellRenderer(row.rowElement.getCell(col));
							// A position without a cell renderer is covered: its owner grows if it
							// lies before the spanning cell (an earlier row, or the same row
							// further left) and sits in this column, or if it spans exactly two
							// rows none of which has a single-row cell.
							if (cr == null) {
								Point point = row.rowElement.getCell(col).getOwner();
								if (point != null && (point.x != column || point.y != rowIndex)
										&& (point.y < rowIndex || point.y == rowIndex && point.x < column) && point.x == col) {
									TableElement.CellElement anchor = table.getRow(point.y).getCell(point.x);
									RowRenderer.CellRenderer anchorRdr = getRowRenderer(table.getRow(point.y)).getCellRenderer(anchor);
									anchorRdr.bounds.height += shares[shareIndex];
									anchorRdr.applyVerticalAlign();
								} else if (point != null && point.x == col) {
									TableElement.CellElement anchor = table.getRow(point.y).getCell(point.x);
									int anchorSpan = rowSpan(anchor);
									if (anchorSpan == 2) {
										boolean free = true;
										for (int y = point.y; y < point.y + anchorSpan; y++) {
											if (singleRow(table.getRow(y))) {
												free = false;
												break;
											}
										}
										if (free) {
											RowRenderer.CellRenderer anchorRdr = getRowRenderer(table.getRow(point.y)).getCellRenderer(anchor);
											anchorRdr.bounds.height += shares[shareIndex];
											anchorRdr.applyVerticalAlign();
										}
									}
								}
							} else if (rowSpan(cr.cell) != 1 && col >= column) {
								// Other spanning cells at or right of the column grow only for a
								// free two-row span, and move down by their row's offset.
								int cellSpan = rowSpan(cr.cell);
								boolean free = true;
								if (cellSpan == 2) {
									for (int k = r; k < r + cellSpan; k++) {
										if (singleRow(table.getRow(k))) {
											free = false;
											break;
										}
									}
									if (free) {
										cr.bounds.height += shares[shareIndex];
										cr.applyVerticalAlign();
									}
								}
								if (offsets[shareIndex] != 0) {
									cr.translate(0, offsets[shareIndex]);
									cr.applyVerticalAlign();
								}
							} else {
								// Ordinary cells grow by the share and move down by the offset.
								cr.bounds.height += shares[shareIndex];
								if (offsets[shareIndex] != 0) {
									cr.translate(0, offsets[shareIndex]);
								}
								cr.applyVerticalAlign();
							}
						}
					}
					shareIndex++;
				}
			}
			int numRows = table.getRowCount();
			int top = getTop();
			// Row 0 is placed from the table top already, so re-placing starts at row 1 at the
			// earliest; each later row moves to the top computeRowTop gives now.
			if (rowIndex == 0) {
				rowIndex++;
			}
			for (int r = rowIndex; r < numRows; r++) {
				RowRenderer row = getRow(r);
				int rowTop = computeRowTop(top, r, row);
				if (row.getTop() != rowTop) {
					row.translate(0, rowTop - row.getTop());
				}
			}
		}

		private void paintBorder(Graphics graphics, Rectangle area) {
			// bounds includes the fixed 10 pixels getOuterBounds adds below the border, so they
			// are left out of the fill and the border.
			Rectangle bounds = this.bounds;
			Color background = table.getMarkup().getBackgroundColor();
			if (background != null) {
				Color original = graphics.getColor();
				graphics.setColor(background);
				graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height - 10);
				graphics.setColor(original);
			}
			Color original = graphics.getColor();
			Color leftColor = table.getMarkup().getBorderLeftColor();
			if (leftColor == null) {
				// Left and top fall back to a fixed RGB color, right and bottom to Color.gray,
				// when the markup gives no border color.
				leftColor = new Color(192, 192, 192);
			}
			// Each side with a width is a trapezoid whose inner corners are cut by the
			// neighbouring widths, giving mitred corners; a side without width is a dashed line
			// when showGrid is on.
			Polygon polygon = new Polygon();
			int leftWidth = table.getBorderWidth();
			int rightWidth = table.getBorderWidth();
			int topWidth = table.getBorderWidth();
			int bottomWidth = table.getBorderWidth();
			int bottom = bounds.y + bounds.height - 1 - 10;
			int right = bounds.x + bounds.width - 1;
			if (leftWidth > 0) {
				graphics.setColor(leftColor);
				polygon.addPoint(bounds.x, bounds.y);
				polygon.addPoint(bounds.x, bottom + 1);
				polygon.addPoint(bounds.x + leftWidth, bottom - bottomWidth + 1);
				polygon.addPoint(bounds.x + leftWidth, bounds.y + topWidth - 1);
				graphics.fillPolygon(polygon);
			} else if (TableSetRenderer.this.showGrid) {
				graphics.setColor(Color.black);
				// The dashed line painter is created lazily and shared through the outer renderer.
				if (TableSetRenderer.this.linePainter == null) {
					TableSetRenderer.this.linePainter = new DashedLinePainter();
				}
				TableSetRenderer.this.linePainter.drawDashedLine(graphics, bounds.x, bounds.y, bounds.x, bounds.y + bounds.height - 10);
			}
			Color topColor = table.getMarkup().getBorderTopColor();
			if (topColor == null) {
				topColor = new Color(192, 192, 192);
			}
			if (topWidth > 0) {
				graphics.setColor(topColor);
				polygon.reset();
				polygon.addPoint(bounds.x + 1, bounds.y);
				polygon.addPoint(bounds.x + leftWidth, bounds.y + topWidth);
				polygon.addPoint(right - rightWidth + 1, bounds.y + topWidth);
				polygon.addPoint(right + 1, bounds.y);
				graphics.fillPolygon(polygon);
			} else if (TableSetRenderer.this.showGrid) {
				graphics.setColor(Color.black);
				if (TableSetRenderer.this.linePainter == null) {
					TableSetRenderer.this.linePainter = new DashedLinePainter();
				}
				TableSetRenderer.this.linePainter.drawDashedLine(graphics, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
			}
			Color rightColor = table.getMarkup().getBorderRightColor();
			if (rightColor == null) {
				rightColor = Color.gray;
			}
			if (rightWidth > 0) {
				graphics.setColor(rightColor);
				polygon.reset();
				polygon.addPoint(right - rightWidth + 1, bounds.y + topWidth - 1);
				polygon.addPoint(right - rightWidth + 1, bottom - bottomWidth + 1);
				polygon.addPoint(right + 1, bottom + 1);
				polygon.addPoint(right + 1, bounds.y - 1);
				graphics.fillPolygon(polygon);
			} else if (TableSetRenderer.this.showGrid) {
				graphics.setColor(Color.black);
				if (TableSetRenderer.this.linePainter == null) {
					TableSetRenderer.this.linePainter = new DashedLinePainter();
				}
				TableSetRenderer.this.linePainter.drawDashedLine(graphics, bounds.x + bounds.width, bounds.y, bounds.x + bounds.width,
						bounds.y + bounds.height - 10);
			}
			Color bottomColor = table.getMarkup().getBorderBottomColor();
			if (bottomColor == null) {
				bottomColor = Color.gray;
			}
			if (bottomWidth > 0) {
				graphics.setColor(bottomColor);
				polygon.reset();
				polygon.addPoint(bounds.x, bottom + 1);
				polygon.addPoint(bounds.x + leftWidth, bottom - bottomWidth + 1);
				polygon.addPoint(right - rightWidth + 1, bottom - bottomWidth + 1);
				polygon.addPoint(right + 1, bottom + 1);
				graphics.fillPolygon(polygon);
			} else if (TableSetRenderer.this.showGrid) {
				graphics.setColor(Color.black);
				if (TableSetRenderer.this.linePainter == null) {
					TableSetRenderer.this.linePainter = new DashedLinePainter();
				}
				TableSetRenderer.this.linePainter.drawDashedLine(graphics, bounds.x + bounds.width, bounds.y + bounds.height - 10, bounds.x,
						bounds.y + bounds.height - 10);
			}
			graphics.setColor(original);
		}

		private void paintCaption(Graphics graphics) {
			// The clip is lifted so the caption, which lies outside the rows, is not cut off; clip
			// and color are restored at the end.
			Rectangle clipBounds = graphics.getClipBounds();
			graphics.setClip(null);
			Font font = (Font) TableSetRenderer.this.model.getDomDocument().getFontCache().get(((HtmlElement2) table.getMarkup()).getComputedFont());
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			Color original = graphics.getColor();
			graphics.setColor(((HtmlElement2) table.getMarkup()).getComputedFont().getForeground());
			graphics.setFont(font);
			int lineHeight = fm.getHeight();
			int y = captionOrigin.y;
			int ascent = fm.getAscent();
			int align = table.getMode();
			// Lines are placed by table.getMode(): right, left, or centred otherwise, clamped to
			// the caption origin; the loop stops at the first null entry.
			for (int i = 0; i < captionLines.length && captionLines[i] != null; i++) {
				int lineWidth = fm.stringWidth(captionLines[i]);
				int lineX;
				if (align == TableElement.ALIGN_RIGHT) {
					lineX = captionOrigin.x + captionSize.width - lineWidth;
				} else if (align == TableElement.ALIGN_LEFT) {
					lineX = captionOrigin.x;
				} else {
					lineX = (captionSize.width - lineWidth) / 2 + captionOrigin.x;
				}
				if (lineX < captionOrigin.x) {
					lineX = captionOrigin.x;
				}
				graphics.drawString(captionLines[i], lineX, y + ascent);
				y += lineHeight;
			}
			graphics.setClip(clipBounds);
			graphics.setColor(original);
		}

		public void paint(Rectangle area, Graphics graphics, DocumentModel2 doc) {
			paint(area, graphics, doc, false);
		}

		public void paint(Rectangle area, Graphics graphics, DocumentModel2 doc, boolean rtl) {
			// Painting marks the table as fully laid out.
			fullyLaidOut = true;
			Rectangle clipBounds = graphics.getClipBounds();
			paintBackground(graphics, area);
			if (captionText != null) {
				paintCaption(graphics);
			}
			paintBorder(graphics, area);
			int top = area.y;
			int bottom = area.y + area.height;
			// The painted band is the area narrowed by the clip, when there is one.
			if (clipBounds != null) {
				top = top > clipBounds.y ? top : clipBounds.y;
				bottom = bottom < clipBounds.y + clipBounds.height ? bottom : clipBounds.y + clipBounds.height;
			}
			boolean painted = false;
			int lastSpannedRow = 0;
			for (int i = 0; i < rows.size(); i++) {
				RowRenderer row = (RowRenderer) rows.get(i);
				int rowTop = row.getTop();
				int rowBottom = row.getBottom();
				// Rows intersecting the band are painted. After a painted row, painting goes on
				// only while rows are still reached by a painted row's span. Example: row 2
				// painted with rowspan 3 keeps checking rows 3 and 4.
				if (rowTop <= bottom && rowBottom >= top) {
					row.paint(area, graphics, doc);
					painted = true;
					int span = row.getMaxRowSpan();
					if (lastSpannedRow < span + i - 1) {
						lastSpannedRow = span + i - 1;
					}
				} else if (painted && i > lastSpannedRow) {
					break;
				}
			}
			// The list marker is painted only when the table's first span begins a list item.
			if (!startsListItem(previous(TableSetRenderer.this.model.spanAt(table.getStart())), TableSetRenderer.this.model.spanAt(table.getStart()))) {
				return;
			}
			paintListMarker(graphics, doc);
		}

		/**
		 * Paints the list item marker when the table is inside a list item.
		 */
		public void paintListMarker(Graphics graphics, DocumentModel2 doc) {
			// Draws the marker of the enclosing li: its list-style image if any, a number for an
			// ol parent, otherwise a disc, circle or square by list-style-type, 15 pixels left of
			// the table.
			DocumentNode item = ((HtmlElement2) table.getMarkup()).findAncestor("li");
			if (item != null) {
				Font font = (Font) TableSetRenderer.this.model.getDomDocument().getFontCache().get(((HtmlElement) item).getComputedFont());
				FontMetrics fm = graphics.getFontMetrics(font);
				Rectangle rectangle = getFullBounds();
				// The marker baseline comes from the single-row bottom of the table's last row.
				int firstRowBottom = getRowRenderer(table.getRow(table.getRowCount() - 1)).getSingleRowBottom();
				List list = TableSetRenderer.this.editorSettings.getDocumentWords();
				if (((HtmlElement2) table.getMarkup()).searchUpward("li", null, true, null).getListStyleImage(list) != null) {
					Image image = ((HtmlElement2) table.getMarkup()).searchUpward("li", null, true, null).getListStyleImage(list);
					int width = image.getWidth(null);
					graphics.drawImage(image, rectangle.x - 15 - width, rectangle.y, null);
					return;
				}
				HtmlElement2 list2 = (HtmlElement2) item.getParent2();
				if (list2.getTagName().equals("ol")) {
					graphics.setFont(font);
					// The number is one plus the count of preceding li siblings.
					int index = 1;
					while ((item = item.previousSibling()) != null) {
						if (((HtmlElement) item).getTagName().equals("li")) {
							index++;
						}
					}
					String number = TableSetRenderer.this.formatListNumber(index, list2);
					int numberX = rectangle.x - fm.stringWidth(number) - 15 + 6;
					// The area behind the number is filled with the first background color found
					// on the list or its ancestors below body, else the document background.
					Color color;
					for (color = null; color == null && !list2.getTagName().equals("body"); color = list2.getBackgroundColor(), list2 = (HtmlElement2) list2.getParent2()) {
					}
					if (color == null) {
						color = TableSetRenderer.this.model.getBackgroundColor();
					}
					graphics.setColor(color);
					graphics.fillRect(numberX, firstRowBottom - fm.getHeight(), fm.stringWidth(number),
							fm.getHeight());
					graphics.setColor(doc.getColor());
					graphics.drawString(number, numberX, firstRowBottom - fm.getDescent());
				} else {
					graphics.setColor(doc.getColor());
					if (list2.getListStyleType() != null && list2.getListStyleType().equals("disc")) {
						graphics.fillRoundRect(rectangle.x - 15, firstRowBottom - fm.getDescent() - 3, 5, 5, 3, 3);
					}
					if (list2.getListStyleType() != null && list2.getListStyleType().equals("circle")) {
						graphics.drawRoundRect(rectangle.x - 15, firstRowBottom - fm.getDescent() - 3, 5, 5, 3, 3);
					}
					if (list2.getListStyleType() != null && list2.getListStyleType().equals("square")) {
						graphics.fillRect(rectangle.x - 15, firstRowBottom - fm.getDescent() - 3, 5, 5);
					}
				}
			}
		}

		/**
		 * Moves the rows after the given row to their new offsets and tops.
		 */
		public void shiftRowsAfter(RowRenderer row) {
			// Nothing follows the last row.
			if (row == getRow(rows.size() - 1)) {
				return;
			}
			int offset = row.getEndOffset();
			RowRenderer[] rowRdrs = getRows(offset, table.getEnd() - row.getEndOffset());
			int top = getTop();
			int rowNo = indexOfRow(table, rowRdrs[0].rowElement);
			// dy is how far the first following row is from the top computeRowTop now gives; it is
			// applied to all following rows while their offsets are chained from the given row's
			// end.
			int dy = computeRowTop(top, rowNo, rowRdrs[0]) - rowRdrs[0].getTop();
			int i = 0;
			while (i < rowRdrs.length) {
				RowRenderer next = rowRdrs[i];
				next.updateOffsets(offset);
				offset = next.getEndOffset();
				if (dy != 0) {
					next.translate(0, dy);
				}
				i++;
				rowNo++;
			}
			// On a partial layout dy is also stored in j_2.
			if (!fullyLaidOut) {
				j_2 = dy;
			}
		}

		public RowRenderer getRowRenderer(TableElement.RowElement rowElement) {
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				RowRenderer rr = (RowRenderer) rows.get(i);
				if (rr.rowElement == rowElement) {
					return rr;
				}
			}
			// Unknown rows get a renderer inserted at the row's table index, which keeps rows in
			// table order as long as earlier rows already have renderers; a row not in the table
			// gives index -1 and add throws.
			RowRenderer rr = new RowRenderer(rowElement);
			rows.add(indexOfRow(table, rowElement), rr);
			return rr;
		}

		/**
		 * Get the RowRenderer at the given index.
		 */
		public RowRenderer getRow(int index) {
			// Indexes rows directly, so it matches table indexes only while each row has a
			// renderer.
			return (RowRenderer) rows.get(index);
		}

		/**
		 * Renderers of rows that left the table are removed first, so rows stays in step with the
		 * table; missing renderers for rows in range are created.
		 */
		public RowRenderer[] getRows(int start, int length) {
			// clear deleted rows
			Iterator it = rows.iterator();
			while (it.hasNext()) {
				RowRenderer rr = (RowRenderer) it.next();
				if (indexOfRow(table, rr.rowElement) == -1) {
					it.remove();
				}
			}

			TableElement.RowElement[] rowElements = table.getRows(
					start, length);
			Vector results = new Vector();
			for (int i = 0; i < rowElements.length; i++) {
				results.addElement(getRowRenderer(rowElements[i]));
			}
			RowRenderer[] renderers = new RowRenderer[results.size()];
			results.copyInto(renderers);
			return renderers;
		}

		public void clearRows() {
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				RowRenderer rr = (RowRenderer) rows.get(i);
				rr.clear();
			}
			rows.clear();
		}

		/**
		 * Passes a document change on to the float contexts of all cells.
		 */
		public void moveFloatsAfter(ListableElement element, int change) {
			Iterator it = rows.iterator();
			while (it.hasNext()) {
				RowRenderer rr = (RowRenderer) it.next();
				Iterator it1 = rr.cells.iterator();
				while (it1.hasNext()) {
					RowRenderer.CellRenderer cr = (RowRenderer.CellRenderer) it1.next();
					FloatContext floats = cr.floats;
					if (floats != null) {
						floats.moveFloatsAfter(element, change);
					}
				}
			}
		}

		public void paintSelectionCells(Graphics g2d, ArrayList cells) {
			// Points are read as x = column and y = row, and rows is indexed by the row number
			// directly.
			int size = cells.size();
			for (int i = 0; i < size; i++) {
				Point p = (Point) cells.get(i);
				int row = p.y;
				int cl = p.x;
				TableElement.CellElement cell;
				try {
					cell = table.getRow(row).getCell(cl);
				} catch (Exception ex) {
					System.out.println("selection error "
							+ row + " " + cl);
					continue;
				}

				// Covered cells have no renderer and are not painted.
				if (cell.getKind() != 1) {
					paintCellSelection(g2d, cell, (RowRenderer) rows.get(row));
				}
			}
		}

		void paintCellSelection(Graphics g2d, TableElement.CellElement cell,
				RowRenderer rowRen) {
			if (cell.getKind() != 1) {
				Rectangle r = rowRen.getCellRenderer(cell).getBounds();
				// The cell rectangle is shifted by r_2's x and y before filling.
				g2d.fillRect(r.x - TableSetRenderer.this.r_2.x, r.y
						- TableSetRenderer.this.r_2.y, r.width, r.height);
			}
		}

		/**
		 * Returns which table border is under the point: 0 top, 1 bottom, 2
		 * left, 3 right, 4 a column separator, -1 none.
		 */
		private int findBorderAt(Point p) {
			// Borders are reported only for editable tables: the table markup must not be
			// read-only, and while the editor is read-only only tables outside the document body
			// qualify.
			if (!((HtmlElement2) table.getMarkup()).isReadOnlyElement()
					&& (!TableSetRenderer.this.editorSettings.isReadOnly() || !((HtmlElement2) table.getMarkup()).isDescendantOf(
							(HtmlElement) TableSetRenderer.this.editorSettings.getDocumentSource().getDomDocument().getBody()))) {
				// Tolerances around the borders: two extra pixels at top, left and right, four at
				// the bottom.
				int tp = table.getBorderWidth() + 2;
				int bt = table.getBorderWidth() + 4;
				int lt = table.getBorderWidth() + 2;
				int rt = table.getBorderWidth() + 2;

				int vSpace = table.getCellSpacing();
				Rectangle tableRect = getOuterBounds();

				selectedColumn = -1;

				// Inside the inner box, an x within a gap between columns selects the column to
				// its left. Example: left 0, spacing 2 and widths 100 and 80 put the first
				// separator at 102 to 104, selecting column 0.
				if (p.y > (tableRect.y + tp)
						&& p.y < (tableRect.y + tableRect.height - bt)
						&& p.x > (tableRect.x + lt)
						&& p.x < (tableRect.x + tableRect.width - rt)) {
					int numColumns = table.getColumnCount();
					int currentPosition = left + vSpace
							+ columnWidths[0];
					for (int i = 1; i < numColumns; i++) {
						if ((p.x >= currentPosition)
								&& (p.x <= currentPosition + vSpace)) {
							selectedColumn = i - 1;
							dragStartX = p.x;
							return 4;
						}
						currentPosition = currentPosition
								+ vSpace + columnWidths[i];
					}
				}
				// Edge strips are tried left, right, top, then bottom, so a corner hit reports the
				// earlier edge.
				if ((new Rectangle(tableRect.x, tableRect.y, lt,
						tableRect.height)).contains(p)) {
					return 2;
				}
				// A right-edge hit selects the last column for dragging.
				if ((new Rectangle(tableRect.x + tableRect.width, tableRect.y
						- lt, rt, tableRect.height)).contains(p)) {
					selectedColumn = columnWidths.length - 1;
					dragStartX = p.x;
					return 3;
				}
				if ((new Rectangle(tableRect.x, tableRect.y, tableRect.width, tp))
						.contains(p)) {
					return 0;
				}
				if ((new Rectangle(tableRect.x, (tableRect.y + tableRect.height)
						- bt, tableRect.width, bt)).contains(p)) {
					return 1;
				}
				return -1;
			}
			return -1;
		}

		List getColumnDragInfo() {
			if (selectedColumn == -1) {
				return null;
			}

			// Seven entries: the columnWidths array itself, the drag start x, the table's left,
			// its top, its height down to the last row's border, the selected column and the
			// table.
			List list = new ArrayList(7);
			list.add(columnWidths);
			table.getCellSpacing();
			list.add(new Integer(dragStartX));
			list.add(new Integer(left));
			list.add(new Integer(bounds.y));
			int height = getRowRenderer(table.getRow(table.getRowCount() - 1)).getSingleRowBottom() + table.getCellSpacing() + table.getBorderWidth() - bounds.y;
			list.add(new Integer(height));
			list.add(new Integer(selectedColumn));
			list.add(table);
			return list;
		}

		/**
		 * Remove all references from this renderer object.
		 */
		public void dispose() {
			// Rows are disposed and references dropped; the renderer cannot be used afterwards.
			int size = rows.size();
			for (int i = 0; i < size; i++) {
				RowRenderer rr = (RowRenderer) rows.get(i);
				rr.dispose();
			}
			rows = null;
			renderCache = null;
			pendingRows = null;
			columnCalculator = null;
			super.dispose();
		}

		public String toString() {
			return "TableRenderer@" + hashCode() + " : " + table;
		}

		/**
		 * Width limits collected for one table column.
		 */
		class CellSpec {
			/**
			 * Minimum and maximum start at ten pixels, so a column with no usable cell still gets
			 * width.
			 */
			protected int minWidth = 10;

			protected int maxWidth = 10;

			protected int reserved;

			// -1 means the column has no percentage width
			protected int percentage = -1;

			/**
			 * -1 means no fixed width; distributePercentage sets 0 for a column it gives a
			 * percentage.
			 */
			protected int fixedWidth = -1;

			/**
			 * Recorded by collectCellWidth for a cell that spans columns.
			 */
			protected int colspan = -1;

			protected int row = -1;

			protected boolean flagged = false;

			public CellSpec() {
			}

			public int getMinWidth() {
				return minWidth;
			}

			public void setMinWidth(int width) {
				minWidth = width;
			}

			public void setMaxWidth(int width) {
				maxWidth = width;
			}

			public int getMaxWidth() {
				return maxWidth;
			}

			public int getPercentage() {
				return percentage;
			}

			public void setPercentage(int value) {
				// Percentages above 100 are capped.
				if (value > 100) {
					value = 100;
				}
				this.percentage = value;
			}

			public int getFixedWidth() {
				return fixedWidth;
			}

			public void setFixedWidth(int width) {
				this.fixedWidth = width;
			}

			public String toString() {
				StringBuffer sb = new StringBuffer();
				sb.append("Min Width   : " + minWidth + "\n");
				sb.append("Max Width   : " + maxWidth + "\n");
				sb.append("Percentage  : " + percentage + "\n");
				sb.append("Colspan     : " + colspan + "\n");
				return sb.toString();
			}

			public int getColspan() {
				return colspan;
			}

			public void setColspan(int value) {
				colspan = value;
			}

			public int getRow() {
				return row;
			}

			public void setRow(int value) {
				row = value;
			}

			public boolean isFlagged() {
				return flagged;
			}

			public void setFlagged(boolean flag) {
				this.flagged = flag;
			}

			public void e() {
			}
		}

		/**
		 * Distributes the widths of cells that span several columns.
		 */
		class SpanColumnCalculator extends ColumnWidthCalculator {

			SpanColumnCalculator() {
				super();
			}

			/**
			 * For each spanning cell, given as a Point with x = column and y = row, the minimum
			 * width is spread over its columns first; then a percentage width, or a fixed width
			 * when none of the columns has a percentage, is spread too.
			 */
			void distributeSpans(ArrayList columnSpecs, ArrayList cellsWithSpan) {
				for (int i = 0; i < cellsWithSpan.size(); i++) {
					Point rc = (Point) cellsWithSpan.get(i);
					TableElement.CellElement tableCell = table.getRow(rc.y).getCell(rc.x);
					int[] sums = sumColumns(rc.x, colSpan(tableCell) + rc.x
							- 1, columnSpecs);
					distributeMinWidths(tableCell, columnSpecs, rc.y, rc.x,
							sums);
					int[] sums1 = sumColumns(rc.x, colSpan(tableCell) + rc.x
							- 1, columnSpecs);
					if (widthType(tableCell) == WIDTH_PERCENT) {
						if (sums1[2] < declaredWidth(tableCell)) {
							distributePercentage(tableCell, columnSpecs, rc.x, sums1);
						}
					} else if ((sums1[3] <= 0)
							&& (widthType(tableCell) == WIDTH_FIXED)) {
						distributeFixedWidth(tableCell, columnSpecs, rc.x, sums1[1]);
					}
				}
			}

			private void distributeMinWidths(TableElement.CellElement tableCell,
					ArrayList columnSpecs, int rowIndex, int column, int sums[]) {
				declaredWidth(tableCell);
				int columnSpan = colSpan(tableCell);
				int alloted = sums[0];
				int checkMax = sums[1];
				RowRenderer.CellRenderer cr = getRow(rowIndex).getCellRenderer(
						tableCell);
				int maxWidth = cr.getMaxWidth();
				int minWidth = cr.getMinWidth();

				// When the cell needs more minimum width than its columns have, columns with more
				// slack between minimum and maximum get more. Example: cell minimum 200 over
				// columns with minimums 50 and 50 and maximums 150 and 50 gives column 0 all 100
				// extra pixels.
				for (int i = column; i <= columnSpan + column - 1; i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					if (minWidth > alloted) {
						int allocation;
						if (alloted < checkMax) {
							allocation = Math
									.round((float) ((minWidth - alloted)
											* (cs.getMaxWidth() - cs.getMinWidth())) / (checkMax - alloted));
						} else {
							allocation = Math.round(minWidth
									- (float) alloted / columnSpan);
						}
						cs.setMinWidth(cs.getMinWidth() + allocation);
					}

					// A cell maximum above the columns' total scales each column's maximum by the
					// same ratio. Example: a cell maximum of 300 over maximums 150 and 50 gives
					// 225 and 75.
					if (maxWidth > checkMax) {
						cs.setMaxWidth(Math.round((float) (maxWidth * cs.getMaxWidth())
								/ checkMax));
					}
				}
			}

			private void distributePercentage(TableElement.CellElement tableCell, ArrayList columnSpecs,
					int column, int[] sums) {
				// Columns that already have a percentage keep their share; the rest of the cell's
				// percentage goes to the others by maximum width. Example: 60% over two columns
				// without percentages and maximums 100 and 200 gives 20 and 40.
				int cellWidth = declaredWidth(tableCell);
				int maxSum = sums[1];
				int percentSum = sums[3];
				int columnSpan = colSpan(tableCell);
				int percentageLeft = cellWidth;
				if (percentSum > 0) {
					percentageLeft = cellWidth - percentSum;
					for (int i = column; i <= columnSpan + column - 1; i++) {
						CellSpec cs = (CellSpec) columnSpecs.get(i);
						if (cs.getPercentage() > 0) {
							maxSum -= cs.getMaxWidth();
						}
					}
					// When each spanned column has a percentage, they are scaled to the cell's
					// value instead. Example: 10% and 20% under a 60% cell become 20% and 40%.
					if (maxSum == 0) {
						percentageLeft = cellWidth;
					} else {
						percentSum = cellWidth;
					}
				}
				for (int i = column; i <= columnSpan + column - 1; i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					if (cs.getPercentage() > 0) {
						cs.setPercentage(Math.round((float) cs.getPercentage() / percentSum * cellWidth));
					} else {
						int share = Math.round((float) cs.getMaxWidth() / maxSum * percentageLeft);
						// The share is at least 1, because the sums elsewhere count only
						// percentages above 0.
						if (share == 0)
							share = 1;
						cs.setPercentage(share);
						cs.setFixedWidth(0);
					}
				}
			}

			private void distributeFixedWidth(TableElement.CellElement tableCell, ArrayList columnSpecs,
					int column, int spaceToAlloc) {
				int cellWidth = declaredWidth(tableCell);
				int columnSpan = colSpan(tableCell);
				for (int i = column; i <= columnSpan + column - 1; i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					// Each column gets the cell's declared width in proportion to its maximum
					// width, and its maximum is raised to that if lower. Example: 300 over
					// maximums 100 and 200 gives 100 and 200.
					int width = (int) ((float) cs.getMaxWidth() / spaceToAlloc * cellWidth);
					cs.setFixedWidth(width);
					if (width > cs.getMaxWidth()) {
						cs.setMaxWidth(width);
					}
				}
			}

			private void expandSpan(TableElement.CellElement tableCell,
					ArrayList columnSpecs, int column, int[] sums,
					int spaceToAllot) {
				int px = sums[1];
				int columnSpan = colSpan(tableCell);
				// The shortfall between the needed width and the maximums is shared by maximum
				// width, and both minimum and maximum take the result. Example: 300 needed over
				// maximums 100 and 50 gives 200 and 100.
				int extra = spaceToAllot - px;

				for (int i = column; i <= columnSpan + column - 1; i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					int currWw = (int) ((float) cs.getMaxWidth() / px * extra);
					if (currWw + cs.getMaxWidth() > cs.getMinWidth()) {
						cs.setMinWidth(currWw + cs.getMaxWidth());
						cs.setMaxWidth(cs.getMinWidth());
					}
				}
			}

			/**
			 * Returns the sums of the minimum widths, maximum widths, fixed
			 * widths and percentages of the given columns.
			 */
			int[] sumColumns(int column, int column2, ArrayList columnSpecs) {
				// Sums run over column through column2 inclusive; fixed widths and percentages
				// count only when positive.
				int min = 0;
				int max = 0;
				int fixed = 0;
				int percentage = 0;
				for (int i = column; i <= column2; i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					min += cs.getMinWidth();
					max += cs.getMaxWidth();
					fixed += cs.getFixedWidth() > 0 ? cs.getFixedWidth() : 0;
					percentage += cs.getPercentage() > 0 ? cs.getPercentage() : 0;
				}
				return new int[] { min, max, fixed, percentage };
			}

			void applySpanMinWidths(ArrayList columnSpecs, ArrayList cellsWithSpan) {
				// Runs after percentages have been applied, so a spanning cell that still does not
				// fit its columns' maximums widens them.
				for (int i = 0; i < cellsWithSpan.size(); i++) {
					Point rc = (Point) cellsWithSpan.get(i);
					TableElement.CellElement tableCell = table.getRow(rc.y).getCell(rc.x);

					int[] sums = sumColumns(rc.x, rc.x + colSpan(tableCell)
							- 1, columnSpecs);
					if (colSpan(tableCell) < 1)
						throw new RuntimeException("Cell not contain span");
					RowRenderer.CellRenderer cr = getRow(rc.y).getCellRenderer(tableCell);
					if (cr.getMinWidth() > sums[1]) {
						expandSpan(tableCell, columnSpecs, rc.x, sums,
								cr.getMinWidth());
					}
				}
			}
		}

		/**
		 * Computes the column widths of the table from the widths of its cells.
		 */
		class ColumnWidthCalculator {
			final int maxPercentage = 100;

			SpanColumnCalculator spanCalculator = null;

			public void compute(int width) {
				computeColumns(width);
			}

			/**
			 * Steps: gather a CellSpec per column, spread spanning cells, normalize percentages,
			 * fit to a table width or inflate percentages, re-check spanning minimums, then write
			 * columnWidths.
			 */
			final void computeColumns(int pageWidth) {
				int columnCount = table.getColumnCount();
				int rowCount = table.getRowCount();
				columnWidths = new int[columnCount];
				ArrayList columnSpecs = new ArrayList();
				// hasPercentage ends true only when each column has a percentage.
				boolean hasPercentage = true;
				int sumMax = 0;
				int sumMin = 0;
				// True whenever the table has any width value, in percent or pixels.
				boolean isTableWidthPercentage = table.getWidth() != null;
				ArrayList wholeSpannedCells = new ArrayList();
				for (int i = 0; i < columnCount; i++) {
					CellSpec tmpCs = new CellSpec();
					for (int j = 0; j < rowCount; j++) {
						if (table.getRow(j).cells.size() > i) {
							TableElement.CellElement tmpCell = table.getRow(j).getCell(i);
							// Covered cells are skipped; spanning cells are collected as (column,
							// row) and handled once all columns have their own spec.
							if (tmpCell.getKind() != 1) {
								if (colSpan(tmpCell) > 1) {
									wholeSpannedCells.add(new Point(i, j));
								} else {
									collectCellWidth(tmpCs, j, tmpCell,
											isTableWidthPercentage);
								}
							}
						}
					}
					columnSpecs.add(tmpCs);
					sumMax += tmpCs.getMaxWidth();
					sumMin += tmpCs.getMinWidth();
					if (tmpCs.getPercentage() == -1) {
						hasPercentage = false;
					}
				}
				if (wholeSpannedCells.size() > 0) {
					spanCalculator = new SpanColumnCalculator();
					spanCalculator.distributeSpans(columnSpecs, wholeSpannedCells);
					// Spreading spans changes the specs, so the totals are recomputed.
					int[] sumsLocal = spanCalculator.sumColumns(0,
							columnSpecs.size() - 1, columnSpecs);
					sumMin = sumsLocal[0];
					sumMax = sumsLocal[1];
				}

				int percentage = normalizePercentages(columnSpecs);
				// With a table width the columns are fitted to the inner width, which
				// getInnerWidth recomputes from the container width.
				if (isTableWidthPercentage) {
					sumMax = distributeToTableWidth(sumMax, columnSpecs,
							percentage, getInnerWidth());
				}

				int total = inflatePercentages(sumMax, columnSpecs,
						percentage, hasPercentage, isTableWidthPercentage);

				if (wholeSpannedCells.size() > 0) {
					spanCalculator.applySpanMinWidths(columnSpecs, wholeSpannedCells);
				}

				applyWidths(columnSpecs, total, sumMin, percentage);
			}

			protected int inflatePercentages(int sumMax, ArrayList columnSpecs, int sumPercent,
					boolean allPercentage, boolean isTableWidthP) {
				// Percentages are inflated only when no table width is set. A table of exactly two
				// columns that all have percentages, the first under 100, is left as it is.
				if (sumPercent > 0 && !isTableWidthP) {
					boolean distribute = true;
					if (allPercentage) {
						int size = columnSpecs.size();
						if (size >= 2) {
							CellSpec first = (CellSpec) columnSpecs.get(0);
							if (size == 2 && first.getPercentage() < 100) {
								distribute = false;
							}
						}
					}
					if (distribute) {
						sumMax = distributePercentages(sumMax, columnSpecs, sumPercent);
					}
				}
				return sumMax;
			}

			/**
			 * Caps the column percentages so they add up to at most 100 and
			 * returns their sum.
			 */
			protected int normalizePercentages(ArrayList columnSpecs) {
				// Example: 60, 50 and 20 become 60, 40 and 0, returning 100.
				int sumOfPercentage = 0;
				int size = columnSpecs.size();
				for (int i = 0; i < size; i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					if (sumOfPercentage <= 100) {
						if (cs.getPercentage() != -1) {
							if (sumOfPercentage + cs.getPercentage() > 100) {
								cs.setPercentage(100 - sumOfPercentage);
								sumOfPercentage = 100;
							} else {
								sumOfPercentage += cs.getPercentage();
							}
						}
					} else {
						sumOfPercentage = 100;
						if (cs.getPercentage() != -1) {
							cs.setPercentage(0);
						}
					}
				}
				return sumOfPercentage;
			}

			private int distributePercentages(int sumMax, ArrayList columnSpecs, int sumPercent) {
				ArrayList freeColumns = new ArrayList();
				CellSpec last = (CellSpec) columnSpecs.get(columnSpecs.size() - 1);
				int tableWidth;
				// The table width is the inner width when percentages total 100 and the last
				// column has none. Otherwise it is the non-percentage width times 100 / (100 -
				// sum) rounded to a whole factor, but not below what any percentage column's
				// maximum implies. Example: sumMax 300 and one 50% column with maximum 100 give
				// 200 * 2 = 400.
				if (sumPercent == 100 && last.getPercentage() <= 0) {
					tableWidth = getInnerWidth();
				} else {
					int rest = sumMax;
					int minTableWidth = 0;
					for (int i = 0; i < columnSpecs.size(); i++) {
						CellSpec cs = (CellSpec) columnSpecs.get(i);
						if (cs.getPercentage() > 0) {
							rest -= cs.getMaxWidth();
							minTableWidth = Math.max((int) ((float) (cs.getMaxWidth() * 100) / cs.getPercentage()),
									minTableWidth);
						}
					}
					tableWidth = Math.max((rest <= 0 ? sumMax : rest) * Math.round(100.0F / (100 - sumPercent)),
							minTableWidth);
				}

				int fixedSum = 0;
				int freeSum = 0;
				int total = 0;
				int percentSum = 0;
				for (int i = 0; i < columnSpecs.size(); i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					if (cs.getPercentage() != -1) {
						float share = cs.getPercentage() / 100.0F;
						// A single column takes the whole table width, others their percentage of
						// it, and a maximum is replaced only by a value above the column minimum.
						// Continuing the example, the 50% column gets 200 and the total 400
						// matches.
						int width = columnSpecs.size() == 1 ? tableWidth : (int) (tableWidth * share);
						if (width > cs.getMinWidth()) {
							cs.setMaxWidth(width);
						}
						fixedSum += cs.getMaxWidth();
						percentSum += cs.getMaxWidth();
					} else if (cs.getFixedWidth() > 0) {
						fixedSum += cs.getMaxWidth();
					} else {
						freeColumns.add(new Integer(i));
						freeSum += cs.getMaxWidth();
					}
					total += cs.getMaxWidth();
				}

				// A mismatch re-spreads the width implied by the percentage columns over the free
				// ones.
				if (total != tableWidth) {
					return distributeRemaining(Math.round(percentSum * (100.0F / sumPercent)), fixedSum,
							freeColumns, columnSpecs, freeSum);
				}
				return fixedSum + freeSum;
			}

			protected int distributeRemaining(int pixels, int allocated, ArrayList freeColumns,
					ArrayList columnSpecs, int freeSum) {
				// With no free columns the allocation stands. Otherwise the rest, at least 10
				// pixels, is shared by maximum width, raising a maximum only above the minimum.
				// Example: 200 pixels over free maximums 60 and 40 give 120 and 80.
				if (freeColumns.size() == 0) {
					return allocated;
				}
				int rest = pixels - allocated;
				if (rest < 10) {
					rest = 10;
				}
				int sum = 0;
				for (int i = 0; i < freeColumns.size(); i++) {
					CellSpec cs = (CellSpec) columnSpecs.get((Integer) freeColumns.get(i));
					int alloc = (int) (rest * ((float) cs.getMaxWidth() / freeSum));
					if (alloc > cs.getMinWidth()) {
						cs.setMaxWidth(alloc);
					}
					sum += cs.getMaxWidth();
				}
				return allocated + sum;
			}

			protected int distributeToTableWidth(int sumMax, ArrayList columnSpecs, int sumPercent,
					int pageWidth) {
				int fixedSum = 0;
				int size = columnSpecs.size();
				ArrayList freeColumns = new ArrayList();
				int freeSum = 0;
				for (int i = 0; i < size; i++) {
					CellSpec cs = (CellSpec) columnSpecs.get(i);
					// Percentage columns take their share of the width but are not lowered;
					// fixed-width columns drop to their minimum when percentages reach 100; the
					// remainder goes to free columns.
					if (cs.getPercentage() > 0) {
						int width = (int) (pageWidth * (cs.getPercentage() / 100.0F));
						if (width > cs.getMaxWidth()) {
							cs.setMaxWidth(width);
						}
						fixedSum += cs.getMaxWidth();
					} else if (cs.getFixedWidth() > 0) {
						if (sumPercent >= 100) {
							cs.setMaxWidth(cs.getMinWidth());
						}
						fixedSum += cs.getMaxWidth();
					} else {
						freeSum += cs.getMaxWidth();
						freeColumns.add(new Integer(i));
					}
				}
				return distributeRemaining(pageWidth, fixedSum, freeColumns, columnSpecs, freeSum);
			}

			protected void applyWidths(ArrayList colSpecs, int sumMax,
					int sumMin, int sumPercentage) {
				int size = colSpecs.size();
				int innerWidth = getInnerWidth();
				// When even the minimums exceed the inner width, the columns get their minimums
				// and the table becomes wider than its container.
				if (sumMin > innerWidth) {
					for (int i = 0; i < size; i++) {
						columnWidths[i] = ((CellSpec) colSpecs.get(i)).getMinWidth();
					}
				} else {
					// Maximums that fit are expanded only for a table with a width; maximums that
					// do not fit are scaled down toward the minimums.
					if (sumMax <= innerWidth) {
						if (table.getWidth() != null) {
							expandToFit(innerWidth, colSpecs, sumMin, sumMax);
						}
					} else {
						scaleToFit(innerWidth, colSpecs, sumMin, sumMax);
					}
					for (int i = 0; i < size; i++) {
						columnWidths[i] = ((CellSpec) colSpecs.get(i)).getMaxWidth();
					}
					if (table.getWidth() != null) {
						// spread the remaining pixels over all columns
						int sum = 0;
						for (int i = 0; i < columnWidths.length; i++) {
							sum += columnWidths[i];
						}
						int i = 0;
						// Leftover pixels go one at a time, round-robin. Example: inner width 305
						// and widths summing to 300 over 3 columns add one pixel to columns 0, 1,
						// 2, 0 and 1.
						for (int diff = innerWidth - sum; diff > 0; diff--) {
							columnWidths[i]++;
							if (i == columnWidths.length - 1) {
								i = -1;
							}
							i++;
						}
					}
				}
			}

			protected void scaleToFit(int available, ArrayList colSpecs,
					int sumMin, int sumMax) {
				// Each column keeps its minimum plus the same fraction of its slack. Example:
				// available 400, minimums 200 and maximums 600 give ratio 0.5, so a column with
				// minimum 50 and maximum 250 gets 150.
				float ratio = (float) (available - sumMin) / (sumMax - sumMin);
				for (int i = 0; i < colSpecs.size(); i++) {
					CellSpec tmpCs = (CellSpec) colSpecs.get(i);
					int min = tmpCs.getMinWidth();
					tmpCs.setMaxWidth(min + (int) ((tmpCs.getMaxWidth() - min) * ratio));
				}
			}

			protected void expandToFit(int pageWidth, ArrayList colSpecs, int sumMin,
					int sumMax) {
				ArrayList freeColumns = new ArrayList();
				ArrayList fixedColumns = new ArrayList();
				int freeSum = 0;
				int fixedSum = 0;
				for (int i = 0; i < colSpecs.size(); i++) {
					CellSpec tmp = (CellSpec) colSpecs.get(i);
					// Only columns with a fixed width above 1 grow, each by extra times its
					// maximum over the sum of fixed widths.
					if (tmp.getPercentage() == -1 && tmp.getFixedWidth() == -1) {
						freeColumns.add(new Integer(i));
						freeSum += tmp.getMaxWidth();
					} else if (tmp.getFixedWidth() > 1) {
						fixedSum += tmp.getFixedWidth();
						fixedColumns.add(new Integer(i));
					}
				}
				if (fixedColumns.size() > 0) {
					int extra = pageWidth - sumMax;
					for (int i = 0; i < fixedColumns.size(); i++) {
						CellSpec tmp = (CellSpec) colSpecs.get((Integer) fixedColumns.get(i));
						tmp.setMaxWidth((int) (extra * ((float) tmp.getMaxWidth() / fixedSum)) + tmp.getMaxWidth());
					}
				}
			}

			private void collectCellWidth(CellSpec tmpCs, int rowIndex,
					TableElement.CellElement tmpCell, boolean tableWidthPercentage) {
				// Merges one cell into its column's spec: the largest minimum, the largest
				// declared percentage and the largest maximum win, and a fixed width raises the
				// maximum to it. A cell whose minimum exceeds its maximum counts its minimum as
				// maximum.
				if (tmpCs == null) {
					throw new IllegalArgumentException(
							"Argument can't be null");
				}
				RowRenderer.CellRenderer rendCell = getRow(rowIndex).getCellRenderer(tmpCell);
				int minWidth = rendCell.getMinWidth();
				int maxWidth = rendCell.getMaxWidth();
				if (minWidth > maxWidth) {
					maxWidth = minWidth;
				}
				int declaredWidth = declaredWidth(rendCell.cell);
				boolean percentage = widthType(rendCell.cell) == WIDTH_PERCENT;
				int widthType = widthType(rendCell.cell);
				if (percentage && tmpCs.getPercentage() < declaredWidth) {
					tmpCs.setPercentage(declaredWidth);
				}
				int span = colSpan(tmpCell);
				if (minWidth > tmpCs.getMinWidth()) {
					tmpCs.setMinWidth(minWidth);
				}
				if (widthType == WIDTH_FIXED && span <= 1) {
					int fixed = (int) ((float) declaredWidth / span);
					if (maxWidth < fixed) {
						maxWidth = fixed;
					}
					tmpCs.setFixedWidth(fixed);
					if (tmpCs.getMaxWidth() < maxWidth) {
						tmpCs.setMaxWidth(maxWidth);
					}
				} else if (tmpCs.getMaxWidth() < maxWidth) {
					tmpCs.setMaxWidth(maxWidth);
					if (span > 1) {
						tmpCs.setColspan(span);
						tmpCs.setRow(rowIndex);
					}
				}
			}
		}

		/**
		 * Lays out one table row: positions its own cells by column, sets the row height from its
		 * single-row cells, and answers hit tests within the row. cells holds CellRenderers only
		 * for own cells, ordered by start offset.
		 */
		protected class RowRenderer {
			protected TableElement.RowElement rowElement = null;

			protected List cells = null;

			/**
			 * Cache for isFixed, reset at each row layout.
			 */
			private boolean needsFixedCheck = true;

			private boolean allFixed = false;

			public RowRenderer(TableElement.RowElement row) {
				rowElement = row;
				cells = new ArrayList();
			}

			/**
			 * Returns the single-row cell, or else the own cell with the
			 * smallest row span.
			 */
			public CellRenderer getMainCell() {
				CellRenderer singleRowCell = getSingleRowCell();
				CellRenderer cellReturned = singleRowCell;
				int minSpan = -1;
				// Ties keep the first cell; the result is null only when the row has no own cell.
				if (singleRowCell == null) {
					for (int k = 0; k < cells.size(); k++) {
						CellRenderer tmpCellRenderer = getCell(k);
						if (tmpCellRenderer.cell.getKind() == 0) {
							if (minSpan == -1) {
								minSpan = rowSpan(tmpCellRenderer.cell);
								cellReturned = tmpCellRenderer;
							} else if (minSpan > rowSpan(tmpCellRenderer.cell)) {
								minSpan = rowSpan(tmpCellRenderer.cell);
								cellReturned = tmpCellRenderer;
							}
						}
					}
				}
				return cellReturned;
			}

			private CellRenderer getSingleRowCell() {
				for (int i = 0; i < cells.size(); i++) {
					CellRenderer tmp = getCell(i);
					if (tmp.cell.getKind() == 0 && rowSpan(tmp.cell) == 1) {
						return tmp;
					}
				}
				return null;
			}

			public boolean hasSingleRowCell() {
				return getSingleRowCell() != null;
			}

			public int getSingleRowHeight() {
				if (getSingleRowCell() == null) {
					return 0;
				}
				// Height of the single-row cell plus border spacing above and below; 0 for rows
				// without one.
				return 2 * table.getBorderSpacing() + getSingleRowCell().getHeight();
			}

			public int getCachedHeight() {
				// Requires a single-row cell.
				return getSingleRowCell().cachedHeight;
			}

			public int getMainCellHeight() {
				return getMainCell().getHeight() + 2 * table.getBorderSpacing();
			}

			public int getContentHeight() {
				return getMainCell().getContentHeight();
			}

			public void resetHeights() {
				// Without a single-row cell each own cell is fitted to its content. Otherwise the
				// first call records single-row heights in cachedHeight, later calls restore them
				// from the first single-row cell's cached value, and spanning cells are refitted.
				CellRenderer cellRdr = getSingleRowCell();
				if (cellRdr == null) {
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer tmp = getCell(i);
						if (tmp.cell.getKind() == 0) {
							tmp.fitHeightToContent();
							tmp.applyVerticalAlign();
						}
					}
					return;
				}

				int initialHeight = cellRdr.cachedHeight;
				if (initialHeight == -1) {
					cellRdr.cachedHeight = cellRdr.bounds.height;
				} else {
					cellRdr.bounds.height = initialHeight;
				}

				for (int i = 0; i < cells.size(); i++) {
					CellRenderer tmp = getCell(i);
					if (tmp.cell.getKind() == 0 && rowSpan(tmp.cell) == 1) {
						if (initialHeight == -1) {
							tmp.cachedHeight = tmp.bounds.height;
						} else {
							tmp.bounds.height = initialHeight;
						}
					} else if (tmp.cell.getKind() == 0) {
						tmp.fitHeightToContent();
					}
					tmp.applyVerticalAlign();
				}
			}

			public int getTop() {
				// Measured from the main cell, one border spacing above its content box.
				return getMainCell().bounds.y - table.getBorderSpacing();
			}

			public int getBottom() {
				int y = getTop();
				int max = 0;
				int size = cells.size();
				// Bottom is the top plus the tallest cell of the row, spanning ones included, plus
				// padding on both sides.
				for (int i = 0; i < size; i++) {
					int cellHeight = getCell(i).getHeight();
					if (max < cellHeight) {
						max = cellHeight;
					}
				}
				return y + max + 2 * table.getBorderSpacing();
			}

			public int getMaxRowSpan() {
				// 0 for a row without cell renderers.
				int maxCellRowSpan = 0;
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					int cellRowSpan = rowSpan(getCell(i).cell);
					if (maxCellRowSpan < cellRowSpan) {
						maxCellRowSpan = cellRowSpan;
					}
				}
				return maxCellRowSpan;
			}

			public int getSingleRowBottom() {
				return getTop() + getSingleRowHeight();
			}

			public int getMainCellBottom() {
				return getTop() + getMainCellHeight();
			}

			public Rectangle getLargestBounds() {
				return null;
			}

			public int getStartOffset() {
				return rowElement.getStart();
			}

			public int getEndOffset() {
				return rowElement.getEnd();
			}

			public int getContentStartOffset() {
				return getCell(0).getContentStartOffset();
			}

			public CellRenderer getCell(int index) {
				return (CellRenderer) cells.get(index);
			}

			/**
			 * Return the cell renderer containing this x position.
			 */
			public CellRenderer getCellAt(Point pos) {
				CellRenderer cellRender = null;
				boolean empty = true;
				// The hit zone of a cell is widened by border spacing on each side, and the last
				// cell's right edge is inclusive. Returns null when x falls outside all zones.
				int gap = table.getBorderSpacing();
				int size = cells.size();

				for (int i = 0; i < cells.size(); i++) {
					cellRender = getCell(i);
					if (i == size - 1) {
						if ((cellRender.getLeft() - gap <= pos.x)
								&& (cellRender.getRight() + gap >= pos.x)) {
							empty = false;
							break;
						}
					} else if ((cellRender.getLeft() - gap <= pos.x)
							&& (cellRender.getRight() + gap > pos.x)) {
						empty = false;
						break;
					}
				}
				if (empty) {
					cellRender = null;
				}
				return cellRender;
			}

			/**
			 * Renderers whose cell left the row are pruned; then own cells overlapping [start,
			 * start + length) get renderers, created when missing.
			 */
			public CellRenderer[] getCells(int start, int length) {
				// clear deleted cells
				Iterator it = cells.iterator();
				while (it.hasNext()) {
					CellRenderer rr = (CellRenderer) it.next();
					if (rowElement.cells.indexOf(rr.cell) == -1) {
						it.remove();
					}
				}

				TableElement.CellElement[] cellElements = (TableElement.CellElement[]) rowElement.cells
						.toArray(new TableElement.CellElement[0]);
				Vector results = new Vector();
				for (int i = 0; i < cellElements.length; i++) {
					if (cellElements[i].getKind() == 0 && cellElements[i].getEnd() > start
							&& cellElements[i].getStart() < start + length) {
						results.addElement(getCellRenderer(cellElements[i]));
					}
				}
				CellRenderer[] renderers = new CellRenderer[results.size()];
				results.copyInto(renderers);
				return renderers;
			}

			/**
			 * Get the cell renderer associated with the given cell model.
			 */
			public CellRenderer getCellRenderer(TableElement.CellElement cell) {
				// Covered cells get no renderer. A new renderer is inserted before the first one
				// that starts later, keeping cells ordered by start offset.
				if (cell.getKind() != 0)
					return null;
				CellRenderer cRdr = null;
				int start = cell.getStart();
				for (int i = 0; i < cells.size(); i++) {
					CellRenderer r = getCell(i);
					if (r.cell == cell) {
						cRdr = r;
						break;
					}
					if (start < r.getStartOffset()) {
						cRdr = new CellRenderer(cell);
						cells.add(i, cRdr);
						break;
					}
				}
				if (cRdr == null) {
					cRdr = new CellRenderer(cell);
					cells.add(cRdr);
				}
				return cRdr;
			}

			public void updateOffsets(int start) {
				CellRenderer[] cRdrs = getCells(rowElement.getStart(),
						rowElement.getEnd() - rowElement.getStart());
				// Offsets are chained from start so cell i + 1 begins where cell i ends.
				int offset = start;
				for (int i = 0; i < cRdrs.length; i++) {
					cRdrs[i].setStartOffset(offset);
					offset = cRdrs[i].getEndOffset();
				}
			}

			/**
			 * Translate the row bounds area.
			 */
			public void translate(int dx, int dy) {
				CellRenderer[] cRdrs = getCells(getStartOffset(), getEndOffset()
						- getStartOffset());
				for (int i = 0; i < cRdrs.length; i++) {
					cRdrs[i].translate(dx, dy);
				}
			}

			public void paint(Rectangle bounds, Graphics g2d, DocumentModel2 doc) {
				for (int i = 0; i < cells.size(); i++) {
					getCell(i).paint(bounds, g2d, doc);
				}
			}

			/**
			 * Compute the layout of this row.
			 */
			public void layout(int x, int y, int heightBase, int start, int length) {
				// Lays out the cells of the row at y; requires at least one cell renderer.
				CellRenderer[] cellRenderers = new CellRenderer[cells.size()];
				cells.toArray(cellRenderers);

				needsFixedCheck = true;

				int end = start + length;
				boolean heightChanged = false;
				// The first cell's cached height serves as the row's previous height; a computed
				// height above it marks the row for resizing.
				int oldCellHeight = cellRenderers[0].cachedHeight;
				if (computeHeight(heightBase) > oldCellHeight) {
					heightChanged = true;
				}

				int rowPos = cellRenderers[0].getTop();
				boolean rowPosChanged = false;

				int padding = table.getBorderSpacing();
				CellRenderer renderer = cellRenderers[0];
				int colStart = rowElement.cells.indexOf(renderer.cell);
				int span = colSpan(renderer.cell);
				// posX is the column's x plus the cell padding, so content starts one padding
				// inside its column.
				int posX = getColumnX(x, colStart) + padding;
				for (int i = 0; i < cellRenderers.length; i++) {
					TableElement.CellElement cell = renderer.cell;
					int cellStart = renderer.getStartOffset();
					int cellEnd = renderer.getEndOffset();

					// a cell outside the changed range keeps its layout unless its columns changed
					boolean intersects = CssUtils.crossesScanline(start, end, cellStart, cellEnd);
					boolean columnsChanged = false;
					if (!intersects) {
						// A spanning cell counts as changed if any of its columns changed; the
						// loop stops at the first flagged one.
						columnsChanged = columnChanged[colStart];
						int x1 = colStart + 1;
						for (; x1 < colStart + span && !columnsChanged; columnsChanged = columnChanged[x1], x1++) {
						}
					}

					if (!intersects && !columnsChanged) {
						int top = renderer.getTop();
						int left = renderer.getLeft();
						// Unchanged cells are only moved to the new position.
						if (left != posX || top != y + padding) {
							renderer.translate(posX - left, y + padding - top);
						}
					} else {
						int oldHeight;
						try {
							oldHeight = renderer.bounds.height;
						} catch (Exception ex) {
							oldHeight = -1;
						}

						// The cell gets the width of its spanned columns less padding on both
						// sides; inside the changed range only the overlapping part is laid out,
						// otherwise the whole cell.
						int availableWidth = getColumnSpanWidth(colStart,
								colSpan(cell))
								- 2 * padding;
						int layoutStart;
						int layoutLength;
						if (intersects) {
							layoutStart = start > cellStart ? start : cellStart;
							layoutLength = (end > cellEnd ? cellEnd : end) - layoutStart;
						} else {
							layoutStart = cellStart;
							layoutLength = cellEnd - cellStart;
						}

						renderer.layout(posX, y + padding, availableWidth,
								layoutStart, layoutLength, intersects);

						int cellHeight = renderer.bounds.height;
						// Single-row cells mark the row for resizing when they grow past the old
						// row height, or when a cell that filled the old height changes.
						if (rowSpan(cell) == 1
								&& (cellHeight > oldCellHeight
										|| oldHeight >= oldCellHeight && cellHeight != oldHeight)) {
							heightChanged = true;
						}
					}

					try {
						if (i < cellRenderers.length - 1) {
							renderer = cellRenderers[i + 1];
							colStart = rowElement.cells.indexOf(renderer.cell);
							span = colSpan(renderer.cell);
							posX = getColumnX(x, colStart)
									+ padding;
							// The next cell's offsets are chained to this cell's end when that end
							// lies at or after the changed range.
							if (cellEnd >= start) {
								renderer.setStartOffset(cellEnd);
							}
						}
					} catch (ArrayIndexOutOfBoundsException aioobe) {
						aioobe.printStackTrace();
					} catch (NoSuchElementException ex) {
					}
				}

				// If the first cell moved vertically during layout, all cells are aligned to its
				// new top below.
				if (rowPos != cellRenderers[0].getTop()) {
					rowPosChanged = true;
					rowPos = cellRenderers[0].getTop();
				}

				if (heightChanged) {
					// each single-row cell gets the height of the row
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer cr = getCell(i);
						if (rowSpan(cr.cell) == 1)
							cr.fitHeightToContent();
					}

					// The row height is the largest content height or height attribute of the
					// single-row cells; spanning cells keep their own height.
					int height = computeHeight(heightBase);
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer cr = getCell(i);
						if (rowSpan(cr.cell) == 1) {
							cr.bounds.height = height;
							cr.cachedHeight = height;
							cr.applyVerticalAlign();
						} else {
							cr.applyVerticalAlign();
						}
					}
				} else {
					// Otherwise single-row cells return to the old row height, undoing any height
					// the cell layout gave them.
					for (int i = 0; i < cellRenderers.length; i++) {
						if (rowSpan(cellRenderers[i].cell) == 1) {
							cellRenderers[i].bounds.height = oldCellHeight;
						}
						cellRenderers[i].applyVerticalAlign();
					}
				}

				if (rowPosChanged) {
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer crdr = getCell(i);
						if (crdr.getTop() != rowPos) {
							crdr.translate(0, rowPos - crdr.getTop());
						}
					}
				}
			}

			/**
			 * Compute the widths of each cell within the given span in this
			 * row.
			 */
			public void computeCellWidths(int start, int length) {
				CellRenderer[] cellRdrs = getCells(start, length);
				int end = start + length;
				for (int i = 0; i < cellRdrs.length; i++) {
					int cellEnd = cellRdrs[i].getEndOffset();
					// The range is clamped per cell as the rows' range is in
					// TableRenderer.computeMinMaxWidths, with start advanced to each cell's end.
					int cellLength = end > cellEnd ? cellEnd - start
							: end - start;
					cellRdrs[i].computeMinMaxWidths(start, cellLength);
					start = cellEnd;
				}
			}

			/**
			 * Updates the start offsets of the cells after the given cell.
			 */
			public void updateOffsetsAfter(CellRenderer cellRdr) {
				// Chains start offsets from the given cell's end through the rest of the row.
				CellRenderer[] cellArray = getCells(cellRdr.getEndOffset(), rowElement.getEnd()
						- cellRdr.getEndOffset());
				for (int i = 0; i < cellArray.length; i++) {
					int start = cellRdr.getEndOffset();
					cellRdr = cellArray[i];
					cellRdr.setStartOffset(start);
					cellRdr.getEndOffset();
				}
			}

			protected int computeHeight(int rowIndex) {
				// Starts from the row's height attribute when it is a plain integer, then takes
				// the largest content height and non-percent height attribute of the single-row
				// cells. Example: a row height of 40 and a cell needing 55 give 55. An exception
				// stops the scan and keeps the value found so far.
				String rowHeight = rowElement.getNode().getAttributes().getAttribute("height");
				int outRowHeight = 0;
				if (rowHeight != null && rowHeight.indexOf("%") == -1) {
					try {
						outRowHeight = Integer.parseInt(rowHeight);
					} catch (NumberFormatException nfe) {
					}
				}

				try {
					for (int i = 0; i < cells.size(); i++) {
						CellRenderer tmp = getCell(i);
						if (rowSpan(tmp.cell) == 1) {
							outRowHeight = (outRowHeight < tmp.getContentHeight()) ? tmp.getContentHeight()
									: outRowHeight;
							String cellHeight = tmp.cell.getMarkup().getAttributes().getAttribute("height");
							if (cellHeight != null && cellHeight.indexOf("%") == -1) outRowHeight = Math.max(outRowHeight, attribute(tmp.cell, "height", 0));
						}
					}
				} catch (Exception ex) {
				}

				return outRowHeight;
			}

			public boolean isFixed() {
				// Cached until the next layout; a row is fixed when each cell is.
				if (!needsFixedCheck) {
					return allFixed;
				}
				allFixed = true;
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					CellRenderer cRdr = (CellRenderer) cells.get(i);
					if (!cRdr.isFixed()) {
						allFixed = false;
						break;
					}
				}
				needsFixedCheck = false;
				return allFixed;
			}

			public void clearSizes() {
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					CellRenderer cRdr = (CellRenderer) cells.get(i);
					cRdr.syncChildren();
				}
			}

			/**
			 * clear keeps the list for reuse, while dispose also drops it.
			 */
			public void clear() {
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					CellRenderer cRdr = (CellRenderer) cells.get(i);
					cRdr.dispose();
				}
				cells.clear();
			}

			/**
			 * Remove all references from this renderer object.
			 */
			public void dispose() {
				int size = cells.size();
				for (int i = 0; i < size; i++) {
					CellRenderer cRdr = (CellRenderer) cells.get(i);
					cRdr.dispose();
				}
				cells.clear();
				cells = null;
			}

			/**
			 * Return the String representation of this object
			 */
			public String toString() {
				return "RowRenderer@" + hashCode() + " : " + rowElement;
			}

			/**
			 * Lays out one own cell as a vertical stack of child renderers, span renderers or
			 * nested table renderers from floatingTableRenderers, with bounds as its content box
			 * and border spacing drawn outside it.
			 */
			protected class CellRenderer implements LayoutContainer {
				protected int minWidth = -1;

				protected int maxWidth = -1;

				protected TableElement.CellElement cell = null;

				/**
				 * Content box of the cell; the border spacing lies outside it.
				 */
				protected Rectangle bounds = null;

				/**
				 * Row height recorded by RowRenderer; -1 until set.
				 */
				protected int cachedHeight = -1;

				/**
				 * Floats met while laying out the cell's children are collected in this context,
				 * which is built on the page floats.
				 */
				protected FloatContext floats = TableSetRenderer.this.new FloatContext(
						TableSetRenderer.this.pageFloats, this);

				/**
				 * Child renderers in offset order; syncChildren keeps them covering the cell.
				 */
				protected List children = null;

				private boolean needsFixedCheck = true;

				private boolean allFixed = false;

				public CellRenderer(TableElement.CellElement cell) {
					this.cell = cell;
					bounds = new Rectangle();
					children = new ArrayList();
				}

				public int getStartOffset() {
					return cell.getStart();
				}

				public int getEndOffset() {
					return cell.getEnd();
				}

				public int getContentStartOffset() {
					// Requires at least one child.
					return ((Renderer) children.get(0)).getContentStartOffset();
				}

				/**
				 * Return the bounds this renderer fits into.
				 */
				public Rectangle getBounds() {
					return bounds;
				}

				/**
				 * Return the top of the bounds occupied by this renderer.
				 */
				public int getTop() {
					return bounds.y;
				}

				/**
				 * Return the bottom of the bounds occupied by this renderer.
				 */
				public int getBottom() {
					return bounds.y + bounds.height;
				}

				/**
				 * Return the height of the bounds occupied by this renderer.
				 */
				public int getHeight() {
					return bounds.height;
				}

				/**
				 * Returns the height needed by the content of this cell.
				 */
				public int getContentHeight() {
					// Runs from the first child's top to the last child's bottom, minus the last
					// child's trailing margin: a nested table loses its bottom margin and the
					// fixed 10 pixels its getBottom adds; a normal paragraph loses its bottom
					// margin or the default one, and 3 pixels are added back.
					int top = ((Renderer) children.get(0)).getTop();
					ListableElement toElement = cell.getLastParagraph();
					Renderer lastRenderer = (Renderer) children
							.get(children.size() - 1);
					int cellHeight = lastRenderer.getBottom() - top;

					if (lastRenderer instanceof TableRenderer) {
						Integer bottomMargin = ((HtmlElement2) ((TableRenderer) lastRenderer).table.getMarkup()).getMarginBottom((HtmlDocument) TableSetRenderer.this.model, null, true);
						if (bottomMargin != null) {
							cellHeight -= bottomMargin.intValue();
						}
						cellHeight -= 10;
					} else {
						if (toElement.getSpec() == ParagraphSequence.ListKind.NORMAL) {
							Integer paraInf = ((HtmlElement2) lastRenderer.span.getMarkup()).getMarginBottom((HtmlDocument) TableSetRenderer.this.model,
									lastRenderer.span, false);
							if (paraInf == null) {
								cellHeight -= TableSetRenderer.this.editorSettings.getDefaultParagraphMarginBottom();
							} else {
								cellHeight -= paraInf.intValue();
							}
						}
						cellHeight += 3;
					}

					// Floats started in the cell can reach below the text; the lower of the two
					// bottoms counts.
					int computedHeight = floats.getFloatsBottom(toElement) - bounds.y;
					return computedHeight > cellHeight ? computedHeight : cellHeight;
				}

				public void fitHeightToContent() {
					bounds.height = getContentHeight();
				}

				/**
				 * Return the left of the bounds occupied by this renderer.
				 */
				public int getLeft() {
					return bounds.x;
				}

				/**
				 * Return the right of the bounds occupied by this renderer.
				 */
				public int getRight() {
					return bounds.x + bounds.width;
				}

				/**
				 * Finds the child renderer at the given y position and
				 * remembers a nested table that was hit.
				 */
				private Renderer findChildAt(Point pos) {
					// Picks the first child whose bottom lies below y, else the last child. The
					// outer table is remembered first; a nested table under the point replaces it,
					// and when that table is the first child the point must also be at or below
					// its top.
					Renderer r = null;
					int size = children.size();
					int i;
					for (i = 0; i < size; i++) {
						r = (Renderer) children.get(i);
						if (r.getBottom() > pos.y) {
							break;
						}
					}
					if (TableSetRenderer.this.lastHitTable == null) {
						TableSetRenderer.this.lastHitTable = TableRenderer.this;
					}
					if (i == size) {
						r = (Renderer) children.get(i - 1);
					} else if (r instanceof TableRenderer) {
						Rectangle tableBounds = r.getFullBounds();
						if (pos.x >= tableBounds.x
								&& pos.x < (tableBounds.x + tableBounds.width)
								&& (i > 0 || pos.y >= tableBounds.y)) {
							TableSetRenderer.this.lastHitTable = (TableRenderer) r;
						}
					}
					return r;
				}

				public CellPosition e(Point pos) {
					return findChildAt(pos).d(pos);
				}

				public int offsetAt(Point pos) {
					Renderer r = findChildAt(pos);
					int result = r.offsetAt(pos);
					// -1 from the child means the point missed its content, so the next child in
					// the cell is asked.
					if (result == -1) {
						Renderer nr = getNextChild(r);
						if (nr != null)
							result = nr.offsetAt(pos);
					}
					return result;
				}

				public int trailingOffsetAt(Point pos) {
					Renderer r = findChildAt(pos);
					int result = r.trailingOffsetAt(pos);
					if (result == -1) {
						Renderer nr = getPreviousChild(r);
						if (nr != null)
							result = nr.trailingOffsetAt(pos);
					}
					return result;
				}

				public void setStartOffset(int startOffset) {
					// Child renderers for the cell's spans are fetched afresh and chained from
					// startOffset.
					List cRdrs = getChildRenderers(TableSetRenderer.this.model.getSpansInRange(getStartOffset(), getEndOffset() - getStartOffset()));
					int offset = startOffset;
					for (int i = 0; i < cRdrs.size(); i++) {
						Renderer r = (Renderer) cRdrs.get(i);
						r.setStartOffset(offset);
						offset = r.getEndOffset();
					}
				}

				/**
				 * Translate the cell bounds area.
				 */
				public void translate(int dx, int dy) {
					// Children move with the box.
					int size = children.size();
					for (int i = 0; i < size; i++) {
						((Renderer) children.get(i)).translate(dx, dy);
					}
					bounds.translate(dx, dy);
				}

				/**
				 * Moves the content vertically according to the cell's
				 * vertical alignment.
				 */
				public void applyVerticalAlign() {
					// Spare height is the box height minus the content height; the first child is
					// moved to the top, down half the spare height or down all of it. The
					// vertical-align style wins over the valign attribute. Example: top 100,
					// height 60 and content 40 put a middle-aligned first child at 110.
					int computedHeight = bounds.height - getContentHeight();
					int top = ((Renderer) children.get(0)).getTop();
					HtmlElement2 td = (HtmlElement2) cell.getMarkup();
					String attr = td.getAttributes().getAttribute("valign"); // read where no vertical-align style is set; HTML's default is the middle
					int valign = td.getVerticalAlign() >= 0 ? td.getVerticalAlign() : "top".equalsIgnoreCase(attr) ? TableElement.VALIGN_TOP
							: "bottom".equalsIgnoreCase(attr) ? TableElement.VALIGN_BOTTOM : TableElement.VALIGN_MIDDLE;
					int heightDiff;
					if (valign == TableElement.VALIGN_TOP) {
						if (top == bounds.y)
							return;
						heightDiff = bounds.y - top;
					} else if (valign == TableElement.VALIGN_MIDDLE) {
						if (top == bounds.y + computedHeight / 2)
							return;
						heightDiff = bounds.y + computedHeight / 2 - top;
					} else {
						if (top == bounds.y + computedHeight)
							return;
						heightDiff = bounds.y + computedHeight - top;
					}
					int size = children.size();
					for (int i = 0; i < size; i++) {
						((Renderer) children.get(i)).translate(0, heightDiff);
					}
				}

				/**
				 * Return true if offset is within the bounds of this cell
				 */
				public boolean b(int offs) {
					// Half-open: the cell's end offset lies outside it.
					return cell.getStart() <= offs && offs < cell.getEnd();
				}

				private void paintBorder(Graphics g2d, Rectangle area) {
					// th is the cell padding; lines are drawn that far outside the content box.
					int th = table.getBorderSpacing();
					// A border attribute that is missing or not an integer counts as 0.
					String border = table.getAttribute("border");
					int borderWidth = 0;
					if (border != null) {
						try {
							borderWidth = Integer.parseInt(border);
						} catch (Exception ex) {
						}
					}

					if (borderWidth != 0) {
						Color defaultColor = g2d.getColor();
						String tableDark = table.getAttribute("bordercolordark");
						Color tableDarkColor = tableDark != null ? ColorNames.parseColor(tableDark) : null;
						String cellDark = cell.getMarkup().getAttributes().getAttribute("bordercolordark");
						Color cellDarkColor = cellDark != null ? ColorNames.parseColor(cellDark) : null;
						String tableBorder = table.getAttribute("bordercolor");
						Color tableBorderColor = tableBorder != null ? ColorNames.parseColor(tableBorder) : null;
						String cellBorder = cell.getMarkup().getAttributes().getAttribute("bordercolor");
						Color cellBorderColor = cellBorder != null ? ColorNames.parseColor(cellBorder) : null;
						// Left and top edges take, in order, the cell's bordercolordark, the
						// cell's bordercolor, the table's bordercolordark, the table's
						// bordercolor, then Color.gray.
						if (cellDarkColor != null) {
							g2d.setColor(cellDarkColor);
						} else if (cellBorderColor != null) {
							g2d.setColor(cellBorderColor);
						} else if (tableDarkColor != null) {
							g2d.setColor(tableDarkColor);
						} else if (tableBorderColor != null) {
							g2d.setColor(tableBorderColor);
						} else {
							g2d.setColor(Color.gray);
						}

						// left and top edges
						g2d.drawLine(bounds.x - th, bounds.y - th, bounds.x - th, bounds.y
								+ bounds.height + th - 1);
						g2d.drawLine(bounds.x - th, bounds.y - th, bounds.x + bounds.width + th - 1,
								bounds.y - th);

						String tableLight = table.getAttribute("bordercolorlight");
						Color tableLightColor = tableLight != null ? ColorNames.parseColor(tableLight) : null;
						String cellLight = cell.getMarkup().getAttributes().getAttribute("bordercolorlight");
						Color cellLightColor = cellLight != null ? ColorNames.parseColor(cellLight) : null;
						String tableBorder2 = table.getAttribute("bordercolor");
						Color tableBorderColor2 = tableBorder2 != null ? ColorNames.parseColor(tableBorder2) : null;
						String cellBorder2 = cell.getMarkup().getAttributes().getAttribute("bordercolor");
						Color cellBorderColor2 = cellBorder2 != null ? ColorNames.parseColor(cellBorder2) : null;
						// Right and bottom use the same order with bordercolorlight, ending at a
						// fixed RGB color.
						if (cellLightColor != null) {
							g2d.setColor(cellLightColor);
						} else if (cellBorderColor2 != null) {
							g2d.setColor(cellBorderColor2);
						} else if (tableLightColor != null) {
							g2d.setColor(tableLightColor);
						} else if (tableBorderColor2 != null) {
							g2d.setColor(tableBorderColor2);
						} else {
							g2d.setColor(new Color(192, 192, 192));
						}

						// right and bottom edges
						g2d.drawLine(bounds.x + bounds.width + th - 1, bounds.y - th, bounds.x
								+ bounds.width + th - 1, bounds.height + bounds.y + th - 1);
						g2d.drawLine(bounds.x - th, bounds.y + bounds.height + th - 1, bounds.x
								+ bounds.width + th - 1, bounds.y + bounds.height + th - 1);
						g2d.setColor(defaultColor);
					} else if (TableSetRenderer.this.showGrid) {
						// dotted border around each cell
						Color defaultColor = g2d.getColor();
						g2d.setColor(Color.black);
						if (TableSetRenderer.this.linePainter == null) {
							TableSetRenderer.this.linePainter = new DashedLinePainter();
						}

						// With zero cell spacing the left and top edges are skipped, the last cell
						// omits its right edge and the last row its bottom, so shared edges are
						// drawn once, by the cell left of or above them, and outer right and
						// bottom edges are left to the table border painting.
						if (table.getCellSpacing() != 0) {
							TableSetRenderer.this.linePainter.drawDashedLine(g2d, bounds.x - th, bounds.y - th,
									bounds.x - th, bounds.y + bounds.height + th - 1);
							TableSetRenderer.this.linePainter.drawDashedLine(g2d, bounds.x - th, bounds.y - th, bounds.x
									+ bounds.width + th - 1, bounds.y - th);
						}

						if (cell != RowRenderer.this.rowElement.getLastCell() || table.getCellSpacing() != 0) {
							TableSetRenderer.this.linePainter.drawDashedLine(g2d, bounds.x + bounds.width + th - 1, bounds.y - th,
									bounds.x + bounds.width + th - 1, bounds.height + bounds.y
											+ th - 1);
						}

						if (RowRenderer.this.rowElement != table.getRow(table.getRowCount() - 1)
								|| table.getCellSpacing() != 0) {
							TableSetRenderer.this.linePainter.drawDashedLine(g2d, bounds.x - th,
									bounds.y + bounds.height + th - 1, bounds.x
											+ bounds.width + th - 1, bounds.y
											+ bounds.height + th - 1);
						}
						g2d.setColor(defaultColor);
					}
				}

				/**
				 * paint background color
				 */
				private void paintBackground(Graphics g2d, Rectangle area) {
					int th = table.getBorderSpacing();
					// The background covers the padding too, but only its part inside area is
					// filled.
					Rectangle cellBounds = new Rectangle(bounds.x - th, bounds.y - th,
							bounds.width + 2 * th, bounds.height + 2 * th);
					if (area.intersects(cellBounds)) {
						Rectangle commonRect = cellBounds.intersection(area);
						Rectangle oldClip = null;
						// When a clip is set it is narrowed to the filled part and then restored
						// as its bounding rectangle.
						if (g2d.getClip() != null) {
							oldClip = g2d.getClip().getBounds();
							g2d.setClip(commonRect);
						}

						Color currentCellColor = cell.getMarkup().getBackgroundColor();
						// A cell without a background color shows the table's.
						if (currentCellColor == null) {
							currentCellColor = table.getMarkup().getBackgroundColor();
						}

						if (currentCellColor != null) {
							Color original = g2d.getColor();
							g2d.setColor(currentCellColor);
							g2d.fillRect(commonRect.x, commonRect.y,
									commonRect.width, commonRect.height);
							g2d.setColor(original);
						}

						if (oldClip != null) {
							g2d.setClip(oldClip);
						}
					}
				}

				/**
				 * Render this cell. Layout must be performed before this call.
				 */
				public void paint(Rectangle area, Graphics g2d, DocumentModel2 doc) {
					paintBackground(g2d, area);
					paintBorder(g2d, area);

					Shape oldClip = null;

					// The cell's dir attribute decides right-to-left painting of its children.
					boolean rtl = "rtl".equalsIgnoreCase(cell.getMarkup().getAttributes().getAttribute("dir"));
					int childrenSize = children.size();
					for (int i = 0; i < childrenSize; i++) {
						((Renderer) children.get(i)).paint(area, g2d, doc, rtl);
					}
					if (oldClip != null) {
						g2d.setClip(oldClip);
					}
				}

				/**
				 * Get a child renderer for element. If the element belongs to
				 * a nested table, the floating table renderer is returned.
				 */
				private Renderer getChildRenderer(ListableElement element) {
					TableElement innerTable = null;
					// Among the cell's items, the last nested table containing the element's start
					// wins, and its renderer is created lazily in floatingTableRenderers.
					// Otherwise the span renderer from spanRenderers is returned, which may be
					// null.
					for (int i = 0; i < cell.items.size(); i++) {
						if (cell.items.elementAt(i) instanceof TableElement
								&& ((TableElement) cell.items.elementAt(i)).isInside(element.getStartOffset())) {
							innerTable = (TableElement) cell.items.elementAt(i);
						}
					}
					Renderer r;
					if (innerTable != null) {
						TableRenderer fltr = (TableRenderer) TableSetRenderer.this.floatingTableRenderers
								.get(innerTable);
						if (fltr == null) {
							fltr = new TableRenderer(innerTable);
							TableSetRenderer.this.floatingTableRenderers.put(innerTable,
									fltr);
						}
						r = fltr;
					} else {
						r = (Renderer) TableSetRenderer.this.spanRenderers.get(element);
					}
					return r;
				}

				/**
				 * Get the child renderers for the given elements; the elements
				 * of a nested table map to one table renderer.
				 */
				private List getChildRenderers(ListableElement[] changed) {
					List list = new ArrayList();
					// As in renderersOf, elements inside a nested table collapse into its
					// renderer; the loop skips elements starting before the table's end and steps
					// back one on the first that does not.
					for (int i = 0; i < changed.length; i++) {
						Renderer r = getChildRenderer(changed[i]);
						if (r instanceof TableRenderer) {
							TableElement innerTable = ((TableRenderer) r).table;
							innerTable.getStart();
							int end = innerTable.getEnd();
							i++;
							for (; i < changed.length; i++) {
								if (changed[i].getStartOffset() >= end) {
									i--;
									break;
								}
							}
						}
						list.add(r);
					}
					return list;
				}

				/**
				 * Get the previous child renderer before the given child
				 * renderer.
				 */
				private Renderer getPreviousChild(Renderer renderer) {
					Object child;
					if (renderer instanceof TableRenderer) {
						child = item(((TableRenderer) renderer).table, -1);
					} else {
						child = item(renderer.span, -1);
					}
					if (child != null) {
						if (child instanceof TableElement) {
							return (Renderer) TableSetRenderer.this.floatingTableRenderers
									.get(child);
						}
						return (Renderer) TableSetRenderer.this.spanRenderers.get(child);
					}
					return null;
				}

				/**
				 * Returns the item of the cell <code>step</code> places from
				 * the given one, or null.
				 */
				private Object item(Object item, int step) {
					// Returns the cell item step places from the given item, or null outside the
					// item list.
					int k = cell.indexOf(item) + step;
					return k < 0 || k < step || k >= cell.items.size() ? null : cell.items.elementAt(k);
				}

				/**
				 * Get the next child renderer after the given child renderer.
				 */
				private Renderer getNextChild(Renderer renderer) {
					Object child;
					if (renderer instanceof TableRenderer) {
						child = item(((TableRenderer) renderer).table, 1);
					} else {
						child = item(renderer.span, 1);
					}
					if (child != null) {
						if (child instanceof TableElement) {
							return (Renderer) TableSetRenderer.this.floatingTableRenderers
									.get(child);
						}
						return (Renderer) TableSetRenderer.this.spanRenderers.get(child);
					}
					return null;
				}

				/**
				 * Get the top level child that contains the offset.
				 */
				private Renderer getChildAtOffset(int offset) {
					int size = children.size();
					for (int i = 0; i < size; i++) {
						Renderer r = (Renderer) children.get(i);
						int rs = r.getStartOffset();
						int rf = r.getEndOffset();
						if (offset >= rs && offset < rf) {
							return r;
						}
					}
					return null;
				}

				private Renderer[] getChildren(int start, int length) {
					return getChildren(start, length, false);
				}

				/**
				 * With resync the children are first reconciled with the document. A zero length
				 * gives null. Children starting before the current position count only when they
				 * reach past it, so each offset is covered once.
				 */
				private Renderer[] getChildren(int start, int length, boolean resync) {
					if (resync) {
						syncChildren();
					}
					if (length == 0) {
						return null;
					}
					List list = new ArrayList();
					int end = start + length;
					int pos = start;
					for (int i = 0; i < children.size() && pos < end; i++) {
						Renderer r = (Renderer) children.get(i);
						int rs = r.getStartOffset();
						int rf = r.getEndOffset();
						if (rs < pos) {
							if (rf > pos) {
								list.add(r);
								pos = rf;
							}
						} else {
							list.add(r);
							pos = rf;
						}
					}

					Renderer[] result = new Renderer[list.size()];
					list.toArray(result);
					return result;
				}

				/**
				 * Update the collection of top level children to reflect the
				 * current document state: removes stale and overlapping
				 * renderers and inserts the missing ones.
				 */
				private void syncChildren() {
					// Mends the children in place: those that are stale or start outside the cell
					// are removed, stale ones disposed and unregistered; a span child inside a
					// nested table gets that table's renderer inserted after it; gaps before,
					// between and after children are filled with renderers for the missing spans.
					// After an insertion or removal i steps back so the index is examined again.
					int cellStart = getStartOffset();
					int cellEnd = getEndOffset();
					int lastEnd = cellStart;
					for (int i = 0; i < children.size(); i++) {
						Renderer r = (Renderer) children.get(i);
						int rs = r.getStartOffset();
						int rf = r.getEndOffset();
						if (!r.isStale() && rs >= cellStart && rs <= cellEnd) {
							if (!(r instanceof TableRenderer)) {
								Renderer tableRdr = getChildRenderer(r.span);
								if (tableRdr != r && tableRdr instanceof TableRenderer
										&& !children.contains(tableRdr)) {
									children.add(i + 1, tableRdr);
								}
							}
							if (i == 0) {
								if (rs != cellStart) {
									List list = getChildRenderers(TableSetRenderer.this.model.getSpansInRange(cellStart,
											rs - cellStart));
									children.addAll(0, list);
									i--;
								} else {
									lastEnd = rf;
								}
							} else if (lastEnd != rs) {
								if (lastEnd < rs) {
									List list = getChildRenderers(TableSetRenderer.this.model.getSpansInRange(lastEnd,
											rs - lastEnd));
									children.addAll(i, list);
									i--;
								} else {
									Renderer prev = (Renderer) children.get(i - 1);
									int prevStart = prev.getStartOffset();
									int prevEnd = prev.getEndOffset();
									// Overlaps with the previous child: for equal ranges the table
									// renderer is kept; a child inside the previous one is
									// removed; one reaching further replaces it; and when the
									// previous child starts later, it and the earlier children
									// starting at or after this one are removed.
									if (rs == prevStart && rf == prevEnd) {
										if (r instanceof TableRenderer) {
											children.remove(i - 1);
										} else {
											children.remove(i);
										}
									} else if (rs >= prevStart) {
										if (rf <= prevEnd) {
											children.remove(i);
										} else {
											children.remove(i - 1);
											lastEnd = rf;
										}
										i--;
									} else if (prevStart > rs) {
										children.remove(--i);
										while (i > 0 && ((Renderer) children.get(i - 1)).getStartOffset() >= rs) {
											children.remove(--i);
										}
										lastEnd = rf;
									}
								}
							} else {
								lastEnd = rf;
							}
						} else {
							children.remove(i);
							i--;
							if (r.isStale()) {
								if (r instanceof TableRenderer) {
									TableSetRenderer.this.floatingTableRenderers
											.remove(((TableRenderer) r).table);
								}
								r.dispose();
							}
						}
					}
					// A tail gap is filled; if the first inserted renderer does not start at the
					// gap, the pass runs again.
					if (lastEnd != cellEnd && lastEnd < cellEnd) {
						List list = getChildRenderers(TableSetRenderer.this.model.getSpansInRange(lastEnd, cellEnd - lastEnd));
						children.addAll(list);
						if (((Renderer) list.get(0)).getStartOffset() != lastEnd) {
							syncChildren();
						}
					}
				}

				/**
				 * Checks that the children cover the cell without gaps or
				 * overlaps.
				 */
				private void checkChildren() throws Exception {
					// Consistency check: children must chain from the cell start to its end with
					// no gap or overlap; the message names the offending renderer.
					int offset = getStartOffset();
					int cellEnd = getEndOffset();
					Renderer r = null;
					Iterator it = children.iterator();
					while (it.hasNext()) {
						r = (Renderer) it.next();
						if (r.getStartOffset() != offset) {
							throw new Exception("Renderer might be overlapped/missing at offset "
									+ offset + ", rdr is " + r);
						}
						offset = r.getEndOffset();
					}
					if (r.getEndOffset() != cellEnd) {
						throw new Exception("Missing renderer, the last renderer is " + r);
					}
				}

				private boolean isValid(int time, boolean doInvalidate) {
					// Reports the cell as valid; neither argument is used.
					return true;
				}

				/**
				 * Compute the layout of this cell.
				 */
				public void layout(int x, int y, int width, int start, int length,
						boolean partial) {
					// The box is placed and sized first; its height is set from the content at the
					// end.
					bounds.x = x;
					bounds.y = y;
					bounds.width = width;
					needsFixedCheck = true;

					boolean rtl = "rtl".equalsIgnoreCase(cell.getMarkup().getAttributes().getAttribute("dir"));
					// A right-to-left cell is laid out whole, after the outer b is called with the
					// cell's range and the flag.
					if (rtl) {
						start = cell.getStart();
						length = cell.getLength();
						TableSetRenderer.this.b(start, length, rtl);
					}

					// When the cell extends past the range, the range is extended by one offset.
					if (getEndOffset() > start + length) {
						length++;
					}

					Renderer[] layoutChildRenderers = new Renderer[children
							.size()];
					children.toArray(layoutChildRenderers);
					if (layoutChildRenderers != null
							&& layoutChildRenderers.length != 0) {
						int childY = y;
						cell.getFirstParagraph();
						int limit = -1;
						Renderer prev = null;
						int end = start + length;
						int pos = start;
						for (int i = 0; i < layoutChildRenderers.length; i++) {
							// Each child is placed below the previous one's bottom plus its own
							// top margin; the first child starts at the box top.
							if (prev != null) {
								int prevBottom = prev.getBottom();
								if (layoutChildRenderers[i] instanceof TableRenderer) {
									TableRenderer rr = (TableRenderer) layoutChildRenderers[i];
									childY = prevBottom
											+ ((HtmlElement2) rr.table.getMarkup()).getMarginTop((HtmlDocument) TableSetRenderer.this.model,
													TableSetRenderer.this.model.spanAt(rr.table.getStart()), false);
								} else {
									childY = prevBottom
											+ ((HtmlElement2) layoutChildRenderers[i].span.getMarkup()).getMarginTop((HtmlDocument) TableSetRenderer.this.model,
															layoutChildRenderers[i].span, false);
								}
							}
							int rs = layoutChildRenderers[i].getStartOffset();
							int rf = layoutChildRenderers[i].getEndOffset();
							// The next child's start offset is chained to this child's end before
							// this child is laid out; exceptions from the chaining are ignored.
							try {
								if (i < layoutChildRenderers.length - 1) {
									layoutChildRenderers[i + 1].setStartOffset(rf);
								}
							} catch (ArrayIndexOutOfBoundsException | NoSuchElementException ex) {
							}
							// Children crossing the changed range lay out only the part from pos
							// on; the others are laid out whole. Children take the full cell width
							// and the cell's float context.
							if (CssUtils.crossesScanline(rs, rf, start, end)) {
								int childLength = end > rf ? rf - pos : end - pos;
								layoutChildRenderers[i].layout(x, childY, width, limit, width, pos,
										childLength, rtl, floats, false);
								pos = layoutChildRenderers[i].getEndOffset();
							} else {
								layoutChildRenderers[i].layout(x, childY, width, limit, width, rs,
										rf - rs, rtl, floats, false);
							}
							prev = layoutChildRenderers[i];
						}
						Renderer last = layoutChildRenderers[layoutChildRenderers.length - 1];
						// When the last child does not end with the cell's last paragraph,
						// shiftChildrenAfter moves any children after it to follow it.
						if (last instanceof TableRenderer) {
							if (TableSetRenderer.this.model.spanAt(((TableRenderer) last).table.getEnd() - 1) != cell.getLastParagraph()) {
								shiftChildrenAfter(last);
							}
						} else if (last.span != cell.getLastParagraph()) {
							shiftChildrenAfter(last);
						}
						bounds.height = getContentHeight();
					}
				}

				/**
				 * Computes the minimum and maximum width of the content.
				 */
				public void computeMinMaxWidths(int start, int length) {
					// Recomputed from scratch: children are resynced, then the widest minimum and
					// maximum among children in the range win, then the widest float, with 10
					// pixels as the floor.
					boolean rtl = "rtl".equalsIgnoreCase(cell.getMarkup().getAttributes().getAttribute("dir"));
					if (rtl) {
						TableSetRenderer.this.b(start, length, rtl);
					}
					this.minWidth = -1;
					this.maxWidth = -1;

					Renderer[] layoutChildRenderers = getChildren(start, length, true);
					if (layoutChildRenderers != null
							&& layoutChildRenderers.length != 0) {
						int pos = start;
						int end = start + length;
						for (int i = 0; i < layoutChildRenderers.length; i++) {
							Renderer cr = layoutChildRenderers[i];
							int rf = cr.getEndOffset();
							int rlength = end > rf ? rf - pos : end - pos;
							cr.computeMinMaxWidths(pos, rlength);
							pos += rlength;
							this.minWidth = this.minWidth > cr.getMinimumWidth() ? this.minWidth : cr.getMinimumWidth();
							this.maxWidth = this.maxWidth > cr.getMaximumWidth() ? this.maxWidth : cr.getMaximumWidth();
						}
						if (floats != null) {
							int floatWidth = floats.getWidestFloat(false);
							this.minWidth = this.minWidth > floatWidth ? this.minWidth : floatWidth;
							this.maxWidth = this.maxWidth > floatWidth ? this.maxWidth : floatWidth;
						}

						this.minWidth = this.minWidth > 10 ? this.minWidth : 10;
						this.maxWidth = this.maxWidth > 10 ? this.maxWidth : 10;

						int cellStart = cell.getStart();
						int cellLength = cell.getLength();
						// For a partial range the children outside it contribute their previously
						// computed widths, so a partial update does not narrow the cell.
						if (start != cellStart || length != cellLength) {
							// include the children outside the computed range
							List list = Arrays.asList(layoutChildRenderers);
							Collection rest = new ArrayList(children);
							rest.removeAll(list);
							Iterator it = rest.iterator();
							while (it.hasNext()) {
								Renderer cr = (Renderer) it.next();
								this.minWidth = this.minWidth > cr.getMinimumWidth() ? this.minWidth : cr.getMinimumWidth();
								this.maxWidth = this.maxWidth > cr.getMaximumWidth() ? this.maxWidth : cr.getMaximumWidth();
							}
						}
					}
				}

				/**
				 * Moves the children after the given child to its end offset
				 * and bottom.
				 */
				public void shiftChildrenAfter(Renderer renderer) {
					// Following children are moved so the first starts at the given renderer's
					// bottom, and their offsets are chained from its end; nothing moves when both
					// already match.
					int rf = renderer.getEndOffset();
					Renderer[] rdrs = getChildren(rf, cell.getEnd() - rf);
					if (rdrs != null && rdrs.length != 0) {
						int bottom = renderer.getBottom();
						int offset = renderer.getEndOffset();
						boolean moveY = rdrs[0].getTop() != bottom;
						boolean moveOffsets = rdrs[0].getContentStartOffset() != offset;
						int dy = moveY ? bottom - rdrs[0].getTop() : 0;
						for (int i = 0; i < rdrs.length && (moveY || moveOffsets); i++) {
							Renderer r = rdrs[i];
							if (moveOffsets) {
								r.setStartOffset(offset);
								offset = r.getEndOffset();
							}
							if (moveY) {
								r.translate(0, dy);
							}
						}
					}
				}

				public int getMinWidth() {
					// Includes the padding on both sides. Example: a content minimum of 80 and
					// border spacing 2 give 84.
					return minWidth + 2 * table.getBorderSpacing();
				}

				public int getMaxWidth() {
					return maxWidth + 2 * table.getBorderSpacing();
				}

				public boolean isFixed() {
					// Cached until the next layout; a cell is fixed when each child reports
					// isFixedWidth.
					if (!needsFixedCheck) {
						return allFixed;
					}
					allFixed = true;
					int size = children.size();
					for (int i = 0; i < size; i++) {
						if (!((Renderer) children.get(i)).isFixedWidth()) {
							allFixed = false;
							break;
						}
					}
					needsFixedCheck = false;
					return allFixed;
				}

				public void dispose() {
					// Nested table children are unregistered from floatingTableRenderers and
					// disposed; span children are disposed only when stale, and the others stay in
					// spanRenderers.
					if (children != null) {
						int size = children.size();
						for (int i = 0; i < size; i++) {
							Renderer r = (Renderer) children.get(i);
							if (r instanceof TableRenderer) {
								TableSetRenderer.this.floatingTableRenderers
										.remove(((TableRenderer) r).table);
								r.dispose();
							} else if (r.isStale()) {
								r.dispose();
							}
						}
					}
					children.clear();
					children = null;
					floats = null;
				}

				public String toString() {
					return "CellRenderer@" + hashCode() + " : " + cell;
				}
			}
		}
	}
}
