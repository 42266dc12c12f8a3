package com.dallator.eop.editor.layout;

import com.dallator.eop.editor.document.CharElement;
import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.FontAttributes;
import com.dallator.eop.editor.document.HorizontalRule;
import com.dallator.eop.editor.document.ImageLayout;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.document.TextElement;
import com.dallator.eop.editor.document.ToolbarItem;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.html.HtmlConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Lays out and paints one paragraph span: its characters wrapped into lines
 * by the metrics of each character's computed font, with images, rules and
 * plugin elements inline, and the list marker of a list item.
 */
public class ParagraphRenderer extends Renderer {

	protected BlockRenderer owner;

	/** one box per offset of the span: x, line top, width, line height */
	protected CharRectangleList boxes = new CharRectangleList();

	/**
	 * The line count from the last layout. It is 0 before that, and paint, hit testing and
	 * caretBounds then do nothing.
	 */
	protected int lines;

	/**
	 * Offsets within the span where each line starts, plus the span length at index lines. Line l
	 * covers lineStart[l] up to lineStart[l + 1].
	 */
	protected int[] lineStart = new int[0];

	protected int[] lineTop;

	protected int[] lineHeight;

	protected int[] lineAscent;

	// metrics of the character measured last
	private int cw, ch, ca;

	public ParagraphRenderer(BlockRenderer owner, ListableElement element) {
		this.owner = owner;
		this.span = element;
	}

	private HtmlElement block() {
		return (HtmlElement) span.getMarkup();
	}


	/** Measures the character at the offset into cw, ch, ca (width, height, ascent). */
	private void measure(DocumentModel2 doc, int p, int avail) {
		CharElement e = doc.getCharacter(p);
		if (e instanceof ImageLayout) {
			cw = ((ImageLayout) e).getTotalWidth();
			ch = ca = ((ImageLayout) e).getTotalHeight();
		} else if (e instanceof TextElement) {
			cw = ((TextElement) e).getTotalWidth();
			ch = ((TextElement) e).getTotalHeight();
			// A text element with no positive baseline sits on the line with its whole height as
			// ascent.
			ca = ((TextElement) e).getBaseline() > 0 ? ((TextElement) e).getBaseline() : ch;
		} else if (e instanceof HorizontalRule) {
			cw = ((HorizontalRule) e).getWidth(avail);
			// Eight pixels beyond the rule's size, which paintChar splits evenly above and below
			// the rule.
			ch = ca = ((HorizontalRule) e).getSize() + 8;
		} else {
			FontMetrics fm = doc.fontMetricsAt(p);
			char c = e.getCharacter();
			// Line ends, the null character and toolbar items take no width. A no-break space is
			// measured as a space.
			cw = c == '\n' || c == '\r' || c == '\0' || e instanceof ToolbarItem ? 0
					: fm.charWidth(c == '\u00a0' ? ' ' : c);
			ch = fm.getHeight();
			ca = fm.getAscent();
			int tag = doc.formatAt(p).getTag();
			// Tag 2 is drawn a third of the ascent higher, so both ascent and height grow by that
			// amount. Tag 1 is drawn lower, so only the height grows. With an ascent of 12, tag 2
			// adds 4 to each.
			if (tag == 2) {
				ca += ca / 3;
				ch += fm.getAscent() / 3;
			} else if (tag == 1) {
				ch += fm.getAscent() / 3;
			}
		}
	}

	private static boolean isBreak(CharElement e) {
		// A rule or a carriage return ends its line, and the next character starts a new one.
		return e instanceof HorizontalRule || e.getCharacter() == '\r';
	}

	public int layout(int x, int y, int width, int limit, int maxWidth, int from, int length,
			boolean rtl, BlockRenderer.FloatContext floats, boolean checkOverflow) {
		DocumentModel2 doc = owner.model;
		HtmlElement block = block();
		int start = getStartOffset();
		int count = getEndOffset() - start;
		int left = x + block.getMarginLeft();
		// At least 1, so margins wider than the block still leave some room.
		int avail = Math.max(1, width - (left - x) - block.getMarginRight());
		int[] w = new int[count], hgt = new int[count], asc = new int[count];
		boolean[] space = new boolean[count];
		// Room for one line start per character, plus one more.
		int[] starts = new int[count + 1];
		lines = 0;
		int lineX = 0;
		// The offset where the current line may be wrapped: after a space, or before or after an
		// inline element.
		int lastBreak = -1;
		for (int k = 0; k < count; k++) {
			CharElement e = doc.getCharacter(start + k);
			measure(doc, start + k, avail);
			w[k] = cw;
			hgt[k] = ch;
			asc[k] = ca;
			char c = e.getCharacter();
			boolean inline = e instanceof ImageLayout || e instanceof TextElement;
			space[k] = c == ' ' && !inline && !(e instanceof HorizontalRule);
			if (inline) {
				lastBreak = k;
			}
			// The first character opens a line. So does a rule that is not already at the start of
			// one.
			if (k == 0 || (e instanceof HorizontalRule && k > starts[lines - 1])) {
				starts[lines++] = k;
				lineX = 0;
			} else if (lineX + cw > avail && !space[k] && c != '\n' && c != '\0' && k > starts[lines - 1]) {
				int brk = lastBreak > starts[lines - 1] ? lastBreak : k;
				starts[lines++] = brk;
				lineX = 0;
				for (int j = brk; j < k; j++) {
					lineX += w[j];
				}
			}
			lineX += cw;
			if (space[k] || inline) {
				lastBreak = k + 1;
			}
			// A break as the last character opens no empty line after it.
			if (isBreak(e) && k + 1 < count) {
				starts[lines++] = k + 1;
				lineX = 0;
			}
		}
		lineStart = new int[lines + 1];
		lineTop = new int[lines];
		lineHeight = new int[lines];
		lineAscent = new int[lines];
		System.arraycopy(starts, 0, lineStart, 0, lines);
		// Closing entry, so lineStart[l + 1] is valid for the last line.
		lineStart[lines] = count;
		boxes = new CharRectangleList();
		int top = y + block.getPaddingTop();
		HtmlConstants.TextAlignment align = block instanceof HtmlElement2 ? ((HtmlElement2) block).getTextAlign() : null;
		for (int l = 0; l < lines; l++) {
			// a is the tallest ascent and d the deepest descent, so all characters share one
			// baseline. tw is the width up to the last non-space, so trailing spaces do not shift
			// centred or right-aligned lines.
			int a = 0, d = 0, lw = 0, tw = 0;
			for (int k = lineStart[l]; k < lineStart[l + 1]; k++) {
				a = Math.max(a, asc[k]);
				d = Math.max(d, hgt[k] - asc[k]);
				lw += w[k];
				if (!space[k]) {
					tw = lw;
				}
			}
			lineTop[l] = top;
			lineAscent[l] = a;
			lineHeight[l] = a + d;
			CharElement first = doc.getCharacter(start + lineStart[l]);
			// A rule's own alignment overrides the block's for the line the rule starts.
			HtmlConstants.TextAlignment la = first instanceof HorizontalRule ? ((HorizontalRule) first).getAlignment() : align;
			int bx = left;
			if (HtmlConstants.TextAlignment.CENTER.equals(la)) {
				bx += (avail - tw) / 2;
			} else if (HtmlConstants.TextAlignment.RIGHT.equals(la)) {
				bx += avail - tw;
			}
			for (int k = lineStart[l]; k < lineStart[l + 1]; k++) {
				// Every box takes the full line height, so the caret and selection cover the whole
				// line.
				LayoutBox box = new LayoutBox(w[k], a + d);
				box.setLocation(bx, top);
				boxes.append(box);
				bx += w[k];
			}
			top += a + d;
		}
		// Height runs from y through the top padding and all lines to the bottom padding. The
		// width is the available width, not the text width.
		bounds = new Rectangle(left, y, avail, top + block.getPaddingBottom() - y);
		return -1;
	}

	/** Computes the widest word (minimum) and the whole width (maximum). */
	public void computeMinMaxWidths(int from, int length) {
		DocumentModel2 doc = owner.model;
		int indent = block().getMarginLeft() + block().getMarginRight();
		int word = 0, min = 0, max = 0, line = 0;
		for (int p = getStartOffset(); p < getEndOffset(); p++) {
			CharElement e = doc.getCharacter(p);
			measure(doc, p, 0);
			boolean inline = e instanceof ImageLayout || e instanceof TextElement;
			// A space or an inline element ends a word both before and after it, so an image
			// counts as a word of its own.
			if (e.getCharacter() == ' ' || inline || isBreak(e)) {
				word = 0;
			}
			word += cw;
			line += cw;
			min = Math.max(min, word);
			max = Math.max(max, line);
			if (e.getCharacter() == ' ' || inline) {
				word = 0;
			}
			if (isBreak(e)) {
				line = 0;
			}
		}
		minimumWidth = min + indent;
		maximumWidth = max + indent;
	}

	public void translate(int dx, int dy) {
		super.translate(dx, dy);
		// Line tops move with the boxes, so hit testing and painting stay in step.
		for (int l = 0; l < lines; l++) {
			lineTop[l] += dy;
		}
		for (int k = 0; k < boxes.getSize(); k++) {
			boxes.getAt(k).translate(dx, dy);
		}
	}

	/** @return the number of lines */
	public int getLineCount() {
		return lines;
	}

	/** @return the start and end offsets of the line */
	public int[] lineOffsets(int line) {
		return new int[] { getStartOffset() + lineStart[line], getStartOffset() + lineStart[line + 1] };
	}

	/** @return the line holding the offset */
	public int lineAt(int offset) {
		int l = 0;
		while (l < lines - 1 && offset - getStartOffset() >= lineStart[l + 1]) {
			l++;
		}
		return l;
	}

	/** @return the caret bounds in front of (or after) the character at the offset */
	public Rectangle caretBounds(int offset, boolean after) {
		// Null before layout, outside the span, or past the last box.
		if (lines == 0 || offset < getStartOffset() || offset - getStartOffset() >= boxes.getSize()) {
			return null;
		}
		LayoutBox box = boxes.getAt(offset - getStartOffset());
		// The caret is 1 pixel wide, at the box's left edge, or at its right edge when after.
		return new Rectangle(after ? box.x + box.width : box.x, box.y, 1, box.height);
	}

	private int lineAtY(int y) {
		int l = 0;
		while (l < lines - 1 && y >= lineTop[l] + lineHeight[l]) {
			l++;
		}
		return l;
	}

	private int hit(Point pos, boolean trailing) {
		if (lines == 0) {
			return -1;
		}
		int l = lineAtY(pos.y);
		for (int k = lineStart[l]; k < lineStart[l + 1]; k++) {
			LayoutBox box = boxes.getAt(k);
			// Without trailing, a point left of a box's middle hits that box. With trailing, any
			// point left of its right edge does. A point past every box gives the line's last
			// offset.
			if (box.x + (trailing ? box.width : box.width / 2) > pos.x) {
				return getStartOffset() + k;
			}
		}
		return getStartOffset() + lineStart[l + 1] - 1;
	}

	public int offsetAt(Point pos) {
		return hit(pos, false);
	}

	public int trailingOffsetAt(Point pos) {
		return hit(pos, true);
	}

	/** Fills the boxes of the offsets in [a,b) line by line. */
	public void paintSelection(Graphics g, int a, int b) {
		for (int l = 0; l < lines; l++) {
			int from = Math.max(a - getStartOffset(), lineStart[l]);
			int to = Math.min(b - getStartOffset(), lineStart[l + 1]);
			if (from < to) {
				LayoutBox first = boxes.getAt(from);
				LayoutBox last = boxes.getAt(to - 1);
				// At least 4 pixels wide, so a selected character of no width, such as a line end,
				// stays visible.
				int right = Math.max(last.x + last.width, first.x + 4);
				g.fillRect(first.x, lineTop[l], right - first.x, lineHeight[l]);
			}
		}
	}

	public void paint(Rectangle area, Graphics g, DocumentModel2 doc, boolean rtl) {
		if (lines == 0) {
			return;
		}
		paintBackground(g, area);
		// Only the span that starts a list item draws the marker.
		if (startsListItem(owner.previous(span), span)) {
			paintMarker(g, doc);
		}
		for (int l = 0; l < lines; l++) {
			// Lines wholly above or below the area are skipped.
			if (lineTop[l] + lineHeight[l] < area.y || lineTop[l] > area.y + area.height) {
				continue;
			}
			int base = lineTop[l] + lineAscent[l];
			for (int k = lineStart[l]; k < lineStart[l + 1]; k++) {
				paintChar(g, doc, getStartOffset() + k, boxes.getAt(k), base);
			}
		}
	}

	private void paintChar(Graphics g, DocumentModel2 doc, int p, LayoutBox box, int base) {
		CharElement e = doc.getCharacter(p);
		if (e instanceof ImageLayout) {
			((ImageLayout) e).paintImage(g, box.x, base - ((ImageLayout) e).getTotalHeight());
			return;
		}
		if (e instanceof TextElement) {
			TextElement t = (TextElement) e;
			t.paintAt(g, box.x, base - (t.getBaseline() > 0 ? t.getBaseline() : t.getTotalHeight()));
			return;
		}
		if (e instanceof HorizontalRule) {
			HorizontalRule hr = (HorizontalRule) e;
			int size = hr.getSize();
			int y = box.y + (box.height - size) / 2;
			Color c = hr.getColor();
			g.setColor(c == null ? Color.gray : c);
			if (hr.isNoShade()) {
				g.fillRect(box.x, y, box.width, size);
			} else {
				g.draw3DRect(box.x, y, box.width - 1, size - 1, false);
			}
			return;
		}
		char c = e.getCharacter();
		// SHOWNALLCHAR: paragraph and line ends as pilcrows, spaces as middle dots
		if (doc.getContext().getDocumentEditor() != null && doc.getContext().getDocumentEditor().isShowAllCharacters()) {
			c = c == '\n' || c == '\r' ? '\u00b6' : c == ' ' ? '\u00b7' : c;
		}
		if (c == '\n' || c == '\r' || c == '\0' || e instanceof ToolbarItem) {
			return;
		}
		FontAttributes fa = doc.formatAt(p);
		if (fa.getBackground() != null) {
			g.setColor(fa.getBackground());
			g.fillRect(box.x, box.y, box.width, box.height);
		}
		Font font = doc.fontAt(p);
		FontMetrics fm = doc.fontMetricsAt(p);
		// Tag 1 draws a third of the ascent lower and tag 2 that much higher, matching what
		// measure added to the height.
		int y = base + (fa.getTag() == 1 ? fm.getAscent() / 3 : fa.getTag() == 2 ? -fm.getAscent() / 3 : 0);
		g.setFont(font);
		g.setColor(fa.getForeground() != null ? fa.getForeground() : doc.getColor());
		g.drawChars(new char[] { c == '\u00a0' ? ' ' : c }, 0, 1, box.x, y);
		if (fa.isUnderline()) {
			g.drawLine(box.x, y + 1, box.x + box.width - 1, y + 1);
		}
		if (fa.isStrikethrough()) {
			int sy = y - fm.getAscent() / 3;
			g.drawLine(box.x, sy, box.x + box.width - 1, sy);
		}
		if (e.getSpellState() == 2) {
			g.setColor(Color.red);
			// A zigzag in 2-pixel steps, alternating up and down, drawn under characters with
			// spell state 2.
			for (int x = box.x; x < box.x + box.width - 1; x += 2) {
				int up = (x - box.x) % 4 == 0 ? 1 : 3;
				g.drawLine(x, y + up, x + 2, y + 4 - up);
			}
		}
	}

	/** Paints the bullet or number of the list item left of the first line. */
	private void paintMarker(Graphics g, DocumentModel2 doc) {
		DocumentNode item = listItem(span);
		DocumentNode list = item.getParent2();
		if (!(list instanceof HtmlElement2) || lines == 0) {
			return;
		}
		HtmlElement2 l = (HtmlElement2) list;
		FontMetrics fm = doc.fontMetricsAt(getStartOffset());
		int base = lineTop[0] + lineAscent[0];
		int x = bounds.x;
		g.setColor(doc.getColor());
		if (l.getTagName().equals("ol")) {
			int index = 1;
			// The number is 1 plus the count of li elements before this item.
			for (DocumentNode n = item.previousSibling(); n != null; n = n.previousSibling()) {
				if (n instanceof HtmlElement && ((HtmlElement) n).getTagName().equals("li")) {
					index++;
				}
			}
			String number = owner.formatListNumber(index, l);
			g.setFont(doc.fontAt(getStartOffset()));
			// The number ends 9 pixels left of the block's left edge. The bullets below sit 15
			// pixels left of it.
			g.drawString(number, x - fm.stringWidth(number) - 15 + 6, base);
		} else {
			String type = l.getListStyleType();
			int y = base - fm.getAscent() / 3 - 3;
			if ("circle".equals(type)) {
				g.drawRoundRect(x - 15, y, 5, 5, 3, 3);
			} else if ("square".equals(type)) {
				g.fillRect(x - 15, y, 5, 5);
			} else if (!"none".equals(type)) {
				g.fillRoundRect(x - 15, y, 5, 5, 3, 3);
			}
		}
	}
}
