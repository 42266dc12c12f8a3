/*
 * Represents a tag marker in the document as a single space character, linking a markup element to
 * its MarkupTag owner and ResourceSpec state. It builds two cached icons, one for the start tag
 * and a rollover one for the end tag. Each comes from the tag's icon source or, failing that, a
 * label image of its label or name. clearCache and refresh drop the icons, and dispose also
 * flushes them. The marker set through attach or setPartner is what getParent, getMatchingMarker,
 * getPrevious and getCounterpart return.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.css.MarkupTag;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.options.ResourceSpec;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Hashtable;

public class ToolbarItem extends CharElement implements Inspectable {

	private MarkupTag owner;

	/**
	 * Set only by attach with a ToolbarItem; while null, isPlaceholder is true.
	 */
	private ToolbarItem parent;

	/**
	 * Supplies isEditable and isExecutable; dispose nulls it, so those calls fail afterwards.
	 */
	private ResourceSpec state;

	private Image icon;

	private Image rolloverIcon;

	private EditorSettings context;

	private MediaTracker tracker = null;

	public ToolbarItem(MarkupTag owner, DocumentNode model, EditorSettings context, ResourceSpec state) {
		super(' ', model);
		this.owner = owner;
		this.context = context;
		this.state = state;
	}

	public String describe() {
		return this.owner.getLicenseText();
	}

	public String getName() {
		return ((HtmlElement) markup).getTagName();
	}

	public Hashtable copyAttributes() {
		// Returns a clone, so adding or removing keys in the copy does not change the element's
		// attributes.
		return (Hashtable) ((HtmlElement) markup).getAttributes().values.clone();
	}

	public void setAttributes(Hashtable attr) {
		try {
			// Everything is cleared first so that keys missing from attr are removed; exceptions
			// are ignored, leaving whatever state the calls reached.
			AttributeSet.clearAll(((PropertyStore) ((HtmlElement) markup).getAttributes()));
			((HtmlElement) markup).getAttributes().replaceAttributes(attr);
		}
		catch (Exception e) {
		}
	}

	public String toString() {
		return owner.toString();
	}

	public boolean isReadOnly() {
		// The marker is read-only whenever its owner is inactive.
		return !owner.isActive();
	}

	public boolean isEditable() {
		return state.isRequired();
	}

	public void clearCache() {
		icon = null;
		rolloverIcon = null;
	}

	public Image getIcon(Component component) {
		// Cached until clearCache, refresh or dispose.
		if (icon == null) {
			String iconSrc = ((HtmlElement) markup).getStartTagIcon();
			if (iconSrc != null) {
				icon = loadIcon(iconSrc);
			}
			if (icon == null) {
				String maxw = ((HtmlElement) this.markup).getStyleProperty("ro-maxiconwidth");
				int maxWidth = 0;
				try {
					// If parsing throws, maxWidth stays 0.
					maxWidth = CssUtils.parseLengthPixels(maxw);
				}
				catch (Exception e) {
				}
				String imageText = ((HtmlElement) markup).getStartTagLabel();
				// A missing or empty label falls back to the tag name.
				if (imageText == null || imageText.length() == 0) {
					imageText = getName();
				}

				// The rollover icon makes the same call with true in place of false.
				icon = CssUtils.createLabelImageWithMaxWidth(component, imageText, false, isEditable(), maxWidth);
			}
		}
		return icon;
	}

	public Image getRolloverIcon(Component comp) {
		if (rolloverIcon == null) {
			// Same steps as getIcon, but with the end-tag icon and label.
			String iconSrc = ((HtmlElement) markup).getEndTagIcon();
			if (iconSrc != null) {
				rolloverIcon = loadIcon(iconSrc);
			}
			if (rolloverIcon == null) {
				String maxw = ((HtmlElement) this.markup).getStyleProperty("ro-maxiconwidth");
				int maxWidth = 0;
				try {
					maxWidth = CssUtils.parseLengthPixels(maxw);
				}
				catch (Exception e) {
				}
				String imageText = ((HtmlElement) markup).getEndTagLabel();
				if (imageText == null || imageText.length() == 0) {
					imageText = getName();
				}

				rolloverIcon = CssUtils.createLabelImageWithMaxWidth(comp, imageText, true, isEditable(), maxWidth);
			}
		}
		return rolloverIcon;
	}

	public ToolbarItem getParent() {
		return parent;
	}

	public void attach(Object parent) {
		// Any other argument is ignored and the previous partner is kept.
		if (parent instanceof ToolbarItem)
			this.parent = (ToolbarItem) parent;
	}

	public boolean isStandalone() {
		return owner.isSelfClosing();
	}

	/** The marker of the other end of the tag. */
	public ToolbarItem getMatchingMarker() {
		return parent;
	}

	/** The icons are made anew from the (changed) element. */
	public void refresh() {
		clearCache();
	}

	public Hashtable getAttributes() {
		return copyAttributes();
	}

	public ToolbarItem getPrevious() {
		return parent;
	}

	/** The marker of the other end of the same tag. */
	public ToolbarItem getCounterpart() {
		return parent;
	}

	public void setPartner(Object partner) {
		attach(partner);
	}

	/** The tag stands alone: no marker of an other end belongs to it. */
	public boolean isPlaceholder() {
		return parent == null;
	}

	public boolean isEmpty() {
		return !markup.hasChildren();
	}

	public boolean isProtected() {
		return ((HtmlElement) markup).isReadOnlyArea();
	}

	public ElementType getType() {
		return ElementType.CUSTOM_TAG;
	}

	public boolean isFlagged2() {
		return ((HtmlElement) markup).isAlwaysShowTags();
	}

	public boolean isLocked() {
		return ((HtmlElement) markup).isReadOnlyElement();
	}

	public boolean isHidden() {
		return ((HtmlElement) markup).isReadOnlyContent();
	}

	public boolean isExecutable() {
		return state.isOptional();
	}

	public MarkupTag copy() {
		return (MarkupTag) owner.clone();
	}

	public void dispose() {
		// Flushing lets the images release their resources before the references are dropped.
		if (icon != null)
			icon.flush();
		if (rolloverIcon != null)
			rolloverIcon.flush();
		rolloverIcon = null;
		icon = null;
		state = null;
	}

	private Image loadIcon(String iconSrc) {
		// A relative icon source is resolved against the context's base URL.
		return ImageLoader.loadImageFromResourceOrUrl(context.getComponentHost().getComponent(), iconSrc, context.getBaseUrl());
	}
}
