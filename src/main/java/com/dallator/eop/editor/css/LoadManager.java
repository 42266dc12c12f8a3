package com.dallator.eop.editor.css;

import com.dallator.eop.editor.EditorSettings;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Checks a page before the document loads it: its markup must load as it stands. Every element that needs an end
 * tag is closed by its own, in the order the elements were opened; the end tags HTML may leave out (p, li, td ...)
 * can be missing. A page that fails goes to the clean-up (config cleanupprocess cleanuponload) before it loads.
 */
public class LoadManager {

  /** The elements whose end tag may be left out, and the tags that leave nothing open: void ones, html, head, body. */
  private static final String OPTIONAL_END = "_p_li_dt_dd_tr_td_th_thead_tbody_tfoot_colgroup_option_optgroup_";
  private static final String NOT_OPEN = "_html_head_body_meta_link_input_area_base_col_param_img_br_hr_basefont_frame_isindex_";

  private final EditorSettings settings;
  /** The length of the document when the current load started. */
  private int length;

  public LoadManager(EditorSettings settings) {
    this.settings = settings;
  }

  /** The check that load runs is this manager's own. */
  public LoadManager getResourceLoader() {
    return this;
  }

  /**
   * Reads the page's markup and fails with the reason when it cannot be loaded as it stands. user and password are
   * those the page's documents are fetched with (config webdav); the markup check does not need them.
   *
   * @param quiet true to have the failure only returned
   * @return whether the page loads as it stands
   */
  public boolean load(String html, String user, String password, boolean quiet) throws Exception {
    String failure = check(html);
    // With quiet, a failure only returns false.
    if (failure != null && !quiet) {
      throw new Exception(failure);
    }
    return failure == null;
  }

  private String check(String html) throws Exception {
    HtmlElement tag = new HtmlElement();
    // A null page is checked as empty and passes.
    HtmlTokenizer tokenizer = new HtmlTokenizer(new StringReader(html == null ? "" : html), false, tag, settings, null);
    ArrayList open = new ArrayList();
    for (int t = tokenizer.readToken(true, true); t != HtmlTokenizer.END_OF_INPUT; t = tokenizer.readToken(true, true)) {
      if (t != HtmlTokenizer.TAG_TOKEN) {
        continue;
      }
      HtmlTokenizer.parseTag(new StringBuffer(tokenizer.getTokenBuffer().toString()), tag);
      String name = tag.getLicenseText().toLowerCase();
      // The underscores make only whole names match, so "d" is not found inside "_dd_"; a
      // self-closing start tag opens nothing.
      if (NOT_OPEN.indexOf("_" + name + "_") >= 0 || tag.isSelfClosing() && !tag.isActive()) {
        continue;
      }
      if (!tag.isActive()) {
        open.add(name);
        continue;
      }
      // The innermost open element of that name is the one closed. Everything opened after it must
      // have an optional end tag: with div, p open, </div> closes both; with div, span open, it
      // fails.
      int i = open.lastIndexOf(name);
      if (i < 0) {
        return "</" + name + "> closes no element";
      }
      while (open.size() > i + 1) {
        String inner = (String) open.remove(open.size() - 1);
        if (OPTIONAL_END.indexOf("_" + inner + "_") < 0) {
          return "</" + name + "> closes <" + inner + ">";
        }
      }
      // After the loop, i is the last index.
      open.remove(i);
    }
    // At the end, only elements whose end tag may be left out can remain open.
    for (int i = 0; i < open.size(); i++) {
      if (OPTIONAL_END.indexOf("_" + open.get(i) + "_") < 0) {
        return "<" + open.get(i) + "> is not closed";
      }
    }
    return null;
  }

  /** A load starts: the document as it is now is the one it goes into. */
  public void reset() {
    // With no document source, length is 0, so only index 0 is available.
    length = settings.getDocumentSource() == null ? 0 : settings.getDocumentSource().getLength();
  }

  /** Whether index is a position of the document the load goes into. */
  public boolean isAvailable(int index) {
    // length itself counts, as the position after the last character.
    return index >= 0 && index <= length;
  }
}
