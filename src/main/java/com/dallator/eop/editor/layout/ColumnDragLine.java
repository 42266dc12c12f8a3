/*
 * Drives the dashed guide line dragged to resize a table column. handleDrag must run first: it
 * reads the column widths, positions and table from the renderer's drag info and derives the
 * dragged column's left edge and the x range the line may reach. paintAt and paintSelection draw
 * the line in XOR mode on a shifted Graphics, so painting the same x twice erases it.
 * createDragItem records an edit, clamps the drop point to the same range and asks the table to
 * redistribute widths for the last column or to resize the dragged column and its right neighbour.
 */
package com.dallator.eop.editor.layout;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorWidget;
import com.dallator.eop.editor.document.EditFactory;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.TreeNode2;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JComponent;

/**
 * Dashed guide line shown while a table column border is dragged.
 */
public class ColumnDragLine implements EditorWidget
{


    Rectangle                bounds = null;
    DashedLinePainter        linePainter = null;
    int                      startOffset = 0;
    int                      originX = 0;
    /**
     * Left x of the dragged column, derived in handleDrag from the table's left edge, border
     * width, cell spacing and the widths before it.
     */
    int                      columnX = 0;
    int                      gap = 0;
    int                      dragStartX = 0;
    int                      tableLeft = 0;
    int                      top = 0;
    int                      height = 0;
    int                      bottom = 0;
    int                      index = 0;
    int                      width = 0;
    int                      nextWidth = 0;
    int                      maxDragX = 0;
    int                      minDragX = 0;
    int[]                    widths = null;
    Rectangle                guideRect = null;
    TableElement                   table = null;
    /**
     * True when the dragged border is the right edge of the last column; this switches both the
     * range rule and the resize method.
     */
    boolean                  isLast = false;
    EditorSettings           editor = null;


    /**
     * Creates a new ColumnDragLine object.
     */
    public ColumnDragLine()
    {
    }


    /**
     * Reads the column layout of the table and computes the range
     * in which the guide line may be dragged.
     */
    public void handleDrag(int originX, int row, Rectangle bounds,
            DashedLinePainter renderer, EditorSettings editor)
    {
        this.startOffset = row;
        this.originX = originX;

        this.bounds = bounds;
        this.linePainter = renderer;
        this.editor = editor;

        // The renderer must be a TableSetRenderer, and its drag info list must hold, in this
        // order, the width array, drag start x, table left, top, height, column index and table;
        // any other shape fails with ClassCastException or IndexOutOfBoundsException.
        List vals = ((TableSetRenderer) editor.getRenderer()).getColumnDragInfo();
        widths = (int[]) vals.get(0);
        dragStartX = ((Integer) vals.get(1)).intValue();
        tableLeft = ((Integer) vals.get(2)).intValue();
        top = ((Integer) vals.get(3)).intValue();
        height = ((Integer) vals.get(4)).intValue();
        index = ((Integer) vals.get(5)).intValue();
        table = (com.dallator.eop.editor.document.TableElement) vals.get(6);

        gap = table.getCellSpacing();
        bottom = top + height;
        width = widths[index];

        guideRect = new Rectangle(dragStartX, top, 1, height);

        isLast = (index == widths.length - 1);

        if (isLast)
        {
            // Example: tableLeft 0, border 1, gap 2, widths {50, 60, 70}: columnX = 0 + 1 + 2*3 +
            // 50 + 60 = 117, the last column's left edge.
            columnX = tableLeft + table.getBorderWidth() + (gap * widths.length);

            for (int i = 0; i < widths.length - 1; i++)
                columnX += widths[i];

            // The last border may move right up to the bounds' right edge and left down to a floor
            // that reserves 10 pixels per column plus all gaps, border width and border spacing;
            // with the example and spacing 0 that is 8 + 1 + 0 + 30 = 39.
            minDragX = (gap * (widths.length + 1)) + table.getBorderWidth() +
                       table.getBorderSpacing() + (10 * widths.length);

            maxDragX = bounds.x + bounds.width;
        } else
        {
            // For an inner border the line stays between this column's left edge and the next
            // column's right edge, so the pair shares its combined width. Example with the same
            // table and index 0: columnX = 0 + 1 + 2 = 3, maxDragX = 3 + 50 + 60 + 2 = 115.
            nextWidth = widths[index + 1];
            columnX = tableLeft + table.getBorderWidth() + (gap * (index + 1));

            for (int i = 0; i < index; i++)
                columnX += widths[i];

            minDragX = columnX;
            maxDragX = columnX + width + nextWidth + gap;
        }
    }


    /**
     * Geometry comes only from handleDrag, so bounds set from outside are ignored.
     */
    public void setBounds(Rectangle bounds)
    {
        // Don't do anything
    }


    public void paintContent(Graphics g)
    {
        this.paintAt(g, null);
    }


    /**
     * Moves the point by -originX + bounds.x horizontally and bounds.y vertically, undoing the
     * shift paintAt applies to the Graphics, then clamps x into [minDragX, maxDragX]; the point is
     * changed in place.
     */
    private void clampToColumn(Point location)
    {
        location.translate((-originX) + bounds.x, bounds.y);

        if (location.x > maxDragX)
        {
            location.x = maxDragX;
        } else if (location.x < minDragX)
        {
            location.x = minDragX;
        }
    }


    /**
     * Draws the guide line in XOR mode at the given location, or at its
     * current location if none is given.
     */
    public void paintAt(Graphics g, Point location)
    {
        // The caller's point is copied so clamping does not alter it; the stored location is
        // pre-shifted by the opposite amount, so clampToColumn maps it back to the same x.
        Point locCopy = (location == null)
                        ? guideRect.getLocation() : new Point(location);

        // Add in negative offset
        if (location == null)
            locCopy.translate(originX - bounds.x, -bounds.y);

        // Shifts drawing by originX - bounds.x across and -bounds.y down; the translate after
        // drawing is its exact inverse, and the pair must stay matched so later painters see the
        // original origin.
        g.translate(originX - bounds.x, -bounds.y);
        // XOR against white toggles pixels, so drawing the line again at the same x removes it,
        // letting the old line be erased before the new one is drawn.
        g.setXORMode(Color.white);
        g.setColor(Color.black);

        clampToColumn(locCopy);

        // Keeps the clamped x so paintContent, paintSelection and getBounds use the last drawn
        // position.
        guideRect.x = locCopy.x;
        linePainter.drawDashedLine(g, locCopy.x, top, locCopy.x, bottom);

        g.translate(-originX + bounds.x, bounds.y);
        g.setPaintMode();
    }


    public void paintSelection(Graphics g)
    {
        g.translate(originX - bounds.x, -bounds.y);
        g.setXORMode(Color.white);
        g.setColor(Color.black);

        linePainter.drawDashedLine(g, guideRect.x, guideRect.y, guideRect.x,
                bottom);
        g.translate(-originX + bounds.x, bounds.y);
        g.setPaintMode();
    }


    public void paintOverlay(Graphics g)
    {
        // Do nothing;
    }


    public Rectangle getHandleBounds()
    {
        // A copy is returned so callers cannot move guideRect; it is null after createDragItem, so
        // this is usable only between handleDrag and the drop.
        return (Rectangle) guideRect.clone();
    }


    public void setState(int state)
    {
        // Do nothing
    }


    public int getCursorFor(int type)
    {
        return Cursor.W_RESIZE_CURSOR;
    }


    public Rectangle getBounds()
    {
        return (Rectangle) guideRect.clone();
    }


    public boolean isVisible()
    {
        return false;
    }


    /**
     * Records a table edit and applies the new column widths for the
     * position where the drag ended.
     */
    public EditRecord createDragItem(Graphics graphics, Point pt,
            JComponent target, EditorSettings editor)
    {
        // The edit is built from the row offset and the table and added to the document model
        // after pending entries are cleared, before any widths change.
        TreeNode2 edit = EditFactory.createEdit(10,
                13, editor, startOffset, 1, table);

        // Cancel all pending proposals
        editor.getDocumentModel().clearPending();
        editor.getDocumentModel().addRecord(edit);

        int tdWidth;

        Point locCopy = new Point(pt);
        // The drop point goes through the same shift and clamp as painting, so the resize matches
        // the last drawn line.
        clampToColumn(locCopy);

        guideRect = null;

        EditRecord result = null;

        if (isLast)
        {
            tdWidth = (locCopy.x - tableLeft);

            // containerWidth sums gaps, border width, border spacing and all column widths; with
            // the example table and spacing 0: 8 + 1 + 0 + 180 = 189.
            int containerWidth = (gap * (widths.length + 1)) +
                                 table.getBorderWidth() +
                                 table.getBorderSpacing();

            for (int i = 0; i < widths.length; i++)
                containerWidth += widths[i];

            int dragOffset = 0;

            // A drop within 10 pixels plus gap and spacing of the last column's left edge gives it
            // the 10 pixel minimum; otherwise its width is the distance past that edge. With
            // columnX 117, gap 2, spacing 0: a drop at 125 gives 10, a drop at 160 gives 160 - 117
            // - 2 = 41.
            if (locCopy.x <= (columnX + 10 + gap + table.getBorderSpacing()))
            {
                dragOffset = 10;
            } else
            {
                dragOffset = locCopy.x - columnX - gap -
                             table.getBorderSpacing();
            }

            result = table.distributeWidth(widths, containerWidth, tdWidth,
                    dragOffset);
        } else
        {
            // The dragged column gets the distance from its left edge to the drop, and the
            // neighbour gets the rest of their combined width, each floored at 10 on its own.
            // Example with columnX 3 and widths 50 and 60: a drop at 40 gives 37 and 73; a drop at
            // 5 gives 10 and 100.
            int firstWidth = locCopy.x - columnX;

            if (firstWidth < 10)
                firstWidth = 10;

            int secondWidth = (width + nextWidth) - firstWidth;

            if (secondWidth < 10)
                secondWidth = 10;

            result = table.resizeColumnsTo(index, widths, new Point(firstWidth,
                        secondWidth));
        }

        edit.setParentData(null);

        return result;
    }


    public boolean isActive()
    {
        return true;
    }


    public String getLabel()
    {
        return null;
    }


    public boolean hitTest(Point point)
    {
        return true;
    }


    public int getHandleAt(Point location)
    {
        return 2;
    }
}
