/*
 * Wraps either a plain JTextArea or a syntax-highlighting RichTextPane in a scroll pane, chosen
 * once in the constructor from the settings, and routes each editing operation to whichever one
 * exists according to plainMode. Text arrives from the host through reload, setSource or
 * setSourceText. When the host has changes, only the part between the body bounds goes into the
 * editor, while headerText and footerText keep the wrapper so getDocumentText can reassemble the
 * document. cleanText is the baseline that isDirty compares against, and a SourceUndoManager fed
 * by UndoListener records edits, which setText clears so loaded text cannot be undone.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.bean.dialog.colorpicker.syntax.EditorKit;
import com.dallator.eop.bean.dialog.colorpicker.syntax.RichTextPane;
import com.dallator.eop.bean.dialog.colorpicker.syntax.SourceDocument;
import com.dallator.eop.bean.dialog.colorpicker.syntax.StyleFactory;
import com.dallator.eop.bean.dialog.colorpicker.syntax.ViewOptions;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.util.TextUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Also listens to its own editor's keys: keyPressed snapshots the text and keyReleased compares
 * against that snapshot, so only keystrokes that actually change the text set the modified flag.
 */
public class SourcePane extends JScrollPane implements KeyListener {
    
    /**
     * Source of all configuration and host access; dispose sets it to null, so no other method
     * should be called after dispose.
     */
    EditorSettings settings;
    
    /**
     * Wrapper text before and after the body, split off when the host has changes and put back by
     * getDocumentText; an empty value makes getDocumentText use htmlHeader or htmlFooter instead.
     */
    String headerText = new String();
    String footerText = new String();
    /**
     * Text the editor held when last loaded or reset; isDirty reports a change whenever the editor
     * text differs from it.
     */
    String cleanText = new String();
    String pendingText = new String();
    String sourceName = new String();
    /**
     * Editor text captured on key press and compared on key release.
     */
    String lastKeyText = new String();
    int counter = 0;
    /**
     * Fallback wrapper used by getDocumentText when no header or footer was captured.
     */
    String htmlHeader = "<html>\n    <head>\n        <title></title>\n    </head>\n    <body>\n";
    String htmlFooter = "    </body>\n</html>";
    boolean ignoreChanges = false;
    boolean modified = false;
    /**
     * Makes isDirty return true regardless of the text; it is set from the host's dirty level, by
     * setForcedDirty, or when cleanup changed the body.
     */
    boolean forcedDirty = false;
    String lineSeparator;
    RichTextPane richPane = null;
    JTextArea plainArea = null;
    public boolean refreshOnFocus = true;
    
    /**
     * Fixed at construction from the syntax highlighting setting; the constructor creates exactly
     * one of plainArea and richPane, and the methods branch on this flag to reach it.
     */
    boolean plainMode = true;
    
    SourceUndoManager undoManager = null;
    /**
     * Shared by all instances, so only one editor component is constructed at a time.
     */
    private static Object lock = new Object();
    
    /**
     * Set while an error dialog is queued or showing, so repeated cleanup failures produce only
     * one dialog.
     */
    private boolean errorShown = false;
    
    boolean editsEnabled = true;
    
    /**
     * Limits undo depth from the host and registers UNDO and REDO commands with it. It then builds
     * the editor for the chosen mode and attaches the key, undo and mouse listeners and the
     * read-only state to it; drag and word wrap apply only to the plain area.
     */
    public SourcePane(EditorSettings bean) {
        settings = bean;
        plainMode = !bean.isSyntaxHighlighting();
        undoManager = new SourceUndoManager(this);
        
        // UNDO REDO
        undoManager.setLimit(bean.getHost().getUndoLimit());
        bean.getHost().addCommand("UNDO");
        bean.getHost().addCommand("REDO");
        
        if (!plainMode) {
            synchronized(lock) {
                richPane = new RichTextPane(createOptions());
            }
            setViewportView(richPane);
            richPane.addKeyListener(this);
            richPane.getTextDocument().addUndoableEditListener(new UndoListener());
            richPane.setTextEditable(!bean.isSourceReadOnly());
            richPane.addMouseListener(new MouseClickListener(this));
        }
        else {
            synchronized(lock) {
                plainArea = new JTextArea();
            }
            setViewportView(plainArea);
            plainArea.setDragEnabled(bean.isDragAndDrop());
            plainArea.setLineWrap(bean.isSourceWordWrap());
            plainArea.addKeyListener(this);
            plainArea.getDocument().addUndoableEditListener(new UndoListener());
            plainArea.setEditable(!bean.isSourceReadOnly());
            plainArea.addMouseListener(new MouseClickListener(this));
        }
        
        // Read after the editor is built; setText uses it to choose carriage-return or line-feed
        // endings.
        lineSeparator = System.getProperty("line.separator");
    }
    
    public void setModified(boolean flag) {
        this.modified = flag;
    }
    
    public boolean isModified() {
        return modified;
    }
    
    /**
     * Sets modified only when the text differs from the press snapshot. It never clears the flag;
     * only setModified(false) does.
     */
    public void keyReleased(KeyEvent evt) {
        if (!plainMode) {
            if (!richPane.getSourceText().equals(lastKeyText)) {
                setModified(true);
            }
        } else {
            if (!plainArea.getText().equals(lastKeyText)) {
                setModified(true);
            }
        }
    }
    
    public void keyPressed(KeyEvent evt) {
        if (!plainMode) {
            lastKeyText = richPane.getSourceText();
        } else {
            lastKeyText = plainArea.getText();
        }
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    public void cut() {
        if (!plainMode) {
            richPane.cutSelection();
        } else {
            plainArea.cut();
        }
    }
    
    public void paste() {
        if (!plainMode) {
            richPane.pasteClipboard();
        } else {
            plainArea.paste();
        }
    }
    
    public void copy() {
        if (!plainMode) {
            richPane.copySelection();
        } else {
            plainArea.copy();
        }
    }
    
    /**
     * A null selection text means nothing is selected.
     */
    public boolean hasSelection() {
        if (!plainMode) {
            return richPane.getSelectionText() != null;
        } else {
            return plainArea.getSelectedText() != null;
        }
    }
    
    /**
     * Deferred to the event dispatch thread with invokeLater, so the change takes effect after
     * pending UI events rather than on return.
     */
    public void setReadOnly(final boolean b) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (plainMode) {
                    plainArea.setEditable(!b);
                } else {
                    richPane.setTextEditable(!b);
                }
            }
        });
    }
    
    public void selectAll() {
        if (!plainMode) {
            richPane.selectAllText();
        } else {
            plainArea.selectAll();
        }
    }
    
    public void setUndoLimit(int limit) {
        undoManager.setLimit(limit);
    }
    
    public void undo() {
        undoSteps(1);
    }
    
    public void redo() {
        redoSteps(1);
    }
    
    /**
     * Steps beyond the available history are skipped by the canUndo check instead of throwing; for
     * example, 5 steps with 2 recorded edits undoes 2. The UI proxy is notified with a null event
     * even when nothing was undone.
     */
    public void undoSteps(int steps) {
        try {
            for (int i = 0; i < steps; i++) {
                if (undoManager.canUndo()) {
                    undoManager.undo();
                }
            }
        } catch (CannotUndoException e) {
            e.printStackTrace();
        }
        settings.getUiProxy().mouseClicked(null);
    }
    
    /**
     * Mirrors undoSteps with canRedo, so surplus steps are ignored.
     */
    public void redoSteps(int steps) {
        try {
            for (int i = 0; i < steps; i++) {
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            }
        } catch (CannotUndoException e) {
            e.printStackTrace();
        }
        settings.getUiProxy().mouseClicked(null);
    }
    
    public boolean canUndo() {
        return undoManager.canUndo();
    }
    
    public boolean canRedo() {
        return undoManager.canRedo();
    }
    
    public Vector getUndoNames() {
        return undoManager.getUndoNames();
        
    }
    
    public Vector getRedoNames() {
        return undoManager.getRedoNames();
        
    }
    
    /**
     * Replaces the editor contents with the host's current source while keeping the caret near its
     * old place. A unique marker comment is inserted at the host's marker position, and the text
     * is cleaned, trimmed to its body and loaded. The marker is then found again in the loaded
     * text, removed, and its offset used as the caret. Does nothing until the host reports ready.
     */
    protected void reload() {
        if (!settings.getHost().isReady()) {
            return;
        }
        
        headerText = "";
        footerText = "";
        
        this.sourceName = settings.getHost().getSourceName();
        
        /* Get the html document from host */
        cleanText = settings.getHost().getSource(false, null, settings.getEncoding());
        
        /*
         * Host may force the dirty flag.
         */
        forcedDirty = (0 <= settings.getHost().dirtyLevel);
        
        // insert a marker that keeps the caret position.
        StringBuffer buf;
        int pos;
        
        // find the place for the marker.
        pos = settings.getHost().findMarkerPosition(cleanText);
        buf = new StringBuffer(cleanText);
        
        
        // ensure that we have a unique marker
        String marker = "<!-- #993$ -->";
        // A negative position means the host found no place, so no marker is inserted and the
        // later search finds nothing. While the marker text already occurs in the source, random
        // digits are appended to the seed and the marker is rebuilt, so each try is longer than
        // the last and the loop ends once the marker is absent.
        if (0 <= pos) {
            int seed;
            StringBuffer seedBuf = new StringBuffer();
            while (cleanText.indexOf(marker) != -1) {
                seed = (int) (Math.random() * Integer.MAX_VALUE);
                seedBuf.append(seed);
                marker = "<!-- #" + seedBuf + "$ -->";
            }
            
            buf.insert(pos, marker);
        }
        
        
        cleanText = buf.toString();
        
        // Cleanup and validation run on the text with the marker included, so restoring the caret
        // depends on cleanUp keeping the marker.
        cleanText = cleanSource(buf.toString());
        
        // update the source editor with the source from the
        // host document if allowed.
        if (settings.hasHostChanges()) {
            // Only the body range goes into the editor; for example, start 40 and end 99 give a
            // 40-character header, a 60-character body, and a footer from offset 100 on. When
            // start equals end plus one, the body is treated as empty.
            int start = TextUtils.findBodyStart(cleanText);
            int end = TextUtils.findBodyEnd(cleanText);
            
            if (end > start) {
                headerText = cleanText.substring(0, start);
                footerText = cleanText.substring(end + 1);
                cleanText = cleanText.substring(start, end + 1);
                pos -= start;
            } else {
                if (start == end + 1) {
                    cleanText = "";
                }
            }
        }
        
        // setText also resets undo history, so the load itself is not undoable.
        setText(cleanText);
        
        // remove the marker again and put the caret where it was.
        try {
            String docText;
            if(plainMode) {
                docText = plainArea.getText();
            } else {
                docText = richPane.getSourceText();
            }
            buf = new StringBuffer(docText);
            // The marker is searched in the text the editor actually holds, after setText has
            // converted line endings.
            pos = buf.indexOf(marker);
            
            // The text is set a second time without the marker, which again clears undo history,
            // before the caret is placed at the marker's former offset.
            if (pos != -1) {
                buf.delete(pos, pos + marker.length());
                
                if (!plainMode) {
                    setText(buf.toString());
                    richPane.setCaretOffset(pos);
                } else {
                    setText(buf.toString());
                    plainArea.setCaretPosition(pos);
                }
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // The marker-free text becomes the dirty baseline; when no marker was found, buf still
        // holds the loaded editor text.
        cleanText = buf.toString();
    }
    
    /**
     * Reads the named source through the host with the configured encoding; any exception from
     * that read propagates to the caller.
     */
    public void loadSource(String source) throws Exception {
        setSource(source, settings.getHost().readSource(source, settings.getEncoding()));
        
    }
    
    /**
     * Unlike setSourceText, resets and then stores the header and footer, and requires start above
     * zero, so a body starting at offset zero leaves the whole text in the editor.
     */
    public void setSource(String sourceName, String text) {
        
        headerText = "";
        footerText = "";
        if (settings.hasHostChanges()) {
            int start = TextUtils.findBodyStart(text);
            int end = TextUtils.findBodyEnd(text);
            
            if (end > start && start > 0) {
                headerText = text.substring(0, start);
                footerText = text.substring(end + 1);
                text = text.substring(start, end + 1);
            }
        }
        
        setText(text);
        this.sourceName = sourceName;
    }
    
    /**
     * Keeps whatever headerText and footerText were already captured and only trims the text to
     * its body; an empty range, where start equals end plus one, loads an empty editor.
     */
    public void setSourceText(String sourceName, String text) {
        
        
        if (settings.hasHostChanges()) {
            int start = TextUtils.findBodyStart(text);
            int end = TextUtils.findBodyEnd(text);
            
            if (end > start) {
                text = text.substring(start, end + 1);
            } else {
                if (start == end + 1) {
                    text = "";
                }
                
            }
        }
        
        setText(text);
        this.sourceName = sourceName;
    }
    
    /**
     * Converts endings with TextUtils according to the platform separator, then replaces the
     * editor text between two undo-history clears, so neither the old history nor the replacement
     * edit can be undone. cleanText is not updated here; callers that need a new dirty baseline
     * call resetDirty or set it themselves.
     */
    public void setText(String s) {
        undoManager.discardAllEdits();
        if (lineSeparator.equals("\r")) {
            s = TextUtils.insertCarriageReturns(s);
        } else {
            s = TextUtils.insertLineFeeds(s);
        }
        if (!plainMode) {
            richPane.setSourceText(s);
        } else {
            plainArea.setText(s);
        }
        clearUndoHistory();
    }

    /**
     * Has no effect in rich mode.
     */
    public void setLineWrap(boolean b) {
        if(plainMode) 
            plainArea.setLineWrap(b);
    }
    
    /**
     * Rebuilds the full document when the host has changes by wrapping the editor text in the
     * stored header and footer. Any empty part is replaced by the default HTML wrapper, and that
     * default is kept in the field. Line endings are then normalized with toCrLf.
     */
    public String getDocumentText() {
        String text = null;
        if (settings.hasHostChanges()) {
            if (headerText.length() == 0) {
                headerText = htmlHeader;
            }
            if (footerText.length() == 0) {
                footerText = htmlFooter;
            }
            
            text = new String(headerText + (plainMode ? plainArea.getText() : richPane.getSourceText()) + footerText);
        } else {
            text = new String(plainMode ? plainArea.getText() : richPane.getSourceText());
        }
        // return document lines with proper ending
        return TextUtils.toCrLf(text);
    }
    
    /**
     * FileWriter writes in the platform default charset, not the configured encoding.
     */
    public void saveToFile(String fName) {
        try {
            String s = getDocumentText();
            FileWriter fw = new FileWriter(fName);
            fw.write(s);
            fw.close();
        } catch (IOException ie) {
            /* write errors are ignored */
        }
    }
    
    public String getRawText() {
        return plainMode ? plainArea.getText() : richPane.getSourceText();
    }
    
    public String getSourceName() {
        return sourceName;
    }
    
    public void setForcedDirty(boolean b) {
        forcedDirty = b;
    }
    
    /**
     * @return true when the document is dirty. this
     * can happen when a user changes the text manually.
     */
    public boolean isDirty() {
        
        boolean dirty = true;
        if(plainMode) {
            dirty = !(plainArea.getText().equals(cleanText));
        } else {
            dirty = !(richPane.getSourceText().equals(cleanText));
        }
        
        // forcedDirty wins even when the text matches the baseline.
        return forcedDirty || dirty;
    }
    
    public void onUpdate() {
        
    }
    
    /**
     * After moving focus, reloads only in VIEW_SOURCE mode with refreshOnFocus set. When the host
     * is ready, this replaces the editor text with host text, and the method then clears undo
     * history and notifies the UI proxy.
     */
    public void requestFocus() {
        if (!plainMode) {
            richPane.requestFocus();
        } else {
            plainArea.requestFocus();
        }
        // reload from the host on focus when the source mode asks for it.
        if (settings.getTabPane().getSourceMode() == HostComponent.VIEW_SOURCE && refreshOnFocus) {
            reload();
            undoManager.discardAllEdits();
            settings.getUiProxy().mouseClicked(null);
        }
    }
    
    public void setDragEnabled(boolean b) {
        if (plainMode) {
            plainArea.setDragEnabled(b);
        }
    }
    
    /**
     * Sets the stored strings to null and empties the editor; setSource or reload assign the
     * header, footer and name again.
     */
    public void clear() {
        headerText = null;
        footerText = null;
        forcedDirty = false;
        cleanText = null;
        pendingText = null;
        sourceName = null;
        if (!plainMode) {
            richPane.setSourceText("");
        } else {
            plainArea.setText("");
        }
    }
    
    /**
     * Makes the current editor text the new baseline and drops the forced flag, so isDirty returns
     * false until the next change.
     */
    public void resetDirty() {
        forcedDirty = false;
        cleanText = getRawText();
    }
    
    /**
     * Returns the text unchanged when it passes validation; a validation failure, or cleanup mode
     * always, routes into cleanup. With a service not set to off, the text is cleaned using the
     * failure message and revalidated, and forcedDirty is set if the cleaned body differs from the
     * original beyond case and surrounding whitespace. Without such a service, or if cleanup or
     * revalidation throws, the error is shown in one deferred dialog. The view's busy state is
     * cleared on every path.
     */
    private String cleanSource(String text) {
        String original = null;
        try {
            original = text;
            if (settings.getCleanUpService() != null && settings.getCleanUpService().getCleanupMode().equals("always")) {
                // The thrown exception carries no message, so in always mode cleanUp receives a
                // null message.
                throw new Exception();
            }
            if (settings.isValidateOnSave()) {
                settings.getHost().checkSource(text, settings.isValidateOnSave());
            }
        } catch (Exception ex) {
            try {
                if (settings.getCleanUpService() != null && !settings.getCleanUpService().getCleanupMode().equals("off")) {
                    text = settings.getCleanUpService().cleanUp(text, ex.getMessage());
                    if (settings.isValidateOnSave()) {
                        settings.getHost().checkSource(text, settings.isValidateOnSave());
                    }
                    // stripWrapper overwrites headerText and footerText; the second call, on the
                    // original text, is the one whose values remain.
                    String head = stripWrapper(text);
                    String sourceTrailed = stripWrapper(original);
                    if (!(sourceTrailed.trim().equalsIgnoreCase(head.trim()))) {
                        forcedDirty = true;
                    }
                } else {
                    final String msg = ex.getMessage();
                    Runnable r = new Runnable() {
                        public void run() {
                            new MessageDialog(settings, "Error clean up", msg, 0).show();
                            errorShown = false;
                        }
                    };
                    // The runnable resets the flag after the dialog's show returns, allowing later
                    // failures to be reported again.
                    if(!errorShown) {
                        SwingUtilities.invokeLater(r);
                        errorShown = true;
                    }
                }
            } catch (Exception pe) {
                final String msg = pe.getMessage();
                Runnable r = new Runnable() {
                    public void run() {
                        settings.getView().setBusy(false);
                        new MessageDialog(settings, "Error clean up", msg, 0).show();
                        errorShown = false;
                    }
                };
                
                if(!errorShown) {
                    SwingUtilities.invokeLater(r);
                    errorShown = true;
                }
            }
        }
        settings.getView().setBusy(false);
        return text;
    }
    
    /**
     * Returns the body range of the text when one is found after offset zero, and as a side effect
     * stores the surrounding parts in headerText and footerText. Otherwise it returns the text
     * unchanged and leaves both fields alone.
     */
    private String stripWrapper(String text) {
        int start = TextUtils.findBodyStart(text);
        int end = TextUtils.findBodyEnd(text);
        
        if (end > start && start > 0) {
            headerText = text.substring(0, start);
            footerText = text.substring(end + 1);
            text = text.substring(start, end + 1);
        }
        
        return text;
        
    }
    
    public void dispose() {
        clear();
        settings = null;
    }
    
    void clearUndoHistory() {
        undoManager.discardAllEdits();
        editsEnabled = false;
    }
    

    /**
     * Copies the host key map into the active editor. Each keystroke bound to a String action name
     * that the UI proxy allows in the source view gets an EditorAction forwarding to the proxy;
     * non-String bindings are skipped. It branches on the current syntax setting with a null
     * check, so nothing is bound if that setting no longer matches the editor built at
     * construction.
     */
    public void bindKeys() {
        if (!settings.isSyntaxHighlighting() ) {
            if(plainArea != null) {
                InputMap map = settings.getHost().getKeyMap();
                KeyStroke[] events = map.keys();
                for (int i = 0; i < events.length; i++) {
                    if (map.get(events[i]) instanceof String) {
                        String actionName = (String) map.get(events[i]);
                        if (settings.getUiProxy().isEnabledinSourceView(actionName)) {
                            plainArea.getActionMap().put(actionName, new EditorAction(this, actionName));
                            plainArea.getInputMap().put(events[i], actionName);
                        }
                    }
                }
            }
        } else {
            if (richPane != null) {
                InputMap map = settings.getHost().getKeyMap();
                KeyStroke[] events = map.keys();
                
                for (int i = 0; i < events.length; i++) {
                    if (map.get(events[i]) instanceof String) {
                        String actionName = (String) map.get(events[i]);
                        if (settings.getUiProxy().isEnabledinSourceView(actionName)) {
                            richPane.getKeyBindings().bind(events[i], new EditorAction(this, actionName));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the rich pane's display settings: a freshly initialized document, fixed colours, tab
     * size 3, 80-column lines and the font from the settings. Called from the constructor before
     * the pane exists.
     */
    ViewOptions createOptions() {
        ViewOptions options = new ViewOptions();
        options.document = new SourceDocument();
        options.document.initialize();
        
        options.editorKit = new EditorKit();
        options.lineNumbering = true;
        // Undo inside the pane is single-level; history is kept by SourceUndoManager through the
        // UndoListener attached to the pane's document.
        options.multiLevelUndo = false;
        options.modificationDetection = true;
        options.syntaxHighlighting = true;
        options.tabSize = 3;
        options.maxLineLength = 80;
        options.linesPerPage = 25;
        options.marginSelectionStyle = StyleFactory.createMarginStyle();
        options.marginColor = Color.black;
        options.marginHighlightColor = new Color(0xccccff);
        options.textAreaBackground = new Color(0xe0e0e0);
        options.paintTextArea = true;
        options.caretColor = Color.black;
        options.blinkCaret = true;
        options.selectionColor = new Color(0x009999);
        options.wordWrap = false;
        options.printPaging = false;
        options.font = new java.awt.Font(settings.getFontName(), java.awt.Font.PLAIN, settings.getFontSize());
        return options;
    }
    
    /**
     * Forwards a bound keystroke to the UI proxy by action name; exceptions from the action are
     * printed and not rethrown.
     */
    static class EditorAction extends AbstractAction {
        
        String actionName;
        
        private final SourcePane pane;
        
        public EditorAction(SourcePane pane, String name) {
            this.pane = pane;
            actionName = null;
            actionName = name;
        }
        
        public void actionPerformed(ActionEvent e) {
            try {
                pane.settings.getUiProxy().doAction(actionName, e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Notifies the UI proxy with a null event on every mouse release in the editor.
     */
    static class MouseClickListener extends MouseAdapter {

        private final SourcePane pane;

        MouseClickListener(SourcePane sour) {
            pane = sour;
        }

        public void mouseReleased(MouseEvent e) {
            pane.settings.getUiProxy().mouseClicked(null);
        }
    }


    /**
     * Reads presentation names from UndoManager's protected edits list to expose undo and redo
     * history.
     */
    static class SourceUndoManager extends UndoManager {

        private final SourcePane pane;

        SourceUndoManager(SourcePane pane) {
            this.pane = pane;
        }

        /**
         * Lists names from the oldest edit up to the next one to undo, in that order; for example,
         * with edits A, B, C and C next to undo, names for A, B and C are returned. With nothing
         * to undo, indexOf(null) gives -1 and the list is empty.
         */
        public Vector getUndoNames() {
            Vector names = new Vector();
            UndoableEdit edit = this.editToBeUndone();
            int toindex = edits.indexOf(edit);
            for (int i = 0; i <= toindex; i++) {
                UndoableEdit ed = edits.elementAt(i);
                names.add(ed.getUndoPresentationName());
            }
            return names;
        }
        
        /**
         * Lists names from the next edit to redo through the end of the list. editToBeRedone is
         * null when nothing can be redone, which gives index -1 and an empty list.
         */
        public Vector getRedoNames() {
            Vector names = new Vector();
            UndoableEdit edit = this.editToBeRedone();
            int start = edits.indexOf(edit);
            if (start < 0) {
                return names;
            }
            for (int i = start; i < edits.size(); i++) {
                UndoableEdit ed = edits.elementAt(i);
                names.add(ed.getRedoPresentationName());
            }
            return names;
        }
    }
    
    /**
     * Records every undoable edit from the editor document, including those fired by setText,
     * which setText then discards, and notifies the UI proxy after each one.
     */
    class UndoListener implements UndoableEditListener {

        public void undoableEditHappened(UndoableEditEvent evt) {
            undoManager.addEdit(evt.getEdit());
            settings.getUiProxy().mouseClicked(null);
        }
    }
}
