/*
 * Holds one set of character formatting values, where each value may be unset (null). Every
 * constructor ends in the ten-argument one, which normalizes its input. The default-name
 * placeholder and a size of 0 become null, and the style flags are kept only when true, so false
 * and unset are stored the same way. sameAs compares two sets field by field, treating two unset
 * values as equal and one unset value as a difference. Getters come in pairs: one returns the raw
 * nullable value, the other resolves it to a default.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.StyleAttributes;

import java.awt.Color;

public class FontAttributes implements Cloneable {
  /**
   * Each attribute field uses null to mean unset; after construction the Boolean flags hold either
   * null or TRUE, never FALSE.
   */
  protected String name          = null;
  protected Integer size          = null;
  protected Boolean bold        = null;
  protected Boolean italic      = null;
  protected Boolean underline   = null;
  protected Boolean strikethrough = null;
  protected Boolean superscript = null;
  protected Boolean subscript   = null;
  protected Color   foreground    = null;
  protected Color   background    = null;
  /**
   * A plain int that is never null; it is filled from StyleAttributes.getLevel() or setTag, and
   * sameAs compares it.
   */
  protected int     tag           = 0;

  /**
   * This placeholder is turned into null by the main constructor and returned by getName when no
   * name is stored; the match ignores case.
   */
  public static final String DEFAULT_NAME         = new String("[Default]");
  public static final Integer     NO_SIZE           = null;
  public static final Color       NO_COLOR     = null;
  public static final Boolean UNSET_BOLD        = null;
  public static final Boolean UNSET_ITALIC      = null;
  public static final Boolean UNSET_UNDERLINE   = null;
  public static final Boolean UNSET_STRIKETHROUGH = null;
  public static final Boolean UNSET_SUPERSCRIPT = null;

  public static final int STATE_NONE = 0;
  public static final int STATE_ONE  = 1;
  public static final int STATE_TWO  = 2;

  /**
   * Gives the name Dialog, size 12 and a black foreground; the three false flags are stored as
   * null, and the tag stays 0.
   */
  public FontAttributes() {
    this("Dialog", 12, false, false, false);
  }

  public FontAttributes(StyleAttributes styles) {
    this(styles.getName(),
         new Integer(styles.getSize()),
         new Boolean(styles.isBold()),
         new Boolean(styles.isItalic()),
         new Boolean(styles.isUnderline()),
         new Boolean(styles.isSuperscript()),
         new Boolean(styles.isSubscript()),
         new Boolean(styles.isStrike()),
         styles.getForeground(),
         styles.getHighlightColor());

    // Only this constructor and setTag give tag a non-zero value.
    tag = styles.getLevel();
  }

  /**
   * Values go through the normalizing constructor again, so the colours are rebuilt; tag is not
   * passed along and stays 0.
   */
  public FontAttributes(FontAttributes copy) {
    this(copy.name,
         copy.size,
         copy.bold,
         copy.italic,
         copy.underline,
         copy.superscript,
         copy.subscript,
         copy.strikethrough,
         copy.foreground,
         copy.background);
  }

  public FontAttributes(String name, int size, boolean bold, boolean italic, boolean underline) {
    this(name, size, bold, italic, underline, Color.black);
  }

  /**
   * Superscript, subscript, strikethrough and background are passed as null, so they stay unset.
   */
  public FontAttributes(String name, int size, boolean bold, boolean italic, boolean underline, Color foreground) {
    this(name, new Integer(size), new Boolean(bold), new Boolean(italic), new Boolean(underline),
	 null, null, null, foreground, null);
  }

  public FontAttributes(String name, Integer size, Boolean bold, Boolean italic, Boolean underline,
                        Boolean superscript, Boolean subscript, Boolean strikethrough,
                        Color foreground, Color background) {
    // Because the comparison ignores case, "[default]" also maps to null, and getName later
    // reports it as DEFAULT_NAME.
    if (name != null && !name.equalsIgnoreCase(DEFAULT_NAME)) {
      this.name = new String(name);
    }
    else {
      this.name = null;
    }

    // A size of 0 is treated as unset, so getSizeValue returns 0 both for an explicit 0 and for no
    // size.
    if (size != null && size.intValue() != 0) {
      this.size = new Integer(size.intValue());
    }
    else {
      this.size = null;
    }

    // only flags that are set to true are stored
    if (bold != null && bold.booleanValue())
      this.bold = new Boolean(bold.booleanValue());
    if (italic != null && italic.booleanValue())
      this.italic = new Boolean(italic.booleanValue());
    if (underline != null && underline.booleanValue())
      this.underline = new Boolean(underline.booleanValue());
    if (superscript != null && superscript.booleanValue())
      this.superscript = new Boolean(superscript.booleanValue());
    if (subscript != null && subscript.booleanValue())
      this.subscript = new Boolean(subscript.booleanValue());
    if (strikethrough != null && strikethrough.booleanValue())
      this.strikethrough = new Boolean(strikethrough.booleanValue());
    // Each colour is rebuilt from its packed RGB value; a null colour leaves the field null.
    if (foreground != null)
      this.foreground = new Color(foreground.getRGB());
    if (background != null)
      this.background = new Color(background.getRGB());
  }

 /*------------------------------------------------------------------------*/
 /*! Clone
  */
  public Object clone() {
    FontAttributes attributes = null;

    try {
      // super.clone copies every field, including tag and background; the lines that follow
      // replace each non-null wrapper and the foreground with a new instance, while background
      // keeps the same Color reference.
      attributes = (FontAttributes)super.clone();
      if (name != null)
        attributes.name = new String(name);
      if (size != null)
        attributes.size = new Integer(size.intValue());
      if (bold != null)
        attributes.bold = new Boolean(bold.booleanValue());
      if (italic != null)
        attributes.italic = new Boolean(italic.booleanValue());
      if (underline != null)
        attributes.underline = new Boolean(underline.booleanValue());
      if (superscript != null)
        attributes.superscript = new Boolean(superscript.booleanValue());
      if (subscript != null)
        attributes.subscript = new Boolean(subscript.booleanValue());
      if (strikethrough != null)
        attributes.strikethrough = new Boolean(strikethrough.booleanValue());
      if (foreground != null)
        attributes.foreground = new Color(foreground.getRGB());
    }
    catch (CloneNotSupportedException ignore) {}

    // The class implements Cloneable, so super.clone does not throw here and the result is not
    // null.
    return attributes;
  }

 /*------------------------------------------------------------------------*/
 /*! Hash Code
  */
  public int hashCode() {
    int key = 0;

    if (name != null) {
      // The first two characters go into bits 16 and up and bits 8 and up. For example, "Arial"
      // gives 65<<16 | 114<<8 = 0x417200.
      key |= ((name.charAt(0) << 16) | (name.charAt(1) << 8));
    }

    // The flags hold only null or TRUE, so bold adds 256 when unset and 128 when set. Neighbouring
    // flags reuse the same bits. For example, bold set, italic unset and underline set give
    // 128|128|32 = 160.
    if (bold == null) {
      key |= (1 << 8);
    }
    else {
      key |= ((bold.booleanValue() ? 1 : 0) << 7);
    }

    if (italic == null) {
      key |= (1 << 7);
    }
    else {
      key |= ((italic.booleanValue() ? 1 : 0) << 6);
    }

    if (underline == null) {
      key |= (1 << 6);
    }
    else {
      key |= ((underline.booleanValue() ? 1 : 0) << 5);
    }

    // Size, colours, superscript, subscript, strikethrough and tag do not affect the key.
    return key;
  }

 /*------------------------------------------------------------------------*/
 /*! Same As - true if this set of attributes is equivalent
  */
  public boolean sameAs(FontAttributes a) {
    // The checks run in order and stop at the first field that differs.
    if (!sameName(a)) {
      return false;
    }

    if (!sameSize(a)) {
      return false;
    }

    if (!sameBold(a)) {
      return false;
    }

    if (!sameItalic(a)) {
      return false;
    }

    if (!sameUnderline(a)) {
      return false;
    }

    if (!sameSuperscript(a)) {
      return false;
    }

    if (!sameSubscript(a)) {
      return false;
    }

    if (!sameStrikethrough(a)) {
      return false;
    }

    // Tag takes part in equivalence, so two sets with the same formatting but different levels are
    // not the same.
    if (tag != a.tag) {
      return false;
    }
 
    if (!sameForeground(a)) {
      return false;
    }
 
    if (!sameBackground(a)) {
      return false;
    }
 
    return true;
  }

  /**
   * Every sameX method follows the same rule: both unset means equal, exactly one unset means
   * different, otherwise the values are compared. Only the name comparison ignores case.
   */
  public boolean sameName(FontAttributes b) {
    if (name == null) {
      if (b.name == null) {
        return true;
      }
    }
    else if (b.name != null) {
      return name.equalsIgnoreCase(b.name);
    }

    return false;
  }

  public boolean sameSize(FontAttributes b) {
    if (size == null) {
      if (b.size == null) {
        return true;
      }
    }
    else if (b.size != null) {
      return size.equals(b.size);
    }

    return false;
  }

  public boolean sameBold(FontAttributes b) {
    if (bold == null) {
      if (b.bold == null) {
        return true;
      }
    }
    else if (b.bold != null) {
      // The constructor never stores FALSE, so an explicit false and an unset flag compare equal.
      return bold.equals(b.bold);
    }

    return false;
  }

  public boolean sameItalic(FontAttributes b) {
    if (italic == null) {
      if (b.italic == null) {
        return true;
      }
    }
    else if (b.italic != null) {
      return italic.equals(b.italic);
    }

    return false;
  }

  public boolean sameUnderline(FontAttributes b) {
    if (underline == null) {
      if (b.underline == null) {
        return true;
      }
    }
    else if (b.underline != null) {
      return underline.equals(b.underline);
    }

    return false;
  }

  public boolean sameStrikethrough(FontAttributes b) {
    if (strikethrough == null) {
      if (b.strikethrough == null) {
        return true;
      }
    }
    else if (b.strikethrough != null) {
      return strikethrough.equals(b.strikethrough);
    }

    return false;
  }

  public boolean sameSuperscript(FontAttributes b) {
    if (superscript == null) {
      if (b.superscript == null) {
        return true;
      }
    }
    else if (b.superscript != null) {
      return superscript.equals(b.superscript);
    }

    return false;
  }

  public boolean sameSubscript(FontAttributes b) {
    if (subscript == null) {
      if (b.subscript == null) {
        return true;
      }
    }
    else if (b.subscript != null) {
      return subscript.equals(b.subscript);
    }

    return false;
  }

  public boolean sameForeground(FontAttributes b) {
    if (foreground == null) {
      if (b.foreground == null) {
        return true;
      }
    }
    else if (b.foreground != null) {
      // Color.equals compares the packed ARGB value, so two colours are equal when their channels
      // match, even if they are different objects.
      return foreground.equals(b.foreground);
    }

    return false;
  }

  public boolean sameBackground(FontAttributes b) {
    if (background == null) {
      if (b.background == null) {
        return true;
      }
    }
    else if (b.background != null) {
      return background.equals(b.background);
    }

    return false;
  }

 /*------------------------------------------------------------------------*/
 /*! Copy From - copies name, size, foreground, bold, italic, underline
  *  and strikethrough
  */
  public void copyFrom(FontAttributes a) {
    // References are shared with the source. Superscript, subscript, background and tag keep their
    // current values.
    name          = a.name;
    size          = a.size;
    foreground    = a.foreground;
    bold          = a.bold;
    italic        = a.italic;
    underline     = a.underline;
    strikethrough = a.strikethrough;
  }

 /*------------------------------------------------------------------------*/
 /*! Property Accessors
  */
  public Color getBackground() {
    return background;
  }

  public void setBackground(Color background) {
    // The colour is stored as given, without being rebuilt; null clears it.
    this.background = background;
  }

  public String getName() {
    // Callers that must tell "no name" apart from the placeholder text should use getRawName
    // instead.
    return name == null ? DEFAULT_NAME : name;
  }

  public String getRawName() {
    return name;
  }

  public int getSizeValue() {
    // An unset size is returned as 0, matching the constructor's rule that 0 means unset.
    return size == null ? 0 : size.intValue();
  }

  public Integer getSize() {
    return size;
  }

  public boolean isBold() {
    // An unset flag reads as false; each isX getter below follows this pattern, while getX returns
    // the raw nullable value.
    return bold == null ? false : bold.booleanValue();
  }

  public Boolean getBold() {
    return bold;
  }

  public boolean isItalic() {
    return italic == null ? false : italic.booleanValue();
  }

  public Boolean getItalic() {
    return italic;
  }

  public boolean isUnderline() {
    return underline == null ? false : underline.booleanValue();
  }

  public Boolean getUnderline() {
    return underline;
  }

  public boolean isStrikethrough() {
    return strikethrough == null ? false : strikethrough.booleanValue();
  }

  public Boolean getStrikethrough() {
    return strikethrough;
  }

  public boolean isSuperscript() {
    return superscript == null ? false : superscript.booleanValue();
  }

  public Boolean getSuperscript() {
    return superscript;
  }

  public boolean isSubscript() {
    return subscript == null ? false : subscript.booleanValue();
  }

  public Boolean getSubscript() {
    return subscript;
  }

  public Color getForeground() {
    return foreground;
  }

  /**
   * Returns the same field as getForeground.
   */
  public Color getForegroundColor() {
    return foreground;
  }

  /**
   * The tag is compared by sameAs but is not part of hashCode.
   */
  public void setTag(int tag) {
    this.tag = tag;
  }

  public int getTag() {
    return tag;
  }
}
