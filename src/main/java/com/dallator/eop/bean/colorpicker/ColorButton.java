/*
 * Provides a Swing button that either fills its face with a chosen color inside a gray frame or,
 * with no color set, paints as a normal JButton carrying the auto-color icon. Its own mouse
 * listener turns border painting on while the pointer is over the button and tracks the pressed
 * state. paintBorder reads both to draw a raised or sunken bevel from the editor bean's edge
 * colors. Its focus listener records the focus state and the bounds that paintColorFill uses for
 * the focus rectangle. getMargin returns 3-pixel insets under the Aqua look and feel and none
 * otherwise.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;

public class ColorButton extends JButton implements MouseListener, FocusListener {
  /**
   * Null means no color is chosen, so paintComponent falls back to standard JButton painting with
   * the icon.
   */
  Color color = null;
  /**
   * True only while simulateEnter or simulateExit is forwarding its call.
   */
  boolean simulated = false;
  String text = "";
  /**
   * Set by mousePressed and cleared by mouseReleased; paintEdges reads it to pick the sunken
   * bevel.
   */
  boolean pressed = false;
  boolean enabled = true;
  EditorSettings context = null;
  boolean focused = false;
  /**
   * Sized in focusGained only when an icon is present; its origin stays at 0,0, so the focus
   * rectangle is placed with a fixed offset of 4.
   */
  Rectangle focusBounds = new Rectangle();

  public ColorButton(EditorSettings context) {
    this(context, true);
  }

  public ColorButton(EditorSettings context, boolean enabled) {
    this.context = context;

    // Border painting starts off; mouseEntered turns it on, and paintEdges draws the raised bevel
    // only while it is on.
    setBorderPainted(false);
    setFocusable(true);
    this.enabled = enabled;
    setEnabled(enabled);

    // The icon is scaled to the button's size as it stands at construction time.
    ImageIcon autoIcon =
        new ImageIcon(ImageLoader.loadScaledImageFromResourceOrUrl(context.getEditorBean(), "com/dallator/eop/bean/icons/autocolor.gif", new Double(
            getSize().getWidth()).intValue(), new Double(getSize().getHeight()).intValue(), context.getEditorBean().getCodeBase()));
    if (autoIcon != null) {
      setIcon(autoIcon);
    }

    // The minimum size is the preferred size plus 12 pixels each way, e.g. a 24x20 preferred size
    // gives a 36x32 minimum.
    Dimension d = getPreferredSize();
    d.width += 12;
    d.height += 12;
    setMinimumSize(d);
    addMouseListener(this);
    addFocusListener(this);
  }

  public void focusGained(FocusEvent e) {
    Rectangle bounds = new Rectangle();
    // Example: a 30x20 button gives 24x14 focus bounds.
    bounds.width = getWidth() - 6;
    bounds.height = getHeight() - 6;

    boolean hasIcon = (getIcon() != null);

    // Without an icon, focusBounds keeps its previous value, which starts as an empty rectangle.
    if (hasIcon) {
      focusBounds.setBounds(bounds);
    }

    focused = true;
  }

  public void focusLost(FocusEvent e) {
    focused = false;
  }

  public void setColor(Color color) {
    this.color = color;
    repaint();
  }

  public Object getColor() {
    return this.color;
  }

  @Override
  public void paintComponent(Graphics g) {
    // instanceof is false for null, so a null color takes the paintBase path.
    if (color instanceof Color) {
      paintColorFill(g, color);
    } else {
      paintBase(g);
    }
  }

  public void paintBase(Graphics g) {
    super.paintComponent(g);
  }

  public void paintColorFill(Graphics g, Color color) {
    int margin = 3;

    Dimension d = getSize();
    // The whole area is cleared by hand because super.paintComponent is not called on this path.
    g.setColor(getBackground());
    g.fillRect(0, 0, d.width, d.height);

    // A disabled button keeps the background and gray frame but shows no color.
    if (isEnabled()) {
      g.setColor(color);
      // Example: on a 30x20 button the fill starts at (3,3) and is 23 wide and 13 high.
      g.fillRect(margin, margin, d.width - (margin * 2) - 1, d.height - (margin * 2) - 1);
    }

    g.setColor(Color.gray);
    g.drawRect(margin, margin, d.width - (margin * 2) - 1, d.height - (margin * 2) - 1);

    if (focused == true) {
      g.setColor(UIManager.getColor("Button.focus"));
      // With 24x14 focus bounds this draws at (4,4), 21x11, just inside the gray frame at (3,3),
      // 23x13.
      g.drawRect(focusBounds.x + 4, focusBounds.y + 4, focusBounds.width - 3, focusBounds.height - 3);
    }
  }

  public String getKind() {
    return "COLOR";
  }

  @Override
  public void paintBorder(Graphics g) {
    ColorButton button = this;
    paintEdges(button, g);
  }

  private void paintEdges(ColorButton button, Graphics g) {
    int width = button.getWidth();
    int height = button.getHeight();
    boolean isPressed = false;

    // A disabled button gets no border at all.
    if (button.isEnabled() == false) {
      return;
    }

    if (button.pressed) {
      isPressed = true;
    }
    // Border shown (mouse over) and not pressed: raised bevel.
    if (button.isBorderPainted() && !button.isSelected() && isPressed == false) {
      g.setColor(context.getEditorBean().getLightEdgeColor());
      g.drawLine(0, height - 1, 0, 0);
      g.drawLine(0, 0, width - 1, 0);
      g.setColor(context.getEditorBean().getDarkEdgeColor());
      g.drawLine(width - 1, 1, width - 1, height - 1);
      g.drawLine(width - 1, height - 1, 1, height - 1);
    } else if (button.isSelected() || isPressed == true) {
      // Sunken bevel, with dark top-left and light bottom-right edges, is shown when selected or
      // pressed even without hover; with none of these states nothing is drawn.
      g.setColor(context.getEditorBean().getDarkEdgeColor());
      g.drawLine(0, height - 1, 0, 0);
      g.drawLine(0, 0, width - 1, 0);
      g.setColor(context.getEditorBean().getLightEdgeColor());
      g.drawLine(width - 1, 1, width - 1, height - 1);
      g.drawLine(width - 1, height - 1, 1, height - 1);
    }
  }

  public void simulateEnter(MouseEvent event) {
    // The flag is raised only for the duration of the forwarded call, so callers can drive the
    // hover look without a real pointer event.
    simulated = true;
    mouseEntered(event);
    simulated = false;
  }

  public void simulateExit(MouseEvent event) {
    simulated = true;
    mouseExited(event);
    simulated = false;
  }

  public void mouseClicked(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
    // Hover highlights only an enabled button, while mouseExited clears the border
    // unconditionally.
    if (isEnabled() == true) {
      setBorderPainted(true);
    }
  }

  public void mouseExited(MouseEvent event) {
    setBorderPainted(false);
  }

  public void mousePressed(MouseEvent event) {
    pressed = true;
  }

  public void mouseReleased(MouseEvent event) {
    pressed = false;
  }

  @Override
  public Insets getMargin() {
    // The look-and-feel ID is compared case-insensitively.
    String theme = UIManager.getLookAndFeel().getID();
    Insets insets = null;

    if (theme.equalsIgnoreCase("aqua")) {
      insets = new Insets(3, 3, 3, 3);
    } else {
      insets = new Insets(0, 0, 0, 0);
    }

    return insets;
  }

  public boolean isSwatchEnabled() {
    // Returns the flag given to the constructor, which later setEnabled calls do not change.
    return enabled;
  }
}
