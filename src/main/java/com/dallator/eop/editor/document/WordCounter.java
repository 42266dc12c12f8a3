package com.dallator.eop.editor.document;

/** The document's word counter (HtmlDocument.getWordCounter): whether the count rose above its baseline. */
public interface WordCounter {
  public boolean hasIncreased();
}
