/*
 * Turns toolbar, menu and keyboard commands of an HTML editor into edits on the host's data model,
 * and keeps button and combo states in step with the caret and the selection. Key, mouse, caret,
 * view-switch and display events end in fireStateChanged, and the registered listeners then query
 * isSelected, isEnabled and getUIState. doAction looks up the Action registered under an id and
 * lets it run; the nested EditorAction opens the dialog that matches its id and leaves the
 * dialog's values under EOPDATA, which a private helper reads back and applies at the selection.
 * assignDefaultAction must run before commands can resolve, and the host's dispatching flag and
 * each action's cancelaction value coordinate the action handler with the code that applies its
 * result.
 */
package com.dallator.eop.bean;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.custom.plugins.ObjectAction;
import com.dallator.eop.bean.dialog.HostComponent;
import com.dallator.eop.bean.dialog.SourcePane;
import com.dallator.eop.bean.dialog2.FindReplaceDialog;
import com.dallator.eop.bean.dialog2.TextAreaFindDialog;
import com.dallator.eop.bean.colorpicker.EditorPopupMenu;
import com.dallator.eop.editor.DisplayChangeListener;
import com.dallator.eop.editor.EditorConstants;
import com.dallator.eop.editor.EditorSwitchListener;
import com.dallator.eop.editor.IUIProxy;
import com.dallator.eop.editor.PositionEvent;
import com.dallator.eop.editor.PositionListener;
import com.dallator.eop.editor.StyleAttributes;
import com.dallator.eop.editor.ViewState;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.options.BorderStyle;
import com.dallator.eop.editor.options.ResourceSpec;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.html.TableOperation;
import com.dallator.eop.editor.util.ColorNames;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import netscape.security.PrivilegeManager;

/**
 * A ui update manager that reacts to caret movements and updates the toolbar
 * state.
 */
public class UIProxy implements PositionListener, MouseListener, MouseMotionListener, KeyListener,
        DisplayChangeListener, EditorSwitchListener, IUIProxy {
    /**
     * Host that supplies the data model, tab pane, source pane, dialog factory, language strings
     * and user preferences; nearly every method reaches the document through it. flush sets it to
     * null at teardown.
     */
    EditorSettings editorHost;

    /**
     * View indices passed to selectView and compared with getViewMode: 0 is the WYSIWYG canvas and
     * 1 the HTML source pane, as the view-switch branches of doAction use them.
     */
    private static final int SELECTED_VIEW_WYSIWYG = 0;
    private static final int SELECTED_VIEW_HTMLCODE = 1;

    /**
     * Created on the first SPECIALCHARACTER command and reused afterwards. dialogFrame is the
     * frame the dialog is centred on, captured at creation; when the host has no frame, a new
     * empty Frame takes its place.
     */
    Dialog specialCharDialog = null;
    Frame dialogFrame = null;

    /**
     * Snapshot of the state last reported by displayChanged. That method compares each flag with a
     * freshly computed value and fires one notification when any of them differs; modifiedState
     * mirrors the document info's modified flag.
     */
    boolean undoAvailable, redoAvailable;
    boolean hasSelection, hasRangeSelection;
    boolean inTable;
    boolean modifiedState;
    /**
     * False while fireStateChanged notifies listeners, so a command triggered from inside a state
     * update is ignored by both doAction overloads. Its default is false, so commands are also
     * ignored until the first notification has completed.
     */
    boolean actionsEnabled;

    /**
     * Copy-on-write list of state listeners. addStateListener and removeStateListener replace it
     * with a changed clone under the object lock, so fireStateChanged can walk its local reference
     * without locking even when a listener registers or leaves during the walk.
     */
    private Vector stateListeners;

    /**
     * Written by the value-carrying doAction. While actionRunning is true, during the refresh that
     * doAction schedules, getUIState returns lastActionValue for lastActionId instead of reading
     * the document, so a combo box keeps showing the value just chosen.
     */
    String lastActionId = null;
    String lastActionValue = null;
    boolean actionRunning = false;

    /**
     * Source of the anchor, selection anchor, cursor and range flags used by the commands. It
     * starts as the host's toolbar; applyFontOrStyle replaces it with the data model's view state,
     * and later commands then read that object.
     */
    private ViewState selectionContext;
    /**
     * Ids isEnabled allows while the source pane is active, besides actions that carry
     * enabledinsourceview. The default entries are added by assignDefaultAction; integrators add
     * more through addEnabledInSourceViewAction.
     */
    Vector sourceViewActions = new Vector();
    /**
     * Ids that still run and stay enabled while the view is locked, provided the editor bean is
     * not fully locked. Filled by assignDefaultAction and addEnabledWhenBeanLocked.
     */
    Vector beanLockedActions = new Vector();

    private boolean isMac = false;
    /**
     * Reported by isSelected for the STANDALONE id and set only through setStandAloneState.
     */
    private boolean standAloneMode = false;

    /**
     * Id of the last command passed to the two-argument doAction. The deferred refresh skips
     * moving the caret back onto the canvas when it is CONTEXTMENU, so the popup that command
     * opened keeps the focus.
     */
    String currentAction = null;

    /**
     * File chooser filters built once per proxy. Each keeps a reference to this proxy to read its
     * localized description, and saveAs checks which of them is selected to decide the extension
     * added to the file name.
     */
    public WebPageFileFilter webPageFilter = new WebPageFileFilter(this);
    public ImageFileFilter imageFilter = new ImageFileFilter(this);
    public HtmlFileFilter htmlFilter = new HtmlFileFilter(this);
    public XhtmlFileFilter xhtmlFilter = new XhtmlFileFilter(this);
    public XmlFileFilter xmlFilter = new XmlFileFilter(this);
    public MultimediaFileFilter multimediaFilter = new MultimediaFileFilter(this);

    /**
     * Fills the list of commands that isEnabled tests against insert restrictions, then binds to
     * the host. insertRestrictedActions is declared at the end of the class, but its field
     * initializer has already run when this body starts, so the list exists here.
     */
    public UIProxy(EditorSettings editorHost) {
        // actions checked against the insert context in isEnabled
        insertRestrictedActions.add("INSERTTABLE");
        insertRestrictedActions.add("INSERTTABLEDIALOG");
        insertRestrictedActions.add("INSERTTABLEWIZARD");
        insertRestrictedActions.add("HR");
        insertRestrictedActions.add("PARAGRAPHSTYLE");
        insertRestrictedActions.add("ALIGNCENTER");
        insertRestrictedActions.add("ALIGNJUSTIFY");
        insertRestrictedActions.add("ALIGNLEFT");
        insertRestrictedActions.add("ALIGNRIGHT");
        insertRestrictedActions.add("INCINDENT");
        insertRestrictedActions.add("DECINDENT");
        insertRestrictedActions.add("ORDEREDLIST");
        insertRestrictedActions.add("UNORDEREDLIST");
        insertRestrictedActions.add("ADVANCEDORDEREDLIST");
        insertRestrictedActions.add("ADVANCEDUNORDEREDLIST");
        insertRestrictedActions.add("DISCUNORDEREDLIST");
        insertRestrictedActions.add("LOWERALPHAORDEREDLIST");
        insertRestrictedActions.add("LOWERROMANORDEREDLIST");
        insertRestrictedActions.add("NUMERICORDEREDLIST");
        insertRestrictedActions.add("SQUAREUNORDEREDLIST");
        insertRestrictedActions.add("UPPERALPHAORDEREDLIST");
        insertRestrictedActions.add("UPPERROMANORDEREDLIST");

        // The toolbar supplies the initial selection context, so caret and selection queries start
        // from the toolbar's view. registerListener subscribes this proxy to the data model.
        this.editorHost = editorHost;
        this.selectionContext = editorHost.getToolbar();
        editorHost.getDataModel().registerListener(this);

        // os.name may be missing or unreadable under a security manager; any exception, including
        // the null dereference, leaves isMac false.
        try {
            isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
        } catch (Exception ex) {
        }
    }

    /**
     * Every key release triggers a full state refresh, because typing can change the formatting,
     * the undo history and the modified flag at the caret. Key presses and typed characters are
     * ignored.
     */
    public void keyReleased(KeyEvent e) {
        fireStateChanged(new UIProxyStateEvent(this));
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Notifies only when the has-a-range flag flips, so dragging inside an already selected range
     * does not flood listeners with identical events. The cached flag is updated before the event
     * fires.
     */
    public void mouseDragged(MouseEvent e) {
        boolean state = selectionContext.hasSelectedRange();

        if (state != hasSelection) {
            hasSelection = state;
            fireStateChanged(new UIProxyStateEvent(this));
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Recomputes six flags and compares each with its cached value; listeners hear of it only on a
     * change. Example: the first keystroke in a new document makes isModified true while
     * modifiedState is false, so all six fields are refreshed and one event fires; further typing
     * that changes none of the six fires nothing.
     */
    public void displayChanged() {
        boolean undoState = canUndo();
        boolean redoState = canRedo();
        boolean selectionState = selectionContext.hasSelectedRange();
        boolean rangeSelectionState = selectionContext.hasCellSelection();
        boolean tableState = editorHost.getDataModel().isInTable(selectionContext.getAnchor());
        boolean docTypeState = editorHost.getDataModel().getDocumentInfo().isModified();

        // All six cached fields are replaced together, so after the event every flag matches the
        // values listeners will read.
        if (modifiedState != docTypeState || undoAvailable != undoState || redoAvailable != redoState ||
                hasSelection != selectionState || hasRangeSelection != rangeSelectionState ||
                inTable != tableState) {
            modifiedState = docTypeState;
            undoAvailable = undoState;
            redoAvailable = redoState;
            hasSelection = selectionState;
            hasRangeSelection = rangeSelectionState;
            inTable = tableState;

            fireStateChanged(new UIProxyStateEvent(this));
        }
    }

    /**
     * A click fires twice: once from mouseReleased and once here, because the toolkit delivers the
     * click after the release.
     */
    public void mouseClicked(MouseEvent e) {
        fireStateChanged(new UIProxyStateEvent(this));
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    /**
     * A release can end a selection drag or place the caret, so the refresh happens even when no
     * drag took place.
     */
    public void mouseReleased(MouseEvent e) {
        fireStateChanged(new UIProxyStateEvent(this));
    }

    /**
     * Caret moves that are not interactive, such as those made while a command rewrites the
     * document, are ignored; doAction schedules its own refresh after the command instead.
     */
    public void positionChanged(PositionEvent e) {
        if (e.isInteractive() == false)
            return;

        fireStateChanged(new UIProxyStateEvent(this));
    }

    /**
     * A switch between canvas and source view changes which undo history and which enabled rules
     * apply, so the toolbar is refreshed with the new mode.
     */
    public void editorSwitched(int newDisplayMode) {
        fireStateChanged(new UIProxyStateEvent(this));
    }

    /**
     * actionsEnabled is cleared for the duration of the loop and set back afterwards, which makes
     * both doAction overloads ignore commands fired from inside a listener. The count comes from
     * the local snapshot, so a listener registered mid-loop lands in a new vector and is first
     * notified on the next event.
     */
    protected void fireStateChanged(UIProxyStateEvent e) {
        actionsEnabled = false;
        if (stateListeners != null) {
            Vector listeners = stateListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((UIProxyStateListener) listeners.elementAt(i)).uiStateChanged(e);
            }
        }

        actionsEnabled = true;
    }

    synchronized void addStateListener(UIProxyStateListener l) {
        // Adding works on a clone so an ongoing notification keeps iterating the old vector; a
        // listener that is already present leaves the field untouched.
        Vector v = stateListeners == null ? new Vector() : (Vector) stateListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            stateListeners = v;
        }
    }

    /**
     * Duplicates are not filtered; a repeated id only adds another entry, and contains still
     * answers the same.
     */
    public void addEnabledInSourceViewAction(String ActionID) {
        sourceViewActions.add(ActionID);
    }

    public boolean isEnabledinSourceView(String ActionID) {
        return sourceViewActions.contains(ActionID);
    }

    /**
     * Removing an unregistered listener does nothing and does not copy the vector; otherwise the
     * old vector stays intact for a notification in progress.
     */
    synchronized void removeStateListener(UIProxyStateListener l) {
        if (stateListeners != null && stateListeners.contains(l)) {
            Vector v = (Vector) stateListeners.clone();
            v.removeElement(l);
            stateListeners = v;
        }
    }

    /**
     * Returns all possible actions in the current context.
     *
     * @return Vector vector which contains the action id's of actions.
     */
    public Vector getAvailableActionsInContext() {
        // Asks the data model which actions apply at the anchor of the current selection context;
        // the result is the model's own vector of action ids.
        return editorHost.getDataModel().getAvailableActions(selectionContext.getAnchor());
    }

    /**
     * Returns if an action is available in the current selection context.
     *
     * @return boolean
     */
    public boolean isActionAvailableInContext(String actionid) {
        // Leaves the whole decision to the data model; unlike getAvailableActionsInContext no
        // position from the selection context is passed.
        return editorHost.getDataModel().isActionAvailable(actionid);
    }

    /**
     * Handle a UI operation
     */
    public void doAction(String actionid, ActionEvent event) throws Exception {
        // The element type at the selection anchor is read once and drives both the action swap
        // below and several branches of the id dispatch.
        ElementType nodeType = editorHost.getDataModel().getElementType(selectionContext.getSelectionAnchor());
        // The returned action is dereferenced below without a null check, so every id that reaches
        // this method must be registered with the data model.
        Action action = editorHost.getDataModel().getAction(actionid);

        //get the Action
        if (actionid.equals("IMAGE") && (nodeType == ElementType.IMAGE ||
                nodeType == ElementType.LINK_IMAGE &&
                editorHost.getDataModel().getCharAt(selectionContext.getAnchor()) !=
                'b')) {
            // IMAGE on an existing image, or on a linked image whose character at the anchor is
            // not 'b', switches to the image-properties action. Because && binds tighter than ||,
            // the 'b' test applies only to the linked-image case.
            action = editorHost.getDataModel().getAction(
                    "IMAGEPROPERTIES");
        }
        if (actionid.equals("LINK") &&
                (nodeType == ElementType.LINK_TEXT || nodeType ==
                        ElementType.LINK_IMAGE)) {
            // LINK and BOOKMARK on link text or a linked image switch to their properties actions.
            // The dispatch further down still goes by the original actionid; the swap changes only
            // which action object receives apiobject and frame, supplies ACTIONTYPE and, for ids
            // without their own branch, is run.
            action = editorHost.getDataModel().getAction("LINKPROPERTIES");
        }
        if (actionid.equals("BOOKMARK") &&
                (nodeType == ElementType.LINK_TEXT || nodeType ==
                        ElementType.LINK_IMAGE)) {
            action = editorHost.getDataModel().getAction(
                    "BOOKMARKPROPERTIES");
        }
        // apiobject and frame are filled only when absent, so values an integrator stored on the
        // action are kept.
        if (action.getValue("apiobject") == null) {
            action.putValue("apiobject", editorHost.getApiObject());
        }
        if (action.getValue("frame") == null) {
            action.putValue("frame", editorHost.getFrame());
        }

        //Before invoking plug in related actions, set the required values
        boolean hasRows = editorHost.getDataModel().isInTable(selectionContext.getSelectionAnchor());
        // Table state is read once before the command runs: hasRows gates the row, column, cell
        // and table branches, and style, null outside a table, gates the directional merges.
        BorderStyle style = editorHost.getDataModel().getCellInfo(selectionContext.
                getSelectionAnchor());

        // ACTIONTYPE marks plug-in, script and URL actions. The EditorAction instances never set
        // it, so for them it is null and the id dispatch below decides.
        String actionType = (String) action.getValue("ACTIONTYPE");

        if (actionType != null) {
            if (actionType.equals("PLUGINACTION")) {
                // OBJECTPROPERTIES outside a plug-in entity ends the method here. OBJECT or
                // OBJECTPROPERTIES on a plug-in entity opens the plug-in in properties mode;
                // anything else keeps INSERTOBJECT. Example: OBJECT with the caret in plain text
                // keeps the title INSERTOBJECT.
                String actionName = "INSERTOBJECT";
                if (nodeType != ElementType.PLUGIN_ENTITY &&
                        actionid.equals("OBJECTPROPERTIES")) {
                    return;
                }
                if (nodeType == ElementType.PLUGIN_ENTITY &&
                        (actionid.equals("OBJECTPROPERTIES") ||
                        actionid.equals("OBJECT"))) {
                    actionName = "OBJECTPROPERTIES";
                }
                // Only an ObjectAction receives the language bundle, the host and the mode title;
                // other plug-in actions get only the markup string below.
                if ((actionid.equals("OBJECT") ||
                        actionid.equals("OBJECTPROPERTIES")) &&
                        action instanceof ObjectAction) {
                    action.putValue("langbase", editorHost.getLang());
                    action.putValue("application", editorHost);
                    action.putValue("title", actionName);
                }

                // The markup between selection anchor and cursor is handed to the plug-in only
                // when it starts with "<" plus the action's elementname, for the object action
                // "<object", so editing an existing object pre-fills the plug-in.
                // notifyPlugInActionCompleted later inserts whatever the action then holds under
                // markupString.
                String tagString = editorHost.getDataModel().getMarkup(
                        selectionContext.getSelectionAnchor(),
                        selectionContext.getCursor());
                if (null != tagString && tagString.length() > 0 &&
                        tagString.trim().startsWith("<" +
                                (String) action.getValue(
                                        "elementname"))) {
                    action.
                            putValue("markupString", tagString);
                }
            }
        }

        // currentAction is updated before the enabled and lock checks, so even a command rejected
        // below changes the id the deferred caret handling tests.
        currentAction = actionid;

        try {
            // Returning inside the try leaves the whole method, so neither plug-in completion nor
            // the deferred refresh nor the dispatch reset below runs. The lock check next works
            // the same way: with the view locked only ids in beanLockedActions pass, and none pass
            // when the bean is fully locked.
            if (actionsEnabled == false) {
                return;
            }

            //disabled command?
            if (editorHost.getView().isLocked()
                    && (editorHost.getEditorBean().fullyLocked ||
                    beanLockedActions.contains(actionid) == false))
                return;

            // Script and URL actions run their own handler directly and bypass the id dispatch;
            // any other action reaches the chain of id branches.
            if (actionType != null &&
                    (actionType.equals("JSACTION") || actionType.equals("URLACTION"))) {
                action.actionPerformed(event);
            } else {
                //Call the methods corresponding to the user action
                if (actionid.equals("NEW"))
                    newDocument(event);
                else if (actionid.equals("LOAD") || actionid.equals("OPENFILE"))
                    openUrl(actionid, event);
                else if (actionid.equals("CUT") || actionid.equals("COPY") || actionid.equals("PASTE") || actionid.equals("PASTEPLAINTEXT") || actionid.equals("PASTEWITHFILTER"))
                    clipboardAction(actionid, event);
                else if (actionid.equals("UNDO") || actionid.equals("REDO"))
                    undoRedo("UNDO".equals(actionid), event);
                else if (actionid.equals("FIND"))
                    find(event);
                else if (actionid.equals("BOLD"))
                    toggleBold(event);
                else if (actionid.equals("ITALIC"))
                    toggleItalic(event);
                else if (actionid.equals("UNDERLINE"))
                    toggleUnderline(event);
                else if (actionid.equals("STRIKETHROUGH"))
                    toggleStrikethrough(event);
                else if (actionid.equals("SUBSCRIPT"))
                    toggleSubscript(event);
                else if (actionid.equals("SUPERSCRIPT"))
                    toggleSuperscript(event);
                else if (actionid.equals("COLOR"))
                    pickColor(event);
                else if (actionid.equals("HIGHLIGHTTEXT"))
                    pickHighlightColor(event);
                else if (actionid.equals("ALIGNLEFT") ||
                        actionid.equals("ALIGNCENTER") ||
                        actionid.equals("ALIGNRIGHT") ||
                        actionid.equals("ALIGNJUSTIFY"))
                    applyAlignment(actionid, event);
                else if (actionid.equals("INSERTTABLEDIALOG") || actionid.equals("INSERTTABLEWIZARD"))
                    insertTableDialog(event);
                else if (actionid.equals("INSERTTABLE"))
                    insertTable(event);
                else if (actionid.equals("INSERTROW")) {
                    // Row and column insertion, like the delete and property commands below, is
                    // skipped without a message when the selection anchor is not inside a table,
                    // even if the button was enabled.
                    if (hasRows) {
                        insertRow(event);
                    }
                } else if (actionid.equals("INSERTCOLUMN")) {
                    if (hasRows) {
                        insertColumn(event);
                    }
                } else if (actionid.equals("INSERTCUSTOMTAG"))
                    insertCustomTag(event);
                else if (actionid.equals("ORDEREDLIST"))
                    toggleOrderedList(HtmlConstants.MarkerType.DEFAULT,
                            actionid, event);
                else if (actionid.equals("UNORDEREDLIST"))
                    toggleUnorderedList(HtmlConstants.MarkerType.DEFAULT,
                            actionid, event);
                else if (actionid.equals("LOWERALPHAORDEREDLIST"))
                    toggleOrderedList(HtmlConstants.MarkerType.LOWER_ALPHA,
                            actionid, event);
                else if (actionid.equals("UPPERALPHAORDEREDLIST"))
                    toggleOrderedList(HtmlConstants.MarkerType.UPPER_ALPHA,
                            actionid, event);
                else if (actionid.equals("NUMERICORDEREDLIST"))
                    toggleOrderedList(HtmlConstants.MarkerType.DECIMAL,
                            actionid, event);
                else if (actionid.equals("LOWERROMANORDEREDLIST"))
                    toggleOrderedList(HtmlConstants.MarkerType.LOWER_ROMAN,
                            actionid, event);
                else if (actionid.equals("UPPERROMANORDEREDLIST"))
                    toggleOrderedList(HtmlConstants.MarkerType.UPPER_ROMAN,
                            actionid, event);
                else if (actionid.equals("DISCUNORDEREDLIST"))
                    toggleUnorderedList(HtmlConstants.MarkerType.DISC, actionid,
                            event);
                else if (actionid.equals("CIRCLEUNORDEREDLIST"))
                    toggleUnorderedList(HtmlConstants.MarkerType.CIRCLE,
                            actionid, event);
                else if (actionid.equals("SQUAREUNORDEREDLIST"))
                    toggleUnorderedList(HtmlConstants.MarkerType.SQUARE,
                            actionid, event);
                else if (actionid.equals("DECINDENT"))
                    decreaseIndent(event);
                else if (actionid.equals("INCINDENT"))
                    increaseIndent(event);
                else if (actionid.equals("LINK"))
                    insertLink(event);
                else if (actionid.equals("BOOKMARK"))
                    insertBookmark(event);
                else if (actionid.equals("IMAGE")) {
                    // Same test as the action swap above: an image, or a linked image whose anchor
                    // character is not 'b', opens the properties dialog; any other position opens
                    // the insert dialog.
                    if (nodeType == ElementType.IMAGE) {
                        editImageProperties(event);
                    } else if (nodeType == ElementType.LINK_IMAGE &&
                            editorHost.getDataModel().getCharAt(selectionContext.getAnchor()) != 'b') {
                        editImageProperties(event);
                    } else {
                        insertImage(event);
                    }
                } else if (actionid.equals("INSERTSPAN"))
                    insertSpan(event);
                else if (actionid.equals("HR"))
                    insertHorizontalRule(event);
                else if (actionid.equals("SPECIALCHARACTER"))
                    insertSpecialCharacter(event);
                else if (actionid.equals("SHOWNALLCHAR"))
                    toggleShowAllCharacters(event);
                else if (actionid.equals("SHOWTABLEGRID"))
                    toggleTableGrid(event);
                else if (actionid.equals("SHOWWYSIWYGAREAONLY"))
                    toggleWysiwygAreaOnly(event);
                else if (actionid.equals("STYLESHEETPROPERTIES"))
                    editStylesheetProperties(event);
                else if (actionid.equals("SPELLCHECK"))
                    runSpellCheck(event);
                else if (actionid.equals("AUTOSPELLCHECK"))
                    toggleAutoSpellCheck(event);
                else if (actionid.equals("CLEAN"))
                    cleanFormatting(event);
                else if (actionid.equals("DOCSTAT"))
                    showDocumentStatistics(event);
                else if (actionid.equals("SELECTALL"))
                    selectAll(event);
                else if (actionid.equals("CONTEXTMENU"))
                    showContextMenu(event);
                else if (actionid.equals("DELETEROW")) {
                    if (hasRows) {
                        deleteRow(event);
                    }
                }else if (actionid.equals("DELETECOLUMN")) {
                    if (hasRows) {
                        deleteColumn(event);
                    }
                }else if (actionid.equals("DELETETABLE")) {
                    if (hasRows) {
                        deleteTable(event);
                    }
                }else if (actionid.equals("CELLPROPERTIES")) {
                    if (hasRows) {
                        editCellProperties(event);
                    }
                }else if (actionid.equals("ROWPROPERTIES")) {
                    if (hasRows) {
                        editRowProperties(event);
                    }
                }else if (actionid.equals("COLUMNPROPERTIES")) {
                    if (hasRows) {
                        editColumnProperties(event);
                    }
                }else if (actionid.equals("TABLEPROPERTIES")) {
                    if (hasRows) {
                        editTableProperties(event);
                    }
                }else if (actionid.equals("LINKPROPERTIES")) {
                    // Link properties open only when the anchor lies in a link with a non-empty
                    // URL; a missing or empty URL makes the command a no-op.
                    String url = editorHost.getDataModel().getLinkUrl(
                            selectionContext.getAnchor());
                    if (url != null && url.length() != 0)
                        editLinkProperties(event);
                } else if (actionid.equals("IMAGEPROPERTIES")) {
                    // IMAGEPROPERTIES uses the same image test as IMAGE but has no insert
                    // fallback, so on text it does nothing.
                    if (nodeType == ElementType.IMAGE) {
                        editImageProperties(event);
                    } else if (nodeType == ElementType.LINK_IMAGE &&
                            editorHost.getDataModel().
                            getCharAt(selectionContext.getAnchor()) != 'b') {
                        editImageProperties(event);
                    }
                } else if (actionid.equals("TAGPROPERTIES")) {
                    // An unsupported node that is a real element, or a custom tag, is edited at
                    // the anchor offset. Otherwise the enclosing custom tag's index is used when
                    // one is found; a result of -1 falls back to the anchor. editTagProperties
                    // receives either number as its index.
                    if ((nodeType == ElementType.UNSUPPORTED &&
                            !editorHost.getDataModel().
                            isNonElementNode(selectionContext.getAnchor()))
                            || nodeType == ElementType.CUSTOM_TAG) {
                        editTagProperties(event, selectionContext.getAnchor());
                    } else {
                        int custIndex = editorHost.getDataModel().
                                getCustomTagIndex(selectionContext.
                                        getAnchor());
                        if (custIndex != -1) {
                            editTagProperties(event, custIndex);
                        } else {
                            editTagProperties(event, selectionContext.getAnchor());
                        }
                    }
                } else if (actionid.equals("BOOKMARKPROPERTIES")) {
                    // Bookmark properties need a non-empty bookmark name at the anchor; otherwise
                    // the command is a no-op.
                    String name = editorHost.getDataModel().getBookmarkName(
                            selectionContext.getAnchor());
                    if (name != null && name.length() != 0)
                        editBookmarkProperties(event);
                } else if (actionid.equals("HARDRULERPROPERTIES")) {
                    // Horizontal rule properties open only when the node at the selection anchor
                    // is a hard ruler.
                    if (nodeType == ElementType.HARD_RULER)
                        editHardRulerProperties(event);
                } else if (actionid.equals("COMMENTPROPERTIES") ||
                        actionid.equals("CDATAPROPERTIES") ||
                        actionid.equals("PIPROPERTIES")) {
                    // The three ids share one condition: an unsupported node that isNonElementNode
                    // reports as a non-element. editNodeProperties then picks the action from the
                    // node's type, whichever of the three ids was issued.
                    if (nodeType == ElementType.UNSUPPORTED &&
                            editorHost.getDataModel().isNonElementNode(
                                    selectionContext.getAnchor()))
                        editNodeProperties(event);
                } else if (actionid.equals("REMOVECUSTOMTAG")) {
                    // Removing a custom tag applies only when the node at the selection anchor is
                    // one.
                    if (nodeType == ElementType.CUSTOM_TAG)
                        removeCustomTag(event);
                } else if (actionid.equals("REMOVELINK")) {
                    // Removing a link needs both a link element type and a non-empty URL;
                    // REMOVEBOOKMARK below needs a link element type and a non-empty bookmark
                    // name.
                    String url = editorHost.getDataModel().getLinkUrl(
                            selectionContext.getAnchor());
                    if ((nodeType == ElementType.LINK_TEXT || nodeType ==
                            ElementType.LINK_IMAGE) &&
                            url != null && url.length() != 0)
                        removeLink(event);
                } else if (actionid.equals("REMOVEBOOKMARK")) {
                    String name = editorHost.getDataModel().getBookmarkName(
                            selectionContext.getAnchor());
                    if ((nodeType == ElementType.LINK_TEXT || nodeType ==
                            ElementType.LINK_IMAGE) &&
                            name != null && name.length() != 0)
                        removeBookmark(event);
                } else if (actionid.equals("MERGECELLABOVE")) {
                    // Each directional merge needs a table, a cell style and that style's
                    // permission for the direction; isEnabled applies the same style tests to grey
                    // out the buttons.
                    if (hasRows && style != null &&
                            style.canMergeAbove())
                        mergeCells(TableOperation.MERGE_ABOVE, actionid, event);
                } else if (actionid.equals("MERGECELLBELOW")) {
                    if (hasRows && style != null &&
                            style.canMergeBelow())
                        mergeCells(TableOperation.MERGE_BELOW, actionid, event);
                } else if (actionid.equals("MERGECELLLEFT")) {
                    if (hasRows && style != null &&
                            style.canMergeLeft())
                        mergeCells(TableOperation.MERGE_LEFT, actionid, event);
                } else if (actionid.equals("MERGECELLRIGHT")) {
                    if (hasRows && style != null &&
                            style.canMergeRight())
                        mergeCells(TableOperation.MERGE_RIGHT, actionid, event);
                } else if (actionid.equals("MERGECELL")) {
                    // MERGECELL runs its action without a helper method. Unless the handler sets
                    // cancelaction to TRUE, the current cell selection is merged; a missing
                    // cancelaction counts as not cancelled.
                    if (hasRows) {
                        //get the Action
                        Action mergeAction = editorHost.getDataModel().getAction(actionid);
                        mergeAction.actionPerformed(event);

                        if (mergeAction.getValue("cancelaction") == null ||
                                mergeAction.getValue("cancelaction").equals(
                                        Boolean.TRUE) == false) {
                            editorHost.getDataModel().mergeSelectedCells();
                        }
                    }
                } else if (actionid.equals("SPLITCELL"))
                    splitCell(event);
                else if (actionid.equals("TREEVIEW"))
                    showTreeView(event);
                else if (actionid.equals("RESETIMAGESIZE"))
                    resetImageSize(event);
                else if (actionid.equals("CHANGECASE"))
                    changeCase(event);
                else if (actionid.equals("SAVEAS"))
                    saveAs(event);
                else if (actionid.equals("GOTONEXTBOOKMARK"))
                    gotoNextBookmark(event);
                else if (actionid.equals("GOTOPREVIOUSBOOKMARK"))
                    gotoPreviousBookmark(event);
                else if (actionid.equals("SHOWWYSIWYGVIEW")) {
                    // Both view commands toggle: SHOWWYSIWYGVIEW while the canvas is already
                    // active switches to the source pane, and SHOWSOURCEVIEW while the source pane
                    // is active switches back to the canvas.
                    if (editorHost.getTabPane().getActiveView() instanceof
                            SourcePane) {
                        editorHost.getTabPane().selectView(SELECTED_VIEW_WYSIWYG);
                    } else {
                        editorHost.getTabPane().selectView(SELECTED_VIEW_HTMLCODE);
                    }
                } else if (actionid.equals("SHOWSOURCEVIEW")) {
                    if (editorHost.getTabPane().getActiveView() instanceof
                            SourcePane == false) {
                        editorHost.getTabPane()
                                .selectView(SELECTED_VIEW_HTMLCODE);
                    } else {
                        editorHost.getTabPane().selectView(SELECTED_VIEW_WYSIWYG);
                    }
                } else if (actionid.equals("RESETUSERPREFS")) {
                    // Preferences are cleared and saved only when the user confirms with OK;
                    // cancel or closing the warning leaves them untouched.
                    if (JOptionPane.showConfirmDialog(editorHost.
                            getEditorBean(),
                            editorHost.getLang().getString(
                                    "RESETUSERPREFERENCES_WRN"),
                            editorHost.getLang().getString("WRN_TTL"),
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE) ==
                            JOptionPane.OK_OPTION) {
                        editorHost.getProperties().clear();
                        editorHost.saveUserPreferences();
                    }
                } else
                    action.actionPerformed(event);
            }
        } catch (Exception e) {
            // Exceptions from any branch are printed and swallowed, so completion handling below
            // still runs after a failed command. Ids without a branch of their own, such as HELP,
            // INFO or SAVE, reach the final else and just run their registered action.
            e.printStackTrace();
        }

        // plug-in actions flagged as asynchronous report completion themselves
        // through notifyPlugInActionCompleted
        int asynch_create = 0; //create asynchronously
        // The flag must hold a Boolean when present; only TRUE sets asynch_create to 1, while a
        // missing flag or FALSE keeps 0 and lets this method finish the command itself.
        if (action.getValue("asynchronousPlugInAction") != null &&
                ((Boolean) action.getValue("asynchronousPlugInAction")).booleanValue() == true) {
            asynch_create = 1;
        }
        // A synchronous plug-in action completes right here, which inserts its markup and
        // schedules a refresh of its own.
        if (actionType != null && actionType.equals("PLUGINACTION") &&
                asynch_create == 0) {
            notifyPlugInActionCompleted(action);
        }

        //fire state changed event
        if (asynch_create == 0 && (editorHost.getTabPane().getViewMode() != SELECTED_VIEW_HTMLCODE)) {
            // The refresh is deferred with invokeLater so it runs after the current event has been
            // processed, and it is skipped while the source view is active. Asynchronous plug-in
            // actions get their refresh from notifyPlugInActionCompleted instead.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fireStateChanged(new UIProxyStateEvent(this));
                    // The view mode is tested again inside the runnable because the command may
                    // have switched views before it runs; the caret goes back onto the canvas
                    // unless the command opened the context menu.
                    if ((editorHost.getTabPane().getViewMode() != SELECTED_VIEW_HTMLCODE) && currentAction != null &&
                            !currentAction.equals("CONTEXTMENU")) {
                        editorHost.getEditorBean().setCaretOnCanvas();
                    }
                }
            });
        }
        // Cleared for every command that passes the checks, including helpers that never set it;
        // the early returns above leave this line unreached.
        editorHost.setDispatching(false);
    }


    // --- Element Create plug in ---

    /**
     * Call Back method for integrators to fire state changed
     */
    public void notifyPlugInActionCompleted(Action action) {
        // Inserts the markup the plug-in left under markupString between the selection anchor and
        // cursor, together with the action's elementname; without markup only the refresh runs.
        // doAction calls it for synchronous plug-in actions, integrators for asynchronous ones
        // once their work ends.
        if (action.getValue("markupString") != null) {
            editorHost.getDataModel().insertMarkup(
                    selectionContext.getSelectionAnchor(),
                    selectionContext.getCursor(), (String) action.
                    getValue("markupString"),
                    (String) action.getValue("elementname"));
        }
        //fire state changed event

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Same deferred refresh as in doAction, including the CONTEXTMENU exception for
                // returning the caret to the canvas.
                fireStateChanged(new UIProxyStateEvent(this));
                if ((editorHost.getTabPane().getViewMode() != SELECTED_VIEW_HTMLCODE) && currentAction != null &&
                        !currentAction.equals("CONTEXTMENU")) {
                    editorHost.getEditorBean().setCaretOnCanvas();
                }
            }
        });
    }

    /**
     * Handle a UI operation with value
     */
    public void doAction(String actionid, String value, ActionEvent event) {
        // Stricter than the other overload: any locked view rejects the command, even ids listed
        // in beanLockedActions, and a null id is ignored.
        if (actionsEnabled == false) return;
        if (editorHost.getView().isLocked()) return;

        if (actionid == null)
            return;

        // Dispatching is raised while the action's handler runs so that helpers checking
        // isDispatching skip their own work, and it is cleared before the result is applied.
        editorHost.setDispatching(true);

        // get the action
        Action action = editorHost.getDataModel().getAction(actionid);
        if (action.getValue("apiobject") == null) {
            action.putValue("apiobject", editorHost.getApiObject());
        }
        if (action.getValue("frame") == null) {
            action.putValue("frame", editorHost.getFrame());
        }

        // The handler may replace the SELECTED value; the branches below apply what it leaves
        // there, while lastActionValue records the argument as passed.
        action.putValue("SELECTED", value); // pass selected value to eventhandler
        action.actionPerformed(event); // run the code

        editorHost.setDispatching(false);

        // A cancelled command stops here, so it also skips recording lastActionId and the deferred
        // refresh.
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // Font family, font size, paragraph style and stylesheet class all go through
        // applyFontOrStyle with the value read back from SELECTED.
        if (actionid.equals("PARAGRAPHSTYLE") || actionid.equals("FONTTYPE") ||
                actionid.equals("FONTSIZE") || actionid.equals("STYLESHEET")) {
            applyFontOrStyle(actionid, (String) action.getValue("SELECTED"), event);
        }
        // Advanced StyleSheet button
        else if (actionid.equals("ADVANCEDSTYLESHEET")) {
            // The selector shape decides the target: "span.x" applies class x to a span, "*.x" to
            // a span over a range or as a class otherwise, any other dotted value becomes a
            // stylesheet class, and a plain name a paragraph style. Example: "span.note" with text
            // selected wraps the range in a span carrying class="note".
            String currentStyle = (String) action.getValue("SELECTED");
            // A null value reaches the STYLESHEET path, where the null check keeps it null when
            // the class is applied.
            if (currentStyle == null) {
                applyFontOrStyle("STYLESHEET", currentStyle, event);
            } else {
                if (currentStyle.startsWith("span.")) {
                    if (selectionContext.hasSelectedRange()) {
                        // The substring after the first dot drops the selector part: "span.note"
                        // yields class="note", and the final true tells applySpan to add a span.
                        editorHost.getDataModel().applySpan(
                                selectionContext.getSelectionAnchor(),
                                selectionContext.getCursor(),
                                "class=\"" + currentStyle.substring(currentStyle.indexOf(".") + 1) + "\"", true);
                    } else {
                        // Without a range, a caret already inside a span gets the class set
                        // through the stylesheet path; otherwise a new span with the class is
                        // applied at the caret.
                        if (editorHost.getDataModel().isInSpan()) {
                            applyFontOrStyle("STYLESHEET", currentStyle, event);
                        } else {
                            editorHost.getDataModel().applySpan(
                                    selectionContext.getSelectionAnchor(),
                                    selectionContext.getCursor(),
                                    "class=\"" + currentStyle.substring(currentStyle.indexOf(".") + 1) + "\"", true);
                        }
                    }
                } else if (currentStyle.startsWith("*.")) {
                    if (selectionContext.hasSelectedRange()) {
                        editorHost.getDataModel().applySpan(
                                selectionContext.getSelectionAnchor(),
                                selectionContext.getCursor(),
                                "class=\"" + currentStyle.substring(currentStyle.indexOf(".") + 1) + "\"", true);
                    } else {
                        applyFontOrStyle("STYLESHEET", currentStyle, event);
                    }
                } else if (currentStyle.indexOf(".") != -1) {
                    applyFontOrStyle("STYLESHEET", currentStyle, event);
                } else {
                    applyFontOrStyle("PARAGRAPHSTYLE", currentStyle, event);
                }
            }
        } else if (actionid.equals("AUTOSPELLCHECKSUGGESTION")) {
            // The Point describes the misspelled word at the anchor, with x used as its start
            // offset and y as its length, as the replace calls below use them. Nothing is replaced
            // unless multiple undo/redo is enabled on the host.
            Point p = editorHost.getDataModel().getMisspelledWord(selectionContext.getAnchor());
            if (p != null && editorHost.isMultipleUndoRedoEnabled()) {
                // save last position
                if (p.x + value.length() < editorHost.getToolbar().
                        getAnchor()) {
                    editorHost.getDataModel().
                            setCaretPosition(p.x + value.length());
                }

                // The element type just past the word decides the call: link text needs
                // replaceLinkText with start and end offsets, plain text replaceText with start
                // and length.
                if (editorHost.getDataModel().getElementType(p.x + p.y).equals(ElementType.LINK_TEXT)) {
                    editorHost.getDataModel().replaceLinkText(p.x, p.x + p.y, value);
                } else {
                    editorHost.getDataModel().replaceText(p.x, p.y, value);
                }
            }
        }
        // store action
        lastActionValue = value;
        lastActionId = actionid;

        // fire state changed event
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // actionRunning brackets only the notification, so the echo of lastActionValue is
                // seen just by listeners called inside it. Unlike the other overload, the caret
                // returns to the canvas whenever the source view is not active.
                actionRunning = true;
                fireStateChanged(new UIProxyStateEvent(this));
                actionRunning = false;

                if (editorHost.getTabPane().getViewMode() != SELECTED_VIEW_HTMLCODE)
                    editorHost.getEditorBean().setCaretOnCanvas();
            }
        });
    }


    // --- HorizontalRule ---

    void insertHorizontalRule(ActionEvent event) {
        // Runs the HR action first; a cancel or a dispatch already in progress stops the
        // insertion, otherwise a rule is inserted over the selection. This is the pattern most
        // helpers below follow: run the action, honour cancelaction, then apply the edit at the
        // selection context.
        Action action = editorHost.getDataModel().getAction("HR");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (editorHost.isDispatching() == true) return;

        editorHost.getDataModel().insertHorizontalRule(selectionContext.getSelectionAnchor(),
                selectionContext.getCursor());
    }


    // --- Special characters ---

    private void insertSpecialCharacter(ActionEvent event) {
        // Dispatching is raised only around the action's handler and dropped again before the
        // dialog is shown.
        editorHost.setDispatching(true);
        Action action = editorHost.getDataModel().getAction("SPECIALCHARACTER");
        action.actionPerformed(event);
        editorHost.setDispatching(false);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // The dialog is built once and reused for later commands; dialogFrame keeps the frame
        // captured on that first call.
        if (specialCharDialog == null) {
            dialogFrame = editorHost.getFrame();
            if (dialogFrame == null) {
                dialogFrame = new Frame();
            }

            specialCharDialog = editorHost.getDialogFactory()
                    .createSpecialCharacterDialog(editorHost);
        }

        // An open dialog is hidden first, so that pack and re-centering take effect before it is
        // shown again.
        if (specialCharDialog.isVisible()) {
            specialCharDialog.setVisible(false);
        }

        specialCharDialog.pack();
        CustomDialogUtil.centerOnComponent(dialogFrame, specialCharDialog);
        specialCharDialog.setVisible(true);
    }


    // --- Show All Characters ---

    private void toggleShowAllCharacters(ActionEvent event) {
        Action action = editorHost.getDataModel().getAction("SHOWNALLCHAR");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        // isSelected reads the current flag, so the new flag is its negation; the value the model
        // then reports is saved as "true" or "false" under shownallchar and persisted at once.
        editorHost.getDataModel().setShowAllCharacters(
                !isSelected("SHOWNALLCHAR"));
        editorHost.getProperties().setProperty("shownallchar", new Boolean(
                editorHost.getDataModel().isShowAllCharacters()).toString());
        editorHost.saveUserPreferences();
    }

    // --- Show Table Grid ---
    private void toggleTableGrid(ActionEvent event) {
        Action action = editorHost.getDataModel().getAction("SHOWTABLEGRID");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        // Toggled the same way as show-all-characters and persisted under showtablegrid.
        editorHost.getDataModel().setShowTableGrid(
                !isSelected("SHOWTABLEGRID"));
        editorHost.getProperties().setProperty("showtablegrid", new Boolean(
                editorHost.getDataModel().isShowTableGrid()).toString());
        editorHost.saveUserPreferences();
    }

    /**
     * Toggle Show WYSIWYG Area Only
     */
    private void toggleWysiwygAreaOnly(ActionEvent event) {
        Action action = editorHost.getDataModel().getAction("SHOWWYSIWYGAREAONLY");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        // Toggled from the state isSelected reports; unlike the grid and character flags this
        // setting is not written to the preferences.
        editorHost.getEditorBean().setShowWYSIWYGAreaOnly(
                !isSelected("SHOWWYSIWYGAREAONLY"));
    }

    // --- Stylesheet Properties ---

    private void editStylesheetProperties(ActionEvent event) {
        // Returns at once while another dispatch runs. Otherwise the editor is locked, the current
        // styles go to the dialog under "style", and the edited style table comes back; every exit
        // re-enables the editor and clears dispatching.
        if (editorHost.isDispatching()) return;
        editorHost.setDispatching(true);

        setEditorEditable(false);
        //Since Styles are to be shown we create a hashtable to send them
        Hashtable stylesheetMap = new Hashtable();
        stylesheetMap.put("style", editorHost.getDataModel().getStyles());
        //get the Action
        Action action = editorHost.getDataModel().getAction(
                "STYLESHEETPROPERTIES");
        action.
                putValue("EOPDATA", stylesheetMap);
        action.actionPerformed(event);
        Hashtable attrs = (Hashtable) action. //Get a hashtable which has stylesheet entries as attributes
                getValue("EOPDATA");
        // A null EOPDATA means the dialog was cancelled or missing, which the EditorAction handler
        // reports by storing null.
        if (attrs == null) {
            //dialog canceled
            setEditorEditable(true);
            editorHost.setDispatching(false);
            return;
        }

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setEditorEditable(true);
            editorHost.setDispatching(false);
            return;
        }

        //Set new Stylesheet Values
        if (((Hashtable) attrs.get("styleTable")).size() != 0) {
            editorHost.getDataModel().setStyleTable(
                    (Hashtable) attrs.get("styleTable"));
        }

        setEditorEditable(true);
        editorHost.setDispatching(false);
    }

    // --- Spellcheck ---

    private void runSpellCheck(ActionEvent event) {
        // Dispatching is raised only around the action's handler. The spell check itself runs
        // through the dialog factory; its failures are printed, and the view is re-enabled and
        // focused afterwards.
        editorHost.setDispatching(true);
        Action action = editorHost.getDataModel().getAction("SPELLCHECK");
        action.actionPerformed(event);
        editorHost.setDispatching(false);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            editorHost.getDialogFactory().runSpellCheck(editorHost);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setEditorEditable(true);
        editorHost.setDispatching(false);
    }

    // --- Document Statistics ---

    private void showDocumentStatistics(ActionEvent event) {
        // Skipped while another dispatch runs. The statistics go to the dialog under "statistics";
        // the dialog's result is not read back.
        if (editorHost.isDispatching() == true) return;
        editorHost.setDispatching(true);

        setEditorEditable(false);

        Hashtable statMap = new Hashtable();
        statMap.put("statistics", editorHost.getDataModel().getStatistics());

        Action action = editorHost.getDataModel().getAction("DOCSTAT");

        action.putValue("EOPDATA", statMap);
        action.actionPerformed(event);
        setEditorEditable(true);
        editorHost.setDispatching(false);
    }

    // --- Cleanup the Document ---

    protected void cleanFormatting(ActionEvent ae) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("CLEAN");
        // Runs the CLEAN action, then removes formatting between the selection anchor and cursor
        // unless the action set cancelaction.
        action.actionPerformed(ae);
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        editorHost.getDataModel().removeFormatting(selectionContext.getSelectionAnchor(),
                selectionContext.getCursor());
    }

    /**
     * Query if command is selected
     */
    public boolean isSelected(String id) {
        //disabled command?
        if (editorHost.getView().isLocked()
                && editorHost.getEditorBean().fullyLocked)
            return false;

        // anchor is the toolbar's caret offset and capacity its selection anchor, the start used
        // for range checks.
        int anchor = editorHost.getToolbar().getAnchor();
        int capacity = editorHost.getToolbar().getSelectionAnchor();
        int size = editorHost.getToolbar().getSize();
        // At a paragraph start there is no preceding character in the same paragraph, so the
        // caret's own offset is inspected there instead of anchor - 1.
        boolean isBeforeFirst = editorHost.getDataModel().isParagraphStart(anchor);
        // endIndex is size - 1, kept at 0 when size is 0, and is the second offset tested in the
        // range checks below.
        int endIndex = size == 0 ? size : size - 1;
        boolean modified = editorHost.getToolbar().hasSelectedRange();

        // A non-null forced state from the data model wins over the document. Without a range,
        // bold means a b or strong tag at the character before the caret; with a range, both
        // tested offsets must report isBold. Example: caret at 5 mid-paragraph checks offset 4; at
        // a paragraph start it checks 5 itself.
        if (id.equals("BOLD")) {
            Boolean state;
            if ((state = editorHost.getDataModel().getForcedState("bold")) != null) {
                return state.booleanValue();
            }
            if (!modified) {
                if (isBeforeFirst) {
                    return editorHost.getDataModel().getStyleAttributes(anchor).isBoldTag() ||
                            editorHost.getDataModel().getStyleAttributes(anchor).isStrongTag();
                } else {
                    return editorHost.getDataModel().getStyleAttributes(anchor - 1).isBoldTag() ||
                            editorHost.getDataModel().getStyleAttributes(anchor - 1).isStrongTag();
                }
            }

            // Only the two end offsets are compared, so a range that is bold at both ends but not
            // in the middle still reports true.
            StyleAttributes attr1 = editorHost.getDataModel().getStyleAttributes(capacity);
            StyleAttributes attr2 = editorHost.getDataModel().getStyleAttributes(endIndex);
            return attr1.isBold() && attr2.isBold();
        } else if (id.equals("ITALIC")) {
            // Same rules as bold with i or em tags; the range case uses isItalic at both tested
            // offsets.
            Boolean state;
            if ((state = editorHost.getDataModel().getForcedState("italic")) != null) {
                return state.booleanValue();
            }
            if (!modified) {
                if (isBeforeFirst) {
                    return editorHost.getDataModel().getStyleAttributes(anchor).isItalicTag() ||
                            editorHost.getDataModel().getStyleAttributes(anchor).isEmphasisTag();
                } else {
                    return editorHost.getDataModel().getStyleAttributes(anchor - 1).isItalicTag() ||
                            editorHost.getDataModel().getStyleAttributes(anchor - 1).isEmphasisTag();
                }
            }

            StyleAttributes attr1 = editorHost.getDataModel().getStyleAttributes(capacity);
            StyleAttributes attr2 = editorHost.getDataModel().getStyleAttributes(endIndex);
            return attr1.isItalic() && attr2.isItalic();
        } else if (id.equals("UNDERLINE")) {
            // Same rules as bold, except that the caret case checks isUnderline instead of
            // specific tags.
            Boolean state;
            if ((state = editorHost.getDataModel().getForcedState("underline")) != null) {
                return state.booleanValue();

            }
            if (!modified) {
                if (isBeforeFirst) {
                    return editorHost.getDataModel().getStyleAttributes(anchor).isUnderline();
                } else {
                    return editorHost.getDataModel().getStyleAttributes(anchor - 1).isUnderline();
                }
            }
            StyleAttributes attr1 = editorHost.getDataModel().getStyleAttributes(capacity);
            StyleAttributes attr2 = editorHost.getDataModel().getStyleAttributes(endIndex);
            return attr1.isUnderline() && attr2.isUnderline();
        } else if (id.equals("ORDEREDLIST")) {
            // List states look only at the paragraph at the caret, never at a range. ORDEREDLIST
            // is true for any ordered list whatever its marker, while the marker-specific ids also
            // need the matching marker type; an upper-roman list makes both ORDEREDLIST and
            // UPPERROMANORDEREDLIST selected.
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.ORDERED);
        } else if (id.equals("NUMERICORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.ORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.DECIMAL);
        } else if (id.equals("LOWERALPHAORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.ORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.LOWER_ALPHA);
        } else if (id.equals("UPPERALPHAORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.ORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.UPPER_ALPHA);
        } else if (id.equals("LOWERROMANORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.ORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.LOWER_ROMAN);
        } else if (id.equals("UPPERROMANORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.ORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.UPPER_ROMAN);
        } else if (id.equals("UNORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.UNORDERED);
        } else if (id.equals("DISCUNORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.UNORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.DISC);
        } else if (id.equals("CIRCLEUNORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.UNORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.CIRCLE);
        } else if (id.equals("SQUAREUNORDEREDLIST")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getListType()
                    .equals(HtmlConstants.ListStyleType.UNORDERED) &&
                    editorHost.getDataModel().getParagraphAttributes(anchor).getMarkerType()
                    .equals(HtmlConstants.MarkerType.SQUARE);
        } else if (id.equals("ALIGNLEFT")) {
            // Alignment buttons reflect the alignment of the paragraph at the caret; with none of
            // the four set, all report false.
            return editorHost.getDataModel().getParagraphAttributes(anchor).getAlignment()
                    .equals(HtmlConstants.TextAlignment.LEFT);
        } else if (id.equals("ALIGNCENTER")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getAlignment()
                    .equals(HtmlConstants.TextAlignment.CENTER);
        } else if (id.equals("ALIGNRIGHT")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getAlignment()
                    .equals(HtmlConstants.TextAlignment.RIGHT);
        } else if (id.equals("ALIGNJUSTIFY")) {
            return editorHost.getDataModel().getParagraphAttributes(anchor).getAlignment()
                    .equals(HtmlConstants.TextAlignment.JUSTIFY);
        } else if (id.equals("SHOWNALLCHAR")) {
            // View-option toggles report the model's or bean's flag directly; no selection is
            // involved.
            return editorHost.getDataModel().isShowAllCharacters();
        } else if (id.equals("SHOWTABLEGRID")) {
            return editorHost.getDataModel().isShowTableGrid();
        } else if (id.equals("SHOWWYSIWYGAREAONLY")) {
            return editorHost.getEditorBean().getShowWYSIWYGAreaOnly();
        } else if (id.equals("SUBSCRIPT")) {
            // Without a range, offset 0 reads itself and any other caret reads the previous
            // character, including at a paragraph start; with a range both tested offsets must be
            // subscript.
            Boolean state;
            if ((state = editorHost.getDataModel().getForcedState("sub")) != null) {
                return state.booleanValue();
            }
            if (!modified) {
                if (anchor == 0) {
                    return editorHost.getDataModel().getStyleAttributes(anchor).isSubscript();
                } else {
                    return editorHost.getDataModel().getStyleAttributes(anchor - 1).isSubscript();
                }
            } else {
                StyleAttributes attr1 = editorHost.getDataModel().getStyleAttributes(capacity);
                StyleAttributes attr2 = editorHost.getDataModel().getStyleAttributes(endIndex);
                return attr1.isSubscript() && attr2.isSubscript();
            }
        } else if (id.equals("SUPERSCRIPT")) {
            // Superscript follows the paragraph-start rule used by bold, italic and underline.
            Boolean state;
            if ((state = editorHost.getDataModel().getForcedState("sup")) != null)
                return state.booleanValue();
            if (!modified) {
                if (isBeforeFirst) {
                    return editorHost.getDataModel().getStyleAttributes(anchor).isSuperscript();
                } else {
                    return editorHost.getDataModel().getStyleAttributes(anchor - 1).isSuperscript();
                }
            } else {
                StyleAttributes attr1 = editorHost.getDataModel().getStyleAttributes(capacity);
                StyleAttributes attr2 = editorHost.getDataModel().getStyleAttributes(endIndex);
                return attr1.isSuperscript() && attr2.isSuperscript();
            }
        } else if (id.equals("AUTOSPELLCHECK")) {
            // Real-time spelling is a bean-level setting, independent of the caret.
            return editorHost.getEditorBean().getRealTimeSpellingEnabled();
        } else if (id.equals("STRIKETHROUGH")) {
            // Strike follows the same forced-state, caret and range rules as underline.
            Boolean state;
            if ((state = editorHost.getDataModel().getForcedState("strikethrough")) != null) {
                return state.booleanValue();
            }
            if (!modified) {
                if (isBeforeFirst) {
                    return editorHost.getDataModel().getStyleAttributes(anchor).isStrike();
                } else {
                    return editorHost.getDataModel().getStyleAttributes(anchor - 1).isStrike();
                }
            }
            StyleAttributes attr1 = editorHost.getDataModel().getStyleAttributes(capacity);
            StyleAttributes attr2 = editorHost.getDataModel().getStyleAttributes(endIndex);
            return attr1.isStrike() && attr2.isStrike();
        } else if (id.equals("SHOWWYSIWYGVIEW")) {
            // The two view ids are mutually exclusive: exactly one reports true, depending on
            // whether the active view is the source pane.
            return (editorHost.getTabPane().getActiveView() instanceof
                    SourcePane) == false;
        } else if (id.equals("SHOWSOURCEVIEW")) {
            return editorHost.getTabPane().getActiveView() instanceof
                    SourcePane;
        } else if (id.equals("STANDALONE")) {
            return this.standAloneMode;
        } else if (id.equals("INSERTSPAN")) {
            // True when the current element is a span or lies inside one; insertSpan reads this to
            // choose between removing and adding a span.
            return editorHost.getDataModel().getCurrentElement() != null &&
                    editorHost.getDataModel().getCurrentElement().findSelfOrAncestor("span") != null;
        } else
            return false;
    }


    /**
     * Checks run in a fixed order and the first that decides returns: lock, unknown id, INFO, the
     * action's enabled value on the canvas, the source-view allow list, editability, table
     * context, then per-id rules. Example: BOLD in the source view without enabledinsourceview is
     * refused by the source-view check.
     */
    public boolean isEnabled(String id) {
        // if command disabled / return
        if (editorHost.getView().isLocked() &&
                (editorHost.getEditorBean().fullyLocked ||
                        beanLockedActions.contains(id) == false))
            return false;

        // An unregistered id is logged to standard output and reported disabled.
        Action action = editorHost.getDataModel().getAction(id);
        if (action == null) {
            System.out.println("Action " + id + " not found");
            return false;
        }

        //This is for enabling the INFO button always
        if (id.equals("INFO"))
            return true;

        // An enabled value of FALSE disables the action only on the canvas; in the source view the
        // next check decides.
        if ((action.getValue("enabled") != null) &&
                ((Boolean) action.getValue("enabled")).booleanValue() == false &&
                (editorHost.getTabPane().getViewMode() == SELECTED_VIEW_WYSIWYG)) {
            return false;
        }
        // In the source view an id must be in sourceViewActions or carry enabledinsourceview TRUE;
        // a missing value counts as not allowed.
        if (sourceViewActions.contains(id) == false &&
                ((action.getValue("enabledinsourceview") == null) ||
                        ((Boolean) action.getValue("enabledinsourceview")).
                                booleanValue() == false) &&
                editorHost.getTabPane().getViewMode() ==
                        SELECTED_VIEW_HTMLCODE) {
            return false;
        }

        // The listed ids skip the editability test; because || short-circuits, isEditable is
        // evaluated only when none of them matches.
        if (id.equals("NEW") || id.equals("LOAD") || id.equals("OPENFILE") ||
                id.equals("SAVE") || id.equals("CUT") ||
                id.equals("COPY") || id.equals("UNDO") ||
                id.equals("ADVANCEDUNDO") || id.equals("REDO") ||
                id.equals("ADVANCEDREDO") || id.equals("FIND") ||
                id.equals("STANDALONE") || id.equals("SHOWNALLCHAR") ||
                id.equals("SPELLCHECK") || id.equals("AUTOSPELLCHECK") ||
                id.equals("STYLESHEETPROPERTIES") || id.equals("DOCSTAT") ||
                editorHost.getDataModel().
                        isEditable(selectionContext.getSelectionAnchor(),
                                selectionContext.getCursor())) {
            // these commands stay enabled even where the selection is not editable
        } else {
            return false;
        }

        // hasRows here comes from the toolbar's anchor, while the cell style further down is read
        // at the selection context's anchor.
        int anchor = editorHost.getToolbar().getAnchor();
        boolean hasRows = editorHost.getDataModel().isInTable(anchor);

        // With several cells selected, directional merges are off, row and column properties need
        // whole rows or whole columns, and MERGECELL asks the model; other ids fall through to the
        // checks below.
        if (editorHost.getToolbar().hasCellSelection()) {
            if (id.equals("MERGECELLABOVE") || id.equals("MERGECELLBELOW") ||
                    id.equals("MERGECELLLEFT") ||
                    id.equals("MERGECELLRIGHT")) {
                return false;
            } else if (id.equals("ROWPROPERTIES")) {
                return editorHost.getToolbar().areWholeRowsSelected();
            } else if (id.equals("COLUMNPROPERTIES")) {
                return editorHost.getToolbar().areWholeColumnsSelected();
            } else if (id.equals("MERGECELL")) {
                return editorHost.getDataModel().canMergeCells();
            }
        } else if (!hasRows) {
            // Outside a table every table command is disabled; INSERTROW and INSERTCOLUMN are
            // refused further down through hasRows.
            if (id.equals("COLUMNPROPERTIES") ||
                    id.equals("ROWPROPERTIES") ||
                    id.equals("CELLPROPERTIES") ||
                    id.equals("TABLEPROPERTIES") ||
                    id.equals("DELETECOLUMN") ||
                    id.equals("DELETEROW") || id.equals("DELETETABLE") ||
                    id.equals("MERGECELL") || id.equals("SPLITCELL") ||
                    id.equals("MERGECELLABOVE") ||
                    id.equals("MERGECELLBELOW") ||
                    id.equals("MERGECELLLEFT") ||
                    id.equals("MERGECELLRIGHT")) {
                return false;
            }
        } else {
            // Inside a table without a cell range, MERGECELL is off and DELETECOLUMN depends on
            // the model's canDeleteColumn.
            if (id.equals("MERGECELL")) {
                return false;
            } else if (id.equals("DELETECOLUMN")) {
                return editorHost.getDataModel().canDeleteColumn();
            }
        }

        BorderStyle style = null;
        if (hasRows)
            style = editorHost.getDataModel().getCellInfo(
                    selectionContext.getAnchor());

        // In the source view cut and copy follow the text area's own selection; on the canvas cut
        // also needs the selection to be editable.
        if (id.equals("CUT")) {
            if (editorHost.getTabPane().getViewMode() ==
                    SELECTED_VIEW_HTMLCODE) {
                return editorHost.getSourcePane().hasSelection();
            }

            return (editorHost.getToolbar().hasSelectedRange() &&
                    editorHost.getDataModel().isEditable(selectionContext.getSelectionAnchor(), selectionContext.getCursor()));
        } else if (id.equals("COPY")) {
            if (editorHost.getTabPane().getViewMode() ==
                    SELECTED_VIEW_HTMLCODE) {
                return editorHost.getSourcePane().hasSelection();
            }

            return editorHost.getToolbar().hasSelectedRange();
        } else if (id.equals("STYLESHEET")) {
            // A stylesheet class can be chosen only with no range selected.
            return editorHost.getToolbar().hasSelectedRange() ? false : true;
        } else if (id.equals("UNDO") ||
                id.equals("ADVANCEDUNDO")) {
            // Both undo variants, and both redo variants below, follow the history of the active
            // view.
            return canUndo();
        } else if (id.equals("REDO") ||
                id.equals("ADVANCEDREDO")) {
            return canRedo();
        } else if (id.equals("INSERTROW") ||
                id.equals("INSERTCOLUMN")) {
            return hasRows;
        } else if (style != null && id.equals("MERGECELLABOVE")) {
            return style.canMergeAbove();
        } else if (style != null && id.equals("MERGECELLBELOW")) {
            return style.canMergeBelow();
        } else if (style != null && id.equals("MERGECELLLEFT")) {
            return style.canMergeLeft();
        } else if (style != null && id.equals("MERGECELLRIGHT")) {
            return style.canMergeRight();
        }
        else if (insertRestrictedActions.contains(id)) {
            // Insert-restricted commands stay enabled unless the model has restrictions switched
            // on and the anchor lies in a restricted place.
            return (!editorHost.getDataModel().isInsertRestricted() || !editorHost.getDataModel().isInsertRestrictedAt(selectionContext.getAnchor()));
        }
        else if (id.equals("SHOWSOURCEVIEW") || id.equals("SHOWWYSIWYGVIEW")) {
            // Switching views needs a loaded document.
            return editorHost.isDocumentLoaded();
        }
        // Ids that no rule refused are enabled.
        return true;
    }

    /**
     * Returns the text a combo box or colour button should show for a command, or null when there
     * is none or the bean is fully locked.
     */
    public String getUIState(String commandId) {
        //disabled command?
        if (editorHost.getView().isLocked() &&
                editorHost.getEditorBean().fullyLocked) {
            return null;
        }

        int anchor = editorHost.getToolbar().getAnchor();

        // While the refresh scheduled by the value-carrying doAction runs, the value just chosen
        // is echoed back for that command instead of being read from the document.
        if (actionRunning == true && lastActionId != null && lastActionId.equals(commandId)) {
            return lastActionValue;
        }

        if (commandId.equals("FONTTYPE")) {
            // The character before the caret is read unless the caret is at offset 0 or a
            // paragraph start. Example: caret at 12 mid-paragraph reads offset 11.
            String value;
            if (anchor != 0 && !editorHost.getDataModel().isParagraphStart(anchor)) {
                value = editorHost.getDataModel().getStyleAttributes(anchor - 1).getName();
            } else {
                value = editorHost.getDataModel().getStyleAttributes(anchor).getName();
            }
            return value;
        } else if (commandId.equals("FONTSIZE")) {
            String value;
            if (anchor != 0 && !editorHost.getDataModel().isParagraphStart(anchor)) {
                // Same offset rule as the font name; the size is returned as a decimal string,
                // e.g. 12 becomes "12".
                value = new Integer(editorHost.getDataModel().getStyleAttributes(anchor - 1).getSize()).toString();
            } else {
                value = new Integer(editorHost.getDataModel().getStyleAttributes(anchor).getSize()).toString();
            }
            return value;
        } else if (commandId.equals("PARAGRAPHSTYLE")) {
            // The block style of the paragraph at the caret is returned as its HTML tag name.
            return editorHost.getDataModel().getParagraphAttributes(anchor).
                    getBlockStyle().getHtmlTag();
        } else if (commandId.equals("STYLESHEET")) {
            String value;
            // Only offset 0 reads itself; any other caret reads the class of the previous
            // character, paragraph starts included.
            if (anchor == 0) {
                value = editorHost.getDataModel().getStyleClass(anchor);
            } else {
                value = editorHost.getDataModel().getStyleClass(anchor - 1);
            }
            return value;
        } else if (commandId.equals("COLOR")) {
            Color value = null;
            // With a range, the toolbar's size value replaces the anchor, so the colour shown is
            // that of the character before that offset.
            if (editorHost.getToolbar().hasSelectedRange()) {
                anchor = editorHost.getToolbar().getSize();
            }
            if (anchor == 0) {
                value = editorHost.getDataModel().getStyleAttributes(anchor).getForeground();
            } else {
                value = editorHost.getDataModel().getStyleAttributes(anchor - 1).getForeground();
            }

            // ColorNames turns an explicit colour into its name; no explicit colour yields null.
            if (value != null) {
                return ColorNames.colorName(value);
            } else {
                return null;
            }
        } else if (commandId.equals("HIGHLIGHTTEXT")) {
            Color value = null;
            if (editorHost.getToolbar().hasSelectedRange()) {
                // Highlight colour uses the same offset rules as the text colour.
                anchor = editorHost.getToolbar().getSize();
            }
            if (anchor == 0) {
                value = editorHost.getDataModel().getStyleAttributes(anchor).getHighlightColor();
            } else {
                value = editorHost.getDataModel().getStyleAttributes(anchor - 1).getHighlightColor();
            }
            if (value != null) {
                return ColorNames.colorName(value);
            } else {
                return null;
            }
        }
        return null;
    }

    public KeyStroke getDefaultKeyStroke(String id) {
        // Default key strokes come from the data model's key table.
        return editorHost.getDataModel().getDefaultKeyStroke(id);
    }

    /**
     * After the action's handler, a cancel or a running dispatch stops the operation. In the
     * source view only PASTE, COPY and CUT have a branch; PASTEPLAINTEXT and PASTEWITHFILTER do
     * nothing there.
     */
    private void clipboardAction(String actionid, ActionEvent event) throws Exception {
        //get the action
        Action action = editorHost.getDataModel().getAction(actionid);
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        if (editorHost.isDispatching()) {
            return;
        }

        if (editorHost.getTabPane().getViewMode() == SELECTED_VIEW_HTMLCODE) {
            if (actionid.equals("PASTE")) {
                editorHost.getSourcePane().paste();
            } else if (actionid.equals("COPY")) {
                editorHost.getSourcePane().copy();
            } else if (actionid.equals("CUT")) {
                editorHost.getSourcePane().cut();
            }
        } else {
            // On the canvas the three paste variants differ only in the two flags passed to paste:
            // the first is true for plain text, the second for the filtered paste.
            if ("PASTE".equals(actionid)) {
                editorHost.getDataModel().paste(
                        selectionContext.getSelectionAnchor(),
                        selectionContext.getCursor(), false, false);
            } else if ("PASTEPLAINTEXT".equals(actionid)) {
                editorHost.getDataModel().paste(
                        selectionContext.getSelectionAnchor(),
                        selectionContext.getCursor(), true, false);
            } else if ("PASTEWITHFILTER".equals(actionid)) {
                editorHost.getDataModel().paste(
                        selectionContext.getSelectionAnchor(),
                        selectionContext.getCursor(), false, true);
            } else if (selectionContext.hasSelectedRange()) {
                if ("COPY".equals(actionid)) {
                    editorHost.getDataModel().copy(
                            selectionContext.getSelectionAnchor(),
                            selectionContext.getCursor());
                } else { //CUT
                    editorHost.getDataModel().cut(
                            selectionContext.getSelectionAnchor(),
                            selectionContext.getCursor());
                }
            }
        }
    }

    /**
     * Returns true if there is something to undo
     */
    boolean canUndo() {
        // Each view keeps its own history, so the answer depends on which view is active.
        return (editorHost.getTabPane().getViewMode() != SELECTED_VIEW_HTMLCODE ?
                editorHost.getDataModel().canUndo() : editorHost.getSourcePane().canUndo());
    }

    /**
     * Returns true if there is something to redo
     */
    boolean canRedo() {
        return (editorHost.getTabPane().getViewMode() != SELECTED_VIEW_HTMLCODE ?
                editorHost.getDataModel().canRedo() : editorHost.getSourcePane().canRedo());
    }

    /**
     * Runs the UNDO or REDO action and, unless it was cancelled, steps the active view's history
     * by one.
     */
    private void undoRedo(boolean undoOp, ActionEvent event) {
        //get the Action
        Action action = null;
        if (undoOp) {
            action = editorHost.getDataModel().getAction("UNDO");
        }
        else {
            action = editorHost.getDataModel().getAction("REDO");
        }
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        if (editorHost.getTabPane().getViewMode() == SELECTED_VIEW_HTMLCODE) {
            if (undoOp) {
                editorHost.getSourcePane().undo();
            }
            else {
                editorHost.getSourcePane().redo();
            }
        } else {
            // On the canvas the availability is checked again right before stepping, so an empty
            // history is not touched.
            if (undoOp) {
                // re-check availability
                if (editorHost.getDataModel().canUndo()) {
                    editorHost.getDataModel().undo(1);
                }
            }
            else {
                // re-check availability
                if (editorHost.getDataModel().canRedo()) {
                    editorHost.getDataModel().redo(1);
                }
            }
        }
    }

    /**
     * Inserts a span with a class chosen in a dialog, or removes the span when
     * one is already selected.
     */
    private void insertSpan(ActionEvent event) {
        // Works as a toggle: inside a span the span is removed with an empty attribute string and
        // no dialog; elsewhere a dialog offers the document's style classes and the chosen class
        // becomes the new span's attribute.
        if (editorHost.isDispatching() == true) return;
        boolean isAdding = isSelected("INSERTSPAN") ? false : true;

        editorHost.setDispatching(true);
        setEditorEditable(false);

        String Gridvalue = "";
        // Only the adding path shows a dialog; the removing path keeps the empty attribute string.
        if (isAdding) {
            //For classes entry in drop down
            Hashtable spanMap = new Hashtable();
            spanMap.put("classes",
                    editorHost.getDataModel().getStyleClasses(false));
            //get the Action
            Action action = editorHost.getDataModel().getAction("INSERTSPAN");
            action.putValue("EOPDATA", spanMap);
            action.actionPerformed(event);
            Hashtable attrs = (Hashtable) action.getValue("EOPDATA");
            if (attrs == null) {
                //dialog canceled
                setEditorEditable(true);
                editorHost.setDispatching(false);
                return;
            }
            if (action.getValue("cancelaction") != null &&
                    action.getValue("cancelaction").equals(Boolean.TRUE)) {

                setEditorEditable(true);
                editorHost.setDispatching(false);

                return;
            }

            //get the attributes to be inserted
            if (((String) attrs.get("class")).length() > 0) {
                Gridvalue = "class=\"" + (String) attrs.get("class") + "\"";
            } else {
                Gridvalue = "";
            }
        }

        //Insert the markup to the view
        editorHost.getDataModel().applySpan(selectionContext.getSelectionAnchor(),
                selectionContext.getCursor(), Gridvalue, isAdding);


        setEditorEditable(true);
        editorHost.setDispatching(false);
    }

    /**
     * Inserts a custom tag chosen in a dialog.
     */
    private void insertCustomTag(ActionEvent ae) {
        // Collects the host's custom tag names and, for each, the attribute names the DTD allows,
        // and hands both to the dialog under customtags and allowedAttributes together with an
        // empty attributes table.
        editorHost.setDispatching(true);
        Vector customTags = new Vector(); //Holds the names of the custom tags
        Hashtable spanMap = new Hashtable();
        //get the CustomTag names
        if (editorHost.getCustomTagNames() != null &&
                !editorHost.getCustomTagNames().isEmpty()) {
            Enumeration tagNames = editorHost.getCustomTagNames().elements();
            if (tagNames != null) {
                while (tagNames.hasMoreElements()) {
                    customTags.addElement(tagNames.nextElement());
                }
            }
        }
        //Specific allowed Attributes for Custom Tags.
        Hashtable attrs = new Hashtable();

        for (int i = 0; i < customTags.size(); i++) {
            attrs.put(customTags.elementAt(i),
                    getTagAttributes((String) customTags.elementAt(i)));
        }

        spanMap.put("customtags", customTags);
        spanMap.put("allowedAttributes", attrs);

        spanMap.put("attributes", new Hashtable());
        //get the Action
        Action action = editorHost.getDataModel().getAction("INSERTCUSTOMTAG");
        action.putValue("EOPDATA", spanMap);
        action.actionPerformed(ae);
        // Dispatching is cleared right after the dialog, so every later return leaves it false.
        editorHost.setDispatching(false);
        spanMap = (Hashtable) action.getValue("EOPDATA");

        if (spanMap == null) {
            //dialog canceled
            setEditorEditable(true);
            editorHost.setDispatching(false);
            return;
        }

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setEditorEditable(true);
            editorHost.setDispatching(false);
            return;
        }

        try {
            spanMap.remove("allowedAttributes");

        } catch (Exception e) {
        }
        // A missing tag name is reported by printing a stack trace; no exception is thrown and
        // nothing is inserted.
        String tagName = (String) spanMap.get("tagName");
        if (null == tagName) { // test for not set
            new NullPointerException("Custom tag name is not set").printStackTrace();
            setEditorEditable(true);
            editorHost.setDispatching(false);
            return;
        }

        //Check if Custom tag is empty
        ResourceSpec xmlTag = (ResourceSpec) editorHost.getCustomTags().get(tagName);
        // tagEnd travels as the string "true" or "false"; it is "true" only when the tag is
        // configured and its spec reports isRequired.
        String tagEnd = "false";
        if (null != xmlTag && xmlTag.isRequired()) {
            tagEnd = "true";
        }

        //Get the mark up string to be inserted
        String mString = "";
        //First get the value from the Hash
        Hashtable attr = (Hashtable) spanMap.get("attributes");
        //Get all the attributes of this element
        List allowedAttr = getTagAttributes(tagName);
        //Prepare the markup
        Enumeration e = attr.keys();
        // Each entered attribute is kept only when the DTD lists it for this tag, and is quoted.
        // Example: width with value 50 gives width="50" plus a space; an unknown key is logged and
        // dropped. With no DTD loaded the allowed list is empty, so every attribute is dropped.
        // Order follows the Hashtable's enumeration, which is unspecified.
        if (e != null) {
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String elem = key + "=" + attr.get(key);
                //Check whether this attribute is allowed
                if (allowedAttr.contains(key)) {
                    mString += quoteAttribute(elem) + " ";
                } else
                    System.out.println(key +
                            " attribute is not allowed for " +
                            tagName + " element");
            }
        }

        // The tag is inserted at the toolbar's selection anchor and cursor rather than through
        // selectionContext.
        editorHost.getDataModel().insertCustomTag(
                editorHost.getToolbar().getSelectionAnchor(),
                editorHost.getToolbar().getCursor(), tagName, tagEnd,
                mString);
    }

    /**
     * Wraps the text after the first '=' in double quotes unless it already starts or ends with
     * one. Examples: a=b becomes a="b", a= becomes a="", a="b" stays as is, and text without '='
     * is returned unchanged.
     */
    private String quoteAttribute(String s) {
        int i = s.indexOf("=");
        int j = s.length();
        if (i == -1)
            return s;
        StringBuffer str = new StringBuffer();
        try {
            str.append(s.substring(0, i + 1));
            if (i == j - 1 || s.charAt(i + 1) != '"')
                str.append('"');
            str.append(s.substring(i + 1, j));
            if (s.charAt(j - 1) != '"')
                str.append('"');
        } catch (Exception _ex) {
            return s;
        }
        return str.toString();
    }

    /**
     * Open up a find dialog to perform a search.
     */
    private void find(ActionEvent event) {
        //get the Action to be performed
        Action action = editorHost.getDataModel().getAction("FIND");
        // Seeds the find dialog with the word at the start of the selection; without a range the
        // dialog opens empty.
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        String selection = null;

        if (editorHost.isDispatching() == true) return;

        editorHost.setDispatching(true);
        setEditorEditable(false);

        if (editorHost.getToolbar().hasSelectedRange()) {
            int[] capacity;
            char code = editorHost.getDataModel().getCharAt(
                    selectionContext.getSelectionAnchor());
            // When the selection starts on a space or no-break space, the word is looked up one
            // character further on.
            if (code == ' ' || code == '\u00a0') {
                capacity = editorHost.getDataModel().
                        getWordBounds(selectionContext.getSelectionAnchor() + 1, true);
            } else {
                capacity = editorHost.getDataModel().
                        getWordBounds(selectionContext.getSelectionAnchor(), true);
            }

            // The word end is clipped to the selection end, here anchor + cursor, so the seed
            // never reaches past the selection.
            if (capacity[1] > selectionContext.getSelectionAnchor() +
                    selectionContext.getCursor()) {
                capacity[1] = selectionContext.getSelectionAnchor() +
                        selectionContext.getCursor();
            }

            //If image or tab breaks an selection remove it
            for (int i = capacity[0]; i < capacity[1]; i++) {
                // An image, or the 'b' or space of a linked image, inside the bounds moves the
                // start just past it, so the seed holds only text after the last image in the
                // word.
                ElementType type = null;
                code = editorHost.getDataModel().getCharAt(i);
                type = editorHost.getDataModel().getElementType(i);
                if ((code == 'b' && type == ElementType.LINK_IMAGE) ||
                        (code == ' ' && (type == ElementType.LINK_IMAGE ||
                                type == ElementType.IMAGE))) {
                    capacity[0] = i + 1;
                }
            }

            // After clipping, this holds only when the selection ends inside or at the end of the
            // first word. Example: selection 10 with cursor 4 ends at 14; word bounds 10 to 16
            // clip to 14 and "10..14" becomes the seed, while bounds 10 to 12 leave no seed.
            if (capacity[1] >= selectionContext.getSelectionAnchor() +
                    selectionContext.getCursor()) {

                //get the text within this range
                selection = editorHost.getDataModel().getText(
                        capacity[0], capacity[1] - capacity[0]);
            }
        }

        // Without a host frame the dialog is centred on a new empty Frame.
        Frame frame = editorHost.getFrame();
        if (frame == null) {
            frame = new Frame();
        }

        Component dialog = editorHost.getDialogFactory().createFindDialog(
                selection, editorHost);
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(frame, dialog);

        dialog.setVisible(true);

        if (dialog == null) {
            return;
        }

        // For the source-pane dialogs, refreshOnFocus is switched off while the editor is
        // re-enabled and focused, then switched back on, so that focus change does not trigger a
        // refresh.
        if (dialog instanceof TextAreaFindDialog ||
                dialog instanceof FindReplaceDialog) {
            editorHost.getSourcePane().refreshOnFocus = false;
        }

        setEditorEditable(true);

        if (dialog instanceof TextAreaFindDialog ||
                dialog instanceof FindReplaceDialog) {
            editorHost.getSourcePane().refreshOnFocus = true;
        }

        editorHost.setDispatching(false);
    }

    /**
     * Toggle the unordered type of a list.
     */
    private void toggleUnorderedList(HtmlConstants.MarkerType type, String id, ActionEvent e) {
        //get the Action
        Action action = editorHost.getDataModel().getAction(id);
        // Applying a list type that is already active removes the list, as NORMAL with the DEFAULT
        // marker; otherwise list and marker are set over the selection. Example: DISCUNORDEREDLIST
        // on a disc list turns it off, on a square list changes it to disc.
        action.actionPerformed(e);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        if (editorHost.isDispatching() == true) return;
        HtmlConstants.ListStyleType listStyleType = HtmlConstants.ListStyleType.UNORDERED;
        if (isSelected(id)) {
            listStyleType = HtmlConstants.ListStyleType.NORMAL;
            type = HtmlConstants.MarkerType.DEFAULT;
        }
        editorHost.getDataModel().setList(
                selectionContext.getSelectionAnchor(),
                selectionContext.getCursor(), listStyleType, type);
    }

    /**
     * Toggle the ordered type of a list.
     */
    private void toggleOrderedList(HtmlConstants.MarkerType type, String id, ActionEvent e) {
        //get the Action
        Action action = editorHost.getDataModel().getAction(id);
        // Same toggle as for unordered lists. Because ORDEREDLIST is selected for any ordered
        // list, it removes a roman or alpha list instead of changing its marker.
        action.actionPerformed(e);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        if (editorHost.isDispatching()) return;
        HtmlConstants.ListStyleType listStyleType = HtmlConstants.ListStyleType.ORDERED;
        if (isSelected(id)) {
            listStyleType = HtmlConstants.ListStyleType.NORMAL;
            type = HtmlConstants.MarkerType.DEFAULT;
        }

        editorHost.getDataModel().setList(
                selectionContext.getSelectionAnchor(),
                selectionContext.getCursor(), listStyleType, type);
    }

    /**
     * Increase the indent of the selected blocks
     */
    private void increaseIndent(ActionEvent e) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("INCINDENT");
        // Runs the INCINDENT action, then indents the selected blocks unless the action cancelled
        // or another dispatch is in progress.
        action.actionPerformed(e);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (editorHost.isDispatching() == true) return;
        editorHost.getDataModel().increaseIndent(
                selectionContext.getSelectionAnchor(),
                selectionContext.getCursor());
    }


    // --- Decrease Indent ---

    private void decreaseIndent(ActionEvent e) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("DECINDENT");
        // Mirrors increaseIndent with DECINDENT and the model's decreaseIndent.
        action.actionPerformed(e);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {

            return;
        }

        if (editorHost.isDispatching() == true) return;
        editorHost.getDataModel().decreaseIndent(
                selectionContext.getSelectionAnchor(),
                selectionContext.getCursor());
    }

    // --- Toggle Auto Spell Check ----

    private void toggleAutoSpellCheck(ActionEvent e) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("AUTOSPELLCHECK");
        action.actionPerformed(e);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // Real-time spelling is flipped from the state isSelected reports, and the resulting flag
        // is persisted under autospellcheck.
        if (editorHost.isDispatching() == true) return;
        editorHost.getEditorBean().setRealTimeSpellingEnabled(
                !isSelected("AUTOSPELLCHECK"));

        editorHost.getProperties().setProperty("autospellcheck", new Boolean(
                editorHost.getEditorBean().getRealTimeSpellingEnabled()).toString());

        editorHost.saveUserPreferences();
    }

    /**
     * Enables (true) or disables (false) the editor view; enabling also
     * focuses the active view.
     *
     * @param flag of type boolean
     */
    private void setEditorEditable(boolean flag) {
        // Any exception is swallowed, so a failed focus request leaves the view editable but
        // unfocused.
        try {
            if (flag) {
                editorHost.getView().setEditable(true);
                editorHost.getTabPane().getActiveView().requestFocus();
            } else {
                editorHost.getView().setEditable(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Check if the dimension value is valid.
     */
    private String validateDimension(String value) throws Exception {
        // Accepts an integer, optionally followed by %, and returns the input unchanged;
        // non-numbers throw NumberFormatException and percentages above 100 throw. Examples: "80%"
        // and "300" pass, "150%" and "abc" throw.
        String result = new String(value);
        boolean hasPercentage = false;

        if (value.endsWith("%")) {
            result = new String(value.substring(0, value.lastIndexOf("%")));
            hasPercentage = true;
        }

        int dimension = Integer.parseInt(result);

        if (hasPercentage && dimension > 100) {
            throw new Exception();
        }

        return value;
    }

    /**
     * Load resources for the dialogs that are used with this class.
     */
    public Image createImage(String path) {
        // On a runtime whose java.vendor matches this name, a connect privilege is requested
        // before loading; any failure is printed and loading continues.
        if (System.getProperty("java.vendor").equalsIgnoreCase("Netscape Communications Corporation")) {
            try {
                Class.forName("netscape.security.PrivilegeManager");
                PrivilegeManager.enablePrivilege("UniversalConnect");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Image image = null;
        InputStream is = null;
        BufferedInputStream dis = null;

        // The resource is read from the classpath into one buffer sized by available(); a missing
        // or empty resource leaves image null.
        try {
            is = this.getClass().getResourceAsStream("/" + path);
            if (is != null) {
                dis = new BufferedInputStream(is);
                int fileSize = 0;
                if ((fileSize = dis.available()) > 0) {
                    byte buff[] = new byte[fileSize];
                    dis.read(buff);
                    image = Toolkit.getDefaultToolkit().createImage(buff);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed in one try, and any exception while closing is ignored.
            try {
                is.close();
                dis.close();
            } catch (Exception e) {
            }
        }

        // Falls back to a URL relative to the host's last path. openStream runs first so a missing
        // file throws and leaves image null instead of producing an empty icon.
        if (image == null) {
            try {
                new URL(editorHost.getLastPath() + path).openStream();
                image = (new ImageIcon(new URL(editorHost.getLastPath() + path))).getImage();
            } catch (Exception e) {
            }
        }

        //----- Wait for image to be fully loaded -----
        MediaTracker tracker = new MediaTracker(editorHost.getEditorBean());
        // Blocks until the image has loaded, so callers receive its real size; an interruption is
        // printed and the image returned as it is.
        tracker.addImage(image, 1);
        try {
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return image;
    }

    // Creates Init attribs collection for Table (Also used for Table Properties)
    private Hashtable[] createTableAttributes() {
        // Builds three tables: index 0 holds table attributes, 1 cell attributes, 2 row and column
        // counts plus caption. The defaults give a 2 x 2 table with border 1, padding 1, spacing
        // 2, width 100% and empty align.
        Hashtable[] Result = new Hashtable[3];

        Hashtable tableAttribs = new Hashtable();
        Hashtable cellAttribs = new Hashtable();
        Hashtable countAttribs = new Hashtable();

        Hashtable nodeInfo = editorHost.getAttributes();
        // Host attributes, when present, override the defaults; each override is skipped when
        // empty or invalid.
        boolean nodeAvailable = nodeInfo != null;

        // Set defaults
        tableAttribs.put("border", "1");
        tableAttribs.put("cellpadding", "1");
        tableAttribs.put("cellspacing", "2");
        tableAttribs.put("align", "");
        tableAttribs.put("width", "100%");
        countAttribs.put("colcount", "2");
        countAttribs.put("rowcount", "2");

        if (nodeAvailable) {
            String temp;
            String tempCmp;
            String[] attribsCmp;
            String[] attribsTab;

            //Table Align Alignment
            temp = (String) nodeInfo.get("table_align");

            if (temp != null && temp.length() != 0)
                tableAttribs.put("align", temp);

            //V Align Alignment
            temp = (String) nodeInfo.get("table_cellVAlign");
            if (temp != null && temp.length() != 0)
                cellAttribs.put("valign", temp);

            //caption
            attribsCmp = new String[]{"table_captionAlign", "table_caption"};
            // Parallel arrays map host keys to output keys by index, e.g. table_caption to
            // caption; the loops run backwards, but each key is independent, so the order has no
            // effect.
            attribsTab = new String[]{"captionalign", "caption"};

            for (int x = attribsCmp.length - 1; x >= 0; x--) {
                tempCmp = (String) nodeInfo.get(attribsCmp[x]);
                if (tempCmp != null && tempCmp.length() != 0)
                    countAttribs.put(attribsTab[x], tempCmp);
            }

            //Rows and cols (keep the default if the entry is not valid)
            attribsCmp = new String[]{"table_numrows", "table_numcols"};
            attribsTab = new String[]{"rowcount", "colcount"};

            // A non-numeric count keeps the default 2. Example: table_numrows "abc" leaves
            // rowcount "2", while "5" sets it to "5".
            for (int x = attribsCmp.length - 1; x >= 0; x--) {
                tempCmp = (String) nodeInfo.get(attribsCmp[x]);
                if (tempCmp != null && tempCmp.length() != 0) {
                    try {
                        Integer.parseInt(tempCmp);
                        countAttribs.put(attribsTab[x], tempCmp);
                    } catch (Exception ex) {
                    }
                }
            }

            // Background Colour (only set if the entry is a valid colour)
            temp = (String) nodeInfo.get("table_bgcolor");
            // Only colours that Color.decode accepts are kept: "#ff0000" is stored, a name such as
            // "red" fails to decode and is dropped.
            if (temp != null && temp.length() != 0) {
                try {
                    Color.decode(temp);
                    tableAttribs.put("bgcolor", temp);
                } catch (Exception ex) {
                }
            }

            // Border Width, Padding and Spacing (keep the default if the entry is not a number)
            attribsCmp = new String[]{
                    "table_borderwidth", "table_cellPadding", "table_cellSpacing"};
            attribsTab = new String[]{
                    "border", "cellpadding", "cellspacing"};
            // Border, padding and spacing must parse as integers; otherwise the defaults stay.
            for (int x = attribsCmp.length - 1; x >= 0; x--) {
                tempCmp = (String) nodeInfo.get(attribsCmp[x]);
                if (tempCmp != null && tempCmp.length() != 0) {
                    try {
                        Integer.parseInt(tempCmp);
                        tableAttribs.put(attribsTab[x], tempCmp);
                    } catch (Exception ex) {
                    }
                }
            }

            // Overall Width
            temp = (String) nodeInfo.get("table_overallwidth");
            // The overall width goes through validateDimension: "80%" and "500" are kept, "120%"
            // is rejected and the width stays 100%.
            if (temp != null && temp.length() != 0) {
                try {
                    tableAttribs.put("width", validateDimension(temp));
                } catch (Exception ex) {
                }
            }

            // Row Height and Column Width
            attribsCmp = new String[]{"table_rowheight", "table_colwidth"};
            attribsTab = new String[]{"height", "width"};
            // Row height and column width go to the cell table as height and width, with the same
            // dimension rules as the overall width.
            for (int x = attribsCmp.length - 1; x >= 0; x--) {
                tempCmp = (String) nodeInfo.get(attribsCmp[x]);
                if (tempCmp != null && tempCmp.length() != 0) {
                    try {
                        cellAttribs.put(attribsTab[x], validateDimension(tempCmp));
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // set result
        Result[0] = tableAttribs;
        Result[1] = cellAttribs;
        Result[2] = countAttribs;

        return Result;
    }

    /**
     * Inserts a table with the default attributes.
     */
    private void insertTable(ActionEvent ae) {
        // Inserts a table without a dialog, using the defaults merged with the host's attributes;
        // counts are stored as strings and parsed here.
        editorHost.setDispatching(true);
        Action action = editorHost.getDataModel().getAction("INSERTTABLE");
        action.actionPerformed(ae);
        editorHost.setDispatching(false);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        try {
            Hashtable[] attr = createTableAttributes();
            Hashtable tableAttribs = attr[0];
            Hashtable cellAttribs = attr[1];
            Hashtable countAttribs = attr[2];

            int cols = Integer.parseInt((String) countAttribs.get("colcount"));
            int rows = Integer.parseInt((String) countAttribs.get("rowcount"));
            String caption = (String) countAttribs.get("caption");
            String captionalign = (String) countAttribs.get("captionalign");

            editorHost.getDataModel().insertTable(selectionContext.getSelectionAnchor(),
                    selectionContext.getCursor(),
                    tableAttribs, cellAttribs, rows, cols, caption,
                    captionalign);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a table configured in a dialog.
     */
    private void insertTableDialog(ActionEvent ae) {
        // Starts from the same attributes as insertTable, adds the DTD's allowed table, td and th
        // attributes, and lets the dialog edit everything in one map under its own keys.
        editorHost.setDispatching(true);
        try {
            // setup input attribs (default, plus parent-values)
            Hashtable[] attr = createTableAttributes();
            Hashtable countAttribs = attr[2];
            Hashtable tableAttribs = attr[0];
            Hashtable cellAttribs = attr[1];

            // setup count-attribs
            countAttribs.put("tableattributes", tableAttribs);
            countAttribs.put("tableAllowedAttributes", getTagAttributes("table"));
            countAttribs.put("cellattributes", cellAttribs);
            Hashtable tempHash = new Hashtable();
            tempHash.put("td", getTagAttributes("td"));
            tempHash.put("th", getTagAttributes("th"));
            countAttribs.put("cellAllowedAttributes", tempHash);

            //get the Action
            Action action = editorHost.getDataModel().getAction(
                    "INSERTTABLEDIALOG");
            action.putValue("EOPDATA", countAttribs);
            action.actionPerformed(ae);
            // Dispatching is cleared right after the dialog, so the early returns below leave it
            // false.
            editorHost.setDispatching(false);
            countAttribs = (Hashtable) action.
                    getValue("EOPDATA");

            if (countAttribs == null) {
                //dialog canceled
                return;
            }

            if (action.getValue("cancelaction") != null &&
                    action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return;
            }
            // The dialog returns the edited tables under the keys they were sent with, plus
            // caption, caption alignment and both counts as strings.
            tableAttribs = (Hashtable) countAttribs.
                    get("tableattributes");
            cellAttribs = (Hashtable) countAttribs.get("cellattributes");

            String caption = (String) countAttribs.get("caption");
            String captionalign = (String) countAttribs.get("captionalign");
            int cols = Integer.parseInt((String) countAttribs.get("colcount"));
            int rows = Integer.parseInt((String) countAttribs.get("rowcount"));
            //Check if all required information is set
            if (countAttribs.get("colcount") == null ||
                    countAttribs.get("rowcount") == null) {
                new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
                return;
            }

            try {
                cols = Integer.parseInt((String) countAttribs.get("colcount"));
                rows = Integer.parseInt((String) countAttribs.get("rowcount"));
            } catch (Exception e) {
            }

            // add user entered Values to Result
            editorHost.getDataModel().insertTable(selectionContext.getSelectionAnchor(),
                    selectionContext.getCursor(),
                    tableAttribs, cellAttribs, rows, cols, caption,
                    captionalign);
        } catch (Exception ex) {
            // Any failure, such as a missing or non-numeric count, is printed and dispatching
            // cleared.
            ex.printStackTrace();
            editorHost.setDispatching(false);
        }
    }

    /**
     * Inserts a row before or after the current one.
     */
    private void insertRow(ActionEvent ae) {
        // dialogmode 1 is sent for rows and 2 for columns; the row/column dialog serves both ids,
        // and its answer comes back under insertrowcol.
        editorHost.setDispatching(true);
        Hashtable rowMap = new Hashtable();
        rowMap.put("dialogmode", new Integer(1));

        Action action = editorHost.getDataModel().getAction("INSERTROW");
        //For executing the dialog
        action.putValue("EOPDATA", rowMap);
        action.actionPerformed(ae);
        editorHost.setDispatching(false);
        rowMap = (Hashtable) action.getValue("EOPDATA");
        boolean before;

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {

            return;
        }
        // A null map, from a cancelled or missing dialog, inserts nothing.
        if (rowMap != null) {
            before = ((Integer) rowMap.
                    get("insertrowcol")).intValue() == 2; // 2: above or left of the selection

            try {
                editorHost.getDataModel().insertRow(
                        selectionContext.getSelectionAnchor(), before);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a column before or after the current one.
     */
    private void insertColumn(ActionEvent ae) {
        editorHost.setDispatching(true);
        Hashtable colMap = new Hashtable();
        // Mirrors insertRow with dialogmode 2 and the model's insertColumn.
        colMap.put("dialogmode", new Integer(2));
        Action action = editorHost.getDataModel().getAction("INSERTCOLUMN");
        action.putValue("EOPDATA", colMap);
        action.actionPerformed(ae);
        editorHost.setDispatching(false);
        colMap = (Hashtable) action.getValue("EOPDATA");
        boolean before;

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {

            return;
        }
        if (colMap != null) {
            before = ((Integer) colMap.
                    get("insertrowcol")).intValue() == 2;
            try {
                editorHost.getDataModel().insertColumn(
                        selectionContext.getSelectionAnchor(), before);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Select the entire content of the HTML Editor.
     */
    private void selectAll(ActionEvent e) {
        Action action = editorHost.getDataModel().getAction("SELECTALL");
        action.actionPerformed(e);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // Selects all text of whichever view is active.
        if (editorHost.getTabPane().getViewMode() == SELECTED_VIEW_HTMLCODE) {
            editorHost.getSourcePane().selectAll();
        } else {
            editorHost.getDataModel().selectAll();
        }
    }

    /**
     * Displays the context menu.
     */
    private void showContextMenu(ActionEvent e) {
        Action action = editorHost.getDataModel().getAction("CONTEXTMENU");
        action.actionPerformed(e);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // The popup appears at the caret location, and only when the menu's showMenu check agrees;
        // the model's menu must be an EditorPopupMenu.
        Point position = editorHost.getDataModel().getCaretLocation();
        EditorPopupMenu menu = (EditorPopupMenu) editorHost.getDataModel().getContextMenu();
        if (menu != null && menu.showMenu(editorHost.getHost(), position.x, true))
            menu.show(editorHost.getView(), position.x, position.y);
    }

    /**
     * Apply alignment to the current selection.
     */
    private void applyAlignment(String id, ActionEvent event) {
        // Clicking the active alignment clears it to NONE; any other click sets the chosen one.
        // Example: ALIGNCENTER on centred text sets NONE, on left-aligned text sets CENTER.
        Action action = editorHost.getDataModel().getAction(id);
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        HtmlConstants.TextAlignment alignment = HtmlConstants.TextAlignment.NONE;

        if (isSelected(id) == false) {
            if (id.equals("ALIGNLEFT")) {
                alignment = HtmlConstants.TextAlignment.LEFT;
            } else if (id.equals("ALIGNCENTER")) {
                alignment = HtmlConstants.TextAlignment.CENTER;
            } else if (id.equals("ALIGNRIGHT")) {
                alignment = HtmlConstants.TextAlignment.RIGHT;
            } else if (id.equals("ALIGNJUSTIFY")) {
                alignment = HtmlConstants.TextAlignment.JUSTIFY;
            }
        }
        editorHost.getDataModel().setAlignment(
                selectionContext.getSelectionAnchor(),
                selectionContext.getCursor(), alignment);
    }

    /**
     * Apply font family, font size, paragraph style or stylesheet class to the current position.
     */
    private void applyFontOrStyle(String id, String familyName, ActionEvent event) {
        String cmd;
        // get updated ToolBar view
        this.selectionContext = editorHost.getDataModel().getViewState();

        // The style at the anchor is changed and passed along with the font command, which
        // receives the raw value as well.
        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(selectionContext.getAnchor());

        if (id.equals("FONTTYPE")) {
            cmd = "CmdFontSelect";

            // A null family or "[Default]", in any case, clears the font name.
            if (familyName != null &&
                    !familyName.equalsIgnoreCase("[Default]")) {
                attribs.setName(familyName);
            } else {
                attribs.setName((String) null);
            }

            editorHost.getDataModel().applyFontCommand(cmd, familyName, attribs);
        } else if (id.equals("FONTSIZE")) {
            cmd = "CmdFontSize";

            // A value that is not an integer, null included, sets size 0.
            try {
                attribs.setSize((new Integer(familyName)).intValue());
            } catch (NumberFormatException nfe) {
                attribs.setSize(0); // default
            }
            editorHost.getDataModel().applyFontCommand(cmd, familyName, attribs);
        } else if (id.equals("PARAGRAPHSTYLE")) {
            // parseParagraphStyle returns null for names it does not know, and that null is passed
            // on to setBlockStyle.
            HtmlConstants.BlockStyle blockStyle = parseParagraphStyle(familyName);
            editorHost.getDataModel().setBlockStyle(
                    selectionContext.getSelectionAnchor(),
                    selectionContext.getCursor(), blockStyle);
        } else if (id.equals("STYLESHEET")) {
            if (familyName != null) {
                // Everything up to the first dot is removed: ".note" and "p.intro" become "note"
                // and "intro", and a name without a dot stays whole.
                familyName = familyName.substring(
                        familyName.indexOf(".") + 1); // remove the selector prefix up to the first "."
            }
            editorHost.getDataModel().applyStyleClass(
                    selectionContext.getSelectionAnchor(),
                    selectionContext.getCursor(), familyName);
        }
    }

    /**
     * Matches names case-insensitively, so "h1" and "H1" both give HEADING_1; any other name, e.g.
     * "P", yields null.
     */
    private HtmlConstants.BlockStyle parseParagraphStyle(String name) {
        HtmlConstants.BlockStyle blockstyle = null;
        if (name.equalsIgnoreCase("H1"))
            blockstyle = HtmlConstants.BlockStyle.HEADING_1;
        else if (name.equalsIgnoreCase("H2"))
            blockstyle = HtmlConstants.BlockStyle.HEADING_2;
        else if (name.equalsIgnoreCase("H3"))
            blockstyle = HtmlConstants.BlockStyle.HEADING_3;
        else if (name.equalsIgnoreCase("H4"))
            blockstyle = HtmlConstants.BlockStyle.HEADING_4;
        else if (name.equalsIgnoreCase("H5"))
            blockstyle = HtmlConstants.BlockStyle.HEADING_5;
        else if (name.equalsIgnoreCase("H6"))
            blockstyle = HtmlConstants.BlockStyle.HEADING_6;
        else if (name.equalsIgnoreCase("DIV"))
            blockstyle = HtmlConstants.BlockStyle.DIV;
        else if (name.equalsIgnoreCase("NONE"))
            blockstyle = HtmlConstants.BlockStyle.NONE;
        else if (name.equalsIgnoreCase("PRE"))
            blockstyle = HtmlConstants.BlockStyle.PREFORMATTED;
        else if (name.equalsIgnoreCase("STANDARD"))
            blockstyle = HtmlConstants.BlockStyle.STANDARD;
        return blockstyle;
    }

    /**
     * Open up a link dialog to insert a link at the current position, or edit
     * an existing hyperlink.
     */
    private void insertLink(ActionEvent event) {
        editorHost.setDispatching(true);
        ElementType nodeType = editorHost.getDataModel().getElementType(selectionContext.getSelectionAnchor());
        if (nodeType == ElementType.LINK_TEXT || nodeType == ElementType.LINK_IMAGE) {
            Action action = editorHost.getDataModel().getAction("LINKPROPERTIES");
            Hashtable linkMap = new Hashtable();
            linkMap.put("edit", "true");
            linkMap.put("bookmarks", editorHost.getDataModel().getBookmarks());
            linkMap.put("allowedAttributes", getTagAttributes("a"));
            linkMap.put("attributes", editorHost.getDataModel().getLinkAttributes(selectionContext.getSelectionAnchor()));
            action.putValue("EOPDATA", linkMap);
            action.actionPerformed(event);
            editorHost.setDispatching(false);

            Hashtable attrs = (Hashtable) action.getValue("EOPDATA");
            if (attrs == null) {
                //dialog canceled
                return;
            }

            if (action.getValue("cancelaction") != null &&
                    action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return;
            }

            // A result without an attributes table leaves the link unchanged.
            if (attrs.get("attributes") == null) {
                return;
            } else {
                Hashtable userAtts = (Hashtable) attrs.get("attributes");
                try {
                    attrs.remove("allowedAttributes");
                } catch (Exception e) {
                }
                editorHost.getDataModel().setLinkAttributes(selectionContext.getSelectionAnchor(), userAtts);
            }
        } else {
            Action action = editorHost.getDataModel().getAction("LINK");
            try {
                Hashtable linkMap = new Hashtable();
                linkMap.put("bookmarks", editorHost.getDataModel().getBookmarks());
                linkMap.put("allowedAttributes", getTagAttributes("a"));
                Hashtable attrs = new Hashtable();
                attrs.put(HtmlConstants.HtmlAttribute.HREF, "http://");
                linkMap.put("attributes", attrs);

                action.putValue("EOPDATA", linkMap);
                action.actionPerformed(event);
                editorHost.setDispatching(false);

                linkMap = (Hashtable) action.getValue("EOPDATA");

                if (linkMap == null) {
                    return;
                }

                if (action.getValue("cancelaction") != null &&
                        action.getValue("cancelaction").equals(Boolean.TRUE)) {
                    return;
                }

                // As in the edit branch, a result without attributes inserts nothing.
                if (linkMap.get("attributes") == null) {
                    return;
                } else {
                    Hashtable result = (Hashtable) linkMap.get("attributes");
                    try {
                        linkMap.remove("allowedAttributes");
                    } catch (Exception e) {
                    }
                    editorHost.getDataModel().insertLink(
                            selectionContext.getSelectionAnchor(),
                            selectionContext.getCursor(), result);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Clears dispatching once more for the paths that reach the end; the early returns above
        // cleared it right after the dialog.
        editorHost.setDispatching(false);
    }

    /**
     * Open up a bookmark dialog to insert a bookmark at the current position, or edit
     * an existing bookmark.
     */
    private void insertBookmark(ActionEvent event) {
        // Mirrors insertLink: on a link the bookmark properties are edited, elsewhere a new
        // bookmark is inserted from an empty attribute table.
        editorHost.setDispatching(true);
        ElementType nodeType = editorHost.getDataModel().getElementType(selectionContext.getSelectionAnchor());
        if (nodeType == ElementType.LINK_TEXT || nodeType == ElementType.LINK_IMAGE) {
            Action action = editorHost.getDataModel().getAction("BOOKMARKPROPERTIES");
            Hashtable linkMap = new Hashtable();
            linkMap.put("edit", "true");
            linkMap.put("bookmarks", editorHost.getDataModel().getBookmarks());
            linkMap.put("allowedAttributes", getTagAttributes("a"));
            linkMap.put("attributes", editorHost.getDataModel().getBookmarkAttributes(selectionContext.getSelectionAnchor()));
            action.putValue("EOPDATA", linkMap);
            action.actionPerformed(event);
            editorHost.setDispatching(false);

            linkMap = (Hashtable) action.getValue("EOPDATA");
            if (linkMap == null) { //dialog canceled
                return;
            }
            if (action.getValue("cancelaction") != null &&
                    action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return;
            }
            try {
                linkMap.remove("allowedAttributes");
            } catch (Exception e) {
            }
            // Unlike insertLink, a missing attributes table is passed on as null.
            Hashtable result = (Hashtable) linkMap.get("attributes");
            editorHost.getDataModel().setBookmarkAttributes(
                    selectionContext.getSelectionAnchor(), result);

        } else {
            Action action = editorHost.getDataModel().getAction("BOOKMARK");
            Hashtable linkMap = new Hashtable();
            linkMap.put("bookmarks", editorHost.getDataModel().getBookmarks());
            linkMap.put("allowedAttributes", getTagAttributes("a"));
            linkMap.put("attributes", new Hashtable());
            action.putValue("EOPDATA", linkMap);
            action.actionPerformed(event);
            editorHost.setDispatching(false);

            linkMap = (Hashtable) action.getValue("EOPDATA");
            if (linkMap == null) { //dialog canceled
                return;
            }
            if (action.getValue("cancelaction") != null &&
                    action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return;
            }
            try {
                linkMap.remove("allowedAttributes");
            } catch (Exception e) {
            }
            Hashtable result = (Hashtable) linkMap.get("attributes");
            editorHost.getDataModel().insertBookmark(
                    selectionContext.getSelectionAnchor(),
                    selectionContext.getCursor(), result);
        }
        editorHost.setDispatching(false);
    }

    /**
     * Open up case options to change the case for the currently selected text
     */
    private void changeCase(ActionEvent e) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("CHANGECASE");
        // The dialog returns the chosen mode under "mode"; without one, -1 is passed to
        // changeCase.
        Hashtable changeCase = new Hashtable();
        action.putValue("EOPDATA", changeCase);
        action.actionPerformed(e);

        changeCase = (Hashtable) action.getValue("EOPDATA");

        if (changeCase == null) { //dialog canceled
            return;
        }

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        int mode = -1;
        if (changeCase.get("mode") != null) {
            mode = (
                    (Integer) changeCase.get("mode")).intValue();
        }

        editorHost.getDataModel().changeCase(
                selectionContext.getSelectionAnchor(),
                selectionContext.getCursor(), mode);
    }

    /**
     * Let the user save current file using the dialog
     */
    private void saveAs(ActionEvent e) {
        editorHost.setDispatching(true);
        editorHost.getDataModel().getAction("SAVEAS");

        // The chooser starts in the location recorded under the saveas preference, when one
        // exists.
        JFileChooser dialog = editorHost.getImportDialog();
        if (editorHost.getProperties().getProperty("saveas") != null) {
            dialog.setCurrentDirectory(new File(
                    editorHost.getProperties().getProperty("saveas")));
        }
        if (JFileChooser.APPROVE_OPTION ==
                dialog.showSaveDialog(editorHost.getEditorBean())) {
            try {
                // The selected filter adds its extension when the name lacks it: "report" with the
                // XML filter becomes report.xml, "notes" with the HTML filter notes.htm, and a
                // name ending .html is kept.
                File ffile = dialog.getSelectedFile();
                File fFinal;

                // append the extension of the selected file filter
                if (!ffile.getName().endsWith(".xml") &&
                        dialog.getFileFilter() instanceof XmlFileFilter)
                    fFinal = new File(ffile.getAbsolutePath() + ".xml");
                else if ((!ffile.getName().endsWith(".xhtml") &&
                        dialog.getFileFilter() instanceof XhtmlFileFilter))
                    fFinal = new File(ffile.getAbsolutePath() + ".xhtml");
                else if ((!ffile.getName().endsWith(".htm") &&
                        !ffile.getName().endsWith(".html") &&
                        dialog.getFileFilter() instanceof HtmlFileFilter))
                    fFinal = new File(ffile.getAbsolutePath() + ".htm");
                else
                    fFinal = ffile;
                // The file is written when it does not exist or the user answers Yes to
                // overwriting; answering No only records the path and returns. FileWriter uses the
                // platform default encoding.
                if (!(fFinal.exists() == true &&
                        JOptionPane.showConfirmDialog(editorHost.
                        getEditorBean(),
                        fFinal.getAbsolutePath() + " " +
                        editorHost.getLang().getString("SAVE_CONFIRM1") +
                        "\n" + editorHost.getLang().getString("SAVE_CONFIRM2"),
                        editorHost.getLang().getString("SAVE_CONFIRM_TTL"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) !=
                        JOptionPane.YES_OPTION)) {

                    FileWriter fileW = new FileWriter(fFinal);
                    fileW.write(this.editorHost.getEditorBean().
                            getHTMLData());
                    fileW.close();
                } else {
                    try {
                        editorHost.getProperties().setProperty(
                                "saveas", fFinal.toString());
                        editorHost.saveUserPreferences();
                    } catch (Exception ex) {
                    }
                    return;
                }

                // The saved path becomes the next starting location; preference errors are
                // ignored.
                try {
                    editorHost.getProperties().setProperty(
                            "saveas", fFinal.toString());
                    editorHost.saveUserPreferences();
                } catch (Exception ex) {
                }

            } catch (Exception f) {
                f.printStackTrace();
            }
        }
        editorHost.setDispatching(false);
    }


    /**
     * Opens an url chosen in a dialog
     */
    private void openUrl(String value, ActionEvent event) throws Exception {
        if (!editorHost.getDataModel().canLoad()) {
            return;
        }

        editorHost.setDispatching(true);

        Hashtable urlMap = new Hashtable();
        urlMap.put("url", "http://");

        //get the Action
        Action action = editorHost.getDataModel().getAction(value);
        action.putValue("EOPDATA", urlMap); //For Url value
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        urlMap = (Hashtable) action.getValue("EOPDATA");

        if (urlMap == null) {//dialog canceled
            return;
        }

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        //get the URL value to be loaded
        String path = (String) urlMap.get("url");
        // A missing url is reported by printing a stack trace; nothing is loaded.
        if (path == null) { // test for null for required attributes not set
            new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
            return;
        }
        path = path.trim();

        try {
            // The canvas reads the URL with the host's encoding and loads the result into the
            // model; the source view loads the path into the text area. The view becomes editable
            // again after success or failure, and failures are rethrown to doAction, which prints
            // them.
            if (editorHost.getTabPane().getViewMode() == SELECTED_VIEW_WYSIWYG) {
                loadContent(path,
                        editorHost.getDataModel().readUrl(path,
                                editorHost.getEncoding()));
            } else if (editorHost.getTabPane().getViewMode() == SELECTED_VIEW_HTMLCODE) {
                editorHost.getSourcePane().loadSource(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            editorHost.getView().setEditable(true);
            throw e;
        }
        editorHost.getView().setEditable(true);
    }

    /**
     * Choose a file using the dialog.
     */
    Hashtable chooseFileToOpen() {
        // Returns a map with the chosen file's URL under "url", or null when the dialog is
        // cancelled or the conversion fails; the chosen path is stored as openfile for the next
        // dialog.
        JFileChooser dialog = editorHost.getOpenDialog();
        if (editorHost.getProperties().getProperty("openfile") != null) {
            dialog.setCurrentDirectory(new File(
                    editorHost.getProperties().getProperty("openfile")));
        }
        if (JFileChooser.APPROVE_OPTION ==
                dialog.showOpenDialog(editorHost.getEditorBean())) {
            try {
                editorHost.getProperties().setProperty(
                        "openfile", dialog.getSelectedFile().toString());
                editorHost.saveUserPreferences();
            } catch (Exception ex) {
            }
            try {
                Hashtable urlMap = new Hashtable();
                urlMap.put("url", dialog.getSelectedFile().toURL().
                        toString());
                return urlMap;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Load content to be displayed in the editor
     */
    private void loadContent(String description, String content) {
        // Nothing happens when both values are null.
        if (null == description && null == content) {
            return;
        }

        // Content is passed through the model's filter when the host reports changes of its own.
        if (editorHost.hasHostChanges()) {
            content = editorHost.getDataModel().filterContent(content);
        }

        String sourceContent = content;
        // With confirmation skipped the document is always cleared first, so this block always
        // runs.
        if (checkSaveChanges(true)) {
            try {
                // With the clean-up mode "always", content is validated and the unconditional
                // throw sends it through repair below; in other modes setContent is tried first
                // and repair runs only if it fails.
                if (editorHost.getCleanUpService() != null &&
                        editorHost.getCleanUpService().getLoadCleanUpMode().equals("always")) {
                    editorHost.getCleanUpService().validate(content);
                    throw new Exception();
                }
                editorHost.getDataModel().setContent(description, content,
                        false, true);
            } catch (Exception ee) {
                // repair receives the failure message; a null result loads an empty document. If
                // repair fails too, including when there is no clean-up service, the canvas is
                // disabled, the unrepaired content goes to the source view and an error dialog
                // shows the message.
                try {
                    String sourceMsg = editorHost.getCleanUpService().
                            repair(content, ee.getMessage());
                    if (sourceMsg == null) {
                        sourceMsg = "";
                    }
                    editorHost.getDataModel().setContent(description, sourceMsg,
                            false, true);
                } catch (Exception fe) {
                    editorHost.getView().setWysiwygEnabled(false);
                    setSourceContent(description, sourceContent);
                    editorHost.getDialogFactory().showErrorDialog(editorHost, fe.
                            getMessage());
                    editorHost.getView().setEditable(true);
                    return;
                }
            }
        }
    }

    /**
     * Shows the content in the source pane, switching views first; it does nothing without a
     * loaded document, and errors are ignored.
     */
    private void setSourceContent(String description, String content) {
        try {
            if (editorHost.isDocumentLoaded()) {
                editorHost.getTabPane().selectView(SELECTED_VIEW_HTMLCODE);
                ((SourcePane) editorHost.getTabPane().getActiveView()).
                        setSourceText(description,
                                content);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserts an image configured in a dialog.
     */
    private void insertImage(ActionEvent ae) throws Exception {
        // Opens the image dialog with the DTD's img attributes. Empty width and height become -1
        // and empty border 0; non-numeric values throw, and the exception is printed and rethrown.
        editorHost.setDispatching(true);

        try {
            Hashtable imageMap = new Hashtable();
            imageMap.put("allowedAttributes", getTagAttributes("img"));
            imageMap.put("attributes", new Hashtable());
            //get the Action

            Action action = editorHost.getDataModel().getAction("IMAGE");
            action.putValue("EOPDATA", imageMap);
            action.actionPerformed(ae);
            editorHost.setDispatching(false);
            imageMap = (Hashtable) action.getValue("EOPDATA");
            if (imageMap == null) { //dialog canceled
                return;
            }

            if (action.getValue("cancelaction") != null &&
                    action.getValue("cancelaction").equals(Boolean.TRUE)) {
                return;
            }
            try {
                imageMap.remove("allowedAttributes");
            } catch (Exception ee) {
            }
            if (imageMap.get("attributes") == null) {
                return;
            }

            Hashtable result = (Hashtable) imageMap.get("attributes");
            String temp = (String) result.get(HtmlConstants.HtmlAttribute.WIDTH);
            int width = -1;
            if (temp != null && temp.length() != 0) {
                width = Integer.parseInt(temp);
            }
            temp = (String) result.get(HtmlConstants.HtmlAttribute.HEIGHT);
            int height = -1;
            if (temp != null && temp.length() != 0) {
                height = Integer.parseInt(temp);
            }
            temp = (String) result.get(HtmlConstants.HtmlAttribute.BORDER);
            int border = 0;
            if (temp != null && temp.length() != 0) {
                border = Integer.parseInt(temp);
            }

            //Check if the required source and alternate values are set
            String src = (String) result.get(HtmlConstants.HtmlAttribute.SRC);
            String alt = (String) result.get(HtmlConstants.HtmlAttribute.ALT);
            // src and alt must both be present, or a stack trace is printed; an empty src inserts
            // nothing. Example: src "a.gif", alt "", width "120" inserts a 120 x -1 image with
            // border 0.
            if (src != null && alt != null) {
                if (src.length() != 0) {
                    editorHost.getDataModel().insertImage(
                            selectionContext.getSelectionAnchor(),
                            selectionContext.getCursor(), src,
                            width, height, alt, border, result);
                }
            } else {
                new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        editorHost.setDispatching(false);
    }

    /**
     * Toggles bold on the current selection.
     */
    private void toggleBold(ActionEvent event) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("BOLD");
        // Runs the BOLD action, then flips bold relative to what isSelected reports, unless the
        // action cancelled or another dispatch runs.
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // The style is read at the anchor before the dispatch check, changed to the new state and
        // sent with the CmdFontBold command.
        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(selectionContext.getAnchor());
        if (editorHost.isDispatching() == true) return;
        boolean selected = isSelected("BOLD");

        attribs.setBold(!selected);
        editorHost.getDataModel().applyToggleCommand("CmdFontBold", !selected, attribs);
    }

    /**
     * Toggles italic on the current selection.
     */
    private void toggleItalic(ActionEvent event) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("ITALIC");
        // Same flow as toggleBold with italic and CmdFontItalic.
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(
                selectionContext.getAnchor());
        if (editorHost.isDispatching() == true) return;
        boolean selected = isSelected("ITALIC");
        attribs.setItalic(!selected);
        editorHost.getDataModel().applyToggleCommand("CmdFontItalic", !selected,
                attribs);
    }

    /**
     * Toggles underline on the current selection.
     */
    private void toggleUnderline(ActionEvent event) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("UNDERLINE");
        // Same flow as toggleBold with underline and CmdFontUnderline.
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(
                selectionContext.getAnchor());
        if (editorHost.isDispatching() == true) return;
        boolean selected = isSelected("UNDERLINE");
        attribs.setUnderline(!selected);
        editorHost.getDataModel().applyToggleCommand("CmdFontUnderline",
                !selected, attribs);
    }

    /**
     * Strikethrough toggle
     */
    private void toggleStrikethrough(ActionEvent event) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("STRIKETHROUGH");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(
                selectionContext.getAnchor());
        if (editorHost.isDispatching() == true) return;
        // isSelected is asked twice, before and after changing the local attributes; nothing in
        // between changes the document, so both calls agree.
        attribs.setStrike(!isSelected("STRIKETHROUGH"));
        editorHost.getDataModel().applyToggleCommand("CmdFontStrikeThrough",
                !isSelected("STRIKETHROUGH"), attribs);
    }

    /**
     * Subscript toggle
     */
    private void toggleSubscript(ActionEvent event) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("SUBSCRIPT");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(
                selectionContext.getAnchor());
        if (editorHost.isDispatching() == true) return;
        // Subscript and superscript exclude each other: switching subscript either way clears
        // superscript in the attributes sent along.
        attribs.setSubscript(!isSelected("SUBSCRIPT"));
        attribs.setSuperscript(false);
        editorHost.getDataModel().applyToggleCommand("CmdFontSubScript",
                !isSelected("SUBSCRIPT"), attribs);
    }

    /**
     * Superscript toggle
     */
    private void toggleSuperscript(ActionEvent event) {
        //get the Action
        Action action = editorHost.getDataModel().getAction("SUPERSCRIPT");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(
                selectionContext.getAnchor());
        if (editorHost.isDispatching() == true) return;
        // The mirror of toggleSubscript: superscript is flipped and subscript cleared.
        attribs.setSuperscript(!isSelected("SUPERSCRIPT"));
        attribs.setSubscript(false);
        editorHost.getDataModel().applyToggleCommand("CmdFontSuperScript",
                !isSelected("SUPERSCRIPT"), attribs);
    }

    private void gotoNextBookmark(ActionEvent event) {
        Action action = editorHost.getDataModel().getAction("GOTONEXTBOOKMARK");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (editorHost.isDispatching()) return;

        // Wrapping comes from the host; the second argument of gotoBookmark is false here and true
        // when going backwards. When no bookmark is reached, the message shown depends on whether
        // wrapping was on.
        boolean wrap = editorHost.isBookmarkWrapForward();
        if (!editorHost.getDataModel().gotoBookmark(wrap, false)) {
            if (wrap) {
                JOptionPane.showMessageDialog(editorHost.getFrame(),
                        editorHost.getLang().getString("NEXTBOOKMARKNOTEXIST"),
                        editorHost.getLang().getString("NEXTBOOKMARKNOTEXIST_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(editorHost.getFrame(),
                        editorHost.getLang().getString("NEXTBOOKMARKREACHEND"),
                        editorHost.getLang().getString("NEXTBOOKMARKREACHEND_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    private void gotoPreviousBookmark(ActionEvent event) {
        Action action = editorHost.getDataModel().getAction("GOTOPREVIOUSBOOKMARK");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (editorHost.isDispatching()) return;

        // Backward search uses its own wrap setting and its own message keys.
        boolean wrap = editorHost.isBookmarkWrapBackward();
        if (!editorHost.getDataModel().gotoBookmark(wrap, true)) {
            if (wrap) {
                JOptionPane.showMessageDialog(editorHost.getFrame(),
                        editorHost.getLang().getString("PREVIOUSBOOKMARKNOTEXIST"),
                        editorHost.getLang().getString("PREVIOUSBOOKMARKNOTEXIST_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(editorHost.getFrame(),
                        editorHost.getLang().getString("PREVIOUSBOOKMARKREACHEDGE"),
                        editorHost.getLang().getString("PREVIOUSBOOKMARKREACHEDGE_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Replaces the content of the active view with the default document.
     */
    private void newDocument(ActionEvent event) {
        // On the canvas resetDocument asks for confirmation and loads the default content. In the
        // source view the same confirmation guards putting the default content into the text area
        // and clearing both modified flags.
        Action action = editorHost.getDataModel().getAction("NEW");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (editorHost.isDispatching()) return;

        editorHost.setDispatching(true);
        HostComponent views = editorHost.getTabPane();
        SourcePane sourcePane = editorHost.getSourcePane();
        if (views.getViewMode() == SELECTED_VIEW_WYSIWYG) {
            resetDocument(false, true);
        } else if (views.getViewMode() == SELECTED_VIEW_HTMLCODE) {
            PropertyStore confirmDialog = editorHost.getDialogFactory().createSaveChangesDialog();
            boolean proceed = true;
            // Without save confirmation enabled the dialog is created but not consulted, and the
            // reset proceeds.
            if (editorHost.isSaveConfirmationEnabled()) {
                proceed = confirmDialog.isReady();
            }
            if (proceed) {
                sourcePane.setSource("", editorHost.getDataModel().getDefaultContent());
                sourcePane.setModified(false);
                editorHost.getDataModel().setModified(false);
            }
        }
        editorHost.setDispatching(false);
    }

    boolean checkSaveChanges(boolean skipConfirmation) {
        // Asks to discard changes unless skipped, then clears the document; returns whether it
        // went ahead.
        return resetDocument(skipConfirmation, false);
    }

    /**
     * Clears the document, or loads the default content, after the user
     * confirmed discarding changes.
     */
    boolean resetDocument(boolean skipConfirmation, boolean loadDefault) {
        // With skipConfirmation true the answer is always to proceed. Multiple undo/redo and undo
        // recording are switched off while the document is replaced, so the replacement is not
        // recorded; both are restored afterwards and listeners notified.
        PropertyStore confirmDialog = editorHost.getDialogFactory().createSaveChangesDialog();
        boolean proceed = true;
        if (!skipConfirmation && editorHost.isSaveConfirmationEnabled()) {
            proceed = confirmDialog.isReady();
        }
        if (proceed) {
            boolean busy = editorHost.isMultipleUndoRedoEnabled();
            if (busy) {
                editorHost.setMultipleUndoRedoEnabled(false);
            }
            try {
                boolean recording = editorHost.getDataModel().isUndoRecording();
                editorHost.getDataModel().setUndoRecording(false);
                if (loadDefault) {
                    editorHost.getDataModel().setDocument((String) null, editorHost.getDataModel().getDefaultContent());
                } else {
                    editorHost.getDataModel().clearDocument();
                }
                if (editorHost.getSourcePane() != null) {
                    editorHost.getSourcePane().setModified(false);
                }
                // Recording goes back to its earlier value, not simply on.
                editorHost.getDataModel().setUndoRecording(recording);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (busy) {
                editorHost.setMultipleUndoRedoEnabled(true);
            }
            fireStateChanged(new UIProxyStateEvent(this));
        }
        return proceed;
    }

    private void pickColor(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable colorMap = new Hashtable();
        Point location = new Point();
        // The colour dialog is placed at the centre of the editor on screen. Example: bean at
        // (100, 200) sized 800 x 600 gives (500, 500).
        location.x = editorHost.getEditorBean().getLocationOnScreen().x + editorHost.getEditorBean().getSize().width / 2;
        location.y = editorHost.getEditorBean().getLocationOnScreen().y + editorHost.getEditorBean().getSize().height / 2;
        Object color = editorHost.getDataModel().getStyleAttributes(selectionContext.getAnchor()).getColor();
        // A colour stored as a string is replaced by the model's default colour, so the dialog
        // always gets a Color or nothing.
        if (color instanceof String) {
            color = editorHost.getDataModel().getDefaultColor();
        }
        colorMap.put("location", location);
        colorMap.put("standardcolors", editorHost.getStandardColors());
        colorMap.put("customcolors", editorHost.getCustomColors());
        colorMap.put("automaticcolorenabled", Boolean.TRUE);
        colorMap.put("customcolorsonly", editorHost.isCustomColorsOnly());
        if (color != null) {
            colorMap.put("color", color);
        }
        Action action = editorHost.getDataModel().getAction("COLOR");
        action.putValue("EOPDATA", colorMap);
        setEditorEditable(false);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        // The dialog result is read before the cancel check, since both decide what happens next.
        Hashtable result = (Hashtable) action.getValue("EOPDATA");

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setEditorEditable(true);
            return;
        }
        if (result != null) {
            color = result.get("color");
            // When only custom colours are allowed, the list edited in the dialog is written back
            // to the host.
            if (editorHost.isCustomColorsOnly()) {
                editorHost.setCustomColors((Vector) result.get("customcolors"));
            }
        }
        setEditorEditable(true);
        if (result == null) {
            return;
        }
        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(selectionContext.getAnchor());
        // A null colour means Automatic and is sent under that name; otherwise the colour's name
        // from ColorNames is sent.
        attribs.setForeground((Color) color);
        editorHost.getDataModel().applyColorCommand("CmdColorSelect",
                color == null ? "Automatic" : ColorNames.colorName((Color) color), attribs, color);
    }

    /**
     * Mirrors pickColor for the text background: reads the background colour, runs HIGHLIGHTTEXT
     * and applies CmdBackgroundColor.
     */
    private void pickHighlightColor(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable colorMap = new Hashtable();
        Point location = new Point();
        location.x = editorHost.getEditorBean().getLocationOnScreen().x + editorHost.getEditorBean().getSize().width / 2;
        location.y = editorHost.getEditorBean().getLocationOnScreen().y + editorHost.getEditorBean().getSize().height / 2;
        Object color = editorHost.getDataModel().getStyleAttributes(selectionContext.getAnchor()).getBackgroundColor();
        if (color instanceof String) {
            color = editorHost.getDataModel().getDefaultColor();
        }
        colorMap.put("location", location);
        colorMap.put("standardcolors", editorHost.getStandardColors());
        colorMap.put("customcolors", editorHost.getCustomColors());
        colorMap.put("automaticcolorenabled", Boolean.TRUE);
        colorMap.put("customcolorsonly", editorHost.isCustomColorsOnly());
        if (color != null) {
            colorMap.put("color", color);
        }
        Action action = editorHost.getDataModel().getAction("HIGHLIGHTTEXT");
        action.putValue("EOPDATA", colorMap);
        setEditorEditable(false);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            setEditorEditable(true);
            return;
        }
        if (result != null) {
            color = result.get("color");
            if (editorHost.isCustomColorsOnly()) {
                editorHost.setCustomColors((Vector) result.get("customcolors"));
            }
        }
        setEditorEditable(true);
        if (result == null) {
            return;
        }
        StyleAttributes attribs = editorHost.getDataModel().getStyleAttributes(selectionContext.getAnchor());
        attribs.setHighlightColor((Color) color);
        editorHost.getDataModel().applyColorCommand("CmdBackgroundColor",
                color == null ? "Automatic" : ColorNames.colorName((Color) color), attribs, color);
    }

    private void deleteRow(ActionEvent event) {
        // Deletes the row at the anchor unless the action cancelled; model errors are printed.
        Action action = editorHost.getDataModel().getAction("DELETEROW");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            editorHost.getDataModel().deleteRow(selectionContext.getAnchor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteColumn(ActionEvent event) {
        // Deletes the column at the anchor; failures are printed, not rethrown.
        Action action = editorHost.getDataModel().getAction("DELETECOLUMN");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            editorHost.getDataModel().deleteColumn(selectionContext.getAnchor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteTable(ActionEvent event) {
        // Deletes the whole table containing the anchor; failures are printed.
        Action action = editorHost.getDataModel().getAction("DELETETABLE");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            editorHost.getDataModel().deleteTable(selectionContext.getAnchor());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog gets the allowed th and td attributes, custom colours, the header-cell
     * information at the anchor and the current cell attributes; the returned headercell vector
     * and attributes are written back at the anchor.
     */
    private void editCellProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable cellMap = new Hashtable();
        Hashtable allowed = new Hashtable();
        allowed.put("th", getTagAttributes("th"));
        allowed.put("td", getTagAttributes("td"));
        cellMap.put("allowedAttributes", allowed);
        cellMap.put("customcolor", editorHost.getCustomColors());
        cellMap.put("headercell", editorHost.getDataModel().getHeaderCells(selectionContext.getAnchor()));
        cellMap.put("attributes", editorHost.getDataModel().getCellAttributes());
        Action action = editorHost.getDataModel().getAction("CELLPROPERTIES");
        action.putValue("EOPDATA", cellMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (result != null) {
            try {
                result.remove("allowedAttributes");
            } catch (Exception e) {
            }
            Hashtable attrs = (Hashtable) result.get("attributes");
            editorHost.getDataModel().setCellAttributes(selectionContext.getAnchor(),
                    (Vector) result.get("headercell"), attrs);
        }
    }

    /**
     * dialogmode 2 marks the column case for the shared properties dialog; the edited attributes
     * are applied to the column at the anchor.
     */
    private void editColumnProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable columnMap = new Hashtable();
        Hashtable allowed = new Hashtable();
        allowed.put("th", getTagAttributes("th"));
        allowed.put("td", getTagAttributes("td"));
        columnMap.put("allowedAttributes", allowed);
        columnMap.put("dialogmode", new Integer(2));
        columnMap.put("customcolor", editorHost.getCustomColors());
        columnMap.put("attributes", editorHost.getDataModel().getCellAttributes());
        Action action = editorHost.getDataModel().getAction("COLUMNPROPERTIES");
        action.putValue("EOPDATA", columnMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (result.get("attributes") == null) {
            return;
        }
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        Hashtable attrs = (Hashtable) result.get("attributes");
        editorHost.getDataModel().setColumnAttributes(selectionContext.getAnchor(), attrs);
    }

    /**
     * dialogmode 1 marks the row case; the attributes come from the row at the anchor and go back
     * to it.
     */
    private void editRowProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable rowMap = new Hashtable();
        Hashtable allowed = new Hashtable();
        allowed.put("th", getTagAttributes("th"));
        allowed.put("td", getTagAttributes("td"));
        rowMap.put("allowedAttributes", allowed);
        rowMap.put("dialogmode", new Integer(1));
        rowMap.put("customcolor", editorHost.getCustomColors());
        rowMap.put("attributes", editorHost.getDataModel().getRowAttributes(selectionContext.getAnchor()));
        Action action = editorHost.getDataModel().getAction("ROWPROPERTIES");
        action.putValue("EOPDATA", rowMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (result.get("attributes") == null) {
            return;
        }
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        Hashtable attrs = (Hashtable) result.get("attributes");
        editorHost.getDataModel().setRowAttributes(selectionContext.getAnchor(), attrs);
    }

    /**
     * Caption and caption alignment are sent only when the table has them; the whole result map,
     * minus allowedAttributes, is passed to setTableAttributes.
     */
    private void editTableProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable tableMap = new Hashtable();
        Hashtable allowed = new Hashtable();
        allowed.put("table", getTagAttributes("table"));
        allowed.put("th", getTagAttributes("th"));
        allowed.put("td", getTagAttributes("td"));
        tableMap.put("allowedAttributes", allowed);
        tableMap.put("customcolor", editorHost.getCustomColors());
        tableMap.put("tableAttributes", editorHost.getDataModel().getTableAttributes());
        tableMap.put("cellAttributes", editorHost.getDataModel().getTableCellAttributes());
        if (editorHost.getDataModel().getTableCaption(selectionContext.getAnchor()) != null) {
            tableMap.put("caption", editorHost.getDataModel().getTableCaption(selectionContext.getAnchor()));
        }
        if (editorHost.getDataModel().getCaptionAlign(selectionContext.getAnchor()) != null) {
            tableMap.put("captionalign", editorHost.getDataModel().getCaptionAlign(selectionContext.getAnchor()));
        }
        Action action = editorHost.getDataModel().getAction("TABLEPROPERTIES");
        action.putValue("EOPDATA", tableMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        editorHost.getDataModel().setTableAttributes(selectionContext.getAnchor(), result);
    }

    /**
     * Edits the link at the anchor with the same map layout insertLink uses in its edit branch.
     */
    private void editLinkProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable linkMap = new Hashtable();
        linkMap.put("edit", "true");
        linkMap.put("bookmarks", editorHost.getDataModel().getBookmarks());
        linkMap.put("allowedAttributes", getTagAttributes("a"));
        linkMap.put("attributes", editorHost.getDataModel().getLinkAttributes(selectionContext.getAnchor()));
        Action action = editorHost.getDataModel().getAction("LINKPROPERTIES");
        action.putValue("EOPDATA", linkMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (result.get("attributes") == null) {
            return;
        }
        Hashtable attrs = (Hashtable) result.get("attributes");
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        editorHost.getDataModel().setLinkAttributes(selectionContext.getAnchor(), attrs);
    }

    /**
     * Edits the image at the anchor; the del entry in the result selects deleting one image at the
     * anchor instead of updating its attributes.
     */
    private void editImageProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable imageMap = new Hashtable();
        imageMap.put("edit", "true");
        imageMap.put("allowedAttributes", getTagAttributes("img"));
        imageMap.put("attributes", editorHost.getDataModel().getImageAttributes(selectionContext.getAnchor()));
        Action action = editorHost.getDataModel().getAction("IMAGEPROPERTIES");
        action.putValue("EOPDATA", imageMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        if (result.get("attributes") == null) {
            return;
        }
        Hashtable attrs = (Hashtable) result.get("attributes");
        if (result.get("del") == "true") {
            editorHost.getDataModel().deleteImage(selectionContext.getAnchor(), 1);
        } else {
            editorHost.getDataModel().setImageAttributes(selectionContext.getAnchor(), attrs);
        }
    }

    /**
     * index is a document offset or a custom tag index supplied by doAction. Allowed attributes
     * are added only when the element's properties carry a name.
     */
    private void editTagProperties(ActionEvent event, int index) {
        editorHost.setDispatching(true);
        Hashtable tagMap = editorHost.getDataModel().getElementProperties(index);
        if (tagMap.get("name") != null) {
            tagMap.put("allowedAttributes", getTagAttributes((String) tagMap.get("name")));
        }
        Action action = editorHost.getDataModel().getAction("TAGPROPERTIES");
        action.putValue("EOPDATA", tagMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        editorHost.getDataModel().setTagAttributes(index, result);
    }

    /**
     * Unlike the other property editors, this one does not raise the dispatching flag around the
     * dialog.
     */
    private void editBookmarkProperties(ActionEvent event) {
        Hashtable bookmarkMap = new Hashtable();
        bookmarkMap.put("bookmarks", editorHost.getDataModel().getBookmarks());
        bookmarkMap.put("edit", "true");
        bookmarkMap.put("allowedAttributes", getTagAttributes("a"));
        bookmarkMap.put("attributes", editorHost.getDataModel().getBookmarkAttributes(selectionContext.getAnchor()));
        Action action = editorHost.getDataModel().getAction("BOOKMARKPROPERTIES");
        action.putValue("EOPDATA", bookmarkMap);
        action.actionPerformed(event);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        Hashtable attrs = (Hashtable) result.get("attributes");
        editorHost.getDataModel().setBookmarkAttributes(selectionContext.getAnchor(), attrs);
    }

    /**
     * Edits the horizontal rule at the anchor with the DTD's hr attributes; a result without
     * attributes changes nothing.
     */
    private void editHardRulerProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable rulerMap = new Hashtable();
        rulerMap.put("allowedAttributes", getTagAttributes("hr"));
        rulerMap.put("attributes", editorHost.getDataModel().getHorizontalRuleAttributes(selectionContext.getAnchor()));
        Action action = editorHost.getDataModel().getAction("HARDRULERPROPERTIES");
        action.putValue("EOPDATA", rulerMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (result.get("attributes") == null) {
            return;
        }
        try {
            result.remove("allowedAttributes");
        } catch (Exception e) {
        }
        Hashtable attrs = (Hashtable) result.get("attributes");
        editorHost.getDataModel().setHorizontalRuleAttributes(selectionContext.getAnchor(), attrs);
    }

    /**
     * Edits a comment, CDATA section or processing instruction.
     */
    private void editNodeProperties(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable nodeMap = editorHost.getDataModel().getNodeProperties(selectionContext.getAnchor());
        Action action;
        // The node type picks the action: 1 selects CDATAPROPERTIES, 3 PIPROPERTIES, and any other
        // value COMMENTPROPERTIES, whichever of the three ids was issued.
        switch (editorHost.getDataModel().getNodeType(selectionContext.getAnchor())) {
            case 1:
                action = editorHost.getDataModel().getAction("CDATAPROPERTIES");
                break;
            case 3:
                action = editorHost.getDataModel().getAction("PIPROPERTIES");
                break;
            default:
                action = editorHost.getDataModel().getAction("COMMENTPROPERTIES");
                break;
        }
        action.putValue("EOPDATA", nodeMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");
        if (result == null) {
            return;
        }
        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        editorHost.getDataModel().setNodeProperties(selectionContext.getAnchor(), result);
    }

    private void removeCustomTag(ActionEvent event) {
        // Removes the custom tag at the anchor unless the action cancelled.
        Action action = editorHost.getDataModel().getAction("REMOVECUSTOMTAG");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        editorHost.getDataModel().removeCustomTag(selectionContext.getAnchor());
    }

    private void removeLink(ActionEvent event) {
        // Removes the link at the anchor unless the action cancelled.
        Action action = editorHost.getDataModel().getAction("REMOVELINK");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        editorHost.getDataModel().removeLink(selectionContext.getAnchor());
    }

    private void removeBookmark(ActionEvent event) {
        // Removes the bookmark at the anchor unless the action cancelled.
        Action action = editorHost.getDataModel().getAction("REMOVEBOOKMARK");
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        editorHost.getDataModel().removeBookmark(selectionContext.getAnchor());
    }

    /**
     * The id selects the action to run and operation the merge direction; model errors are
     * printed.
     */
    private void mergeCells(TableOperation operation, String id, ActionEvent event) {
        Action action = editorHost.getDataModel().getAction(id);
        action.actionPerformed(event);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            editorHost.getDataModel().mergeCell(selectionContext.getAnchor(), operation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A split count of 1 or less does nothing; splitType "col" or "row", in any case, picks the
     * direction. Example: splitNr "3" with "col" passes 3 and SPLIT_COLUMN.
     */
    private void splitCell(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable splitMap = new Hashtable();
        Action action = editorHost.getDataModel().getAction("SPLITCELL");
        action.putValue("EOPDATA", splitMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (result != null) {
            int count = Integer.parseInt((String) result.get("splitNr"));
            if (count > 1) {
                if (((String) result.get("splitType")).equalsIgnoreCase("col")) {
                    editorHost.getDataModel().splitCell(selectionContext.getAnchor(), count, TableOperation.SPLIT_COLUMN);
                } else if (((String) result.get("splitType")).equalsIgnoreCase("row")) {
                    editorHost.getDataModel().splitCell(selectionContext.getAnchor(), count, TableOperation.SPLIT_ROW);
                }
            }
        }
    }

    /**
     * Applies the old, new and position tables from the tree dialog when oldValues is present,
     * refreshes and selects a node when asked, then updates the view.
     */
    private void showTreeView(ActionEvent event) {
        editorHost.setDispatching(true);
        Hashtable treeMap = new Hashtable();
        Action action = editorHost.getDataModel().getAction("TREEVIEW");
        action.putValue("EOPDATA", treeMap);
        action.actionPerformed(event);
        editorHost.setDispatching(false);
        Hashtable result = (Hashtable) action.getValue("EOPDATA");

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (result != null) {
            Hashtable oldValues = (Hashtable) result.get("oldValues");
            Hashtable newValues = (Hashtable) result.get("newValues");
            Hashtable posValues = (Hashtable) result.get("posValues");
            if (oldValues != null) {
                Hashtable[] changes = {oldValues, newValues, posValues};
                editorHost.getDataModel().applyTreeChanges(changes);
            }
            Boolean updateNode = (Boolean) result.get("updateNode");
            // updateNode is unboxed only after the null check, so a missing value skips the
            // refresh.
            if (updateNode != null && updateNode) {
                editorHost.getDataModel().refreshTree();
            }
            DocumentNode selectedNode = (DocumentNode) result.get("SelectedNode");
            if (selectedNode != null) {
                editorHost.getDataModel().selectNode(selectedNode);
            }
            editorHost.getDataModel().updateView();
        }
    }

    /**
     * Default handler for the built-in ids: opens the dialog matching actionId with the map found
     * under EOPDATA and replaces it with the dialog's values, or with null when the dialog is
     * missing or not ready. Ids without a dialog branch put the same map back unchanged.
     */
    public static class EditorAction extends AbstractAction {

        public static final String EOP_DATA = "EOPDATA";
        public static final String ACTION_ID = "ACTIONID";

        EditorAction(UIProxy owner, String name, String actionId, String path) {
            // createImage is called twice when the icon loads; a null image leaves the action
            // without an icon.
            super(name, owner.createImage(path) ==
                    null ? null : new ImageIcon(owner.createImage(path), null));
            this.owner = owner;
            this.actionId = actionId;
            this.putValue(ACTION_ID, actionId);
        }

        EditorAction(UIProxy owner, String name, String actionId) {
            super(name);
            this.owner = owner;
            this.actionId = actionId;
            this.putValue(ACTION_ID, actionId);
        }

        public void actionPerformed(ActionEvent e) {
            // The element type at the selection anchor decides, for LINK and BOOKMARK, between the
            // properties dialog and the insert dialog.
            ElementType nodeType = owner.editorHost.getDataModel().getElementType(
                    owner.selectionContext.getSelectionAnchor());

            try {
                //Get the data required by the user function
                Hashtable result = (Hashtable) this.getValue(EOP_DATA);
                if (actionId.equals("LOAD")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showLoadDialog(result);
                    // Storing null is how callers learn that the dialog was cancelled.
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("OPENFILE")) {
                    // OPENFILE ignores the incoming map and returns the file chooser's result.
                    result = owner.chooseFileToOpen();
                } else if (actionId.equals("COLOR")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showColorDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("HIGHLIGHTTEXT")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showColorDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("INSERTTABLEDIALOG")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showInsertTableDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("INSERTROW") ||
                        actionId.equals("INSERTCOLUMN")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showInsertRowColumnDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("INSERTCUSTOMTAG")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showCustomTagDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("LINK")) {
                    PropertyStore dialog = null;
                    if (nodeType == ElementType.LINK_TEXT || nodeType ==
                            ElementType.LINK_IMAGE) {
                        dialog = owner.editorHost.getDialogFactory().
                                showLinkPropertiesDialog(result);
                    } else {
                        dialog = owner.editorHost.getDialogFactory().
                                showLinkDialog(result);
                    }
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("BOOKMARK")) {
                    PropertyStore dialog = null;
                    if (nodeType == ElementType.LINK_TEXT || nodeType ==
                            ElementType.LINK_IMAGE) {
                        dialog = owner.editorHost.getDialogFactory().
                                showBookmarkPropertiesDialog(result);
                    } else {
                        dialog = owner.editorHost.getDialogFactory().
                                showBookmarkDialog(result);
                    }
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("IMAGE")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showImageDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("INSERTSPAN")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showSpanDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("STYLESHEETPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showStylesheetDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("DOCSTAT")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showDocumentStatisticsDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("CELLPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showCellPropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("ROWPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showRowPropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("COLUMNPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showColumnPropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("TABLEPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showTablePropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("LINKPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showLinkPropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("IMAGEPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showImagePropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("TAGPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showTagPropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("BOOKMARKPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showBookmarkPropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("HARDRULERPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showHardRulerPropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("COMMENTPROPERTIES") ||
                        actionId.equals("CDATAPROPERTIES") ||
                        actionId.equals("PIPROPERTIES")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showNodePropertiesDialog(result);
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("SPLITCELL")) {
                    // Split-cell, tree-view and change-case dialogs take no input map; whatever
                    // callers put there is replaced.
                    PropertyStore dialog = owner.editorHost.getDialogFactory()
                            .showSplitCellDialog();
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("TREEVIEW")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showTreeViewDialog();
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                } else if (actionId.equals("CHANGECASE")) {
                    PropertyStore dialog = owner.editorHost.
                            getDialogFactory().showChangeCaseDialog();
                    result = (dialog == null || !dialog.isReady()) ? null :
                            dialog.getValues();
                }
                // Only reached without an exception; when a dialog throws, EOPDATA keeps the map
                // the caller stored.
                this.putValue(EOP_DATA, result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private final UIProxy owner;
        String actionId;
    }

    /**
     * Inner class, so instances are created through a UIProxy; the constants are the lower-case
     * extensions ImageFileFilter accepts.
     */
    class FileExtensionHelper {
        public static final String JPEG = "jpeg";
        public static final String JPG = "jpg";
        public static final String GIF = "gif";
        public static final String TIFF = "tiff";
        public static final String TIF = "tif";
        public static final String PNG = "png";


        /**
         * Returns the lower-cased text after the last dot, or null when there is no dot, the dot
         * is the first character or the last. Examples: photo.JPG gives jpg, .profile and file.
         * give null.
         */
        public String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }
    }

    public static class ImageFileFilter extends FileFilter {
        FileExtensionHelper extHelper;
        private final UIProxy owner;

        ImageFileFilter(UIProxy owner) {
            this.owner = owner;
            // The helper is an inner class, so it is created through the owner with owner.new.
            extHelper = this.owner.new FileExtensionHelper();
        }

        //Accept all directories and all gif, jpg, tiff, or png files.
        public boolean accept(File f) {
            // Directories are accepted so the user can navigate; other files need one of the six
            // image extensions, and a name without one is rejected.
            if (f.isDirectory()) {
                return true;
            }

            String extension = extHelper.getExtension(f);
            if (extension != null) {
                if (extension.equals(FileExtensionHelper.TIFF) ||
                        extension.equals(FileExtensionHelper.TIF) ||
                        extension.equals(FileExtensionHelper.GIF) ||
                        extension.equals(FileExtensionHelper.JPEG) ||
                        extension.equals(FileExtensionHelper.JPG) ||
                        extension.equals(FileExtensionHelper.PNG)) {
                    return true;
                }
                else {
                    return false;
                }
            }
            return false;
        }

        //The description of this filter
        public String getDescription() {
            return owner.editorHost.getLang().getString("FCFILTER_IMAGE");
        }

    }

    /**
     * File chooser accessory that shows a thumbnail of the selected file; the preferred size is
     * 100 x 50.
     */
    public static class ImagePreview extends JComponent implements PropertyChangeListener {
        ImageIcon thumbnail = null;
        File file = null;

        public ImagePreview(JFileChooser fc) {
            setPreferredSize(new Dimension(100, 50));
            fc.addPropertyChangeListener(this);
        }

        public void updatePreview() {
            if (file == null) {
                thumbnail = null;
                return;
            }

            // Images wider than 90 pixels are scaled to width 90, and -1 keeps the height in
            // proportion; narrower images are shown at their own size.
            ImageIcon tmpIcon = new ImageIcon(file.getPath());
            if (tmpIcon != null) {
                if (tmpIcon.getIconWidth() > 90) {
                    thumbnail = new ImageIcon(tmpIcon.getImage().
                            getScaledInstance(90, -1, Image.SCALE_DEFAULT));
                } else { //no need to miniaturize
                    thumbnail = tmpIcon;
                }
            }
        }

        public void propertyChange(PropertyChangeEvent e) {
            boolean modified = false;
            String prop = e.getPropertyName();

            // These are the property names JFileChooser uses for directory and selected-file
            // changes; a directory change clears the preview.
            if ("directoryChanged".equals(prop)) {
                file = null;
                modified = true;
            } else if ("SelectedFileChangedProperty".equals(prop)) {
                file = (File) e.getNewValue();
                modified = true;
            }

            if (modified) {
                thumbnail = null;
                // The preview is rebuilt only while the component is showing; otherwise
                // paintComponent builds it lazily on the next paint.
                if (isShowing()) {
                    updatePreview();
                    repaint();
                }
            }
        }

        protected void paintComponent(Graphics g) {
            if (thumbnail == null) {
                updatePreview();
            }
            if (thumbnail != null) {
                // The thumbnail is centred, with y clamped to 0 and x to at least 5. Example: 100
                // wide and a 90 wide thumbnail gives x = 50 - 45 = 5.
                int x = getWidth() / 2 - thumbnail.getIconWidth() / 2;
                int y = getHeight() / 2 - thumbnail.getIconHeight() / 2;

                if (y < 0) {
                    y = 0;
                }

                if (x < 5) {
                    x = 5;
                }
                thumbnail.paintIcon(this, g, x, y);
            }
        }
    }


    public static class MultimediaFileFilter extends FileFilter {
        private final UIProxy owner;

        MultimediaFileFilter(UIProxy owner) {
            this.owner = owner;
        }

        //Accept all directories and all multimedia files.
        public boolean accept(File f) {
            // Accepts directories and names ending, in any case, with .swf, .mov, .qt, .wma, .wav,
            // .mp3 or .avi.
            return f.getName().toLowerCase().endsWith(".swf") || f.getName().toLowerCase().endsWith(".mov") || f.getName().toLowerCase().endsWith(".qt") || f.getName().toLowerCase().endsWith(".wma") || f.getName().toLowerCase().endsWith(".wav") || f.getName().toLowerCase().endsWith(".mp3") || f.getName().toLowerCase().endsWith(".avi") || f.isDirectory();
        }

        //The description of this filter
        public String getDescription() {
            return owner.editorHost.getLang().getString("FCFILTER_MULTIMEDIA");
        }
    }

    public static class HtmlFileFilter extends FileFilter {
        private final UIProxy owner;

        HtmlFileFilter(UIProxy owner) {
            this.owner = owner;
        }

        public boolean accept(File f) {
            // Accepts .htm and .html in any case, plus directories; saveAs adds .htm when this
            // filter is active.
            return f.getName().toLowerCase().endsWith(".htm") || f.getName().toLowerCase().endsWith(".html") || f.isDirectory();
        }

        public String getDescription() {
            return owner.editorHost.getLang().getString("FCFILTER_HTMLONLY");
        }
    }

    public static class XmlFileFilter extends FileFilter {
        private final UIProxy owner;

        XmlFileFilter(UIProxy owner) {
            this.owner = owner;
        }

        public boolean accept(File f) {
            // Accepts .xml in any case, plus directories.
            return (f.getName().toLowerCase().endsWith(".xml")) || f.isDirectory();
        }

        public String getDescription() {
            return owner.editorHost.getLang().getString("FCFILTER_XMLONLY");
        }
    }

    public static class XhtmlFileFilter extends FileFilter {
        private final UIProxy owner;

        XhtmlFileFilter(UIProxy owner) {
            this.owner = owner;
        }

        public boolean accept(File f) {
            // Accepts .xhtml in any case, plus directories.
            return (f.getName().toLowerCase().endsWith(".xhtml")) || f.isDirectory();
        }

        public String getDescription() {
            return owner.editorHost.getLang().getString("FCFILTER_XHTMLONLY");
        }
    }

    public static class WebPageFileFilter extends FileFilter {
        private final UIProxy owner;

        WebPageFileFilter(UIProxy owner) {
            this.owner = owner;
        }

        public boolean accept(File f) {
            // Combines the HTML and XHTML extensions in one filter, directories included.
            return f.getName().toLowerCase().endsWith(".htm") || f.getName().toLowerCase().endsWith(".html") ||
                    f.getName().toLowerCase().endsWith(".xhtml") || f.isDirectory();
        }

        public String getDescription() {
            return owner.editorHost.getLang().getString("FCFILTER_HTML");
        }
    }

    static class BeanInfoAction extends AbstractAction {
        private final UIProxy owner;

        BeanInfoAction(UIProxy owner, String name) {
            super(name);
            this.owner = owner;
        }

        /**
         * Shows the about dialog from the dialog factory, centred on the host frame.
         */
        public void actionPerformed(ActionEvent e) {
            Component dialog =
                    owner.editorHost.getDialogFactory().createAboutDialog(
                            owner.editorHost,
                            "Acme WebEditor\u00AE JavaBean SDK", "2000-2005");
            dialog.setVisible(false);
            CustomDialogUtil.centerOnComponent(owner.editorHost.getFrame(), dialog);
            dialog.setVisible(true);
        }
    }

    /**
     * Drops references at teardown. After this, methods that use editorHost or selectionContext
     * cannot run.
     */
    public void flush() {
        if (editorHost != null) {
            editorHost = null;
        }

        if (stateListeners != null) {
            stateListeners.clear();
            stateListeners = null;
        }

        if (sourceViewActions != null) {
            sourceViewActions.clear();

            sourceViewActions = null;
        }

        selectionContext = null;

    }

    public void assignDefaultAction() {
        // Registers one action per built-in id, most with an icon from the host's icon path; this
        // must run before doAction or isEnabled can resolve them. Several ids share icons, e.g.
        // open.gif for LOAD and OPENFILE.
        String imagePath = editorHost.getIconPath();

        // -- File -- //
        editorHost.getDataModel().registerAction("NEW",
                new EditorAction(this, "new document", "NEW",
                        imagePath + "new.gif"));

        editorHost.getDataModel().registerAction("LOAD",
                new EditorAction(this, "load document", "LOAD",
                        imagePath + "open.gif"));

        editorHost.getDataModel().registerAction("OPENFILE",
                new EditorAction(this, "open file", "OPENFILE",
                        imagePath + "open.gif"));

        editorHost.getDataModel().registerAction("CUT",
                new EditorAction(this, "cut", "CUT",
                        imagePath + "cut.gif"));

        editorHost.getDataModel().registerAction("COPY",
                new EditorAction(this, "copy", "COPY",
                        imagePath + "copy.gif"));

        editorHost.getDataModel().registerAction("PASTE",
                new EditorAction(this, "paste", "PASTE",
                        imagePath + "paste.gif"));

        editorHost.getDataModel().registerAction("PASTEPLAINTEXT",
                new EditorAction(this, "paste as plain text", "PASTEPLAINTEXT",
                        imagePath + "paste.gif"));

        editorHost.getDataModel().registerAction("PASTEWITHFILTER",
                new EditorAction(this, "paste with word2000 filter", "PASTEWITHFILTER",
                        imagePath + "paste.gif"));

        editorHost.getDataModel().registerAction("UNDO",
                new EditorAction(this, "undo", "UNDO",
                        imagePath + "undo.gif"));

        editorHost.getDataModel().registerAction("REDO",
                new EditorAction(this, "redo", "REDO",
                        imagePath + "redo.gif"));
        editorHost.getDataModel().registerAction("FIND",
                new EditorAction(this, "find", "FIND",
                        imagePath + "find.gif"));

        // -- Style -- //
        editorHost.getDataModel().registerAction("PARAGRAPHSTYLE",
                new EditorAction(this, "paragraph style", "PARAGRAPHSTYLE"));

        editorHost.getDataModel().registerAction("ADVANCEDSTYLESHEET",
                new EditorAction(this, "advanced style sheet", "ADVANCEDSTYLESHEET"));
        // -- Fonts -- //
        editorHost.getDataModel().registerAction("FONTTYPE",
                new EditorAction(this, "font face", "FONTTYPE"));

        editorHost.getDataModel().registerAction("FONTSIZE",
                new EditorAction(this, "font size", "FONTSIZE"));

        editorHost.getDataModel().registerAction("STYLESHEET",
                new EditorAction(this, "stylesheet", "STYLESHEET"));

        editorHost.getDataModel().registerAction("AUTOSPELLCHECKSUGGESTION",
                new EditorAction(this, "real time spell check suggestion", "AUTOSPELLCHECKSUGGESTION"));

        // -- Fonttype -- //
        editorHost.getDataModel().registerAction("BOLD",
                new EditorAction(this, "bold", "BOLD",
                        imagePath + "bold.gif"));

        editorHost.getDataModel().registerAction("ITALIC",
                new EditorAction(this, "italic", "ITALIC",
                        imagePath + "italic.gif"));

        editorHost.getDataModel().registerAction("UNDERLINE",
                new EditorAction(this, "underline", "UNDERLINE",
                        imagePath + "underline.gif"));

        editorHost.getDataModel().registerAction("STRIKETHROUGH",
                new EditorAction(this, "strikethrough", "STRIKETHROUGH",
                        imagePath + "strikeicon.gif"));

        editorHost.getDataModel().registerAction("HIGHLIGHTTEXT",
                new EditorAction(this, "color", "HIGHLIGHTTEXT",
                        imagePath + "bgcolor.gif"));

        editorHost.getDataModel().registerAction("SUBSCRIPT",
                new EditorAction(this, "subscript", "SUBSCRIPT",
                        imagePath + "subscript.gif"));

        editorHost.getDataModel().registerAction("SUPERSCRIPT",
                new EditorAction(this, "superscript", "SUPERSCRIPT",
                        imagePath + "superscript.gif"));

        editorHost.getDataModel().registerAction("COLOR",
                new EditorAction(this, "color", "COLOR",
                        imagePath + "autocolor.gif"));

        // -- Alignment -- //
        editorHost.getDataModel().registerAction("ALIGNLEFT",
                new EditorAction(this, "align left", "ALIGNLEFT",
                        imagePath + "left.gif"));

        editorHost.getDataModel().registerAction("ALIGNCENTER",
                new EditorAction(this, "align center", "ALIGNCENTER",
                        imagePath + "center.gif"));

        editorHost.getDataModel().registerAction("ALIGNRIGHT",
                new EditorAction(this, "align right", "ALIGNRIGHT",
                        imagePath + "right.gif"));

        editorHost.getDataModel().registerAction("ALIGNJUSTIFY",
                new EditorAction(this, "align justify", "ALIGNJUSTIFY",
                        imagePath + "justify.gif"));

        editorHost.getDataModel().registerAction("INSERTTABLE",
                new EditorAction(this, "insert table", "INSERTTABLE",
                        imagePath + "table.gif"));

        editorHost.getDataModel().registerAction("INSERTTABLEDIALOG",
                new EditorAction(this, "insert table dialog", "INSERTTABLEDIALOG", imagePath + "table2.gif"));

        editorHost.getDataModel().registerAction("INSERTTABLEWIZARD",
                new EditorAction(this, "insert table wizard", "INSERTTABLEWIZARD", imagePath + "tablewizard.gif"));

        editorHost.getDataModel().registerAction("INSERTROW",
                new EditorAction(this, "insert row", "INSERTROW",
                        imagePath + "insertrow.gif"));

        editorHost.getDataModel().registerAction("INSERTCOLUMN",
                new EditorAction(this, "insert column", "INSERTCOLUMN",
                        imagePath + "insertcolumn.gif"));

        editorHost.getDataModel().registerAction("INSERTCUSTOMTAG",
                new EditorAction(this, "insert custom tag", "INSERTCUSTOMTAG",
                        imagePath + "insertcustomtag.gif"));

        // -- Listing -- //
        editorHost.getDataModel().registerAction("ORDEREDLIST",
                new EditorAction(this, "ordered list", "ORDEREDLIST",
                        imagePath + "olist.gif"));

        editorHost.getDataModel().registerAction("UNORDEREDLIST",
                new EditorAction(this, "unordered list", "UNORDEREDLIST",
                        imagePath + "list.gif"));

        editorHost.getDataModel().registerAction("LOWERALPHAORDEREDLIST",
                new EditorAction(this, "lower case ordered list",
                        "LOWERALPHAORDEREDLIST", imagePath + "lowerolist.gif"));

        editorHost.getDataModel().registerAction("UPPERALPHAORDEREDLIST",
                new EditorAction(this, "upper case ordered list",
                        "UPPERALPHAORDEREDLIST", imagePath + "alist.gif"));

        editorHost.getDataModel().registerAction("LOWERROMANORDEREDLIST",
                new EditorAction(this, "lower roman numeric ordered list",
                        "LOWERROMANORDEREDLIST", imagePath + "lowerrlist.gif"));

        editorHost.getDataModel().registerAction("UPPERROMANORDEREDLIST",
                new EditorAction(this, "upper roman numeric ordered list",
                        "UPPERROMANORDEREDLIST", imagePath + "upperrlist.gif"));

        editorHost.getDataModel().registerAction("NUMERICORDEREDLIST",
                new EditorAction(this, "numeric ordered list",
                        "NUMERICORDEREDLIST", imagePath + "olist.gif"));

        editorHost.getDataModel().registerAction("SQUAREUNORDEREDLIST",
                new EditorAction(this, "square unordered list",
                        "SQUAREUNORDEREDLIST", imagePath + "squareulist.gif"));

        editorHost.getDataModel().registerAction("DISCUNORDEREDLIST",
                new EditorAction(this, "disc unordered list",
                        "DISCUNORDEREDLIST", imagePath + "disclist.gif"));

        editorHost.getDataModel().registerAction("CIRCLEUNORDEREDLIST",
                new EditorAction(this, "circle unordered list",
                        "CIRCLEUNORDEREDLIST", imagePath + "circlelist.gif"));

        editorHost.getDataModel().registerAction("INCINDENT",
                new EditorAction(this, "increase indent", "INCINDENT",
                        imagePath + "incindent.gif"));

        editorHost.getDataModel().registerAction("DECINDENT",
                new EditorAction(this, "decrease indent", "DECINDENT",
                        imagePath + "decindent.gif"));

        editorHost.getDataModel().registerAction("LINK",
                new EditorAction(this, "insert link", "LINK",
                        imagePath + "link.gif"));

        editorHost.getDataModel().registerAction("BOOKMARK",
                new EditorAction(this,
                        "insert bookmark", "BOOKMARK",
                        imagePath + "bookmark.gif"));

        editorHost.getDataModel().registerAction("IMAGE",
                new EditorAction(this, "insert image", "IMAGE",
                        imagePath + "image.gif"));

        editorHost.getDataModel().registerAction("INSERTSPAN",
                new EditorAction(this, "insert span", "INSERTSPAN",
                        imagePath + "insertspan.gif"));

        // -- Misc -- //
        editorHost.getDataModel().registerAction("HR",
                new EditorAction(this, "insert horizontal line", "HR",
                        imagePath + "hr.gif"));

        editorHost.getDataModel().registerAction("SPECIALCHARACTER",
                new EditorAction(this, "insert special character", "SPECIALCHARACTER",
                        imagePath + "charmap.gif"));

        editorHost.getDataModel().registerAction("SHOWNALLCHAR",
                new EditorAction(this, "show all character", "SHOWNALLCHAR",
                        imagePath + "shownallchar.gif"));

        editorHost.getDataModel().registerAction("SHOWTABLEGRID",
                new EditorAction(this, "show table grid", "SHOWTABLEGRID",
                        imagePath + "tablegrid.gif"));

        editorHost.getDataModel().registerAction("SHOWWYSIWYGAREAONLY",
                new EditorAction(this, "show wysiwyg area only", "SHOWWYSIWYGAREAONLY"));

        editorHost.getDataModel().registerAction("STYLESHEETPROPERTIES",
                new EditorAction(this, "stylesheet properties dialog", "STYLESHEETPROPERTIES", imagePath + "properties.gif"));

        editorHost.getDataModel().registerAction("SPELLCHECK",
                new EditorAction(this, "spell check", "SPELLCHECK",
                        imagePath + "spellcheck.gif"));
        editorHost.getDataModel().registerAction("AUTOSPELLCHECK",
                new EditorAction(this, "real time spell check", "AUTOSPELLCHECK",
                        imagePath + "autospellcheck.gif"));

        editorHost.getDataModel().registerAction("CLEAN",
                new EditorAction(this, "remove formatting", "CLEAN",
                        imagePath + "clean.gif"));

        editorHost.getDataModel().registerAction("STANDALONE",
                new EditorAction(this, "stand alone", "STANDALONE",
                        imagePath + "standalone.gif"));

        editorHost.getDataModel().registerAction("HELP",
                new EditorAction(this, "help", "HELP",
                        imagePath + "help.gif"));

        editorHost.getDataModel().registerAction("DOCSTAT",
                new EditorAction(this, "document statistic", "DOCSTAT",
                        imagePath + "docstat.gif"));

        editorHost.getDataModel().registerAction("INFO",
                new EditorAction(this, "information", "INFO",
                        imagePath + "info.gif"));

        // -- Other -- //
        editorHost.getDataModel().registerAction("SELECTALL",
                new EditorAction(this, "select all", "SELECTALL"));

        editorHost.getDataModel().registerAction("CONTEXTMENU",
                new EditorAction(this, "show context menu", "CONTEXTMENU"));

        editorHost.getDataModel().registerAction("DELETEROW",
                new EditorAction(this, "delete row", "DELETEROW"));

        editorHost.getDataModel().registerAction("DELETECOLUMN",
                new EditorAction(this, "delete column", "DELETECOLUMN"));

        editorHost.getDataModel().registerAction("DELETETABLE",
                new EditorAction(this, "delete table", "DELETETABLE"));

        editorHost.getDataModel().registerAction("CELLPROPERTIES",
                new EditorAction(this, "cell properties", "CELLPROPERTIES"));

        editorHost.getDataModel().registerAction("ROWPROPERTIES",
                new EditorAction(this, "row properties", "ROWPROPERTIES"));

        editorHost.getDataModel().registerAction("COLUMNPROPERTIES",
                new EditorAction(this, "column properties", "COLUMNPROPERTIES"));

        editorHost.getDataModel().registerAction("TABLEPROPERTIES",
                new EditorAction(this, "table properties", "TABLEPROPERTIES"));

        editorHost.getDataModel().registerAction("LINKPROPERTIES",
                new EditorAction(this, "link properties", "LINKPROPERTIES",
                        imagePath + "link.gif"));

        editorHost.getDataModel().registerAction("IMAGEPROPERTIES",
                new EditorAction(this, "image properties", "IMAGEPROPERTIES",
                        imagePath + "image.gif"));

        editorHost.getDataModel().registerAction("TAGPROPERTIES",
                new EditorAction(this, "tag properties", "TAGPROPERTIES"));

        editorHost.getDataModel().registerAction("BOOKMARKPROPERTIES",
                new EditorAction(this, "bookmark properties", "BOOKMARKPROPERTIES",
                        imagePath + "bookmark.gif"));

        editorHost.getDataModel().registerAction("HARDRULERPROPERTIES",
                new EditorAction(this, "hardruler properties", "HARDRULERPROPERTIES",
                        imagePath + "hr.gif"));

        editorHost.getDataModel().registerAction("COMMENTPROPERTIES",
                new EditorAction(this, "comment properties", "COMMENTPROPERTIES"));
        editorHost.getDataModel().registerAction("CDATAPROPERTIES",
                new EditorAction(this, "CDATA properties", "CDATAPROPERTIES"));
        editorHost.getDataModel().registerAction("PIPROPERTIES",
                new EditorAction(this, "PI properties", "PIPROPERTIES"));

        editorHost.getDataModel().registerAction("REMOVECUSTOMTAG",
                new EditorAction(this, "remove custom tag", "REMOVECUSTOMTAG"));

        editorHost.getDataModel().registerAction("REMOVELINK",
                new EditorAction(this, "remove hyperlink", "REMOVELINK"));

        editorHost.getDataModel().registerAction("REMOVEBOOKMARK",
                new EditorAction(this, "remove bookmark", "REMOVEBOOKMARK"));

        editorHost.getDataModel().registerAction("MERGECELLABOVE",
                new EditorAction(this, "merge cell above", "MERGECELLABOVE"));

        editorHost.getDataModel().registerAction("MERGECELLBELOW",
                new EditorAction(this, "merge cell below", "MERGECELLBELOW"));

        editorHost.getDataModel().registerAction("MERGECELLLEFT",
                new EditorAction(this, "merge cell left", "MERGECELLLEFT"));

        editorHost.getDataModel().registerAction("MERGECELLRIGHT",
                new EditorAction(this, "merge cell right", "MERGECELLRIGHT"));

        editorHost.getDataModel().registerAction("MERGECELL",
                new EditorAction(this, "merge cell", "MERGECELL"));

        editorHost.getDataModel().registerAction("SPLITCELL",
                new EditorAction(this, "split cell", "SPLITCELL"));

        editorHost.getDataModel().registerAction("TREEVIEW",
                new EditorAction(this, "tree view", "TREEVIEW", imagePath + "treeview.gif"));

        editorHost.getDataModel().registerAction("RESETIMAGESIZE",
                new EditorAction(this, "reset image size", "RESETIMAGESIZE"));

        editorHost.getDataModel().registerAction("CHANGECASE",
                new EditorAction(this, "change case", "CHANGECASE",
                        imagePath + "case.gif"));

        editorHost.getDataModel().registerAction("SAVEAS",
                new EditorAction(this, "save document to local directory",
                        "SAVEAS", imagePath + "save.gif"));

        // -- Object -- //

        // the same plug-in action serves inserting and editing objects
        Action action = new ObjectAction();
        // ACTIONTYPE PLUGINACTION and elementname "object" drive the plug-in handling in doAction,
        // including the "<object" markup prefix test.
        action.putValue("ACTIONTYPE", "PLUGINACTION");
        action.putValue(Action.SMALL_ICON,
                createImage(imagePath + "plugin.gif") == null ? null :
                        new ImageIcon(createImage(imagePath + "plugin.gif"), null));
        action.putValue("elementname", "object");

        editorHost.getDataModel().registerAction("OBJECT", action);
        // Both ids share one instance, so values doAction puts on it for one id are still present
        // when the other runs.
        editorHost.getDataModel().registerAction("OBJECTPROPERTIES", action);

        // -- Drag and drop -- //
        Action[] dragndrop = editorHost.getDataModel().getDragAndDropActions();

        // The model supplies the three drag-and-drop actions; their order in the array matches
        // these three ids.
        editorHost.getDataModel().registerAction("DRAGNDROP", dragndrop[0]);
        editorHost.getDataModel().registerAction("DRAGNDROPPLAINTEXT", dragndrop[1]);
        editorHost.getDataModel().registerAction("DRAGNDROPWITHFILTER", dragndrop[2]);

        editorHost.getDataModel().registerAction("GOTONEXTBOOKMARK",
                new EditorAction(this, "go to next bookmark", "GOTONEXTBOOKMARK"));

        editorHost.getDataModel().registerAction("GOTOPREVIOUSBOOKMARK",
                new EditorAction(this, "go to previous bookmark", "GOTOPREVIOUSBOOKMARK"));

        // Key bindings are set up after every action is registered.
        updateInternalAcceleratorEnabled();

        editorHost.getDataModel().bindGlobalKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK + KeyEvent.ALT_MASK), EditorConstants.ABOUT_BEAN, true);
        editorHost.getDataModel().registerAction(EditorConstants.ABOUT_BEAN, new BeanInfoAction(this, "bean info dialog"));

        editorHost.getDataModel().registerAction("SHOWWYSIWYGVIEW",
                new EditorAction(this, "show wysiwyg view", "SHOWWYSIWYGVIEW",
                        imagePath + "wysiwygview.gif"));

        editorHost.getDataModel().registerAction("SHOWSOURCEVIEW",
                new EditorAction(this, "show source view", "SHOWSOURCEVIEW",
                        imagePath + "sourceview.gif"));

        //Reset User preferences
        editorHost.getDataModel().registerAction("RESETUSERPREFS",
                new EditorAction(this, "reset user preferences", "RESETUSERPREFS",
                        imagePath + "new.gif"));

        // SourceViewActions
        sourceViewActions.add("NEW");
        // Ids the source view allows besides actions flagged enabledinsourceview; PASTEPLAINTEXT
        // and PASTEWITHFILTER are not among them.
        sourceViewActions.add("LOAD");
        sourceViewActions.add("SAVE");
        sourceViewActions.add("STANDALONE");
        sourceViewActions.add("INFO");
        sourceViewActions.add("FIND");
        sourceViewActions.add("REDO");
        sourceViewActions.add("UNDO");
        sourceViewActions.add("ADVANCEDREDO");
        sourceViewActions.add("ADVANCEDUNDO");
        sourceViewActions.add("SHOWWYSIWYGVIEW");
        sourceViewActions.add("SHOWSOURCEVIEW");
        sourceViewActions.add("CUT");
        sourceViewActions.add("PASTE");
        sourceViewActions.add("COPY");

        // Ids that stay usable while the view is locked but the bean is not fully locked; COPY is
        // listed, CUT and PASTE are not.
        beanLockedActions.add("AUTOSPELLCHECK");
        beanLockedActions.add("CONTEXTMENU");
        beanLockedActions.add("COPY");
        beanLockedActions.add("DOCSTAT");
        beanLockedActions.add("HELP");
        beanLockedActions.add("INFO");
        beanLockedActions.add("SELECTALL");
        beanLockedActions.add("SHOWNALLCHAR");
        beanLockedActions.add("SHOWWYSIWYGAREAONLY");
        beanLockedActions.add("STANDALONE");
    }


    /**
     * With internal accelerators on, the keys are bound to the actions with bindKey; otherwise
     * they are only registered with registerKeyStroke. Both paths use the same key map.
     */
    public void updateInternalAcceleratorEnabled() {
        //internal accelerator
        if (editorHost.isInternalAcceleratorsEnabled()) {
            // CUT, COPY, PASTE and FIND each get two keys; the first binding passes true as the
            // third argument and the alternative false, e.g. Ctrl+X and Shift+Delete for CUT.
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), "CUT", true, true);
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK), "CUT", false, true);

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), "COPY", true, true);
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_MASK), "COPY", false, true);

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK), "PASTE", true, true);
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK), "PASTE", false, true);

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK), "UNDO", true, true);
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK), "REDO", true, true);


            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_MASK), "FIND", true, true);
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK), "FIND", false, true);

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK), "BOLD", true, true); //Bold
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK), "ITALIC", true, true); //italic
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_MASK), "UNDERLINE", true, true); //underline

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK), "INCINDENT", true, true); //increase indent
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK), "DECINDENT", true, true); //decrease indent

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_8, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK), "SHOWNALLCHAR", true, true);

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK), "CLEAN", true, true);

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK), "CONTEXTMENU", true, true);
            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK), "SELECTALL", true, true);

            editorHost.getDataModel().bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "SHOWWYSIWYGAREAONLY", true, true);
        } else {
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK), "CUT");
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_MASK), "CUT");

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK), "COPY");
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.CTRL_MASK), "COPY");

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK), "PASTE");
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK), "PASTE");

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK), "UNDO");
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_MASK), "REDO");


            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_MASK), "FIND");
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK), "FIND");

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_MASK), "BOLD"); //Bold
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_MASK), "ITALIC"); //italic
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_MASK), "UNDERLINE"); //underline

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK), "INCINDENT"); //increase indent
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_M, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK), "DECINDENT"); //decrease indent

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_8, KeyEvent.CTRL_MASK + KeyEvent.SHIFT_MASK), "SHOWNALLCHAR");

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK), "CLEAN");

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK), "CONTEXTMENU");
            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK), "SELECTALL");

            editorHost.getDataModel().registerKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "SHOWWYSIWYGAREAONLY");
        }

        // The source pane, when present, binds its own keys afterwards.
        if (editorHost.getSourcePane() != null) {
            editorHost.getSourcePane().bindKeys();
        }
    }

    public void addEnabledWhenBeanLocked(String id) {
        // Duplicates are not filtered; isEnabled and doAction only test membership.
        beanLockedActions.add(id);
    }

    public void setStandAloneState(boolean mode) {
        // Read by isSelected for STANDALONE.
        this.standAloneMode = mode;
    }

    // Creates Tag-Specific attribute-list (the attribute names the DTD declares for the element)
    private List getTagAttributes(String name) {
        // retrieve attribute-list
        if (editorHost.getDataModel().getDtd() == null) {
            // An empty list makes every attribute count as not allowed, which insertCustomTag
            // relies on when it filters.
            return new ArrayList(); // no DTD loaded (DTDBase unset)
        }
        // The element name is looked up in the DTD's element table; the attribute names come back
        // as a fixed-size list, so callers only read it.
        DTDElement element = (DTDElement) ((DTD) editorHost.getDataModel().getDtd()).elements.get(name);
        // produce the result
        List list = Arrays.asList(element.attributes.keySet().toArray());
        return list;
    }

    // Resets Image size to original
    private void resetImageSize(ActionEvent ae) {
        // Restores the original image size unless the action cancelled.
        Action action = editorHost.getDataModel().getAction("RESETIMAGESIZE");
        action.actionPerformed(ae);

        if (action.getValue("cancelaction") != null &&
                action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        editorHost.getDataModel().resetImageSize();
    }

    /**
     * Ids that isEnabled tests against insert restrictions, filled by the constructor; as a field
     * initializer it runs before the constructor body despite its position.
     */
    private List insertRestrictedActions = new ArrayList();
}
