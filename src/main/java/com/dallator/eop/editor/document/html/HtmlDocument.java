package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.util.NodeList2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents an HTML document including header information.
 */
public class HtmlDocument {
  // - properties
  // ================================================================

  Hashtable fontCache;

  Hashtable fontMetricsCache;
  
  DocumentNode root;

  // cache of enclosed basic elements
  DocumentNode body;
  DocumentNode head;

  // value cache
  private List stylesheetUrls = null;

  // - static variables
  // ================================================================

  private static String knownTags = "_html_head_body_title_style_meta_link_";

  
  // - constructor(s)
  // ================================================================

  public HtmlDocument() {
    fontCache = new Hashtable();
    fontMetricsCache = new Hashtable();
    createSkeleton();
  }

  public HtmlDocument(String rootNodeType) {
    // No skeleton here: body and head stay null until getBody or getHead finds them in the tree.
    root = new HtmlElement(rootNodeType);
    fontCache = new Hashtable();
    fontMetricsCache = new Hashtable();
  }

  // - public methods
  // ================================================================

  /**
   * creates a minimal html skeleton: an html root holding a head
   * (with title and style) and a body.
   * 
   * @return the body DocumentNode for easy insertion of text
   */
  public DocumentNode createSkeleton() {
    // Clears first so the old body's (or root's) children are removed and cached references
    // dropped before the new tree is built.
    clear();
    
    root = new HtmlElement2("html");
    body = new HtmlElement2("body");

    // This local shadows the head field, which stays null until getHead looks it up.
    DocumentNode head = new HtmlElement("head");
    root.appendChild( head );
    root.appendChild( body );

    head.appendChild( new HtmlElement("title") );
    head.appendChild( new HtmlElement("style"));

    return body;
  }

  public DocumentNode getRoot() {
    return root;
  }

  /** Whether a node stands outside this document's tree: not yet inserted, or removed. */
  public boolean isExcluded(DocumentNode node) {
    // With no root, every node counts as excluded.
    return root == null || !root.includes(node);
  }

  public void setRoot(DocumentNode newRoot) {
    if (root != null) {
      clear();      
    }
    
    root = newRoot;
    // Forgets the cached body so getBody searches the new tree.
    body = null;
  }

  public Hashtable getFontCache() {
    return fontCache;
  }

  public Hashtable getFontMetricsCache() {
    return fontMetricsCache;
  }

  /**
   * clears all elements (as well as nodes in the documentnode structure)
   */
  public void clear() {
    if (root == null && body == null) {
      return;
    }
      
    if (body != null) {
      // When a body is cached, only its children are removed; the rest of the tree is merely
      // dropped.
      root = body;
    }

    // delete all children
    try {
      // Size is read once and index 0 is removed each pass, since each removal shifts the
      // remaining children down. Any exception ends the loop quietly; the references below are
      // still cleared.
      int size = root.children.size();

      for (int i=0; i<size; i++) {
        root.removeChild( (DocumentNode)root.children.elementAt2(0), true );
      }
    } catch (Exception e) {
      // in case none were present
    }

    // clear references
    body = null;
    root = null;
    head = null;

    // clear list
    stylesheetUrls = null;
  }

  /**
   * prints the tree for debug purposes.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    if (root != null) {
      ((HtmlElement)root).appendTree(sb, 0);
    }

    // done
    return sb.toString();
  }

  /**
   * Returns the body of this HtmlDocument.
   *
   * @return the body
   */
  public DocumentNode getBody() {
    // conditions for the functon to continue...
    if (root == null) {
      if (body != null) {
        // A body cached without a root is stale; clear() also removes that body's children.
        clear();
      }    
      return null;
    }

    // conditions for the function to return
    if (body != null) {
      return body;
    }

    // -- continue

    NodeList2 all = 
      ((HtmlElement)root).findAllByTag("body");

    // Caches only when exactly one body exists. None or several return null, and the search
    // repeats on the next call.
    if (all != null && all.size() == 1) {
      body = (DocumentNode)all.firstElement();
    } else {
      return null;
    }

    return body;
  }

  /**
   * Returns the document head.
   */
  public DocumentNode getHead() {
    // conditions for the functon to continue...
    if (root == null) {
      if (head != null) {
        clear();
      }    
      return null;
    }

    // conditions for the function to return
    if (head != null) {
      return head;
    }

    // -- continue

    NodeList2 all = 
      ((HtmlElement)root).findAllByTag("head");

    // Same rule as getBody: exactly one head, or null.
    if (all != null && all.size() == 1) {
      head = (DocumentNode)all.firstElement();
    } else {
      return null;
    }

    return head;
  }

  /**
   * Returns the title node from this HtmlDocument.
   */
  public DocumentNode getTitle() {
    DocumentNode head = getHead();
    if (head == null) {
      return null;
    }
    
    // -- continue

    NodeList2 titles = ((HtmlElement)head).findAllByTag("title");

    if (titles != null && titles.size() == 1) {
      return (DocumentNode)titles.firstElement();
    } else {
      return null;
    }
  }

  public final DocumentNode findEnclosingCell(DocumentNode node) {
    return findEnclosingCell((HtmlElement) node);
  }

  public HtmlElement findEnclosingCell(HtmlElement node)  {
    DocumentNode body = getBody();

    final String [] tags = new String[] { "th", "td" } ;

    // Climbs until a th or td is reached. Stops at the body, which is returned when no cell
    // encloses the node.
    while ((body != node)
           && 
           !tags[1].equals(node.getTagName())
           &&
           !tags[0].equals(node.getTagName())
           ) 
      {
        node = (HtmlElement)node.getParent2(); // and find all parents
      }
    
    return node;
  }
  
  /**
   * Returns true if the tag is one of the known document structure tags.
   */
  public static boolean isKnownTag(String tg) {
    // Underscores bound each name, so "html" matches "_html_" but a fragment such as "htm" does
    // not.
    return -1 != knownTags.indexOf("_"+tg+"_");
  }
  
  /**
   * Returns the stylesheet URLs of this document, resolved against the base URL.
   */
  public List getStylesheetUrls(URL baseUrl) {
    // get cached copy
    if (stylesheetUrls != null) {
      // The cached list is returned whatever baseUrl is passed now; only clear() resets it.
      return stylesheetUrls;
    }

    stylesheetUrls = new ArrayList(5);

    DocumentNode docHead = getHead();
    // Only direct children of head are scanned, and rel must equal "stylesheet" exactly.
    for (HtmlElement aChild = docHead == null ? null : (HtmlElement)docHead.firstChild();
         aChild != null;
         aChild = (HtmlElement)aChild.nextSibling()) {
      String localName = aChild.tagName; 

      if (localName.equals("link")) {
        String relAttr 
          = aChild.getAttributes().getAttribute("rel");
        
        if (relAttr != null && relAttr.equals("stylesheet")) {
          String href = aChild.getAttributes().getAttribute("href");

          if (href != null) {
            try {
              // Relative hrefs resolve against baseUrl; a malformed one is skipped rather than
              // failing the call.
              URL stylesheetUrl = new URL(baseUrl, href);

              stylesheetUrls.add(stylesheetUrl);
            } catch (MalformedURLException murle) {
              // skip this href
            }
          }
        }
      }
    }

    // the base URL itself comes last
    stylesheetUrls.add(baseUrl);

    // Never empty: the base URL is always the last entry.
    return stylesheetUrls;
  }
}
