/*
 * Runs an interactive spell-check pass over a word session. checkNextWord asks the checker for the
 * next finding, applies replacements it is told to apply automatically, and then shows the word
 * with a heading, a proposed replacement and suggestions. Each button goes through ButtonHandler
 * to an on-method that acts on the session or the dictionaries, and most of them then call
 * checkNextWord again, so the dialog advances one finding per click. setVisible(true) runs the
 * first check before showing, so the dialog appears only if something is found. The fields
 * doubledWordMode, suggestionOffset and lastWord carry the current mode between checkNextWord,
 * onMoreSuggestions and updateButtons.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.colorpicker.SeparatorPanel;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.document.WordTokenizer;
import com.dallator.eop.editor.util.CharsetUtil;
import com.pritevex.ui.MessageBox;
import com.pritevex.suggest.DefaultFormatter;
import com.pritevex.suggest.ResultFormatter;
import com.pritevex.suggest.RuleSet;
import com.pritevex.suggest.SuggestionList;
import com.pritevex.suggest.UserDictionary;
import com.pritevex.suggest.WordChecker;
import com.pritevex.suggest.WordEnumerator;
import com.pritevex.suggest.WordRule;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SpellCheckDialog extends JDialog implements KeyListener {

  /**
   * Pixel gaps passed as GridBag insets: top only on the heading row, left on the first column,
   * the column gap between the two columns, and the row gap after the right-hand buttons.
   */
  final int topGap = 10;
  final int leftGap = 10;
  final int rightGap = 10;
  final int columnGap = 20;
  final int rowGap = 10;
  final int smallInset = 4;

  /**
   * Dictionary keys from the host, in the same order as the combo entries, so a combo index maps
   * back to a key.
   */
  Vector languages;

  /**
   * One constraints object shared by every component; setLayoutConstraints resets it before each
   * use, so any extra padding or anchor set afterwards applies only to the next component.
   */
  GridBagConstraints constraints;

  protected EditorSettings host = null;

  JButton addWordButton = null;
  JButton cancelButton = null;

  JButton changeButton = null;
  JButton changeAllButton = null;
  JTextField replacementField = null;

  JButton ignoreButton = null;
  JButton ignoreAllButton = null;

  JTextField wordField = null;

  JLabel headingLabel = null;

  JButton suggestButton = null;
  JList suggestionList = null;
  /**
   * Backs the suggestion list; every fetch and every new finding clears it.
   */
  DefaultListModel suggestionModel = new DefaultListModel();

  JLabel changeToLabel = null;
  JLabel suggestionLabel = null;
  JLabel dictionaryLabel = null;
  JComboBox dictionaryCombo;
  JButton changeLanguageButton = null;

  /**
   * Suggestion offset used for the first fetch of each new finding; it stays zero until the public
   * constructor sets it to 10.
   */
  public int offsetStep = 0;

  /**
   * Set only by Cancel and by changing the language; closing through the window, the Escape key or
   * the end of checking leaves it false.
   */
  protected boolean dismissed = false;
  protected ResultFormatter formatter = null;
  /**
   * Source of words and target of replace, skip and highlight; onIgnore and checkNextWord cast it
   * to WordTokenizer.
   */
  protected WordEnumerator spellSession = null;
  protected WordChecker wordChecker = null;

  private boolean doubledWordMode = false;  // Dummy suggestion: delete one word...
  /**
   * Position passed to the checker's suggest call; onMoreSuggestions advances it by 10, and
   * updateButtons resets it to 0 when the word changes.
   */
  private int suggestionOffset = 0;
  /**
   * The word whose suggestions were last paged; updateButtons compares it with the word field to
   * decide whether to keep the offset.
   */
  private String lastWord = null;

  /**
   * The protected constructor builds the UI first, so the checker, session and formatter fields
   * are still null while it runs; it only reads the session's current word. A null formatter falls
   * back to a DefaultFormatter.
   */
  public SpellCheckDialog(EditorSettings editfuncs, WordChecker checker, WordEnumerator session, ResultFormatter fmt, WordRule rules[]) {
    this(editfuncs, true, session);

    wordChecker = checker;
    spellSession = session;
    if (fmt == null) fmt = new DefaultFormatter();
    formatter = fmt;

    doubledWordMode = false;    // Not in dummy suggest mode
    offsetStep = 10;
    suggestionOffset = 0;
    lastWord = "";
  }

  /**
   * Builds the layout as a two-column grid: fields and labels span two cells, and each right-hand
   * button ends its row with REMAINDER. The initial word comes from the session; if fetching it
   * throws, the field starts empty.
   */
  protected SpellCheckDialog(EditorSettings editfuncs, boolean modal, WordEnumerator session) {
    super(editfuncs.getFrame(), editfuncs.getLang().getString("SDT"), modal);

    host = editfuncs;

    addWordButton = new JButton();
    cancelButton = new JButton();

    changeButton = new JButton();
    changeAllButton = new JButton();
    replacementField = new JTextField();
    changeToLabel = new JLabel();

    ignoreButton = new JButton();
    ignoreAllButton = new JButton();
    try {
      wordField = new JTextField(session.getWord());
    }
    catch (Exception e) {
      wordField = new JTextField();
    }
    headingLabel = new JLabel();

    suggestButton = new JButton();
    suggestionLabel = new JLabel();

    dictionaryLabel = new JLabel();
    dictionaryCombo = new JComboBox();
    changeLanguageButton = new JButton();

    JPanel contentPane = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    constraints = new GridBagConstraints();

    // Get the content pane and set a grid bag layout on it
    contentPane.setLayout(gridbag);

    // One group of components is placed above the suggestion list
    headingLabel.setText(editfuncs.getLang().getString("NID") + ":");
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, topGap, leftGap, smallInset, rightGap);
    gridbag.setConstraints(headingLabel, constraints);
    contentPane.add(headingLabel);

    setLayoutConstraints(2, 1, 0, leftGap, smallInset, columnGap);
    gridbag.setConstraints(wordField, constraints);
    contentPane.add(wordField);

    suggestButton.setText(editfuncs.getLang().getString("SUGGEST"));
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, smallInset, rowGap);
    // Set after setLayoutConstraints because that call clears ipadx, so only the suggest button is
    // widened.
    constraints.ipadx = 30;
    gridbag.setConstraints(suggestButton, constraints);
    contentPane.add(suggestButton);

    changeToLabel.setText(editfuncs.getLang().getString("CHGTO") + ":");
    setLayoutConstraints(2, 1, 0, leftGap, smallInset, columnGap);
    gridbag.setConstraints(changeToLabel, constraints);
    contentPane.add(changeToLabel);

    ignoreButton.setText(editfuncs.getLang().getString("IGN"));
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, smallInset, rowGap);
    gridbag.setConstraints(ignoreButton, constraints);
    contentPane.add(ignoreButton);

    setLayoutConstraints(2, 1, 0, leftGap, smallInset, columnGap);
    gridbag.setConstraints(replacementField, constraints);
    contentPane.add(replacementField);

    ignoreAllButton.setText(editfuncs.getLang().getString("IGNALL"));
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, smallInset, rowGap);
    gridbag.setConstraints(ignoreAllButton, constraints);
    contentPane.add(ignoreAllButton);

    suggestionLabel.setText(editfuncs.getLang().getString("SGTN") + ":");
    setLayoutConstraints(2, 1, 0, leftGap, smallInset, columnGap);
    gridbag.setConstraints(suggestionLabel, constraints);
    contentPane.add(suggestionLabel);

    addWordButton.setText(editfuncs.getLang().getString("ADD_WORD"));
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, smallInset, rowGap);
    gridbag.setConstraints(addWordButton, constraints);
    contentPane.add(addWordButton);
    // Adding words is offered only when the host allows it; updateButtons never touches this
    // button, so the state holds for the dialog's lifetime.
    addWordButton.setEnabled(editfuncs.isAddWordAllowed());

    // The prototype value fixes the cell size of the list
    suggestionList = new JList(suggestionModel);
    suggestionList.setPrototypeCellValue("12345");
    JScrollPane listScroller = new JScrollPane();
    // The list scroller spans three grid rows beside the change buttons, and ipady adds 80 pixels
    // to its height.
    setLayoutConstraints(2, 3, 0, leftGap, rowGap, columnGap);
    constraints.ipady = 80;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(listScroller, constraints);
    contentPane.add(listScroller);

    changeButton.setText(editfuncs.getLang().getString("CHG"));
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, smallInset, rowGap);
    gridbag.setConstraints(changeButton, constraints);
    contentPane.add(changeButton);

    changeAllButton.setText(editfuncs.getLang().getString("CHGALL"));
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, smallInset, rowGap);
    gridbag.setConstraints(changeAllButton, constraints);
    contentPane.add(changeAllButton);

    cancelButton.setText(editfuncs.getLang().getString("BTN_CANCEL"));
    // Cancel spans five rows and is anchored to the top of that area rather than centered.
    setLayoutConstraints(GridBagConstraints.REMAINDER, 5, 0, 0, smallInset, rowGap);
    constraints.anchor = GridBagConstraints.NORTH;
    gridbag.setConstraints(cancelButton, constraints);
    contentPane.add(cancelButton);

    SeparatorPanel separator = new SeparatorPanel();
    separator.setSize(4, 4);
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, leftGap, smallInset, rowGap);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridbag.setConstraints(separator, constraints);
    contentPane.add(separator);

    dictionaryLabel.setText(editfuncs.getLang().getString("DICT"));
    setLayoutConstraints(1, 1, 0, leftGap, 14, columnGap);
    gridbag.setConstraints(dictionaryLabel, constraints);
    contentPane.add(dictionaryLabel);

    setLayoutConstraints(1, 1, 0, 0, 14, columnGap);
    gridbag.setConstraints(dictionaryCombo, constraints);
    contentPane.add(dictionaryCombo);

    changeLanguageButton.setText(editfuncs.getLang().getString("CHGLANG"));
    setLayoutConstraints(GridBagConstraints.REMAINDER, 1, 0, 0, 14, rowGap);
    gridbag.setConstraints(changeLanguageButton, constraints);
    contentPane.add(changeLanguageButton);

    languages = editfuncs.getSpellCheckerNames();
    // With no dictionaries the whole language row is disabled, and the combo gets a single blank
    // entry.
    if (languages == null || languages.isEmpty()) {
      dictionaryLabel.setEnabled(false);
      changeLanguageButton.setEnabled(false);
      dictionaryCombo.setEnabled(false);
      dictionaryCombo.addItem("            ");
    }
    else {
      Enumeration e = languages.elements();
      String current = editfuncs.getActiveSpellChecker();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        // The combo shows the localized name of each key but keeps the vector's order, which
        // onChangeLanguage relies on.
        dictionaryCombo.addItem(editfuncs.getLang().getString(key));
      }
      try {
        // If the active dictionary is not in the vector, indexOf returns -1 and
        // setSelectedIndex(-1) leaves nothing selected; any exception is ignored.
        dictionaryCombo.setSelectedIndex(languages.indexOf(current));
      }
      catch (Exception ignored) {}
    }

    addWindowListener(new WindowCloseAdapter(this));

    ButtonHandler bl = new ButtonHandler();
    // Each of these components closes the dialog on Escape through keyPressed.
    suggestionList.addKeyListener (this);
    replacementField.addKeyListener (this);
    wordField.addKeyListener (this);
    dictionaryCombo.addKeyListener (this);

    ignoreButton.addActionListener(bl);
    ignoreAllButton.addActionListener(bl);
    addWordButton.addActionListener(bl);
    changeButton.addActionListener(bl);
    changeAllButton.addActionListener(bl);
    suggestButton.addActionListener(bl);
    cancelButton.addActionListener(bl);
    changeLanguageButton.addActionListener(bl);

    SuggestionSelectionHandler sel = new SuggestionSelectionHandler();
    suggestionList.addListSelectionListener(sel);
    suggestionList.setModel(suggestionModel);

    getContentPane().add (contentPane);
    pack();
    listScroller.setViewportView(suggestionList);
    setResizable(false);
  }

  /** Configure layout constraints for a component. */
  private void setLayoutConstraints (int width, int height, int top, int left, int bottom, int right) {
    // Every call restores the WEST anchor, horizontal fill and zero padding, so callers adjust
    // these only after calling it.
    constraints.ipadx = 0;
    constraints.ipady = 0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = width;
    constraints.gridheight = height;
    constraints.insets = new Insets (top, left, bottom, right);
  }

  /**
   * Used by the window close box; unlike onCancel it does not set dismissed.
   */
  void closeWindow (WindowEvent e) {
    dispose();
  }

  /** Show the wait cursor while busy, the default cursor otherwise */
  protected void setBusy (boolean busy) {
    if (busy)
      setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    else
      setCursor (Cursor.getDefaultCursor());
  }


  // HANDLER METHODS FOR USER INTERACTIONS ////////////////////////////////////



  /** Cancel out of the dialog, no further changes... */
  void onCancel (ActionEvent e) {
    dismissed = true;
    dispose();
  }


  /**
   * Change the current word everywhere using the currently selected
   * replacement string
   */
  void onChangeAll (ActionEvent e) {
    // Only a real change is recorded: the pair goes into the user dictionary as an entry with the
    // replacement text, and nothing is written when the texts match or no user dictionary exists.
    // The current occurrence is not replaced here; the method goes straight on to checkNextWord.
    // Saving errors are shown in a message box and checking continues.
    if (!wordField.getText().equals(replacementField.getText())) {
      UserDictionary dict = findDictionary();
      if (dict != null) {
        try {
          dict.addEntry(wordField.getText(), 65, replacementField.getText());
        }
        catch (Exception ex) {
          MessageBox.show(getTitle(), "Error saving word: " + ex);
        }
      }
    }
    checkNextWord();
  }


  /** Change the current word using the currently selected replacement string */
  void onChange (ActionEvent e) {
    // In doubled-word mode the replacement field is disabled and empty, so the change button
    // removes one instance instead of replacing.
    if (doubledWordMode) {
      applyDoubledWord();        // Take special action to delete one instance of a doubled word
    }
    else {
      applyReplacement();
    }
    checkNextWord();
  }

  protected void applyReplacement () {
    // Replaces the word the session currently points at with whatever is in the replacement field,
    // an empty string included.
    spellSession.replace(replacementField.getText());
  }


  /** Special action to delete one instance of a doubled word */
  protected void applyDoubledWord () {
    StringBuffer buf = new StringBuffer();
    spellSession.removeWord(buf);
  }


  /**
   * See if one of the known active rules is a word rule for the given word
   *
   * @param strWord word to find
   * @return the rule or null
   */
  protected WordRule findWordItem (String strWord) {
    // Returns the first rule set that is a WordRule whose name equals the word exactly, case
    // included; null when there are no rule sets or no match.
    RuleSet[] aRules = wordChecker.getRuleSets();
    if (aRules == null) return null;

    for (int idx = 0; idx < aRules.length; idx ++) {
      if (aRules[idx] instanceof WordRule) {
        WordRule theItem = (WordRule) aRules[idx];
        if (theItem.getName().equals(strWord)) return theItem;
      }
    }
    return null;
  }


  /**
   * Return the starting and ending offsets of the current word
   */
  public int getErrorStart () {
    return spellSession.getStart();
  }


  public int getErrorEnd () {
    return spellSession.getEnd();
  }


  /**
   * Fetch some suggestions for the word currently in the
   * input field replacing the contents of the suggestion list
   */
  protected int fetchSuggestions () {
    // The checker fills the list starting at suggestionOffset. The model is cleared only after the
    // call returns, so the old suggestions stay shown while it runs. Returns the number of entries
    // now in the model.
    SuggestionList ls = new SuggestionList(16);
    setBusy(true);
    wordChecker.suggest(wordField.getText(), suggestionOffset, formatter, ls);
    suggestionModel.removeAllElements();
    int cSugg;
    for (cSugg = 0; cSugg < ls.size(); cSugg ++) {
      suggestionModel.addElement(ls.get(cSugg));
    }
    setBusy(false);
    return cSugg;
  }


  protected UserDictionary findDictionary () {
    // Returns the first UserDictionary among the checker's rule sets, or null; the ignore-all and
    // change-all buttons and onChangeAll depend on it.
    RuleSet aRules[] = wordChecker.getRuleSets();
    if (aRules == null) return null;

    for (int i = 0; i < aRules.length; i++) {
      if (aRules[i] instanceof UserDictionary)
        return (UserDictionary) aRules[i];
    }
    return null;
  }


  /** Add the current word to the user dictionary and move on */
  void onIgnoreAll (ActionEvent e) {
    // Adds the word to the first user dictionary; any failure, including having none, is ignored
    // and checking still moves on. The host is then asked to recheck spelling before the next
    // finding is fetched.
    UserDictionary ud = findDictionary();
    try {
      ud.addWord(wordField.getText());
    }
    catch (Exception ignored) {}
    host.getHost().checkSpelling(host.isRealTimeSpelling(), host.getHostName(), false);
    checkNextWord();
  }


  /** Add the current word to the dictionaries, posting it to the server if one is configured */
  void onAddWord (ActionEvent e) {
    // With an add-word URL configured, the word is first sent to the server as a form post, then
    // added locally whatever the outcome.
    if (host.getAddWordUrl() != null) {
      String lang = host.getActiveSpellChecker().trim();
      // A blank or missing encoding counts as none: the parameters are then encoded with the
      // platform default and no charset is added to the content type.
      String encoding = (host.getEncoding() != null && host.getEncoding().trim().length() > 0) ? host.getEncoding().trim() : null;

      try {
        URL base = null;
        try {
          // The URL is resolved against the code base; if that cannot be parsed, base stays null
          // and the configured URL must be absolute.
          base = new URL(host.getEditorBean().getCodeBase());
        }
        catch (Exception ignored) {}
        String strURL = host.getAddWordUrl();
        URL urlCall = new URL(base, strURL);
        URLConnection conn = urlCall.openConnection();
        // The body is written to a byte buffer first so that its byte count can be sent as
        // Content-Length. Example: LANG=de and WORD=teh give the 16-byte body LANG=de&WORD=teh.
        ByteArrayOutputStream baSend = new ByteArrayOutputStream(512);
        String strPost;
        if (encoding != null)
          strPost = "LANG=" + URLEncoder.encode(lang, encoding) + "&WORD=" + URLEncoder.encode(wordField.getText(), encoding);
        else
          strPost = "LANG=" + URLEncoder.encode(lang) + "&WORD=" + URLEncoder.encode(wordField.getText());

        String contentType = null;
        OutputStreamWriter writer = new OutputStreamWriter(baSend);
        writer.write(strPost);
        writer.flush();
        String strSize = String.valueOf(baSend.size());

        // The host's cookie, when present, is forwarded with the request.
        if (host.getHost().getCookie() != null)
          conn.setRequestProperty("Cookie", host.getHost().getCookie());

        contentType = "application/x-www-form-urlencoded";
        if (encoding != null)
          contentType += ";charset=" + CharsetUtil.getMimeCharset(encoding);

        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Content-Length", strSize);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        baSend.writeTo(conn.getOutputStream());

        BufferedReader r = new BufferedReader(
          new InputStreamReader(conn.getInputStream()));
        String line = "";
        String srvtxt = "";
        // Reads the whole response to end of stream; each non-empty line gets CRLF appended and is
        // collected on the next pass.
        do {
          srvtxt += line;
          line = r.readLine();
          if (line != null && !line.equals(""))
            line += "\r\n";
        } while (line != null);
        r.close();
      }
      catch (Exception e2) {
        // Network or encoding failures are only printed; the local add below still runs.
        e2.printStackTrace();
      }
    }

    try {
      String strDictName = host.getHost().getDictionaryName();
      WordRule theList = new WordRule(strDictName);
      theList.add(wordField.getText());
    }
    catch (Exception ignored) {}
    // The word also goes into the checker's own user dictionary, if it has one; failures are
    // ignored.
    UserDictionary dict = wordChecker.getUserDictionary();
    if (dict != null) {
      try {
        dict.addWord(wordField.getText());
      }
      catch (Exception ignored) {}
    }
    // After the host rechecks, the session skips the current word before the next finding is
    // fetched.
    host.getHost().checkSpelling(host.isRealTimeSpelling(), host.getHostName(), false);
    spellSession.skip();
    checkNextWord();
  }


  void onChangeLanguage (ActionEvent e) {
    try {
      // Maps the combo index back to a dictionary key through the shared order; an index of -1 or
      // a missing vector throws, and the catch then skips both the switch and the save.
      String text = (String) languages.elementAt(dictionaryCombo.getSelectedIndex());
      // The host switches dictionaries only when the choice differs, but the choice is stored and
      // saved every time.
      if (!text.equals(host.getActiveSpellChecker())) {
        host.setActiveSpellChecker(text);
        host.getHost().changeDictionary(host.isRealTimeSpelling(), host.getHostName());
      }
      host.getProperties().setProperty("spelldlgdictionary", text); // Remember the selected dictionary
      host.saveUserPreferences();
    }
    catch (Exception ignored) {  }
    // The dialog closes after a language change, with dismissed set, whether or not the switch
    // succeeded.
    dismissed = true;
    dispose();
  }


  /** Ignore the current word */
  void onIgnore (ActionEvent e) {
    // Requires the session to be a WordTokenizer. The ignored range ends at start plus word
    // length: a 5-character word at offset 12 ignores 12 to 17.
    int start = ((WordTokenizer) spellSession).getStartOffset();
    int end = start + ((WordTokenizer) spellSession).getWord().length();
    host.getHost().ignoreRange(start, end);
    host.getHost().checkSpelling(host.isRealTimeSpelling(), host.getHostName(), false);
    spellSession.skip();
    checkNextWord();
  }


  /**
   * Move on to the next spelling error, return false and
   * close the window if we have finished checking...
   */
  protected boolean checkNextWord () {
    // Clears the previous finding's texts, suggestions and doubled-word mode before checking, so a
    // finding that matches none of the cases below leaves the fields empty.
    host.getView().setChecking(true);
    suggestionModel.removeAllElements();
    wordField.setText("");
    replacementField.setText("");

    changeButton.setText (host.getLang().getString("CHG"));

    doubledWordMode = false;    // Not in dummy suggest mode
    lastWord = "";              // No previous word
    updateButtons();            // Set new mode

    StringBuffer out = new StringBuffer();
    // State for the loop guard: last and length describe the text of the previous automatic
    // replacement, and recursiondepth counts consecutive findings inside it.
    int recursiondepth = 0;
    int last = -1;
    int length = 0;
    int flags = 0;
    do {
      setBusy(true);
      // Bit 1 of the result means the output in out is applied without asking; the loop repeats
      // while that bit is set and stops at the first finding that needs the user or ends the pass.
      flags = wordChecker.check(spellSession, out);
      setBusy(false);
      if ((flags & 1) != 0) {
        int act = spellSession.getOffset();
        // A finding that starts inside the span just replaced raises the counter; once five in a
        // row land there, the word is skipped instead. Example: a replacement at offset 40 writing
        // 6 characters covers 40 to 45, so a next finding at 43 counts and one at 46 resets the
        // counter. With the initial values the test is always false.
        if (act >= last && act < last + length) {
          // Prevent loops of replacing text
          recursiondepth++;
        }
        else {
          recursiondepth = 0;
        }
        if (recursiondepth >= 5) {
          spellSession.skip();
        }
        else {
          wordField.setText(spellSession.getWord());
          replacementField.setText(out.toString());
          // When the output equals the word, replacing would change nothing, so the word is
          // skipped and the guard span stays as it was.
          if (wordField.getText().equals(replacementField.getText())) {   // No action if same text
            spellSession.skip();
          }
          else {
            applyReplacement();
            last = act;
            length = out.length();
          }
        }
      }
    } while ((flags & 1) != 0);

    // Bit 8 ends the pass: the dialog is closed, and false tells setVisible not to show it.
    if ((flags & 8) != 0) {
      dispose();
      host.getView().setChecking(false);
      return false;
    }

    // Positions the host marks for skipping are passed over by skipping and calling checkNextWord
    // again; a false from that call, or any exception, ends checking with false.
    if (!host.getHost().shouldSkip(((WordTokenizer) spellSession).getStartOffset())) {
      spellSession.highlight();
      // Only the first set bit in the order 0x10, 2, 0x80, 4, 0x20, 0x40 chooses the heading. Bits
      // 0x10 and 2 also fetch suggestions, and only 0x10 puts the first suggestion into the
      // replacement field.
      if ((flags & 0x10) != 0) {
        headingLabel.setText(host.getLang().getString("NID") + ":");

        wordField.setText(spellSession.getWord());
        replacementField.setText(out.toString());

        suggestionOffset = offsetStep;
        if (fetchSuggestions() > 0) replacementField.setText((String) suggestionModel.getElementAt(0));
        updateButtons();
      }
      else if ((flags & 2) != 0) {
        headingLabel.setText(host.getLang().getString("CSDRCHG") + ":");

        wordField.setText(spellSession.getWord());
        replacementField.setText(out.toString());

        suggestionOffset = offsetStep;
        fetchSuggestions();
        updateButtons();
      }
      else if ((flags & 0x80) != 0) {
        headingLabel.setText(host.getLang().getString("CAP") + ":");

        wordField.setText(spellSession.getWord());
        replacementField.setText(out.toString());

        updateButtons();
      }
      else if ((flags & 4) != 0) {
        headingLabel.setText(host.getLang().getString("DBWRD") + ":");

        wordField.setText(spellSession.getWord());
        replacementField.setText("");

        // Doubled-word findings get an empty replacement and switch the change button to deletion.
        doubledWordMode = true;       // In dummy suggest mode
        updateButtons();
      }
      else if ((flags & 0x20) != 0) {
        headingLabel.setText(host.getLang().getString("MXCSE") + ":");

        wordField.setText(spellSession.getWord());
        replacementField.setText(out.toString());

        updateButtons();
      }
      else if ((flags & 0x40) != 0) {
        headingLabel.setText(host.getLang().getString("CTNDGT") + ":");

        wordField.setText(spellSession.getWord());
        replacementField.setText(out.toString());

        updateButtons();
      }
    }
    else {
      try {
        spellSession.skip();
        // Any exception from skipping or reading the next word is treated as the end of checking.
        spellSession.getWord();
        if (!checkNextWord()) {
          host.getView().setChecking(false);
          return false;
        }
      }
      catch (Exception e) {
        host.getView().setChecking(false);
        return false;
      }
    }

    host.getView().setChecking(false);
    return true;
  }

  public void setVisible(boolean b) {
    if (b) {
      // Showing first runs a check; if it returns false the dialog has already been disposed and
      // is never shown. For a modal dialog the super call blocks until the dialog closes.
      if (!checkNextWord()) {    // Nothing left to check
        return;
      }
      else {
        super.setVisible(b);     // Only if there is something to view
      }
    }
    else {
      super.setVisible(b);
    }
  }


  /**
   * Fetch the next batch of suggestions for the current word
   */
  void onMoreSuggestions (ActionEvent e) {
    // Recording the word before fetching tells updateButtons this is the same word, so it keeps
    // the offset instead of resetting it to 0.
    lastWord = wordField.getText();
    int count = fetchSuggestions();
    if (count > 0) replacementField.setText((String) suggestionModel.getElementAt(0));

    // Advances by 10 rather than by offsetStep; updateButtons disables the button once the offset
    // reaches 100.
    suggestionOffset += 10;
    updateButtons();
  }


  /** Check the next word, replacing the current word using the scratch field */
  void onReplaceNext (ActionEvent e) {
    applyReplacement();
    checkNextWord();
  }


  /** Copy the current suggestion into the working scrap replacement field */
  void onSuggestionSelected (ListSelectionEvent e) {
    // A cleared list reports index -1, which leaves the replacement field unchanged.
    int index = suggestionList.getSelectedIndex();
    if (index >= 0) {
      replacementField.setText((String) suggestionModel.getElementAt(index));
    }
  }


  public void onDispose () {
  }


  // KEY AND BUTTON HANDLERS /////////////////////////////////////////////////


  static class WindowCloseAdapter extends WindowAdapter {
    private final SpellCheckDialog dialog;

    public void windowClosing (WindowEvent e) {
      // Close events from other windows are ignored.
      if (e.getSource() == dialog) dialog.closeWindow(e);
    }

    WindowCloseAdapter (SpellCheckDialog adaptee) {
      dialog = adaptee;
    }
  }

  public void keyPressed(KeyEvent e) {
    // Escape closes the dialog without setting dismissed, like the window close box.
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      dispose();
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  class SuggestionSelectionHandler implements ListSelectionListener {

    public void valueChanged (ListSelectionEvent e) {
      if (e.getSource() == suggestionList) onSuggestionSelected(e);
    }
  }

  class ButtonHandler implements ActionListener {

    /**
     * Dispatches by component identity; events from any other source do nothing.
     */
    public void actionPerformed (ActionEvent e) {
      Object source = e.getSource();

      if (source == ignoreButton) {
        onIgnore (e);
      }
      else if (source == ignoreAllButton) {
        onIgnoreAll (e);
      }
      else if (source == addWordButton) {
        onAddWord(e);
      }
      else if (source == changeButton) {
        onChange (e);
      }
      else if (source == changeAllButton) {
        onChangeAll (e);
      }
      else if (source == suggestButton) {
        onMoreSuggestions (e);
      }
      else if (source == changeLanguageButton) {
        onChangeLanguage (e);
      }
      else if (source == cancelButton) {
        onCancel (e);
      }
    }
  }

  /**
   * Update the button set according to the current mode of operation, we don't
   * want to leave buttons lying around with no function or misleading labels
   */
  protected void updateButtons () {
    // A word different from the one last paged starts suggestions again at offset 0. Example:
    // after three More clicks on one word the offset is 30, and the next new finding resets it.
    if (!wordField.getText().equals(lastWord)) {
      suggestionOffset = 0;       // We spelled a new word, not a new suggestion
    }
    replacementField.setEnabled(!doubledWordMode);
    ignoreButton.setEnabled(true);
    // Ignore all and change all also need a user dictionary to write to.
    ignoreAllButton.setEnabled(!doubledWordMode && findDictionary() != null); // Cannot ignore a dummy mode
    if (doubledWordMode) changeButton.setText (host.getLang().getString("DEL"));
    else changeButton.setText (host.getLang().getString("CHG"));
    changeButton.setEnabled(true);
    changeAllButton.setEnabled(!doubledWordMode && findDictionary() != null); // Cannot auto change a dummy mode
    // Suggest stays enabled for a non-empty word until ten pages of 10 have been requested, which
    // brings the offset to 100.
    suggestButton.setEnabled(!doubledWordMode && suggestionOffset < 100 && wordField.getText().length() > 0);
    cancelButton.setEnabled(true);
  }

  /**
   * True only after Cancel or a language change, so callers can tell those apart from finishing
   * the pass or closing the window.
   */
  public boolean isDismissed() {
    return dismissed;
  }

}
