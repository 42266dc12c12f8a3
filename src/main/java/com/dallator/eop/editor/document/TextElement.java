/*
 * Character element holding the raw text of an element drawn by a ComponentRenderer, which is
 * looked up from the editor's action plugins by tag name. getImage renders the tag and text and
 * caches the image and baseline until the style object changes or clearCache runs; painting and
 * size queries go through it. buildText gives either full markup or the text with a trailer
 * inserted after each line break. appendText and parseHtml replace or extend the text and re-arm
 * the one-time separator trim.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.css.CssStyleHandler;
import com.dallator.eop.editor.css.HtmlTokenizer;
import com.dallator.eop.editor.css.MarkupTag;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.markup.ComponentRenderer;

import java.awt.Graphics;
import java.awt.Image;
import java.io.StringReader;
import java.util.Hashtable;

public class TextElement extends CharElement {

  private StringBuffer text = new StringBuffer();
  Image image = null;
  int baseline = 0;
  EditorSettings editor;
  ComponentRenderer representation = null;
  Object lastStyle = null;

  /**
   * Set whenever the text changes; trimTrailingNewline clears it, so the trim runs at most once
   * per change.
   */
  private boolean trimPending = true;

  public TextElement(EditorSettings context, String content, DocumentNode markup){
    super('p', markup);
    text.append((null == content) ? "" : content);
    editor = context;
    representation = context.getActionPlugin(((HtmlElement)markup).getTagName());
  }

  public void clearCache(){
    lastStyle = null;
    image = null;
  }

  public Image getImage(){
    // Without a renderer the missing-image placeholder is returned and nothing is cached.
    if (representation == null) {
      return editor.getViewHolder().getMissingImage();
    } else {
      FontAttributes style = (FontAttributes)(getValue());
      // Style is compared by reference, so an equal but distinct FontAttributes object still
      // forces a re-render.
      if (image == null || lastStyle != style) {
        lastStyle = style;
        Hashtable attributes = new Hashtable();
        attributes.put("size",
                       new Integer(style.getSizeValue()));
        if(style.getForeground() != null) {
          attributes.put("foregroundcolor", style.getForeground());
        }
        if(style.getBackground() != null) {
          attributes.put("backgroundcolor", style.getBackground());
        }

        // The renderer gets the full markup from buildText(true, null), and its baseline is read
        // right after so image and baseline stay paired.
        image = representation.getRepresentationImage(buildText(true, null), attributes);
        if (image == null) {
          image = editor.getViewHolder().getMissingImage();
        }
        try{
          baseline = representation.getBaseline();
        } catch (Exception e){
          baseline = 0;
        }
      }
      return image;
    }
  }

  public int getBaseline(){
    FontAttributes style = (FontAttributes)getValue();
    // Re-renders first when the cache is stale, since baseline is only updated by getImage.
    if(image == null || lastStyle != style){
      getImage();
    }
    return baseline;
  }

  public ElementType getType() {
    return ElementType.PLUGIN_ENTITY;
  }

  /**
   * Removes the leading separator characters that all lines following a
   * line break have in common.
   */
  private final boolean trimTrailingNewline() {
    int   nLastIdx = 0, nCharIdx, nStartPos = 0;
    int[]  nSeparatorIdc = new int[16], nSeps2;

    // Records the index just past each "\r\n": the loop test uses nIdx before its increment, and
    // the stored ++nIdx also skips the '\n'. The array doubles from 16 when full.
    for (int nIdx = text.indexOf("\r\n"); 0 <= nIdx++; nIdx = text.indexOf("\r\n", nIdx))
    {
      if (nSeparatorIdc.length == nLastIdx)
      {
        nSeps2 = new int[nSeparatorIdc.length << 1];
        System.arraycopy(nSeparatorIdc, 0, nSeps2, 0, nSeparatorIdc.length);
        nSeparatorIdc = nSeps2;
      }
      nSeparatorIdc[nLastIdx++] = ++nIdx;
    }
    // nLastIdx now indexes the last line start, or is -1 when the text has no line break.
    --nLastIdx;
    if (0 <= nLastIdx)
    {
      char   cLast;
      boolean   bCheck;

      nCharIdx = nSeparatorIdc[nLastIdx];
      // Grows nStartPos while the last line's next character is a separator and every earlier line
      // start has the same character at that offset; text before the first break is never
      // compared.
      while (((nCharIdx+nStartPos) < text.length()) &&
             HtmlTokenizer.isSeparator(cLast = text.charAt(nCharIdx+nStartPos)))
      {
        bCheck = true;
        for (int nIdx = nLastIdx-1; 0 <= nIdx; nIdx--)
          if (text.charAt(nSeparatorIdc[nIdx]+nStartPos) != cLast)
          {
            bCheck = false;
            break;
          }
        if (bCheck)
          ++nStartPos;
        else
          break;
      }
      if (0 < nStartPos)
      {
        // Deletes from the last line backwards so the stored indices of earlier lines stay valid;
        // with line starts 3 and 8 and nStartPos 2, characters 8..9 go first, then 3..4.
        for (int nIdx = nLastIdx; 0 <= nIdx; nIdx--)
        {
          nCharIdx = nSeparatorIdc[nIdx];
          text.delete(nCharIdx, nCharIdx+nStartPos);
        }
      }
    }
    trimPending = false;
    return (0 < nStartPos);
  }

  /**
   *  Returns a string representation of the element. If bDecoded is true,
   * then any tags are returned, too.
   */
  public String getText(boolean bDecoded){
    return buildText(bDecoded, null);
  }

  public String buildText(boolean bDecoded, Object lpvParserConfig){
    StringBuffer xfd = null;

    if (bDecoded)
    {
      HtmlElement h = (HtmlElement)getMarkup();
      xfd = h.buildStartTag();
      if (!h.isSelfClosing())
      {
        xfd.append(text);
        xfd.append("</")
           .append(h.getTagName())
           .append(">");
      }
    }
    else if ((null != lpvParserConfig) && (lpvParserConfig instanceof char[]))
    {
      int     nPos;
      char[]  chTrailer = (char[])lpvParserConfig;

      // nPos is found before trimming, which removes characters only after line breaks, so the
      // first break keeps its index.
      if ((0 < chTrailer.length) &&
          (0 <= (nPos = text.indexOf("\r\n"))))
      {
        if (trimPending)
          trimTrailingNewline();

        xfd = new StringBuffer().append(text);
        while (0 <= nPos)
        {
          // Inserts the trailer right after each "\r\n" and searches on from the trailer's start.
          // An empty trailer, or text with no break, returns the stored text unchanged.
          nPos += 2;
          xfd.insert(nPos, chTrailer);
          nPos = xfd.indexOf("\r\n", nPos);
        }
      }
    }
    return (null != xfd) ? xfd.toString() : text.toString();
  }

  public void appendText(String lpszExtraText){
    text.append(lpszExtraText);
    trimPending = true;
    clearCache();
  }

  public boolean parseHtml(String lpszHtml){
    trimPending = true;

    boolean   bSuccess = true;
    MarkupTag tag = new MarkupTag();
    HtmlTokenizer   tok;
    StringBuffer    xfd = null;

    tok = new HtmlTokenizer(new StringReader(lpszHtml), false, tag, editor, null);
    try
    {
      for (int nTokenId = tok.nextToken(); nTokenId != -1; nTokenId = tok.nextToken())
      switch (tok.getTokenType()) {
        case -3:
          HtmlTokenizer.parseTag(tok.getTokenBuffer(), tag);
          // When isActive is false for the parsed tag, the markup element takes its name,
          // self-closing flag and attributes, with any style attribute parsed into style rules.
          // Its style is then reapplied from the document's font caches.
          if (!tag.isActive()){
            HtmlElement h = (HtmlElement)getMarkup();
            h.setTagName(tag.getLicenseText());
            h.setSelfClosing(tag.isSelfClosing());
            AttributeSet.clearAll((PropertyStore)h.getAttributes());

            if (0 != tag.getAttributeCount()){
              h.getAttributes().replaceAttributes(tag.getAttributes());
              String style = tag.getAttribute("style");
              if (null != style)
              h.setStyleRules(new CssStyleHandler(editor, editor.getStyleSheet()).parseText(
                style, (byte) 1));
            }
            com.dallator.eop.editor.document.html.HtmlDocument model = editor.getDocumentSource().getDomDocument();
            h.applyStyleRules(
              model.getFontCache(),
              model.getFontMetricsCache(),
              editor);
            }
          break;
        // Tokens of type -2 are joined into the new text, other token types are dropped, and input
        // with none of them leaves the text empty.
        case -2:
          if (null == xfd)
            xfd = new StringBuffer();
          xfd.append(tok.getTokenBuffer());
          break;
      }
      text = (null != xfd) ? xfd : new StringBuffer();
      clearCache();
    }
    catch (Exception exc)
    {
      // If an exception occurs before the text is replaced, the old text stays while any markup
      // changes already made remain.
      bSuccess = false;
      exc.printStackTrace();
    }
    return bSuccess;
  }

  public void paintAt(Graphics g, int x, int y){
    g.drawImage(getImage(), x, y, null);
  }

  public int getTotalWidth(){
    return getImage().getWidth(null);
  }

  public int getTotalHeight(){
    return getImage().getHeight(null);
  }

}
