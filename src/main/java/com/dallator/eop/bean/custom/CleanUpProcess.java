/*
 * Cleans HTML text with one JTidy instance set to produce XHTML, and can prune elements and
 * attributes that a DTD does not declare. The load and clipboard paths tidy without indenting or
 * wrapping, while the save path uses smart indentation. After Tidy runs, the doctype read from the
 * input replaces the one Tidy writes, or Tidy's is cut off when the input had none. The Word
 * filter path repeats the Tidy setup with Word 2000 cleanup on. Settings changed on the shared
 * Tidy object in one call stay in effect for the next.
 */
package com.dallator.eop.bean.custom;

import com.dallator.eop.editor.markup.HtmlCleaner;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.tidy.Tidy;

public class CleanUpProcess implements HtmlCleaner {
    /**
     * Tidy configuration properties for extra tags; the names under new-empty-tags are also added
     * to new-inline-tags before each run.
     */
    protected Properties customTags;

    /**
     * One Tidy object reused by every cleanup call, so options set in one call remain set until a
     * later call changes them.
     */
    protected Tidy tidy = null;
    /**
     * Java charset name used to turn the text into bytes and the output back into a string; null
     * means the platform default and leaves Tidy's own encoding settings untouched.
     */
    protected String encoding = null;
    /**
     * The DTD and the two drop flags only take effect together: parse prunes only when a DTD is
     * present and at least one flag is set.
     */
    protected DTD dtd;
    protected boolean dropIllegalAttributes;
    protected boolean dropIllegalTags;
    protected Object source;
    
    public CleanUpProcess(Object source) {
      tidy = new Tidy();
      this.source = source;
    }
    
    private String tidyText(String htmlText, boolean format) throws Exception {
	    // Null or empty input is returned unchanged without calling Tidy.
	    if ((htmlText == null) || htmlText.equals("")) return htmlText;
	    // Read before Tidy runs, because Tidy writes its own loose doctype in place of the
	    // input's.
	    String doctype = extractDoctype(htmlText);
	    htmlText = runTidy(htmlText, format);
	    String text;
	    // With a doctype in the input, that exact declaration is spliced back in; without one,
	    // Tidy's declaration and anything before it are removed.
	    if (doctype != null) {
	      text = replaceDoctype(htmlText, doctype);
	    } 
	    else {
	      text = stripDoctype(htmlText);
	    }
	    return text;
	}

    private String runTidy(String htmlText, boolean format) throws Exception {
        String text = null;
        
    	if ((htmlText != null) && !htmlText.equals("")) {
    	    ByteArrayInputStream in 		= null;	
    	    ByteArrayOutputStream out 		= null;
    	    ByteArrayOutputStream error 	= null;
    	    
    		byte[] htmlBytes;
    		// An encoding name the JVM does not support falls back to the platform default instead
    		// of failing; decoding the output below uses the same fallback.
    		if (encoding != null) {
    			try {
    				htmlBytes = htmlText.getBytes(encoding);
    			} catch (UnsupportedEncodingException e) {
    				htmlBytes = htmlText.getBytes();
    			}
    		} else {
    			htmlBytes = htmlText.getBytes();
    		}
            
            in = new ByteArrayInputStream(htmlBytes);
            out = new ByteArrayOutputStream();
            error = new ByteArrayOutputStream();
    		
    		// avoid the logging of the stuff in the error stream
            tidy.setErrout(new PrintWriter(error, true));
            tidy.setShowWarnings(false);
            tidy.setXHTML(true);
            tidy.setSmartIndent(format);
            // A wrap length of 0 turns off Tidy's line wrapping; when format is true, whatever
            // wrap length was set before is kept.
            if (!format) {
            	tidy.setWraplen(0);
            }
    		tidy.setAltText("");
            tidy.setDocType("loose");
            tidy.setWord2000(false);
            
    		if (encoding != null) {
    			tidy.setInputEncoding(charEncodingName());
    			tidy.setOutputEncoding(charEncodingName());
    		}
            
            // add custom tags
            if (customTags != null) {
                // per default add the empty tags to the inline tag-set
                tidy.setConfigurationFromProps(inlineEmptyTags(customTags));
            }
    		parse(in, out);
    	    
    	    if (encoding != null) {
    	        try {
    	            text = out.toString(encoding);
    	        }
    	        catch (UnsupportedEncodingException e) {
    	            text = out.toString();
    	        }
    	    }
    	    else {
    	        text = out.toString();
    	    }
    		
    	    // Warnings are switched off, so only parse errors count; any error discards the
    	    // produced text and throws with the collected error stream as the message.
    	    if (tidy.getParseErrors() > 0) {
    	    	throw new Exception (error.toString());
    	    }
    	}
        
        return text;
    }

    /* (non-Javadoc)
     * @see com.dallator.eop.editor.markup.HtmlCleaner#cleanUpOnLoad(java.lang.String)
     */
	public String cleanUpOnLoad(String text) throws Exception {
		return tidyText(text, false);
	}

    /* (non-Javadoc)
     * @see com.dallator.eop.editor.markup.HtmlCleaner#cleanUpClipboard(java.lang.String)
     */
	public String cleanUpClipboard(String text) throws Exception {
		return tidyText(text, false);
	}
	
	/* (non-Javadoc)
	 * @see com.dallator.eop.editor.markup.HtmlCleaner#cleanUpOnSave(java.lang.String)
	 */
	public String cleanUpOnSave(String text) throws Exception {
		return tidyText(text, true);
	}

	/** 
	 * Same as cleanUpClipboard, but also cleans up MS-Word markup.
	 * The doctype is left as Tidy produces it.
	 */
	public String cleanUpClipboardWithFilter(String text) throws Exception {
	    String cleaned = null;
	    if ((text != null) && !text.equals("")) {
	        ByteArrayInputStream in 		= null; 
	        ByteArrayOutputStream out 		= null;
	        ByteArrayOutputStream error 	= null;
	        
	        byte[] htmlBytes;
	        if (encoding != null) {
	            try {
	                htmlBytes = text.getBytes(encoding);
	            } catch (UnsupportedEncodingException e) {
	                htmlBytes = text.getBytes();
	            }
	        } else {
	            htmlBytes = text.getBytes();
	        }
	        
	        in = new ByteArrayInputStream(htmlBytes);
	        out = new ByteArrayOutputStream();
	        error = new ByteArrayOutputStream();
	        
	        // avoid the logging of the stuff in the error stream
	        tidy.setErrout(new PrintWriter(error, true));
	        tidy.setShowWarnings(false);
	        tidy.setXHTML(true);
	        tidy.setSmartIndent(false);
            // Unlike runTidy, wrapping is always off and indentation never used here, and Word
            // 2000 markup cleanup is enabled.
            tidy.setWraplen(0);
	        tidy.setAltText("");
	        tidy.setDocType("loose");
	        tidy.setWord2000(true);
	        
	        if (encoding != null) {
	            tidy.setInputEncoding(charEncodingName());
	            tidy.setOutputEncoding(charEncodingName());
	        }
	        
	        // add custom tags
	        if (customTags != null) {
	            // per default add the empty tags to the inline tag-set
	            tidy.setConfigurationFromProps(inlineEmptyTags(customTags));
	        }
	        parse(in, out);
	        
	        if (encoding != null) {
	            try {
	                cleaned = out.toString(encoding);
	            }
	            catch (UnsupportedEncodingException e) {
	                cleaned = out.toString();
	            }
	        }
	        else {
	            cleaned = out.toString();
	        }
	        
	        if (tidy.getParseErrors() > 0) {
	            throw new Exception (error.toString());
	        }
	    }
	    
	    return cleaned;
	}

	// copy of the custom tags with the empty tags added to the inline tag-set
	private Properties inlineEmptyTags(Properties tags) {
	    // Using tags as defaults lets getProperty still see every original entry while put changes
	    // only the copy, so the caller's properties stay unmodified. For example, inline foo with
	    // empty bar gives foo,bar; a blank inline value gives just bar.
	    Properties props = new Properties(tags);
	    String inline = tags.getProperty("new-inline-tags");
	    String empty = tags.getProperty("new-empty-tags");
	    if (empty != null) {
	        props.put("new-inline-tags", (inline == null || inline.trim().equals("")) ? empty : inline + "," + empty);
	    }
	    return props;
	}

	public void setDropIllegalAttributes(boolean dropIllegalAttributes) {
		this.dropIllegalAttributes = dropIllegalAttributes;
	}

	public void setDropIllegalTags(boolean dropIllegalTags) {
		this.dropIllegalTags = dropIllegalTags;
	}

	public void setCustomTags(Properties customTags) {
	    this.customTags = customTags;
	}

	public void setDTD(DTD dtd) {
	  this.dtd = dtd;
	  
	}
    
    public void setEncoding(String s) {
    	encoding = s;
    }
    
	// maps the Java encoding name to the name of Tidy's character encoding
	private String charEncodingName() {
	    // Called only when encoding is non-null. Cp1252 is matched ignoring case and handed to
	    // Tidy as ISO8859_1, any name starting with ISO2022 becomes ISO2022, and unlisted names
	    // pass through unchanged.
	    if (encoding.equals("UTF8")) {
	    	return "UTF8";
	    } 
	    else if (encoding.equalsIgnoreCase("Cp1252")) {
	    	return "ISO8859_1";
	    } 
	    else if (encoding.equals("ASCII")) {
	    	return "ASCII";
	    } 
	    else if (encoding.equals("ISO8859_1")) {
	    	return "ISO8859_1";
	    } 
	    else if (encoding.equals("MacRoman")) {
	    	return "MacRoman";
	    } 
	    else if (encoding.startsWith("ISO2022")) {
	    	return "ISO2022";
	    } 
	    else {
	    	return encoding;
	    }
	}

	// Tidy's parse; drops the tags and attributes the DTD does not declare when asked to
	private void parse(ByteArrayInputStream in, ByteArrayOutputStream out) {
	    // The DOM route is taken only when a DTD is set and a drop flag is on; pprint then writes
	    // the pruned tree to out.
	    if ((dropIllegalAttributes || dropIllegalTags) && dtd != null) {
	        Document doc = tidy.parseDOM(in, null);
	        dropIllegal(doc.getDocumentElement());
	        tidy.pprint(doc, out);
	    }
	    else {
	        tidy.parse(in, out);
	    }
	}

	/**
	 * Recursively prunes the subtree under element. Tag names are looked up in the DTD's element
	 * table exactly as written, so matching is case-sensitive; the element passed in is never
	 * removed itself, only its descendants.
	 */
	private void dropIllegal(Element element) {
	    DTDElement declared = (DTDElement) dtd.elements.get(element.getTagName());
	    NamedNodeMap attributes = element.getAttributes();
	    // Walks the live attribute map backwards so removals do not shift entries not yet visited;
	    // attributes are only pruned when the element itself is declared, and xmlns is always
	    // kept.
	    for (int i = attributes.getLength() - 1; dropIllegalAttributes && declared != null && i >= 0; i--) {
	        String name = attributes.item(i).getNodeName();
	        if (declared.getAttribute(name) == null && !name.equals("xmlns")) {
	            element.removeAttribute(name);
	        }
	    }
	    Node child = element.getFirstChild();
	    while (child != null) {
	        // The next sibling is taken before the child may be removed, otherwise the loop would
	        // lose its place.
	        Node next = child.getNextSibling();
	        if (child instanceof Element) {
	            // Descendants are pruned first, so content lifted out of a dropped tag is already
	            // cleaned.
	            dropIllegal((Element) child);
	            if (dropIllegalTags && dtd.elements.get(((Element) child).getTagName()) == null) {
	                // keep the content of a dropped tag
	                while (child.getFirstChild() != null) {
	                    // Moves each child of the undeclared tag in front of it, keeping the text
	                    // in place; for example p holding a, then x holding b, then c, with x
	                    // undeclared, becomes p holding abc.
	                    element.insertBefore(child.removeChild(child.getFirstChild()), child);
	                }
	                element.removeChild(child);
	            }
	        }
	        child = next;
	    }
	}
    
    // returns the original doctype declaration, or null if there is none
    private String extractDoctype(String s) {
    	if (s.indexOf("<!DOCTYPE") == -1)
    		return null;
    	else {
    		int iFrom = s.indexOf("<!DOCTYPE");
    		int iTo = s.indexOf(">", iFrom) + 1;
    		return s.substring(iFrom, iTo);
    	}
    }
    
    // removes the doctype tag
    private String stripDoctype(String s) {
    	if (s.indexOf("<!DOCTYPE") == -1)
    		return null;
    	else {
    		// Everything up to and including the doctype's closing > is cut, including any text
    		// before the declaration.
    		int iFrom = s.indexOf(">", s.indexOf("<!DOCTYPE")) + 1;
    		return s.substring(iFrom, s.length());
    	}
    }
    
    // replace doctype with given one
    private String replaceDoctype(String s, String doctype) {
    	// Text without a doctype comes back unchanged, so no declaration is added.
    	if (s.indexOf("<!DOCTYPE") == -1)
    		return s;
    	else {
    		int iStartDoctype = s.indexOf("<!DOCTYPE");
    		int iEndDoctype = s.indexOf(">", iStartDoctype) + 1;
    		String beforeDoctype = "";
    		if (iStartDoctype > 0)
    			beforeDoctype = s.substring(0, iStartDoctype); 
    		String afterDoctype = "";
    		if (iEndDoctype < s.length())
    			afterDoctype = s.substring(iEndDoctype, s.length());
    		return beforeDoctype + doctype + afterDoctype;
    	}
    }
}
