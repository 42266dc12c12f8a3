package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.DocumentTree;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.html.HtmlConstants.TextAlignment;
import java.util.Hashtable;
import java.util.Vector;

public class HtmlDocument implements DocumentModel2 {

	// ==========================================================================
	//
	// STATIC FIELDS
	//
	// ==========================================================================

	public static Integer TYPE_BLOCK = new Integer(1);
	public static Integer DEFAULT_LEVEL = new Integer(2);

	// ==========================================================================
	//
	// SELECTION DEFINITION
	//
	// ==========================================================================

	protected EditorSettings editor;
	protected DocumentTree selection2;
	protected ParagraphSequence layout;
	protected Hashtable attributes2;
	boolean enabled = true;
	private int mode;
	private Context context = null;

	// ==========================================================================
	//
	// STYLE CHANGING
	//
	// ==========================================================================

	/**
	 * Sets the alignment of all paragraphs overlapping with the specified
	 * range of the document. An alignment without an HTML value removes the
	 * alignment.
	 */
	public void setAlignment(TextAlignment alignment, int width, int length) {
		String style = null;
		if (alignment.equals(TextAlignment.LEFT))
			style = "left";
		else if (alignment.equals(TextAlignment.CENTER))
			style = "center";
		else if (alignment.equals(TextAlignment.RIGHT))
			style = "right";
		else if (alignment.equals(TextAlignment.JUSTIFY))
			style = "justify";

		if (length == 0) length = 1;
		ListableElement[] paragraphs = layout.getParagraphs(width, length);
		DocumentNode para = null;
		String pSet = "_h1_h2_h3_h4_h5_h6_p_span_div_td_";
		for (int i = 0; i < paragraphs.length; i++) {
			HtmlElement2 el = (HtmlElement2) paragraphs[i].getMarkup();
			if (!paragraphs[i].getStyleSpec().equals(TextAlignment.NONE) && style == null) {
				while (el != null && el.getAttributes().getValue("align") == null)
					el = (HtmlElement2) el.getParent2();
				if (el == null)
					el = (HtmlElement2) paragraphs[i].getMarkup();
			}
			if (pSet.indexOf("_" + el.getTagName() + "_") != -1) {
				boolean nextInContainer = false;
				boolean prevInContainer = false;
				ListableElement next = nextSpan(paragraphs[i]);
				ListableElement prev = previousSpan(paragraphs[i]);
				if (next != null
					&& (next.getAlignment2() == 8
						|| next.getAlignment2() == 7
						|| next.getAlignment2() == 6)
					&& next.getMarkup() != null) {
					DocumentNode parent = next.getMarkup();
					if (paragraphs[i].getMarkup().getParent2() == parent)
						nextInContainer = true;
				}
				if (!nextInContainer
					&& prev != null
					&& (prev.getAlignment2() == 8
						|| prev.getAlignment2() == 7
						|| prev.getAlignment2() == 6)
					&& prev.getMarkup() != null) {
					DocumentNode parent = prev.getMarkup();
					if (paragraphs[i].getMarkup().getParent2() == parent)
						prevInContainer = true;
				}
				if (style == null
					&& ParagraphSequence.matchesNamedType(paragraphs[i], "list")
					&& el.getTagName().equals("p")
					&& !nextInContainer
					&& !prevInContainer) {
					// an unaligned paragraph inside a list is dissolved into its parent
					paragraphs[i].setMarkup(el.getParent2());
					paragraphs[i].setAlignment((byte) 6);
					Vector removed = new Vector();
					for (int iter = paragraphs[i].getWidth();
						iter < paragraphs[i].getHeight();
						iter++) {
						CharElement c = getCharacter(iter);
						HtmlElement par = (HtmlElement) c.getMarkup();
						if (par instanceof HtmlElement2) {
							if (!((HtmlElement) c.getMarkup()).getTagName().equals("hr"))
								c.setMarkup(el.getParent2());
						} else if (
							par.isDescendantOf((DocumentNode) el)
								&& !removed.contains(DocumentNode.findChildOf(el, par))) {
							removed.addElement(DocumentNode.findChildOf(el, par));
						}
					}
					for (int iter = 0; iter < removed.size(); iter++) {
						el.removeChild((DocumentNode) removed.elementAt(iter), false);
						el.getParent2().appendChild((DocumentNode) removed.elementAt(iter));
					}
					el.getParent2().removeChild(el, false);
				} else
					el.getAttributes().setValue("align", style);
				DocumentEditor.applyStylesRecursively(el, selection2.getElements(), selection2.getNodes(), editor);
			} else if (el.getTagName().equals("hr")) {
				if (!"justify".equalsIgnoreCase(style)) {
					el.getAttributes().setValue("align", style);
					DocumentEditor.applyStylesRecursively(el, selection2.getElements(), selection2.getNodes(), editor);
				}
			} else {
				boolean create = true;
				if (el.isReadOnlyArea()) {
					if (DocumentEditor.isEdgeParagraph(this, paragraphs[i], 0))
						create = false;
				}
				if (create) {
					para = new HtmlElement2("p");
					((HtmlElement) para).getAttributes().setValue("align", style);
					
					if (paragraphs[i].getAlignment2() == 7) {
						if (style != null) {
							DocumentNode prev = el;
							while (prev != null
								&& !((HtmlElement) prev).getTagName().equals("body")
								&& !((HtmlElement) prev).getTagName().equals("div")) {
								prev = (HtmlElement2) prev.getParent2();
							}
							if (prev != null && !((HtmlElement) prev).getTagName().equals("body"))
								((HtmlElement) prev).getAttributes().setValue("align", style);
							else {
								// no enclosing division: wrap the paragraph in an aligned one
								para = new HtmlElement2("div");
								((HtmlElement) para).getAttributes().setValue("align", style);
								el.getParent2().insertBefore(para, el);
								el.getParent2().removeChild(el, false);
								para.appendChild(el);
							}
						} else {
							while (el != null
								&& !el.getTagName().equals("body")
								&& el.getAttributes().getValue("align") == null) {
								el = (HtmlElement2) el.getParent2();
							}
							if (el != null && !el.getTagName().equals("body"))
								el.getAttributes().setValue("align", style);
						}
					} else {
						Vector removed = new Vector();
						for (int iter = paragraphs[i].getWidth();
							iter < paragraphs[i].getHeight();
							iter++) {
							CharElement c = getCharacter(iter);
							HtmlElement par = (HtmlElement) c.getMarkup();
							if (par instanceof HtmlElement2) {
								if (!((HtmlElement) c.getMarkup()).getTagName().equals("hr"))
									c.setMarkup(para);
							} else if (
								par.isDescendantOf((DocumentNode) el)
									&& !removed.contains(DocumentNode.findChildOf(el, par))) {
								removed.addElement(DocumentNode.findChildOf(el, par));
							}
						}
						for (int iter = 0; iter < removed.size(); iter++) {
							el.removeChild((DocumentNode) removed.elementAt(iter), false);
							para.appendChild((DocumentNode) removed.elementAt(iter));
						}
						DocumentNode after = findMatchingElement(el, paragraphs[i]);
						if (after != null) {
							if (((HtmlElement) after).getTagName().equals("hr")) {
								if (!alignment.equals(TextAlignment.CENTER))
									((HtmlElement) after).getAttributes().setValue("align", style);
								else
									((HtmlElement) after).getAttributes().setValue("align", null);
							} else
								el.insertBefore(para, after.nextSibling());
						} else
							el.insertBefore(para, el.firstChild());

						if (after != null) {
							if (!((HtmlElement) after).getTagName().equals("hr")) {
								paragraphs[i].setMarkup(para);
								paragraphs[i].setAlignment((byte) 15);
							}
						} else {
							paragraphs[i].setMarkup(para);
							paragraphs[i].setAlignment((byte) 15);
						}
					}
				}
				if (para != null)
					DocumentEditor.applyStylesRecursively((HtmlElement) para, selection2.getElements(), selection2.getNodes(), editor);
				else
					DocumentEditor.applyStylesRecursively((HtmlElement) paragraphs[i].getMarkup(), selection2.getElements(), selection2.getNodes(), editor);
			}
		}
	}

	//==========================================================================
	//
	// ATTRIBUTE SETTING
	//
	//==========================================================================

	/**
	 * Changes the style rules in all tags with rules affected by the specified
	 * tag selectors, and adds or removes the style element of the head.
	 */
	public void updateStyleSheet(Vector ruleMods) {
		for (int i = 0; i < ruleMods.size(); i++)
			DocumentEditor.applyStyleRule(
				(HtmlElement) selection2.getBody(),
				(String) ruleMods.elementAt(i),
				selection2.getElements(),
				selection2.getNodes(),
				editor);
		boolean styleExists = false;
		String buffer = editor.getCanvasBuffer().toString();
		if (buffer != null && buffer.length() != 0)
			styleExists = true;
		HtmlElement head = ((HtmlElement) selection2.getRoot()).getChildByTag("head");
		if (styleExists) {
			if (head.getChildByTag("style") == null) {
				HtmlElement item = (HtmlElement) head.appendChild(new HtmlElement("style"));
				item.getAttributes().setValue("type", "text/css");
			}
		} else {
			if (head.getChildByTag("style") != null)
				head.removeChild(head.getChildByTag("style"), false);
		}
	}

	// ==========================================================================
	//
	// BLOCKQUOTING
	//
	// ==========================================================================

	/**
	 * Indents all paragraphs overlapping with the specified range of the
	 * document.
	 */
	public void indent(int width, int length) {
		if (length == 0) length = 1;
		ListableElement[] paragraphs = layout.getParagraphs(width, length);
		new HtmlElement2("blockquote");
		HtmlElement prev = null;
		HtmlElement listItem = null;
		boolean zerothInList = false;
		String startNumeral = null;
		for (int i = 0; i < paragraphs.length; i++) {
			boolean nextIsBlockquote = false;
			if (nextSpan(paragraphs[i]) != null
				&& ((HtmlElement) nextSpan(paragraphs[i]).getMarkup()).getTagName().equals("blockquote"))
				nextIsBlockquote = true;
			HtmlElement2 convert = new HtmlElement2("blockquote");
			HtmlElement el = (HtmlElement) paragraphs[i].getMarkup();
			boolean greedy_block = false;
			if (!paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
				&& !paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)) {
				HtmlElement list = firstChildElement((DocumentNode) paragraphs[i].getMarkup());
				HtmlElement li = (HtmlElement) paragraphs[0].getMarkup();
				li = li.findSelfOrAncestor("li");
				HtmlElement lastLi =
					(HtmlElement) paragraphs[paragraphs.length - 1].getMarkup();
				lastLi = lastLi.findSelfOrAncestor("li");
				HtmlElement topLi =
					li.searchUpward(
						null,
						ListableElement.LIST_TAGS,
						true,
						li.searchUpward("table", null, true, null));
				HtmlElement bottomLi =
					lastLi.searchUpward(
						null,
						ListableElement.LIST_TAGS,
						true,
						li.searchUpward("table", null, true, null));
				HtmlElement root = null;
				if (topLi == bottomLi)
					root = bottomLi;
				else if (bottomLi.isDescendantOf((DocumentNode) topLi))
					root = topLi;
				// the whole list is selected: indent the list element itself
				if (root != null
					&& ((paragraphs[0].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
						&& paragraphs[paragraphs.length - 1].getSpec().equals(ParagraphSequence.ListKind.NORMAL))
						|| (HtmlElement.findChildOf(root, li) == root.firstChild()
							&& HtmlElement.findChildOf(root, lastLi) == root.lastChild()))) {
					greedy_block = true;

					el = ((HtmlElement) paragraphs[i].getMarkup()).findAncestor("ol");
					if (el == null)
						el = ((HtmlElement) paragraphs[i].getMarkup()).findAncestor("ul");
				}
				if (greedy_block == false
					&& ((HtmlElement) paragraphs[i].getMarkup()).findSelfOrAncestor("li")
						== list.firstChild()) {
					ListableElement[] selection = { paragraphs[i] };
					int offs = paragraphs[i].getWidth();
					collectNodes(selection, offs);
					el = (HtmlElement) spanAt(offs).getMarkup();
					greedy_block = true;
				}
				HtmlElement thisListItem =
					((HtmlElement) paragraphs[i].getMarkup()).findSelfOrAncestor("li");
				if (listItem != thisListItem) {
					zerothInList = true;
					listItem = thisListItem;
					if (list != null && list.getAttributes().getValue("type") != null)
						startNumeral = list.getAttributes().getValue("type");
				} else
					zerothInList = false;
			}
			boolean isTablePart = false;
			if (hasTableAt(paragraphs[i].getWidth())
				&& el.hasChildTag("blockquote")
				&& el.hasChildTag("table")
				&& (el.findAncestor("blockquote").isDescendantOf(
					(DocumentNode) el.findAncestor("td"))
					== false
					|| el.findAncestor("blockquote").isDescendantOf(
						(DocumentNode) el.findAncestor("th")))) {
				isTablePart = true;
			}
			if (el.hasChildTag("blockquote") && !isTablePart) {
				if (paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
					|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)||greedy_block) {
					if (el != prev && el.isDescendantOf((DocumentNode) prev) == false) {
						DocumentNode currentBlock = (DocumentNode) el.findSelfOrAncestor("blockquote");
						while (el.getParent2() != currentBlock && currentBlock != el)
							currentBlock = DocumentNode.findChildOf(currentBlock, el);
						DocumentNode after =
							findMatchingElement((HtmlElement) currentBlock, paragraphs[i]);
						if (after != null)
							currentBlock.insertBefore(
								convert,
								after.nextSibling());
						else
							currentBlock.insertBefore(convert, currentBlock.firstChild());
						if ((paragraphs[i].getAlignment2() != 6
							&& !((HtmlElement) paragraphs[i].getMarkup())
								.getTagName()
								.equals("blockquote"))
							|| el.getTagName().equals("hr")
							|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)) {
							convert.appendChild(el.getParent2().removeChild(el, false));
						} else {
							if (greedy_block == false) {

								Vector removed = new Vector();
								for (int iter = paragraphs[i].getWidth();
									iter < paragraphs[i].getHeight();
									iter++) {
									CharElement c = getCharacter(iter);

									HtmlElement par = (HtmlElement) c.getMarkup();
									if (par instanceof HtmlElement2) {
										if (!((HtmlElement) c.getMarkup()).getTagName().equals("hr"))
											c.setMarkup(convert);
									} else {
										if (par.isDescendantOf((DocumentNode) el)) {
											if (!removed
												.contains(DocumentNode.findChildOf(el, par))) {
												removed.addElement(
													DocumentNode.findChildOf(el, par));
											}
										}
									}
								} 

								for (int iter = 0; iter < removed.size(); iter++) {
									el.removeChild((DocumentNode) removed.elementAt(iter), false);
									convert.appendChild((DocumentNode) removed.elementAt(iter));
								}
								paragraphs[i].setMarkup(convert);
							} else {
								convert.appendChild(el.getParent2().removeChild(el, false));
							}
						}
						prev = el;
					}
				} else {
					if (zerothInList == true)
						applyListType(
							paragraphs[i].getSpec(),
							paragraphs[i].getWidth(),
							paragraphs[i].getHeight() - paragraphs[i].getWidth(),
							true,
							startNumeral);
					prev = el;
				}
			} else {
				if ( (paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
					|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE))||greedy_block) {
					if (el != prev && el.isDescendantOf((DocumentNode) prev) == false) {
						boolean tableInDiv = false;
						if (el.hasChildTag("table")
							&& paragraphs[i].getAlignment2() == 8
							&& el.findAncestor("div") != null
							&& el.findAncestor("table") != null
							&& el
								.findAncestor("table")
								.isDescendantOf((DocumentNode) el.findAncestor("div"))) {
							tableInDiv = true;
						}
						if ((!tableInDiv && paragraphs[i].getAlignment2() != 6)
							|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)) {
							DocumentNode after =
								findMatchingElement((HtmlElement) el.getParent2(), paragraphs[i]);
							if (after != null)
								el.getParent2().insertBefore(convert, after.nextSibling());
							else
								el.getParent2().insertBefore(convert, el.getParent2().firstChild());
							convert.appendChild(el.getParent2().removeChild(el, false));
							prev = el;
						} else {
							boolean create = true;
							if (el.isReadOnlyArea()) {
								if (DocumentEditor.isEdgeParagraph(this, paragraphs[i], 0))
									create = false;
							}
							if (greedy_block == false) {
								if (create) {
									Vector removed = new Vector();
									for (int iter = paragraphs[i].getWidth();
										iter < paragraphs[i].getHeight();
										iter++) {
										CharElement c = getCharacter(iter);
										HtmlElement par = (HtmlElement) c.getMarkup();
										if (par instanceof HtmlElement2
											&& !par.getTagName().equals("hr")) {
											c.setMarkup(convert);
										} else {
											if (par.isDescendantOf((DocumentNode) el)) {
												if (!removed
													.contains(DocumentNode.findChildOf(el, par))) {
													removed.addElement(
														DocumentNode.findChildOf(el, par));
												}
											}
										}
									} 

									for (int iter = 0; iter < removed.size(); iter++) {
										el.removeChild((DocumentNode) removed.elementAt(iter), false);
										convert.appendChild((DocumentNode) removed.elementAt(iter));
									}
								}
							} else {
								HtmlElement parent = (HtmlElement) el.getParent2();
								prev = el;
								convert.appendChild(el.getParent2().removeChild(el, false));
								el = parent;
							}

							DocumentNode after = findMatchingElement((HtmlElement) el, paragraphs[i]);

							if (after != null) {
								if (after.nextSibling() != null && after.nextSibling().getParent2() == el)
									el.insertBefore(convert, after.nextSibling());
								else
									el.appendChild((DocumentNode) convert);
							} else {
								if (el.getTagName().equals("hr")) {
									el.getParent2().insertBefore(convert, el);
									el.getParent2().removeChild(el, false);
									convert.appendChild((DocumentNode) el);
								} else
									el.insertBefore(convert, el.firstChild());
							}
							if (create && greedy_block == false && el.getTagName().equals("hr") == false) {
								paragraphs[i].setMarkup(convert);
							}
						}
					}
				} else {
					if (zerothInList == true)
						applyListType(
							paragraphs[i].getSpec(),
							paragraphs[i].getWidth(),
							paragraphs[i].getHeight() - paragraphs[i].getWidth(),
							true,
							startNumeral);
					prev = el;
				}
			}
			if (paragraphs[i].getWidth() > 0 && !nextIsBlockquote)
				DocumentEditor.splitNodeAtTag(
					paragraphs[i].getWidth(),
					-1,
					this,
					greedy_block,
					"blockquote");
			if (paragraphs[i].getHeight() < getLength()
				&& paragraphs[i].getAlignment2() != 6
				&& i == paragraphs.length - 1)  DocumentEditor.splitNodeAtTag(
					spanAt(paragraphs[i].getHeight() + 1).getWidth(),
					-1,
					this,
					greedy_block,
					"blockquote");
		}
		

		DocumentEditor.applyStylesRecursively((HtmlElement)(selection2.getBody()), selection2.getElements(), selection2.getNodes(), editor);
	}

	
}
