/*
 * Declares the contract for an element on an editor canvas: painting its content, overlay and
 * selection, reporting and changing its bounds, hit-testing points and handles, tracking an
 * interaction state, and building an edit record when dragged. Shared integer constants supply the
 * state codes, mode codes and pixel sizes.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.layout.DashedLinePainter;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface EditorWidget {

	public static final int NO_HANDLE = -1;

	public static final int STATE_IDLE = 0;

	public static final int STATE_HOVER = 1;

	public static final int STATE_PRESSED = 2;

	public static final int STATE_DRAGGING = 3;

	public static final int STATE_RESIZING = 4;

	/**
	 * Interface fields are implicitly public static final, so these mode codes are constants like
	 * the ones above. Their values 5 to 7 follow the state codes 0 to 4, so no mode collides with
	 * a state.
	 */
	public int MODE_SELECT = 5;

	public int MODE_MOVE = 6;

	public int MODE_EDIT = 7;

	public final static int HANDLE_SIZE = 5;

	public final static int HANDLE_RADIUS = 5;

	public final static int MIN_SIZE = 16;

	public final static int GRID_SIZE = 16;

	public void handleDrag(int handle, int angle, Rectangle bounds, DashedLinePainter borderPainter, EditorSettings settings);

	public void paintContent(Graphics g);

	public Rectangle getBounds();

	public void setBounds(Rectangle bounds);

	public void paintOverlay(Graphics g);

	public void paintAt(Graphics g, Point location);

	public void paintSelection(Graphics g);

	public Rectangle getHandleBounds();

	public void setState(int state);

	public boolean isActive();

	public boolean hitTest(Point point);

	public int getHandleAt(Point point);

	int getCursorFor(int handle);

	boolean isVisible();

	public String getLabel();

	public EditRecord createDragItem(Graphics graphics, Point offset, JComponent component, EditorSettings settings);

}
