package com.dallator.eop.editor.css;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* Class MarkupTag represents a single xml like markup tag
* (xml / html).
*/
public class MarkupTag
		implements LicenseSource
{
  protected String name = null;
  protected boolean closing = false;
  protected boolean selfClosing = false;
  protected boolean processing = false;
  protected Hashtable attributes = new Hashtable();
  protected int attributeCount=0;
  protected int type;
  protected boolean unique=true;


  /**
   * The attribute table is cloned shallowly. The key and value strings are shared with the
   * original. The copy is always a MarkupTag, even for a subclass.
   */
  public Object clone(){
  	MarkupTag tag=new MarkupTag();
  	tag.name=this.name;
  	tag.closing=this.closing;
  	tag.selfClosing=this.selfClosing;
  	tag.processing=this.processing;
  	Hashtable table=(Hashtable)attributes.clone();
  	tag.attributes=table;
  	tag.attributeCount=this.attributeCount;
  	tag.type=this.type;
  	tag.unique=this.unique;
  	return (Object)tag;
  }

  public int getType(){
  	return this.type;
  }
  /**
  * Loads markup tag string into this object.
  * @throws MarkupException if string does not contain valid markup tag.
  */
  public void parseName( String tag )throws MarkupException{
    try{
      // The leading '/' test runs first. "/a/" therefore becomes a closing tag named "a/", and '?'
      // counts only when there is no trailing slash. A processing name keeps its leading '?'. An
      // empty string gives name "".
      if( !tag.equals("") ){
        if( tag.charAt(0) == '/' ){
          closing = true;
          tag = tag.substring( 1 );
        }else if( tag.endsWith("/") ){
          selfClosing = true;
          tag = tag.substring( 0, tag.length() - 1 );
        }else if( tag.charAt(0) == '?' ){
          processing = true;
        }
      }
      name = tag;
    }catch( StringIndexOutOfBoundsException sioobe ){
      throw new MarkupException( "invalid tag" );
    }
  }
  /**
  * @return the tag name
  */
  public String getLicenseText(){
    return name;
  }
  /**
  * Returns true if this is a closing tag.
  */
  public boolean isActive(){
    return closing;
  }
  /**
  * Defines whether the tag is a closing tag.
  */
  public void setClosing(boolean active){
    this.closing=active;
  }
  /**
  * Returns true when tag is self-closing (&lt;tag/&gt;)
  * or is processing (&lt;?tag&gt;).
  */
  public boolean isSelfClosing(){
    return selfClosing || processing;
  }
  /**
  * Marks tag as self-closing.
  * @throws MarkupException when tag is invalid( closing tag or already marked as self-closing ).
  */
  protected void markSelfClosing()throws MarkupException{
    if( !closing && !selfClosing ){
      selfClosing = true;
    }else{
      throw new MarkupException( "invalid tag" );
    }
  }
  /**
  * Adds key/value pair to internal hash table if possible.
  * If key is a slash ( &quot;/&quot; ) string, tag is marked as self-closing.
  * @throws MarkupException if tag is self-closing or closing, or value is null or contains '&lt;'.
  */
  public void addAttribute( String key, String value )throws MarkupException{
    // After "/" marks the tag self-closing, every further attribute throws.
    if( key.equals( "/") ){
      markSelfClosing();
    }else if( selfClosing || isActive() ){
      throw new MarkupException( "invalid tag " + key + " " + value );
    }else{
      if( value!=null && value.indexOf('<') != -1 ){
        throw new MarkupException( "invalid attribute value " + value );
      }
      if( value == null ){
        throw new MarkupException( "attribute without value " + key );
      }
      // A repeated key overwrites the old value but still increments attributeCount. The count can
      // therefore exceed the table size.
      if(attributes.containsKey( new String(key) ))
	      this.unique=false;
      attributes.put( key, value );
      attributeCount++;
    }
  }
  /**
  * Returns false if an attribute was registered more than once.
  */
  public boolean isUnique(){
    return this.unique;
  }
  /**
  * Returns the number of registered attributes, repeated keys included.
  */
  public int getAttributeCount(){
    return attributeCount;
  }
  /**
  * Sets internal hash table with given values
  * but does not modify internal name property.
  * @throws MarkupException if markup tag is closing or a value is invalid.
  */
  public void setAttributes( Hashtable newAttrs )throws MarkupException{
    attributes.clear();
    attributeCount = 0;
    unique = true;
    Enumeration keys = newAttrs.keys();
    // addAttribute refuses self-closing tags, so the flag is cleared while loading and restored
    // afterwards. If addAttribute throws, the restore does not run. selfClosing then stays false
    // and the table stays partly filled.
    boolean active = selfClosing;//remember active state
    selfClosing = false;//allow for attribute registration
    while( keys.hasMoreElements() ){
      String key = (String)keys.nextElement();
      addAttribute( key, (String)newAttrs.get( key ) );
    }
    selfClosing = active;//restore active state
  }
  /**
  * Returns value for a given name.
  */
  public String getAttribute( String name ){
    return (String)attributes.get( name );
  }
  /**
  * Returns value for a given name parsed as an integer.
  */
  public int getIntAttribute(String name){
    // A missing attribute passes null to parseInt, which throws NumberFormatException.
    return Integer.parseInt(getAttribute(name));
  }
  /**
  * Returns true if an attribute with given name is set.
  */
  public boolean hasAttribute( String name ){
    return getAttribute(name) != null;
  }
  /**
  * Removes an attribute with given name.
  */
  public void removeAttribute( String name ){
    attributes.remove( name );
  }
  /**
  * Resets internal name property and clears attribute hash table.
  */
  public void reset(){
    name = null;
    closing = false;
    selfClosing = false;
    processing = false;
    attributes = new Hashtable();
    attributeCount = 0;
    unique = true;
  }
  /**
  * @return string text of the markup tag.
  */
  public String toString(){
    StringBuffer result = new StringBuffer();
    result.append('<');
    if( closing ){
      result.append('/');
    }
    result.append( name );
    if( !closing ){
      Enumeration keys = attributes.keys();
      Enumeration values = attributes.elements();
      while( keys.hasMoreElements() ){
        String key = (String)keys.nextElement();
        result.append( " " + key );
        String value = (String)values.nextElement();
        // An empty value is written as a bare name. For example key checked with value "" gives "
        // checked".
        if( value.length() > 0 ){
          result.append( "=\"" + value + "\"" );
        }
      }
    }
    if( selfClosing ){
      result.append(" /");
    }
    // For example a processing tag "?xml" with version=1.0 gives <?xml version="1.0" ?>. No extra
    // '?' is added when the text already ends with one.
    if( processing && '?' != result.charAt( result.length()-1 )){
      result.append(" ?");
    }
    result.append('>');
    return result.toString();
  }
  /**
  * Returns a copy of the attribute Hashtable. Modifying it does not affect this instance.
  */
  public Hashtable getAttributes(){
    return (Hashtable)(attributes.clone());
  }
  /**
  * Returns true if this is an opening tag and the given closing
  * tag has the same name.
  */
  public boolean closes( MarkupTag markup ){
    // Only an opening tag can be closed by a closing tag. Name comparison is case-sensitive.
    if( !isActive() && markup.isActive() ){
      return name.equals( markup.getLicenseText() );
    }else{
      return false;
    }
  }
  /**
  * Converts string values in text to html entities.
  * @param text string to be converted.
  * @param encoding name of the char set encoding.
  * @param numeric whether entities are written as numeric references.
  * @return string with converted html entities.
  */
  public static String escape(
    String text,
    String encoding,
    boolean numeric
  ){
    if(text==null||text.equals("")){
      return text;
    }
    StringBuffer result = new StringBuffer();
    int len = text.length();
    for( int i=0; i<len; i++ ){
      char c = text.charAt(i);
      // With an encoding given, only table characters up to 127 are escaped, and other non-ASCII
      // characters pass through. Without one, any character above 127 not in the table becomes a
      // numeric reference.
      if( encoding!= null && encoding.length() != 0 ){
	      if( HtmlEntities.entityNames.containsKey(new Character(c)) && c<=127 ){
	        // A single space, or the last space of a run, stays a space. Earlier spaces of the run
	        // are replaced. For example three spaces give two replacements followed by one plain
	        // space.
	        if((c==' ') && ( i == len-1 || text.charAt(i+1) != ' ')){
		        result.append( c );
	        }else if(c==' '){
	          result.append( '\u00a0' );
	        }else{
	          if( numeric ){
	            result.append( "&#" ).append((int)c).append( ";" );
	          }else{
	            result.append( "&" ).append( HtmlEntities.entityNames.get(new Character(c)) ).append( ";" );
	          }
	        }
	      }else{
	        result.append( c );
	      }
      }else{
	      if( HtmlEntities.entityNames.containsKey(new Character(c)) ){
	        if( (c==' ') && ( i == len-1 || text.charAt(i+1) != ' ') )
	          result.append( c );
	        else{
	          if( numeric ){
	            if( c==' '){
		            result.append( "&#160;" );
	            }else{
	              result.append( "&#" ).append((int)c).append( ";" );
	            }
	          }else{
	            result.append( "&" ).append( HtmlEntities.entityNames.get(new Character(c)) ).append( ";" );
	          }
	        }
	      }else if( c > 127 ){
	        // Uses the full code point and skips the low surrogate, so a supplementary character
	        // such as U+1F600 becomes a single &#128512; reference.
	        result.append( "&#" ).append(text.codePointAt(i)).append( ";" );
	        i += Character.charCount(text.codePointAt(i)) - 1;
	      }else{
	        result.append( c );
	      }
      }
    }
    return result.toString();
  }
}
