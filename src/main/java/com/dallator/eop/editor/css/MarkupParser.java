package com.dallator.eop.editor.css;

/**
 * Holds the token a parser of this package can share with its HtmlTokenizer
 * (HtmlTokenizer.setSharedState): the tokenizer then reports the type and
 * text of this token instead of its own.
 */
public class MarkupParser {

  public static class ParseToken {
    /** One of the token types of HtmlTokenizer (END_OF_INPUT, TEXT_TOKEN ...). */
    int type = -1;
    StringBuffer text = new StringBuffer();

    public int getType() {
      return type;
    }

    public StringBuffer getText() {
      return text;
    }
  }
}
