/*
 * Shared state and tree-placement helpers for builders that wrap the character elements of an
 * HtmlDocument in HTML markup; subclasses supply markupFor, beginRange and endRange. rebuildRange,
 * linkNode and collectNodes all place nodes relative to currentTag, so it must be set first.
 * linkNode and collectNodes also read position as the span being built.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.util.NodeList2;

import java.util.Hashtable;

abstract class ElementBuilder {
    ElementBuilder(final HtmlDocument doc){
      container = doc;
    }

    public abstract HtmlElement markupFor(int count, CharElement r);

    public abstract void beginRange(int n);

    public abstract void endRange(int n);

    /**
     * False for '\n', '\r', a non-icon ImageElement2 and any other Inspectable; an icon
     * ImageElement2 passes the last test because ImageElement2 is exempted there.
     */
    boolean isTextual(CharElement r){

      boolean ret = true;
      ret &= r.getCharacter() != '\n';
      ret &= r.getCharacter() != '\r';
      ret &= !(r instanceof ImageElement2)
        || ((ImageElement2)r).isIcon();
      ret &= (!(r instanceof Inspectable)
              || r instanceof ImageElement2);
      return ret;
    }

    NodeList2 rightIcons = null;
    NodeList2 leftIcons = null;
    Hashtable leftMap = null;
    Hashtable rightMap = null;
    NodeList2 elements = new NodeList2();
    HtmlElement currentTag = null;
    DocumentNode currentNode = null;
    ListableElement position = null;
    int index, startIndex = -1, endIndex = -1;
    DocumentNode currentSelection = null;
    boolean done = false;
    String text = null;
    protected final HtmlDocument container;
    boolean simple;

    /**
     * Clones entries markupStart..markupEnd of elements into a nested chain placed after
     * currentTag, then walks characters start..end-1 through adjustListNesting, carrying forward
     * the node it last returned; a markupStart at or past the size of elements does nothing.
     */
    void rebuildRange(int markupStart, int markupEnd, int start, int end){
      if(markupStart >= elements.size()){
        return;
      }
      NodeList2 newElements = new NodeList2();
      NodeList2 oldElements = new NodeList2();
      for(int x = 0, y = elements.size(); x < y; x++){
        oldElements.addElement(elements.elementAt2(x));
      }

      DocumentNode one = null;
      if(markupStart > 0){
        one = (DocumentNode)oldElements.elementAt2(markupStart - 1);
      }
      DocumentNode tagX = (DocumentNode)oldElements.elementAt2(markupStart);
      tagX = (DocumentNode)((HtmlElement)tagX).clone();
      newElements.addElement(tagX);
      // With markupStart 0 the first clone goes into currentTag's parent, right after currentTag;
      // otherwise it goes into the preceding entry.
      if(markupStart == 0){
        currentTag.getParent2().insertBefore(tagX, currentTag.nextSibling());
      } else {
        one.insertBefore(tagX, currentTag.nextSibling());
      }
      ((HtmlElement)tagX).applyStyleRules(leftMap, rightMap, container.editor);
      for(int x = markupStart + 1; x <= markupEnd; x++){
        DocumentNode old = (DocumentNode)((HtmlElement)oldElements.elementAt2(x)).clone();
        tagX.appendChild(old);
        tagX = old;
        newElements.addElement(tagX);
        ((HtmlElement)tagX).applyStyleRules(leftMap, rightMap, container.editor);
      }

      // Drops the first markupStart entries of the copy so index 0 matches the first clone;
      // markupStart 2 drops two.
      for(int x = markupStart; x > 0; x--){
        oldElements.removeElementAt2(0);
      }
      tagX = null;
      for(int x = start; x < end; x++){
        tagX = DocumentEditor.adjustListNesting(oldElements, newElements, container.getCharacter(x),
                                                tagX, container);
        if(tagX == null){
          break;
        }
      }
    }

    /**
     * Places currentTag under tagResult before the first character, from index onward across
     * position and later spans, whose markup differs. It goes before that markup's branch if the
     * markup lies under tagResult, else at the end. Spans of block kind 6 are scanned through;
     * having no further span, or reaching one of another kind, ends the search.
     */
    void collectNodes(DocumentNode tagResult, int index){
      DocumentNode n;
      boolean finished = false;
      ListableElement temp = position;
      while(!finished){
        for(int y = temp.getEndOffset(); index < y; index++){
          n = container.getCharacter(index).getMarkup();
          if(n != tagResult){
            if(n.isDescendantOf(tagResult)){
              DocumentNode u = DocumentEditor.findLastNodeBefore(tagResult, n, true);
              tagResult.insertBefore(currentTag, u);
            } else {
              tagResult.appendChild(currentTag);
            }
            finished = true;
            break;
          }
        }
        if(!finished){
          temp = container.nextSpan(temp);
          if(temp == null){
            tagResult.appendChild(currentTag);
            finished = true;
          } else {
            if(temp.getBlockKind() == 6){
              continue;
            } else {
              if(temp.getMarkup().isDescendantOf(tagResult)){
                DocumentNode last = DocumentEditor.findLastNodeBefore(tagResult, temp.getMarkup(), true);
                tagResult.insertBefore(currentTag, last);
              } else {
                tagResult.appendChild(currentTag);
              }
              finished = true;
            }
          }
        }
      }
    }

    /**
     * Returns true only when c lies below p, where currentTag goes before p's child leading to c.
     * For a position span of block kind 8 with markup p it does the same against the first
     * character from x whose markup is not p; kind 6 defers to collectNodes; otherwise it appends.
     */
    boolean linkNode(DocumentNode c, DocumentNode p, int x){
      boolean ret = false;
      if(c.isDescendantOf(p)){
        DocumentNode last = DocumentEditor.findLastNodeBefore(p, c, true);
        p.insertBefore(currentTag, last);
        ret = true;
      } else if((position.getBlockKind() == 8) && (p == position.getMarkup())){
        // Seeding from character x - 1 keeps node defined when x already equals the document
        // length.
        DocumentNode node = container.getCharacter(x - 1).getMarkup();
        int len = container.getLength();
        for(; x < len; x++){
          if((node = container.getCharacter(x).getMarkup()) != p){
            break;
          }
        }
        if(node.isDescendantOf(p)){
          DocumentNode last = DocumentEditor.findLastNodeBefore(p, node, true);
          p.insertBefore(currentTag, last);
        } else {
          p.appendChild(currentTag);
        }
      } else if((position.getBlockKind() == 6) && (p == position.getMarkup())){
        collectNodes(p, x);
      } else {
        p.appendChild(currentTag);
      }
      return ret;
    }

}
