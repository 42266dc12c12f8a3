/*
 * Checked exception that MarkupTag throws when a tag or attribute is invalid.
 */
package com.dallator.eop.editor.css;

public class MarkupException extends Exception{

  public MarkupException(){
    super();
  }

  public MarkupException(String error){
    super(error);
  }
}
