/*
 * A type-safe enumeration. The constants are single objects compared by identity, and toString
 * maps each one to a display name. Any other instance, which the implicit public constructor
 * allows, prints as "unknown".
 */
package com.dallator.eop.editor.document;

public class ElementType {

	public static final ElementType TEXT = new ElementType();
	public static final ElementType IMAGE = new ElementType();
	public static final ElementType UNSUPPORTED = new ElementType();
	public static final ElementType DUMMY = new ElementType();
	public static final ElementType LINK_TEXT = new ElementType();
	public static final ElementType LINK_IMAGE = new ElementType();
	public static final ElementType HARD_RULER = new ElementType();
    public static final ElementType CUSTOM_TAG = new ElementType();
    public static final ElementType PLUGIN_ENTITY = new ElementType();

	public String toString() {
		String s = null;

        // Reference comparison is enough because each constant is one object; an equal-looking new
        // instance would not match any branch.
        if (this == TEXT) {
			s = "text";
		}
		else if (this == IMAGE) {
			s = "image";
		}
		else if (this == UNSUPPORTED) {
			s = "unsupptorted tag";
		}
		else if (this == DUMMY) {
			s = "dummy";
		}
		else if (this == LINK_TEXT) {
			s = "link text";
		}
		else if (this == LINK_IMAGE) {
			s = "link image";
		}
		else if (this == HARD_RULER) {
			s = "hard ruler";
		}
		else if (this == CUSTOM_TAG) {
			s = "custom tag";
		}
		else if (this == PLUGIN_ENTITY) {
			s = "plugin entity";
		}
		else {
            s = "unknown";
		}
		return s;
	}
}
