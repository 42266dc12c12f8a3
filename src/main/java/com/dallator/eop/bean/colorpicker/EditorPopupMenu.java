/*
 * Builds a right-click popup menu from a tree of MenuNode entries, keeping only entries whose
 * action ids the host reports as enabled. showMenu clears the popup, loads that set into
 * enabledActions and walks the tree with buildMenu. buildMenu uses the add helpers to place each
 * item either in the open submenu (currentMenu) or directly in the popup. The fields currentMenu,
 * lastWasSeparator and added carry state across the recursion: where the next item goes, whether
 * the last thing appended was a separator, and whether anything has been added. setRootModel must
 * be called before showMenu, or buildMenu returns at once on the null tree.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.bean.action.MenuBuilder.MenuNode;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.ActionIds;
import com.dallator.eop.editor.DocumentEditor;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This component represents the right click menu. 
 */
public class EditorPopupMenu extends JPopupMenu {

    /**
     * Receives the action events of every command and check item, with the action id as the action
     * command; clear() sets it to null.
     */
    ActionListener listener;
    /**
     * Source of the host, the UI state proxy, language strings, font and header lists, and the
     * editor bean that every menu-building step reads.
     */
    EditorSettings context;
    /**
     * Set to true by every add helper that appends something, and set to false only in the
     * constructor; it decides whether a top-level separator may be added and is what showMenu
     * returns.
     */
    boolean added = false;
    /**
     * True right after a separator is appended, so consecutive separators collapse into one and a
     * trailing one can be removed after a level is built.
     */
    boolean lastWasSeparator = false;
    MenuNode rootModel;
    /**
     * Null means items go straight into the popup; otherwise they go into this submenu. Each
     * nested level saves and restores it.
     */
    JMenu currentMenu;
    /**
     * Loaded by showMenu before buildMenu runs; every add helper and the dropdown branch check ids
     * against it.
     */
    Vector enabledActions = null;

    public EditorPopupMenu(EditorSettings context, ActionListener listener) {
        this.context = context;
        this.listener = listener;
        added = false;
    }

    /**
     * Recursively turns a node's children into menu entries. Label-only children become nested
     * submenus, children with neither id become separators, and six ids become dropdown submenus
     * of choices. Toggle actions become check items, and every other action becomes a plain
     * command item. A non-root node first opens its own submenu, which becomes currentMenu for its
     * children.
     */
    public void buildMenu(MenuNode node) {
        if (node == null) return;
        // addSubmenu strips the & marker from the locale id and makes the new submenu currentMenu,
        // so the loop below fills it.
        if (!node.isRoot()) addSubmenu(node.getLocaleId());
        for (int i = 0; i < node.size(); i++) {
            MenuNode child = (MenuNode)node.get(i);
            if (child.isLabelOnly()) {
                // The parent menu is remembered so it can be restored once the nested level is
                // finished.
                JMenu oldMenu = currentMenu;
                buildMenu(child);
                // A separator as the final entry of the finished submenu is dropped.
                if (lastWasSeparator && currentMenu != null) {
                    //It must be the last
                    currentMenu.remove(currentMenu.getItemCount() - 1);
                    lastWasSeparator = false;
                }
                //remove the empty menu
                if (currentMenu.getItemCount() == 0) {
                    // An empty submenu is detached from its parent menu, or from the popup if it
                    // sits at top level; added stays true even so.
                    if (oldMenu != null) {
                        oldMenu.remove(currentMenu);
                    } else {
                        remove(currentMenu);
                    }
                }
                // Restoring the parent sends the following siblings back to the enclosing level.
                currentMenu = oldMenu;
            } else {
                String actionId = child.getActionId();
                String localeId = child.getLocaleId();
                if (!child.isRoot()) {
                    // A child with neither an action id nor a locale id stands for a separator.
                    if (actionId == null && localeId == null) {
                        //It's a separator
                        if (currentMenu != null) {
                            // Inside a submenu, a separator is added only after at least one item
                            // and never directly after another separator.
                            if (currentMenu.getItemCount() > 0 && !lastWasSeparator) {
                                currentMenu.addSeparator();
                                lastWasSeparator = true;
                            }
                        } else {
                            // At top level the added flag stands in for an item count, so the
                            // popup never begins with a separator.
                            if (added && !lastWasSeparator) {
                                addSeparator();
                                lastWasSeparator = true;
                            }
                        }
                    } else {
                        // These six ids each produce a submenu of choices instead of a single
                        // item. The whole submenu is skipped unless the id is in enabledActions.
                        if (actionId.equals("FONTSIZE") || actionId.equals("FONTTYPE") || actionId.equals("PARAGRAPHSTYLE") || actionId.equals("STYLESHEET") || actionId.equals("ADVANCEDSTYLESHEET") || actionId.equals("AUTOSPELLCHECKSUGGESTION")) {
                            //Ensure that the action state is enabled
                            if (enabledActions.contains(actionId)) {
                                if (actionId.equals("AUTOSPELLCHECKSUGGESTION")) {
                                    // The suggestion submenu appears only while spell checking is
                                    // active and the host reports a misspelled word in the editor;
                                    // continue skips to the next child.
                                    if (!context.isSpellCheckActive() || context.getHost().getMisspelledWord(context.getToolbar().getEditor()) == null) continue;
                                }
                                // The locale id is used as the label unchanged, with no &
                                // stripping, unlike addSubmenu.
                                JMenu menu = new JMenu(localeId);
                                if (currentMenu != null) {
                                    currentMenu.add(menu);
                                } else {
                                    add(menu);
                                }
                                // Pointing currentMenu at the new submenu makes the addCheckItem
                                // calls below fill it; the parent is restored after the branch.
                                JMenu oldMenu = currentMenu;
                                currentMenu = menu;
                                // The submenu stays visible but is greyed out when the UI proxy
                                // reports the action disabled.
                                menu.setEnabled(context.getUiProxy().isEnabled(actionId));
                                if (actionId.equals("FONTSIZE")) {
                                    Vector vec = context.getFontSizeList();
                                    String sfontsize = context.getUiProxy().getUIState("FONTSIZE");
                                    // A size state of "0" is replaced by the localized NFZ string
                                    // so it can match an entry of the size list. For example, a
                                    // state of "12" checks the "12" entry.
                                    if (sfontsize.equals("0")) sfontsize = context.getLang().getString("NFZ");
                                    for (int k = 0; k < vec.size(); k++) {
                                        addCheckItem((String)vec.elementAt(k), actionId, sfontsize.equals(vec.elementAt(k)));
                                    }
                                } else if (actionId.equals("FONTTYPE")) {
                                    String sfonttype = context.getUiProxy().getUIState("FONTTYPE");
                                    // The localized DF entry always comes first and is checked
                                    // when the current font state equals it.
                                    if (sfonttype.equals(context.getLang().getString("DF"))) {
                                        addCheckItem(context.getLang().getString("DF"), actionId, true);
                                    } else {
                                        addCheckItem(context.getLang().getString("DF"), actionId, false);
                                    }
                                    // Families come from the font registry; if it returns null,
                                    // every family installed in the local graphics environment is
                                    // listed instead.
                                    Enumeration fonts = context.getFontRegistry().getFontFamilies();
                                    if (fonts != null) {
                                        while (fonts.hasMoreElements()) {
                                            String fontitem = (String)fonts.nextElement();
                                            addCheckItem(fontitem, actionId, sfonttype.equals(fontitem));
                                        }
                                    } else {
                                        String fonti[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                                        for (int j = 0; j < fonti.length; j++) {
                                            addCheckItem(fonti[j], actionId, sfonttype.equals(fonti[j]));
                                        }
                                    }
                                } else if (actionId.equals("PARAGRAPHSTYLE")) {
                                    // Raw style codes (H1 to H6, STANDARD, PRE, NONE, DIV) are
                                    // mapped to their localized names so they can be compared with
                                    // the header name list; any other code is compared unchanged.
                                    String sheadout = context.getUiProxy().getUIState("PARAGRAPHSTYLE");
                                    if (sheadout.equals("H1")) {
                                        sheadout = context.getLang().getString("PH1");
                                    } else if (sheadout.equals("H2")) {
                                        sheadout = context.getLang().getString("PH2");
                                    } else if (sheadout.equals("H3")) {
                                        sheadout = context.getLang().getString("PH3");
                                    } else if (sheadout.equals("H4")) {
                                        sheadout = context.getLang().getString("PH4");
                                    } else if (sheadout.equals("H5")) {
                                        sheadout = context.getLang().getString("PH5");
                                    } else if (sheadout.equals("H6")) {
                                        sheadout = context.getLang().getString("PH6");
                                    } else if (sheadout.equals("STANDARD")) {
                                        sheadout = context.getLang().getString("PSD");
                                    } else if (sheadout.equals("PRE")) {
                                        sheadout = context.getLang().getString("PRE");
                                    } else if (sheadout.equals("NONE")) {
                                        sheadout = context.getLang().getString("NONE");
                                    } else if (sheadout.equals("DIV")) {
                                        sheadout = context.getLang().getString("DIV");
                                    }
                                    Vector headvec = context.getHeaderNameList();
                                    for (int k = 0; k < headvec.size(); k++) {
                                        addCheckItem((String)headvec.elementAt(k), actionId, sheadout.equals(headvec.elementAt(k)));
                                    }
                                    // When the header list yields no entries, a single checked PSD
                                    // entry is added so the submenu is not empty.
                                    if (currentMenu.getItemCount() == 0) addCheckItem(context.getLang().getString("PSD"), actionId, true);
                                } else if (actionId.equals("STYLESHEET")) {
                                    // When no class is set, the NFZ entry is checked. If the
                                    // current class is missing from the list, it is added checked
                                    // before the list, so the current value always appears. With
                                    // class "note" and list [a, b], the items are NFZ, note
                                    // (checked), a, b.
                                    String style = context.getEditorBean().getCurrentClass();
                                    Vector styles = context.getEditorBean().getCurrentClasses();
                                    int stylesSize = styles.size();
                                    addCheckItem(context.getLang().getString("NFZ"), actionId, (style == null) ? true : false);
                                    boolean styleson = false;
                                    if (style != null && styles.contains(style)) styleson = true;
                                    if (!styleson && style != null) addCheckItem(style, actionId, true);
                                    // The styleson test keeps equals from being called on a null
                                    // style.
                                    for (int k = 0; k < stylesSize; k++) {
                                        addCheckItem((String)styles.elementAt(k), actionId, styleson && style.equals((String)styles.elementAt(k)));
                                    }
                                } else if (actionId.equals("ADVANCEDSTYLESHEET")) {
                                    // The same code-to-name mapping as for paragraph styles is
                                    // applied; null means no advanced style is set, and the value
                                    // is left as it is.
                                    String advancedStyle = context.getEditorBean().getCurrentAdvancedStyleSheetItem();
                                    if (advancedStyle == null) {
                                        //No advanced style is set
                                    } else if (advancedStyle.equals("H1")) {
                                        advancedStyle = context.getLang().getString("PH1");
                                    } else if (advancedStyle.equals("H2")) {
                                        advancedStyle = context.getLang().getString("PH2");
                                    } else if (advancedStyle.equals("H3")) {
                                        advancedStyle = context.getLang().getString("PH3");
                                    } else if (advancedStyle.equals("H4")) {
                                        advancedStyle = context.getLang().getString("PH4");
                                    } else if (advancedStyle.equals("H5")) {
                                        advancedStyle = context.getLang().getString("PH5");
                                    } else if (advancedStyle.equals("H6")) {
                                        advancedStyle = context.getLang().getString("PH6");
                                    } else if (advancedStyle.equals("STANDARD")) {
                                        advancedStyle = context.getLang().getString("PSD");
                                    } else if (advancedStyle.equals("PRE")) {
                                        advancedStyle = context.getLang().getString("PRE");
                                    } else if (advancedStyle.equals("NONE")) {
                                        advancedStyle = context.getLang().getString("NONE");
                                    } else if (advancedStyle.equals("DIV")) {
                                        advancedStyle = context.getLang().getString("DIV");
                                    }
                                    Vector advStyles = context.getEditorBean().getAdvancedStyleSheetItems();
                                    int advStylesSize = advStyles.size();
                                    boolean advstylesOn = false;
                                    if (advancedStyle != null && advStyles.contains(advancedStyle)) advstylesOn = true;
                                    if (!advstylesOn && advancedStyle != null) addCheckItem(advancedStyle, actionId, true);
                                    // The NFZ entry is inserted once, just before the first name
                                    // containing a dot, and checked only when no style is set.
                                    // With the list [H1, p.a, p.b] and no style, the items are H1,
                                    // NFZ (checked), p.a, p.b.
                                    boolean pointAlreadyFound = false;
                                    for (int k = 0; k < advStylesSize; k++) {
                                        if (!pointAlreadyFound && ((String)advStyles.elementAt(k)).indexOf(".") != -1) {
                                            addCheckItem(context.getLang().getString("NFZ"), actionId, (advancedStyle == null) ? true : false);
                                            pointAlreadyFound = true;
                                        }
                                        addCheckItem((String)advStyles.elementAt(k), actionId, advstylesOn && (advancedStyle.equals((String)advStyles.elementAt(k))));
                                    }
                                    // When the current style is not in the list, another NFZ entry
                                    // is appended at the end; it is unchecked, because
                                    // advancedStyle is non-null on this path.
                                    if (!advstylesOn && advancedStyle != null) addCheckItem(context.getLang().getString("NFZ"), actionId, (advancedStyle == null) ? true : false);
                                } else if (actionId.equals("AUTOSPELLCHECKSUGGESTION")) {
                                    // Each suggestion becomes a command item that shares the
                                    // AUTOSPELLCHECKSUGGESTION command; only the item text tells
                                    // them apart.
                                    Vector word = context.getHost().getSuggestions(context.getToolbar().getEditor(), context.getSuggestionCount());
                                    for (int k = 0; k < word.size(); k++) {
                                        addItem((String)word.elementAt(k), actionId);
                                    }
                                    // The separator goes in only when there was at least one
                                    // suggestion.
                                    if (word.size() > 0) currentMenu.addSeparator();
                                    // addActionItem cannot return null here, because this branch
                                    // runs only when AUTOSPELLCHECKSUGGESTION is in
                                    // enabledActions. The add-word item is greyed out when the
                                    // context disallows adding words.
                                    JMenuItem jmi = addActionItem(context.getLang().getString("ADDWORD_CONTEXT"), ActionIds.ADD_WORD);
                                    if (!context.isAddWordAllowed()) jmi.setEnabled(false);
                                    addActionItem(context.getLang().getString("IGNORE_CONTEXT"), ActionIds.IGNORE_WORD);
                                    // overruleEnabled lets the SPELLCHECK entry appear even when
                                    // SPELLCHECK itself is not in enabledActions.
                                    addCommandItem(context.getLang().getString("SPELLING_CONTEXT"), "SPELLCHECK", enabledActions.contains("AUTOSPELLCHECKSUGGESTION"));
                                }
                                currentMenu = oldMenu;
                            }
                        } else if (actionId.equals("BOLD") || actionId.equals("ITALIC") || actionId.equals("UNDERLINE") || actionId.equals("STRIKETHROUGH") || actionId.equals("SUBSCRIPT") || actionId.equals("SUPERSCRIPT") || actionId.equals("AUTOSPELLCHECK") || actionId.equals("STANDALONE") || actionId.equals("INSERTSPAN") || actionId.equals("SHOWNALLCHAR") || actionId.equals("SHOWWYSIWYGAREAONLY") || actionId.equals("ALIGNCENTER") || actionId.equals("ALIGNJUSTIFY") || actionId.equals("ALIGNLEFT") || actionId.equals("ALIGNRIGHT") || actionId.equals("CIRCLEUNORDEREDLIST") || actionId.equals("DISCUNORDEREDLIST") || actionId.equals("LOWERALPHAORDEREDLIST") || actionId.equals("NUMERICORDEREDLIST") || actionId.equals("ORDEREDLIST") || actionId.equals("SQUAREUNORDEREDLIST") || actionId.equals("UNORDEREDLIST") || actionId.equals("UPPERALPHAORDEREDLIST") || actionId.equals("LOWERROMANORDEREDLIST") || actionId.equals("UPPERROMANORDEREDLIST")) {
                            // Toggle actions become check items whose selection mirrors the UI
                            // proxy's current state.
                            addCheckItem(localeId, actionId, context.getUiProxy().isSelected(actionId));
                        } else {
                            // Any other action becomes a plain command item, shown only if its id
                            // is enabled.
                            addItem(localeId, actionId);
                        }
                    }
                }
            }
        }
    }

    /**
	 * Rebuilds the menu items for the current editor state.
	 * 
	 * @param connector the calling editor.
	 * @return true if any menu item was added.
	 */
    public boolean showMenu(DocumentEditor connector, int x, boolean atCaret) {
        // Old items are removed and the enabled set is refetched from the host before rebuilding,
        // so each showing reflects the current editor state.
        removeAll();
        enabledActions = context.getHost().getEnabledActions(context.getToolbar().getEditor());
        currentMenu = null;
        buildMenu(rootModel);
        // A separator left as the last top-level entry is removed.
        if (lastWasSeparator) remove(getComponentCount() - 1);
        // Returns the added flag, which only the constructor sets back to false.
        return added;
    }

    public void setRootModel(MenuNode rootModel) {
        this.rootModel = rootModel;
    }

    /**
     * Adds an item bound to a host action looked up by index, but only when the suggestion action
     * is enabled; otherwise it returns null. The first & is removed from the label.
     */
    JMenuItem addActionItem(String actionText, Integer index) {
        JMenuItem item = null;
        if (enabledActions.contains("AUTOSPELLCHECKSUGGESTION")) {
            int mnemonicPos = findMnemonic(actionText);
            if (mnemonicPos != -1) {
                StringBuffer textbuf = new StringBuffer(actionText);
                textbuf.deleteCharAt(textbuf.indexOf("&"));
                actionText = textbuf.toString();
            }
            item = new JMenuItem(actionText);
            item.setAction(context.getHost().getActionAt(index));
            // setAction replaces the item's text from the action, so the label is set again
            // afterwards. The icon is borrowed from the SPELLCHECK action.
            item.setText(actionText);
            item.setIcon((Icon)(context.getHost().getAction("SPELLCHECK").getValue(Action.SMALL_ICON)));
            if (currentMenu != null) {
                currentMenu.add(item);
            } else {
                add(item);
            }
            added = true;
            lastWasSeparator = false;
            // Enablement follows the suggestion action, not the bound action.
            item.setEnabled(context.getUiProxy().isEnabled("AUTOSPELLCHECKSUGGESTION"));
        }
        return item;
    }

    /**
	 * Adds a command menu item.
	 * @param text The menu action text.
	 * @param action The menu action key.
	 */
    void addItem(String text, String action) {
        addCommandItem(text, action, false);
    }

    void addCommandItem(String text, String action, boolean overruleEnabled) {
        // overruleEnabled lets a caller add an item whose id is not in enabledActions.
        boolean enabled = enabledActions.contains(action) || overruleEnabled;
        // SAVE is offered only when the getHTMLDataURL setting is present and non-empty.
        if (action.equals("SAVE")) {
            String getHTMLURL = null;
            if ((context.getDirectHttpSettings().get("getHTMLDataURL")) != null) {
                getHTMLURL = (String)context.getDirectHttpSettings().get("getHTMLDataURL");
            }
            if ((getHTMLURL == null) || ((getHTMLURL != null) && getHTMLURL.equals(""))) {
                enabled = false;
            }
        }
        if (enabled) {
            // findMnemonic serves only as a test for a usable &; the character it finds is
            // discarded and only the & is removed, so "&Copy" becomes "Copy".
            int mnemonicPos = findMnemonic(text);
            if (mnemonicPos != -1) {
                StringBuffer textbuf = new StringBuffer(text);
                textbuf.deleteCharAt(textbuf.indexOf("&"));
                text = textbuf.toString();
            }
            JMenuItem item = new JMenuItem(text);
            // An icon is set only when the host has an action with this id that carries a small
            // icon.
            if (context.getHost().getAction(action) != null && context.getHost().getAction(action).getValue(Action.SMALL_ICON) != null) item.setIcon((Icon)(context.getHost().getAction(action).getValue(Action.SMALL_ICON)));
            item.setActionCommand(action);
            item.addActionListener(listener);
            if (currentMenu != null) {
                currentMenu.add(item);
            } else {
                add(item);
            }
            added = true;
            lastWasSeparator = false;
            // An item whose id is in enabledActions still appears, but greyed out, when the UI
            // proxy reports it disabled.
            item.setEnabled(context.getUiProxy().isEnabled(action));
        }
    }

    /**
     * Opens a submenu with the & marker removed and makes it currentMenu; the caller is
     * responsible for restoring the previous menu.
     */
    void addSubmenu(String text) {
        int mnemonicPos = findMnemonic(text);
        if (mnemonicPos != -1) {
            StringBuffer textbuf = new StringBuffer(text);
            textbuf.deleteCharAt(textbuf.indexOf("&"));
            text = textbuf.toString();
        }
        JMenu submenu = new JMenu(text);
        if (currentMenu != null) {
            currentMenu.add(submenu);
        } else {
            add(submenu);
        }
        added = true;
        currentMenu = submenu;
        lastWasSeparator = false;
    }

    /**
	 * Adds a check box menu item.
	 * @param text The menu action text.
	 * @param action The menu action key.
	 * @param checked Whether the item is selected.
	 */
    void addCheckItem(String text, String action, boolean checked) {
        // Items whose action id is not in enabledActions are skipped silently. All entries of one
        // dropdown share the same id and are told apart by their text.
        if (enabledActions.contains(action)) {
            int mnemonicPos = findMnemonic(text);
            if (mnemonicPos != -1) {
                StringBuffer textbuf = new StringBuffer(text);
                textbuf.deleteCharAt(textbuf.indexOf("&"));
                text = textbuf.toString();
            }
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(text);
            // The host must have an action for this id, because its small icon is read without a
            // null check.
            item.setIcon((Icon)(context.getHost().getAction(action).getValue(Action.SMALL_ICON)));
            item.setActionCommand(action);
            item.addActionListener(listener);
            if (currentMenu != null) {
                currentMenu.add(item);
            } else {
                add(item);
            }
            added = true;
            lastWasSeparator = false;
            item.setEnabled(context.getUiProxy().isEnabled(action));
            // The check state comes from the caller's comparison, not from the UI proxy.
            item.setSelected(checked);
        }
    }

    /**
	 * Returns the mnemonic of the given string which is marked by a preceeding &.
	 * @param text The text that contains the underlined character.
	 * @return int The mnemonic character.
	 */
    int findMnemonic(String text) {
        // Returns the character code following the first &, or -1 when there is no & or the & is
        // the last character. "Sa&ve" gives 'v' (118); "Save&" gives -1.
        int mnemonic = -1;
        int ampPos = text.indexOf('&');
        // A trailing & yields -1, so callers leave it in the label; "Save&" stays "Save&".
        if (ampPos != -1 && ampPos != text.length() - 1) mnemonic = text.charAt(ampPos + 1);
        return mnemonic;
    }

    /**
     * Removes every item and drops the listener reference; items built after this point get a null
     * listener.
     */
    public void clear() {
        super.removeAll();
        listener = null;
    }
}
