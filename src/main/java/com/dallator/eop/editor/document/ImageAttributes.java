package com.dallator.eop.editor.document;

/**
 * Holds a name, a type, start and end values and several attribute strings.
 */
public class ImageAttributes {
  int start;
  int end;
  String name;
  String type;
  String title;
  String label;
  String alt;
  String source;
  String caption;
  String style;
  String extra;

/**
 * Stores every value as passed. Nothing checks that start is at most end, and null strings stay
 * null.
 */
public ImageAttributes (
    String name, String type, int start, int end, String title, String label,
    String alt, String source, String caption, String style, String extra ) {
  this.start = start;
  this.end = end;
  // Name, title and label get fresh String objects, so they are never the caller's references. The
  // other strings keep the caller's references.
  this.name = (name != null) ? new String(name) : null;
  this.type = type;
  this.title = (title != null) ? new String (title) : null;
  this.label = (label != null) ? new String(label) : null;
  this.alt = alt;
  this.source = source;
  this.caption = caption;
  this.style = style;
  this.extra = extra;
}

/**
 * Gets the 'name' value.
 * @return the 'name' value
 */
public String getName() {
  return name;
}

/**
 * Gets the 'type' value.
 * @return the 'type' value
 */
public String getType() {
  return type;
}

/**
 * Gets the start value.
 * @return the start value
 */
public int getStart() {
  return start;
}

/**
 * Gets the 'title' value.
 * @return the 'title' value
 */
public String getTitle() {
  return title;
}

/**
 * Gets the end value.
 * @return the end value
 */
public int getEnd() {
  return end;
}

/**
 * Gets the 'label' value.
 * @return the 'label' value
 */
public String getLabel() {
  return label;
}

/**
 * Gets the 'alt' value.
 * @return the 'alt' value
 */
public String getAlt() {
  return alt;
}

/**
 * Gets the 'source' value.
 * @return the 'source' value
 */
public String getSource() {
  return source;
}

/**
 * Gets the 'style' value.
 * @return the 'style' value
 */
public String getStyle() {
  return style;
}

/**
 * Gets the 'extra' value.
 * @return the 'extra' value
 */
public String getExtra() {
  return extra;
}

/**
 * Gets the 'caption' value.
 * @return the 'caption' value
 */
public String getCaption() {
  return caption;
}
}
