/*
 * Keeps a named set of string key/value pairs in a Hashtable, filled entry by entry or copied in
 * bulk from another table, and renders them as text of the form name { key:value; }.
 */
package com.dallator.eop.editor.attributes;

import java.util.Enumeration;
import java.util.Hashtable;

public class NamedProperties {

	private String name;
	private Hashtable table;

	public NamedProperties(String name) {
		this.name = name;
		table = new Hashtable();
	}

	public int getSize() {
		return table.size();
	}

	public String getName() {
		return name;
	}

	public Enumeration getKeys() {
		return table.keys();
	}

	public void putAll(Hashtable attribs) {
		Enumeration keys = attribs.keys();
		Enumeration values = attribs.elements();

		// Walks keys() and elements() of the same unmodified Hashtable side by side, which yield
		// entries in matching order, so the nth key pairs with the nth value; a non-String key or
		// value throws ClassCastException.
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) values.nextElement();
			table.put(key, value);
		}
	}

	public String getValue(String key) {
		return (String) table.get(key);
	}

	public void put(String key, String value) {
		// Hashtable.put throws NullPointerException for a null key or value.
		try {
			table.put(key, value);
		} catch (Exception e) {
			// if value is null, the entry is removed
			if (key != null)
				table.remove(key);
		}
	}

	public String toString() {
		Enumeration keys = table.keys();
		Enumeration values = table.elements();
		StringBuffer sb = new StringBuffer();
		sb.append(name + " { ");
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) values.nextElement();
			// Example: name "p" holding a=b renders as "p { a:b; }".
			sb.append(key + ":" + value + "; ");
		}
		sb.append("}");
		return sb.toString();
	}

}
