/*
 * Binds an ordered list of SimpleSelectors to a Rule, sums their weights into a specificity and
 * registers itself as the rule's selector. matchesSimples compares two chains index by index
 * through SimpleSelector.matches. Both text forms print the selectors from the last index to the
 * first.
 */
package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.util.NodeList2;

import java.util.Enumeration;

public class SelectorChain {

  protected NodeList2 simples;
  protected Rule rule;
  /**
   * Summed only in the constructors; selectors added later through getSimples, or weights changed
   * afterwards, are not reflected here.
   */
  protected int specificity=0;


  public SelectorChain(){
    simples = new NodeList2();
  }
  public SelectorChain(SimpleSelector sele,Rule rulez) {
    this();
    simples.addElement(sele);
    specificity +=  sele.getWeight();
    rule = rulez;
    rule.setSelector(this);
  }
	public SelectorChain(NodeList2 simps,Rule rulez) {
      // The caller's list is kept as is, so later changes to that list change this chain's
      // selectors.
      simples = (simps);
     specificity =0;
     Enumeration es = simps.elements();
     while (es.hasMoreElements()) {
       SimpleSelector sim = (SimpleSelector)es.nextElement();
       specificity += sim.getWeight();
     }
      rule = rulez;
      rule.setSelector(this);
    }
  public Enumeration simpleSelectors(){
    return simples.elements();
  }

  public SimpleSelector [] getSimpleArray(){
    SimpleSelector[] out;
    if(simples.size()==0){
      // An empty chain gives null, not a zero-length array.
      return null;
    }
    out = new SimpleSelector[simples.size()];
    Enumeration se = simples.elements();
    int i = 0;
    while (se.hasMoreElements()) {
      out[i++] = (SimpleSelector)se.nextElement();
    }
    return out;
  }
  public NodeList2 getSimples(){
    return simples;
  }
  public SimpleSelector getSimple(int index){
    return (SimpleSelector)simples.elementAt2(index);
  }
  public int simpleCount(){
    return simples.size();
  }
  public String getElementName(){
    if (simples.size() == 0){
      return null;
    }else {
      return ((SimpleSelector)simples.elementAt2(0)).getElementName();
    }
  }
  public void setRule(Rule newRule){
  			rule = newRule;
			if (newRule !=null){
			  newRule.setSelector(this);
			}
	}
  public Rule getRule(){
    return rule;
   }
  public int getSpecificity(){
    return specificity;
  }
  public boolean matchesSimples(NodeList2 sels){

    if(simples==null){
      if (sels==null){
        return true;
      } else {
        return false;
      }
    }
    if(sels==null){
      return false;
    }
    // Chains of different length never match; otherwise each element of sels is compared with this
    // chain's element at the same index, so order matters.
    if(sels.size()!=simples.size()){
      return false;
    }
    int count=0;
    Enumeration ens = sels.elements();
    while (ens.hasMoreElements()) {
      SimpleSelector sim = (SimpleSelector) simples.elementAt2(count++);
      if (!sim.matches((SimpleSelector)ens.nextElement())){
        return false;
      }
    }
    return true;
  }
  public boolean matchesChain(SelectorChain chain){
    return matchesSimples(chain.getSimples());

  }
  public String simplesText(){
    StringBuffer buf = new StringBuffer();
    for (int i = simples.size()-1; i >= 0; i--){
      buf.append(simples.elementAt2(i));
      buf.append(" ");
    }
    return buf.toString();
  }
  public String toString(){
    StringBuffer buf = new StringBuffer();
    for (int i = simples.size()-1; i >= 0; i--){
      buf.append(simples.elementAt2(i));
      buf.append(" ");
    }
    buf.append("{ ");
    // Property lines after the first are padded to the text length so far, which lines them up
    // after "{ ": a single selector "p" gives "p { ", so the pad is 4 spaces. A rule must be set
    // before this runs.
    buf.append(rule.formatIndented(buf.length()));
    buf.append(" }");
    return buf.toString();
  }

}
