/*
 * Describes one step of a selector: element name, classes, an id, pseudo-classes, attribute
 * conditions and the combinator linking it to its neighbour, plus a weight that SelectorChain sums
 * into specificity. The lists are created on first add. Until then the enumeration getters return
 * null and the count getters return 0, and the array getters return null whenever a list is empty.
 * matches tests two steps for equality, ignoring case in names, and toString renders the step as
 * selector text.
 */
package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.util.NodeList2;

import java.util.Enumeration;

public class SimpleSelector {


	/**
	 * Combinator codes; toString writes " + " for ADJACENT, " > " for CHILD, one space for
	 * DESCENDANT and nothing for NONE.
	 */
	public static final byte     NONE       = 0;
	public static final byte 	 DESCENDANT = 1;
	public static final byte 	 CHILD      = 2;
	public static final byte 	 ADJACENT   = 3;

    protected NodeList2 classes=null;
    protected NodeList2 conditions=null;
    protected NodeList2 pseudoClasses=null;

	protected String elementName;
    protected String idName;
	protected byte combinator = NONE;
	/**
	 * Weight starts at 0 and changes only through a named element or addWeight, so classes, ids
	 * and pseudo-classes add nothing on their own.
	 */
	protected int weight=0;

	public SimpleSelector() {
	}
	public SimpleSelector(String elemName) {
      // A null name becomes the "*" wildcard with weight 0; since the name is then non-null, a
      // later setElementName renames it without raising the weight.
      if(elemName==null){
        elementName="*";
      }else{
        elementName = elemName;
        weight=1;
      }
	}

	  public void setElementName(String elementN){
		  // Weight rises by one only when a name replaces null and falls by one when the name is
		  // cleared; a rename keeps it. After the no-arg constructor, setElementName("p") gives
		  // weight 1 and setElementName(null) brings it back to 0. Renames compare the trimmed
		  // value ignoring case, so passing "P " over "p" keeps "p".
		  if(elementName==null&&elementN!=null){
			weight++;
			elementName=elementN.trim();
		  }else if (elementName!=null&&elementN==null){
			weight--;
			elementName=null;
		  }else if(elementName!=null&&elementN!=null&&!(elementName.equalsIgnoreCase((elementN.trim()))) ){
   		    elementName=elementN.trim();
     	  }
	  }

	  public String getElementName(){
		return elementName;
	  }
	  public void addClass(String className){
		if (classes==null){
		  classes=new NodeList2();
		}
		classes.addElement(className);
	  }
	  public Enumeration classNames(){
		// Callers must check for null, which here means no class was ever added.
		if (classes==null){
		  return null;
		}else {
		  return classes.elements();
		}
	  }
	  public String[] getClassArray(){
		String[] out;
		if(classes==null || classes.size() == 0){
		  return null;
		}

		out = new String[classes.size()];
		Enumeration se = classes.elements();
		int i = 0;
		while (se.hasMoreElements()) {
		  out[i++] = (String)se.nextElement();
		}
		return out;
	  }
	  public String getFirstClass(){
		if((classes == null)||(classes.size() == 0)){
		  return null;
		} else {
		   return (String)classes.elementAt2(0);
		}
	  }
	  public int classCount(){
		if(classes==null){
		  return 0;
		} else {
		  return classes.size();
		}
	  }

	  public void addCondition(AttributeSelector sattr){
		if(conditions==null){
		  conditions=new NodeList2();
		}
		conditions.addElement(sattr);
	  }
	  public Enumeration conditionEnumeration(){
		if(conditions==null){
		  return null;
		}
		return conditions.elements();
	  }
	  public AttributeSelector[] getConditionArray(){
		AttributeSelector[] out;
		if(conditions==null||conditions.size()==0){
		  return null;
		}
		out=new AttributeSelector[conditions.size()];
		Enumeration es = conditions.elements();
		int count = 0;
		while (es.hasMoreElements()) {
		  out[count++]=(AttributeSelector) es.nextElement();
		}
		return out;
	  }
	  public int conditionCount(){
		if(conditions==null){
		  return 0;
		} else {
		  return conditions.size();
		}
	  }
	  public void addPseudoClass(String pseudo){
		if(pseudoClasses==null){
		  pseudoClasses=new NodeList2();
		}
		pseudoClasses.addElement(pseudo);
	  }
	  public Enumeration pseudoClassNames(){
		if(pseudoClasses==null){
		  return null;
		} else {
		  return pseudoClasses.elements();
		}
	  }
	  public String[] getPseudoArray(){
		String[] out;
		if(pseudoClasses==null||pseudoClasses.size()==0){
		  return null;
		}
		out = new String[pseudoClasses.size()];
		Enumeration es = pseudoClasses.elements();
		int count = 0;
		while (es.hasMoreElements()) {
		  out[count++]=(String) es.nextElement();
		}
		return out;
	  }
	  public int pseudoCount(){
		if(pseudoClasses==null){
		  return 0;
		} else {
		  return pseudoClasses.size();
		}

	  }
    public void setIdName(String id){
    			idName=id;
    }
    public String getIdName(){
    			return idName;
    }
	  public void setCombinator(byte comb){
		combinator=comb;
	  }
	  public byte getCombinator(){
		return combinator;
	  }

	public void addWeight(int addit){
		weight+=addit;
	}
	  public int getWeight(){
		return weight;
	  }

	  // Classes, pseudo-classes and conditions are compared as unordered sets of equal size.
	  public boolean matches(SimpleSelector sel) {
		Enumeration enume;
		int count;
		boolean matched;
		String classOther;
		String pseudoOther;
		AttributeSelector atts;
		// Element names must be equal ignoring case, and a null name matches only another null
		// name; "*" is compared as ordinary text.
		if (sel.getElementName()==null ? elementName!=null : !(sel.getElementName().equalsIgnoreCase(elementName) ) ){
		  return false;
		}
		if(sel.getCombinator() != combinator){
		  return false;
		}
        // Ids must both be absent or be equal ignoring case.
        if(idName!=null){
          if(sel.getIdName()==null||!idName.equalsIgnoreCase(sel.getIdName())){
            return false;
          }
        }else if(sel.getIdName()!=null){
          return false;
        }
		if(pseudoClasses!=null){
		  if(sel.pseudoCount()==0){
			return false;
		  }else if(pseudoClasses.size() != sel.pseudoCount()){
			return false;
		  } else {
			// Each of sel's pseudo-classes is looked up in this list by a linear case-insensitive
			// search, so with equal counts the order may differ: :hover:focus matches
			// :focus:hover.
			enume= sel.pseudoClassNames();
			count = pseudoClasses.size();
			while (enume.hasMoreElements()) {
			  matched = false;
			  pseudoOther = (String)enume.nextElement();
			  for (int i = 0; i < count && !matched; i++) {
				if (((String)pseudoClasses.elementAt2(i)).equalsIgnoreCase(pseudoOther)) matched=true;
			  }
			  if (!matched) return false;
			}

		  }
		} else {
		  if (sel.pseudoCount() > 0){
			return false;
		  }
		}

		if (classes!=null){
		  if(sel.classCount()==0){
			  return false;
		 	}else if(classes.size() != sel.classCount()){
			  return false;
			} else {
			  enume=sel.classNames();
			  count =classes.size();
			  while(enume.hasMoreElements()){
				matched = false;
				classOther = (String) enume.nextElement();
				for (int i = 0; i < count && !matched ; i++) {
				  if (((String)classes.elementAt2(i)).equalsIgnoreCase(classOther)) matched=true;
				}
			  if (!matched) return false;
			  }

			}
		} else {
		  if(sel.classCount()>0){
			return false;
		  }
		}

		if(conditions!=null){
		  if(sel.conditionCount()==0){
			return false;
		  }
		  if(conditions.size()!=sel.conditionCount()){
			return false;
		  } else {
			enume = sel.conditionEnumeration();
			count = conditions.size();
			while(enume.hasMoreElements()){
			  matched = false;
				  atts=(AttributeSelector)enume.nextElement();
				  for (int i = 0; i < count && !matched ; i++) {
					// Conditions are paired through AttributeSelector.matches, called on this
					// selector's condition with sel's as the argument, not compared by name.
					if (((AttributeSelector)conditions.elementAt2(i)).matches(atts)) matched=true;
				  }

			  if (!matched) return false;
			}
		  }
		} else {
		  if (sel.conditionCount() > 0){
			return false;
		  }
		}
		return true;
	  }

	 public String toString(){
		Enumeration enume;
		StringBuffer out = new StringBuffer();
		// The combinator is written before the element name, so the separator belongs to this
		// step: element a with class x, id top, pseudo-class hover and CHILD gives " >
		// a.x#top:hover".
		switch (combinator){
		  case ADJACENT: out.append(" + "); break;
		  case CHILD: out.append(" > "); break;
		  case DESCENDANT: out.append(" "); break;
		  default: break;
		}
		out.append(elementName);
		if(classes!=null&&classes.size()>0){
		  enume=classes.elements();
		  while (enume.hasMoreElements()) {
			out.append(".");
			out.append((String)enume.nextElement());
		 }
		}
        // An id that is empty after trimming is not written.
        if(idName!=null&&!idName.trim().equalsIgnoreCase("")){
          out.append("#");
          out.append(idName);
        }
		if(pseudoClasses!=null&&pseudoClasses.size()>0){
		  enume=pseudoClasses.elements();
		  while (enume.hasMoreElements()) {
			out.append(":");
			out.append((String)enume.nextElement());
		  }
		}
		if(conditions!=null&&conditions.size()>0){
		  enume=conditions.elements();
		  while(enume.hasMoreElements()){
			// Conditions are written through their own toString, with no separator between them.
			out.append(enume.nextElement());
		  }
		}
		return out.toString();
	  }
}
