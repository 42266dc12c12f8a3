package com.dallator.eop.editor.document;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A simple name/value attribute store backed by a Hashtable.
 */
public class AttributeSet implements PropertyStore {
	public Hashtable values;

	public AttributeSet() {
		values=new Hashtable();
	}
	public int size() {
		return values.size();
	}

	public Enumeration attributeNames() {
		return values.keys();
	}

	public void replaceAttributes(Hashtable attributes) {
		// Reads keys() and elements() in step. Names absent from attributes are kept.
		Enumeration e=attributes.keys();
		Enumeration t=attributes.elements();
		while (e.hasMoreElements()) {
			String key=(String)e.nextElement();
			String value=(String)t.nextElement();
			values.put(key,value);
		}
	}

	public String getAttribute(String name) {
		return (String)values.get(name);
	}

	/**
	 * Sets an attribute; a null value removes it.
	 */
	public void setAttribute(String name, String value) {
		// Hashtable throws NullPointerException for a null key or value. The catch turns a null
		// value into a removal, and a null name changes nothing.
		try {
			values.put(name,value);
		} catch (Exception e) {
			if (name!=null)
				values.remove(name);
		}
	}

	/**
	 * Sets every attribute of the store to null.
	 */
	public static void clearAll(PropertyStore store) {
		Enumeration e=store.attributeNames();
		while (e.hasMoreElements())
			store.setAttribute((String)e.nextElement(),null);
	}

	public static void copyAll(PropertyStore store, PropertyStore from) {
		clearAll(store);
		Enumeration e=from.attributeNames();
		while (e.hasMoreElements()) {
			String key=(String)e.nextElement();
			store.setAttribute(key,from.getAttribute(key));
		}
	}

	/**
	 * Returns the attributes as name="value" pairs.
	 */
	public String toString() {
		Enumeration e=values.keys();
		Enumeration t=values.elements();
		StringBuffer sb=new StringBuffer();
		while (e.hasMoreElements()) {
			String key=(String)e.nextElement();
			String value=(String)t.nextElement();
			sb.append(key).append("=\"").append(value).append("\" ");
		}
		return sb.toString();
	}

	/**
	 * Returns <code>true</code> if both sets hold the same names with
	 * values that are equal ignoring case.
	 */
	public boolean matches(AttributeSet as) {
		// Equal sizes plus every name of as being found here mean both sets hold the same names.
		if (values.size()!=as.values.size())
			return false;
		Enumeration e=as.attributeNames();
		while (e.hasMoreElements()) {
			String key=(String)e.nextElement();
			try {
				// A name missing here makes get return null, and the resulting
				// NullPointerException is caught as a mismatch.
				if (!((String)values.get(key)).equalsIgnoreCase(as.getAttribute(key)))
					return false;
			} catch (Exception ex) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Like {@link #matches}, but skips the names in <code>except</code> and
	 * compares trimmed values; the type of an ol is compared case-sensitively.
	 */
	public boolean matchesExcept(String tag, AttributeSet as, String[] except) {
		// The sizes count excepted names too, so sets that differ only in an excepted name still
		// fail.
		if (values.size()!=as.values.size())
			return false;
		Enumeration e=as.attributeNames();
		while (e.hasMoreElements()) {
			boolean doCheck=true;
			String key=(String)e.nextElement();
			try {
				for (int j=except.length-1;j>=0;j--) {
					if (key.equalsIgnoreCase(except[j])) {
						doCheck=false;
						break;
					}
				}
				// For an ol, type "a" and "A" number items differently, so case matters here.
				if (tag.equals("ol") && key.equals("type")) {
					if (doCheck) {
						if (!((String)values.get(key)).trim().equals(as.getAttribute(key).trim()))
							return false;
						continue;
					}
				}
				if (doCheck
				&& !((String)values.get(key)).trim().equalsIgnoreCase(as.getAttribute(key).trim())) {
					return false;
				}
			} catch (Exception ex) {
				return false;
			}
		}
		return true;
	}

	public Object remove(Object key) {
		return values.remove(key);
	}

	public boolean containsKey(Object key) {
		return values.containsKey(key);
	}

	/**
	 * Returns the backing table.
	 */
	public Hashtable getTable() {
		return values;
	}

	/**
	 * Replaces all attributes with the given ones.
	 */
	public void fillAttributes(Hashtable attributes) {
		// Unlike replaceAttributes, this drops names that are not in attributes.
		values.clear();
		values.putAll(attributes);
	}
}
