/*
 * Image frame that takes its image from a TextElement, with the given border widths, padding and
 * border colors (zero and null in the one-argument constructor), and records the character index
 * of the last drag.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.layout.DashedLinePainter;

import java.awt.Color;
import java.awt.Rectangle;

public class StyledBox extends ResizableImageFrame {

  TextElement context;
  int drawIndex;

  public StyledBox(TextElement context) {
    super(context.getImage(), 0, 0, 0, 0, 0, null, null, null, null);
    this.context = context;
  }

  public StyledBox(TextElement context, int borderTop, int borderLeft, int borderRight,
    int borderBottom, int padding, Color borderTopColor, Color borderLeftColor, Color borderRightColor,
      Color borderBottomColor) {
    super(context.getImage(), borderTop, borderLeft, borderRight, borderBottom,
      padding, borderTopColor, borderLeftColor, borderRightColor, borderBottomColor);
    this.context = context;
  }

  public void handleDrag(int blockPos, int chIndex, Rectangle textArea,
    DashedLinePainter dlp, EditorSettings settings) {
      super.handleDrag(blockPos, chIndex, textArea, dlp, settings);
      // Set after the frame's own drag handling; getDrawIndex returns it.
      drawIndex = chIndex;
  }

  public int getDrawIndex() {
    return drawIndex;
  }
}
