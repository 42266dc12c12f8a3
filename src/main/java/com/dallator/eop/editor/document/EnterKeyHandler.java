/*
 * Handles the Enter key in the HTML editor by inserting paragraph-separating characters into the
 * document model and matching elements into its DOM, then reporting the change as an EditRecord.
 * formatAt picks a path from where the caret sits in its paragraph span. reflowBlock adds an <hr>
 * element, one character and a span for it; wrapLine first adds a line-break character and then
 * calls reflowBlock. splitListItem and wrapNested handle list and nested markup. The paths change
 * the DOM tree, the character list and the span layout of the shared HtmlDocument in step, and the
 * offsets in each returned record depend on that order.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;

/**
 * Paragraph-oriented behaviors associated with the ENTER 
 * key during text input.  
 * 
 */

public class EnterKeyHandler 
{
    /**
     * Document whose DOM, character list and span layout these methods read and change; every
     * offset passed between them is a character position in it.
     */
    private final HtmlDocument model;
    
    EnterKeyHandler(HtmlDocument model)
    {
        this.model=model;
    }
    
    /**
     * Format markup when a new paragraph is created at a given character position 
     * and return an EditRecord describing this.
     * @param caret character position at which the paragraph is created
     * @param currentParagraph not used
     * @return edit record describing character index, extent, and paragraphs
     * affected, or <code>null</code> if the position cannot be edited
     */
    public EditRecord formatAt(int caret, DocumentNode currentParagraph)
    {
        EditRecord result=null;
        int startIndex=caret;
        ListableElement currentNode=model.spanAt(caret);

        
        // Only the one character at the caret is checked, and null is returned before anything has
        // been changed.
        if(!model.canEdit(startIndex, 1, false))
        {
            return null;
        }
    
        // In a read-only area only the first or last position accepted by isBoundary is handled
        // specially; any other caret there falls through to the ordinary cases below.
        if(((HtmlElement)currentNode.getMarkup()).isReadOnlyArea() && isBoundary(startIndex, currentNode))
        {
            return formatBoundary(startIndex, currentNode);
        }

        // Caret on the span's first position, or at document start: the separator goes ahead of
        // this paragraph, so its content follows the new one. Example: for a span 10..20, caret 10
        // takes this branch.
        if(currentNode.getStartOffset()==startIndex || startIndex==0)
        {       
            result=reflowBlock(startIndex, true);
        }
        else if (currentNode.getEndOffset()-1==startIndex)
        {   
            // Caret on the span's last position, getEndOffset()-1 (19 for a span 10..20). When no
            // span follows, or the edge test with flag 2 holds, a line break is added through
            // wrapLine; otherwise an <hr> span is placed after the current one.
            if(model.layout.nextOf(currentNode)==null || DocumentEditor.isEdgeParagraph(model, currentNode, 2))
            {
                result= wrapLine(startIndex, true);
            }
            else
            {
                result= reflowBlock(startIndex, false);
            }
        }
        else
        {
            // Mid-paragraph caret: preservePrevious is false, so wrapLine never takes its
            // list-splitting path from here.
            result=wrapLine(startIndex, false);

        }
        
        
        return result;

        
        
    }

    /**
     * Inserts a line-break character at startIndex carrying the current markup, then a separator
     * after it through reflowBlock, and reports 2 positions over three spans from startIndex. With
     * preservePrevious set, content under a ul or ol goes to splitListItem instead, and nested
     * markup goes to wrapNested.
     */
    private EditRecord wrapLine(int startIndex, boolean preservePrevious  )
    {
        ListableElement currentNode = model.spanAt(startIndex);
        int nestDepth;
        
        if(preservePrevious && (((HtmlElement)currentNode.getMarkup()).findAncestor("ul")!=null ||
                ((HtmlElement)currentNode.getMarkup()).findAncestor("ol")!=null))
        {
            return splitListItem(startIndex);
        }
        // Called before the newline is inserted; a non-zero depth hands the rest to wrapNested,
        // which widens the record by two positions per level.
        nestDepth=model.moveNestedElements(startIndex, true);
        if(nestDepth!=0)
        {
            return wrapNested(startIndex, nestDepth, currentNode);
        }
        //Create and add a new line break character.
        CharElement[] characters=new CharElement[1];
        characters[0]=new CharElement('\n',currentNode.getMarkup());  
        ListableElement[] styles=new ListableElement[1];
        // The character and style arrays are parallel: one newline and one span copied from the
        // current paragraph to hold it.
        styles[0]= ParagraphSequence.copyWithRange(currentNode, 0,1);
        model.insertSegments(startIndex, characters,styles);

        // The newline now occupies startIndex, so the separator is placed at startIndex+1, ahead
        // of the text that followed the caret. reflowBlock's own record is dropped because this
        // method reports both insertions together.
        reflowBlock(startIndex+1,true);
        // Two positions, the newline and the hr character. Example: caret 15 gives a record
        // starting at 15, length 2, over the spans from 15.
        return new EditRecord(startIndex,2, model.layout.rangeAt(startIndex, 3)
                ,EditRecord.PLAIN);
        
    }
    
    /**
     * Adds one <hr> element, one HorizontalRule character and one span. Without preservePrevious
     * the character goes at startIndex+1 after the current paragraph and gets a new span. With it,
     * the character goes at startIndex, the current span is relabelled to hold the hr, and the new
     * span begins at startIndex+1. Inside a table the cell is told about the new paragraph, and at
     * a cell's end an extra <p> is added.
     */
    private EditRecord reflowBlock(int startIndex, boolean preservePrevious) {
        ListableElement currentNode=model.spanAt(startIndex);
        ListableElement newParagraph=null;
        int currentOffset=startIndex;

        // The same element object goes into the DOM and is referenced by both the character and
        // the span, which ties the three structures together.
        HtmlElement2 hr=new HtmlElement2("hr");
        hr.setSelfClosing(true);
        HorizontalRule hrChar=new HorizontalRule(' ', hr);
        
        DocumentNode docNode=currentNode.getMarkup();
        
        
        //Insert an <hr> node after the current paragraph, or ahead of it when
        //preservePrevious is set, and give it its own span.
        if(!preservePrevious)
        {   
            // Kind 6 marks a list item; the hr follows the element findMatchingElement returns, or
            // is placed by the enclosing tag when that is null.
            if(currentNode.getBlockKind()==6) //list item
            {
                HtmlElement parent2=model.findMatchingElement((HtmlElement)currentNode.getMarkup(), currentNode);
                
                if(parent2!=null)
                {
                    parent2.getParent2().insertBefore(hr, parent2.nextSibling());
                }
                else
                {
                    if(((HtmlElement)docNode).getTagName().equals("body"))
                    {
                        // Under body with no later span, the hr is appended; otherwise it goes
                        // before the body-level ancestor of the next span's markup, landing
                        // between the two paragraphs.
                        if(currentNode==model.layout.last())
                        {
                            docNode.appendChild(hr);
                        }
                        else
                        {
                            DocumentNode previous=model.nextSpan(currentNode).getMarkup();
                            // The next span's markup must lie beneath docNode for this climb to
                            // stop at its direct child.
                            while(previous.getParent2()!=docNode)
                            {
                                previous=previous.getParent2();       
                            }                      
                            docNode.insertBefore(hr, previous);
                        }
                    }
                    else if(((HtmlElement)docNode).getTagName().equals("td"))
                    {
                        TableElement.CellElement cell=
                                model.findTable(startIndex).getCellAt(startIndex);
                        
                        // Same placement rule as for body, bounded by the cell's last paragraph
                        // instead of the layout's last span.
                        if(currentNode==cell.getLastParagraph())
                        {
                            docNode.appendChild(hr);
                        }
                        else
                        {
                            DocumentNode previous=model.nextSpan(currentNode).getMarkup();
                            while(previous.getParent2()!=docNode)
                            {
                                previous=previous.getParent2();       
                            }                      
                            docNode.insertBefore(hr, previous);
                        }
                    }
                    else if(((HtmlElement)docNode).getTagName().equals("li"))
                    {
                        // Inside an li the hr goes after the li child at or before the caret, as
                        // found by findListItemChild.
                        docNode.insertBefore(hr, findListItemChild(startIndex));
                    }
                    else
                    {
                        docNode.insertBefore(hr, docNode.firstChild());
                    }
                }
            }
            else
            {
                // Non-list paragraph: the hr becomes the next sibling of the paragraph's element.
                DocumentNode parent2=docNode.getParent2();
                parent2.insertBefore(hr, docNode.nextSibling());
            }
            hr.applyStyleRules(model.domDocument.getFontCache(), model.domDocument.getFontMetricsCache(), model.editor);
            
            // growAtEnd widens the current span by one so the layout matches the longer character
            // list, and createNode then starts the hr's span at startIndex+1.
            model.characters.insertElement(startIndex+1, hrChar);
            
            model.layout.growAtEnd(currentNode, 1);
            
            //Create the new span and copy the previous node's character duration.
            ListableElement span2=model.layout.createNode(startIndex+1, currentNode, model, false, false);
            newParagraph=span2;

            span2.setMarkup(hr);
            span2.setBlockKind((byte)6);
            // The list kind is read from the hr's DOM ancestors, so the hr must already be
            // inserted. With both list types present the innermost decides: ol > li > ul > li > hr
            // yields BULLET, and ul > li > ol > li > hr yields NUMBERED.
            if(hr.hasAncestorTag("ul")&& hr.hasAncestorTag("ol"))
            {
                HtmlElement ul=hr.findAncestor("ul");
                HtmlElement ol=hr.findAncestor("ol");
               
                if(ul.isDescendantOf((DocumentNode)ol))
                {
                    span2.setSpec(ParagraphSequence.ListKind.BULLET);
                }
                else
                {
                    span2.setSpec(ParagraphSequence.ListKind.NUMBERED);
                }
            }
            else if(hr.hasAncestorTag("ul"))
            {
                span2.setSpec(ParagraphSequence.ListKind.BULLET);
            }
            else if(hr.hasAncestorTag("ol"))
            {
                span2.setSpec(ParagraphSequence.ListKind.NUMBERED);  
            }
            else
            {
                span2.setSpec(ParagraphSequence.ListKind.NORMAL);
            }
            
        }
        else //preservePrevious
        {   if(((HtmlElement)docNode).getTagName().equals("hr")||
                (((HtmlElement)docNode).isReadOnlyArea() && ((HtmlElement)docNode).isSelfClosing()) ||
                (((HtmlElement)docNode).isReadOnlyArea() && 
                        DocumentEditor.isEdgeParagraph(model, currentNode, 1)))
            {//insert the hr directly ahead of the current paragraph
                
                // Here the paragraph's own element is the reference point, so its parent receives
                // the hr as that element's preceding sibling.
                DocumentNode parent2=docNode.getParent2();
                parent2.insertBefore(hr, docNode);
            }
            else
            {
                HtmlElement parent2=model.findMatchingElement((HtmlElement)currentNode.getMarkup(), currentNode);
                
                if(parent2!=null)
                {
                    parent2.getParent2().insertBefore(hr, parent2.nextSibling());
                }
                else if(currentNode.getBlockKind()==8) //div
                {
                    // Kind 8 marks a div; the hr goes before the div child located by
                    // findDivChild.
                    DocumentNode child=findDivChild(startIndex);
                    
                    docNode.insertBefore(hr, (HtmlElement)child);
                }
                else if (currentNode.getBlockKind()!=6)
                {
                    // Other non-list kinds put the hr first in the parent of the paragraph's
                    // element.
                    HtmlElement parent=(HtmlElement) docNode.getParent2();
                    parent.insertBefore(hr,parent.firstChild());
                }
                else //li
                {
                    ((HtmlElement)docNode).insertBefore(hr,
                            ((HtmlElement)docNode).firstChild());
                }
            }
            
            hr.applyStyleRules(model.domDocument.getFontCache(), model.domDocument.getFontMetricsCache(), model.editor);
            
            
            // The character is inserted at the caret itself, so the old text shifts to
            // startIndex+1, where the new span starts. The current span is then turned into the hr
            // span below by setting its kind, list kind and markup.
            model.insertCharacter(startIndex, hrChar);
            
            newParagraph=model.layout.createNode(startIndex+1, currentNode, model, false, false);
            currentNode.setBlockKind((byte)6);
        
            if(hr.hasAncestorTag("ul")&& hr.hasAncestorTag("ol"))
            {
                HtmlElement ul=hr.findAncestor("ul");
                HtmlElement ol=hr.findAncestor("ol");
               
                if(ul.isDescendantOf((DocumentNode)ol))
                {
                    currentNode.setSpec(ParagraphSequence.ListKind.BULLET);
                }
                else
                {
                    currentNode.setSpec(ParagraphSequence.ListKind.NUMBERED);
                }
            }
            else if(hr.hasAncestorTag("ul"))
            {
                currentNode.setSpec(ParagraphSequence.ListKind.BULLET);
            }
            else if(hr.hasAncestorTag("ol"))
            {
                currentNode.setSpec(ParagraphSequence.ListKind.NUMBERED);  
            }
            else
            {
                currentNode.setSpec(ParagraphSequence.ListKind.NORMAL);
            }  
            
            currentNode.setMarkup(hr);
            
        }
        
        // Runs in both modes; the count and the two-span range start out covering the hr alone.
        TableElement table=model.findTable(startIndex);
        
        int positionsAdded=1;
         ListableElement[] modifiedParagraphs=model.layout.rangeAt(currentOffset,2);
 
        if(table!=null)
         {  
            TableElement.CellElement cell=
                    table.getCellAt(startIndex);
            
            if(!preservePrevious)
            {
                // The hr is the cell's last position when the cell ends at or before startIndex+1.
                // Example: startIndex 40 and cell end 41 add the <p>'s newline at 42, and the
                // record grows to 2 positions with its span range moved one offset on.
                if(cell.getEndIndex()<=startIndex+1)
                {
                    // Both new spans are registered with the cell: the hr span here, and the <p>
                    // span through the shared call after this block.
                    cell.addParagraph(newParagraph);
                    //We're at the end of a cell, so we need to create an additional paragraph
                    //terminated by a line break.
                  HtmlElement2 styleDefault=new HtmlElement2("p");
                  
                  cell.getElement().appendChild((DocumentNode)styleDefault);
                
                  styleDefault.applyStyleRules(model.domDocument.getFontCache(), model.domDocument.getFontMetricsCache(), model.editor);
              //Create and add a new line break character.
                  model.characters.insertElement(startIndex+2,new CharElement('\n',styleDefault));  
                  model.layout.growAtEnd(newParagraph, 1);
              //Create the new span and copy the previous node's character duration.
                  ListableElement newParagraph2 =
                          model.layout.createNode(startIndex+2, newParagraph, model, false, false);
                  newParagraph2.setMarkup(styleDefault);
                  newParagraph2.setBlockKind((byte)15);
                  newParagraph2.setSpec(ParagraphSequence.ListKind.NORMAL);

                  positionsAdded++;
                  newParagraph=newParagraph2;
                  modifiedParagraphs=model.layout.rangeAt(currentOffset+1,2);
                 
                }
            }
            
             // Registers the last paragraph created: the hr span, unless the end-of-cell case
             // replaced it with the <p> span.
             cell.addParagraph(newParagraph); 
            
         }
        
        // currentOffset still equals startIndex; the length is 1, or 2 when the cell gained a <p>.
        EditRecord edit= new EditRecord(currentOffset,positionsAdded,modifiedParagraphs,EditRecord.PLAIN);
        
        return edit;
    }

    
    /**
     * Reached from wrapLine when preservePrevious is set and the paragraph has a ul or ol
     * ancestor. It puts a newline at startIndex, an <hr> character at startIndex+1, and appends a
     * new <p> to the end of body. Two spans are linked after the current one, holding the hr with
     * its list kind and the paragraph, and the record reports 2 positions over three spans from
     * startIndex.
     */
    private EditRecord splitListItem(int startIndex)
    {
        
        HtmlElement2 hr=new HtmlElement2("hr");
        HtmlElement2 paragraph=new HtmlElement2("p");
        
        
        ListableElement currentNode=model.spanAt(startIndex);
        // The spans are created and linked before the characters exist; the characters are
        // inserted near the end of the method.
        ListableElement newSpan= 
        ParagraphSequence.copyWithRange(currentNode, startIndex+1, startIndex+2);
        newSpan.setBlockKind((byte)6);
        model.layout.link((ParagraphSequence.ParagraphSpan)currentNode, (ParagraphSequence.ParagraphSpan)newSpan);

        ListableElement newSpan2=
                ParagraphSequence.copyWithRange(model.currentNode,startIndex+2, startIndex+3);
        model.layout.link((ParagraphSequence.ParagraphSpan)newSpan, (ParagraphSequence.ParagraphSpan)newSpan2);
        model.layout.unlink((ParagraphSequence.ParagraphSpan)currentNode);
        
        DocumentNode node=currentNode.getMarkup();
        
        hr.setSelfClosing(true);
        
        if(currentNode.getBlockKind()==6)
        {
            // The li comes from the character at the caret: its own markup if that is an li,
            // otherwise the nearest li ancestor.
            DocumentNode listItem=model.getCharacter(startIndex).getMarkup();
            if(!((HtmlElement)listItem).getTagName().equals("li"))
            {
                listItem=((HtmlElement)model.getCharacter(startIndex).getMarkup()).findAncestor("li");
            }
            if(listItem!=null)
            {
                listItem.insertBefore(hr, findListItemChild(startIndex));
            }
            else
            {
                HtmlElement parent2=model.findMatchingElement((HtmlElement)currentNode.getMarkup(), currentNode);
                if(parent2!=null)
                {
                    parent2.getParent2().insertBefore(hr, parent2.nextSibling());
                }
               else
               {
                 node.insertBefore(hr,node.firstChild());  
               }
            }
        }
        else
        {
            // Outside a list-item span the hr becomes the next sibling of the paragraph element.
            node.getParent2().insertBefore(hr,node.nextSibling());     
        }
        
        
        hr.applyStyleRules(model.domDocument.getFontCache(), model.domDocument.getFontMetricsCache(), model.editor);
      
        
        model.domDocument.getBody().appendChild(paragraph);
        
        paragraph.applyStyleRules(model.domDocument.getFontCache(), model.domDocument.getFontMetricsCache(), model.editor);
     
        
        // Same innermost-list rule as in reflowBlock, applied to the hr span, and valid only
        // because the hr is already in the tree.
        if(hr.hasAncestorTag("ul")&& hr.hasAncestorTag("ol"))
        {
            HtmlElement ul=hr.findAncestor("ul");
            HtmlElement ol=hr.findAncestor("ol");
           
            if(ul.isDescendantOf((DocumentNode)ol))
            {
                newSpan.setSpec(ParagraphSequence.ListKind.BULLET);
            }
            else
            {
                newSpan.setSpec(ParagraphSequence.ListKind.NUMBERED);
            }
        }
        else if(hr.hasAncestorTag("ul"))
        {
            newSpan.setSpec(ParagraphSequence.ListKind.BULLET);
        }
        else if(hr.hasAncestorTag("ol"))
        {
            newSpan.setSpec(ParagraphSequence.ListKind.NUMBERED);  
        }
        else
        {
            newSpan.setSpec(ParagraphSequence.ListKind.NORMAL);
        }
        
         newSpan.setMarkup(hr);
         newSpan2.setMarkup(paragraph);
         

         // The newline keeps the old markup and the hr character follows it; the last character in
         // the list is then given the new paragraph as markup.
         model.characters.insertElement(startIndex, new CharElement('\n',currentNode.getMarkup()));
         model.characters.insertElement(startIndex+1, new HorizontalRule(' ', hr));
         model.characters.last().setMarkup(paragraph);
         
         int positionsAdded=2;
         ListableElement[] affectedSegments=model.layout.rangeAt(startIndex,3);
         EditRecord record=new EditRecord(startIndex,positionsAdded,affectedSegments,EditRecord.PLAIN);
         return record;
         
    }

    /**
     * Line break for a caret inside nested markup: the newline goes at startIndex and the
     * separator nestDepth positions further on. The count is 2 plus 2 per level; for example,
     * nestDepth 1 gives 4 positions from startIndex, with the spans read from startIndex+1.
     */
    private EditRecord wrapNested(int startIndex, int nestDepth, ListableElement currentNode) {
        CharElement[] characters;
        ListableElement[] styles;
        

        
        characters=new CharElement[1];
        characters[0]=new CharElement('\n',currentNode.getMarkup());
    
        styles=new ListableElement[1];
        styles[0]= ParagraphSequence.copyWithRange(currentNode, 0,1);
        model.insertSegments(startIndex, characters,styles);

        reflowBlock(startIndex+nestDepth+1,true);
         
        int positionsAdded=2+2*nestDepth;
         ListableElement[] modifiedParagraphs=model.layout.rangeAt(startIndex+nestDepth,3);
 

        
        EditRecord record=new EditRecord(startIndex,positionsAdded,modifiedParagraphs,EditRecord.PLAIN);
         return record;
        
    }

    private EditRecord formatBoundary(int startIndex, ListableElement currentNode) {
        //Entering at the top or bottom boundary of an element with a read only area
        //adds a paragraph next to it; any other position is not handled here.
        if(startIndex==currentNode.getStartOffset()) //top boundary
        {
            // Top boundary: the new paragraph goes ahead of this one.
            return reflowBlock(startIndex,true);
        }
        else if(startIndex==currentNode.getEndOffset()-1) //bottom boundary
        {
            // Bottom boundary with a later span: the separator goes ahead of that span, at
            // startIndex+1. Without one, wrapLine adds a line break and may split a list.
            if(model.nextSpan(currentNode)!=null)
            {
                return reflowBlock(startIndex+1,true);
            }
            else
            {
                return wrapLine(startIndex, true);
            }
        }
        else
        {
            // Not reached from formatAt, since isBoundary accepts only the two positions tested
            // above.
            return null;
        }
    
      
    }

    /**
     * True only on the span's first position when the edge test with flag 1 holds, or on its last
     * position when it holds with flag 2.
     */
    private boolean isBoundary(int startIndex, ListableElement currentNode)
    {
        if(startIndex==currentNode.getStartOffset() && 
               DocumentEditor.isEdgeParagraph(model,currentNode,1))
        {
            return true;
        }
        if(startIndex==currentNode.getEndOffset()-1 && 
                DocumentEditor.isEdgeParagraph(model, currentNode, 2))
        {
            return true;
        }
        
        return false;
        
    }
 
    /**
     * Finds the child of the caret's nearest div that reflowBlock inserts the hr before. It scans
     * forward from startIndex past characters whose markup is the div itself. The first other
     * character gives its ancestor directly under the div, or the div's first child if it lies
     * outside the div. Returns null when there is no div or the scan runs off the end.
     */
    private DocumentNode findDivChild(int startIndex)
    {
        DocumentNode div=((HtmlElement)
                model.getCharacter(startIndex).getMarkup()).findAncestor("div");
        if(div==null)
        {
            return null;
        }

        // Inclusive bound: the last valid character index.
        int length=model.getLength() -1;
        int offset=startIndex;
        DocumentNode child=null;
        
        while(offset<=length)
        {
            child=model.getCharacter(offset).getMarkup();
           if(child==div)
           {
               offset++;
           }
           else
           {
               if(child.isDescendantOf(div)==false)
               {
                   return div.firstChild();
               }
 
               if(child.isDescendantOf(div))
               {
                   while(child.getParent2()!=div)
                   {
                       child=child.getParent2();
                   }
                   
                   return child;
               }
           }
        } 
        return null;
    }

 
    /**
     * Finds the node within the caret's nearest li that an hr is inserted before. It scans
     * backward past characters whose markup is the li itself, climbs from the first other
     * character to its ancestor directly under the li, and returns that ancestor's next sibling.
     * Example: with li children a, b, c and the caret in b, it returns c. It gives the li's first
     * child when that character is outside the li or the scan passes index 0, and null without an
     * li.
     */
    private DocumentNode findListItemChild(int startIndex)
    {
        HtmlElement listItem=((HtmlElement)
                model.getCharacter(startIndex).getMarkup()).findAncestor("li");
        if(listItem==null)
        {
            return null;
        }

        int offset=startIndex;
        DocumentNode child=null;
        
        while(offset>=0)
        {
            DocumentNode node=model.getCharacter(offset).getMarkup();
           if(node==listItem)
           {
               offset--;
           }
           else
           {
               if(node.isDescendantOf(listItem)==false)
               {
                   
                   return listItem.firstChild();
               }
 
               if(node.isDescendantOf(listItem))
               {
                   while(node.getParent2()!=listItem)
                   {
                       node=node.getParent2();
                   }
                   child=node;
                   break;
                   
               }
           }
        } 
        return (child==null)?listItem.firstChild():child.nextSibling();
    }
  
}
