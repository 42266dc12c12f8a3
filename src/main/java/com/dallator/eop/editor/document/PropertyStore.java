/*
 * The contract of a store of string attributes: single get and set by name, an enumeration of the
 * names, and two bulk methods that take a Hashtable.
 */
package com.dallator.eop.editor.document;

import java.util.Enumeration;
import java.util.Hashtable;

public interface PropertyStore {

	    void replaceAttributes(Hashtable attrs);
	    
	    void setAttribute(String name, String value);
	    
	    String getAttribute(String name);
	    
	    Enumeration attributeNames();
	    
	    void fillAttributes(Hashtable atts);
	    
}
