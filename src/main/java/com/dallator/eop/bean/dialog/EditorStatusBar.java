package com.dallator.eop.bean.dialog;

import com.dallator.eop.editor.EditorComponent;
import com.dallator.eop.editor.EditorSwitchListener;
import com.dallator.eop.editor.PositionEvent;
import com.dallator.eop.editor.PositionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Status line under the WYSIWYG view: shows the caret position of the attached EditorComponent.
 * EditorBean registers it as position listener of the view and as switch listener of the tab pane.
 */
public class EditorStatusBar extends JLabel implements PositionListener, EditorSwitchListener {

  protected EditorComponent view;

  /**
   * @param view the view whose caret is shown
   * @param margin space left of the text
   * @param padding space right of the text
   */
  public EditorStatusBar(EditorComponent view, int margin, int padding) {
    super(" ");
    this.view = view;
    setBorder(BorderFactory.createEmptyBorder(1, 2 + margin, 1, 2 + padding));
  }

  public void positionChanged(PositionEvent event) {
    setText("Pos " + event.getPosition());
  }

  /**
   * The text is cleared while the source view is shown (event 103).
   */
  public void editorSwitched(int eventType) {
    if (eventType != EditorSwitchListener.EVENT_ID_SWITCHED) setText(" ");
  }
}
