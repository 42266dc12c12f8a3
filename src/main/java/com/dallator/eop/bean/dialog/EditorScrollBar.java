package com.dallator.eop.bean.dialog;

import com.dallator.eop.editor.DisplayChangeListener;
import com.dallator.eop.editor.EditorComponent;
import com.dallator.eop.editor.EditorSwitchListener;

import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

/**
 * Vertical scrollbar kept in sync with an attached EditorComponent.
 */
public class EditorScrollBar extends JScrollBar implements AdjustmentListener, DisplayChangeListener, EditorSwitchListener {
  /**
   * View whose scroll offset and size are synchronized with this scrollbar.
   */
  protected EditorComponent view = null;

  /**
   * Current scroll offset of the view.
   */
  protected int viewOffset = 0;

  /**
   * Visible length of the view, used as the scrollbar's visible amount.
   */
  protected int viewLength = 0;

  /**
   * Maximum of this scroll range.
   */
  protected int maxOffset = 0;

  /**
   * Updating flag used to block feedback 
   * from scrolling action and display events.
   */
  protected boolean updating = false;

  /**
   * Margin; the scroll range starts at its negative value.
   */
  protected int margin = 0;

  /**
   * Padding added to the view's extent to get the scroll maximum.
   */
  protected int padding = 0;

  protected int unitSize;

  /**
   * Pending flag indicates an adjustment is occurring.
   */
  protected boolean pending = false;

  /**
   * Pending flag indicates an resizing adjustment is occurring.
   */
  protected boolean sizePending = false;

  /**
   * Creates a EditorScrollBar attached to a EditorComponent.
   *
   * @param view EditorComponent to synchronize
   * @param margin margin before the start of the scroll range
   * @param padding padding added to the scroll maximum
   */
  public EditorScrollBar(EditorComponent view, int margin, int padding) {
    // The view is attached before it is given this bar, so its display events already reach this
    // listener.
    this(margin, padding);
    attachView(view);
    view.setScrollBar(this);
  }

  /**
   * Creates a disabled vertical EditorScrollBar.
   *
   * @param margin margin before the start of the scroll range
   * @param padding padding added to the scroll maximum
   */
  public EditorScrollBar(int margin, int padding) {
    // The model starts at all zeros and the bar disabled until the first displayChanged call sets
    // a real range.
    super(JScrollBar.VERTICAL, 0, 0, 0, 0);
    addAdjustmentListener(this);
    setEnabled(false);
    setUnitIncrement(10);
    this.margin = margin;
    this.padding = padding;
  }

  public void attachView(EditorComponent view) {
    // Switching views unregisters from the previous one so that it no longer drives this bar. A
    // null view throws NullPointerException below.
    if (this.view != null) {
      this.view.removeDisplayChangeListener(this);
    }

    this.view = view;
    this.view.addDisplayChangeListener(this);
  }

  /**
   * Resynchronizes with the view when event 102 is received.
   *
   * @param eventID editor switch event ID
   */
  public void editorSwitched(int eventID) {
    if (EditorSwitchListener.EVENT_ID_SWITCHED == eventID) {
      displayChanged();
    }
  }

  /**
   * <code>DisplayChangeListener</code> implementation hook
   * to resynchronize with the view when its display changes.
   */
  public synchronized void displayChanged() {
    // setValue and setValues fire adjustment events, and scrolling the view can fire display
    // events; this flag stops that feedback from re-entering. Each return path below must clear
    // it, or all later updates are ignored.
    if (updating) {
      return;
    }

    updating = true;

    // These three view values are used as the visible amount, the extent before padding, and the
    // current offset.
    viewLength = view.getCaretLine();
    maxOffset = view.getIndent() + padding;
    viewOffset = view.getColumnCount();

    // The content fits when the maximum does not exceed the visible length less the margin. For
    // example, length 500, margin 20 and maximum 480 disable the bar.
    if (maxOffset <= (viewLength - margin)) {
      if (isEnabled()) {
        setEnabled(false);
        // After disabling, the parent is laid out again and the view gets a zero width with the
        // bar's height. Enabling gives it the bar's full size.
        getParent().validate();
        resizeView(new Dimension(0, getSize().height));
        adjustPosition();
      }

      updating = false;

      return;
    } else {
      if (!isEnabled()) {
        // A block scroll moves 90% of the visible length; 500 gives 450.
        setBlockIncrement((viewLength * 9) / 10);
        setEnabled(true);
        getParent().validate();
        resizeView(getSize());
      }

      // When length and maximum are unchanged, only the value is moved, and only when it differs,
      // which avoids resetting the whole model.
      if (getVisibleAmount() == viewLength) {
        if (getMaximum() == maxOffset) {
          if (getValue() != viewOffset) {
            setValue(viewOffset);
            adjustPosition();
          }

          updating = false;

          return;
        }
      } else {
        setBlockIncrement((viewLength * 9) / 10);
      }

      // The range runs from -margin to maxOffset. With margin 20, maxOffset 1000 and length 500,
      // the value can go from -20 to 500.
      setValues(viewOffset, viewLength, -margin, maxOffset);
      adjustPosition();
      updating = false;
    }
  }

  private void adjustPosition() {
    // Clamping is needed only when the offset lies past the last full page, for example after
    // content shrank.
    if ((viewOffset == -margin) || (!(viewOffset > (maxOffset - viewLength)))) {
      pending = false;

      return;
    }

    // For example, maxOffset 800, length 500 and offset 400 give 300.
    viewOffset = maxOffset - viewLength;

    // The offset never goes below the start of the range, even when the content is shorter than
    // one page.
    if (viewOffset < -margin) {
      viewOffset = -margin;
    }

    setValue(viewOffset);
    scrollToOffset(true);
  }

  public synchronized void adjustmentValueChanged(AdjustmentEvent e) {
    // Events whose value already matches the view's offset are ignored, which stops echoes of
    // updates made from the view.
    if (view.getColumnCount() == getValue()) {
      pending = false;

      return;
    }

    // While the view scrolls, display events it raises return early in displayChanged. Both
    // methods are synchronized on this bar, and the same thread may re-enter them.
    updating = true;
    scrollToOffset(false);
    updating = false;
  }

  private void scrollToOffset(boolean inside) {
    try {
      // Exceptions from the view are swallowed; pending is then left unchanged.
      view.setSpacing(getValue());
      pending = false;
    } catch (Exception ex) {
    }
  }

  private void resizeView(Dimension size) {
    try {
      // Exceptions from the view are swallowed; sizePending is then left unchanged.
      view.setEditorSize(size);
      sizePending = false;
    } catch (Exception ex) {
    }
  }

  /**
   * Releases the attached view.
   */
  public void detach() {
    // After this, display or adjustment events would need a view again. attachView can attach a
    // new one.
    if (view != null) {
      view.removeDisplayChangeListener(this);
    }

    view = null;
  }
}
