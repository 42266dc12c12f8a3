package com.dallator.eop.editor.document;

import com.dallator.eop.editor.CaretPainter;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.util.NodeList2;
import com.dallator.eop.editor.util.TextUtils;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * HtmlDocument represents the editable document model of the editor component.
 * All CharElements are managed in the element list characters. A
 * ParagraphSequence holds the paragraphs of the document.
 *
 * @see DocumentReflower
 * @see CharElement
 * @see ParagraphSequence
 *
 */

public class HtmlDocument implements DocumentModel2 {

    public boolean modified = false;
    protected boolean dirty = false;

    protected EditorSettings editor;

    // Markup document holding the font and font metrics tables
    protected com.dallator.eop.editor.document.html.HtmlDocument selection2;

    // List holding all CharElement instances of the document
    protected ElementList characters;
    // Document layout managing all paragraphs
    protected ParagraphSequence layout;

    // Tables handed to the style rules of new elements
    protected Hashtable attributes3;
    protected Hashtable attributes2;
    // Default formatting attributes
    protected FontAttributes defaultFormat;

    protected DocumentReflower caret;
    // Helper class removing text content of the document
    protected ElementEditor hitTester;

    public static Integer COLOR_SELECT = new Integer( 0 );
    public static Integer DEFAULT_LEVEL = new Integer( 2 );

    boolean enabled = true;

    public Vector selectedNodes = null;
    public DocumentNode selection = null;

    protected String buffer = new String();
    protected String baseUrl;
    private boolean composing;
    private int anchorPosition;
    // Set by beginEdit()
    public boolean applying = false;
    private PendingEdit pending = null;


    EditRecord wrapRangeInList(HtmlElement handle, HtmlElement parent,
            HtmlElement child, HtmlElement ancestor, HtmlElement type,
            ListableElement offset, int i)
    {
        DocumentNode currentNode = ancestor;
        DocumentNode parentNode = null;
        DocumentNode subNode = null;
        DocumentNode current;
        DocumentNode top = null;
        boolean fixOldParent = false;
        DocumentNode listNode = currentNode;
        int count = 0;
        while( !currentNode.equals( parent ) )
        {
            if( parentNode != null )
            {
                top = (DocumentNode)((HtmlElement)currentNode).clone();
                // Detach the first copied node from its old parent once
                if( !fixOldParent )
                {
                    parentNode.getParent2().removeChild( parentNode, false );
                    fixOldParent = true;
                }
                if( ( (HtmlElement)top ).getTagName().equals( "li" ) )
                {
                    CharElement newChar = new CharElement( '\n', null );
                    layout.growAt( i, 1 );
                    characters.insertElement( i + 1, newChar );
                    ListableElement newSpan = layout.convertWithFlags( i + 1,
                            offset, this, false, false );
                    newSpan.setMarkup( top );
                    newSpan.setSpec( offset.getSpec() );
                    newSpan.setAlignment( offset.getAlignment2() );
                    newChar.setMarkup( top );
                    count++;
                }
                top.appendChild( parentNode );
                parentNode = top;
                if( subNode != null )
                    DocumentEditor.moveNodesAfter( (DocumentNode)subNode,
                            (DocumentNode)top, this );
            }
            if( ( currentNode.getParent2() ).equals( handle ) )
                parentNode = (DocumentNode)currentNode;
            subNode = currentNode.nextSibling();
            current = currentNode;
            currentNode = currentNode.getParent2();
            listNode = current;
        }
        parent.insertBefore( (DocumentNode)top, listNode.nextSibling() );
        DocumentEditor.applyStylesRecursively( (HtmlElement)top, selection2
                .getElements(), selection2.getNodes(), editor );
        parent.insertBefore( (DocumentNode)type, (DocumentNode)top );
        getCharacter( i ).setMarkup( type );
        currentNode = child;
        while( !( (HtmlElement)currentNode ).isListContainer() )
        {
            current = currentNode;
            currentNode = (DocumentNode)( (HtmlElement)currentNode )
                    .getParent2();
            ( (HtmlElement)currentNode ).removeChild( (DocumentNode)current,
                    true );
        }
        if( !( (HtmlElement)currentNode ).hasChildren() )
            ( (HtmlElement)currentNode ).getParent2().removeChild(
                    (DocumentNode)currentNode, true );
        offset.setMarkup( (HtmlElement)type );
        offset.setAlignment( (byte)15 );
        offset.setSpec( ParagraphSequence.ListKind.NORMAL );
        type.applyStyleRules( selection2.getElements(),
                selection2.getNodes(), editor );
        ListableElement[] splist = getSpansInRange( i, count + 1 );
        EditRecord re = null;
        if( count != 0 )
            re = new EditRecord( i, count, splist, EditRecord.PLAIN );
        else
            re = new EditRecord( offset.getWidth(), 1, i == getStart()
                    ? new ListableElement[]
                    { offset }
                    : new ListableElement[]
                    { nextSpan( offset ), offset }, EditRecord.INSERT );
        return re;
    }

    void unlinkRange(HtmlElement markup, HtmlElement parent,
            HtmlElement start, HtmlElement end, HtmlElement anchor)
    {
        DocumentNode node = markup;
        DocumentNode next = null;
        while( !node.getParent2().equals( start )
                && !node.getParent2().equals( end ) )
            node = node.getParent2();
        next = node.nextSibling();
        node.getParent2().insertBefore( (DocumentNode)anchor, next );
    }

    boolean canEnterList(HtmlElement range, HtmlElement element)
    {
        if( ( (HtmlElement)range ).isListContainer() )
            return true;
        else if( ( (HtmlElement)range ).includes( element ) )
            return false;
        else
        {
            if( ( (HtmlElement)range ).getTagName().equals( "li" ) )
            {
                if( element.isDescendantOf( range ) )
                    return false;
                else
                    return true;
            }
            else
            {
                if( element.isDescendantOf( range ) )
                    return false;
                else
                {
                    HtmlElement ascent = (HtmlElement)range;
                    while( !ascent.includes( element ) )
                    {
                        if( ( ascent.getTagName() ).equals( "li" ) )
                            return true;
                        ascent = (HtmlElement)ascent.getParent();
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Returns whether there's a style boundary beginning at the specified
     * {@link ListableElement}.
     * <p>
     * A style boundary begins at the given {@link ListableElement} if it is
     * the first paragraph, the first paragraph of a table cell, if it and its
     * successor are in different table cells, if the successor has alignment
     * 6, or depending on the read-only state of the successor's markup.
     *
     * @param span
     *            {@link ListableElement} for which to determine whether a style
     *            boundary begins.
     *
     * @return True if a style boundary begins at the given
     *         {@link ListableElement}.
     */
    private boolean isStyleBoundary(ListableElement span)
    {
        if( layout.first() == span )
        {
            // Very first paragraph
            return true;
        } // End of if

        int width;
        TableElement table;

        // Check relation to table
        width = span.getWidth();
        table = findTable( width );
        TableElement.CellElement cell = null;
        if( table != null )
        {
            cell = table.getCellAt( width );
            if( cell.getFirstParagraph() == span )
            {
                // We're at the beginning of the cell
                return true;
            }
        }

        ListableElement nextSpan = nextSpan( span );

        width = nextSpan.getWidth();

        table = findTable( width );
        if( table != null )
        {
            if( cell != null )
            {
                // Both spans are inside table cells; a boundary exists only
                // if they are in different cells.
                if( table.getCellAt( width ) != cell )
                {
                    return true;
                } // end of if
            }
            else
            {
                // Next span is part of table while this span is not.
                return true;
            }
        }

        if( nextSpan.getAlignment2() == 6 )
            return true;

        int pos = nextSpan.getHeight() - 1;
        HtmlElement nextHtmlParentNode = (HtmlElement)nextSpan.getMarkup();

        if( nextHtmlParentNode.isReadOnlyContent()
                || editor.isModalOpen()
                && !nextHtmlParentNode.isWithinReadOnlyArea( (HtmlElement)selection2
                        .getBody() ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Tests if the given character at the specific position in a document
     * is to be treated as a line break inside a read-only area. Positions at
     * the start or end of the span never qualify.
     *
     * @param pos
     *            Character position in document.
     * @param linespan
     *            ListableElement at specified position.
     * @param newchar
     *            Character at specified position.
     * @return True, if the span's markup is a read-only area without sibling
     *         paragraphs and the character is a linebreak.
     */
    public boolean isSoftBreakAt(int pos, ListableElement linespan, char newchar)
    {
        // Prevent soft breaks as the first or last character in a paragraph
        // span.
        if( linespan.getWidth() == pos || linespan.getHeight() - 1 == pos )
            return false;

        if( ( (HtmlElement)linespan.getMarkup() ).isReadOnlyArea()
                && ( DocumentEditor.countSiblingParagraphs( this, linespan ) == 0 )
                && ( newchar == '\n' ) )
        {
            return true;
        } // End of if
        else
        {
            return false;
        }
    }

    /**
     * Counts the elements enclosing the handed character whose tag is not a
     * known HTML tag and moves the affected nodes.
     *
     * @param start
     *            Index of the selected character element.
     */
    public int countNestedElements(int start)
    {
        return moveNestedElements( start, false );
    }

    /**
     * Counts the elements enclosing the handed character whose tag is not a
     * known HTML tag. Unless countOnly is set, the respective character
     * definitions are swapped via swapSiblingNodes().
     *
     * @param countOnly
     *            Disables modification of current document content
     *
     * @return Nested element count.
     * @param start
     *            Index of the selected character element.
     */
    public int moveNestedElements(int start, boolean countOnly)
    {
        String types = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_";
        int count = 0;
        HtmlElement walkup = (HtmlElement)getCharacter( start ).getMarkup();
        HtmlElement start_node = walkup;
        CharElement start_char = getCharacter( start );
        while( !( walkup instanceof HtmlElement2 ) )
        {
            if( types.indexOf( walkup.getTagName() ) == -1 )
            {
                if( ( ( start_node == walkup ) )
                        && ( start_char instanceof Inspectable )
                        && ( ( (Inspectable)start_char ).isReadOnly() ) )
                {
                    if( ( start_char instanceof ImageElement2 )
                            && ( ( (ImageElement2)start_char ).isIcon() ) )
                        count++;
                }
                else
                    count++;
            }

            walkup = (HtmlElement)walkup.getParent2();
            if( walkup == null )
            {
                break;
            }
        } // End of while

        if( ( !countOnly ) && ( count != 0 ) )
        {
            Vector lefts = new Vector();
            Vector rights = new Vector();
            int md = count;
            int pos = 0;
            int pre = start;
            getCharacter( pre );

            // collect the read-only elements towards the start
            while( md != 0 )
            {
                CharElement act_char = getCharacter( pre );
                if( ( act_char instanceof Inspectable )
                        && ( ( (Inspectable)act_char ).isReadOnly() )
                        && ( ( (Inspectable)act_char ).isEditable() == false )
                        && ( ( start_node.includes( act_char.getMarkup() ) ) ) )
                {
                    lefts.addElement( new Integer( pre ) );
                    md--;
                }
                pre--;
            } // End of while
            pos = start;
            md = count;
            CharElement act_char = getCharacter( pos );

            // collect the matching elements towards the end
            while( md != 0 )
            {
                act_char = getCharacter( pos );
                if( ( act_char instanceof Inspectable )
                        && ( ( (Inspectable)act_char ).isReadOnly() == false )
                        && ( ( (Inspectable)act_char ).isEditable() == false )
                        && ( ( start_node.includes( act_char.getMarkup() ) ) ) )
                {
                    rights.addElement( new Integer( pos ) );
                    md--;
                }
                pos++;
            } // End of while

            this.swapSiblingNodes( start, lefts, rights );
        } // End of if

        return count;
    }

    public void swapSiblingNodes(int start, Vector lefts, Vector rights)
    {
        int border_count = lefts.size();

        // ------------------------------------------------------------------
        // copy the current nesting tree
        // ------------------------------------------------------------------

        // start at the current node and collect all parents together with
        // their clones
        NodeList2 sl_list = new NodeList2();
        NodeList2 sl_list_copy = new NodeList2();

        HtmlElement wnd_node = (HtmlElement)getCharacter( start ).getMarkup();
        while( !( wnd_node instanceof HtmlElement2 ) )
        {
            sl_list.insertElementAt( wnd_node, 0 );
            sl_list_copy.insertElementAt( wnd_node.clone(), 0 );
            wnd_node = (HtmlElement)wnd_node.getParent2();
        } // End of while

        // insert clones of the left elements at the start position
        for( int i = 0; i < border_count; i++ )
        {
            int left_ptr = ( (Integer)lefts.elementAt( i ) ).intValue();
            CharElement tmp_char = getCharacter( left_ptr );
            if( tmp_char instanceof ImageElement2 )
            {
                ImageElement2 al = ( (ImageElement2)tmp_char ).getCounterpart();
                ImageElement2 bl = (ImageElement2)tmp_char.clone();
                characters.insertElement( start, bl );
                al.attach( bl );
                bl.attach( al );
            }
            else
            {
                ToolbarItem al = ( (ToolbarItem)tmp_char ).getCounterpart();
                ToolbarItem bl = (ToolbarItem)tmp_char.clone();
                characters.insertElement( start, bl );
                al.attach( bl );
                bl.attach( al );
            } // End of else
            layout.growAt( start, 1 );
        } // End of for

        // insert clones of the right elements at the start position
        CharElement tmp_char = null;
        int succ_adjust = border_count;

        for( int i = border_count - 1; i >= 0; i-- )
        {
            tmp_char = getCharacter( ( (Integer)rights.elementAt( i ) )
                    .intValue()
                    + succ_adjust );
            int left_ptr = ( (Integer)lefts.elementAt( i ) ).intValue();
            if( tmp_char instanceof ImageElement2 )
            {

                ImageElement2 l = (ImageElement2)getCharacter( left_ptr );
                ImageElement2 newnode = (ImageElement2)tmp_char.clone();

                characters.insertElement( start, newnode );
                l.attach( newnode );
                newnode.attach( l );
            }
            else
            {
                ToolbarItem l = (ToolbarItem)getCharacter( left_ptr );
                ToolbarItem newnode = (ToolbarItem)tmp_char.clone();

                characters.insertElement( start, newnode );
                l.attach( newnode );
                newnode.attach( l );
            } // end of else
            layout.growAt( start, 1 );
            succ_adjust++;

        } // End of for

        // rebuild the cloned nesting tree behind the original one
        HtmlElement n = null;

        n = (HtmlElement)sl_list.firstElement();

        HtmlElement p = (HtmlElement)sl_list_copy.firstElement();

        if( n.nextSibling() != null )
        {
            n.getParent2().insertBefore( (DocumentNode)p, n.nextSibling() );
        }
        else
        {
            n.getParent2().appendChild( (DocumentNode)p );
        }

        p.applyStyleRules( attributes3, attributes2, editor );
        // create all the remaining nodes
        int sl_list_size = sl_list_copy.size();
        for( int i = 1; i <= sl_list_size - 1; i++ )
        {
            n = (HtmlElement)sl_list_copy.elementAt2( i );
            p.appendChild( (DocumentNode)n );
            p = n;
            p.applyStyleRules( attributes3, attributes2, editor );
        } // End of for

        // adjust the nesting of the following characters of the paragraph

        int scan_start = start + border_count;
        int scan_border = spanAt( start ).getHeight();

        DocumentNode succ = null;
        CharElement res = null;
        for( int sc = scan_start; sc < scan_border; sc++ )
        {
            res = getCharacter( sc );
            succ = DocumentEditor.adjustListNesting( sl_list, sl_list_copy, res,
                    succ, this );
        } // End of for
    }

    /**
     * Replaces a length slice of text by the given text. If the text is longer
     * than length, the exceeding characters are inserted after the slice; if
     * it is shorter, the rest of the slice is deleted.
     *
     * @param start
     *            Start index of the slice (0 based.)
     * @param length
     *            Length of the slice.
     * @param text
     *            Text replacing the slice.
     * @param key
     *            Passed to new LinkElement instances when inserting additional
     *            characters.
     * @param attribute
     *            Passed to new LinkElement instances when inserting additional
     *            characters.
     * @return Edit record holding all remaining and affected paragraph spans.
     */
    public EditRecord replaceText(int start, int length, String text,
            String key, String attribute)
    {
        EditRecord record = null;
        CharElement current = null;

        editor.getDocumentModel().addEdit( EditFactory.createEdit( 3, 0,
                editor, start, length, text ) );

        int count = ( ( text.length() > length ) ? length : text.length() );
        for( int i = 0; i < count; i++ )
        {
            current = getCharacter( start + i );
            current.setCharacter( text.charAt( i ) );
        } // End of loop; all text inserted

        ListableElement paragraph = layout.paragraphAt( start );
        record = new EditRecord( start, count,
                new ListableElement[]
                { paragraph }, EditRecord.INSERT );
        if( text.length() > length )
        {

            CaretPainter painter = editor.getComponentHost().getCaretPainter();
            if( painter != null )
                painter.stopBlink( true );
            editor.getComponentHost().processEdit( record, true, true, false );
            LinkElement linked = null;
            if( current instanceof LinkElement )
                linked = ( (LinkElement)current );
            paragraph = layout.paragraphAt( start );
            // Insert additional characters after the slice
            for( int i = length; i < text.length(); i++ )
            {
                if( linked != null )
                {
                    // Continue the link
                    current = new LinkElement( text.charAt( i ),
                            linked.getMarkup(), key, attribute, linked, null );
                    linked = (LinkElement)current;
                }
                else
                {
                    // Plain character with the same markup
                    current = new CharElement( text.charAt( i ), current
                            .getMarkup() );
                }
                characters.insertElement( start + i, current );
                layout.growAt( start + i, 1 );
            } // Insert remaining characters after the slice
            record = new EditRecord( start + length, text.length() - length,
                    new ListableElement[]
                    { paragraph }, EditRecord.PLAIN );

        }
        else if( text.length() < length )
        {
            CaretPainter painter = editor.getComponentHost().getCaretPainter();
            if( painter != null )
                painter.stopBlink( true );
            editor.getComponentHost().processEdit( record, true, true, false );
            record = deleteChars( start + count, length - count );
        }

        return record;
    }

    /**
     * Replaces the character at the specified position by the given one.
     * Special elements are deleted first and the character is inserted
     * instead.
     *
     * @param index
     *            Insertion position.
     * @param c
     *            Character to be inserted.
     */
    public EditRecord insertChar(int index, char c, boolean newLine)
    {
        if( !canEditRange( index, 1, false, true ) )
            return null;
        CharElement marker = getCharacter( index );
        boolean skip = true;
        EditRecord record = null;
        ListableElement[] splist = null;
        if( !( marker instanceof Inspectable )
                && !( marker instanceof ImageStyleAccess )
                && !( marker instanceof ImageElement3 ) )
        {
            marker = characters.getElement( index );
            marker.setCharacter( c );
            splist = layout.getParagraphs( index, 1 );
            record = new EditRecord( index, 1, splist, EditRecord.INSERT );
        } // End of if
        else
        {
            record = deleteChars( index, 1 );
            editor.getComponentHost().processEdit( record, true, true, false );
            skip = false;
        } // End of else
        if( !skip )
        {
            ListableElement fspan = layout.paragraphAt( index );
            record = insertChar( index, c, fspan );
        }
        return record;
    }

    /**
     * Deletes the specified range of CharElement instances defined by start and
     * length.
     *
     * @param start
     *            Index of first char to be deleted.
     * @param length
     *            Number of chars to delete.
     * @return Update record of the deletion.
     */
    public EditRecord deleteChars(int start, int length)
    {
        return removeRange( start, length, false );
    }

    /**
     * Deletes the specified range of CharElement instances defined by start and
     * length.
     *
     * @param start
     *            Index of first char to be deleted.
     * @param length
     *            Number of chars to delete.
     * @return Update record of the deletion.
     */
    public EditRecord removeRange(int start, int length, boolean force)
    {
        if( length == 0 )
            return null;
        if( hitTester == null )
            hitTester = new ElementEditor( this );
        return hitTester.remove( start, length, force );
    }

    /**
     * Replaces the link characters and link images of the specified range by
     * new elements whose markup is created by a ListEditor for an 'a' element.
     *
     * @param start
     *            Index of first char.
     * @param length
     *            Number of chars.
     * @return Update record of the range.
     */
    public EditRecord cloneRange(int start, int length)
    {
        HtmlElement markup = new HtmlElement2( "a" );
        ListEditor listEditor = new ListEditor( this, markup, false );
        listEditor.removeElementAt( start );
        for( int i = start; i < start + length; i++ )
        {
            if( typeAt( i ) == ElementType.LINK_TEXT )
            {
                CharElement marker = getCharacter( i );
                markup = listEditor.createElement( i, marker );
                marker = new CharElement( marker.getCharacter(), markup );
                characters.replaceElement( i, marker );
            }
            else if( typeAt( i ) == ElementType.LINK_IMAGE )
            {
                ImageElement3 image = (ImageElement3)getCharacter( i );
                char character = image.getCharacter();
                markup = listEditor.createElement( i, image );
                ImageElement4 element = new ImageElement4( image.getImage(),
                        markup );
                element.setSourceUrl( image.getSourceUrl() );
                element.setActive( image.isActive2() );
                element.setHoverImage( image.getHoverImage() );
                characters.replaceElement( i, element );
                element.setCharacter( character );
            } // End of if
        }
        listEditor.insertElementAt( start + length );
        ListableElement[] splist = layout.getParagraphs( start, length );
        return new EditRecord( start, length, splist, EditRecord.INSERT );
    }

    /**
     * Resolves the index within the document's content list of the specified
     * CharElement instance.
     *
     * @param ce
     *            CharElement being queried.
     * @return Index of the given CharElement instance. If the element is not
     *         present in the document index contains -1.
     */
    public int indexOfElement(CharElement ce)
    {
        int index = -1;
        try
        {
            index = characters.indexOfElement( ce );
        }
        catch( Exception e )
        {
        }
        return index;
    }

    /**
     * Returns the value of the CharElement at the given index.
     *
     * @param index
     *            Position within document.
     * @return Value at given position.
     */
    public char charAt(int index)
    {
        char c = 0;
        try
        {
            c = characters.getElement( index ).getCharacter();
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
        }
        return c;
    }

    /**
     * Returns the image value of the CharElement at the given index.
     *
     * @param index
     *            Position within document
     * @return Value at given position
     */
    public Image imageAt(int index)
    {
        ElementType type = typeAt( index );
        if( ( type == ElementType.IMAGE )
                || ( type == ElementType.UNSUPPORTED ) )
        {
            return ( (ImageElement4)characters.getElement( index ) ).getImage();
        }
        else if( type == ElementType.LINK_IMAGE )
            return ( (ImageElement3)characters.getElement( index ) ).getImage();
        else
            return null;
    }

    /**
     * Return the value of the URL at the given position
     *
     * @param pos
     *            Position within document
     * @return URL at position
     */
    public URL urlAt(int pos)
    {
        ElementType type = typeAt( pos );
        if( type == ElementType.IMAGE )
        {
            return ( (ImageElement4)characters.getElement( pos ) ).getSourceUrl();
        }
        else if( type == ElementType.LINK_IMAGE )
            return ( (ImageElement3)characters.getElement( pos ) ).getSourceUrl();
        else
            return null;
    }

    /**
     * Return the value of the IMG 'alt' attribute at the given position
     *
     * @param pos
     *            Position within document
     * @return 'alt' value at position
     */
    public String labelAt(int pos)
    {
        ElementType type = typeAt( pos );
        if( type == ElementType.IMAGE )
        {
            return ( (ImageElement4)characters.getElement( pos ) ).getAlt();
        }
        else if( type == ElementType.LINK_IMAGE )
            return ( (ImageElement3)characters.getElement( pos ) ).getAlt();
        else
            return null;
    }

    /**
     * Returns the type of the CharElement at the given index.
     *
     * @param index
     *            Position within document.
     * @return ElementType for given position.
     */
    public ElementType typeAt(int index)
    {
        return characters.getElement( index ).getType();
    }

    /**
     * Returns the selected text.
     *
     * @param start
     *            Start index of the selection.
     * @param length
     *            Length of the selection.
     * @return Text of the selection.
     */
    public String textBetween(int start, int length)
    {
        char[] buf = new char[length];
        for( int i = 0; i < length; i++ )
        {
            buf[i] = characters.getElement( start + i ).getCharacter();
        }
        return String.valueOf( buf );
    }

    /**
     * Copies the specified text to the given string buffer
     *
     * @param start
     *            the start pos
     * @param length
     *            the length
     * @param text
     *            the string buffer for the copied text
     *
     */
    public void copyText(int start, int length, StringBuffer text)
    {
        copyTextTo( start, length, text, false );
    }

    /**
     * Copies the specified text to the given string buffer. If strip is set,
     * all soft hypen characters are stripped from the returned text
     *
     * @param start
     *            the start pos
     * @param length
     *            the length
     * @param text
     *            the string buffer for the copied text
     * @param strip
     *            the strip
     *
     */
    public void copyTextTo(int start, int length, StringBuffer text,
            boolean strip)
    {
        text.setLength( 0 );
        char[] buf = new char[length];
        for( int i = 0; i < length; i++ )
        {
            if( strip )
            {
                // check for soft hyphens and skip them
                char c = characters.getElement( start + i ).getCharacter();
                if( c != '\u00AD' )
                {
                    text.append( c );
                }
            }
            else
            {
                text.append( characters.getElement( start + i ).getCharacter() );
            }
        }
    }

    /**
     * Returns the document's statistics within a Hashtable
     *
     * @return Statistics information
     */

    public Hashtable getStatistics()
    {
        char c;
        char pre;
        int num_char_nospace = 0, num_char_space = 0, num_words = 0, num_images = 0;
        boolean add_curent = false;
        boolean toright = false;
        int num_paragraphs = 0, num_lines = 0;
        ElementType type;
        Hashtable result = new Hashtable();
        int limit = getItemCount() - 1;
        if( limit <= 0 )
        {
            result.put( "charNoSpaces", new Integer( num_char_nospace ) );
            result.put( "charWithSpaces", new Integer( num_char_space ) );
            result.put( "words", new Integer( num_words ) );
            result.put( "images", new Integer( num_images ) );
            result.put( "paragraphs", new Integer( num_paragraphs ) );
            result.put( "lines", new Integer( num_lines ) );
            return result;
        } // End of if

        for( int i = 0; i < limit; i++ )
        {

            type = typeAt( i );
            if( ( ( type == ElementType.TEXT ) || ( type == ElementType.LINK_TEXT ) ) )
            {
                c = characters.getElement( i ).getCharacter();
                if( i > 0 )
                {
                    if( getCharacter( i - 1 ) instanceof ImageElement2 )
                        pre = 'u';
                    else
                        pre = characters.getElement( i - 1 ).getCharacter();
                } // End of if
                else
                    pre = c;
                if( ( c == ' ' ) || ( c == '\u00A0' ) )
                {
                    num_char_space++;
                } // End of if
                else if( ( c != '\n' ) && ( c != '\r' ) )
                {
                    num_char_space++;
                    num_char_nospace++;
                } // End of if
                // detect the beginning of a word
                if( ( i == 0 ) && ( ( c == ' ' ) || ( c == '\u00A0' ) ) )
                {
                    add_curent = false;
                } // End of if
                else if( ( i > 0 ) && ( pre != ' ' ) && ( pre != '\u00A0' )
                        && ( pre != '\r' ) )
                {
                    if( ( ( pre == '\n' ) && ( c != '\n' )
                            && ( ( c != ' ' ) && ( c != '\u00A0' ) ) )
                            || ( toright) )
                    {
                        add_curent = true;
                        toright = false;
                    } // End of if
                    else
                    {
                        add_curent = false;
                    } // End of else
                } // End of else if
                else
                {
                    // All whitespaces
                    if( ( c == '\n' ) || ( c == ' ' ) || ( c == '\u00A0' )
                            || ( c == '\r' ) )
                    {
                        add_curent = false;

                    } // End of if
                    else
                    {
                        add_curent = true;

                    } // End of else
                } // End of else
                if( add_curent )
                {
                    num_words++;
                } // End of if
            } // End of if
            else if( ( i == 0 ) && ( getCharacter( i ) instanceof ImageElement2 ) )
            {
                toright = true;
            } // End of else if
            if( ( type == ElementType.IMAGE )
                    || ( type == ElementType.LINK_IMAGE ) )
            {
                num_images++;
            } // End of if
        } // End of for

        ListableElement[] allparas = this
                .getSpansInRange( 0, this.getItemCount() );
        num_paragraphs = allparas.length;

        num_lines = editor.getImageCache().getLineCount();
        result.put( "charNoSpaces", new Integer( num_char_nospace ) );
        result.put( "charWithSpaces", new Integer( num_char_space ) );
        result.put( "words", new Integer( num_words ) );
        result.put( "images", new Integer( num_images ) );
        result.put( "paragraphs", new Integer( num_paragraphs ) );
        result.put( "lines", new Integer( num_lines ) );
        return result;
    }

    /**
     * Returns the current text
     *
     * @return Current text contained in the document model
     */
    public String getPlainText()
    {
        StringBuffer s;
        char c;
        int limit = getItemCount() - 1;
        if( limit <= 0 )
        {
            return "";
        } // End of if
        s = new StringBuffer();
        for( int i = 0; i < limit; i++ )
        {
            ElementType type = typeAt( i );
            if( ( type == ElementType.TEXT ) || ( type == ElementType.LINK_TEXT ) )
            {
                c = characters.getElement( i ).getCharacter();
                if( ( c == '\r' ) )
                {
                    if( ( typeAt( i + 1 ) != ElementType.HARD_RULER )
                            && ( ( i == 0 ) || ( typeAt( i - 1 ) != ElementType.HARD_RULER ) ) )
                    {
                        s.append( c );
                    } // End of if
                } // End of if
                else
                {
                    s.append( c );
                } // End of else
            } // End of if
        } // End every character within the buffer
        return new String( TextUtils.toCrLf( s.toString() ) );
    }

    /**
     * Creates a JwDocumentSelection instance which represents the selection of
     * the specified range.
     *
     * @param start
     *            Start position of the text
     * @param length
     *            Length of the text
     * @return Selection containing a clone and information of the specified
     *         range.
     */
    public JwDocumentSelection selectionOf(int start, int length)
    {
        CharElement[] charlist = new CharElement[length];
        char[] chars = new char[length];
        int pos = start;
        CharElement ce;
        for( int i = 0; i < length; i++ )
        {
            ce = (CharElement)characters.getElement( pos++ ).clone();
            charlist[i] = ce;
            chars[i] = ce.getCharacter();
        } // End of for
        ListableElement[] splist = layout.getParagraphs( start, length );
        int offset = 0;
        int nextwidth = 0;
        // Clone all paragraph spans
        ListableElement[] nesulist = new ListableElement[splist.length];
        for( int i = 0; i < splist.length; i++ )
        {
            nextwidth = ( (ListableElement)splist[i] ).getHeight()
                    - ( (ListableElement)splist[i] ).getWidth() + offset;
            nextwidth = nextwidth > length ? length : nextwidth;
            nesulist[i] = ParagraphSequence.copyWithRange( splist[i], offset,
                    nextwidth );
            offset = nextwidth;
        } // End of for every paragraph
        JwDocumentSelection selection = null;
        String text = new String( chars );
        Point point = new Point( start, length );
        selection = new JwDocumentSelection( charlist, nesulist, text,
                extractText( true, point, false, false, null, null, null ) );
        return selection;
    }

    /**
     * Returns the Font instance of the character element at the given
     * position.
     *
     * @param index
     *            Position within document.
     *
     * @return Font instance of the CharElement at the given position.
     */
    public Font fontAt(int index)
    {
        return (Font)( selection2.getElements().get(
                characters.getElement( index ).getValue() ) );
    }

    /**
     * Returns the FontMetrics instance of the character element at the given
     * position.
     *
     * @param index
     *            Position within document.
     * @return FontMetrics instance of the CharElement at the given position.
     */
    public FontMetrics fontMetricsAt(int index)
    {
        return (FontMetrics)( selection2.getNodes().get(
                characters.getElement( index ).getValue() ) );
    }

    /**
     * Returns the FontAttributes at the given document's character. If no
     * character is present, meaning an empty document, the default font/style
     * is returned.
     *
     * @param pos
     *            Character position within document
     * @return FontAttributes at given position
     */
    public FontAttributes formatAt(int pos)
    {
        return ( characters.getCount() == 0 ? defaultFormat : (FontAttributes)characters
                .getElement( pos ).getValue() );
    }

    /**
     * Updates the given range if the editor permits it and sets the applying
     * flag.
     *
     * @return The EditRecord instance of the editable range, or null.
     */
    public EditRecord beginEdit(int start, int length)
    {
        if( !editor.getPluginRegistry().isEditable() )
            return null;
        EditRecord record = updateRangeWithUndo( start, length );
        applying = true;
        return record;
    }

    /**
     * Records an edit for the given range and text and applies the text to
     * the document.
     *
     * @param pos
     *            Position within document
     * @param length
     *            length of the range
     * @param text
     *            text to apply
     * @return EditRecord for the range
     */
    public EditRecord insertTextAt(int pos, int length, String text)
    {
        editor.getDocumentModel().addEdit( EditFactory.createEdit( 12, 0,
                editor, pos, length, text ) );
        return applyClass( text, pos, length );
    }

    private Vector collectNodes(ListableElement[] splist, int s_to)
    {
        return wrapNodes( splist, s_to, false );
    }
}
