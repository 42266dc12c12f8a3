/*
 * Centers a dialog over another component on screen, then keeps it within the screen bounds.
 */
package com.dallator.eop.bean.custom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

public class CustomDialogUtil {
  public static void centerOnComponent (Component c, Component dialog) {
    try {
      Point parentScreenLoc = c.getLocationOnScreen();
      Dimension parentSize = c.getSize();
        
      Point dialogPoint = new Point();
      Dimension dialogSize = dialog.getSize();

      // Example: parent at 100,100 sized 600x400 and dialog 200x100 give 300,250.
      dialogPoint.x = parentScreenLoc.x + ((parentSize.width - dialogSize.width) / 2);
      dialogPoint.y = parentScreenLoc.y + ((parentSize.height - dialogSize.height) / 2);

      Point p = PropertyStore.clampToScreen(dialogPoint, dialog);
      dialog.setLocation(p.x, p.y);
    } // try
    catch (Exception e) {
      e.printStackTrace();
    } // catch
  }
} // CustomDialogUtil
