package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.util.NodeList2;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Tree node holding a parent link and a children list that stays null until the first child is
 * added; every child operation must handle that null list.
 */
public class DocumentNode {


    /**
     * Referencing a <code>NodeList2</code> structuring this node's
     * child nodes
     */
    NodeList2         children;

    /**
     * Referencing a <code>DocumentNode</code> object being
     * a parent node
     */
    DocumentNode    parent = null;


    /**
     * Creating an instance of the <code>DocumentNode</code>
     */
    public DocumentNode() {
        children = null;
        parent = null;
    }

    

    //////////////////////////////////////////////////////////////////////////
    // Tree manipulation functions
    //////////////////////////////////////////////////////////////////////////

    /**
     * Adds the newChild as a child node
     */
    public DocumentNode appendChild(DocumentNode newChild) {
        // The parent link is set here, and the children list is created on first use.
        newChild.parent = this;
        if (children == null)
            children = new NodeList2();
        children.addElement(newChild);
        return newChild;
    }


    /**
     * Inserts the newChild in front of the referenceChild
     */
    public DocumentNode insertBefore(DocumentNode newChild, DocumentNode refChild) {
        // With no children yet, refChild is ignored and newChild is appended.
        if (children == null) {
            return appendChild(newChild);
        }
        if (refChild != null) {
            int i = 0;
            boolean found = false;
            Enumeration e = children.elements();
            while (e.hasMoreElements() && i < children.size()) {
                // Children are matched with equals, not identity.
                if (children.elementAt(i).equals(refChild)) {
                    found = true;
                    break;
                }
                i++;
            }
            if (found) {
                children.insertElementAt(newChild, i);
                newChild.parent = this;
            } else {
                // A non-null refChild that is not a child of this node is rejected rather than
                // appended.
                throw new NoSuchElementException("Child node is not found");
            }
        } else {
            children.addElement(newChild);
            newChild.parent = this;
        }
        return newChild;
    }


    /**
     * Returns the first child
     */
    public DocumentNode firstChild() {
        if (children == null) {
            return null;
        }
        return (DocumentNode) children.firstElement();
    }
    
    
    /**
     * Calculate common ancestor of two nodes in DOM tree.
     *
     * @param secondNode
     *
     * @return the common ancestor
     */
    public DocumentNode commonAncestor(DocumentNode secondNode) {
        // secondNode must be non-null. The walk goes up from secondNode to the first node that
        // contains this one, and yields null when the two nodes share no root.
        if (this == secondNode || secondNode.isDescendantOf(this)) {
            return this;
        } else {
            DocumentNode node = secondNode;
            while ((node != null) && !this.isDescendantOf(node)) {
                node = node.getParent2();
            }
            return node;
        }

    }
    
    
    /**
     * Returning <code>DocumentNode</code> for the given node deeply
     * referred by <code>path</code>
     */
    public DocumentNode nodeAt(int[] path) {
        DocumentNode node = this;
        try {
            // The path is read from its last entry to its first, so path[path.length-1] indexes
            // this node's children. This is the order indexPathTo produces, so {3, 1} means child
            // 1 of this node, then that node's child 3.
            for (int i = path.length-1; 0 <= i; i--) {
                node = (DocumentNode)node.getChildren().elementAt(path[i]);
            }
        } catch (Exception ex) {
            // A null path, a missing children list or a bad index all yield null instead of an
            // exception.
            node = null;
        }
        return node;
    }

    
    /**
     * Calculating the <code>int</code> array describing the tree
     * path from the ancestor <code>endNode</code> down to
     * <code>this</code> node; the last entry is the index of the
     * path's node directly below <code>endNode</code>. The nodes of
     * the path are collected in <code>buffer</code> if it is given
     * and empty, otherwise in a new <code>ArrayList</code>.
     * Returning <code>null</code> if <code>endNode</code> is
     * <code>null</code>, <code>this</code> node or not an ancestor
     * of it.
     *
     * @param endNode The ancestor <code>DocumentNode</code> where
     *                the path starts
     * @param buffer The buffer where the nodes of the path
     *               will be pushed before draining them for
     *               the index path
     */
    public int[] indexPathTo(DocumentNode endNode, ArrayList buffer) {
       if (null == endNode || endNode == this) {
           return null;
       }
       DocumentNode node = this;
       if (null != buffer) {
           synchronized (buffer) {
               //----- use a fresh buffer if the given one is not empty
               if (!buffer.isEmpty()) {
                   // A non-empty caller buffer is left untouched and a private one is used
                   // instead.
                   buffer = new ArrayList();
               }
               //----- start to push nodes from path
               buffer.add(node);
           }
       } else {
           //------ create buffer
           buffer = new ArrayList();
           //------ start to push nodes from path 
           buffer.add(node);
       }
       int[] res = null;
       boolean ok = true;
       //------ push nodes up to the endNode
       while ((endNode != (node = node.getParent2())) && (ok = (null != node))) {
           buffer.add(node);
       }
       if (ok) {
           // correct path defined
           DocumentNode tno = endNode;
           //------ create result array
           res = new int[buffer.size()];
           try {
               //------ calculate the path in result array
               for (int i = res.length-1; 0 <= i; i--) {
                   // Entries are taken from the top of the path down, so tno is always the parent
                   // of child. On success the buffer ends empty.
                   DocumentNode child = (DocumentNode)buffer.remove(i);
                   res[i] = tno.indexOf(child);
                   tno = child;
               }
           } catch (Exception ex) {
               ok = false;
               //------ error clear buffer
               buffer.clear();
           }
       }
       return ok ? res : null;
    }
    
    

    /**
     * Returns the next sibling of the node
     */
    public DocumentNode nextSibling() {
        // This needs a parent; calling it on a root throws.
        int idx = parent.children.indexOf(this);
        if (idx < parent.children.size()-1) {
            return (DocumentNode) parent.children.elementAt(idx+1);
        } else {
            return null;
        }
    }


    public DocumentNode previousSibling() {
        int idx = parent.children.indexOf(this);
        if (idx > 0) {
            return (DocumentNode) parent.children.elementAt(idx-1);
        } else {
            return null;
        }
    }


    /**
     * Tells whether the node has children or not
     */
    public boolean hasChildren() {
        if (children == null || children.size() == 0) {
            return false;
        }
        return true;
    }


    /**
     * Returns 'true' if the child node exists
     */
    public boolean hasChild(DocumentNode child) {
        try {
            if (children == null)
                return false;
            // An exception from the list lookup is reported as "not a child".
            return children.indexOf(child) >= 0;
        } catch (Exception e) {
            return false;
        }
    }



    //////////////////////////////////////////////////////////////////////////
    // Helper functions
    //////////////////////////////////////////////////////////////////////////



    public void adopt(DocumentNode node, DocumentNode insertion) {
        adopt(node, insertion, null);
    }

    
    /**
     * Implementing the <code>Adoption Agency Algorithm</code>
     * 
     * @param node
     * @param insertion
     * @param formattingElements
     */
    public void adopt(DocumentNode node, DocumentNode insertion, ListableElement[] formattingElements) {
        
        // Nothing is done when node is this node or inside it, or inside insertion.
        if (null == node || includes(node) || insertion != null && insertion.includes(node)) {
            return;
        }

        // 1.
        if (!((HtmlElement)node).getTagName().equals("body")
            && !((HtmlElement)node).getTagName().equals("td")
            && !((HtmlElement)node).getTagName().equals("th")) {
            // 1.a.
            if (insertion != null) {
                // insertion must share a tree with node, otherwise nothing changes.
                if (null == insertion.commonAncestor(node)) {
                    return;
                }
            }
            // 1.b.
            if (null != formattingElements) {
                // The check below ensures every entry and its markup are non-null, which step 5
                // relies on.
                for (int i = formattingElements.length-1; 0 <= i; i--) {
                    ListableElement fmtElem = formattingElements[i];
                    DocumentNode fmtElemNode = null;
                    if (null == fmtElem
                            || null == (fmtElemNode = fmtElem.getMarkup())
                            || null == fmtElemNode.commonAncestor(node)
                            || fmtElemNode.includes(node)) {
                        return;
                    }
                }
            }
        //-----------------------------------------------------------------------
            // 2:
    
            int idx = 0; // index of special element which is the 'furthest block'
            // The stack holds node at the bottom and its ancestors above it, up to the nearest
            // body, td or th on top.
            Stack stack = new Stack();
            DocumentNode nd = node;
            while (null != nd) {
                stack.push(nd);
                String tagName = ((HtmlElement)nd).getTagName();
                if (tagName.equals("body")
                        || tagName.equals("td")
                        || tagName.equals("th")) {
                    break;
                }
                nd = nd.getParent2();
            }
            if (null == nd) {
              // empty stack or stack without 'body', 'td', or 'th' Elements
                return;
            }
        //-------------------------------------
            nd = this;
            while (null != nd) {
                // Stack.search counts from the top starting at 1 and returns -1 when absent, so
                // only a positive value means found.
                idx = stack.search(nd);
                if (0 < idx) {
            // furthest special element found
                    break;
                }
                nd = nd.getParent2(); 
            }
            if (null == nd) {
            // no special element found in stack
                return;
            }
        //-----------------------------------------------------------------------
            // 3: 
            node.parent.removeChild(node, false);
        //-----------------------------------------------------------------------
            // 4:
            if (stack.size() == idx+1) {
            // stack does not contain node without 'furthest block'
                return;
            }
            // This pops idx-1 entries, leaving the matched node on top, and idx ends at 0. For
            // example, idx 3 pops two entries.
            while (1 < idx--) {
            // drain stack up to 'furthest block'
                stack.pop();
            }
        //----- check if node with result is in stack
            nd = insertion;
            // If insertion is null or not found, idx still holds the 0 left by the drain above.
            while (null != nd && !((HtmlElement)nd).getTagName().equals("body")) {
                idx = stack.search(nd);
                if (0 < idx) {
            // node is in drained stack
                    break;
                }
                nd = nd.getParent2(); 
            }
            if (stack.size() == idx+1) {
            // result node is not in stack
                return;
            }
            while (1 < idx--) {
            // drain stack up to 'furthest block'
                stack.pop();
            }
        //-----------------------------------------------------------------------
            // 5:
            if (null != formattingElements) {
            // search in given formattingElements array
                for (int i = formattingElements.length-1; 0 <= i; i--) {
                    nd = formattingElements[i].getMarkup();
                    // The upward walk stops once the stack top lies inside nd.
                    while (null != nd
                            && !((DocumentNode)stack.peek()).isDescendantOf(nd)
                            && !((HtmlElement)nd).getTagName().equals("body")) {
                        idx = stack.search(nd);
                        if (0 < idx) {
                        // node is in drained stack
                            break;
                        }
                        nd = nd.getParent2(); 
                    }
                    if (stack.size() == idx+1) {
                    // not in old stack
                        return;
                    }
                    while (1 < idx--) {
                    // drain stack up to 'furthest block'
                        stack.pop();
                    }
                }
            }
        //-----------------------------------------------------------------------
            // 6:
            DocumentNode retNode = (DocumentNode)stack.pop();
            // The next entry is removed from retNode, together with its subtree, only if at least
            // two entries remain after popping retNode.
            if (stack.size() > 1) {
            // more than one Element left on it
            retNode.removeChild((DocumentNode)stack.pop(), true);
            }
        }
    }



    //////////////////////////////////////////////////////////////////////////
    // Accessor functions
    //////////////////////////////////////////////////////////////////////////

    /**
     * Removes the child node, destroying its subtree if destroyTree is set
     */
    public DocumentNode removeChild(DocumentNode child, boolean destroyTree) {
        // child must be an HtmlElement, because the error message casts it.
        if (children == null)
            throw new NoSuchElementException("Child node is not found: " + ((HtmlElement)child).getTagName());

        int i = 0;
        boolean found = false;
        Enumeration e = children.elements();
        while (e.hasMoreElements() && i < children.size()) {
            if (children.elementAt(i).equals(child)) {
                found = true;
                break;
            }
            i++;
        }

        if (found) {
            // recursively destroy all children
            if (destroyTree && child.hasChildren()) {
                while (child.hasChildren()) {
                    child.removeChild((DocumentNode)child.children.elementAt(0), destroyTree);
                }
            }
            child.parent.children.removeElementAt(i);
            child.parent = null;
            // unreference child node to gc tree and mark unmodified 'removed'
            if (destroyTree) {
                // With destroyTree set, the caller gets null rather than the detached node.
                child = null;
            }
            return child;
        } else {
            throw new NoSuchElementException("Child node is not found: " + ((HtmlElement)child).getTagName());
        }
    }
    
    
    public NodeList2 getChildren() {
        return children;
    }


    /**
     * Replaces the oldChild with the newChild
     */
    public DocumentNode replaceChild(DocumentNode newChild, DocumentNode oldChild, boolean destroyTree) {
        // Only this node's list is checked for null; the search and the replacement happen in
        // oldChild's actual parent, which must be non-null.
        if (children == null)
            throw new NoSuchElementException("Child node is not found");

        int i = 0;
        boolean found = false;
        Enumeration e = oldChild.parent.children.elements();
        while (e.hasMoreElements() && i < oldChild.parent.children.size()) {
            if (oldChild.parent.children.elementAt(i).equals(oldChild)) {
                found = true;
                break;
            }
            i++;
        }

        if (found) {
            DocumentNode parent = oldChild.parent;
            // Removing first frees slot i, so the insertion below puts newChild exactly where
            // oldChild was.
            oldChild.parent.removeChild(oldChild, destroyTree);
            parent.children.insertElementAt(newChild, i);
            newChild.parent = parent;
            return oldChild;
        } else {
            throw new NoSuchElementException("Child node is not found");
        }
    }
    
    
    public DocumentNode replaceWithChildren(DocumentNode newChild, DocumentNode oldChild) {
        if (children == null)
            throw new NoSuchElementException("Child node is not found");

        int i = 0;
        boolean found = false;
        Enumeration e = oldChild.parent.children.elements();
        while (e.hasMoreElements() && i < oldChild.parent.children.size()) {
            if (oldChild.parent.children.elementAt(i).equals(oldChild)) {
                found = true;
                break;
            }
            i++;
        }

        if (found) {
            DocumentNode parent = oldChild.parent;
            // remove node with children, just container link
            oldChild.parent.removeChild(oldChild, false);
            parent.children.insertElementAt(newChild, i);
            newChild.parent = parent;
            // descend subdocument tree to actual node
            if (oldChild.children != null) {
                e = oldChild.children.elements();
                while (e.hasMoreElements()) {
                    // Moved children go after any children newChild already has, keeping their
                    // order.
                    newChild.appendChild((DocumentNode)e.nextElement());
                }
            }
            return oldChild;
        } else {
            throw new NoSuchElementException("Child node is not found");
        }
    }    
    

    public DocumentNode getParent2() {
        return parent;
    }


    public DocumentNode lastChild() {
        if (children == null) {
            return null;
        }
        return (DocumentNode) children.lastElement();
    }



    //////////////////////////////////////////////////////////////////////////
    // Miscellaneous functions
    //////////////////////////////////////////////////////////////////////////


    public boolean includes(DocumentNode node) {
        if (null == node) {
            return false;
        }
        return (this == node || node.isDescendantOf(this));
    }
    
    
    public boolean isDescendantOf(DocumentNode parentNode) {
        if (null == parentNode) {
            return false;
        }
        DocumentNode parent  = this.parent;
        boolean isIncluded = false;
        
        while (null != parent) {
            if (parent == parentNode) {
                isIncluded = true;
                break;
            }
            parent = parent.parent;
        }
        return isIncluded;
    }


    public static DocumentNode findChildOf(DocumentNode parent, DocumentNode child) {
        // The walk goes up from child to the ancestor sitting directly under parent. For the chain
        // P > A > B, findChildOf(P, B) gives A. The result is null when child is parent or parent
        // is not above it.
        while (child != null && child.getParent2() != parent && child != parent) {
            child = child.getParent2();
        }
        if (child != null && child.getParent2() == parent) {
            return child;
        }
        return null;
    }
    
    
    public int indexOf(DocumentNode node) throws IllegalArgumentException {
        int idx = -1;
        // An empty or missing children list throws. A non-empty list without node gives -1.
        if (null == children || 0 == children.size()) {
            throw new IllegalArgumentException();
        }
        idx = children.indexOf(node);
        return idx;
    }
    

    /**
     * Object.clone makes a shallow copy that shares the children list and parent. It throws unless
     * the runtime class implements Cloneable.
     */
    public Object clone () throws CloneNotSupportedException {
        return super.clone();
    }


    //////////////////////////////////////////////////////////////////////////
    // The names the editing code uses for the functions above
    //////////////////////////////////////////////////////////////////////////

    public DocumentNode getParent() {
        return parent;
    }

    public DocumentNode parent() {
        return parent;
    }

    public DocumentNode getParentNode() {
        return parent;
    }

    public DocumentNode getNextSibling() {
        return nextSibling();
    }

    public DocumentNode getPreviousSibling() {
        return previousSibling();
    }

    public DocumentNode getFirstChild() {
        return firstChild();
    }

    public NodeList2 getChildNodes() {
        return getChildren();
    }

    public boolean hasChildNodes() {
        return hasChildren();
    }

    /** True if this node is the given node or lies inside it. */
    public boolean isWithin(DocumentNode node) {
        // Unlike isInside, this also holds when node is this node itself.
        return null != node && node.includes(this);
    }

    public boolean isInside(DocumentNode node) {
        return isDescendantOf(node);
    }

    /** The node as an element (the tree holds elements only). */
    public DocumentNode getElement() {
        return this;
    }

    public boolean hasAttributes() {
        return false;
    }

    /** Puts newChild in the place of oldChild, with oldChild's children. */
    public DocumentNode exchangeChild(DocumentNode newChild, DocumentNode oldChild) {
        return replaceWithChildren(newChild, oldChild);
    }

    public void runAdoptionAgency(DocumentNode node, DocumentNode insertion, ListableElement[] formattingElements) {
        adopt(node, insertion, formattingElements);
    }

}
