package com.dallator.eop.editor.layout;

import java.awt.Rectangle;

public class LayoutBox extends Rectangle implements Cloneable
{

    protected BlockRenderer.ShapeHandle owner = null;

    protected int       inset;
    /**
     * ROOT is built while ROOT is still null, so ROOT.parent is null, while LEFT, RIGHT and EMPTY
     * get ROOT as parent. These boxes are shared and Rectangle fields are public, so a change to
     * one is seen by every user.
     */
    public final static LayoutBox  ROOT = new LayoutBox();
    public final static LayoutBox  LEFT = new LayoutBox();
    public final static LayoutBox  RIGHT = new LayoutBox();
    public final static LayoutBox  EMPTY = new LayoutBox();
    protected LayoutBox parent;


    /**
     * Creates a new LayoutBox object.
     */
    public LayoutBox()
    {
        this(0, 0);
    }


    /**
     * Creates a new LayoutBox object.
     * 
     * @param width
     * @param height
     */
    public LayoutBox(int width, int height)
    {
        this(width, height, 0);
    }


    public Object clone()
    {
        try
        {
            // The copy shares owner and parent with this box.
            return super.clone();
        } catch (Exception e)
        {
            // This should never happen
            return null;
        }
    }


    /**
     * Creates a new LayoutBox object.
     * 
     * @param width
     * @param height
     * @param inset
     */
    public LayoutBox(int width, int height, int inset)
    {
        // Boxes created without a parent hang under ROOT.
        this(width, height, inset, ROOT);
    }


    /**
     * Creates a new LayoutBox object.
     * 
     * @param width
     * @param height
     * @param insets
     * @param parent
     */
    public LayoutBox(int width, int height, int insets, LayoutBox parent)
    {
        super(width, height);
        this.inset = insets;
        this.parent = parent;
    }


    /**
     * @return the bottom edge minus the inset
     */
    public int getInnerBottom()
    {
        // Example: y 10, height 50 and inset 5 give 55.
        return y + height - inset;
    }
}
