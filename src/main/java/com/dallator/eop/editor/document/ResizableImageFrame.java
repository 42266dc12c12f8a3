/*
 * Lets the user resize an image in an editor document by dragging one of eight handles around its
 * frame. handleDrag copies the frame rectangle from the renderer row and stores the viewport,
 * painter and colors; paintContent draws the image, border, handles and outline; getHandleAt and
 * setState pick the active handle; paintAt clamps the mouse point and XOR-draws a dashed outline
 * that paintSelection can redraw; getResizeDelta turns the final point into a new image size;
 * paintOverlay repaints the plain image and clears the drag state. Handles are numbered 0 to 7 for
 * N, S, W, E, NW, NE, SW, SE, and corner handles keep the aspect ratio through constrainToAspect.
 * Frame and mouse coordinates are shifted by originX and the viewport in both directions, so
 * handleDrag must set the viewport before any painting or hit test.
 */
package com.dallator.eop.editor.document;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorWidget;

public class ResizableImageFrame implements EditorWidget {

    /**
     * Handle being dragged: 0 N, 1 S, 2 W, 3 E, 4 NW, 5 NE, 6 SW, 7 SE, or -1 for none; setState
     * sets it and paintOverlay resets it.
     */
    protected int activeHandle = -1;
    /**
     * Horizontal offset which, together with the negated viewport.x, moves frame coordinates into
     * the Graphics space; handleDrag sets it.
     */
    protected int originX = 0;
    protected int topPad = 0;
    protected int leftPad = 0;
    protected int rightPad = 0;
    protected int bottomPad = 0;
    protected int borderWidth = 0;
    /**
     * Insets count twice on their axis in clampPoint and getResizeDelta; only the style-based
     * constructor sets them, and the other constructor leaves them at 0.
     */
    protected int leftInset = 0;
    protected int topInset = 0;
    protected int imageWidth;
    protected int imageHeight;
    /**
     * Frame rectangle in frame coordinates; null until handleDrag or setBounds runs, and cleared
     * again by paintOverlay and release.
     */
    protected Rectangle bounds = null;
    protected Rectangle viewport = null;
    /**
     * Outline of the pending resize, refilled by drawResizeOutline on each paintAt rather than
     * reallocated; null means no outline is pending since createDragItem.
     */
    protected Rectangle dragBounds = null;
    protected com.dallator.eop.editor.layout.DashedLinePainter outlinePainter = null;
    /**
     * Last clamped mouse point in frame coordinates, without the aspect correction;
     * currentDragSize applies that correction to a copy.
     */
    protected Point dragPoint = null;
    protected Image image = null;
    /**
     * Border colors may be null; drawBorder replaces any null one with defaultColor.
     */
    protected java.awt.Color leftColor;
    protected java.awt.Color topColor;
    protected java.awt.Color rightColor;
    protected java.awt.Color bottomColor;

    /**
     * Fallback for null border colors, taken from the row's foreground in handleDrag.
     */
    protected java.awt.Color defaultColor;
    protected java.awt.Color backgroundColor;

    /**
     * The color arguments come in left, right, top, bottom order, unlike the pads, which come in
     * left, top, right, bottom order; both insets stay 0.
     */
    public ResizableImageFrame (Image img, int left, int top,
                                int right, int bottom, int width,
                                java.awt.Color leftC, java.awt.Color rightC,
                                java.awt.Color topC, java.awt.Color bottomC)
    {
        image = img;
        leftPad = left;
        topPad = top;
        rightPad = right;
        bottomPad = bottom;
        borderWidth = width;
        leftColor = leftC;
        topColor = topC;
        rightColor = rightC;
        bottomColor = bottomC;
        // With a null observer, Image.getWidth and getHeight return -1 while the size is not yet
        // known, and the cached values feed drawBorder's line lengths.
        imageWidth = image.getWidth(null);
        imageHeight = image.getHeight(null);
    }

    public ResizableImageFrame(ImageStyleAccess style) {
        image = style.getImage();
        topPad = style.getTopPadding();
        leftPad = style.getLeftPadding();
        rightPad = style.getRightPadding();
        bottomPad = style.getBottomPadding();
        borderWidth = style.getBorderWidth();
        leftInset = style.getLeftInset();
        topInset = style.getTopInset();
        leftColor = style.getLeftBorderColor();
        topColor = style.getTopBorderColor();
        rightColor = style.getRightBorderColor();
        bottomColor = style.getBottomBorderColor();
        imageWidth = image.getWidth(null);
        imageHeight = image.getHeight(null);
    }

    /**
     * Re-reads the cached size because drawBorder computes the border box from imageWidth and
     * imageHeight instead of asking the image each time.
     */
    public void setImage (Image img) {
        image = img;
        imageWidth = image.getWidth(null);
        imageHeight = image.getHeight(null);
    }

    /**
     * Must run before any painting or hit testing, because it is the only method that sets
     * viewport, outlinePainter and the colors; it also rebuilds bounds from the renderer's
     * rectangle for the row.
     */
    public void handleDrag (int originX, int rowIndex,
                            Rectangle viewport,
                            com.dallator.eop.editor.layout.DashedLinePainter outlinePainter,
                            com.dallator.eop.editor.EditorSettings config)
    {
        if (bounds == null) {
            // work on a copy of the row bounds
            bounds = (Rectangle)config.getRenderer().getBoundsOf(rowIndex, false).clone();
        } else {
            bounds.setBounds((Rectangle)config.getRenderer().getBoundsOf(rowIndex, false).clone());
        }
        // from the image's leading edge to its trailing one
        bounds.width = config.getRenderer().getBoundsOf(rowIndex, true).x - bounds.x;
        this.viewport = viewport;
        this.outlinePainter = outlinePainter;
        this.originX = originX;
        // Read on every drag, but drawBorder copies it into any null border color only once.
        defaultColor = config.getDocumentSource().formatAt(rowIndex).getForeground();
        backgroundColor = config.getDocumentSource().getBackgroundColor();
    }

    /**
     * Draws borderWidth nested one-pixel rectangles, with ring i inset by i, around a box
     * imageWidth plus twice borderWidth wide that starts after the pads and insets. For example,
     * with borderWidth 2 and imageWidth 10 at x 0, ring 0 spans x 0..14 and ring 1 spans x 1..13
     * around an image drawn from x 2.
     */
    private void drawBorder(Graphics g) {
        if (borderWidth > 0) {
            // The replacement is written into the fields, so the foreground from the first
            // handleDrag stays in use on later drags.
            if (leftColor == null)
                leftColor = defaultColor;
            if (rightColor == null)
                rightColor = defaultColor;
            if (topColor == null)
                topColor = defaultColor;
            if (bottomColor == null)
                bottomColor = defaultColor;
            int x = bounds.x + leftPad + leftInset;
            int y = bounds.y + topPad + topInset;
            for (int i = 0; i < borderWidth; i++) {
                g.setColor(leftColor);
                // Each ring draws its left, bottom, right and top lines, and each line is
                // shortened by i at both ends.
                g.drawLine(x + i, y + i, x + i, y + imageHeight + borderWidth * 2 - i);

                g.setColor(bottomColor);
                g.drawLine(x + i, y + imageHeight + borderWidth * 2 - i, x + imageWidth + borderWidth * 2 - i, y + imageHeight + borderWidth * 2 - i);

                g.setColor(rightColor);
                g.drawLine(x + imageWidth + borderWidth * 2 - i, y + i, x + imageWidth + borderWidth * 2 - i, y + imageHeight + borderWidth * 2 - i);

                g.setColor(topColor);
                g.drawLine(x + i, y + i, x + imageWidth + borderWidth * 2 - i, y + i);
            }
        }
    }

    /**
     * Paints in frame coordinates by translating the Graphics, then undoes the translation and the
     * XOR mode so the caller's Graphics ends up in the same translation and paint mode.
     */
    public void paintContent (Graphics g) {
        g.translate(originX - viewport.x, -viewport.y);
        g.setColor(backgroundColor);
        // The +1 covers the right and bottom edges of the drawRect outline below, which spans
        // width+1 by height+1 pixels.
        g.fillRect(bounds.x, bounds.y, bounds.width + 1, bounds.height + 1);
        g.drawImage(image, bounds.x + borderWidth + leftPad + leftInset, bounds.y + borderWidth + topPad + topInset, null);
        drawBorder(g);

        // In XOR mode, drawing the same handles and outline again removes them.
        g.setXORMode(Color.white);
        g.setColor(Color.black);
        // resize handles (drawn as NW N NE SW S SE W E)
        g.fillRect(bounds.x + 1, bounds.y + 1, 4, 4);
        g.fillRect(bounds.x + bounds.width / 2 - 2, bounds.y + 1, 5, 4);
        g.fillRect(bounds.x + bounds.width - 4 - 1 + 1, bounds.y + 1, 4, 4);
        g.fillRect(bounds.x + 1, bounds.y + bounds.height - 4 - 1 + 1, 4, 4);
        g.fillRect(bounds.x + bounds.width / 2 - 2, bounds.y + bounds.height - 4 - 1 + 1, 5, 4);
        g.fillRect(bounds.x + bounds.width - 4 - 1 + 1, bounds.y + bounds.height - 4 - 1 + 1, 4, 4);
        g.fillRect(bounds.x + 1, bounds.y + bounds.height / 2 - 2, 4, 5);
        g.fillRect(bounds.x + bounds.width - 4 - 1 + 1, bounds.y + bounds.height / 2 - 2, 4, 5);
        g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.translate(-originX + viewport.x, viewport.y);
        g.setPaintMode();
    }

    /**
     * Ends a drag by repainting the background, image and border over the XOR handles, then drops
     * bounds, the painter and the drag point; setBounds or handleDrag must run again before the
     * next paint or hit test.
     */
    public void paintOverlay (Graphics g) {
        if (bounds != null) {
            g.translate(originX - viewport.x, -viewport.y);
            g.setColor(backgroundColor);
            g.fillRect(bounds.x,bounds.y, bounds.width + 1, bounds.height + 1);

            g.drawImage(image, bounds.x + borderWidth + leftPad + leftInset, bounds.y + borderWidth + topPad + topInset, null);
            drawBorder(g);
            g.translate(-originX + viewport.x, viewport.y);
            // The handle is reset only when a frame was painted; the clearing below runs in every
            // case.
            activeHandle = -1;
        }
        bounds = null;
        outlinePainter = null;
        dragPoint = null;
    }

    /**
     * Moves p in place so that the rectangle from the fixed opposite corner to p has the frame's
     * aspect ratio. It scales by whichever axis grew more relative to the current size and rounds
     * the other axis up.
     */
    public void constrainToAspect (Point p) {
        int newX = 0, newY = 0;
        float aspectRatio0 = 0, aspectRatio1 = 0;
        switch (activeHandle) {
            // Distances are measured from the corner opposite the handle; for NW this is the
            // bottom-right corner.
            case 4 : // NW -> SE
                newX = Math.abs(bounds.x + bounds.width - p.x);
                newY = Math.abs(bounds.y + bounds.height - p.y);
                break;

            case 5 : // NE -> SW
                newX = Math.abs(p.x - bounds.x);
                newY = Math.abs(bounds.y + bounds.height - p.y);
                break;

            case 6 : // SW -> NE
                newX = Math.abs(bounds.x + bounds.width - p.x);
                newY = Math.abs(p.y - bounds.y);
                break;

            case 7 : // SE -> NW
                newX = Math.abs(p.x - bounds.x);
                newY = Math.abs(p.y - bounds.y);
                break;
        }
        // For edge handles both distances stay 0, so the two ratios are equal and the method
        // returns without change.
        aspectRatio0 = (float)newX / bounds.width;
        aspectRatio1 = (float)newY / bounds.height;
        // Example: bounds (0,0,100,50), SE handle, p (150,60). The ratios are 1.5 and 1.2, so newY
        // = ceil(50 * 1.5) = 75 and p becomes (150,75).
        if (aspectRatio0 > aspectRatio1) {
            newY = (int)Math.ceil(bounds.height * aspectRatio0);
        } else if (aspectRatio1 > aspectRatio0) {
            newX = (int)Math.ceil(bounds.width * aspectRatio1);
        } else { // same same
            // Equal ratios already match the aspect ratio, so p is left as it is.
            return;
        }

        switch (activeHandle) {
            case 4 : // NW -> SE
                if (aspectRatio0 > aspectRatio1) { // X scale chosen
                    // The side test keeps p on whichever side of the fixed edge it was dragged to,
                    // so a drag past the opposite corner still gets a mirrored size of the right
                    // proportion.
                    if (p.y < bounds.y + bounds.height) {
                        p.y = bounds.y + bounds.height - newY;
                    } else {
                        p.y = bounds.y + bounds.height + newY;
                    }
                } else if (aspectRatio0 < aspectRatio1) { // Y scale chosen
                    if (p.x < bounds.x + bounds.width) {
                        p.x = bounds.x + bounds.width - newX;
                    } else {
                        p.x = bounds.x + bounds.width + newX;
                    }
                }
                break;

            case 5 : // NE -> SW
                if (aspectRatio0 > aspectRatio1) { // X scale chosen
                    if (p.y < bounds.y + bounds.height) {
                        p.y = bounds.y + bounds.height - newY;
                    } else {
                        p.y = bounds.y + bounds.height + newY;
                    }
                } else if (aspectRatio0 < aspectRatio1) { // Y scale chosen
                    if (p.x < bounds.x) {
                        p.x = bounds.x - newX;
                    } else {
                        p.x = bounds.x + newX;
                    }
                }
                break;

            case 6 : // SW -> NE
                if (aspectRatio0 > aspectRatio1) { // X scale chosen
                    if (p.y < bounds.y) {
                        p.y = bounds.y - newY;
                    } else {
                        p.y = bounds.y + newY;
                    }
                } else if (aspectRatio0 < aspectRatio1) { // Y scale chosen
                    if (p.x < bounds.x + bounds.width) {
                        p.x = bounds.x + bounds.width - newX;
                    } else {
                        p.x = bounds.x + bounds.width + newX;
                    }
                }
                break;

            case 7 : // SE -> NW
                if (aspectRatio0 > aspectRatio1) { // X scale chosen
                    if (p.y < bounds.y) {
                        p.y = bounds.y - newY;
                    } else {
                        p.y = bounds.y + newY;
                    }
                } else if (aspectRatio0 < aspectRatio1) { // Y scale chosen
                    if (p.x < bounds.x) {
                        p.x = bounds.x - newX;
                    } else {
                        p.x = bounds.x + newX;
                    }
                }
                break;
        }
    }

    /**
     * Draw a dragged outline while resizing.
     */
    private void drawResizeOutline (Graphics g, Point p) {
        switch (activeHandle) {
            // Edge handles move one side and keep the opposite side and the other axis fixed;
            // clampPoint in paintAt keeps p far enough from the fixed side that the size stays
            // positive.
            case 0 : // N
                dragBounds.x = bounds.x;
                dragBounds.y = p.y;
                dragBounds.width = bounds.width;
                dragBounds.height = bounds.y + bounds.height - p.y;
                break;

            case 1 : // S
                dragBounds.x = bounds.x;
                dragBounds.y = bounds.y;
                dragBounds.width = bounds.width;
                dragBounds.height = p.y - bounds.y;
                break;

            case 2 : // W
                dragBounds.x = p.x;
                dragBounds.y = bounds.y;
                dragBounds.width = bounds.x + bounds.width - p.x;
                dragBounds.height = bounds.height;
                break;

            case 3 : // E
                dragBounds.x = bounds.x;
                dragBounds.y = bounds.y;
                dragBounds.width = p.x - bounds.x;
                dragBounds.height = bounds.height;
                break;

            // Corner cases constrain the point first, which changes paintAt's local copy, so the
            // outline keeps the aspect ratio while dragPoint keeps the unconstrained value.
            case 4 : // NW -> SE
                constrainToAspect(p);
                dragBounds.x = p.x;
                dragBounds.y = p.y;
                dragBounds.width = bounds.x + bounds.width - p.x;
                dragBounds.height = bounds.y + bounds.height - p.y;
                break;

            case 5 : // NE -> SW
                constrainToAspect(p);
                dragBounds.x = bounds.x;
                dragBounds.y = p.y;
                dragBounds.width = p.x - bounds.x;
                dragBounds.height = bounds.y + bounds.height - p.y;
                break;

            case 6 : // SW -> NE
                constrainToAspect(p);
                dragBounds.x = p.x;
                dragBounds.y = bounds.y;
                dragBounds.width = bounds.x + bounds.width - p.x;
                dragBounds.height = p.y - bounds.y;
                break;

            case 7 : // SE -> NW
                constrainToAspect(p);
                dragBounds.x = bounds.x;
                dragBounds.y = bounds.y;
                dragBounds.width = p.x - bounds.x;
                dragBounds.height = p.y - bounds.y;
                break;
        }

        // draw the resulting outline
        outlinePainter.drawDashedRect(g, dragBounds.x, dragBounds.y,
                dragBounds.width, dragBounds.height);
    }

    /**
     * Sets the point to the correct bounds for the current drag state.
     */
    public void clampPoint (Point p) {
        // Each limit keeps at least 16 px of image, plus the pads, twice the border and twice the
        // inset on that axis, between p and the fixed side. For example, with bounds.x 0, width
        // 100, pads of 2 on each side, border 1 and inset 0, the W limit is 100 - 16 - 6 = 78, so
        // the frame stays at least 22 px wide.
        int minSize = 0;
        switch (activeHandle) {
            case 0 : // N
                minSize = bounds.y + bounds.height - 16 -
                        (topPad + bottomPad + 2 * borderWidth + 2 * topInset);
                if (p.y > minSize)
                    p.y = minSize;
                break;

            case 1 : // S
                minSize = bounds.y + 16 + (topPad + bottomPad + 2 * borderWidth + 2 * topInset);
                if (p.y < minSize)
                    p.y = minSize;
                break;

            case 2 : // W
                minSize = bounds.x + bounds.width - 16 -
                        (leftPad + rightPad + 2 * borderWidth + 2 * leftInset);
                if (p.x > minSize)
                    p.x = minSize;
                break;

            case 3 : // E
                minSize = bounds.x + 16 + (leftPad + rightPad + 2 * borderWidth + 2 * leftInset);
                if (p.x < minSize)
                    p.x = minSize;
                break;

            // Corner handles clamp each axis separately, in the same way as the matching edge
            // handle.
            case 4 : // NW -> SE
                minSize = bounds.x + bounds.width - 16 -
                        (leftPad + rightPad + 2 * borderWidth + 2 * leftInset);
                if (p.x > minSize)
                    p.x = minSize;
                minSize = bounds.y + bounds.height - 16 -
                        (topPad + bottomPad + 2 * borderWidth + 2 * topInset);
                if (p.y > minSize)
                    p.y = minSize;
                break;

            case 5 : // NE -> SW
                minSize = bounds.x + 16 + (leftPad + rightPad + 2 * borderWidth + 2 * leftInset);
                if (p.x < minSize)
                    p.x = minSize;
                minSize = bounds.y + bounds.height - 16 -
                        (topPad + bottomPad + 2 * borderWidth + 2 * topInset);
                if (p.y > minSize)
                    p.y = minSize;
                break;

            case 6 : // SW -> NE
                minSize = bounds.x + bounds.width - 16 -
                        (leftPad + rightPad + 2 * borderWidth + 2 * leftInset);
                if (p.x > minSize)
                    p.x = minSize;
                minSize = bounds.y + 16 + (topPad + bottomPad + 2 * borderWidth + 2 * topInset);
                if (p.y < minSize)
                    p.y = minSize;
                break;

            case 7 : // SE -> NW
                minSize = bounds.x + 16 + (leftPad + rightPad + 2 * borderWidth + 2 * leftInset);
                if (p.x < minSize)
                    p.x = minSize;
                minSize = bounds.y + 16 + (topPad + bottomPad + 2 * borderWidth + 2 * topInset);
                if (p.y < minSize)
                    p.y = minSize;
                break;
        }
    }

    /**
     * Draws one step of a drag: it converts p to frame coordinates, clamps it, stores it in
     * dragPoint and XOR-draws the dashed outline. It works on a copy, so the caller's point is not
     * changed.
     */
    public void paintAt (Graphics g, Point p) {
       if (dragPoint == null)
            dragPoint = new Point();
        if (dragBounds == null)
            dragBounds = new Rectangle();

        Point point = new Point(p);

        // move into the frame's coordinate space
        g.translate(originX - viewport.x, -viewport.y);
        g.setXORMode(Color.white);
        g.setColor(Color.black);

        // draw the image outline
        point.translate(-originX + viewport.x, viewport.y);
        clampPoint(point);
        // Stored before drawResizeOutline constrains the point, so dragPoint holds the clamped
        // point without the aspect correction.
        dragPoint.x = point.x;
        dragPoint.y = point.y;
        drawResizeOutline(g, point);
        g.translate(-originX + viewport.x, viewport.y);
        g.setPaintMode();
    }

    /**
     * Redraws the last outline in XOR mode; drawn over an identical earlier outline, it erases it.
     * Does nothing before the first paintAt or after createDragItem.
     */
    public void paintSelection (Graphics g) {
        if (dragPoint == null || dragBounds == null)
            return;
        g.translate(originX - viewport.x, -viewport.y);
        g.setXORMode(Color.white);
        g.setColor(Color.black);
        outlinePainter.drawDashedRect(g, dragBounds.x, dragBounds.y,
                dragBounds.width, dragBounds.height);
        g.translate(-originX + viewport.x, viewport.y);
        g.setPaintMode();
    }

    /**
     * Returns the new image width and height rather than a difference: the frame size implied by
     * p, minus the pads, insets and border. p is translated and clamped in place. For example, the
     * E handle with bounds.x 0, a translated p.x of 130 and a horizontal overhead of 6 gives width
     * 124 and the image's current height.
     */
    public int[] getResizeDelta (Point p) {
        // Both entries stay -1 when no handle is active.
        int deltaX = -1, deltaY = -1;

        p.translate(-originX + viewport.x, viewport.y);
        clampPoint(p);
        int diffHeight = topPad + bottomPad + 2 * topInset + 2 * borderWidth;
        int diffWidth = leftPad + rightPad + 2 * leftInset + 2 * borderWidth;

        switch (activeHandle) {
            case 0 : // N
                // Edge handles keep the image's current size on the axis they do not move.
                deltaX = image.getWidth(null);
                deltaY = Math.abs(bounds.y + bounds.height - p.y) - diffHeight;
                break;

            case 1 : // S
                deltaX = image.getWidth(null);
                deltaY = Math.abs(p.y - bounds.y) - diffHeight;
                break;

            case 2 : // W
                deltaY = image.getHeight(null);
                deltaX = Math.abs(bounds.x + bounds.width - p.x) - diffWidth;
                break;

            case 3 : // E
                deltaY = image.getHeight(null);
                deltaX = Math.abs(p.x - bounds.x) - diffWidth;
                break;

            case 4 : // NW -> SE
                // Corner handles apply the aspect constraint after clamping, so both values keep
                // the frame's proportion.
                constrainToAspect(p);
                deltaX = Math.abs(bounds.x + bounds.width - p.x) - diffWidth;
                deltaY = Math.abs(bounds.y + bounds.height - p.y) - diffHeight;
                break;

            case 5 : // NE -> SW
                constrainToAspect(p);
                deltaX = Math.abs(p.x - bounds.x) - diffWidth;
                deltaY = Math.abs(bounds.y + bounds.height - p.y) - diffHeight;
                break;

            case 6 : // SW -> NE
                constrainToAspect(p);
                deltaX = Math.abs(bounds.x + bounds.width - p.x) - diffWidth;
                deltaY = Math.abs(p.y - bounds.y) - diffHeight;
                break;

            case 7 : // SE -> NW
                constrainToAspect(p);
                deltaX = Math.abs(p.x - bounds.x) - diffWidth;
                deltaY = Math.abs(p.y - bounds.y) - diffHeight;
                break;
        }
        return new int[] { deltaX, deltaY };
    }

    /**
     * Only clears the outline state and returns null; bounds and activeHandle are kept.
     */
    public EditRecord createDragItem (Graphics g, Point p,
                                      JComponent component,
                                      EditorSettings config)
    {
        dragPoint = null;
        dragBounds = null;
        return null;
    }

    /**
     * Takes a handle number as returned by getHandleAt, or -1.
     */
    public void setState (int state) {
        activeHandle = state;
    }

    public boolean isActive () {
        return true;
    }

    /**
     * Translates the caller's p into frame coordinates in place before testing, so the caller gets
     * the converted point back; getHandleAt depends on this.
     */
    public boolean hitTest (Point p) {
        p.translate(-originX + viewport.x, viewport.y);
        return bounds.contains(p);
    }

    /**
     * Corner zones are 5x5 squares inside the frame, and side handles are 5 px bands that start at
     * half the width or height minus 2. For bounds (0,0,100,50), the left zone is x 0..4, the
     * right zone x 95..99, the W/E band y 23..27 and the N/S band x 48..52.
     */
    public int getHandleAt (Point p) {
        if (!hitTest(p))
            return -1;

        if (p.x < bounds.x + 5) { // inner 5 px of left side
            if (p.y < bounds.y + 5) { // NW
                return 4;
            } else if (p.y >= bounds.y + bounds.height - 5) { // SW
                return 6;
            } else if ((p.y >= bounds.y + bounds.height / 2 - 2) &&
                    p.y < bounds.y + bounds.height / 2 - 2 + 5) { // W
                return 2;
            }
        } else if (p.x > bounds.x + bounds.width - 5 - 1) { // inner 5 px of right side
            if (p.y < bounds.y + 5) { // NE
                return 5;
            } else if (p.y >= bounds.y + bounds.height - 5) { // SE
                return 7;
            } else if ((p.y >= bounds.y + bounds.height / 2 - 2) &&
                    p.y < bounds.y + bounds.height / 2 - 2 + 5) { // E
                return 3;
            }
        } else if ((p.x >= bounds.x + bounds.width / 2 - 2) &&
                p.x < bounds.x + bounds.width / 2 - 2 + 5) {
            if (p.y < bounds.y + 5) { // N
                return 0;
            } else if (p.y >= bounds.y + bounds.height - 5) { // S
                return 1;
            }
        }
        // Points inside the frame but outside every zone, including the edge gaps between handles,
        // give -1.
        return -1;
    }

    /**
     * Maps handle numbers to AWT predefined cursor type constants; -1 and any other value give the
     * default cursor.
     */
    public int getCursorFor (int handle) {
        switch (handle) {
            case 0 : // N
                return Cursor.N_RESIZE_CURSOR;
            case 1 : // S
                return Cursor.S_RESIZE_CURSOR;
            case 2 : // W
                return Cursor.W_RESIZE_CURSOR;
            case 3 : // E
                return Cursor.E_RESIZE_CURSOR;
            case 4 : // NW
                return Cursor.NW_RESIZE_CURSOR;
            case 5 : // NE
                return Cursor.NE_RESIZE_CURSOR;
            case 6 : // SW
                return Cursor.SW_RESIZE_CURSOR;
            case 7 : // SE
                return Cursor.SE_RESIZE_CURSOR;
            default :
                return Cursor.DEFAULT_CURSOR;
        }
    }

    /**
     * Copies the values of b, so later changes to the caller's rectangle do not move the frame.
     */
    public void setBounds (Rectangle b) {
        if (bounds == null)
            bounds = new Rectangle(b);
        else
            bounds.setBounds(b);
    }

    /**
     * Returns a copy, so callers cannot change the frame through it.
     */
    public Rectangle getBounds () {
        return new Rectangle(bounds);
    }

    /**
     * Gives the size the frame would have at the last drag point, or its current size before any
     * paintAt. Corner handles apply the aspect constraint again to a copy, because dragPoint is
     * stored unconstrained.
     */
    private Dimension currentDragSize () {
        if (dragPoint == null)
            return new Dimension(bounds.width, bounds.height);
        Dimension size = null;
        Point p = null;
        // corner handles keep the aspect ratio
        if (activeHandle == 4 ||
            activeHandle == 5 ||
            activeHandle == 6 ||
            activeHandle == 7)
        {
            p = new Point(dragPoint);
            constrainToAspect(p);
        }
        // Edge handles change only the axis they move and keep the frame's size on the other.
        switch (activeHandle) {
            case 0 : // N
                int diff = bounds.y + bounds.height - dragPoint.y;
                size = new Dimension(bounds.width, Math.abs(diff));
                break;
            case 1 : // S
                size = new Dimension(bounds.width, Math.abs(dragPoint.y - bounds.y));
                break;
            case 2 : // W
                diff = bounds.x + bounds.width - dragPoint.x;
                size = new Dimension(Math.abs(diff), bounds.height);
                break;
            case 3 : // E
                diff = dragPoint.x - bounds.x;
                size = new Dimension(Math.abs(diff), bounds.height);
                break;
            case 4 : // NW
                size = new Dimension(Math.abs(bounds.x + bounds.width - p.x),
                        Math.abs(bounds.y + bounds.height - p.y));
                break;
            case 5 : // NE
                size = new Dimension(Math.abs(p.x - bounds.x),
                        Math.abs(bounds.y + bounds.height - p.y));
                break;
            case 6 : // SW
                size = new Dimension(Math.abs(bounds.x + bounds.width - p.x),
                        Math.abs(p.y - bounds.y));
                break;
            case 7 : // SE
                size = new Dimension(Math.abs(p.x - bounds.x),
                        Math.abs(p.y - bounds.y));
                break;
        }
        return size;
    }

    /**
     * Copy of the last drag outline, or null when no outline is pending.
     */
    public Rectangle getHandleBounds () {
        if (dragBounds == null)
            return null;
        return new Rectangle(dragBounds);
    }

    public boolean isVisible () {
        return false;
    }

    /**
     * Formats the drag size and its change from the current frame; for example, bounds of 100x50
     * dragged east to width 130 give "130 x 50(30,0)". These are frame sizes that include the pads
     * and border, unlike the image size from getResizeDelta.
     */
    public String getLabel () {
        Dimension s = currentDragSize();
        StringBuffer buf = new StringBuffer();
        buf.append(s.width).append(" x ").append(s.height).append("(");
        buf.append(s.width - bounds.width).append(",");
        buf.append(s.height - bounds.height).append(")");
        return buf.toString();
    }

    /**
     * Drops the widget's references; afterwards, setImage, and setBounds or handleDrag, must run
     * again before any method that reads the image, bounds or viewport.
     */
    public void release () {
        outlinePainter = null;
        bounds = null;
        image = null;
        dragPoint = null;
        viewport = null;
    }
}
