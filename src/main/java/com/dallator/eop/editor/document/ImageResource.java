package com.dallator.eop.editor.document;

/** A linked image character; its active state passes to the plain image that replaces it when the link goes. */
public interface ImageResource extends ResourceNode {
  /**
   * The active state that the plain image replacing this one takes over.
   */
  public boolean isActive2();
}
