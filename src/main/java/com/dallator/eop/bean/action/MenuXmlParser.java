/*
 * Parses an XML definition of actions and a context menu with a validating, namespace-aware SAX
 * parser, after splicing a DTD loaded from the classpath resource beanui.dtd in front of the
 * actions element. Start and end events are routed by the section entered last: events under
 * "actions" go to the ActionXmlHandler, and events under "contextmenu" go to the MenuBuilder. Set
 * the listener and builder before calling parse, because the constructor stores the text in a
 * reader that one parse consumes. Validation errors abort parsing, warnings are only printed, and
 * exceptions from the handlers are printed and then skipped.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.editor.css.MarkupException;
import com.dallator.eop.editor.util.TextLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MenuXmlParser extends DefaultHandler {
    /**
     * Holds the text with the DTD injected and is read by a single parse call.
     */
    protected Reader source; 
    protected SAXParser parser;
    protected String rootName;
    private ActionXmlHandler actionListener = null;
    private MenuBuilder menuBuilder = null;
    /**
     * Only "actions" and "contextmenu" change this value, so nested elements keep going to the
     * section entered last.
     */
    private String currentElement;
    String dtdContent = null;
    /**
     * Constructor.
     * @param actionSource XML document
     */
    public MenuXmlParser(String actionSource){
        try {
            if (dtdContent==null)
            {
                dtdContent = TextLoader.loadText(null, String.valueOf(MenuXmlParser.class.getResource("beanui.dtd")));
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Validation depends on the DTD that injectDtd inserts into the document.
            factory.setValidating(true);
            factory.setNamespaceAware(true);
            try {
                // External entity resolution is turned off when the parser supports these
                // features; if it does not, the failure is ignored.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // the parser does not support these features
            }
            parser = factory.newSAXParser();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Injection happens even if parser setup failed above, since that exception was only
        // printed.
        String htmlData = injectDtd(actionSource);
        source = new StringReader(htmlData);
        
    }
    public void setMenuBuilder(MenuBuilder builder) {
        menuBuilder = builder;
    }
    public void setActionListener(ActionXmlHandler listener) {
        actionListener = listener;
    }
    /**
     * Inserts the DTD in front of the 'actions' element.
     */
    private String injectDtd(String data) {
        // For "<?xml version='1.0'?><actions>…", the result is the declaration, then the DTD text,
        // then "<actions>…"; text without "<actions" is returned unchanged.
        int startIdx = data.indexOf("<actions");
        if (startIdx == -1) return data;
        
        String pre = data;
        String post = pre.substring(startIdx);
        pre = pre.substring(0, startIdx);
        StringBuffer mod = new StringBuffer(pre);

        mod.append(dtdContent).append(post);
        return mod.toString();
    }
    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException e) throws SAXException {
        System.out.println("warning : " + e.getMessage());
    }
    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException e) throws SAXException {
        // Throwing here makes any validation error end parse with a SAXParseException.
        throw e;
    }
    /* (non-Javadoc)
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException e) throws SAXException {
       System.out.println("ERROR");
        throw e;
    }
    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The section is updated before dispatch, so the "actions" or "contextmenu" start tag
        // itself reaches its handler.
        trackElement(qName);
        if (currentElement.equals("actions") && actionListener != null) {
            try {
                actionListener.parseStart(uri, localName, qName, attributes);
            } catch (Exception e) {
                // Handler exceptions are printed and do not stop parsing.
                e.printStackTrace();
            }
        } else if (currentElement.equals("contextmenu") &&
                   menuBuilder != null)
        {
            try {
                menuBuilder.startMenuElement(uri, localName, qName, attributes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // End events use the same section value, and no end tag resets it.
        if (currentElement.equals("actions") &&
            actionListener != null) 
        {
            try {
                actionListener.parseEnd(uri, localName, qName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (currentElement.equals("contextmenu")  &&
                   menuBuilder != null) 
        {
            try {
                menuBuilder.endMenuElement(uri, localName, qName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /* (non-Javadoc)
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
    }
    private void trackElement(String qName){
        if (qName.equals("actions")) {
            currentElement = "actions";
        } else if (qName.equals("contextmenu")) {
            currentElement = "contextmenu";
        }
    }
    /**
     * Runs the parser with this object as the content and error handler.
     */
    public void parse() throws MarkupException, SAXException, IOException{
        parser.parse(new InputSource(source),this);
    }    
}
