/*
 * Draws dashed lines in two ways: drawDashedLine lays down short solid segments with plain
 * drawLine calls, while drawDashedRect swaps in a dashed BasicStroke for one draw and then
 * restores the caller's stroke.
 */
package com.dallator.eop.editor.layout;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

/**
 * Paints dashed lines and dashed rectangles.
 */ 
public class DashedLinePainter {
    
    /**
     * A single value means dashes and gaps are both 4 units long.
     */
    static final float dash1[] = {4.0f};
    
    private int dashLength = 4;
    
    Stroke dashStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, dash1, 0.0f);
    
    /**
     * Draws a vertical or horizontal dashed line in either direction.
     * A line that is not vertical is drawn horizontally at y1.
     */
    public void drawDashedLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Equal x values mean a vertical line; any other line is drawn horizontally along y1, and
        // y2 is ignored.
        if (x1 - x2 == 0) { // vertical
            if (y1 < y2) {
                // Each dash covers dashLength pixels, i to i + 3, and the step of 8 leaves a
                // 4-pixel gap; a dash that would pass y2 is cut at y2. Example: from 0 to 10, the
                // dashes are 0..3 and 8..10.
                for (int i = y1; i < y2; i += dashLength * 2) {
                    if (i + dashLength - 1 > y2) {
                        g.drawLine(x1, i, x1, y2);
                    } else {
                        g.drawLine(x1, i, x1, i + dashLength - 1);
                    }
                }
            } else {
                for (int i = y1; i > y2; i -= dashLength * 2) {
                    if (i - dashLength + 1 < y2) {
                        g.drawLine(x1, i, x1, y2);
                    } else {
                        g.drawLine(x1, i, x1, i - dashLength + 1);
                    }
                }
            }
        } else { // horizontal
            if (x1 < x2) {
                for (int i = x1; i < x2; i += dashLength * 2) {
                    if (i + dashLength - 1 > x2) {
                        g.drawLine(i, y1, x2, y1);
                    } else {
                        g.drawLine(i, y1, i + dashLength - 1, y1);
                    }
                }
            } else {
                for (int i = x1; i > x2; i -= dashLength * 2) {
                    if (i - dashLength + 1 < x2) {
                        g.drawLine(i, y1, x2, y1);
                    } else {
                        g.drawLine(i, y1, i - dashLength + 1, y1);
                    }
                }
            }
        }
    }
    
    /**
     * Paints a dashed rectangle.
     */
    public void drawDashedRect(Graphics g, int x, int y, int width, int height) {
        // The cast needs a Graphics2D, and the old stroke is put back so later drawing on the same
        // Graphics is not dashed.
        Graphics2D g2 = (Graphics2D) g;
        Stroke oldStroke = g2.getStroke();
        g2.setStroke(dashStroke);
        Rectangle rect = new Rectangle(x, y, width, height);
        g2.draw(rect);
        g2.setStroke(oldStroke);
    }
    
    
}
