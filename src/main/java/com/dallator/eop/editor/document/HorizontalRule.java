package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.CssUtils;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A horizontal rule character whose attributes are kept on its markup element.
 */
public class HorizontalRule
	extends CharElement
	implements PropertyStore
{
	public HorizontalRule(char c, DocumentNode node) {
		super(c,node);
	}

	@Override
	public ElementType getType() {
    	return ElementType.HARD_RULER;
    }
    
	/**
	 * Returns the width attribute resolved against <code>canvasWidth</code>,
	 * or <code>canvasWidth</code> if it cannot be parsed.
	 */
	public int getWidth(int canvasWidth) {
		int size=canvasWidth;
		// Any exception from parsing leaves canvasWidth, so a canvas 600 wide yields 600.
		try {
			size=CssUtils.parseLength(getAttribute("width"),canvasWidth);
		} catch (Exception e) {
		}
		return size;
	}

	/**
	 * Returns the alignment from the align attribute; centered by default.
	 */
	public HtmlConstants.TextAlignment getAlignment() {
		HtmlConstants.TextAlignment align=HtmlConstants.TextAlignment.CENTER;
		String alignText=getAttribute("align");
		// Comparisons are case-sensitive, so "LEFT" or any other value gives CENTER.
		if ((alignText==null) || alignText.equals("center"))
			align= HtmlConstants.TextAlignment.CENTER;
		else if (alignText.equals("left"))
			align= HtmlConstants.TextAlignment.LEFT;
		else if (alignText.equals("right"))
			align= HtmlConstants.TextAlignment.RIGHT;
		return align;
	}

	/**
	 * Returns the color attribute, or null if none is set.
	 */
	public Color getColor() {
		Color c=null;
		String colorText=getAttribute("color");
		if (colorText!=null) {
			c=ColorNames.parseColor(colorText);
		}
		return c;
	}

	/**
	 * Returns whether the noshade attribute is present.
	 */
	public boolean isNoShade() {
		// Only presence counts; the attribute's value is not examined.
		if (getAttribute("noshade")!=null)
			return true;
		return false;
	}

	/**
	 * Returns the size attribute; 2 if it cannot be parsed, 1 instead of 0.
	 */
	public int getSize() {
		int size=2;
		try {
			// A missing or non-numeric size makes valueOf throw, leaving 2. Negative values pass
			// through unchanged.
			size=Integer.valueOf(getAttribute("size")).intValue();
		} catch (Exception e) {
		}
		if (size==0)
			size=1;
		return size;
	}

	@Override
	public Enumeration attributeNames() {
		// Attribute access needs the markup to be an HtmlElement; otherwise the cast throws
		// ClassCastException.
		return ((HtmlElement)markup).getAttributes().attributeNames();
	}

	@Override
	public void replaceAttributes(Hashtable attributes) {
		((HtmlElement)markup).getAttributes().replaceAttributes(attributes);
	}

	@Override
	public void fillAttributes(Hashtable attributes) {
		((HtmlElement)markup).getAttributes().fillAttributes(attributes);
	}

	/**
	 * Prefers the attributes of an enclosing hr element. getAttribute and setAttribute always use
	 * the markup's own attributes.
	 */
	public PropertyStore getStyleStore() {
		if (!((HtmlElement)getMarkup()).hasAncestorTag("hr"))
			return ((HtmlElement)getMarkup()).getAttributes();
		else
			return ((HtmlElement)getMarkup()).findAncestor("hr").getAttributes();
	}

	@Override
	public String getAttribute(String name) {
		return ((HtmlElement)markup).getAttributes().getAttribute(name);
	}

	@Override
	public void setAttribute(String name, String value) {
		((HtmlElement)markup).getAttributes().setAttribute(name, value);
	}
}
