/*
 * Declares a license source that parses license text and returns it, reports active and
 * self-closing state, and keeps string or integer attributes by name that can be added, removed
 * and reset.
 */
package com.dallator.eop.editor.css;

public interface LicenseSource {
	void parseName(String licenseText) throws MarkupException;
	String getLicenseText();

	boolean isActive();
	boolean isSelfClosing();

	void addAttribute(String key, String value) throws MarkupException;
	String getAttribute(String feature);
	int getIntAttribute(String feature);
	int getAttributeCount();
	boolean hasAttribute(String feature);
	void removeAttribute(String feature);
	void reset();
	String toString();
}
