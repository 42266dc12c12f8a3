package com.dallator.eop.bean.dialog.colorpicker.syntax;

import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * Editor kit of the source view: plain text in a highlighted SourceDocument.
 */
public class EditorKit extends StyledEditorKit {

  public String getContentType() {
    return "text/plain";
  }

  public Document createDefaultDocument() {
    SourceDocument document = new SourceDocument();
    document.initialize();
    return document;
  }
}
