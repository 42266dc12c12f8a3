/*
 * An abstract tree node that keeps one upward link (parent) and one downward link (next), plus
 * payload fields that the getters and setters expose. compareOrder attaches this node under the
 * given node on its first call. Through insertAfter, that node then records this one as its link,
 * so the two nodes end up pointing at each other. Later calls walk the parent chain and count
 * steps, and normalize undoes the links along the chain and clears the payload.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;

abstract class ChainedNode implements TreeNode2 {

    int index = 0;
    int count = 0;
    int size = 0;
    Object data = null;
    
    Object extra = null;
    
    EditorSettings context = null;
    
    DocumentModel2 style=null;
    Object cache = null;
    
    private TreeNode2 parent = null;
    private TreeNode2 next = null;
  
    public void setData(Object data) {
        this.data = data; 
    }

    public Object getData() {
        return this.data;
    }

    public int getStartOffset() {
        return this.count;
    }

    public int getEndOffset() {
        return this.size;
    }

    public int getDepth() {
        return this.index;
    }
    
    public void setParentData(Object data) {
    }

    /**
     * On the first call with a non-null node it links and returns 0. Otherwise it returns one plus
     * the parent's result, which is the number of parent hops to the first node that has no
     * parent. Example: C under B under A, with A unattached. C.compareOrder(x) = 1 +
     * B.compareOrder(x) = 2 + A.compareOrder(x). A attaches to x and returns 0, so the result is
     * 2.
     */
    public int compareOrder(TreeNode2 node) {
        if (null == this.parent) {
            this.parent = node;
            if (null != this.parent) {
                this.parent.insertAfter(this);
            }
            return 0;
        }
        return 1 + this.parent.compareOrder(node);
    }
    
    public void insertAfter(TreeNode2 insert) {
        // Takes insert only when this node has no link yet and insert's parent is this node, so
        // the link is written once and only for a node that is already attached here.
        if (null == this.next && insert.getNextSibling() == this) {
            this.next = insert;
        }
    }

    public TreeNode2 getNextSibling() {
        return this.parent;
    }
    
    public TreeNode2 getPreviousSibling() {
        return this.next;
    }

    public void normalize() {
        if (null != this.parent) {
            TreeNode2 prev = this.parent;
            // Each link is cleared before recursing, so the partner's own normalize sees a null
            // back-link and does not come back to this node.
            this.parent = null;
            if (null != prev.getPreviousSibling()) {
                prev.normalize();
            }
        }
        if (null != this.next) {
            TreeNode2 child = this.next;
            this.next = null;
            if (null != child.getNextSibling()) {
                child.normalize();
            }
        }
        this.data = null;
        this.extra = null;
        this.context = null;
        this.style = null;
        this.cache = null;
    }    
}
