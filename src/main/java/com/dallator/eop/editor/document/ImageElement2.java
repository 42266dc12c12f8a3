/*
 * Character element that shows an HTML tag as an image in the editor. When iconRef is a MarkupNode
 * the image is a stock icon from the view holder, chosen by node type. Otherwise it comes from the
 * markup's start- or end-tag icon source, or, failing that, from a label image drawn from the
 * tag's label text. The image is cached in image3 and handed to the superclass on each getImage
 * call. attach links this element to its counterpart, which several accessor aliases return.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.css.MarkupNode;
import com.dallator.eop.editor.css.MarkupTag;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Image;
import java.util.Hashtable;

public class ImageElement2 extends ImageElement4 implements Inspectable {

  Image image3 = null;
  EditorSettings context;
  MarkupTag iconRef;
  String cachedText;
  private ImageElement2 previous;

  public ImageElement2(EditorSettings gem, MarkupTag r, DocumentNode markup){
    super(null, markup);
    cachedText = r.toString();
    iconRef = r;
    context = gem;
  }

  public Image getImage(){
    if(iconRef instanceof MarkupNode){
      // no need to look for src resolvable icons
      if(image3 == null && context.getViewHolder() != null){
        switch(getIconType()){
        case 1:
          image3 = context.getViewHolder().getTypeOneIcon();
          break;
        case 3:
          image3 = context.getViewHolder().getTypeThreeIcon();
          break;
        default:
          image3 = context.getViewHolder().getDefaultIcon();
          break;
        }
      }
    } else {
      // try and extract source attribute and get the icon from there
      String src = null;
      // An active iconRef reads the end-tag icon and an inactive one the start-tag icon, matching
      // the label choice below.
      if(iconRef.isActive()){
        src = ((HtmlElement)getMarkup()).getEndTagIcon();
      } else {
        src = ((HtmlElement)getMarkup()).getStartTagIcon();
      }
      // Reloads only when the source string changes; a source that disappears clears both the
      // image and lastSource. With neither an image nor a source, nothing is loaded.
      if(image3 != null || src != null){
        if(src == null){
          image3 = null;
          lastSource = null;
        } else {
          if(lastSource == null || !lastSource.equals(src)){
            image3 = ImageLoader.loadImageFromResourceOrUrl(context.getComponentHost().getComponent(), src, context.getBaseUrl());
            lastSource = src;
          }
        }
      }
      // When no source is set, the label image cached here is cleared by the branch above and
      // redrawn on each call.
      if(image3 == null){
        // resort to the icon
        String maxiconwidth = ((HtmlElement)markup).getStyleProperty("ro-maxiconwidth");
        // If parsing the ro-maxiconwidth value throws, the width limit stays 0.
        int mx = 0;
        try{
          mx = CssUtils.parseLengthPixels(maxiconwidth);
        } catch (Exception e){
        }
        String text;
        if(isReadOnly()){
          text = ((HtmlElement)markup).getStartTagLabel();
        } else {
          text = ((HtmlElement)markup).getEndTagLabel();
        }
        if(text == null || text.length() == 0){
          text = iconRef.getLicenseText();
        }
        image3 = CssUtils.createLabelImageWithMaxWidth(context.getComponentHost().getComponent(), text, iconRef.isActive(), iconRef.isSelfClosing(), mx);
      }
    }
    super.setImage(image3);
    return image3;
  }

  public String describe(){
    return iconRef.getLicenseText();
  }

  public String getTagName(){
    return ((HtmlElement)markup).getTagName();
  }

  /**
   * Shallow copy: the Hashtable is cloned but its values are shared.
   */
  public Hashtable cloneAttributes(){
    return (Hashtable)((HtmlElement)markup).getAttributes().values.clone();
  }

  public void setAttributes(Hashtable attributes){
    // Exceptions are ignored, so if replaceAttributes throws, the attributes stay cleared.
    try {
      AttributeSet.clearAll((PropertyStore)((HtmlElement)markup).getAttributes());
      ((HtmlElement)markup).getAttributes().replaceAttributes(attributes);
    } catch (Exception e){
    }
  }

  public String getCachedText(){
    return cachedText;
  }

  public void setCachedText(String s){
    // Copies s; a null s throws NullPointerException.
    cachedText = new String(s);
  }

  public ElementType getType(){
    return ElementType.UNSUPPORTED;
  }

  public boolean isIcon(){
    return iconRef instanceof MarkupNode;
  }

  /**
   * Node type of a MarkupNode icon, -1 for tag markers.
   */
  public int getIconType(){
    if(iconRef instanceof MarkupNode){
      return ((MarkupNode)iconRef).getNodeType();
    }
    return -1;
  }

  public String getIconName(){
    if(iconRef instanceof MarkupNode){
      return ((MarkupNode)iconRef).getContent();
    }
    return null;
  }

  public void setIconName(String icon){
    // No effect on tag markers; for icons the cached text is refreshed to match the new text.
    if(iconRef instanceof MarkupNode){
      ((MarkupNode)iconRef).setText(icon);
      cachedText = iconRef.toString();
    }
  }

  public ImageElement2 getPrevious(){
    return previous;
  }

  public boolean isStandalone(){
    return iconRef.isSelfClosing();
  }

  public ImageElement2 getMatchingMarker(){
    return getPrevious();
  }

  public String getName(){
    return getTagName();
  }

  /** The text of a comment (or processing instruction) icon. */
  public String getComment(){
    return getIconName();
  }

  public void setComment(String text){
    setIconName(text);
  }

  public ImageElement2 getPreviousElement(){
    return getPrevious();
  }

  /** The icon of the other end of the same tag. */
  public ImageElement2 getCounterpart(){
    return getPrevious();
  }

  public void setPartner(Object partner){
    attach(partner);
  }

  /**
   * Objects that are not ImageElement2 are ignored and leave the existing link in place.
   */
  public void attach(Object previous){
    if(previous instanceof ImageElement2){
      this.previous = (ImageElement2)previous;
    }
  }

  public boolean isReadOnly(){
    return !iconRef.isActive();
  }

  public boolean isEditable(){
    return iconRef.isSelfClosing();
  }

  /**
   * Always false, whatever iconRef reports.
   */
  public boolean isActive(){
    return false;
  }

  /**
   * Source string that image3 was last loaded from, compared to skip reloading.
   */
  private String lastSource;
}
