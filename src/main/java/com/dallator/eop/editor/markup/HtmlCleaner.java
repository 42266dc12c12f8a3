/*
 * Declares an HTML cleaner with separate passes for loading, clipboard paste with or without a
 * filter, and saving, configured by a DTD, custom tags, encoding, and whether illegal tags and
 * attributes are dropped.
 */
package com.dallator.eop.editor.markup;

import com.wutka.dtd.DTD;

import java.util.Properties;

public interface HtmlCleaner {

  String cleanUpOnLoad(String html) throws Exception;

  String cleanUpClipboard(String html) throws Exception;

  String cleanUpClipboardWithFilter(String html) throws Exception;

  String cleanUpOnSave(String html) throws Exception;

  void setDropIllegalAttributes(boolean drop);

  void setDropIllegalTags(boolean drop);

  void setCustomTags(Properties tags);

  void setDTD(DTD dtd);

  void setEncoding(String encoding);
}
