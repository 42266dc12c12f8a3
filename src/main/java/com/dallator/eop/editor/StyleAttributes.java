package com.dallator.eop.editor;

import java.awt.Color;

/**
 This class encapsulates style attributes such as
 font size, italic, bold, superscript, subscript, underline, foreground color etc.
 It also contains an optional name and nesting level to identify the instance.
*/
 
public class StyleAttributes implements Cloneable {
	/*-------------------------------------------------------------------------------*/
	protected String             name = 									null;
	/*-------------------------------------------------------------------------------*/
	protected int                size;
	/*-------------------------------------------------------------------------------*/
	protected boolean            bold, 
															 italic, 
															 underline, 
															 strike, 
															 subscript, 
															 superscript;
	/*-------------------------------------------------------------------------------*/
	protected Color              foreground = 						null;
	/**
	 * Not set by the constructor; stays null until setHighlightColor is called.
	 */
	protected Color              highlightColor = 				null;
	/*-------------------------------------------------------------------------------*/
	protected int                level = 									0;
	/*-------------------------------------------------------------------------------*/
	public final static String    DEFAULT_NAME = 					new String ("[Default]");
	/*-------------------------------------------------------------------------------*/
	public final static int       ALIGN_LEFT = 0,
																ALIGN_CENTER = 1,
																ALIGN_RIGHT = 2;

	/*-------------------------------------------------------------------------------*/
	/**
		 Creates a new instance with the specified attributes.
		 
		 @param name The name of the style.
		 @param size The size in points of the font.
		 @param bold Whether the font is bold.
		 @param italic Whether the font is italicized.
		 @param underline Whether the text is underlined.
		 @param subscript Whether the text is subscripted.
		 @param superscript Whether the text is superscripted.
		 @param foreground The color in which to draw the text.
	*/

	public StyleAttributes (String name, int size, boolean bold, boolean italic, boolean underline, boolean subscript, boolean superscript, Color foreground) {
		// strike, highlightColor and level are not parameters and keep their defaults of false,
		// null and 0.
		this.name = name;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.subscript = subscript;
		this.superscript = superscript;
		this.foreground = foreground;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the name of this style.
		 
		 @param name The new name.
	*/
	  
	public void setName (String name) {
		this.name = name;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the style's name.
		 If there is no name, a default name is used.
		 
		 @return The style name.
	*/
	  
	public String getName () {
		// Never returns null; an unnamed style reports DEFAULT_NAME.
		return name == null ? DEFAULT_NAME : name;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the font size of the style.
		 
		 @param size The new size in points.
	*/
	  
	public void setSize (int size) {
		// No range check is made: zero or negative sizes are stored as given.
		this.size = size;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the font size in points.
		 
		 @return The size in points.
	*/
	  
	public int getSize () {
		return size;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the bold flag.
		 
		 @param bold The new value for bold.
	*/
	  
	public void setBold (boolean bold) {
		this.bold = bold;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Indicates if the style is bold.
		 
		 @return Whether the font is bold.
	*/
	  
	public boolean isBold () {
		return bold;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the italic flag.
		 
		 @param italic The new value for italic.
	*/
	  
	public void setItalic (boolean italic) {
		this.italic = italic;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Checks for emphasis.
		 Emphasis is defined by bold OR subscript.
		 
		 @return Whether bold OR subscript.
	*/
	  
	public boolean isEmphasized () {
		// Subscript text counts as emphasized even when it is not bold.
		return this.bold || this.subscript;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Checks for slanted characters.
		 Slanted characters are defined by italic OR superscript.
		 
		 @return Whether italic OR superscript.
	*/
	  
	public boolean isSlanted () {
		// Superscript text counts as slanted even when it is not italic.
		return this.italic || this.superscript;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Indicates if the style is italic.
		 
		 @return Whether the font is italic.
	*/
	  
	public boolean isItalic () {
		return italic;
	}

	/*-------------------------------------------------------------------------------*/
	
	public void setHighlightColor (Color color) {
		this.highlightColor = color;
	}

	/*-------------------------------------------------------------------------------*/
	
	public Color getHighlightColor () {
		return this.highlightColor;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the strike-through flag.
		 
		 @param strike The new value for strike-through.
	*/
	  
	public void setStrike (boolean strike) {
		this.strike = strike;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Indicates if the style is striked through.
		 
		 @return Whether the font is strike-through.
	*/
	  
	public boolean isStrike () {
		return strike;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the underline flag.
		 
		 @param underline The new value for underline.
	*/
	  
	public void setUnderline (boolean underline) {
		this.underline = underline;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Indicates if the style is underlined.
		 
		 @return Whether the font is underlined.
	*/
	  
	public boolean isUnderline () {
		return underline;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the subscript flag.
		 
		 @param subscript The new value for subscript.
	*/
	  
	public void setSubscript (boolean subscript) {
		this.subscript = subscript;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Indicates if the style is subscripted.
		 
		 @return Whether the font is subscripted.
	*/
	  
	public boolean isSubscript () {
		return subscript;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the superscript flag.
		 
		 @param superscript The new value for superscript.
	*/
	  
	public void setSuperscript (boolean superscript) {
		this.superscript = superscript;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Indicates if the style is superscripted.
		 
		 @return Whether the font is superscripted.
	*/
	  
	public boolean isSuperscript () {
		return superscript;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the foreground color.
		 
		 @param color The new foreground color.
	*/
	  
	public void setForeground (Color color) {
		this.foreground = color;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the foreground color.
		 
		 @return This style's foreground color.
	*/

	public Color getForeground () {
		return foreground;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Sets the nesting level of this style instance.
		 
		 @param level The new level.		 
	*/
	  
	public void setLevel (int level) {
		this.level = level;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the current nesting level for this style.

		 @return The current level.
	*/
	  
	public int getLevel () {
		return level;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Creates and returns a clone of this style instance.
		 
		 @return The cloned instance.
	*/
	  
	public Object clone () {
		StyleAttributes result = null;
		try {
			// The field copy made by super.clone already covers every flag, the level and
			// highlightColor; the lines below give the clone its own name and foreground objects.
			result = (StyleAttributes)super.clone ();
			if (name != null) result.name = new String (name);
			result.size = size;
			result.bold = bold;
			result.italic = italic;
			result.underline = underline;
			result.strike = strike;
			// new Color(int) builds an opaque colour, so a translucent foreground comes back fully
			// opaque in the clone.
			if (foreground != null) result.foreground = new Color (foreground.getRGB ());
		}
		catch (CloneNotSupportedException ce) {
		}
		// The class implements Cloneable, so super.clone does not throw and the result is not
		// null.
		return result;		
	}

	/*-------------------------------------------------------------------------------*/
}
