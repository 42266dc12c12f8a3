package com.dallator.eop.editor.document;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;

import com.dallator.eop.editor.DocumentSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.html.HtmlConstants.TextAlignment;
import com.dallator.eop.editor.util.RingBuffer;

/**
 * The paragraphs of a document: spans [start, end) over the character offsets,
 * in document order, each one ending with its '\n' (the last one with the
 * terminal '\0'). The offsets are kept right as characters are inserted and
 * removed. Several names stand for one operation; they are the ones the
 * editing code uses.
 */
public class ParagraphSequence {

    /** The list kind of a paragraph. */
    public enum ListKind {
        /**
         * The second value marks the list kinds: BULLET, NUMBERED and ALPHABET. isSelectable and
         * matchesNamedType read it.
         */
        NORMAL("Normal", false), BULLET("Bullet", true), NUMBERED("Numbered", true),
        ALPHABET("Alphabet", true), CODE("Code", false), SPECIAL("Special", false);

        private final String label;
        private final boolean list;

        ListKind(String label, boolean list) {
            this.label = label;
            this.list = list;
        }

        public String getLabel() {
            return label;
        }
    }

    /** The paragraph type is the list kind under its other name. */
    public static final class ParagraphType {
        public static final ListKind NORMAL = ListKind.NORMAL;

        private ParagraphType() {
        }
    }

    /** The paragraph style. */
    public enum Style {
        DEFAULT
    }

    /** The list of spans ({@link #paragraphs}). */
    public static class SpanList extends RingBuffer {
        public void release() {
            clear();
        }
    }

    /** The spans in document order. */
    public SpanList paragraphs = new SpanList();

    /**
     * One paragraph: its range, its block element and its block properties.
     * The left indent is read as y or line index, the spacing is set as x and
     * read as length, and x is read as the number of characters.
     */
    public static class ParagraphSpan implements ListableElement, DocumentSettings {
        private int start;
        private int end;
        private DocumentNode markup;
        private ListKind spec = ListKind.NORMAL;
        private byte kind;
        private TextAlignment styleSpec = TextAlignment.NONE;
        private Style style = Style.DEFAULT;
        /**
         * Because the fields are shared, setLineIndex also changes getY and getIndent, and setX
         * also changes getSpacing.
         */
        private int indent;
        private int depth;
        private int column;
        private int spacing;
        private int offset;
        private boolean disposed;

        public ListKind getSpec() { return spec; }
        public void setSpec(ListKind kind) { spec = kind; }
        public ListKind getParagraphType() { return spec; }

        public byte getBlockKind() { return kind; }
        public void setBlockKind(byte alignment) { kind = alignment; }
        public void setAlignment2(int align) { kind = (byte) align; }

        public int getStartOffset() { return start; }
        public void setStartOffset(int cx) { start = cx; }
        public int getEndOffset() { return end; }
        public void setEndOffset(int cy) { end = cy; }
        public int getCharCount() { return end - start; }
        public void setX(int x) { spacing = x; }
        public int getLength() { return spacing; }
        public int getY() { return indent; }
        public int getLineIndex() { return indent; }
        public void setLineIndex(int lineIndex) { indent = lineIndex; }
        public int getDepth() { return depth; }
        public void setDepth(int depth) { this.depth = depth; }
        public int getColumn() { return column; }
        public void setColumn(int column) { this.column = column; }

        public TextAlignment getStyleSpec() { return styleSpec; }
        public void setStyleSpec(TextAlignment align) { styleSpec = align; }
        public DocumentNode getMarkup() { return markup; }
        public void setMarkup(DocumentNode markup) { this.markup = markup; }

        public Style getStyle() { return style; }
        public void setStyle(Style style) { this.style = style; }
        public int getIndent() { return indent; }
        public void setIndent(int indent) { this.indent = indent; }
        public int getSpacing() { return spacing; }
        public void setSpacing(int spacing) { this.spacing = spacing; }
        public int getOffset() { return offset; }
        public void setOffset(int offset) { this.offset = offset; }
        public boolean isDisposed() { return disposed; }

        /** A list paragraph. */
        public boolean isSelectable() {
            return spec.list;
        }

        /** A paragraph inside a list item. */
        public boolean isMarked() {
            // Starts at the paragraph's own element. A markup that is not an HtmlElement gives
            // false.
            return markup instanceof HtmlElement && ((HtmlElement) markup).findSelfOrAncestor("li") != null;
        }

        /** Whether <code>element</code> belongs to the same block element. */
        public boolean accepts(ListableElement element) {
            return element != null && element.getMarkup() == markup;
        }

        /** Whether the paragraph's kind (6 list item, 8 div, ...) is <code>flag</code>. */
        public boolean hasFlag(int flag) {
            return kind == flag;
        }

        /** The number of lists around the paragraph. */
        public int getLevel() {
            int level = 0;
            // The paragraph's own element counts when it is a ul or ol. Each enclosing list adds
            // one, so an li in a ul in an ol gives 2.
            for (DocumentNode n = markup; n != null; n = n.getParent2()) {
                if (n instanceof HtmlElement && ("ul".equals(((HtmlElement) n).getTagName()) || "ol".equals(((HtmlElement) n).getTagName()))) {
                    level++;
                }
            }
            return level;
        }

        public HtmlConstants.ListStyleType getListStyleType() {
            switch (spec) {
            case BULLET: return HtmlConstants.ListStyleType.UNORDERED;
            case NUMBERED: case ALPHABET: return HtmlConstants.ListStyleType.ORDERED;
            case CODE: return HtmlConstants.ListStyleType.CODE;
            default: return HtmlConstants.ListStyleType.NORMAL;
            }
        }

        /** The marker of the enclosing list's type attribute (none: its default), else of the list kind. */
        public HtmlConstants.MarkerType getMarkerType() {
            HtmlElement list = markup instanceof HtmlElement ? ((HtmlElement) markup).searchAncestor(null, new String[]{"ul", "ol"}, true, null) : null;
            if (list != null) {
                String type = list.getAttributes().getAttribute("type");
                // The type value must equal a marker's CSS value exactly. Any other value, or
                // none, falls back to the tag's default.
                for (HtmlConstants.MarkerType m : new HtmlConstants.MarkerType[] { HtmlConstants.MarkerType.DECIMAL, HtmlConstants.MarkerType.LOWER_ALPHA,
                        HtmlConstants.MarkerType.UPPER_ALPHA, HtmlConstants.MarkerType.LOWER_ROMAN, HtmlConstants.MarkerType.UPPER_ROMAN,
                        HtmlConstants.MarkerType.DISC, HtmlConstants.MarkerType.CIRCLE, HtmlConstants.MarkerType.SQUARE }) {
                    if (m.getCssValue().equals(type)) return m;
                }
                return "ol".equals(list.getTagName()) ? HtmlConstants.MarkerType.DECIMAL : HtmlConstants.MarkerType.DISC;
            }
            switch (spec) {
            case BULLET: return HtmlConstants.MarkerType.DISC;
            case NUMBERED: return HtmlConstants.MarkerType.DECIMAL;
            case ALPHABET: return HtmlConstants.MarkerType.LOWER_ALPHA;
            default: return HtmlConstants.MarkerType.DEFAULT;
            }
        }

        /** The block style of the paragraph's element. */
        public HtmlConstants.BlockStyle getBlockStyle() {
            // A markup that is not an HtmlElement gives the empty tag and so NONE. Tags are
            // lower-cased first, so "H1" counts as h1.
            String tag = markup instanceof HtmlElement ? ((HtmlElement) markup).getTagName().toLowerCase() : "";
            switch (tag) {
            case "h1": return HtmlConstants.BlockStyle.HEADING_1;
            case "h2": return HtmlConstants.BlockStyle.HEADING_2;
            case "h3": return HtmlConstants.BlockStyle.HEADING_3;
            case "h4": return HtmlConstants.BlockStyle.HEADING_4;
            case "h5": return HtmlConstants.BlockStyle.HEADING_5;
            case "h6": return HtmlConstants.BlockStyle.HEADING_6;
            case "pre": return HtmlConstants.BlockStyle.PREFORMATTED;
            case "div": return HtmlConstants.BlockStyle.DIV;
            case "p": return HtmlConstants.BlockStyle.STANDARD;
            default: return HtmlConstants.BlockStyle.NONE;
            }
        }

        /** Takes the block properties of <code>from</code>, not its range or element. */
        void copyProperties(ListableElement from) {
            // Throws ClassCastException for any ListableElement that is not a ParagraphSpan. The
            // range, the markup and disposed stay as they were.
            ParagraphSpan s = (ParagraphSpan) from;
            spec = s.spec;
            kind = s.kind;
            styleSpec = s.styleSpec;
            style = s.style;
            indent = s.indent;
            depth = s.depth;
            column = s.column;
            spacing = s.spacing;
            offset = s.offset;
        }
    }

    /**
     * Creates a paragraph. <code>y</code> and <code>lineIndex</code> are both the
     * left indent, <code>length</code> the spacing.
     */
    public static ParagraphSpan createTypedParagraph(ListKind spec, byte kind, TextAlignment align, int y,
            int column, int depth, int lineIndex, int length, int start, int end) {
        ParagraphSpan p = new ParagraphSpan();
        p.spec = spec;
        p.kind = kind;
        p.styleSpec = align;
        p.indent = y;
        p.column = column;
        p.depth = depth;
        // This overwrites the indent set from y just above, so when the two differ, lineIndex is
        // the one kept.
        p.indent = lineIndex;
        p.spacing = length;
        p.start = start;
        p.end = end;
        return p;
    }

    /** A copy of <code>e</code> (properties and element) over [start, end). */
    public static ParagraphSpan copyWithRange(ListableElement e, int start, int end) {
        ParagraphSpan p = new ParagraphSpan();
        p.copyProperties(e);
        p.markup = e.getMarkup();
        p.start = start;
        p.end = end;
        return p;
    }

    public static ParagraphSpan copyRange(ListableElement e, int start, int end) {
        return copyWithRange(e, start, end);
    }

    /** Whether the paragraph's list kind is a "list" or a "plain" one. */
    public static boolean matchesNamedType(ListableElement e, String type) {
        // Any type other than "list", null included, asks for a plain kind. A NORMAL paragraph
        // therefore matches "plain" and also null.
        return e.getSpec().list == "list".equals(type);
    }

    public int count() {
        return paragraphs.size();
    }

    public ListableElement get(int index) {
        return (ListableElement) paragraphs.get(index);
    }

    public ListableElement getAt(int index) {
        return get(index);
    }

    public int indexOf(ListableElement span) {
        return paragraphs.indexOf(span);
    }

    public Enumeration elements() {
        return paragraphs.elements();
    }

    public ListableElement first() {
        return paragraphs.isEmpty() ? null : get(0);
    }

    public ListableElement getFirst() {
        return first();
    }

    public ListableElement rootNode() {
        return first();
    }

    public ListableElement last() {
        return paragraphs.isEmpty() ? null : get(paragraphs.size() - 1);
    }

    /** The paragraph after <code>span</code>, or null. */
    public ListableElement next(ListableElement span) {
        int i = indexOf(span);
        // A span that is not in the sequence (index -1) gives null rather than the first
        // paragraph.
        return i < 0 || i + 1 >= paragraphs.size() ? null : get(i + 1);
    }

    public ListableElement nextOf(ListableElement span) {
        return next(span);
    }

    /** The paragraph before <code>span</code>, or null. */
    public ListableElement previous(ListableElement span) {
        int i = indexOf(span);
        return i <= 0 ? null : get(i - 1);
    }

    /** Whether <code>next</code> directly follows <code>span</code>. */
    public boolean isAfter(ListableElement span, ListableElement next) {
        int i = indexOf(span);
        return i >= 0 && i + 1 < paragraphs.size() && get(i + 1) == next;
    }

    /**
     * Gives the index of the last span starting at or before pos, or -1 for an empty sequence or a
     * pos outside [0, last end]. The spans must be sorted by start. Example: with [0,5) and [5,9),
     * pos 4 gives 0, pos 5 and pos 9 give 1, and pos 10 gives -1.
     */
    private int indexAt(int pos) {
        int n = paragraphs.size();
        if (n == 0 || pos < 0 || pos > get(n - 1).getEndOffset()) {
            return -1;
        }
        int lo = 0, hi = n - 1;
        while (lo < hi) {
            // Rounds up so that lo = mid always makes progress; rounding down would loop forever
            // when hi = lo + 1.
            int mid = (lo + hi + 1) >>> 1;
            if (get(mid).getStartOffset() <= pos) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** The paragraph holding the character at <code>pos</code> (the last one for the end offset), or null. */
    public ListableElement paragraphAt(int pos) {
        int i = indexAt(pos);
        return i < 0 ? null : get(i);
    }

    public ListableElement getParagraph(int pos) {
        return paragraphAt(pos);
    }

    public ListableElement lineAt(int pos) {
        return paragraphAt(pos);
    }

    public ListableElement blockAt(int pos) {
        return paragraphAt(pos);
    }

    public ListableElement findAt(int pos) {
        return paragraphAt(pos);
    }

    /** The paragraphs that hold the characters [start, start + length), at least the one at start. */
    public ListableElement[] getParagraphs(int start, int length) {
        int first = indexAt(start);
        if (first < 0) {
            return new ListableElement[0];
        }
        int last = indexAt(start + length - 1);
        // The last character lies outside, or before the first paragraph. An empty or negative
        // length keeps only the paragraph at start, and a range running past the end stops at the
        // last paragraph. Example: with [0,5) and [5,9), start 5 and length 0 give just the
        // second.
        if (last < first) {
            last = start + length - 1 < start ? first : paragraphs.size() - 1;
        }
        ListableElement[] spans = new ListableElement[last - first + 1];
        for (int i = first; i <= last; i++) {
            spans[i - first] = get(i);
        }
        return spans;
    }

    public ListableElement[] paragraphs(int start, int length) {
        return getParagraphs(start, length);
    }

    public ListableElement[] rangeAt(int start, int length) {
        return getParagraphs(start, length);
    }

    public ListableElement[] getBlocks(int start, int length) {
        return getParagraphs(start, length);
    }

    /** Adds <code>span</code> over [start, start + length) in its place by offset. */
    public void insert(ListableElement span, int start, int length) {
        // Sets only this span's offsets; the other spans keep theirs.
        span.setStartOffset(start);
        span.setEndOffset(start + length);
        int i = paragraphs.size();
        // Steps back past spans that start later, so a span with the same start goes after those
        // already there.
        while (i > 0 && get(i - 1).getStartOffset() > start) {
            i--;
        }
        paragraphs.add(i, span);
    }

    /** Puts <code>span</code> right after <code>after</code>. */
    public void link(ParagraphSpan after, ParagraphSpan span) {
        paragraphs.add(indexOf(after) + 1, span);
    }

    public void unlink(ParagraphSpan span) {
        remove(span);
    }

    /** Takes <code>span</code> out of the sequence; the offsets stay as they are. */
    public void remove(ListableElement span) {
        // Later spans keep their offsets. Taking the characters out is a separate shrinkAt.
        paragraphs.remove(span);
    }

    /** Gives the paragraph at <code>pos</code> the block properties of <code>e</code>. */
    public void setAt(int pos, ListableElement e) {
        ((ParagraphSpan) paragraphAt(pos)).copyProperties(e);
    }

    /** <code>to</code> takes the block properties and the element of <code>from</code>. */
    public void transfer(ListableElement from, ListableElement to) {
        ((ParagraphSpan) to).copyProperties(from);
        to.setMarkup(from.getMarkup());
    }

    public void copyFrom(ListableElement from, ListableElement to) {
        transfer(from, to);
    }

    /** <code>span</code> reaches over <code>next</code> (to its end). */
    public void merge(ListableElement span, ListableElement next) {
        // next stays in the sequence with its own range, so both cover its characters until it is
        // removed.
        span.setEndOffset(next.getEndOffset());
    }

    public void extendBy(ListableElement span, ListableElement next) {
        merge(span, next);
    }

    /** <code>count</code> characters were inserted at <code>pos</code>: the paragraph there grows, the later ones move. */
    public void growAt(int pos, int count) {
        int n = paragraphs.size();
        // Text added at or past the last end only lengthens the last paragraph, which has nothing
        // after it to move.
        if (n > 0 && pos >= get(n - 1).getEndOffset()) {
            ListableElement last = get(n - 1);
            last.setEndOffset(last.getEndOffset() + count);
            return;
        }
        for (int i = 0; i < n; i++) {
            ListableElement s = get(i);
            // The test is strictly after pos. A paragraph starting at pos keeps its start and
            // takes the new characters, and one ending at pos does not grow. Example: with [0,5)
            // and [5,9), growAt(5, 3) gives [0,5) and [5,12); growAt(2, 3) gives [0,8) and [8,12).
            if (s.getStartOffset() > pos) {
                s.setStartOffset(s.getStartOffset() + count);
            }
            if (s.getEndOffset() > pos) {
                s.setEndOffset(s.getEndOffset() + count);
            }
        }
    }

    public void insertChars(int pos, int count) {
        growAt(pos, count);
    }

    /** <code>span</code> grows by <code>count</code> characters at its end, the later paragraphs move. */
    public void growAtEnd(ListableElement span, int count) {
        // Uses one before the end, so span itself grows and the next span, which starts at the old
        // end, moves. Example: with [0,5) and [5,9), growing the first by 2 gives [0,7) and
        // [7,11).
        growAt(span.getEndOffset() - 1, count);
    }

    /** The characters [pos, pos + count) were removed: the paragraphs shrink and move. */
    public void shrinkAt(int pos, int count) {
        for (int i = 0, n = paragraphs.size(); i < n; i++) {
            ListableElement s = get(i);
            // Spans inside the removed range become empty at pos but stay in the sequence.
            s.setStartOffset(removed(s.getStartOffset(), pos, count));
            s.setEndOffset(removed(s.getEndOffset(), pos, count));
        }
    }

    private static int removed(int offset, int pos, int count) {
        // Offsets up to pos stay. Those in (pos, pos + count] fall to pos, and later ones move
        // back by count. Example with pos 3 and count 4: 2 stays 2, 5 and 7 become 3, and 9
        // becomes 5.
        return offset <= pos ? offset : offset <= pos + count ? pos : offset - count;
    }

    public void removeChars(int pos, int count) {
        shrinkAt(pos, count);
    }

    /**
     * Splits <code>span</code> at <code>pos</code>: it keeps [start, pos), and
     * a copy of it over [pos, end) follows it, which is returned. With flag the
     * markup is split too: a copy of the block element follows it and takes the
     * later characters with their elements, an element holding characters on
     * both sides being copied (else the caller gives one part its markup).
     */
    public ListableElement convert(int pos, ListableElement span, HtmlDocument document, boolean flag) {
        // Built before span's end is cut, because it needs the old end.
        ParagraphSpan next = copyWithRange(span, pos, span.getEndOffset());
        span.setEndOffset(pos);
        paragraphs.add(indexOf(span) + 1, next);
        HtmlElement block = (HtmlElement) span.getMarkup();
        // Without flag, or for a block with no parent, both parts share span's element.
        if (flag && block != null && block.getParent2() != null) {
            Map before = new IdentityHashMap(), copies = new IdentityHashMap();
            // Collects every element between a character before pos and the block. These hold
            // left-side characters, so they are copied rather than moved.
            for (int i = span.getStartOffset(); i < pos; i++) {
                for (DocumentNode n = document.getCharacter(i).getMarkup(); n != null && n != block; n = n.getParent2()) {
                    before.put(n, n);
                }
            }
            // in a cell or the body itself the later part becomes a paragraph there
            boolean cell = "_td_th_body_".indexOf("_" + block.getTagName() + "_") >= 0;
            // The tag must match in lower case. The underscores keep a fragment such as "t" or "d"
            // from matching inside another name.
            HtmlElement clone = cell ? new HtmlElement2("p") : (HtmlElement) block.clone();
            // A cell or the body gets the new p as its last child; any other block gets its clone
            // as its next sibling.
            if (cell) block.appendChild(clone);
            else block.getParent2().insertBefore(clone, block.nextSibling());
            clone.applyStyleRules(document.domDocument.getFontCache(), document.domDocument.getFontMetricsCache(), document.editor);
            // Seeds the map so that moveToCopy stops at the block and hangs moved elements under
            // the clone.
            copies.put(block, clone);
            // Visits the later characters in order, so moved and copied elements are appended to
            // the clone in document order.
            for (int i = pos; i < next.getEndOffset(); i++) {
                CharElement c = document.getCharacter(i);
                c.setMarkup(moveToCopy(c.getMarkup(), block, before, copies, document));
            }
            next.setMarkup(clone);
        }
        return next;
    }

    /**
     * The element standing for n in the copy of block: n itself, moved there
     * with its subtree, or a copy of n if it holds characters left in block.
     */
    private static DocumentNode moveToCopy(DocumentNode n, HtmlElement block, Map before, Map copies, HtmlDocument document) {
        // Elements outside the block belong to neither part and stay where they are.
        if (n != block && !n.isDescendantOf(block)) return n;
        DocumentNode copy = (DocumentNode) copies.get(n);
        // Each element is moved or copied only once, however many characters it holds.
        if (copy != null) return copy;
        // The parent is resolved first, so the place for n exists before n goes in. The recursion
        // ends at block, whose copy is already in the map.
        DocumentNode parent = moveToCopy(n.getParent2(), block, before, copies, document);
        if (before.containsKey(n)) {
            copy = (DocumentNode) ((HtmlElement) n).clone();
            parent.appendChild(copy);
            ((HtmlElement) copy).applyStyleRules(document.domDocument.getFontCache(), document.domDocument.getFontMetricsCache(), document.editor);
        } else {
            copy = n;
            // When the parent was moved whole, n came along with it and stays put.
            if (parent != n.getParent2()) parent.appendChild(n.getParent2().removeChild(n, false));
        }
        copies.put(n, copy);
        return copy;
    }

    public ListableElement convertWithFlags(int pos, ListableElement span, HtmlDocument document, boolean flag, boolean flag2) {
        return convert(pos, span, document, flag);
    }

    public ListableElement createNode(int pos, ListableElement span, HtmlDocument document, boolean flag, boolean flag2) {
        return convert(pos, span, document, flag);
    }

    public ListableElement insertParagraph(int pos, ListableElement span, HtmlDocument document, boolean flag, boolean flag2) {
        return convert(pos, span, document, flag);
    }
}
