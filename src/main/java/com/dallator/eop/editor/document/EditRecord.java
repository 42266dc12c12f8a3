/*
 * Describes one edit for the host component. It holds an int kept in kind (read and written as
 * start), either a count or an array of points, the affected elements, a parent record and free
 * data. The static constants are distinct instances that are compared by identity and passed as
 * parents; ImageLoader, for example, passes REPLACE.
 */
package com.dallator.eop.editor.document;

import java.awt.Point;

public class EditRecord {

	/**
	 * Each constant is built through the three-int-argument constructor with kind 0, count 0 and a
	 * null parent, so each one has no elements and no points.
	 */
	public static final EditRecord ROOT = new EditRecord(0, 0, null);
    public static final EditRecord PLAIN = new EditRecord(0, 0, null);
    public static final EditRecord INSERT = new EditRecord(0, 0, null);
	public static final EditRecord FORMAT = new EditRecord(0, 0, null); 
    public static final EditRecord DEFAULT = new EditRecord(0, 0, null);
	public static final EditRecord DELETE = new EditRecord(0, 0, null);
	public static final EditRecord MOVE = new EditRecord(0, 0, null);
    public static final EditRecord REPLACE = new EditRecord(0, 0, null);
    public static final EditRecord NONE = new EditRecord(0, 0, null);
    
    protected int count;
    protected int kind;
	protected ListableElement elements[];
    protected Point points[];
    protected EditRecord parent;
    protected Object data;
    
    public EditRecord() {
        this(0, 0, (EditRecord)null);
    }
    
    public EditRecord(EditRecord parent) {
        this(0, 0, parent);
    }

    /**
     * Without a parent argument the record gets DEFAULT as its parent, not null, and count stays
     * 0.
     */
    public EditRecord(final int kind, final Point[] points, final ListableElement[] elements) {
        this.kind = kind;
        this.points = points;
        this.elements = elements;
        this.parent = EditRecord.DEFAULT;
    }

    public EditRecord(final int kind, final Point[] points, final ListableElement[] elements,
                      final EditRecord parent) {
        this.kind = kind;
        this.points = points;
        this.elements = elements;
        this.parent = parent;
    }

    /**
     * Forwards with null elements, so a record built this way carries only a count and no points.
     */
    public EditRecord(final int kind, final int count, final EditRecord parent) {
        this(kind, count, (ListableElement[])null, parent);
    }
    
    public EditRecord(final int kind, final int count, final ListableElement[] elements, final EditRecord parent) {
        this.kind = kind;
        this.count = count;
        this.elements = elements;
        this.parent = parent;
    }
    
    /**
     * Returns the kind field. ImageLoader stores the first element's start offset here.
     */
    public int getStart() {
        return kind;
    }
    
    public void setStart(int kind) {
        this.kind = kind;
    }
    
    public ListableElement[] getElements() {
        return elements;
    }

    public void setElements(final ListableElement[] elements) {
        this.elements = elements;
    }

    public Point[] getPoints() {
        return points;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }        

    public EditRecord getParent() {
        return parent;
    }

    public void setParent(final EditRecord parent) {
        this.parent = parent;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
