/*
 * Interface for a node in a tree of edit records, offering first and last child, sibling
 * navigation and insertion, attached data, start and end offsets, depth, normalization and
 * document-order comparison. Constants 1 to 12 name node kinds and 13 to 19 are only numbered; no
 * method declared here returns one of them.
 */
package com.dallator.eop.editor.document;

public interface TreeNode2 {
 
  public static final int TEXT_TYPE = 1;
  public static final int ELEMENT_TYPE = 2;
  public static final int ENTITY_REF_TYPE = 3;
  public static final int CDATA_TYPE = 4;
  public static final int ENTITY_TYPE = 5;
  public static final int COMMENT_TYPE = 6;
  public static final int PI_TYPE = 7;
  public static final int DOCUMENT_TYPE = 8;
  public static final int DOCUMENT_FRAGMENT_TYPE = 9;
  public static final int DOCTYPE_TYPE = 10;
  public static final int NOTATION_TYPE = 11;
  public static final int ATTRIBUTE_TYPE = 12;
  public static final int TYPE_13 = 13;
  public static final int TYPE_14 = 14;
  public static final int TYPE_15 = 15;
  public static final int TYPE_16 = 16;
  public static final int TYPE_17 = 17;
  public static final int TYPE_18 = 18;
  public static final int TYPE_19 = 19;

  public EditRecord getFirstChild();
  public EditRecord getLastChild();

  public void setData(Object d);
  public Object getData();
  public int getStartOffset();
  public int getEndOffset();
  public int getDepth();
  public void normalize();


  public void setParentData(Object d);
  public int compareOrder(TreeNode2 other);

  public TreeNode2 getNextSibling();
  public void insertAfter(TreeNode2 newSibling);
  public TreeNode2 getPreviousSibling();

}
