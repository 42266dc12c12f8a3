/*
 * Wraps a single EditSession page in a Swing component and forwards nearly every call to it:
 * listener registration, sizing and scrolling, caret and selection queries, mode flags and content
 * loading. The page is created in the constructor, added as the only card of a CardLayout, and
 * kept until disposeEditor detaches it, disposes it and sets it to null. Only the read-only flag
 * and the two color fields are held here; everything else is read from or written to the page, in
 * some cases straight from its fields.
 */
package com.dallator.eop.editor;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JScrollBar;

/**
	This general editing component serves as both container for the editing view
	and a way to interact with the underlying document model.
*/

public class EditorComponent extends JComponent implements Accessible, EditorSwitchListener {

	/*-------------------------------------------------------------------------------*/
	EditSession page = null;
	/**
	 * Only setBackgroundColor and setForegroundColor touch these two fields; unlike
	 * setPageBackground, they do not pass the value to the page.
	 */
	Color     backgroundColor = Color.lightGray;
	Color			foregroundColor = Color.black;

	/**
	 * Mirrors the last setReadOnly value; isLocked, isReadOnly and setCaretVisible read it, while
	 * setReadOnly also passes it on to the page.
	 */
	boolean readOnly = false;
	boolean dirty = false;

	/*-------------------------------------------------------------------------------*/

	public EditorComponent () throws Exception {
		// The page must exist before any delegating method runs; if the EditSession constructor
		// throws, the exception propagates and no component is built.
		page = new EditSession ();
		// A CardLayout with one card makes the page fill the whole component; pagePane is the
		// card's key.
		setLayout (new CardLayout ());
		add (page, "pagePane");
		}

	/*-------------------------------------------------------------------------------*/

	public AccessibleContext getAccessibleContext () {
		// Created lazily on first request and then reused; disposeEditor clears it, so a fresh one
		// would be built on the next call.
		if (accessibleContext == null) {
			accessibleContext = new AccessibleEditorComponent (this);
		}
		return accessibleContext;
	}

	/*-------------------------------------------------------------------------------*/

	public void loadPage (String content, String styleSheet) throws Exception {
		try {
			// On failure the component is repainted, so the screen reflects whatever state the
			// failed load left, and the same exception is rethrown to the caller.
			page.loadPage (content, styleSheet);
		}
		catch (Exception ex) {
			repaint ();
			throw ex;
		}
	}

	/*-------------------------------------------------------------------------------*/

	public void removeMouseListener (MouseListener listener) {
		// page is null after disposeEditor; this check makes removal a no-op then, as do the
		// checks in removeMouseMotionListener and addDisplayChangeListener.
		if (page == null) return;
		page.removeMouseListener (listener);
	}

	/*-------------------------------------------------------------------------------*/
	public void addMouseListener (MouseListener listener) {
		// Listeners attach to the inner page, so the mouse events they receive have the page, not
		// this component, as their source.
		page.addMouseListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void removeMouseMotionListener (MouseMotionListener listener) {
		if (page == null) return;
		page.removeMouseMotionListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void addMouseMotionListener (MouseMotionListener listener) {
		page.addMouseMotionListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void removeKeyListener (KeyListener listener) {
		// Unlike the mouse removals, this and the other delegating methods below dereference page
		// without a null check, so they must not run after disposeEditor.
		page.removeKeyListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void addKeyListener (KeyListener listener) {
		page.addKeyListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void addDisplayChangeListener (DisplayChangeListener listener) {
		if (null != page) page.addDisplayChangeListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void removeDisplayChangeListener (DisplayChangeListener listener) {
		page.removeDisplayChangeListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void removeModifierListener (ModifierListener listener) {
		page.removeModifierListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void addModifierListener (ModifierListener listener) {
		page.addModifierListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void removePositionListener (PositionListener listener) {
		page.removePositionListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void addPositionListener (PositionListener listener) {
		page.addPositionListener (listener);
	}

	/*-------------------------------------------------------------------------------*/

	public void setSpacing (int value) {
		page.setSpacing (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setEditorSize (Dimension value) {
		page.setEditorSize (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setViewportSize (Dimension value) {
		page.setViewportSize (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setScrollOffset (int value) {
		page.setScrollOffset (value);
	}

	/*-------------------------------------------------------------------------------*/

	public int getLineCount () {
		// Line, column, offset and caret queries are answered entirely by the page.
		return page.getLineCount ();
	}

	/*-------------------------------------------------------------------------------*/

	public int getColumnCount () {
		return page.getColumnCount ();
	}

	/*-------------------------------------------------------------------------------*/

	public int getOffset () {
		return page.getOffset ();
	}

	/*-------------------------------------------------------------------------------*/

	public int getIndent () {
		return page.getIndent ();
	}

	/*-------------------------------------------------------------------------------*/

	public int getRightMargin () {
		return page.getRightMargin ();
	}

	/*-------------------------------------------------------------------------------*/

	public int getCaretLine () {
		return page.getCaretLine ();
	}

	/*-------------------------------------------------------------------------------*/

	public boolean hasSelection () {
		return page.hasSelection ();
	}

	/*-------------------------------------------------------------------------------*/

	public void setEditable (boolean value) {
		page.setEditable (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void removePopupMenu (PopupMenu menu) {
		page.removePopupMenu (menu);
	}

	/*-------------------------------------------------------------------------------*/

	public void addPopupMenu (PopupMenu menu) {
		page.addPopupMenu (menu);
	}

	/*-------------------------------------------------------------------------------*/

	public void setShowLineNumbers (boolean value) {
		page.setShowLineNumbers (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setReadOnly (boolean value) {
		// Stored locally as well as on the page, because isLocked, isReadOnly and setCaretVisible
		// answer from this copy without asking the page.
		readOnly = value;
		page.setReadOnly (value);
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Whether the editing actions are locked: the view is read-only (the bean locks it
		 so when the evaluation time is over).
	*/

	public boolean isLocked () {
		// Returns the same flag as isReadOnly.
		return readOnly;
	}

	/*-------------------------------------------------------------------------------*/

	public boolean isDirty () {
		return page.isDirty ();
	}

	/*-------------------------------------------------------------------------------*/

	public void setUpdatesEnabled (boolean value) {
		page.setUpdatesEnabled (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setBusy (boolean value) {
		page.setBusy (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setChecking (boolean value) {
		page.setChecking (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setWysiwygEnabled (boolean value) {
		page.setWysiwygEnabled (value);
	}

	/*-------------------------------------------------------------------------------*/

	public void setWordWrap (boolean value) {
		page.setWordWrap (value);
	}

	/*-------------------------------------------------------------------------------*/

	public boolean isModified () {
		return page.isModified ();
	}

	/*-------------------------------------------------------------------------------*/

	public boolean isReadOnly () {
		return readOnly;
	}

	/*-------------------------------------------------------------------------------*/

	public void setCaretVisible (boolean value) {
		// in read-only mode the caret is only ever switched off
		if (!readOnly || !value) page.setCaretVisible (value);
	}

	/*-------------------------------------------------------------------------------*/

	public DocumentEditor getDocumentEditor () {
		return page.getDocumentEditor ();
	}

	/*-------------------------------------------------------------------------------*/

	public void requestFocus () {
		// Focus goes to the inner page, which is also where key listeners are attached.
		page.requestFocus ();
		}

	/*-------------------------------------------------------------------------------*/

	public void refreshLayout () {
		page.refreshLayout ();
	}

	/*-------------------------------------------------------------------------------*/

	public void setBackgroundColor (Color value) {
		backgroundColor = value;
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public void setForegroundColor (Color value) {
		foregroundColor = value;
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public boolean isDocumentChanged () {
		// Reads the page's model field directly, so it needs that field to be non-null as well as
		// page.
		return page.model.isChanged ();
		}

	/*-------------------------------------------------------------------------------*/

	public void setPageBackground (Color value) {
		// Sets the background on the inner page component itself, unlike setBackgroundColor, which
		// only records a value here.
		page.setBackground (value);
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public Dimension getContentSize () {
		// Returns the page's own Dimension object, not a copy, so changes the caller makes to it
		// alter the page's content metrics.
		return page.contentMetrics.size;
		}

	/*-------------------------------------------------------------------------------*/

	public Rectangle getViewRect () {
		// Also the page's own Rectangle, returned by reference.
		return page.viewRect;
		}

	/*-------------------------------------------------------------------------------*/

	public void reset () {
		// Acts on the page only; the read-only flag and the colors held here are left as they are.
		page.reset ();
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public void refreshContent () {
		page.refreshContent ();
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public void setScrollBar (JScrollBar value) {
		page.setScrollBar (value);
		}

	/*-------------------------------------------------------------------------------*/

	public void scrollToCursor () {
		page.scrollToCursor ();
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public void scrollToTop () {
		page.scrollToTop ();
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public void editorSwitched (int modeId) {
		// EditorSwitchListener callback: the mode id goes unchanged to the page's switchEditor.
		page.switchEditor (modeId);
		return;
		}

	/*-------------------------------------------------------------------------------*/

	public void disposeEditor () {
		// Removing the page from this container comes first, so it is out of the component tree
		// before it is disposed.
		removeAll ();
		// Cleared so the accessible context, which refers back to this component, is rebuilt
		// lazily if requested again.
		accessibleContext = null;
		// The null check lets disposeEditor run more than once; later calls only repeat removeAll
		// and the reset of the context.
		if (page != null) {
			page.dispose ();
			page = null;
		}
	}

	/*-------------------------------------------------------------------------------*/
	/**
		This class implements accessibility support for the
		<code>EditorComponent</code> class.  It provides an implementation of the
		Java Accessibility API appropriate to page elements.
	*/
	@SuppressWarnings("serial")
	static class AccessibleEditorComponent extends AccessibleJComponent {
		/**
		 * The component this accessible context describes, passed in by getAccessibleContext.
		 */
		private final EditorComponent owner;

		AccessibleEditorComponent (EditorComponent owner) {
			// AccessibleJComponent is an inner class of JComponent, so this static nested class
			// must name the enclosing instance with owner.super() to call its constructor.
			owner.super ();
			this.owner = owner;
		}

		}

	/*-------------------------------------------------------------------------------*/
}
