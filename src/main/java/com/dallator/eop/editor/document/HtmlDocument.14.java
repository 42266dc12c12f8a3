package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.PositionEvent;
import com.dallator.eop.editor.PositionListener;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.document.html.Selection;
import java.awt.Point;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Hashtable;

public class HtmlDocument implements DocumentModel2
{
    //~ Fields /////////////////////////////////////////////////////////////////

    protected boolean locked = false;
    protected EditorSettings editor;
    protected Selection selection2;
    protected CharacterBuffer characters;
    protected ParagraphSequence layout;
    protected Hashtable properties;
    protected ListableElement current;
    public static Integer COLOR_SELECT = new Integer(0);
    public static Integer TYPE_BLOCK = new Integer(1);
    public static Integer DEFAULT_LEVEL = new Integer(2);
    public static Integer BOLD = new Integer(3);
    public static Integer FONT_UNDERLINE = new Integer(4);
    public static Integer FONT_ITALIC = new Integer(5);
    public static Integer FONT_SUBSCRIPT = new Integer(6);
    public static Integer FONT_SUPERSCRIPT = new Integer(7);
    public static Integer FONT_STRIKETHROUGH = new Integer(9);
    public static Integer BACKGROUND_COLOR = new Integer(10);
    boolean active = true;
    protected String content = new String();
    private int offset;
    public boolean applying = false;
    private PendingEdit pending = null;

    //~ Methods ////////////////////////////////////////////////////////////////

    /** Formats the current selection or current range of selection in the document */
    private EditRecord applyFormatCommand(String commandCaption,String command,
        boolean bool, FontAttributes attribute, Object value)
    {
        Boolean activated = new Boolean(bool);
        int undoRedoType = 0;

        /* Creating the node which will be wrapped around other text tokens eg. <i> */
        HtmlElement element = null;
        boolean enabled = false;

        boolean inMenu = editor.getPluginRegistry().isModified();
        applying = true;

        if (!inMenu)
        {
            if (commandCaption.equalsIgnoreCase("CmdFontSelect"))
            {
                toggleAttribute(DEFAULT_LEVEL, command);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontSize"))
            {
                toggleAttribute(TYPE_BLOCK, command);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontBold"))
            {
                toggleAttribute(BOLD, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontItalic"))
            {
                toggleAttribute(FONT_ITALIC, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontUnderline"))
            {
                toggleAttribute(FONT_UNDERLINE, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontSubScript"))
            {
                toggleAttribute(FONT_SUBSCRIPT, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontSuperScript"))
            {
                toggleAttribute(FONT_SUPERSCRIPT, activated);
            }
            else if (commandCaption.equalsIgnoreCase("cmdFontStrikeThrough"))
            {
                toggleAttribute(FONT_STRIKETHROUGH, activated);
            }
        }

        if (!(commandCaption.equalsIgnoreCase("CmdColorSelect") |
                commandCaption.equalsIgnoreCase("CmdBackgroundColor")) && !inMenu) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return null;
        }

        if (commandCaption.equals("CmdColorSelect")) //$NON-NLS-1$
        {
            undoRedoType = 4;
            toggleAttribute(COLOR_SELECT, command);

            if (!inMenu)
            {
                return null;
            }

            element = new HtmlElement("span"); //$NON-NLS-1$

            String newValue = command;
            element.getAttributes().setAttribute("style", "color:" + newValue); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                      .createRule();
            style.setAttribute("color", newValue); //$NON-NLS-1$
            element.setStyle(style);

            if (value == null)
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }
        }
        else if (commandCaption.equals("CmdFontSelect")) //$NON-NLS-1$
        {
            undoRedoType = 5;
            element = new HtmlElement("span"); //$NON-NLS-1$

            String font = editor.getFontRegistry().getFontFamily(command);
            element.getAttributes().setAttribute("style", "font-family:" + font); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                      .createRule();
            style.setAttribute("font-family", font); //$NON-NLS-1$
            element.setStyle(style);

            // remove if font is changed to default one, add for others
            if (font.equalsIgnoreCase(editor.getLangBase().getString("DF"))) //$NON-NLS-1$
            {
                // remove
                enabled = false;
            }
            else
            {
                enabled = true;
            }
        }
        else if (commandCaption.equals("CmdFontSize")) //$NON-NLS-1$
        {
            undoRedoType = 6;
            element = new HtmlElement("span"); //$NON-NLS-1$

            String newValue = command;

            if (newValue.equalsIgnoreCase(editor.getLangBase().getString("NFZ")) || //$NON-NLS-1$
                    newValue.trim().equalsIgnoreCase("0")) //$NON-NLS-1$
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }

            String unit = editor.getResourceLoader().getFontSizeUnit();
            element.getAttributes().setAttribute("style", "font-size:" + newValue + unit); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                      .createRule();
            style.setAttribute("font-size", newValue + unit); //$NON-NLS-1$
            element.setStyle(style);
        }
        else if (commandCaption.equals("CmdFontBold")) //$NON-NLS-1$
        {
            undoRedoType = 1;

            if (editor.isInMenu())
            {
                element = new HtmlElement("b"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("strong"); //$NON-NLS-1$
            }

            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontItalic")) //$NON-NLS-1$
        {
            undoRedoType = 2;

            if (editor.isInMenu())
            {
                element = new HtmlElement("i"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("em"); //$NON-NLS-1$
            }

            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontUnderline")) //$NON-NLS-1$
        {
            undoRedoType = 3;

            if (editor.isInMenu())
            {
                element = new HtmlElement("u"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("span"); //$NON-NLS-1$
                element.getAttributes().setAttribute("style", "text-decoration:underline"); //$NON-NLS-1$ //$NON-NLS-2$

                //set here Style to see the changes
                com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                          .createRule();
                style.setAttribute("text-decoration", "underline"); //$NON-NLS-1$//$NON-NLS-2$
                element.setStyle(style);
            }

            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontStrikeThrough")) //$NON-NLS-1$
        {
            undoRedoType = 10;
            
            if (editor.isInMenu())
            {
                element = new HtmlElement("strike"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("span"); //$NON-NLS-1$
                element.getAttributes().setAttribute("style", "text-decoration:line-through"); //$NON-NLS-1$ //$NON-NLS-2$
                
                //set here Style to see the changes
                com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                          .createRule();
                style.setAttribute("text-decoration", "line-through"); //$NON-NLS-1$//$NON-NLS-2$
                element.setStyle(style);
            }
            
            enabled = bool;
        }	        
        else if (commandCaption.equals("CmdFontSubScript")) //$NON-NLS-1$
        {
            undoRedoType = 7;
            element = new HtmlElement("sub"); //$NON-NLS-1$
            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontSuperScript")) //$NON-NLS-1$
        {
            element = new HtmlElement("sup"); //$NON-NLS-1$
            undoRedoType = 8;
            enabled = bool;
        }
        else if (commandCaption.equals("CmdBackgroundColor")) //$NON-NLS-1$
        {
            undoRedoType = 11;
            toggleAttribute(BACKGROUND_COLOR, command);

            if (!inMenu)
            {
                return null;
            }

            element = new HtmlElement("span"); //$NON-NLS-1$

            String newValue = command;
            element.getAttributes().setAttribute("style", "background-color:" + newValue); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                      .createRule();
            style.setAttribute("background-color", newValue); //$NON-NLS-1$
            element.setStyle(style);

            if (value == null)
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }
        }


        EditorModel model = editor.getPluginRegistry();
        ArrayList lines = model.getLines();

        EditRecord edit = null;
        TreeNode2 e = null;

        if (lines != null)
        {
            // format whole table cells
            int type = 12;

            TableElement tbl = findTable(model.getAnchor());
            e = EditFactory.createEdit(1, type, editor, tbl.getStartIndex(), tbl.getLength(), attribute);
            editor.getDocumentModel().addEdit(e);

            for (int k = 0; k < lines.size(); k++)
            {
                Point p = editor.getResourceLoader()
                                .getCellRange(model.getAnchor(), (Point) lines.get(k));

                if (p != null)
                {
                    wrapInElement(p.x, p.y - p.x, (HtmlElement) element.clone(),
                        enabled);
                }
            }

            edit = new EditRecord(tbl.getStartIndex(), tbl.getLength(),
                    getSpansInRange(tbl.getStartIndex(), tbl.getLength()),
                    EditRecord.INSERT);
        }
        else
        {
            int slIndx = editor.getPluginRegistry().getCapacity();
            formatAt(slIndx);

            // update undo/redo history
            if (commandCaption.equals("CmdFontSize")) //$NON-NLS-1$
            {
                e = EditFactory.createEdit(1, undoRedoType, editor,
                        model.getCapacity(), model.getCursor(), attribute);
                editor.getDocumentModel().addEdit(e);
            }

            if (commandCaption.equals("CmdFontSelect")) //$NON-NLS-1$
            {
                e = EditFactory.createEdit(1, undoRedoType, editor,
                        model.getCapacity(), model.getCursor(), attribute);
                editor.getDocumentModel().addEdit(e);
            }

            if (!commandCaption.equals("CmdFontSize") && //$NON-NLS-1$
                    !commandCaption.equals("CmdFontSelect")) //$NON-NLS-1$
            {
                e = EditFactory.createEdit(1, undoRedoType, editor,
                        model.getCapacity(), model.getCursor(), attribute);
                editor.getDocumentModel().addEdit(e);
            }

            edit = wrapInElement(model.getCapacity(), model.getCursor(),
                    element, enabled);
        }

        if (e != null)
        {
            e.setParentData((Object) null);
        }

        return edit;
    }
    
    /** Formats the range from rangeStart to rangeEnd in the document. */
    public EditRecord applyFormatToRange(String commandName, String param,
        boolean bool, int rangeStart, int rangeEnd, Object value) {
            HtmlElement element         = null;
            boolean     enabled = false;
        
            if (rangeEnd - rangeStart == 0)
            {
                // nothing to do
                return null;
            }
        
        if (commandName.equals("CmdColorSelect")) //$NON-NLS-1$
        {
            element = new HtmlElement("span"); //$NON-NLS-1$
            
            String newValue = param;
            element.getAttributes().setAttribute("style", "color:" + newValue); //$NON-NLS-1$ //$NON-NLS-2$
            
            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                      .createRule();
            style.setAttribute("color", newValue); //$NON-NLS-1$
            element.setStyle(style);
            
            if (value == null)
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }
        }
                else if (commandName.equals("CmdFontSelect"))
                {
                    element = new HtmlElement("span"); //$NON-NLS-1$

                    String font = editor.getFontRegistry().getFontFamily(param);
                    element.getAttributes().setAttribute("style", "font-family:" + font); //$NON-NLS-1$ //$NON-NLS-2$

                    //set here Style to see the changes
                    com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                              .createRule();
                    style.setAttribute("font-family", font); //$NON-NLS-1$
                    element.setStyle(style);

                    // remove if font is changed to default one, add for others
                    if (font.equalsIgnoreCase(editor.getLangBase().getString("DF")))
                    {
                        // remove
                        enabled = false;
                    }
                    else
                    {
                        enabled = true;
                    }
                }
                else if (commandName.equals("CmdFontSize"))
                {
                    element = new HtmlElement("span"); //$NON-NLS-1$

                    String newValue = param;

                    if (newValue.equalsIgnoreCase(editor.getLangBase()
                                                            .getString("NFZ")))
                    {
                        // remove
                        enabled = false;
                    }
                    else
                    {
                        // add
                        enabled = true;
                    }

                    String unit = editor.getResourceLoader().getFontSizeUnit();
                    element.getAttributes().setAttribute("style",
                        "font-size:" + newValue + unit);

                    //set here Style to see the changes
                    com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                                              .createRule();
                    style.setAttribute("font-size", newValue + unit);
                    element.setStyle(style);
                }
                else if (commandName.equals("CmdFontBold"))
                {
                    if (editor.isInMenu())
                    {
                        element = new HtmlElement("b"); //$NON-NLS-1$
                    }
                    else
                    {
                        element = new HtmlElement("strong"); //$NON-NLS-1$
                    }
                    
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontItalic"))
                {
                    if (editor.isInMenu())
                    {
                        element = new HtmlElement("i"); //$NON-NLS-1$
                    }
                    else
                    {
                        element = new HtmlElement("em");
                    }
                    
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontUnderline")) //$NON-NLS-1$
                {
                    if (editor.isInMenu())
                    {
                        element = new HtmlElement("u"); //$NON-NLS-1$
                    }
                    else
                    {
                        element = new HtmlElement("span");
                        element.getAttributes().setAttribute("style", "text-decoration:underline");
                        
                        //set here Style to see the changes
                        com.dallator.eop.editor.document.style.Rule style = editor.getCanvasBuffer()
                                .createRule();
                        style.setAttribute("text-decoration", "underline");
                        element.setStyle(style);
                    }
                    
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontSubScript")) //$NON-NLS-1$
                {
                    element = new HtmlElement("sub"); //$NON-NLS-1$
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontSuperScript")) //$NON-NLS-1$
                {
                    element = new HtmlElement("sup"); //$NON-NLS-1$
                    enabled = bool;
                }
        

        return wrapInElement(rangeStart, rangeEnd - rangeStart, element, enabled);
    }
    
    /**
     * Location of a node in the document
     */
    public Point locateNode(HtmlElement node)
    {
        if (node == null)
        {
            throw new IllegalArgumentException("Node is null");
        }

        int foundIndex = -1;
        int caretPosition = editor.getPluginRegistry().getCapacity();
        Point returnLocation;

        if (getCharacter(caretPosition).getMarkup().equals(node))
        {
            return this.locateNodeInRun(caretPosition, node);
        }

        if (editor.getPluginRegistry().isModified())
        {
            return this.locateNodeInRun(editor.getPluginRegistry().getSize(),
                node);
        }
        
        /*
         * The HTML root and head elements are located at the top of
         * the document.
         */
        String nodeName = node.getTagName();
        if (nodeName.equals("html") || nodeName.equals("title") || nodeName.equals("meta")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        {
            return new Point(0,0);
        }

        if (nodeName.equals("body"))
        {
            returnLocation = new Point(0, getItemCount());

            return returnLocation;
        }

        int layoutCount = layout.count();

        // used elements:
        ListableElement element = null;
        DocumentNode elementMarkup = null;

        // search in layout with hierarchy
        for (int i = 0; i < layoutCount; i++)
        {
            element = layout.getAt(i);
            elementMarkup = element.getMarkup();

            if (node.equals(elementMarkup))
            {
                returnLocation = new Point(element.getWidth(),
                        element.getHeight());
                        
                return returnLocation;
            }

            if (elementMarkup.isDescendantOf(node))
            {
                returnLocation = findRunEnd(element, node);

                return returnLocation;
            }

            if (node.isDescendantOf(elementMarkup) &&
                    !(node instanceof HtmlElement2))
            {
                returnLocation = findFirstMatchIndex(element, node);

                return returnLocation;
            } 
        }

        // node not found: return the top of the document
        returnLocation = new Point(0, 0);

        return returnLocation;
    }

    /**
     * Location of a node within the layout element at the given position.
     */
    private Point locateNodeInRun(int position, HtmlElement node)
    {
        Point returnLocation;

        if (!(node instanceof HtmlElement2))
        {
                    returnLocation = findFirstMatchIndex(getElementRangeOf(
                                    position), node);

                    return returnLocation;
        }

        ListableElement runElement = getElementRangeOf(position);
        returnLocation = new Point(runElement.getWidth(),
                    runElement.getHeight());

        return returnLocation;
    }

    /**
     * First position in the element whose character markup, other than
     * the element's own markup, includes the node.
     */
    private Point findFirstMatchIndex(ListableElement element, HtmlElement node)
    {
        int start = element.getWidth();
        int end = element.getHeight();

        HtmlElement lastMatch = null;

        HtmlElement elementMarkup = (HtmlElement) element.getMarkup();

        for (int i = start; i < end; i++)
        {
            HtmlElement firstMatch = (HtmlElement) getCharacter(i).getMarkup();

            if (lastMatch != firstMatch)
            {
                lastMatch = firstMatch;

                if (firstMatch != elementMarkup &&
                        firstMatch.includes((DocumentNode) node))
                {
                    return new Point(i, i);
                }
            }
        }

        return new Point(start, start); // failed
    }

    /**
     * Range of the element, extended over the following elements whose
     * markup includes the node.
     */
    private Point findRunEnd(ListableElement element, HtmlElement node)
    {
        Point returnLocation = null;

        int index = layout.indexOf(element);
        int layoutCount = layout.count();

        int start = element.getWidth();
        int end = element.getHeight();

        for (int i = index + 1; i < layoutCount; i++)
        {
            element = layout.getAt(i);

            if (((HtmlElement) element.getMarkup()).includes((DocumentNode) node))
            {
                end = element.getHeight();
            }
            else
            {
                break;
            }
        }

        returnLocation = new Point(start, end);

        return returnLocation;
    }

    /** Apply style attribute to HtmlElement. */
    public void applyStyle(HtmlElement element, String parentStyleInfo)
    {
        String styleInfo = element.getAttributes().getAttribute("style"); //$NON-NLS-1$

        if (parentStyleInfo != null)
        {
            element.setStyle(editor.getCanvasBuffer().createRule());
        }

        if (styleInfo != null)
        {
            element.setStyle(editor.getCanvasBuffer().parseRule(styleInfo));
        }
        else
        {
            //remove
            element.setStyle((com.dallator.eop.editor.document.style.Rule)null);
        }

        DocumentEditor.applyStylesRecursively(element,
            selection2.getElements(), selection2.getNodes(), editor);
    }
    
    /**
     * Lazy support for word counter.
     */
    public PendingEdit getWordCounter() {
        if (null == pending)
            pending = new PendingEdit();
        return pending;
    }
    
    /*
     * Base method for case changing. Converts the passed character to upper
     * case (UPPER), lower case (LOWER) or the opposite case (TOGGLE).
     * The converted value is not stored if 'isTest' is true, the result
     * just tells if this character needs conversion or not.
     */
    private boolean changeCase(CharElement ch, int type, boolean isTest) {
        boolean isConverted = false;
        int chType = Character.getType(ch.getCharacter());
        
        if(Character.LOWERCASE_LETTER == chType && (CaseMode.UPPER == type || CaseMode.TOGGLE == type)) {
            if(!isTest) ch.setCharacter(Character.toUpperCase(ch.getCharacter()));
            isConverted = true;
        } else if(Character.UPPERCASE_LETTER == chType && (CaseMode.LOWER == type || CaseMode.TOGGLE == type)) {
            if(!isTest) ch.setCharacter(Character.toLowerCase(ch.getCharacter()));
            isConverted = true;
        }
        
        return isConverted;
    }
    
    /*
     * Case changing in chunk of text, starting at 'frame' with length 'len'.
     * UPPER, LOWER and TOGGLE convert every letter; SENTENCE and WORDS lower
     * the range first and then raise the first letter of each sentence or word.
     * Only text characters are changed. Returns whether any character was changed.
     */
    public boolean applyCapitalization(int frame, int len, final int type) {
        
        boolean isDone = false;
        int nfr = frame + len;
        
        switch(type) {
            case CaseMode.UPPER:
            case CaseMode.LOWER:
            case CaseMode.TOGGLE:
                for(int n = frame; n < (nfr); n++) {
                    CharElement ch = characters.get(n);
                    ElementType chMkup = ch.getElementType();
                    if((ElementType.TEXT == chMkup || ElementType.LINK_TEXT == chMkup) && changeCase(ch, type, false))
                        isDone = true;
                }
                break;
                
            case CaseMode.SENTENCE:
            case CaseMode.WORDS:
                // lower the whole range before raising the first letters
                applyCapitalization(frame, len, CaseMode.LOWER);
                final BreakIterator iter = CaseMode.SENTENCE == type 
                        ? BreakIterator.getSentenceInstance() : BreakIterator.getWordInstance();
                
                ListableElement stripe = layout.findAt(frame);
                StringBuffer str = new StringBuffer();
                
                ElementType[] mkups = new ElementType[len + frame - stripe.getWidth()];
                
                CharElement ch;
                ElementType chMkup;
                int mn;
                while(true) {
                    mn = stripe.getWidth();
                    int npr = Math.min(nfr, stripe.getHeight());
                    boolean isClear = true;
                    
                    for(int n = mn; n < npr; n++) {
                        ch = characters.get(n);
                        chMkup = ch.getElementType();
                        if(ElementType.TEXT == chMkup || ElementType.LINK_TEXT == chMkup) {
                            if(isClear) {
                                mn = n;
                                isClear = false;
                            }
                            str.append(ch.getCharacter());
                        } else if(!isClear)
                            str.append(str.charAt(str.length() - 1));
                        else 
                            continue;
                        mkups[n - mn] = chMkup;
                    }
                    
                    // process first character on default text stripe
                    if(0 < str.length()) {
                        int n = mn;
                        while(n < npr && (ElementType.LINK_TEXT != mkups[n - mn] && ElementType.TEXT != mkups[n - mn]  
                                || CaseMode.SENTENCE == type && !changeCase(characters.get(n), CaseMode.UPPER, true))) 
                            n++;
                        
                        // process first word capitalization
                        if(n < npr) {
                            // process first character within whole document range (if needed)
                            if(n >= frame) {
                                ch = characters.get(n);
                                ch.setCharacter(Character.toUpperCase(ch.getCharacter()));
                                isDone = true;
                            }
                            
                            iter.setText(str.toString());
                            
                            // go through break locations starting with second word
                            while(iter.next() != -1) {
                                int start = iter.current();
                                
                                // skip breaking locations before the range or before the last raised character
                                if(start >= frame - mn && start > n - mn) {
                                    n = start + mn;
                                    while(n < npr && (ElementType.LINK_TEXT != mkups[n - mn] && ElementType.TEXT != mkups[n - mn]  
                                            || CaseMode.SENTENCE == type && !changeCase(characters.get(n), CaseMode.UPPER, true))) 
                                        n++;
                                    
                                    if(n < npr) {
                                        ch = characters.get(n);
                                        ch.setCharacter(Character.toUpperCase(ch.getCharacter()));
                                        isDone = true;
                                    }
                                }
                            }
                        }
                    }
                    
                    if(npr < nfr) {
                        stripe = layout.next(stripe);
                        str.setLength(0);
                    } else 
                        break;
                }
        }
        
        return isDone; 
    }
    
    //
    //inner classes
    //
    
    class CaretListener implements PositionListener
    {
        int lastCaret = 0;

        public void positionChanged(PositionEvent e)
        {
            int nuCaret = e.getPosition();

            if (nuCaret != lastCaret)
            {
                lastCaret = nuCaret;

                clearAttributes();
            }
        }
    }
    
    // Case change modes used by applyCapitalization.
    private static final class CaseMode {
        private static final int NONE = -1;
        private static final int SENTENCE = 0;
        private static final int LOWER = 1;
        private static final int UPPER = 2;
        private static final int WORDS = 3;
        private static final int TOGGLE = 4;
    }
    
    //
    // PendingEdit class.
    //

    public class PendingEdit {
        public int trend = -1;
        public int baseline = -1;
        public boolean enabled = false;
        
        private String pendingReport = null;
        private int caretPos;
        private int lastCaretPos = -9;
        private Object lastSnapshot;
        private Object lastStamp = new Object();
        
        public void reset() {
            this.lastSnapshot = null;
            this.lastStamp = null;
        }
        
        public boolean hasIncreased() {
            if(enabled) {
                refresh();
                return 0 < trend;
            } else 
                return false;
        }
        
        public String takeReport() {
            refresh();
            final String report = pendingReport;
            this.pendingReport = null;
            return report;
        }
        
        private boolean refresh() {
            if( 0 > baseline)
                return false;
            
            lastSnapshot = editor.getDocumentModel().getLastEdit();
            caretPos = getItemCount();
            
            if(lastCaretPos == caretPos && lastStamp == lastSnapshot)
                return false;
            
            final int count = countWords();
            lastCaretPos = caretPos;
            lastStamp = lastSnapshot;
            
            if(count > baseline)
                trend = 1;
            else if(count < baseline)
                trend = -1;
            else
                trend = 0;
            
            pendingReport = "" + count + "/" + baseline;
            return true;
        }
        
        /*
         * The current count: text characters on both sides of the caret,
         * spaces included and line breaks left out.
         */
        private int countWords() {
            int count = 0;
            int spaceCount = 0;
            int terminus = getItemCount() - 1;
            int startent = null == characters ? 0 : 1 + characters.caret;
            
            int[] starts = {startent, 0};
            int[] ends = {terminus, startent};
            
            for(int p = 0; p < 2; p++) {
                for(int n = starts[p]; n < ends[p]; n++) {
                    final CharElement ch = characters.get(n);
                    final ElementType type = ch.getElementType();
                    if(type == ElementType.TEXT || type == ElementType.LINK_TEXT) {
                        final char c = ch.getCharacter();
                        if(c == ' ' || c == '\u00a0')
                            spaceCount++;
                        else if(c != '\n' && c != '\r')
                            count++;
                    }
                }
            }	
            return count + spaceCount;
        }
    }
}
