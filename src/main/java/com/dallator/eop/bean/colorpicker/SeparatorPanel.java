/*
 * Paints an etched horizontal rule across the panel's vertical middle: a gray line at half the
 * height, a white line one pixel below it, and nothing else.
 */
package com.dallator.eop.bean.colorpicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A separator panel implementation
 */
public class SeparatorPanel
    extends JPanel
{
    public void paint( Graphics g )
    {
        Dimension size = getSize();
            
        g.setColor( Color.gray );
        g.drawLine( 0, size.height / 2, size.width, size.height / 2 );
        
        g.setColor( Color.white );
        g.drawLine( 0, (1 + size.height / 2), size.width, (1 + size.height / 2) );
    }
}
