/*
 * Extends LinkedList; push adds at the front, pop removes from the back, returning null when
 * empty.
 */
package com.dallator.eop.editor.util;

import java.util.LinkedList;

public class ObjectStack
    extends LinkedList {

   public ObjectStack() {
   }

   public void push(Object object) {
      addFirst(object);
   }

   public Object pop() {
      if (size() == 0) {
         return null;
      }
      return removeLast();
   }

}
