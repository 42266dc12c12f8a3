package com.dallator.eop.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;

import com.dallator.eop.editor.css.LicenseManager;
import com.dallator.eop.editor.css.LicenseParser;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.EditFactory;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.TreeNode2;
import com.dallator.eop.editor.layout.ColumnDragLine;
import com.dallator.eop.editor.layout.DashedLinePainter;
import com.dallator.eop.editor.layout.SizeChangeEvent;
import com.dallator.eop.editor.layout.SizeChangeListener;
import com.dallator.eop.editor.layout.TableSetRenderer;
import com.dallator.eop.editor.util.ClipboardManager;

/**
	The editing page: shows the document laid out by the renderer, holds the caret
	and selection model and edits the document by keyboard and mouse.
	It creates and joins the page's settings, document, renderer, caret, history and host.
	The renderer works in document coordinates; the page shows them scrolled by
	<code>viewRect.y</code>.
*/

@SuppressWarnings("serial")
public class EditSession extends JComponent implements EditorView {

	/*-------------------------------------------------------------------------------*/
	final EditorSettings		settings;
	final HtmlDocument			doc;
	final TableSetRenderer	renderer;
	final DocumentEditor		host;
	final CaretPainter			caret;
	final CaretCanvas				canvas;
	final Selection					model = new Selection ();
	/** The laid out size of the document; null until it has been laid out. */
	final ContentMetrics		contentMetrics = new ContentMetrics ();
	/** The visible part of the document, in document coordinates. */
	final Rectangle					viewRect = new Rectangle ();
	/*-------------------------------------------------------------------------------*/
	private final Vector		displayListeners = new Vector (),
													modifierListeners = new Vector (),
													selectionListeners = new Vector (),
													positionListeners = new Vector ();
	private boolean					readOnly = false, caretVisible = true, viewOnly = false,
													updatesEnabled = true, busy = false, dirty = false, modified = false,
													checking = false, wysiwyg = true, showLineNumbers = false;
	private int							modifiers = 0, scrollUnit = 16;
	private EditorWidget		widget = null;
	private Point						widgetPoint = null;

	/*-------------------------------------------------------------------------------*/

	static class ContentMetrics {
		Dimension size = null;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 The area the document is painted on and the caret is drawn on.
	*/

	class CaretCanvas extends JComponent {
		/** The blinking caret is not drawn while the page hides it or shows a selection. */
		boolean isCaretSuppressed () {
			return !caretVisible || readOnly || model.hasSelectedRange ();
		}

		protected void paintComponent (Graphics g) {
			paintPage (g);
		}
	}

	/*-------------------------------------------------------------------------------*/

	public EditSession () throws Exception {
		settings = new EditorSettings ();
		doc = new HtmlDocument (settings);
		settings.setDocumentSource (doc);
		settings.setEditSession (this);
		settings.setSelectionModel (model);
		settings.setDocumentModel (new DocumentModel ());
		settings.setColorScheme (new ColorScheme ());
		settings.setClipboardManager (new ClipboardManager (settings));
		renderer = new TableSetRenderer (doc, settings);
		settings.setRenderer (renderer);
		host = new DocumentEditor (settings, doc, this);
		doc.setEditSession (this);

		// With no layout manager, the canvas is sized by hand in componentResized so that it
		// always covers the whole page.
		setLayout (null);
		canvas = new CaretCanvas ();
		add (canvas);
		caret = new SwingCaretBlinker (canvas);
		((Thread) caret).setDaemon (true);
		caret.start ();

		setFocusable (true);
		// With focus traversal keys off, Tab reaches processKeyEvent as an ordinary key instead of
		// moving the focus. isTabbing reports this setting.
		setFocusTraversalKeysEnabled (false);
		setRequestFocusEnabled (true);
		// Key events are delivered to processKeyEvent even though no KeyListener is registered.
		enableEvents (java.awt.AWTEvent.KEY_EVENT_MASK);

		renderer.addSizeChangeListener (new SizeChangeListener () {
			public void sizeChanged (SizeChangeEvent e) {
				contentMetrics.size = new Dimension (e.getNewSize ());
				fireDisplayChanged ();
			}
		});
		addComponentListener (new ComponentAdapter () {
			public void componentResized (ComponentEvent e) {
				// The canvas, the visible rectangle and the caret's clip all follow the page size
				// before the document is laid out again at the new width.
				canvas.setBounds (0, 0, getWidth (), getHeight ());
				viewRect.setSize (getWidth (), getHeight ());
				caret.setClip (0, 0, getWidth (), getHeight ());
				layoutDocument ();
				// A resize can make the old offset too large. Passing it again clamps it to the
				// new scroll range, and nothing happens if it still fits.
				setScrollOffset (viewRect.y);
			}
		});
		MouseHandler mouse = new MouseHandler ();
		addMouseListener (mouse);
		addMouseMotionListener (mouse);
		addMouseWheelListener (mouse);
		addFocusListener (new java.awt.event.FocusAdapter () {
			public void focusGained (java.awt.event.FocusEvent e) {
				showCaret ();
			}
			public void focusLost (java.awt.event.FocusEvent e) {
				caret.hide ();
			}
		});
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 The licence entry: parses the key and checks it. The parsed licence is kept in the
		 settings. A key that does not pass throws the check's exception.

		 @param content The licence key (XML).
		 @param productName The product the key must be made for.
	*/

	public void loadPage (String content, String productName) throws Exception {
		LicenseManager license = new LicenseParser (content, productName).parse ();
		settings.setProgressDisplay (license);
		license.checkLicense (settings, settings.getPageUrl (), settings.getBaseUrl ());
	}

	/*-------------------------------------------------------------------------------*/
	/* layout, painting, scrolling */

	/** Lays out the spans not laid out yet at the page width. */
	void layoutDocument () {
		// A page with no width yet is not laid out. The first resize lays it out.
		if (getWidth () <= 0) return;
		// Only the width is given. The height comes from the layout.
		renderer.setPreferredSize (new Dimension (getWidth (), 0));
		renderer.applyEdit (null, doc);
		contentMetrics.size = renderer.getPreferredSize ();
	}

	void paintPage (Graphics g) {
		Rectangle clip = g.getClipBounds ();
		if (clip == null) clip = new Rectangle (0, 0, getWidth (), getHeight ());
		// Before the first layout, and while updates are off, only the background is filled.
		if (!updatesEnabled || contentMetrics.size == null) {
			g.setColor (doc.getBackgroundColor ());
			g.fillRect (clip.x, clip.y, clip.width, clip.height);
			return;
		}
		// The renderer paints in document coordinates. The graphics are shifted up by the scroll
		// offset, and the clip is shifted down so it names the same area in document coordinates.
		g.translate (0, -viewRect.y);
		clip.translate (0, viewRect.y);
		g.setClip (clip);
		renderer.paint (clip, g, doc);
		if (model.hasSelectedRange ()) {
			ArrayList cells = model.getSelectedCellPositions ();
			// A translucent blue with alpha 96 of 255, so the selected text stays readable beneath
			// it.
			g.setColor (new Color (51, 153, 255, 96));
			if (cells != null) {
				renderer.paintSelection (g, doc.getTableAt (model.getCursor ()), cells);
			}
			else {
				// A plain range is passed as two points whose x holds the anchor and cursor
				// offsets.
				renderer.paintSelectionRange (g, null, new Point (model.getAnchor (), 0), new Point (model.getCursor (), 0));
			}
		}
		// The shift is undone here, so the image frame below is painted in page coordinates.
		g.translate (0, viewRect.y);
		// a selected image shows its frame with the resize handles
		int at = model.getSelectionStart ();
		// The frame is left out while a widget is being dragged, because the drag draws its own
		// outline through the mouse handler.
		if (model.getSelectionEnd () - at == 1 && doc.getCharacter (at) instanceof EditorWidget && widget == null) {
			((EditorWidget) doc.getCharacter (at)).handleDrag (0, at, new Rectangle (viewRect), new DashedLinePainter (), settings);
			((EditorWidget) doc.getCharacter (at)).paintContent (g);
		}
		// the paint wiped the caret; the blinker draws it again
		caret.setDrawn (false);
	}

	/**
		 Applies an edit to the page.

		 @param relayout Whether the edited spans are laid out again (and passed to the selection listeners).
		 @param repaint Whether the page is repainted.
		 @param keepCaret Whether the caret is left as it is (else it is kept in the document and in view).
	*/
	public void applyEdit (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret) {
		if (relayout) {
			model.normalize (); // the listeners of the layout read the caret: keep it inside a shortened document
			renderer.applyEdit (record, doc);
			contentMetrics.size = renderer.getPreferredSize ();
			// An edit with no record relays the layout but sends no selection event.
			if (record != null) fireSelectionChanged (record.getElements ());
		}
		// The repaint is skipped while updates are off. setRefreshing and setUpdatesEnabled
		// repaint once they are turned back on.
		if (repaint && updatesEnabled) canvas.repaint ();
		if (!keepCaret) {
			model.normalize ();
			scrollToCursor ();
			showCaret ();
		}
	}

	public void processEdit (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret) {
		applyEdit (record, relayout, repaint, keepCaret);
	}

	public void notifyChange (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret) {
		applyEdit (record, relayout, repaint, keepCaret);
	}

	/** The names the document's own edits are applied to the page by. */
	public void update (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret) {
		applyEdit (record, relayout, repaint, keepCaret);
	}

	public void recordEdit (EditRecord record, boolean relayout, boolean repaint, boolean keepCaret) {
		applyEdit (record, relayout, repaint, keepCaret);
	}

	/** Repaints the line holding the offset. */
	public void refreshLine (int offset) {
		Rectangle r = renderer.getBoundsOf (offset, false);
		// The line's bounds are in document coordinates and are moved to the page by the scroll
		// offset.
		if (r != null) canvas.repaint (0, r.y - viewRect.y, getWidth (), r.height);
	}

	/** Shows a newly loaded document from its top. */
	public void setDocument (EditRecord newDocument) {
		loadDocument (newDocument, false, false, false);
	}

	/** Shows the document after a change of its whole content, keeping the view and the caret. */
	public void setDocumentKeepingView (EditRecord newDocument, boolean findSelection) {
		loadDocument (newDocument, true, findSelection, true);
	}

	/**
		 Shows the document after a change of its whole content.

		 @param keepView Whether the scroll position is kept.
		 @param findSelection Whether the view scrolls to the caret.
		 @param restorePosition Whether the caret is kept (else it goes to the start).
	*/
	public void loadDocument (EditRecord newDocument, boolean keepView, boolean findSelection, boolean restorePosition) {
		if (newDocument != null) {
			renderer.setDocument (doc);
			updatesEnabled = true;
			model.normalize (); // the layout tells the listeners, who read the caret
			layoutDocument ();
			fireSelectionChanged (doc.getSpansInRange (doc.getStart (), doc.getLength ()));
			// the shown document's images may be loaded now
			settings.setBusyFlag (true);
		}
		// Without restorePosition the caret collapses to offset 0 and the selection is dropped.
		if (!restorePosition) model.moveTo (0, true);
		model.normalize ();
		if (!keepView) setScrollOffset (0);
		if (findSelection) scrollToCursor ();
		canvas.repaint ();
		showCaret ();
		fireDisplayChanged ();
	}

	public void updateLayout () {
		renderer.invalidate ();
		contentMetrics.size = renderer.getPreferredSize ();
		canvas.repaint ();
		showCaret ();
	}

	public void refreshLayout () {
		updateLayout ();
	}

	public void refreshContent () {
		updateLayout ();
	}

	/** Lays the whole document out again. */
	public void clearCache () {
		updateLayout ();
	}

	/** Lays out the spans not laid out yet. */
	public void recalculate () {
		layoutDocument ();
	}

	public void setUpdatesEnabled (boolean value) {
		updatesEnabled = value;
		if (value) updateLayout ();
	}

	/** Scrolls the document to the given offset from its top. */
	public void setScrollOffset (int value) {
		// The largest offset shows the document's bottom at the page's bottom. For example, a 1000
		// px document on a 400 px page gives a range of 0..600, and a document shorter than the
		// page gives 0.
		int max = contentMetrics.size == null ? 0 : Math.max (0, contentMetrics.size.height - getHeight ());
		value = Math.max (0, Math.min (value, max));
		// An unchanged offset repaints nothing and tells no display listener.
		if (value == viewRect.y) return;
		// The caret is hidden before the move and placed again afterwards, so it is never left
		// drawn at the old spot.
		caret.hide ();
		viewRect.y = value;
		// The caret paints document bounds on the page, so it is shifted by the negative offset.
		caret.setOffset (-value);
		canvas.repaint ();
		showCaret ();
		fireDisplayChanged ();
	}

	public void setSpacing (int value) {
		setScrollOffset (value);
	}

	public void scrollToTop () {
		setScrollOffset (0);
	}

	/** Whether a drag past the page's edge scrolls it. */
	public void setAutoScroll (boolean value) {
		setAutoscrolls (value);
	}

	public void scrollToCursor () {
		Rectangle r = caretBounds ();
		if (r == null) return;
		// This scrolls as little as needed. A caret above the view goes to the top edge, and one
		// below goes to the bottom edge. For example, with a view at y 100 on a 400 px page, a
		// caret at y 520 that is 20 high scrolls to 140.
		if (r.y < viewRect.y) setScrollOffset (r.y);
		else if (r.y + r.height > viewRect.y + getHeight ()) setScrollOffset (r.y + r.height - getHeight ());
	}

	public void setScrollBar (JScrollBar value) {
		// Without a scroll bar the unit stays at 16 px.
		if (value != null) scrollUnit = value.getUnitIncrement ();
	}

	/** The layout width follows the viewport's. */
	public void setViewportSize (Dimension value) {
		setSize (value);
	}

	public void setEditorSize (Dimension size) {
		revalidate ();
		layoutDocument ();
	}

	/** Scroll range for the scroll bar: the visible height. */
	public int getCaretLine () {
		return getHeight ();
	}

	/** Scroll range for the scroll bar: the document height. */
	public int getIndent () {
		return contentMetrics.size == null ? 0 : contentMetrics.size.height;
	}

	/** Scroll range for the scroll bar: the scroll offset. */
	public int getColumnCount () {
		return viewRect.y;
	}

	public int getOffset () {
		return model.getCursor ();
	}

	public int getRightMargin () {
		return getWidth ();
	}

	public int getRowCount () {
		return renderer.getLineCount ();
	}

	public int getLineCount () {
		return getRowCount ();
	}

	public Rectangle getRowBounds (int row) {
		return renderer.getRowBounds (row);
	}

	/*-------------------------------------------------------------------------------*/
	/* caret */

	Rectangle caretBounds () {
		return renderer.getBoundsOf (model.getCursor (), false);
	}

	void showCaret () {
		Rectangle r = caretBounds ();
		// No caret is shown when its bounds are unknown, when it is suppressed, or when the page
		// lacks the focus.
		if (r == null || canvas.isCaretSuppressed () || !hasFocus ()) {
			caret.hide ();
			return;
		}
		caret.placeAndStart (r, true);
	}

	/** Whether the caret's line is in view. */
	public boolean isVisibleLine () {
		Rectangle r = caretBounds ();
		return r != null && r.y >= viewRect.y && r.y + r.height <= viewRect.y + getHeight ();
	}

	public CaretPainter getCaretPainter () {
		return caret;
	}

	public boolean hasCaretPainter () {
		return caret != null;
	}

	public void setCaretVisible (boolean value) {
		caretVisible = value;
		showCaret ();
	}

	/*-------------------------------------------------------------------------------*/
	/* state */

	public Component getComponent () {
		return this;
	}

	public DocumentEditor getDocumentEditor () {
		return host;
	}

	public void setReadOnly (boolean value) {
		readOnly = value;
		showCaret ();
	}

	public boolean isLocked () {
		return readOnly;
	}

	/**
		 The view's modified flag that isDirty reads: EditorBean clears it with the document's (getHTMLData), the
		 image loader while it loads. It never unlocks the page: isEditable stays false while the page is read-only.
	*/
	public void setEditable (boolean value) {
		dirty = value;
	}

	public boolean isEditable () {
		return !readOnly;
	}

	/** The bean's own read-only flag (EditorBean.setReadOnly/getReadOnly). */
	public void setWordWrap (boolean value) {
		viewOnly = value;
	}

	public boolean isModified () {
		return viewOnly;
	}

	public void setShowLineNumbers (boolean value) {
		showLineNumbers = value;
		canvas.repaint ();
	}

	public boolean isDirty () {
		return dirty;
	}

	public void setDirty (boolean value) {
		dirty = value;
	}

	/** Set while an image drag edit is recorded and not yet applied. */
	public void setModified (boolean value) {
		modified = value;
	}

	public void setBusy (boolean value) {
		busy = value;
		setWaitCursor (value);
	}

	public void setWaitCursor (boolean value) {
		setCursor (Cursor.getPredefinedCursor (value ? Cursor.WAIT_CURSOR : Cursor.TEXT_CURSOR));
	}

	/** While the clipboard is read, the page is not repainted. */
	public void setRefreshing (boolean value) {
		updatesEnabled = !value;
		if (!value) canvas.repaint ();
	}

	/** While the spelling dialog checks, protected characters are passed silently. */
	public void setChecking (boolean value) {
		checking = value;
	}

	public void setWysiwygEnabled (boolean value) {
		wysiwyg = value;
		setEnabled (value);
		if (!value) caret.hide ();
	}

	public boolean hasSelection () {
		return model.hasSelectedRange ();
	}

	/** Whether the mouse selects in the page (not while the source view is shown). */
	public boolean isSelectable () {
		return isEnabled ();
	}

	/** Whether the Tab key moves the focus (the page takes it as a key). */
	public boolean isTabbing () {
		return getFocusTraversalKeysEnabled ();
	}

	public void reset () {
		model.reset ();
		setScrollOffset (0);
	}

	public void switchEditor (int modeId) {
		if (modeId == EditorSwitchListener.EVENT_ID_SWITCHED) updateLayout ();
	}

	public void addPopupMenu (PopupMenu menu) {
		add (menu);
	}

	public void removePopupMenu (PopupMenu menu) {
		remove (menu);
	}

	public java.awt.Image getBackgroundImage () {
		return doc.getBackgroundImage ();
	}

	/** The page paints no image in front of the document, nor over it. */
	public java.awt.Image getForegroundImage () {
		return null;
	}

	public java.awt.Image getOverlayImage () {
		return null;
	}

	public void setBackground (Color color) {
		super.setBackground (color);
		canvas.repaint ();
	}

	public void dispose () {
		caret.release ();
		settings.dispose ();
	}

	/*-------------------------------------------------------------------------------*/
	/* listeners */

	public void addDisplayChangeListener (DisplayChangeListener l) { displayListeners.addElement (l); }
	public void removeDisplayChangeListener (DisplayChangeListener l) { displayListeners.removeElement (l); }
	public void addModifierListener (ModifierListener l) { modifierListeners.addElement (l); }
	public void removeModifierListener (ModifierListener l) { modifierListeners.removeElement (l); }
	public void addSelectionListener (SelectionListener l) { selectionListeners.addElement (l); }
	public void removeSelectionListener (SelectionListener l) { selectionListeners.removeElement (l); }
	public void addPositionListener (PositionListener l) { positionListeners.addElement (l); }
	public void removePositionListener (PositionListener l) { positionListeners.removeElement (l); }

	void fireDisplayChanged () {
		// Listeners are called from a copy, so one may add or remove listeners while the event is
		// being sent.
		Object[] l = displayListeners.toArray ();
		for (int i = 0; i < l.length; i++) ((DisplayChangeListener) l[i]).displayChanged ();
	}

	void firePositionChanged (int position, boolean interactive) {
		PositionEvent e = new PositionEvent (model, position, interactive);
		Object[] l = positionListeners.toArray ();
		for (int i = 0; i < l.length; i++) ((PositionListener) l[i]).positionChanged (e);
	}

	void fireSelectionChanged (ListableElement[] spans) {
		// A null span list sends no event.
		if (spans == null) return;
		DocumentsEvent e = new DocumentsEvent (this, spans);
		Object[] l = selectionListeners.toArray ();
		for (int i = 0; i < l.length; i++) ((SelectionListener) l[i]).selectionChanged (e);
	}

	void fireModifiers (InputEvent e) {
		int m = (e.isShiftDown () ? ModifierListener.SHIFT_MASK : 0) | (e.isControlDown () ? ModifierListener.CTRL_MASK : 0)
			| (e.isAltDown () ? ModifierListener.ALT_MASK : 0) | (e.isMetaDown () ? ModifierListener.META_MASK : 0);
		// Modifier listeners hear only changes, not every key or mouse event.
		if (m == modifiers) return;
		modifiers = m;
		Object[] l = modifierListeners.toArray ();
		for (int i = 0; i < l.length; i++) ((ModifierListener) l[i]).modifiersChanged (m);
	}

	/*-------------------------------------------------------------------------------*/
	/* editing */

	/** The last caret position: in front of the document's end character. */
	int lastOffset () {
		// The document ends with a character the caret never passes. For example, 10 items give a
		// last offset of 9, and an empty document gives 0.
		return Math.max (0, doc.getItemCount () - 1);
	}

	/** Applies a user's edit and moves the caret to the given position. */
	void edited (EditRecord record, int caretAt) {
		if (record == null) return;
		settings.setHasChanges (true);
		model.moveTo (caretAt, true);
		applyEdit (record, true, true, false);
		firePositionChanged (model.getCursor (), true);
	}

	/** Deletes the range, recording it in the history. */
	EditRecord delete (int start, int length) {
		// A zero or negative length, or a range that may not be edited, records nothing and
		// returns null. edited then ignores the null.
		if (length <= 0 || !doc.canEdit (start, length, false)) return null;
		DocumentModel history = settings.getDocumentModel ();
		// The undo entry is made and recorded while the range still holds its characters. It is
		// committed only after the deletion.
		TreeNode2 undo = EditFactory.createEdit (3, 0, settings, start, length, null);
		history.recordEdit (undo);
		EditRecord record = doc.deleteChars (start, length);
		undo.setParentData (null);
		history.commit ();
		return record;
	}

	/** Replaces the selection by the character: '\n' splits the paragraph, '\r' breaks the line. */
	void type (char c) {
		if (!isEditable ()) return;
		int at = model.getSelectionStart ();
		boolean replacing = model.hasSelectedRange ();
		// The selection is deleted and applied as an edit of its own first. If the deletion is
		// refused, the character is not typed.
		if (replacing) {
			EditRecord removed = delete (at, model.getSelectionEnd () - at);
			if (removed == null) return;
			edited (removed, at);
		}
		// The undo entry is added to the history only when the insert succeeds. A refused insert
		// reaches edited as null and changes nothing.
		TreeNode2 undo = EditFactory.createEdit (2, 2, settings, at, 1, String.valueOf (c));
		EditRecord record = doc.insertChar (at, c, doc.spanAt (at));
		if (record != null) {
			undo.setParentData (null);
			settings.getDocumentModel ().addEdit (undo);
			// typing over a selection is undone together with its deletion
			if (replacing) settings.getDocumentModel ().getCurrentEntry ().setCombined (true);
		}
		edited (record, at + 1);
	}

	void deleteKey (boolean backward) {
		if (!isEditable ()) return;
		int a = model.getSelectionStart (), b = model.getSelectionEnd ();
		if (a == b) {
			// With no selection, Backspace takes the character before the caret and Delete the one
			// after it, never the end character. Backspace at offset 0 gives a zero length and
			// does nothing.
			if (backward && a > 0) a--;
			else if (!backward && b < lastOffset ()) b++;
		}
		edited (delete (a, b - a), a);
	}

	/** Runs the action bound to the key stroke in the settings. */
	boolean runKeyAction (KeyEvent e) {
		Object name = settings.getKeyAction (KeyStroke.getKeyStrokeForEvent (e));
		Action action = name == null ? null : settings.getActionFor (name);
		if (action == null || !action.isEnabled ()) return false;
		ActionEvent event = new ActionEvent (this, ActionEvent.ACTION_PERFORMED, name.toString ());
		// With a UI proxy the action runs through it. A failure there is printed, and the key
		// still counts as handled.
		if (settings.getUIProxy () == null) action.actionPerformed (event);
		else try { settings.getUIProxy ().doAction (name.toString (), event); } catch (Exception ex) { ex.printStackTrace (); }
		return true;
	}

	protected void processKeyEvent (KeyEvent e) {
		// Enter splits the paragraph before the window's default button can take it
		if (wysiwyg && e.getID () == KeyEvent.KEY_PRESSED && e.getKeyCode () == KeyEvent.VK_ENTER && keyPressed (e)) e.consume ();
		super.processKeyEvent (e);
		fireModifiers (e);
		if (e.isConsumed () || !wysiwyg) return;
		if (e.getID () == KeyEvent.KEY_PRESSED) {
			// Actions bound in the settings take precedence over the built-in caret and edit keys.
			if (runKeyAction (e) || keyPressed (e)) e.consume ();
		}
		else if (e.getID () == KeyEvent.KEY_TYPED) {
			char c = e.getKeyChar ();
			// Only printable characters are typed. Ctrl shortcuts are left to the actions, but
			// Ctrl+Alt still types, since AltGr arrives as that pair. Meta never types.
			if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl (c)
					&& (!e.isControlDown () || e.isAltDown ()) && !e.isMetaDown ()) {
				type (c);
				e.consume ();
			}
		}
	}

	/** Caret keys, Enter, Backspace and Delete. */
	boolean keyPressed (KeyEvent e) {
		boolean shift = e.isShiftDown (), ctrl = e.isControlDown ();
		int pos = model.getCursor ();
		switch (e.getKeyCode ()) {
		case KeyEvent.VK_LEFT:
			// Without Shift, an existing selection collapses to its start. With Ctrl the caret
			// goes to the start of the word before it.
			pos = ctrl ? wordStart (pos - 1) : !shift && model.hasSelectedRange () ? model.getSelectionStart () : pos - 1;
			break;
		case KeyEvent.VK_RIGHT:
			pos = ctrl ? wordEnd (pos + 1) : !shift && model.hasSelectedRange () ? model.getSelectionEnd () : pos + 1;
			break;
		case KeyEvent.VK_UP:
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_PAGE_UP:
		case KeyEvent.VK_PAGE_DOWN: {
			Rectangle r = caretBounds ();
			// With no caret bounds the key is still consumed, but the caret stays put.
			if (r == null) return true;
			// Up probes 2 px above the caret's line and Down 2 px below it. Page keys move a page
			// height, scrolling first, so the caret keeps its place on the screen.
			int k = e.getKeyCode (), dy = k == KeyEvent.VK_UP ? -2 : k == KeyEvent.VK_DOWN ? r.height + 2
				: k == KeyEvent.VK_PAGE_UP ? -getHeight () : getHeight ();
			if (k == KeyEvent.VK_PAGE_UP || k == KeyEvent.VK_PAGE_DOWN) setScrollOffset (viewRect.y + dy);
			pos = renderer.findOffset (new Point (r.x, r.y + dy), doc, false);
			break;
		}
		case KeyEvent.VK_HOME:
		case KeyEvent.VK_END: {
			boolean home = e.getKeyCode () == KeyEvent.VK_HOME;
			Rectangle r = caretBounds ();
			int[] line = r == null ? null : renderer.getLineOffsets (renderer.findLineAt (r.getLocation ()));
			// Ctrl, or a caret with no line, goes to the document's start or last offset.
			// Otherwise End lands one before the line's end offset.
			pos = ctrl || line == null ? (home ? 0 : lastOffset ()) : home ? line[0] : line[1] - 1;
			break;
		}
		case KeyEvent.VK_ENTER:
			type (shift ? '\r' : '\n');
			return true;
		case KeyEvent.VK_BACK_SPACE:
			deleteKey (true);
			return true;
		case KeyEvent.VK_DELETE:
			deleteKey (false);
			return true;
		default:
			return false;
		}
		// Shift keeps the anchor, so the move stretches the selection.
		model.moveTo (pos, !shift);
		scrollToCursor ();
		firePositionChanged (model.getCursor (), true);
		return true;
	}

	boolean isWordChar (int pos) {
		// Offsets outside 0..lastOffset()-1 are never word characters, so the end character stops
		// both word scans.
		return pos >= 0 && pos < lastOffset () && Character.isLetterOrDigit (doc.charAt (pos));
	}

	/**
	 * For example, in "ab  cd", Ctrl+Left from offset 4 calls wordStart(3). That skips back over
	 * the spaces to offset 1, then over "ab" to 0.
	 */
	int wordStart (int pos) {
		while (pos > 0 && !isWordChar (pos)) pos--;
		while (pos > 0 && isWordChar (pos - 1)) pos--;
		return pos;
	}

	/**
	 * For example, in "ab  cd", Ctrl+Right from offset 0 calls wordEnd(1) and stops at 2, the
	 * first non-word character.
	 */
	int wordEnd (int pos) {
		while (pos < lastOffset () && isWordChar (pos)) pos++;
		return pos;
	}

	/*-------------------------------------------------------------------------------*/
	/* mouse */

	class MouseHandler extends MouseAdapter {

		Point toDocument (MouseEvent e) {
			return new Point (e.getX (), e.getY () + viewRect.y);
		}

		/** A widget under the point: a table column border, or a handle of the selected image. */
		EditorWidget widgetAt (MouseEvent e) {
			Point p = toDocument (e);
			// This is the same border test mouseMoved uses to show the column resize cursor.
			if (renderer.findTableBorderAt (p) == 4) {
				ColumnDragLine line = new ColumnDragLine ();
				line.handleDrag (0, renderer.findOffset (p, doc, false), new Rectangle (viewRect), new DashedLinePainter (), settings);
				return line;
			}
			int at = model.getSelectionStart ();
			if (model.getSelectionEnd () - at == 1 && doc.getCharacter (at) instanceof EditorWidget) {
				EditorWidget w = (EditorWidget) doc.getCharacter (at);
				w.handleDrag (0, at, new Rectangle (viewRect), new DashedLinePainter (), settings);
				// The handle test takes the page point, because the widget was given the visible
				// rectangle.
				if (w.getHandleAt (e.getPoint ()) != EditorWidget.NO_HANDLE) return w;
			}
			return null;
		}

		public void mousePressed (MouseEvent e) {
			requestFocusInWindow ();
			fireModifiers (e);
			if (!javax.swing.SwingUtilities.isLeftMouseButton (e) || !wysiwyg) return;
			// Only an editable page starts a widget drag. The field stays set until the button is
			// released.
			if (isEditable () && (widget = widgetAt (e)) != null) {
				widgetPoint = e.getPoint ();
				widget.setState (widget.getHandleAt (e.getPoint ()));
				// The drag outline is drawn straight onto the canvas, outside a paint, and its
				// graphics are disposed at once.
				Graphics g = canvas.getGraphics ();
				widget.paintAt (g, widgetPoint);
				g.dispose ();
				return;
			}
			Point p = toDocument (e);
			int pos = renderer.findOffset (p, doc, false);
			// A double click selects the word around the offset.
			if (e.getClickCount () == 2) {
				model.selectRange (wordStart (pos), wordEnd (pos), false);
			}
			else {
				int at = renderer.findOffset (p, doc, true);
				Rectangle a = renderer.getBoundsOf (at, false), b = renderer.getBoundsOf (at, true);
				// The click is on the item when it falls between the item's two edges. Shift+click
				// always moves the caret instead.
				boolean on = !e.isShiftDown () && a != null && b != null && p.x >= a.x && p.x < b.x;
				if (on && (doc.getCharacter (at) instanceof EditorWidget
						|| doc.getCharacter (at) instanceof com.dallator.eop.editor.document.TextElement)) {
					model.selectRange (at, at + 1, false); // an image, a node's icon or a plug-in element is selected whole
				}
				else {
					model.moveTo (pos, !e.isShiftDown ());
				}
			}
			firePositionChanged (model.getCursor (), true);
		}

		public void mouseDragged (MouseEvent e) {
			if (widget != null) {
				Graphics g = canvas.getGraphics ();
				widget.paintSelection (g);
				widgetPoint = e.getPoint ();
				widget.paintAt (g, widgetPoint);
				g.dispose ();
				return;
			}
			if (!javax.swing.SwingUtilities.isLeftMouseButton (e) || !wysiwyg) return;
			// A drag above or below the page scrolls one unit per mouse event.
			if (e.getY () < 0 || e.getY () > getHeight ()) setScrollOffset (viewRect.y + (e.getY () < 0 ? -scrollUnit : scrollUnit));
			model.moveTo (renderer.findOffset (toDocument (e), doc, false), false);
			firePositionChanged (model.getCursor (), true);
		}

		public void mouseReleased (MouseEvent e) {
			fireModifiers (e);
			if (widget == null) return;
			EditorWidget w = widget;
			// The field is cleared before the edit is applied, so the repaint draws the selected
			// image's frame again.
			widget = null;
			Graphics g = canvas.getGraphics ();
			w.paintSelection (g);
			EditRecord record = w.createDragItem (g, e.getPoint (), EditSession.this, settings);
			w.paintOverlay (g);
			g.dispose ();
			if (record != null) settings.setHasChanges (true);
			applyEdit (record, true, true, false);
		}

		public void mouseMoved (MouseEvent e) {
			setCursor (Cursor.getPredefinedCursor (renderer.findTableBorderAt (toDocument (e)) == 4 ? Cursor.W_RESIZE_CURSOR
				: busy ? Cursor.WAIT_CURSOR : Cursor.TEXT_CURSOR));
		}

		public void mouseWheelMoved (MouseWheelEvent e) {
			// One wheel notch scrolls three units. For example, a unit of 16 moves 48 px.
			setScrollOffset (viewRect.y + e.getWheelRotation () * 3 * scrollUnit);
		}
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 The caret and selection model: the cursor (where the caret is) and the anchor
		 (where the selection began). Selected table cells are those of the rectangle
		 the anchor's and the cursor's cells span.
	*/

	class Selection implements EditorModel, ViewState {
		/**
		 * Both offsets are kept in 0..lastOffset() by clamp, except while the document has just
		 * shrunk and normalize has not yet run.
		 */
		int cursor = 0, anchor = 0;

		/** Whether the document has changed. */
		public boolean isChanged () { return settings.hasChanges (); }

		/**
		 * For example, with a last offset of 9, 12 becomes 9 and -1 becomes 0.
		 */
		int clamp (int pos) { return Math.max (0, Math.min (pos, lastOffset ())); }

		/** Moves the caret; with collapse the selection goes, else it stretches to the caret. */
		public void moveTo (int value, boolean collapse) {
			int old = cursor;
			boolean had = hasSelectedRange ();
			cursor = clamp (value);
			if (collapse) anchor = cursor;
			// A repaint is needed only when a selection was shown before or is shown now.
			if (had || hasSelectedRange ()) canvas.repaint ();
			if (old != cursor || had != hasSelectedRange ()) {
				scrollToCursor ();
				showCaret ();
			}
		}

		public void selectRange (int start, int end, boolean scroll) {
			// The anchor is set first, so moveTo(end, false) keeps it and the cursor lands on end.
			anchor = clamp (start);
			moveTo (end, false);
			canvas.repaint ();
			if (scroll) scrollToCursor ();
		}

		public void setSelection (int start, int end) { selectRange (start, end, true); }
		public boolean hasSelectedRange () { return cursor != anchor; }
		public int getCursor () { return cursor; }
		public int getAnchor () { return anchor; }
		public int getSelectionAnchor () { return anchor; }
		public int getSize () { return Math.max (cursor, anchor); }
		public int getSelectionStart () { return Math.min (cursor, anchor); }
		public int getSelectionEnd () { return Math.max (cursor, anchor); }
		public void setSelectionAnchor (int value) { setAnchor (value); }
		public void setCursor (int value) { moveTo (value, false); }
		public void setAnchor (int value) { anchor = clamp (value); canvas.repaint (); showCaret (); }
		public void setScroll (int value) { setScrollOffset (value); }
		public void reset () { moveTo (0, true); }
		public void clear () { moveTo (cursor, true); }
		/**
		 * normalize clamps both offsets without repainting or scrolling, so it can run in the
		 * middle of an edit.
		 */
		public void normalize () { anchor = clamp (anchor); cursor = clamp (cursor); }
		public void setEditable (boolean value) { EditSession.this.setEditable (value); }
		public boolean isEditable () { return EditSession.this.isEditable (); }
		public int getLineCount () { return getRowCount (); }

		/** The start offset of the line; with scroll it is scrolled into view. */
		public int indexOfLine (int line, boolean scroll) {
			int[] offsets = renderer.getLineOffsets (line);
			// A line that does not exist gives -1.
			if (offsets == null) return -1;
			if (scroll) {
				Rectangle r = renderer.getBoundsOf (offsets[0], false);
				if (r != null) setScrollOffset (r.y);
			}
			return offsets[0];
		}

		public void moveCursor (int value, boolean extend) { moveTo (value, !extend); }
		public void moveCaret (int value, boolean collapse) { moveTo (value, collapse); }
		public void select (int start, int end, boolean scroll) { selectRange (start, end, scroll); }
		public void setPosition (int value) { moveTo (value, true); }
		public int getCaretOffset () { return cursor; }
		/** The offset of the element the image code edits: a selected image's own. */
		public int getCurrentIndex () { return getSelectionStart (); }
		public int getPosition () { return getSelectionStart (); }
		public int getOffset () { return cursor; }
		public int getLimit () { return cursor; }
		public int size () { return cursor; }
		public boolean hasSelection () { return hasSelectedRange (); }
		public boolean isPluginActive () { return hasSelectedRange (); }
		public boolean isStrictMode () { return hasSelectedRange (); }
		public Object getTarget () { return this; }
		public EditorModel getEditor () { return this; }
		/** Whether the spelling dialog is checking. */
		public boolean isSpellChecking () { return checking; }
		/** The advanced cell properties do not apply to a range of cells. */
		public boolean isAdvancedDisabled () { return hasCellSelection (); }

		/** An edit touching protected content was refused. */
		public void reportBlocked (int offset) { Toolkit.getDefaultToolkit ().beep (); }

		/** The element at the offset changed: the listeners read the caret state again. */
		public void notifyChanged (int offset) { firePositionChanged (offset, false); }
		public void onChange (int offset) { notifyChanged (offset); }

		public void refresh () {
			normalize ();
			showCaret ();
			firePositionChanged (cursor, false);
		}

		/*---------------------------------------------------------------------------*/
		/* table cells */

		TableElement table () {
			TableElement t = doc.getTableAt (cursor);
			// Cells are selected only when both ends are in the same table.
			return t != null && t == doc.getTableAt (anchor) ? t : null;
		}

		/** The selected cells (x = column, y = row), null unless the selection spans cells. */
		public ArrayList getSelectedCellPositions () {
			TableElement t = table ();
			// A range inside a single cell is a text selection, not a cell selection.
			if (t == null || !hasSelectedRange () || t.getCellAt (anchor) == t.getCellAt (cursor)) return null;
			ArrayList cells = new ArrayList ();
			// For example, an anchor in row 1, column 3 and a cursor in row 2, column 0 select
			// rows 1..2 and columns 0..3, which is 8 cells.
			int[] r = span (t, true), c = span (t, false);
			for (int y = r[0]; y <= r[1]; y++)
				for (int x = c[0]; x <= c[1]; x++) cells.add (new Point (x, y));
			return cells;
		}

		/** The first and last selected row (or column). */
		int[] span (TableElement t, boolean rows) {
			return span (t, rows, anchor);
		}

		int[] span (TableElement t, boolean rows, int from) {
			int a = rows ? t.indexOfRowAt (from) : t.getCellColumn (from);
			int b = rows ? t.indexOfRowAt (cursor) : t.getCellColumn (cursor);
			return new int[] { Math.min (a, b), Math.max (a, b) };
		}

		/** The rows (or columns) of the selected cells, or the caret's one. */
		Map indices (String key, boolean rows) {
			TableElement t = doc.getTableAt (cursor);
			if (t == null) return null;
			// When the ends are not in the same table, the span runs from the cursor to itself,
			// giving only the caret's row or column.
			int[] s = span (t, rows, table () == null ? cursor : anchor);
			Vector list = new Vector ();
			for (int i = s[0]; i <= s[1]; i++) list.addElement (Integer.valueOf (i));
			Hashtable map = new Hashtable ();
			map.put ("tablereference", t);
			map.put (key, list);
			return map;
		}

		public ArrayList getSelectedCells () { return getSelectedCellPositions (); }
		/** 1: the table dialog asks whether the selected cells are header cells. */
		public int getSelectionMode () { return getSelectedCellPositions () == null ? 0 : 1; }
		/** The selected rows ("row") of the table ("tablereference"). */
		public Map getSelectedRows () { return indices ("row", true); }
		/** The selected columns ("col") of the table ("tablereference"). */
		public Map getSelectedColumns () { return indices ("col", false); }
		public Map getBookmarks () { return getSelectedRows (); }
		public Map getMarks () { return getSelectedColumns (); }

		/** Whether cells are selected. */
		public boolean hasCellSelection () { return getSelectedCellPositions () != null; }

		/** Whether the selected cells are whole rows. */
		public boolean areWholeRowsSelected () {
			TableElement t = table ();
			int[] c = t == null ? null : span (t, false);
			// Whole rows means the columns run from the first to the last one.
			return c != null && c[0] == 0 && c[1] == t.getColumnCount () - 1;
		}

		/** Whether the selected cells are whole columns. */
		public boolean areWholeColumnsSelected () {
			TableElement t = table ();
			int[] r = t == null ? null : span (t, true);
			return r != null && r[0] == 0 && r[1] == t.getRowCount () - 1;
		}
	}

	/*-------------------------------------------------------------------------------*/
}
