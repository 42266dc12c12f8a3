/*
 * Holds the colors, tab width and repaint-timing settings an editor reads when drawing. Most
 * colors are plain fields with fixed defaults; the panel color and the two tab colors start as
 * null and are then resolved from the current Swing look and feel on each read. isRepaintDue
 * combines the delay, disabled and locked flags with a time offset fixed on its first call, and
 * setLocked can suppress it entirely.
 */
package com.dallator.eop.editor;

import java.awt.Color;

import javax.swing.UIManager;

public class ColorScheme {

/**
 * When true, isRepaintDue returns false at once, before it checks or even initializes the timing
 * state.
 */
private boolean locked = false;

/**
 * Stays 0 until setTabWidth is called; nothing here derives it from fonts.
 */
private int tabWidth = 0;

/**
 * Null means no explicit color: getPanelBackground then asks the look and feel on every call
 * instead of storing the answer, so a later look-and-feel switch is picked up. tabSelectedColor
 * and tabBackground follow the same rule.
 */
private Color panelBackground = null;
private Color gutterBackground = new Color (221, 221, 221);
private Color textBackground = Color.white;
private Color gutterForeground = Color.gray;
private Color lineHighlight = new Color (220, 220, 220);
private Color borderColor = new Color (180, 180, 180);
private Color shadowColor = new Color (90, 90, 90);
private Color hoverColor = new Color (130, 130, 130);
private Color textForeground = Color.black;
private Color disabledColor = new Color (133, 133, 133);
private Color tabSelectedColor = null;
private Color tabBackground = null;
private Color lightBackground = new Color (245, 245, 245);
/**
 * Field initializers run in order, so this takes the default hoverColor object; setHoverColor
 * later replaces only hoverColor and leaves the accent as it was.
 */
private Color accentColor = hoverColor;
private Color caretColor = Color.white;

/**
 * delay is the threshold isRepaintDue compares against; timeOffset is set once, on its first
 * unlocked call, and added to every later interval.
 */
private long delay = 0L, timeOffset = 0L;
private boolean initialized = false, disabled = false;

/*-------------------------------------------------------------------------------*/

public Color getPanelBackground () {
	if (panelBackground == null) {
		// When the look-and-feel defaults hold no Panel.background entry, the fixed color (212,
		// 208, 200) is returned, and nothing is cached either way.
		Color result = (Color)UIManager.getLookAndFeel ().getDefaults ().get ("Panel.background");
		return result != null ? result : new Color (212, 208, 200);
	}
	return panelBackground;
}

/*-------------------------------------------------------------------------------*/

public void setPanelBackground (Color color) {
	panelBackground = color;
	// Compares packed ARGB values, so alpha counts. If the new panel color equals the disabled
	// color, disabled text would not show against it, so the disabled color becomes white.
	// Example: setPanelBackground(new Color(133, 133, 133)) with the default disabled color turns
	// it white. A null color fails at getRGB with NullPointerException.
	if (color.getRGB () == disabledColor.getRGB ()) {
		disabledColor = Color.white;
	}
}

/*-------------------------------------------------------------------------------*/

public Color getGutterBackground () {
	return gutterBackground;
}

/*-------------------------------------------------------------------------------*/

public void setGutterBackground (Color gutterBackground) {
	this.gutterBackground = gutterBackground;
}

/*-------------------------------------------------------------------------------*/

public Color getTextBackground () {
	return textBackground;
}

/*-------------------------------------------------------------------------------*/

public void setTextBackground (Color textBackground) {
	this.textBackground = textBackground;
}

/*-------------------------------------------------------------------------------*/

public Color getGutterForeground () {
	return gutterForeground;
}

/*-------------------------------------------------------------------------------*/

public void setGutterForeground (Color gutterForeground) {
	this.gutterForeground = gutterForeground;
}	

/*-------------------------------------------------------------------------------*/

public void setLineHighlight (Color lineHighlight) {
	this.lineHighlight = lineHighlight;
}	

/*-------------------------------------------------------------------------------*/

public Color getLineHighlight () {
	return lineHighlight;
}	

/*-------------------------------------------------------------------------------*/

public void setBorderColor (Color borderColor) {
	this.borderColor = borderColor;
}	

/*-------------------------------------------------------------------------------*/

public Color getBorderColor () {
	return borderColor;
}	

/*-------------------------------------------------------------------------------*/

public void setShadowColor (Color shadowColor) {
	this.shadowColor = shadowColor;
}	

/*-------------------------------------------------------------------------------*/

public Color getShadowColor () {
	return shadowColor;
}	

/*-------------------------------------------------------------------------------*/

public void setHoverColor (Color hoverColor) {
	this.hoverColor = hoverColor;
}

/*-------------------------------------------------------------------------------*/

public Color getHoverColor () {
	return hoverColor;
}	

/*-------------------------------------------------------------------------------*/

public void setTextForeground (Color textForeground) {
	this.textForeground = textForeground;
}

/*-------------------------------------------------------------------------------*/

public Color getTextForeground () {
	return textForeground;
}	

/*-------------------------------------------------------------------------------*/

public void setDisabledColor (Color disabledColor) {
	this.disabledColor = disabledColor;
}

/*-------------------------------------------------------------------------------*/

public Color getDisabledColor () {
	return disabledColor;
}	

/*-------------------------------------------------------------------------------*/

public Color getTabSelectedColor () {
	if (tabSelectedColor == null) {
		// Same fallback scheme as getPanelBackground, using the TabbedPane.selected key.
		Color result = (Color)UIManager.getLookAndFeel ().getDefaults ().get ("TabbedPane.selected");
		return result != null ? result : new Color (212, 208, 200);
	}
	return tabSelectedColor;
}

/*-------------------------------------------------------------------------------*/

public void setTabSelectedColor (Color tabSelectedColor) {
	this.tabSelectedColor = tabSelectedColor;
}

/*-------------------------------------------------------------------------------*/

public Color getTabBackground () {
	if (tabBackground == null) {
		// Same fallback scheme, keyed on TabbedPane.background.
		Color result = (Color)UIManager.getLookAndFeel ().getDefaults ().get ("TabbedPane.background");
		return result != null ? result : new Color (212, 208, 200);
	}
	return tabBackground;
}

/*-------------------------------------------------------------------------------*/

public void setTabBackground (Color tabBackground) {
	this.tabBackground = tabBackground;
}

/*-------------------------------------------------------------------------------*/

public Color getLightBackground () {
	return lightBackground;
}

/*-------------------------------------------------------------------------------*/

public void setLightBackground (Color lightBackground) {
	this.lightBackground = lightBackground;
}

/*-------------------------------------------------------------------------------*/

public Color getAccentColor () {
	return accentColor;
}

/*-------------------------------------------------------------------------------*/

public void setAccentColor (Color accentColor) {
	this.accentColor = accentColor;
}

/*-------------------------------------------------------------------------------*/

public void setCaretColor (Color caretColor) {
	this.caretColor = caretColor;
}

/*-------------------------------------------------------------------------------*/

public Color getCaretColor () {
	return caretColor;
}

/*-------------------------------------------------------------------------------*/

public void setDelay (long delay) {
	this.delay = delay;
}

/*-------------------------------------------------------------------------------*/

public long getDelay () {
	return delay;
}

/*-------------------------------------------------------------------------------*/

public void setDisabled (boolean disabled) {
	this.disabled = disabled;
}

/*-------------------------------------------------------------------------------*/

public boolean isDisabled () {
	return disabled;
}

/*-------------------------------------------------------------------------------*/

public boolean isRepaintDue (long interval) {
	// Locked wins over everything: no repaint is reported, and on a first call timeOffset stays
	// unset, so initialization waits for the first unlocked call.
	if (locked) return false;
	if (initialized) {
		// Example: if the first call came at clock 10,000 with interval 200, timeOffset is 9,800;
		// a later call with interval 300 and delay 10,000 gives 10,100 > 10,000, so a repaint is
		// due unless disabled.
		if (interval + timeOffset > delay && !disabled) return true;
		else return false;
	}
	else {
		// The first call anchors the offset to the current clock minus the interval passed in, so
		// on that call interval + timeOffset equals the current time in milliseconds.
		timeOffset = System.currentTimeMillis () - interval;
		initialized = true;
		// Even when disabled, the first call still records the offset, so enabling later does not
		// re-anchor it.
		if (disabled) return false;
		return true;
	}
}

/*-------------------------------------------------------------------------------*/

public void setTabWidth (int tabWidth) {
	this.tabWidth = tabWidth;
}

/*-------------------------------------------------------------------------------*/

public int getTabWidth () {
	return tabWidth;
}

/*-------------------------------------------------------------------------------*/

public boolean isLocked () {
	return locked;
}

/*-------------------------------------------------------------------------------*/

public void setLocked (boolean value) {
	locked = value;
}

/*-------------------------------------------------------------------------------*/

}
