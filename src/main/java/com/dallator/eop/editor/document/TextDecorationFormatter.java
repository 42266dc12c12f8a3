/*
 * Applies one inline style rule to a run of characters in the container's element tree, or removes
 * it, character by character, rebuilding the tree as it goes. The constructor's flag picks the
 * mode. When set, beginRange, markupFor and formatIndented route to formatLine, formatChar and
 * endRange, which wrap the run in currentTag. When clear, they route to unformatLine, unformatChar
 * and finishUnformat, which lift the run out of the nearest ancestor carrying the rule. The
 * inherited elements list holds the chain of nodes from the top of the run down to the current
 * character's markup, and each character either pushes levels onto it or pops them. Spans whose
 * style already covers the rule are stripped or replaced, and the replacements table records where
 * their children now belong.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.document.style.Rule;
import com.dallator.eop.editor.util.NodeList2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * currentTag must carry at least one inline rule, and only the first key its rules enumerate is
 * used as the style to add or remove.
 */
class TextDecorationFormatter extends ElementBuilder
  {

  // --------------------------------------------------------------------------------
  // constructors

  TextDecorationFormatter(HtmlDocument container, HtmlElement currentTag, boolean simpleCreate)
    {
    super(container);
    this.currentTag = currentTag;
    this.simple = simpleCreate;
    // The two caches are passed to each applyStyleRules call made after a node is moved, cloned or
    // restyled.
    leftMap = container.domDocument.getFontCache();
    rightMap = container.domDocument.getFontMetricsCache();
    if (simpleCreate)
      {
      // leftIcons records, for each node pushed onto elements, the character position at which it
      // was pushed. Only the formatting path reads it, so it stays null when removing a style.
      leftIcons = new NodeList2();
      }
    // This tag name is what unformatLine and unformatChar look for on a character's markup or its
    // ancestors before searching for a node that carries the rule.
    text = currentTag.getTagName();
    }

  // --------------------------------------------------------------------------------
  // attributes

  Hashtable replacements = new Hashtable();

  /**
   * The node the rule is being removed from, found by findMatchingAncestor in unformatLine.
   */
  HtmlElement matchedNode = null;

  /**
   * The last node moved out of matchedNode to sit after it. Later moves insert after it, so moved
   * siblings keep their order.
   */
  DocumentNode lastInserted = null;

  /**
   * While formatting, the node that directly holds currentTag. While removing in the mid-node
   * case, it is matchedNode's parent.
   */
  DocumentNode parentNode = null;

  // --------------------------------------------------------------------------------
  // implementation

  protected HtmlElement removeRedundantStyle(HtmlElement requested, HtmlElement original)
    {
    // Returns requested when original's style is exactly the rule, a clone of original without the
    // rule when original carries it among other styles, and original unchanged otherwise. Only the
    // first key of requested's rules is checked, so requested must hold at least one rule.
    Hashtable rules = requested.getInlineRules().values;
    // A node without inline rules has nothing redundant to strip.
    if (original.getInlineRules() == null)
      {
      return original;
      }
    Hashtable originalRules = original.getInlineRules().values;
    Enumeration atr = rules.keys();
    String key = null;
    if (atr.hasMoreElements())
      {
      key = (String)atr.nextElement();
      }
    String value = (String)rules.get(key);
    // text-decoration may list several values, so for it the original must contain the requested
    // value, not merely have the property.
    boolean td = key.equals("text-decoration");
    if (key != null && originalRules.get(key) != null && (!td ||hasTextDecoration(original, value)))
      {
      // When the rule is the original's only style and style is its only attribute, the original
      // is equivalent to requested and is replaced by it outright.
      if (originalRules.size() == 1 && original.getAttributes().size() == 1)
        {
        // For text-decoration the whole value must match. 'underline' against 'underline' returns
        // requested, while 'underline,overline' falls through to the clone below.
        if (!td || originalRules.get("text-decoration").equals(value))
          {
          return requested;
          }
        }
      HtmlElement newRequested = (HtmlElement)original.clone();

      // Strips only the requested token from a decoration list. With original 'underline,
      // line-through' and value 'underline', the split gives ['underline','line-through'] and the
      // rebuilt value is 'line-through'.
      if (td &&!originalRules.get("text-decoration").equals(value))
        {
           String[] values = ((String)originalRules.get("text-decoration")).split ("[\b\t\n\f\r, ]+");
           StringBuffer decoration = new StringBuffer();
           for (int i=0;i<values.length;i++)
             {
             if (!values[i].equals(value))
               {
               if (decoration.length() > 0)
                 {
                 decoration.append(",");
                 }
               decoration.append(values[i]);
               }
             }
        newRequested.getInlineRules().setAttribute ("text-decoration", decoration.toString());
        }
      else
        {
        // Any other property, or a decoration equal to the value, is dropped whole.
        newRequested.getInlineRules().values.remove(key);
        }
      // The style attribute is rewritten from the remaining rules, or set to null when none are
      // left, so the attribute and the parsed rules stay in step.
      if (newRequested.getInlineRules().size() != 0)
        {
        newRequested.getAttributes().setAttribute("style", newRequested.getInlineRules().toString());
        }
      else
        {
        newRequested.getAttributes().setAttribute("style", null);
        }
      return newRequested;
      }
    return original;

    }

  /**
   * Only span elements are rewritten; other tags come back unchanged. When a span carries the
   * rule, the tree and replacements are updated so that descendants later passed to relinkNode
   * land in the right place.
   */
  private HtmlElement processSpan(HtmlElement currentTag, boolean firstSpan)
    {
    HtmlElement newTag = currentTag;
    if (newTag.getTagName().equals("span"))
      {
      newTag = removeRedundantStyle(this.currentTag, currentTag);
      if (newTag != currentTag)
        {
        // A clone with the rule stripped takes the span's place in the tree and is restyled.
        if (newTag != this.currentTag)
          {
          currentTag.getParent2().replaceChild(newTag, currentTag, false);
          replacements.put(currentTag, new Replacement(newTag));
          newTag.applyStyleRules(leftMap, rightMap, container.editor);
          }
        else
          {
          // The span carries exactly the rule. As the first span of a chain it is only mapped to
          // currentTag, and the caller (beginRange, formatChar) puts currentTag in its place.
          if (firstSpan)
            {
            replacements.put(currentTag, new Replacement(newTag));
            }
          else
            {
            // Deeper down, the span is removed from the tree. Its parent and next sibling are
            // recorded first, so relinkNode can put its children back where the span stood.
            replacements.put(currentTag, new Replacement(((HtmlElement)currentTag.getParent2()), currentTag.nextSibling()));
            currentTag.getParent2().removeChild(currentTag, false);
            }
          }
        }
      }
    // Returns the stripped clone, currentTag, or the node itself when nothing changed.
    return newTag;
    }

  /**
   * Attaches copyParent, a child of originalParent, under whatever replaced originalParent, and
   * does nothing when originalParent was left as is. Callers descend a chain one first child at a
   * time and call this with each parent and child pair.
   */
  private void relinkNode(DocumentNode originalParent, DocumentNode copyParent)
    {
    Object o = replacements.get(originalParent);
    if (o != null)
      {
      Replacement replacement = (Replacement)o;
      DocumentNode newParent = replacement.replacement;
      // With no anchor the replacement is a clone or currentTag, so the child goes at its end.
      if (replacement.anchor == null)
        {
        newParent.appendChild(copyParent);
        }
      else
        {
        newParent.insertBefore(copyParent, replacement.anchor);
        }
      }
    }

  /**
   *  Moves the style of the current tag into its only child span and drops the current tag.
   */
  private boolean mergeIntoSpan()
    {
    // Acts only when the run began at a node boundary (done) and currentTag wraps exactly one
    // child.
    if (done && currentTag.getChildren() != null && currentTag.getChildren().size() == 1)
      {
      HtmlElement child = (HtmlElement)currentTag.firstChild();
      if (child.getTagName().equals("span"))
        {
        // The span must be the markup of the run's first character; otherwise it covers different
        // text and is left alone.
        if (container.getCharacter(index).getMarkup() != child)
          {
          return false;
          }
        Hashtable rules = null;
        if (child.getInlineRules() != null)
          {
          rules = child.getInlineRules().values;
          }
        // A span without rules gets a copy of all of currentTag's rules.
        if (rules == null)
          {
          child.setInlineRules(new Rule());
          child.getInlineRules().putAll(currentTag.getInlineRules().values);
          }
        else
          {
          Hashtable added = currentTag.getInlineRules().values;
          String key = (String)added.keys().nextElement();
          // Decorations combine: a span with 'underline' merged with currentTag's 'line-through'
          // ends with 'underline,line-through'. Any other property overwrites the span's value.
          if (key.equals("text-decoration") && rules.get(key) != null)
            {
            String value = (String)rules.get(key);
            rules.put(key, value + "," + added.get(key));
            }
          else
            {
            rules.put(key, added.get(key));
            }
          }
        child.getAttributes().setAttribute("style", child.getInlineRules().toString());
        // Hoisting the span in front of currentTag and then removing currentTag leaves the span,
        // now carrying both styles, where currentTag stood.
        currentTag.getParent2().insertBefore(child, currentTag);
        currentTag.getParent2().removeChild(currentTag, false);
        child.applyStyleRules(leftMap, rightMap, container.editor);
        return true;
        }
      }
    return false;
    }

  /**
   * Substring test on elem's text-decoration value, so elem must have inline rules. Returns false
   * when the property is absent.
   */
  private boolean hasTextDecoration(HtmlElement elem, String val)
    {
    String text = elem.getInlineRules().getAttribute("text-decoration");
    if (text != null)
      {
      if (text.equals(val) || text.indexOf(val) != -1)
        {
        return true;
        }
      }
    return false;
    }

  /**
   * Finds the node the rule is to be removed from. That is start itself when it has current's tag
   * name and carries the rule's property (and, for text-decoration, contains the value); otherwise
   * it is the nearest ancestor with that tag name that does. Returns null when the ancestors run
   * out.
   */
  private HtmlElement findMatchingAncestor(HtmlElement current, HtmlElement start)
    {
    String key = (String)current.getInlineRules().values.keys().nextElement();
    boolean td = key.equals("text-decoration");
    String value = current.getInlineRules().getAttribute(key);
    String tag = current.getTagName();
    if (start.getTagName().equals(tag) && start.getInlineRules() != null && start.getInlineRules().values.get(key) != null && (!td ||hasTextDecoration(start, value)))
      {
      return start;
      }
    HtmlElement what = start.findAncestor(tag);
    while(true)
      {
      if (what == null)
        {
        return what;
        }
      // An HtmlElement2 ancestor ends the search and is returned as is, without its rules being
      // checked.
      if (what instanceof HtmlElement2)
        {
        return what;
        }
      // Ancestors with the tag name but no inline rules are skipped.
      if (what.getInlineRules() == null)
        {
        what = what.findAncestor(tag);
        }
      else
        {
        if (what.getInlineRules().values.get(key) != null && (!td ||hasTextDecoration(what, value)))
          {
          return what;
          }
        else
          {
          what = what.findAncestor(tag);
          }
        }
      }
    }

  /**
   * Moves currentTag, which beginRange made wrap the top level, down into elements[firstLine-1],
   * so that it only wraps that node's content from the run's start. Returns the new level, or 0
   * when nothing moved. It acts only when the run's start index equals the position recorded for
   * the top level.
   */
  private int wrapRange(int firstLine, int lastIndex)
    {
    DocumentNode firstTag = (DocumentNode)elements.firstElement();
    if (index == ((Integer)leftIcons.elementAt2(0)).intValue())
      {
      // split becomes the first level whose node has a replacement, or stays firstLine if none has
      // one.
      int split = firstLine;
      for (int i = 0; i <= firstLine; i++)
        {
        if (replacements.get(elements.elementAt2(i)) != null)
          {
          split = i;
          break;
          }
        }
      // withIcon finds where the recorded positions first change. With positions [5,5,5,8] and
      // firstLine 3, the loop stops at 2, so three levels were opened at the same character.
      int withIcon = 0;
      for (withIcon = 0; withIcon <= firstLine -1; withIcon++)
        {
        if (((Integer)leftIcons.elementAt2(withIcon)).intValue() != ((Integer)leftIcons.elementAt2(withIcon +1)).intValue())
          {
          break;
          }
        }
      // The new level is the smaller of the two, so currentTag never sinks below a replaced span
      // or below a level opened at a later character. In the example above with no replacements,
      // split is 3 and firstLine becomes 3.
      if (split <= withIcon +1)
        {
        firstLine = split;
        }
      else
        {
        firstLine = withIcon +1;
        }
      if (firstLine > 0)
        {
        DocumentNode splitCopyTag = (DocumentNode)elements.elementAt2(firstLine -1);
        // Unwraps the top level from currentTag and takes currentTag out of the tree before
        // reinserting it lower down; the unwrapped levels are then restyled.
        currentTag.getParent2().insertBefore(currentTag.removeChild(firstTag, false), currentTag);
        currentTag.getParent2().removeChild(currentTag, false);
        for (int i = 0; i < firstLine; i++)
          {
          ((HtmlElement)elements.elementAt2(i)).applyStyleRules(leftMap, rightMap, container.editor);
          }
        // currentTag becomes the first child of the chosen level's node, and the loop below moves
        // the run's content into it.
        splitCopyTag.insertBefore(this.currentTag, splitCopyTag.firstChild());
        currentTag.applyStyleRules(leftMap, rightMap, container.editor);
        HtmlElement last = null;
        // Starts at the position where that level was collected and walks up to lastIndex.
        int pos = ((Integer)leftIcons.elementAt2(
        firstLine -1)).intValue();
        while (pos < lastIndex)
          {
          CharElement ch = container.getCharacter(pos);
          HtmlElement tag = (HtmlElement)ch.getMarkup();
          // Text held directly by the level's node is re-pointed to currentTag.
          if (tag == splitCopyTag)
            {
            ch.setMarkup(currentTag);
            }
          else
            {
            // A direct child of the level's node is moved whole into currentTag.
            if (tag.getParent2() == splitCopyTag)
              {
              currentTag.appendChild(splitCopyTag.removeChild(tag, false));
              tag.applyStyleRules(leftMap, rightMap, container.editor);
              }
            else
              {
              // last skips the consecutive characters of a tag whose subtree was already moved.
              if (tag != last)
                {
                if (tag.isDescendantOf(splitCopyTag))
                  {
                  DocumentNode node = tag;
                  Vector what = new Vector();

                  what.addElement(node);
                  boolean invalidPath = false;
                  // Collects the path from tag up to the level node's direct child. The path is
                  // abandoned if it passes through currentTag, because that content has already
                  // been moved.
                  while (node.getParent2() != splitCopyTag)

                    {
                    node = node.getParent2();
                    if (node == currentTag)
                      {
                      invalidPath = true;
                      break;
                      }

                    what.insertElementAt(node, 0);
                    }
                  if (!invalidPath)
                    {
                    node = (DocumentNode)what.firstElement();
                    // Moving the topmost node of the path carries the rest of the path with it;
                    // every node on the path is then restyled.
                    currentTag.appendChild(splitCopyTag.removeChild(node, false));
                    int j = what.size();
                    for (int k = 0; k < j; k++)
                      {
                      ((HtmlElement)what.elementAt(k)).applyStyleRules(leftMap, rightMap, container.editor);
                      }
                    last = tag;
                    }
                  }
                }
              }
            }
          pos++;
          }
        }
      // The returned level tells the caller where rebuildRange starts.
      return firstLine;
      }
    return 0;
    }

  /**
   * Closes the current run at lastIndex, where lastTag is the markup of the read-only character
   * that interrupts it. Afterwards the chain and position lists are empty, so the caller can start
   * a new run.
   */
  private void updateFormat(int lastIndex,DocumentNode lastTag)
    {
    if (elements.size() == 0)
      {
      return ;
      }
    // firstIndex becomes the deepest chain level that contains lastTag, or -1 when lastTag lies
    // outside the whole chain.
    int firstIndex = elements.size()-1;
    while (firstIndex >= 0 && !lastTag.isDescendantOf((DocumentNode)elements.elementAt2(firstIndex))
    )
      {
      firstIndex--;
      }
    if (firstIndex < 0)
      {
      // currentTag is not placed yet, so it is attached to the top node. This uses collectNodes
      // for a line of block kind 6 whose markup is that node, and a plain append otherwise.
      if (this.currentTag.getParent2() == null)
        {
        DocumentNode tag = (DocumentNode)elements.firstElement();
        ListableElement le = container.layout.lineAt(startIndex);
        if (le.getBlockKind() == 6 && tag == le.getMarkup())
          {
          collectNodes(tag, lastIndex);
          }
        else
          {
          tag.appendChild(this.currentTag);
          }
        currentTag.applyStyleRules(leftMap, rightMap, container.editor);
        // Each textual character from the run start up to lastIndex gets currentTag as markup, and
        // the node is then split at the run start.
        int pos = this.index;
        while (pos < lastIndex)
          {
          CharElement ch = container.getCharacter(pos);
          if (isTextual(ch))
            {
            ch.setMarkup(currentTag);
            }
          pos++;
          }
        DocumentEditor.splitNodeAt(this.index, startIndex, container);
        }
      else
        {
        // currentTag is already placed: it is folded into its only child span where possible, and
        // the node is split only if that happened.
        if (mergeIntoSpan())
          {
          DocumentEditor.splitNodeAt(index, startIndex, container);
          }
        }
      }
    else
      {
      // When the run began at a node boundary, wrapRange pushes currentTag down before the
      // remaining levels are rebuilt.
      if (done)
        {
        int i = wrapRange(firstIndex, lastIndex);
        if (i <= firstIndex)
          {
          rebuildRange(i, firstIndex, lastIndex, this.endIndex);
          }
        }
      else
        {
        // With more than the top level, rebuildRange is asked for levels 1 through firstIndex.
        if (elements.size() > 1 && firstIndex >= 1)
          {
          rebuildRange(1, firstIndex, lastIndex, this.endIndex);
          }

        else
          {
          // Only the top level holds lastTag and currentTag is still loose. It goes into the top
          // node just before the child leading to lastTag, or at the end, and a non-empty run is
          // re-pointed to it.
          if (currentTag.getParent2() == null && index != lastIndex)
            {
            DocumentNode parent = (DocumentNode)elements.firstElement();
            if (lastTag.isDescendantOf((DocumentNode)elements.firstElement()))
              {
              DocumentNode last = lastTag;
              while (last.getParent2() != parent)
                {
                last = last.getParent2();
                }
              parent.insertBefore(currentTag, last);
              }
            else
              {
              parent.appendChild(currentTag);
              }
            currentTag.applyStyleRules(leftMap, rightMap, container.editor);
            int pos = index;
            while (pos < lastIndex)
              {
              CharElement ch = container.getCharacter(pos);
              if (isTextual(ch))
                {
                ch.setMarkup(currentTag);
                }
              pos++;
              }
            }
          }
        }
      }
    // The chain and both position lists are emptied in every case, so the next character opens a
    // fresh run.
    elements.removeAllElements();
    if (rightIcons != null)
      {
      rightIcons.removeAllElements();
      }
    leftIcons.removeAllElements();
    }

  /**
   * Looks for the property on tag and then its ancestors, and the nearest node that defines it
   * decides. A case-insensitive exact match is true. For text-decoration a comma list is also
   * searched token by token, so 'underline,overline' with value 'overline' is true. Any other
   * value at that node ends the search with false.
   */
  private boolean hasStyleValue(HtmlElement tag, String key, String value)
    {
    while (tag != null)
      {
      Rule rules = tag.getInlineRules();
      if (rules != null)
        {
        // A node without the property does not decide, so the search moves to its parent.
        if (rules.getAttribute(key) == null)
          {
          tag = (HtmlElement)tag.getParent2();
          continue;
          }
        if (rules.getAttribute(key).equalsIgnoreCase(value))
          {
          return true;
          }
        if (key.equals("text-decoration"))
          {
           String text = rules.getAttribute (key);
           if (text.indexOf (",") != -1)
             {
            String[] values = text.split ("[\b\t\n\f\r, ]+");
            for (int i=0;i<values.length;i++)
              {
              if (values[i].equals(value))
                {
                return true;
                }
              }
             }
          }
        break;
        }
      tag = (HtmlElement)tag.getParent2();
      }
    return false;
    }

  /**
   *  Collects the nodes above the character at pos that the new style has to wrap.
   */
  public boolean formatLine(int pos)
    {
    // The result, stored as done by beginRange, is true when the first collected node does not
    // hold the preceding character, so that node can be wrapped whole. It is false when the chain
    // starts at markup shared with earlier text, or when nothing is to be formatted.
    boolean nested = false;
    CharElement ch = container.getCharacter(pos);
    DocumentNode parent = ch.getMarkup();
    // The span bounds limit the backward search below and decide afterEnd in formatChar.
    position = container.spanAt(pos);
    startIndex = position.getStart();
    endIndex = position.getEnd();
    rightIcons = null;

    // The rule to apply is currentTag's first key and its value.
    String key = (String)currentTag.getInlineRules().keys().nextElement();
    String value = currentTag.getInlineRules().getAttribute(key);

    // Horizontal rules and text that already shows the value get nothing. The chain is left empty,
    // which makes formatChar return the markup unchanged.
    if (((HtmlElement)parent).getTagName().equals("hr") || hasStyleValue((HtmlElement)parent, key, value))
      {
      elements.removeAllElements();
      return false;
      }
    CharElement lastTag = null;
    // lastTag is the character before pos, stepping back over newlines, so a line break does not
    // count as preceding text.
    if (pos > startIndex)
      {
      int lastPos = pos -1;
      lastTag = container.getCharacter(lastPos);
      while (lastTag.getCharacter() == '\n' && lastPos > 0)
        {
        lastTag = container.getCharacter(--lastPos);
        }
      }
    // A non-editable character gets a chain of just its markup and no wrapping.
    if (ch instanceof Inspectable)
      {
      if (!((Inspectable)ch).isEditable())
        {
        elements.addElement (parent);
        leftIcons.addElement(new Integer(pos));
        return false;
        }
      }
    if (lastTag == null)
      {
      // At the start of a span held directly by a block, the chain is just the block.
      if (parent instanceof HtmlElement2)
        {
        elements.addElement (parent);
        leftIcons.addElement(new Integer(pos));
        return false;
        }
      else
        {
        nested = true;
        // find the topmost node below the block element
        DocumentNode top = parent;
        for (DocumentNode node = parent; !(node instanceof HtmlElement2); node = node.getParent2())
          {
          top = node;
          }
        // The topmost node is pushed first, then each first child below it down to parent, so
        // parent must lie on that first-child path. Each level goes through processSpan and is
        // relinked under its parent's replacement.
        processSpan((HtmlElement)top, true);
        elements.addElement(top);
        leftIcons.addElement(new Integer(pos));
        DocumentNode prev = top;
        while (top != parent)
          {
          top = top.firstChild();
          relinkNode(prev, top);
          prev = top;
          processSpan((HtmlElement)top, false);
          elements.addElement(top);
          leftIcons.addElement(new Integer(pos));
          }
        }
      }
    else
      {
      if (parent instanceof HtmlElement2)
        {
        elements.addElement (parent);
        leftIcons.addElement(new Integer(pos));
        return false;
        }
      else
        {
        // This character's markup differs from the preceding one's, so the chain starts where the
        // two paths part.
        if (parent != lastTag.getMarkup())
          {
          DocumentNode lastParent = lastTag.getMarkup();
          if (parent.isDescendantOf(lastParent))
            {
            // parent lies below the preceding markup, so the chain starts at the child of
            // lastParent that leads to parent.
            DocumentNode lcp = DocumentEditor.findLastNodeBefore(lastParent, parent, true);
            if (!(lcp instanceof HtmlElement2))
              {
              processSpan((HtmlElement)lcp, true);
              elements.addElement(lcp);
              leftIcons.addElement(new Integer(pos));
              }
            DocumentNode prev = lcp;
            while (lcp != parent)
              {
              lcp = lcp.firstChild();

              relinkNode(prev, lcp);

              prev = lcp;
              processSpan((HtmlElement)lcp, false);
              elements.addElement(lcp);
              leftIcons.addElement(new Integer(pos));
              }

            nested = true;
            }
          else
            {
            // Otherwise the loop climbs to the lowest node that also holds lastParent. last ends
            // as that node's child on the way to parent, or as parent itself when parent already
            // holds lastParent.
            DocumentNode lcp = parent;
            DocumentNode last = lcp;
            while (!lcp.includes(lastParent)) // up to the node holding the last parent too
              {
              last = lcp;
              lcp = lcp.getParent2();
              }
            boolean first = nested;
            // Only a climb of at least one step means the chain starts apart from the preceding
            // text.
            if (lcp != parent)
              {
              nested = true;
              }
            // A block is never pushed, and processSpan runs on the first node only when it starts
            // apart from the preceding text.
            if (!(last instanceof HtmlElement2))
              {
              if (nested)
                {
                if (first)
                  {
                  processSpan((HtmlElement)last, false);
                  }
                else
                  {
                  processSpan((HtmlElement)last, true);
                  }
                }
              elements.addElement(last);
              leftIcons.addElement(new Integer(pos));
              }
            DocumentNode prev = last;
            while (last != parent)
              {
              last = last.firstChild();
              relinkNode(prev, last);
              prev = last;
              processSpan((HtmlElement)last, false);
              elements.addElement(last);
              leftIcons.addElement(new Integer(pos));
              }
            }
          }
        else
          {
          // Same markup as the preceding character: the run continues inside that node, which
          // forms the whole chain.
          elements.addElement(parent);
          leftIcons.addElement(new Integer(pos));
          }
        }
      }
    return nested;
    }

  /**
   * Sets up removal at pos. It finds matchedNode, pushes the chain from it down to the character's
   * markup, and then either moves the character's subtree out of matchedNode or builds copies of
   * the chain to receive it. Returns true when the chain starts apart from the preceding text;
   * with that result elements[0] is later removed from the tree.
   */
  public boolean unformatLine(int pos)
    {
    boolean nested = false;
    lastInserted = null;
    CharElement ch = container.getCharacter(pos);
    HtmlElement last = (HtmlElement)ch.getMarkup();

    if (last instanceof HtmlElement2)
      {
      return false;
      }
    // Without a node of currentTag's tag name on the path there is nothing to remove.
    if (!last.hasAncestorTag(text) && !last.getTagName().equals(text))
      {
      return false;
      }

    matchedNode = findMatchingAncestor(currentTag, last);

    if (matchedNode == null)
      {
      return false;
      }
    position = container.spanAt(pos);
    startIndex = position.getStart();
    endIndex = position.getEnd();
    HtmlElement lastTextual = null;
    // lastTextual is the markup of the character before pos within the span, skipping newlines.
    if (pos > startIndex)
      {
      int lastPos = pos -1;
      CharElement lastCh = container.getCharacter(lastPos);
      while (lastCh.getCharacter() == '\n' && lastPos > startIndex)
        {
        lastCh = container.getCharacter(--lastPos);
        }
      lastTextual = (HtmlElement)lastCh.getMarkup();
      }
    HtmlElement current = last;
    // At the span start, the whole path from the markup up to matchedNode belongs to the run,
    // unless a block comes first.
    if (lastTextual == null)
      {
      nested = true;
      DocumentNode node = last;
      while (!(node instanceof HtmlElement2) && current != matchedNode)
        {
        current = (HtmlElement)node;
        node = node.getParent2();
        }
      if (current == matchedNode)
        {
        // matchedNode is wrapped in a copy that keeps its other rules. When the rule was its only
        // style, removeRedundantStyle returns currentTag and no copy is made.
        HtmlElement newMatched = removeRedundantStyle(currentTag, matchedNode);
        if (newMatched != currentTag)
          {
          matchedNode.getParent2().insertBefore(newMatched, matchedNode);
          newMatched.appendChild(matchedNode.getParent2().removeChild(matchedNode, false));
          newMatched.applyStyleRules(leftMap, rightMap, container.editor);
          }
        }
      }
    else
      {
      if (lastTextual != last)
        {
        // Climbs from the markup until reaching matchedNode, the preceding markup, or a node
        // holding it, pushing each level at the front of the chain.
        if (last != matchedNode)
          {
          HtmlElement node = last;
          while ((node != matchedNode) && (node != lastTextual) && (lastTextual == null || !lastTextual.isDescendantOf(node)))
            {
            current = node;
            node = (HtmlElement)node.getParent2();
            elements.insertElementAt(current, 0);
            }
          // Reaching matchedNode when the preceding markup does not contain it means the run
          // starts apart from earlier text.
          if (node == matchedNode && lastTextual != null && !lastTextual.includes(node))
            {
            nested = true;
            }
          // Otherwise, when the last pushed node lies below where the climb stopped, it is
          // detached from that node, and the climb resumes from there.
          if (!nested && current.isDescendantOf(node))
            {
            node.removeChild(current, false);
            current = node;
            }
          else if (nested)
            {
            current = node;
            HtmlElement newMatched = removeRedundantStyle(currentTag, matchedNode);
            if (newMatched != currentTag)
              {
              matchedNode.getParent2().insertBefore(newMatched, matchedNode);
              newMatched.appendChild(matchedNode.getParent2().removeChild(matchedNode, false));
              newMatched.applyStyleRules(leftMap, rightMap, container.editor);
              current = matchedNode;
              }
            }
          }
        else if (!lastTextual.isDescendantOf(last))
          {
          // The markup is matchedNode itself and the preceding text lies outside it, so the run
          // starts at matchedNode, which is wrapped as above.
          nested = true;

          HtmlElement newMatched = removeRedundantStyle(currentTag, matchedNode);
          if (newMatched != currentTag)
            {
            matchedNode.getParent2().insertBefore(newMatched, matchedNode);
            newMatched.appendChild(matchedNode.getParent2().removeChild(matchedNode, false));
            newMatched.applyStyleRules(leftMap, rightMap, container.editor);
            }
          }
        }
      }
    // Pushes the remaining levels up to matchedNode. Each such level means the run starts inside a
    // node shared with earlier text.
    for (; current != matchedNode; current = (HtmlElement)current.getParent2())
      {
      nested = false;
      elements.insertElementAt(current, 0);
      }
    // matchedNode ends up as elements[0].
    elements.insertElementAt(current, 0);

      if (elements.size() > 1)
        {
        // The run starts mid-node. Copies of levels 1 and below are chained as a sibling right
        // after matchedNode, outside it, and rightIcons lists them top to bottom so later
        // characters can move into the deepest copy.
        if (!nested)
          {
          // copy the chain below the first element behind it
          HtmlElement second = (HtmlElement)elements.elementAt2(1);
          parentNode = ((DocumentNode)elements.firstElement()).getParent2();
          HtmlElement sn = (HtmlElement)second.clone();
          rightIcons = new NodeList2();
          rightIcons.addElement (sn);
          parentNode.insertBefore(sn, ((DocumentNode)elements.firstElement()).nextSibling());
          lastInserted = sn;
          sn.applyStyleRules(leftMap, rightMap, container.editor);
          for (int i = 2; i < elements.size(); i++)
            {
            DocumentNode copy = (DocumentNode)((HtmlElement)elements.elementAt2(i)).clone();
            sn.appendChild(copy);
            sn = (HtmlElement)copy;
            rightIcons.addElement(copy);
            sn.applyStyleRules(leftMap, rightMap, container.editor);
            }
          }
        else
          {
          // The run starts apart. Level 1 is moved out of matchedNode to sit right after it, and
          // lastInserted remembers it so later moves keep their order.
          DocumentNode first = (DocumentNode)elements.firstElement();
          first.getParent2().insertBefore(first.removeChild((DocumentNode)elements.elementAt2(1), false), first.nextSibling());
          lastInserted = (DocumentNode)elements.elementAt2(1);
          for (int i = 1; i < elements.size(); i ++)
            {
            ((HtmlElement)elements.elementAt2(i)).applyStyleRules(leftMap, rightMap, container.editor);
            }
          }
        }
      return nested;
      }

  /**
   * Opens a run at pos; index remembers where it started.
   */
  public void beginRange(int pos)
    {
    if (simple)
      {
      done = formatLine(pos);
      index = pos;
      // The chain starts apart from earlier text, so the top node is wrapped in currentTag.
      if (done)
        {
        DocumentNode first = (DocumentNode)elements.firstElement();
        Object found = replacements.get(first);
        // processSpan mapped the top node to currentTag, so its style is exactly the rule and
        // currentTag simply takes its place; the levels below were already relinked under
        // currentTag by formatLine.
        if (found != null && ((Replacement)found).replacement == currentTag)
          {
          first.getParent2().replaceChild(currentTag, first, false);
          currentTag.applyStyleRules(leftMap, rightMap, container.editor);
          for (int i = 1; i <= elements.size() - 1; i++)
            {
            ((HtmlElement)elements.elementAt2(i)).applyStyleRules(leftMap, rightMap, container.editor);
            }
          }
        else
          {
          // Otherwise currentTag takes the place of the top node, or of its stripped clone, and
          // adopts it as its only child.
          Object replaced = replacements.get(first);
          DocumentNode top = first;
          if (replaced != null)
            {
            top = ((Replacement)replaced).replacement;
            }
          top.getParent2().replaceChild(currentTag, top, false);
          currentTag.appendChild(top);
          currentTag.applyStyleRules(leftMap, rightMap, container.editor);
          // Each level is restyled through its replacement, if it has one.
          for (int i = 0; i < elements.size(); i++)
            {
            Object entry = replacements.get(elements.elementAt2(i));
            HtmlElement tag;
            if (entry != null)
              {
              tag = ((Replacement)entry).replacement;
              }
            else
              {
              tag = (HtmlElement)elements.elementAt2(i);
              }
            if (tag != currentTag)
              {
              tag.applyStyleRules(leftMap, rightMap, container.editor);
              }
            }
          }
        }
      else if (elements.size() > 1)
        {
        // The chain starts at shared markup, so level 1, the first node below the top, is what
        // currentTag wraps. A one-level chain wraps nothing yet, and formatChar places currentTag
        // later.
        DocumentNode second = (DocumentNode)elements.elementAt2(1);
        Object found = replacements.get(second);
        if (found != null)
          {
          HtmlElement tag = ((Replacement)found).replacement;
          // A stripped clone is wrapped where it stands. When the span was mapped to currentTag,
          // currentTag is inserted at the recorded anchor instead.
          if (tag != currentTag)
            {
            ((DocumentNode)elements.firstElement()).replaceChild(currentTag, tag, false);
            currentTag.appendChild(tag);
            }
          else
            {
            DocumentNode anchor = ((Replacement)found).anchor;
            ((DocumentNode)elements.firstElement()).insertBefore(currentTag, anchor);
            }
          }
        else
          {
          ((DocumentNode)elements.firstElement()).replaceChild(currentTag, second, false);
          currentTag.appendChild(second);
          }
        currentTag.applyStyleRules(leftMap, rightMap, container.editor);
        for (int i = 1; i < elements.size(); i++)
          {
          Object entry = replacements.get(elements.elementAt2(i));
          HtmlElement tag;
          if (entry != null)
            {
            tag = ((Replacement)entry).replacement;
            }
          else
            {
            tag = (HtmlElement)elements.elementAt2(i);
            }
          if (tag != currentTag)
            {
            tag.applyStyleRules(leftMap, rightMap, container.editor);
            }
          }
        }
      // parentNode is the node that directly holds currentTag, or null while currentTag is still
      // loose.
      parentNode = currentTag.getParent2();
      }
    else
      {
      index = pos;
      done = unformatLine(pos);
      }
    }

  /**
   * Returns the markup the character at pos should carry while formatting. It extends or restarts
   * the chain as the character's markup moves through the tree.
   */
  public HtmlElement formatChar(int pos, CharElement ch)
    {
    HtmlElement markup = (HtmlElement)ch.getMarkup();
    if (ch instanceof Inspectable && !((Inspectable)ch).isEditable())
      {
      // A read-only character breaks the run. The text before it is finished with updateFormat,
      // and a fresh copy of currentTag starts a new run at pos, unless the chain is already just
      // this character's markup.
      if (((Inspectable)ch).isReadOnly())
        {
        if (elements.size() != 1 || elements.firstElement() != markup)
          {
          updateFormat(pos, markup);
          currentTag = (HtmlElement)currentTag.clone();
          beginRange(pos);
          }
        // A run starting on the read-only character moves its start one past it, which leaves that
        // character out of the range re-pointed later.
        if (pos == index)
          {
          index++;
          }
        }
      else if (pos == index)
        {
        // A non-editable character at the run start clears the chain, so the next character begins
        // afresh.
        elements.removeAllElements();
        leftIcons.removeAllElements();
        }
      return markup;
      }
    // Newlines keep their markup.
    if (ch.getCharacter() == '\n')
      {
      return markup;
      }
    HtmlElement result = markup;
    if (elements.size() == 0)
      {
      // A run is opened here when needed. If the chain is still empty afterwards, the text needs
      // no change.
      beginRange(pos);
      if (elements.size() == 0)
        {
        return result;
        }
      }
    boolean afterEnd = false;
    // Past the span's end every level is popped below, which closes the run.
    if (pos >= endIndex)
      {
      afterEnd = true;
      }
    // Text held directly by the node that holds currentTag belongs in currentTag; other markup is
    // read through replacements.
    if (markup == parentNode)
      {
      result = currentTag;
      }
    else
      {
      Object found = replacements.get(markup);
      if (found != null)
        {
        result = ((Replacement)found).replacement;
        }
      }
    if (markup != elements.lastElement() || afterEnd)
      {
      // Descending: the character lies below the deepest level, so the child leading to it is
      // pushed and processed.
      if (!afterEnd && markup.isDescendantOf((DocumentNode)elements.lastElement()))
        {
        HtmlElement node = (HtmlElement)DocumentEditor.findLastNodeBefore((HtmlElement)elements.lastElement(), markup, true);
        relinkNode((DocumentNode)elements.lastElement(), node);
        elements.addElement(node);
        leftIcons.addElement(new Integer(pos));
        HtmlElement span;
        // First descent of a run that began at shared markup. currentTag is placed now, around the
        // node or in its place, and the text passed since index is re-pointed to it.
        if (!done && currentTag.getParent2() == null)
          {
          DocumentNode first = (DocumentNode)elements.firstElement();
          span = processSpan(node, true);
          if (span == currentTag)
            {
            node.getParent2().replaceChild(currentTag, node, false);
            currentTag.applyStyleRules(leftMap, rightMap, container.editor);
            }
          else
            {
            first.insertBefore(currentTag, span);
            first.removeChild(span, false);
            currentTag.appendChild(span);
            }
          currentTag.applyStyleRules(leftMap, rightMap, container.editor);
          parentNode = first;
          for (int i = index; i < pos; i++)
            {
            CharElement textual = container.getCharacter(i);
            if (isTextual(textual))
              {
              textual.setMarkup(currentTag);
              }
            }
          }
        else
          {
          // currentTag is already placed. A processed node that still sits directly in parentNode
          // moves into currentTag.
          span = processSpan(node, false);
          if (span != currentTag && span.getParent2() == parentNode)
            {
            parentNode.removeChild(span, false);
            currentTag.appendChild(span);
            }
          }
        if (span != currentTag)
          {
          span.applyStyleRules(leftMap, rightMap, container.editor);
          }
        HtmlElement prev = node;
        // Pushes the rest of the path down to the markup, relinking each node into its parent's
        // replacement.
        while (node != markup)
          {
          node = (HtmlElement)node.firstChild();
          elements.addElement(node);
          leftIcons.addElement(new Integer(pos));
          relinkNode(prev, node);
          prev = node;
          HtmlElement child = processSpan(node, false);
          if (child != currentTag)
            {
            child.applyStyleRules(leftMap, rightMap, container.editor);
            }
          }
        if (replacements.get(markup) != null)
          {
          result = ((Replacement)replacements.get(markup)).replacement;
          }
        }
      else if (elements.size() > 0)
        {
        // Ascending or past the end: levels that do not hold the character are popped.
        DocumentNode first = (DocumentNode)elements.firstElement();
        int level;
        // drop the collected nodes that do not contain the current character
        for (level = elements.size() - 1; level >= 0; level--)
          {
          HtmlElement tag = (HtmlElement)elements.lastElement();
          if (!afterEnd && tag.includes(markup)) // the node holds the character
            {
            break;
            }
          // A popped node loses its replacement entry, so later lookups fall back to the node
          // itself.
          if (replacements.get(tag) != null)
            {
            replacements.remove(tag);
            }
          elements.removeElementAt(level);
          leftIcons.removeElementAt(level);
          }
        // No level holds the character, so the run ends here.
        if (level < 0)
          {
          boolean wrapped = false;
          if (currentTag.getParent2() == null)
            {
            // At the span end, currentTag is placed only if the run holds real text: a character
            // already under currentTag, or an editable character other than a newline. A run made
            // only of newlines, for example, is not wrapped.
            if (afterEnd)
              {
              for (int k = startIndex; k < pos; k++)
                {
                CharElement other = container.getCharacter(k);
                if (other.getMarkup().isDescendantOf(currentTag) || (!(other instanceof Inspectable) || ((Inspectable)other).isEditable()) && other.getCharacter() != '\n')
                  {
                  wrapped = true;
                  break;
                  }
                }
              if (wrapped)
                {
                // Scans from pos-1 for the first character whose markup is not the top node, and
                // splitBetween puts currentTag before the child holding it. With pos 8 and
                // characters 7 and 8 in the top node, next is character 9's markup and end is 10.
                DocumentNode next = first;
                int end = pos - 1;
                for (; next == first && end < endIndex - 1; next = container.getCharacter(end++).getMarkup())
                  {
                  }
                splitBetween(next, first, end);
                }
              }
            else
              {
              // Mid-span the character has left the chain entirely, so currentTag goes at the end
              // of the top node.
              first.appendChild(currentTag);
              wrapped = true;
              }
            if (wrapped)
              {
              // end drops one past the span end, and one more when the character before pos is
              // non-editable. With index 15, pos 20 and both cases, characters 15 to 17 are
              // re-pointed.
              int end = pos;
              if (afterEnd)
                {
                end--;
                }
              CharElement previous = container.getCharacter(pos - 1);
              if (previous instanceof Inspectable && !((Inspectable)previous).isEditable())
                {
                end--;
                }
              for (int i = index; i < end; i++)
                {
                CharElement textual = container.getCharacter(i);
                if (isTextual(textual))
                  {
                  textual.setMarkup(currentTag);
                  }
                }
              currentTag.applyStyleRules(leftMap, rightMap, container.editor);
              }
            }
          else
            {
            wrapped = true;
            }
          // Closing: currentTag is folded into a single child span where possible, the node is
          // split at the run start, and a fresh copy of currentTag continues.
          if (wrapped)
            {
            mergeIntoSpan();
            DocumentEditor.splitNodeAt(index, startIndex, container);
            currentTag = (HtmlElement)currentTag.clone();
            }
          // The new run starts at pos, and the character is handled again against the fresh chain.
          beginRange(pos);
          return formatChar(pos, ch);
          }
        // The character lies in a sibling subtree under the level that still holds it, so the
        // child leading to it is pushed.
        if (markup != elements.lastElement())
          {
          HtmlElement last = (HtmlElement)elements.lastElement();
          HtmlElement node = (HtmlElement)DocumentEditor.findLastNodeBefore(last, markup, true);
          relinkNode(last, node);
          boolean detach = false;
          HtmlElement span;
          // Back at the top level of a run that began at shared markup, the node is wrapped into
          // currentTag.
          if (level == 0 && !done)
            {
            span = processSpan(node, true);
            if (span == currentTag)
              {
              // If currentTag is already in the tree, the node is removed, and detach moves its
              // first child into currentTag below.
              if (currentTag.getParent2() != null)
                {
                node.getParent2().removeChild(node, false);
                detach = true;
                }
              else
                {
                node.getParent2().replaceChild(currentTag, node, false);
                currentTag.applyStyleRules(leftMap, rightMap, container.editor);
                }
              }
            }
          else
            {
            span = processSpan(node, false);
            }
          // The processed node leaves the top node and goes into currentTag.
          if (!done && level == 0 && span != currentTag)
            {
            currentTag.appendChild(((DocumentNode)elements.firstElement()).removeChild(span, false));
            }
          else if (span != currentTag && span.getParent2() == parentNode)
            {
            parentNode.removeChild(span, false);
            currentTag.appendChild(span);
            }
          if (span != currentTag)
            {
            span.applyStyleRules(leftMap, rightMap, container.editor);
            }
          elements.addElement(node);
          leftIcons.addElement(new Integer(pos));
          HtmlElement prev = node;
          while (node != markup)
            {
            node = (HtmlElement)node.firstChild();
            elements.addElement(node);
            leftIcons.addElement(new Integer(pos));
            if (detach)
              {
              currentTag.appendChild(node.getParent2().removeChild(node, false));
              detach = false;
              }
            else
              {
              relinkNode(prev, node);
              }
            prev = node;
            HtmlElement child = processSpan(node, false);
            if (child != currentTag)
              {
              child.applyStyleRules(leftMap, rightMap, container.editor);
              }
            }
          if (replacements.get(markup) != null)
            {
            result = ((Replacement)replacements.get(markup)).replacement;
            }
          return result;
          }
        // The chain already ends at this markup.
        if (markup == parentNode)
          {
          return currentTag;
          }
        Object found = replacements.get(markup);
        if (found != null)
          {
          result = ((Replacement)found).replacement;
          }
        return result;
        }
      }
    return result;
    }

  /**
   * Returns the markup the character at pos should carry while the rule is removed. Subtrees are
   * moved out of matchedNode as the character's markup moves through the tree. Newlines and
   * horizontal rules keep their markup.
   */
  public HtmlElement unformatChar(int pos, CharElement ch)
    {
    HtmlElement markup = (HtmlElement)ch.getMarkup();
    if (ch.getCharacter() != '\n' && !markup.getTagName().equals("hr"))
      {
      HtmlElement result = markup;
      boolean afterEnd = false;
      if (pos >= endIndex)
        {
        afterEnd = true;
        }
      // With no chain, one is started if this text sits under the tag, and the character is then
      // handled against it.
      if (elements.size() == 0)
        {
        if (markup.getTagName().equals(text) || markup.hasAncestorTag(text))
          {
          done = unformatLine(pos);
          if (elements.size() == 0)
            {
            return markup;
            }
          result = unformatChar(pos, ch);
          }
        }
      else if (!afterEnd && markup == elements.lastElement())
        {
        // Text held directly by matchedNode is given matchedNode's parent instead.
        if (markup == matchedNode)
          {
          result = (HtmlElement)result.getParent2();
          }
        else if (rightIcons != null && rightIcons.size() > 0 && rightIcons.size() == elements.size() - 1)
          {
          // When there is one copy per level below the top, the character goes into the deepest
          // copy.
          result = (HtmlElement)rightIcons.lastElement();
          }
        }
      else if (!afterEnd && markup.isDescendantOf((DocumentNode)elements.lastElement()))
        {
        // Descending: the child leading to the character moves into the deepest copy. If it is a
        // direct child of matchedNode, it instead moves out to just after the last moved node,
        // keeping order.
        HtmlElement node = (HtmlElement)DocumentEditor.findLastNodeBefore((HtmlElement)elements.lastElement(), markup, true);
        if (rightIcons != null && rightIcons.size() > 0 && rightIcons.size() == elements.size() - 1)
          {
          ((DocumentNode)rightIcons.lastElement()).appendChild(((DocumentNode)elements.lastElement()).removeChild(node, false));
          }
        else if (node.getParent2() == elements.firstElement())
          {
          DocumentNode first = (DocumentNode)elements.firstElement();
          if (lastInserted == null)
            {
            lastInserted = first;
            }
          first.getParent2().insertBefore(first.removeChild(node, false), lastInserted.nextSibling());
          lastInserted = node;
          }
        // The path down to the markup is pushed and restyled in its new place.
        elements.addElement(node);
        node.applyStyleRules(leftMap, rightMap, container.editor);
        while (node != markup)
          {
          node = (HtmlElement)node.firstChild();
          node.applyStyleRules(leftMap, rightMap, container.editor);
          elements.addElement(node);
          }
        }
      else
        {
        DocumentNode first = (DocumentNode)elements.firstElement();
        int level = -1;
        if (elements.size() > 0)
          {
          // Pops levels that do not hold the character and removes the matching copy, so
          // rightIcons keeps one entry per level below the top. With three levels and two copies,
          // popping level 2 removes copy 1.
          for (level = elements.size() - 1; level >= 0; level--)
            {
            HtmlElement tag = (HtmlElement)elements.lastElement();
            if (!afterEnd && tag.includes(markup)) // the node holds the character
              {
              break;
              }
            elements.removeElementAt(level);
            if (rightIcons != null && rightIcons.size() > 0 && rightIcons.size() == level)
              {
              rightIcons.removeElementAt(level - 1);
              }
            }
          }
        // No level holds the character, so the run ends; with done, matchedNode is taken out of
        // the tree.
        if (level < 0)
          {
          if (done)
            {
            first.getParent2().removeChild(first, false);
            }
          // Text outside the tag is split off at pos, and text under it starts a new removal run.
          if (!markup.getTagName().equals(text) && !markup.hasAncestorTag(text))
            {
            if (pos > 0 && !afterEnd)
              {
              DocumentEditor.splitNodeAt(pos, startIndex, container);
              result = (HtmlElement)ch.getMarkup();
              }
            }
          else
            {
            done = unformatLine(pos);
            if (elements.size() == 0)
              {
              return (HtmlElement)ch.getMarkup();
              }
            result = unformatChar(pos, ch);
            }
          }
        else if (markup != elements.lastElement())
          {
          HtmlElement node = (HtmlElement)DocumentEditor.findLastNodeBefore((HtmlElement)elements.lastElement(), markup, true);
          if (rightIcons != null && rightIcons.size() > 0 && rightIcons.size() == elements.size() - 1)
            {
            ((DocumentNode)rightIcons.lastElement()).appendChild(((DocumentNode)elements.lastElement()).removeChild(node, false));
            }
          else if (node.getParent2() == elements.firstElement())
            {
            DocumentNode firstTag = (DocumentNode)elements.firstElement();
            if (lastInserted == null)
              {
              lastInserted = firstTag;
              }
            firstTag.getParent2().insertBefore(firstTag.removeChild(node, false), lastInserted.nextSibling());
            lastInserted = node;
            }
          elements.addElement(node);
          node.applyStyleRules(leftMap, rightMap, container.editor);
          while (node != markup)
            {
            node = (HtmlElement)node.firstChild();
            node.applyStyleRules(leftMap, rightMap, container.editor);
            elements.addElement(node);
            }
          }
        else if (markup == matchedNode)
          {
          // Text held directly by matchedNode is given matchedNode's parent.
          result = (HtmlElement)result.getParent2();
          }
        else if (rightIcons != null && rightIcons.size() > 0 && rightIcons.size() == elements.size() - 1)
          {
          // Otherwise the deepest copy receives the character.
          result = (HtmlElement)rightIcons.lastElement();
          }
        }
      return result;
      }
    return markup;
    }

  /**
   * Puts currentTag into <code>parent</code> in front of the child of parent
   * that holds <code>node</code>, or at its end if node is not below it.
   * Returns true when that child also holds the character before
   * <code>pos</code>, so that the caller splits it at pos.
   */
  boolean splitBetween(DocumentNode node, DocumentNode parent, int pos)
    {
    DocumentNode child = DocumentNode.findChildOf(parent, node);
    if (child == null)
      {
      parent.appendChild(currentTag);
      return false;
      }
    parent.insertBefore(currentTag, child);
    // Returns false at pos 0, where no character precedes.
    return pos > 0 && child.includes(container.getCharacter(pos - 1).getMarkup());
    }

  /**
   * Dispatches by mode; both paths return the markup the character should carry.
   */
  public HtmlElement markupFor(int pos, CharElement ch)
    {
    if (simple)
      {
      return formatChar(pos, ch);
      }
    return unformatChar(pos, ch);
    }

  /**
   * Closes a formatting run at pos. A loose currentTag is placed and the run's text re-pointed;
   * otherwise the levels that continue past pos are rebuilt.
   */
  public void endRange(int pos)
    {
    CharElement ch = null;
    // Nothing was collected, so nothing changed.
    if (elements.size() == 0)
      {
      return;
      }
    if (pos < endIndex)
      {
      ch = container.getCharacter(pos);
      }
    // pos is a real character inside the span.
    if (ch != null && !(ch instanceof DummyCharElement))
      {
      DocumentNode first = (DocumentNode)elements.firstElement();
      DocumentNode markup = ch.getMarkup();
      if (currentTag.getParent2() == null)
        {
        // An empty run leaves the tree as it is.
        if (pos == index)
          {
          return;
          }
        // markup advances to the first character from pos whose markup is not the top node, and
        // next ends one past it. With characters 4 and 5 in the top node and 6 elsewhere, markup
        // is character 6's and next is 7.
        int next = pos + 1;
        for (; markup == first && next < endIndex; markup = container.getCharacter(next++).getMarkup())
          {
          }
        boolean split = splitBetween(markup, first, next);
        currentTag.applyStyleRules(leftMap, rightMap, container.editor);
        // The run covers index up to pos, minus a trailing non-editable character.
        int end = pos;
        CharElement previous = container.getCharacter(pos - 1);
        if (previous instanceof Inspectable && !((Inspectable)previous).isEditable())
          {
          end--;
          }
        for (int i = index; i < end; i++)
          {
          CharElement textual = container.getCharacter(i);
          if (isTextual(textual))
            {
            textual.setMarkup(currentTag);
            }
          }
        DocumentEditor.splitNodeAt(index, startIndex, container);
        // When the chosen child also held the character before next, it is split there too.
        if (split)
          {
          DocumentEditor.splitNodeAt(next, startIndex, container);
          }
        }
      else
        {
        int level;
        // level is the deepest chain level that is or holds the markup at pos, or -1 if none does.
        for (level = elements.size() - 1; level >= 0 && markup != elements.elementAt2(level) && !markup.isDescendantOf((DocumentNode)elements.elementAt2(level)); level--)
          {
          }
        // The text at pos lies outside the chain. currentTag is folded into a single child span
        // where possible, the node is split at the run start, and it is split at pos only if that
        // fold happened.
        if (level < 0)
          {
          boolean merged = mergeIntoSpan();
          DocumentEditor.splitNodeAt(index, startIndex, container);
          if (merged)
            {
            DocumentEditor.splitNodeAt(pos, startIndex, container);
            }
          }
        else
          {
          // Levels that continue past pos are rebuilt from 1, or from the level wrapRange returns
          // when the run began at a node boundary.
          int from = 1;
          if (done)
            {
            from = wrapRange(level, pos);
            done = false;
            }
          if (from <= level)
            {
            rebuildRange(from, level, pos, endIndex);
            }
          mergeIntoSpan();
          DocumentEditor.splitNodeAt(index, startIndex, container);
          }
        }
      }
    else
      {
      // At the span end or on a dummy character, a loose currentTag goes at the end of the top
      // node or before the child holding the markup at pos, and the run's text is re-pointed.
      if (!done && currentTag.getParent2() == null)
        {
        if (pos == index)
          {
          return;
          }
        if (ch instanceof DummyCharElement)
          {
          ((DocumentNode)elements.firstElement()).appendChild(currentTag);
          }
        else
          {
          splitBetween(container.getCharacter(pos).getMarkup(), (DocumentNode)elements.firstElement(), pos);
          }
        int end = pos;
        CharElement previous = container.getCharacter(pos - 1);
        if (previous instanceof Inspectable && !((Inspectable)previous).isEditable())
          {
          end--;
          }
        for (int i = index; i < end; i++)
          {
          CharElement textual = container.getCharacter(i);
          if (isTextual(textual))
            {
            textual.setMarkup(currentTag);
            }
          }
        currentTag.applyStyleRules(leftMap, rightMap, container.editor);
        }
      else if (done && container.getCharacter(index).getMarkup() != currentTag)
        {
        // A placed currentTag that is not the markup of the run's first character is folded into a
        // child span where possible.
        mergeIntoSpan();
        }
      // Whichever branch ran, the node is split at the run start.
      DocumentEditor.splitNodeAt(index, startIndex, container);
      }
    }

  /**
   * Closes a removal run at pos. If the text from pos is still inside the chain, a copy of
   * matchedNode and of the levels holding pos is opened after the moved content. Then, with done,
   * elements[0] is removed, and the chain is reset and split at the stop position.
   */
  public void finishUnformat(int pos)
    {
    if (elements.size() == 0)
      {
      return;
      }
    if (pos < endIndex)
      {
      CharElement ch = container.getCharacter(pos);
      DocumentNode markup = null;
      // A dummy character has no markup, so it counts as outside the chain.
      if (!(ch instanceof DummyCharElement))
        {
        markup = ch.getMarkup();
        }
      int level = elements.size() - 1;
      if (markup != null)
        {
        for (; level >= 0 && markup != elements.elementAt2(level) && !markup.isDescendantOf((DocumentNode)elements.elementAt2(level)); level--)
          {
          }
        }
      else
        {
        level = -1;
        }
      if (level >= 0)
        {
        // reopen the removed chain behind the unformatted part
        DocumentNode first = (DocumentNode)elements.elementAt2(0);
        DocumentNode parent = first.getParent2();
        // The copy of matchedNode goes after lastInserted, or straight after matchedNode when
        // nothing was moved, and rightIcons is refilled with the new copies from top to bottom.
        DocumentNode copy = (DocumentNode)((HtmlElement)first).clone();
        if (rightIcons == null)
          {
          rightIcons = new NodeList2();
          }
        else
          {
          rightIcons.removeAllElements();
          }
        rightIcons.addElement(copy);
        if (lastInserted == null)
          {
          lastInserted = first;
          }
        parent.insertBefore(copy, lastInserted.nextSibling());
        ((HtmlElement)copy).applyStyleRules(leftMap, rightMap, container.editor);
        // Levels 1 through level are copied as a nested chain, each copy restyled as it is added.
        for (int i = 1; i <= level; i++)
          {
          DocumentNode clone = (DocumentNode)((HtmlElement)elements.elementAt2(i)).clone();
          copy.appendChild(clone);
          copy = clone;
          rightIcons.addElement(clone);
          ((HtmlElement)copy).applyStyleRules(leftMap, rightMap, container.editor);
          }
        DocumentNode tail = null;
        int i;
        // Each following character is passed to adjustListNesting with the original and copied
        // chains. The scan stops at the first character for which it returns null, and pos moves
        // there.
        for (i = pos; i < endIndex; i++)
          {
          CharElement next = container.getCharacter(i);
          tail = DocumentEditor.adjustListNesting(elements, rightIcons, next, tail, container);
          if (tail == null)
            {
            break;
            }
          }
        pos = i;
        }
      else if (done)
        {
        // No level holds pos, so with done the node is split at the run start.
        DocumentEditor.splitNodeAt(index, startIndex, container);
        }
      }
    // With done, elements[0], which unformatLine made matchedNode, is removed from the tree.
    if (done)
      {
      DocumentNode first = (DocumentNode)elements.firstElement();
      first.getParent2().removeChild(first, true);
      }
    // The chain and copies are cleared, and the node is split at the stop position, which the scan
    // above may have moved forward.
    if (pos < endIndex)
      {
      elements.removeAllElements();
      if (rightIcons != null)
        {
        rightIcons.removeAllElements();
        }
      DocumentEditor.splitNodeAt(pos, startIndex, container);
      }
    }

  /**
   * Dispatches the end of a run by mode.
   */
  public void formatIndented(int pos)
    {
    if (simple)
      {
      endRange(pos);
      }
    else
      {
      finishUnformat(pos);
      }
    }

  /**
   * Records what became of a node passed through processSpan: the node standing in for it, and,
   * when the node was removed, the sibling before which its children go.
   */
  class Replacement
    {
    HtmlElement replacement = null;

    /**
     * A null anchor makes relinkNode append children to the replacement.
     */
    DocumentNode anchor = null;

    Replacement(HtmlElement replacement)
      {
      this(replacement, null);
      }

    Replacement(HtmlElement replacement, DocumentNode anchor)
      {
      this.replacement = replacement;
      this.anchor = anchor;
      }

    public HtmlElement getReplacement()
      {
      return replacement;
      }

    public DocumentNode getAnchor()
      {
      return anchor;
      }
    }

  }
