package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.UIProxy;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.EditorComponent;
import com.dallator.eop.editor.EditorSwitchListener;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * The tab pane of the bean: tab 0 holds the WYSIWYG view, tab 1 (when the source view is enabled) the SourcePane.
 * Switching tabs moves the document between the two: entering the source tab reloads the source from the
 * host (SourcePane.requestFocus), leaving it loads an edited source into the WYSIWYG view. It is the bean
 * context's tab pane (EditorSettings.getTabPane).
 */
public class HostComponent extends javax.swing.JTabbedPane implements ChangeListener {

  public static final int VIEW_WYSIWYG = 0;
  public static final int VIEW_SOURCE = 1;

  protected EditorSettings app;
  protected UIProxy uiProxy;
  protected EditorSwitchListener switchListener;
  protected EditorComponent editorView;
  protected EditorScrollBar scrollBar;
  protected EditorStatusBar statusBar;
  private int currentTab = 0;
  private boolean switched = true;
  private TabbedPaneUI shownUI = null;

  public HostComponent(EditorSettings app) {
    this.app = app;
    addChangeListener(this);
    refreshColors();
  }

  public void setUiProxy(UIProxy uiProxy) { this.uiProxy = uiProxy; }

  public void setSwitchListener(EditorSwitchListener switchListener) { this.switchListener = switchListener; }

  public void setEditorView(EditorComponent editorView) { this.editorView = editorView; }

  public void registerScrollBar(EditorScrollBar scrollBar) { this.scrollBar = scrollBar; }

  public void registerStatusBar(EditorStatusBar statusBar) { this.statusBar = statusBar; }

  public void addTabAt(String title, Component content, int index) {
    // An index past the end is clamped, so the tab is appended.
    insertTab(title, null, content, null, Math.min(index, getTabCount()));
  }

  /**
   * Removes the tab at index if it holds content (the source tab when the source view is disabled).
   */
  public void removeTab(String title, Component content, int index) {
    // Does nothing unless the tab at index holds exactly this content.
    if (index < getTabCount() && getComponentAt(index) == content) removeTabAt(index);
  }

  /**
   * Takes the tab at index out so that its content can be shown elsewhere (WYSIWYG area only).
   */
  public void detachTab(int index, Component content) {
    if (index < getTabCount() && getComponentAt(index) == content) removeTabAt(index);
  }

  public void setTabTitle(int index, String title) {
    // Indexes past the last tab are ignored.
    if (index < getTabCount()) setTitleAt(index, title);
  }

  public void selectTab(int index) {
    if (index < getTabCount()) setSelectedIndex(index);
  }

  public void selectView(int mode) { selectTab(mode); }

  /** @return whether the last tab switch took place (false when an edited source could not be loaded) */
  public boolean canSwitchTabs() { return switched; }

  public int getSelectedTab() { return getSelectedIndex(); }

  public int getViewMode() { return getSelectedIndex(); }

  public int getSourceMode() { return getSelectedIndex(); }

  public int getEditorType() { return getSelectedIndex(); }

  public Component getSelectedContent() { return getSelectedComponent(); }

  public Component getActiveView() { return getSelectedComponent(); }

  /** Places the tabs below the page when the bean context's flag is set (config tabpaneplacement isbottom). */
  public void placeTabs() { setTabPlacement(app.isTabsAtBottom() ? BOTTOM : TOP); }

  public boolean isTabsAtBottom() { return getTabPlacement() == BOTTOM; }

  public void refreshTabs() {
    revalidate();
    repaint();
  }

  public void stateChanged(ChangeEvent e) {
    int tab = getSelectedIndex();
    // Returning when the tab is unchanged ends the second call fired by
    // setSelectedIndex(currentTab) below. A negative index means no tab is selected.
    if (tab == currentTab || tab < 0) return;
    SourcePane source = app.getPresentation();
    // Reset on every switch; it becomes false only when an edited source cannot be loaded.
    switched = true;
    if (tab == VIEW_WYSIWYG && source != null && source.isDirty()) {
      String text = source.getDocumentText();
      try {
        try { // as a page loads (EditorBean.writeContent): "always" or a failed load goes through the load clean-up
          if (app.getCleanUpService().getLoadCleanUpMode().equals("always")) throw new Exception();
          app.getHost().loadContent(null, text);
        } catch (Exception ex) {
          // If this clean-up load fails as well, the outer catch refuses the switch.
          app.getHost().loadContent(null, app.getCleanUpService().cleanUpOnLoad(text, ex.getMessage()));
        }
      } catch (Exception ex) {
        // The switch is refused: show the warning and go back to the previous tab. currentTab is
        // still the old tab, so the nested stateChanged returns at once.
        switched = false;
        new MessageDialog(app, app.getLang().getString("WRN_TTL"), ex.getMessage(), 0).show();
        setSelectedIndex(currentTab);
        return;
      }
    }
    // Set only after a successful load, before any listener hears of the switch.
    currentTab = tab;
    // The WYSIWYG tab sends SWITCHED; every other tab sends SWITCHED_ALT.
    int event = tab == VIEW_WYSIWYG ? EditorSwitchListener.EVENT_ID_SWITCHED : EditorSwitchListener.EVENT_ID_SWITCHED_ALT;
    if (editorView != null) editorView.editorSwitched(event);
    if (scrollBar != null) scrollBar.editorSwitched(event);
    if (switchListener != null) switchListener.editorSwitched(event);
    // Focusing the source pane reloads the source from the host.
    if (tab == VIEW_SOURCE && source != null) source.requestFocus();
    else if (editorView != null) editorView.requestFocus();
    if (uiProxy != null) uiProxy.editorSwitched(event);
  }

  public void refreshColors() {
    ColorScheme colors = app.getColorScheme();
    if (colors == null) return;
    setBackground(colors.getTabBackground());
    repaint();
  }

  public void refreshInnerText() {
    ColorScheme colors = app.getColorScheme();
    setForeground(colors.getTextForeground());
    if (statusBar != null) statusBar.setForeground(colors.getTextForeground());
  }

  /** the WYSIWYG container paints its edges in the scheme's edge colours */
  public void refreshEdges() {
    repaint();
  }

  /** also called from the bean's StartupThread: the look is changed on the event thread */
  public void hideTabBar() {
    if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(this::hideTabBar); return; }
    // Repeated calls keep the first saved look, so it is not overwritten with HiddenTabsUI.
    if (shownUI != null) return;
    shownUI = getUI();
    setUI(new HiddenTabsUI());
  }

  public void showTabBar() {
    if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(this::showTabBar); return; }
    // Does nothing unless the tab bar was hidden.
    if (shownUI == null) return;
    setUI(shownUI);
    shownUI = null;
  }

  public void updateUI() {
    // While the bar is hidden, a look-and-feel change only replaces the saved look. The hidden UI
    // stays until showTabBar restores the new one.
    if (shownUI != null) shownUI = (TabbedPaneUI) UIManager.getUI(this);
    else super.updateUI();
  }

  public void release() {
    removeChangeListener(this);
    removeAll();
    uiProxy = null;
    switchListener = null;
    editorView = null;
    scrollBar = null;
    statusBar = null;
    // After release the pane holds no tabs or collaborators. Methods that read app must not be
    // called again.
    app = null;
  }

  /** a tab pane look without the tab strip */
  static class HiddenTabsUI extends BasicTabbedPaneUI {
    /**
     * No tab strip is laid out or painted, no border insets are used, and clicks never hit a tab.
     */
    protected int calculateTabAreaHeight(int placement, int runs, int maxHeight) { return 0; }
    protected int calculateTabAreaWidth(int placement, int runs, int maxWidth) { return 0; }
    protected Insets getContentBorderInsets(int placement) { return new Insets(0, 0, 0, 0); }
    protected void paintTabArea(Graphics g, int placement, int selected) { }
    protected void paintContentBorder(Graphics g, int placement, int selected) { }
    public int tabForCoordinate(javax.swing.JTabbedPane pane, int x, int y) { return -1; }
  }
}
