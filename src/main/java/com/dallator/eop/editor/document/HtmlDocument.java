package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;

import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Document model holding the character elements, the paragraph spans built
 * over them and the HTML tree they are taken from.
 */
public class HtmlDocument implements DocumentModel2 {

  class CaretListener implements com.dallator.eop.editor.PositionListener {

    int lastCaret = 0;
    public void positionChanged(com.dallator.eop.editor.PositionEvent event) {
      int caret = event.getPosition();

      if (caret != lastCaret) {
        lastCaret = caret;
        clearAttributes();
      }
    }
  }

  public boolean modified = false;
  protected boolean dirty = false;

  protected com.dallator.eop.editor.EditorSettings editor;
  public final static int START = 0;

  protected com.dallator.eop.editor.document.html.HtmlDocument selection2;

  protected ElementList characters;
  protected ParagraphSequence layout;
  protected Vector listeners;
  protected Hashtable attributes3;
  protected Hashtable attributes2;
  protected FontAttributes defaultFormat;
  protected ListableElement currentNode;

  protected Hashtable attributes = new Hashtable();

  protected DocumentReflower caret;
  protected ElementEditor hitTester;
  protected EnterKeyHandler editHandler;

  public static Integer COLOR_SELECT = new Integer(0);
  public static Integer TYPE_BLOCK = new Integer(1);
  public static Integer DEFAULT_LEVEL = new Integer(2);
  public static Integer BOLD = new Integer(3);
  public static Integer FONT_UNDERLINE = new Integer(4);
  public static Integer FONT_ITALIC = new Integer(5);
  public static Integer FONT_SUBSCRIPT = new Integer(6);
  public static Integer FONT_SUPERSCRIPT = new Integer(7);
  public static Integer SPAN = new Integer(8);
  public static Integer FONT_STRIKETHROUGH = new Integer(9);
  public static Integer BACKGROUND_COLOR = new Integer(10);

  boolean enabled = true;
  public int lastPosition = 0;
  public HtmlElement currentElement = null;
  public Vector selectedNodes = null;
  public int pendingCount = 0;
  public DocumentNode selection = null;

  protected com.dallator.eop.editor.css.HtmlParser activeLoader;
  protected boolean editable = true;
  protected String caption = new String();
  protected String buffer = new String();
  protected String baseUrl;
  private boolean composing;
  private int anchor;
  private int anchorPosition;
  public HtmlElement lastElement;
  public boolean applying = false;
  private ArrayList entries = new ArrayList();
  private WordCounter wordCounter = null;

  /**
   * Creates the document with a body holding a single empty paragraph.
   */
  public HtmlDocument(com.dallator.eop.editor.EditorSettings editor){
    this.editor = editor;
    this.selection2 = new com.dallator.eop.editor.document.html.HtmlDocument();
    this.characters = new ElementList();
    this.layout = new ParagraphSequence();
    this.listeners = new Vector();
    this.attributes3 = new Hashtable();
    this.attributes2 = new Hashtable();
    initialize();
  }

  
  public void initialize(){
    currentNode = ParagraphSequence.createTypedParagraph(ParagraphSequence.ParagraphType.NORMAL,(byte)0xf, 
    		com.dallator.eop.editor.format.Formats.TextAlignment.LEFT, 0, 0, 0, 0, editor.getZoomLevel(), 0, 1);
    HtmlElement c1 =	(HtmlElement)this.selection2.getBody();
    c1.applyStyleRules(this.selection2.getElements(), this.selection2.getNodes(), this.editor);
    HtmlElement c2 = new com.dallator.eop.editor.document.html.HtmlElement2("p");
    c1.appendChild((DocumentNode) c2);
    c2.applyStyleRules(this.selection2.getElements(), this.selection2.getNodes(), this.editor);
    this.characters.add(new DummyCharElement('\0',c2));
    this.layout.insert(ParagraphSequence.copyRange(this.currentNode,0,1),0,1);
    this.layout.first().setMarkup(c2);
  }

  /**
   * Return whether or not the range can be joined together
   */
  public boolean canJoin(int pos1, int pos2){
	if(pos1 == pos2)
		return true;
    boolean allow = false;
    DocumentNode top = selection2.getBody();
    DocumentNode n1 = top;
    if(getStart() < pos2){
      n1 = getCharacter(pos2).getMarkup();
      DocumentNode n2 = getCharacter(pos2-1).getMarkup().commonAncestor(n1);
      if(((HtmlElement)n1).searchUpward("table",null,true,n2) != null && spanAt(pos1).getWidth() != pos1)
        n1 = null;
      if(n1 != null){
        n1 = ((HtmlElement)n2).searchUpward(null,TableElement.CELL_PATH_TAGS,true,top);
        if(n1 == null){
        	n1 = top;
        }else if((pos1 < pos2) && (((HtmlElement)n1).searchUpward(null,TableElement.CELL_TAGS, true, n1.getParent2()) == null)){
        	n1 = null;
        }
      }
    }
    if(n1 != null){
      DocumentNode n2 = ((HtmlElement)getCharacter(pos1).getMarkup()).searchUpward(null,TableElement.CELL_PATH_TAGS,true,top);
      if(n2 == null){
    	  n2 = top;
      }
      if(n2 == n1){
        allow = true;
      }else if(n2.isDescendantOf(n1)){
        if(getStart() == pos1){
          allow = true;
        }else{
          DocumentNode n3 = getCharacter(pos1 - 1).getMarkup().commonAncestor(n2);
          if(!n1.includes(n3) && (((HtmlElement)n3).searchUpward("table",null,true,n1) != null)){
            if(((HtmlElement)n3).searchUpward("table",null,true,n1) == null){
              allow = true;
            }
          }else{
            allow = true;
          }
        }
      }
    }
    return allow;
  }

  public void addPositionListener(com.dallator.eop.editor.EditSession model){
    model.addPositionListener(new CaretListener());
  }

	public com.dallator.eop.editor.EditorSettings getContext(){
		return editor;
	}

  public boolean canEdit(int offset, int length, boolean isUndo){
    return canEdit(offset, length, isUndo, false);
  }

  public boolean canDelete(int offset, int length, boolean isUndo){
	  HtmlElement topNode = (HtmlElement)selection2.getBody();
	  HtmlElement e1;
	  boolean restricted = false;
	  HtmlElement lastChecked = null;

	  if(isSoloBoundary(offset) || isTrailingBoundary(offset + length - 1) || isLockedItem(offset))
		  return false;

	  for(int i = offset; i < (offset + length); i++){
		  e1 = (HtmlElement)getCharacter(i).getMarkup();

		  if(lastChecked == null || !e1.includes(lastChecked)){
			  if(!e1.isWithinReadOnlyArea(topNode) || e1.isReadOnlyContent()){
				  restricted = true;
			  }else{
				  lastChecked = e1;
				  continue;
			  }

			  if(!isUndo)
				  modified = true;
			  break;
		  }
	  }

	  return !restricted;
  }

  private boolean isLockedItem(int offset){
	  CharElement elem = getCharacter(offset);
	  HtmlElement n = (HtmlElement)elem.getMarkup();

	  if(elem instanceof ToolbarItem && ((ToolbarItem)elem).isReadOnly() && !((ToolbarItem)elem).isEditable()
			  && !((HtmlElement)n.getParent2()).isWithinReadOnlyArea((HtmlElement)selection2.getBody()))
		  return true;

	  return false;
  }

  private boolean isSoloBoundary(int offset){
	  boolean firstPara;
	  boolean secondPara;
  	ListableElement qbe = spanAt(offset);
  	HtmlElement e = (HtmlElement)qbe.getMarkup();

  	firstPara = DocumentEditor.isEdgeParagraph(this, qbe, 1);
  	secondPara = DocumentEditor.isEdgeParagraph(this, qbe, 2);

  	if(e.isReadOnlyArea() && qbe.getWidth() == offset && ((firstPara && !secondPara) || (secondPara && firstPara)))
  		return true;

  	return false;
  }

  private boolean isTrailingBoundary(int offset){
	  boolean firstPara;
	  boolean secondPara;
  	ListableElement qbe = spanAt(offset);
  	HtmlElement e = (HtmlElement)qbe.getMarkup();

  	firstPara = DocumentEditor.isEdgeParagraph(this, qbe, 1);
  	secondPara = DocumentEditor.isEdgeParagraph(this, qbe, 2);

  	if(e.isReadOnlyArea() && ((qbe.getHeight() - 1) == offset) && ((!firstPara && secondPara) || (secondPara && firstPara)))
  		return true;

  	return false;
  }

  public boolean canEdit(int offset, int length, boolean isUndo, boolean isCut){

	  if(!isCut && !isUndo && getWordCounter().hasIncreased())
		  return false;

	  if(offset > getLength()-1)
		  return true;
	  if(editor.isModalOpen()){
		  if(isUndo){
		   return true;
		  }else{
			  return canDelete(offset, length, isCut);
		  }
	  }
	  boolean scc = false;
	  // one protected character at the edge of the range may be crossed
	  boolean skipOne = false;
	  modified = false;
	  if(editor.getPluginRegistry().isActive()){
		scc = true;
	  }else{
	    if((offset != getStart()) && (offset != layout.paragraphAt(offset).getWidth())){
	      if(!((HtmlElement)(getCharacter(offset - 1).getMarkup())).isReadOnlyContent() && !isCut){
	        if(!((HtmlElement)(getCharacter(offset - 1).getMarkup())).isEmbedded())
	          skipOne = true;
	      }else if((getCharacter(offset - 1) instanceof ToolbarItem)
	    		  && ((HtmlElement)(getCharacter(offset - 1).getMarkup())).isReadOnlyContent()
	    		  && !((ToolbarItem)getCharacter(offset - 1)).isReadOnly() && !isCut
	    		  && !((ToolbarItem)getCharacter(offset - 1)).isExecutable()){
	        skipOne = true;
	      }
	    }else if((getCharacter(offset) instanceof ToolbarItem) && ((HtmlElement)(getCharacter(offset).getMarkup())).isReadOnlyContent()
	    		&& ((ToolbarItem)getCharacter(offset)).isReadOnly() && !isCut){
	      if(!((ToolbarItem)getCharacter(offset)).isExecutable())
	        skipOne = true;
	    }else if(((HtmlElement)(getCharacter(offset).getMarkup())).isEmbedded()){
	      skipOne = true;
	    }
	    if(isCut && length == 1){
	      CharElement temp = getCharacter(offset);
	      if(temp instanceof ToolbarItem && ((HtmlElement)temp.getMarkup()).isReadOnlyContent())
	        skipOne = true;
	      if(!skipOne && offset == spanAt(offset).getHeight()-1)
	        skipOne = true;
	    }
	  }
	  for (int i = offset; i < offset + length; i++) {
	    if(((HtmlElement)(getCharacter(i).getMarkup())).isReadOnlyContent() || (((HtmlElement)(getCharacter(i).getMarkup())).isEmbedded() && !isCut)){
	    	if(!skipOne){
			    if(!isUndo){
			    	if(!isCut && !scc)
			    		editor.getPluginRegistry().reportBlocked(offset);
			    	modified = true;
			    }
			    return false;
	    	}
	    	skipOne = false;
	    }
	  }

	  return true;
	}

  public boolean isRangeEditable(int offset, int length){
    for(int i = offset; i < offset + length; i++){
      CharElement elem = getCharacter(i);
      if(((HtmlElement)(elem.getMarkup())).isReadOnlyContent() || (elem instanceof ToolbarItem) && ((ToolbarItem)elem).isLocked()){
        Toolkit.getDefaultToolkit().beep();
    	return false;
      }
    }
    return true;
  }

  public boolean isSpanEnd(int position){
    CharElement elem = getCharacter(position);
    if(!(elem instanceof ToolbarItem))
    	return false;
    ToolbarItem tb = (ToolbarItem)elem;
    return tb.isReadOnly() && tb.isExecutable() && !tb.isEditable();
  }

  public boolean isSpanStartBefore(int position){
    if(position <= 0)
      return false;
    CharElement elem = getCharacter(--position);
    if(!(elem instanceof ToolbarItem))
    	return false;
    ToolbarItem tb = (ToolbarItem)elem;
    return ((!tb.isReadOnly() || (tb.isReadOnly() && tb.isEditable())) && tb.isExecutable());
  }

  public DocumentNode findBoundaryNode(int position, boolean edge)
  {
    int matchTest = -1;

    if((getStart() > position + matchTest) ||
       (characters.size() <= position + matchTest))
      return null;

    CharElement elem = getCharacter(position + matchTest);
    if(!(elem instanceof ToolbarItem))
    	return null;
    ToolbarItem tb = (ToolbarItem)elem;
    if(edge && tb.isEditable() || (!edge && !tb.isReadOnly()))
      return tb.getMarkup();
    else
      return null;
  }

  public boolean hitsRange(int start, int length){
    if(null == hitTester)
      hitTester = new ElementEditor(this);
    return hitTester.isLineStart(start, length);
  }

  public boolean isTopHit(int point, int start){
    if(null == hitTester)
      hitTester = new ElementEditor(this);
    Point offset = hitTester.adjustSelection(point,start);
    return (offset != null) && (offset.y == -1);
  }

  public Color getColor(){
    HtmlElement n;

    n = (HtmlElement)selection2.getBody();
    Color c1;

    try{
      String str = n.getMatchedRules().getValue("color");
      if(str == null) {
        str = n.getMatchedRules().getValue("background");
        if (str == null) {
          str = n.getAttributes().getValue("text");
        }
      }
  	  c1 = com.dallator.eop.editor.util.ColorNames.parseColor(str);
    }catch(Exception e){
      c1 = Color.black;
    }
    return c1;
  }

  public Color getBackgroundColor(){
    HtmlElement n;
    Color c1 = null;

    n = (HtmlElement)selection2.getBody();
    c1 = n.getBackgroundColor();
    if(c1 == null)
    	return Color.white;
    else return c1;

  }

  public Image getBackgroundImage(){
    HtmlElement n = (HtmlElement)selection2.getBody();
    return n.getBackgroundImage(editor.getDocumentWords());
  }

  /**
   * Return the root span element
   */
  public ListableElement getRootSpan(){
    return currentNode;
  }

  /**
   * Return whether the document holds no elements
   */
  public boolean isEmpty(){
    return characters.size() == 0;
  }

  /**
   * Return an enumerator through the span elements
   */
  public Enumeration spanElements(){
    return layout.elements();
  }

  /**
   * Return an enumerator through the listener elements
   */
  public Enumeration listenerElements(){
    return listeners.elements();
  }

  /**
   * Return an enumerator through the object elements
   */
  public Enumeration getElements(){
	    return characters.elements();
  }

  /**
   * Return the span containing the given position
   */
  public com.dallator.eop.editor.DocumentSettings getSpanAt(int position){
	return layout.paragraphAt(position);
  }

  /**
   * Return if this offset starts a span at this offset
   */
  public boolean isSpanStartAt(int position){
    return layout.paragraphAt(position).getWidth() == position;
  }

  public ListableElement spanAt(int position){
    return layout.paragraphAt(position);
  }

  public ListableElement getLastSpan(){
    return layout.first();
  }

  public ListableElement nextSpan(ListableElement current){
    if(null == current)
      return null;
    return layout.previous(current);
  }

  public ListableElement previousSpan(ListableElement current){
    if(null == current)
      return null;
    return layout.next(current);
  }

  /**
   * Return the index of the given span element
   */
  public int indexOfSpan(ListableElement span){
	return layout.indexOf(span);
  }

  public ListableElement getSpan(int index){
    return layout.get(index);
  }

  public ListableElement[] getSpans(int offset, int length){
    return layout.paragraphs(offset, length);
  }

  public int getSpanCount(){
    return layout.count();
  }

  public boolean canMergeSpans(ListableElement end, ListableElement next){

    return layout.isAfter(end, next);
  }

  public final int getStart(){
    return START;
  }

  public int getLength(){
    return characters.size();
  }

  public int indexOfItem(CharElement element){
    return characters.indexOf(element);
  }

    public int searchItem(CharElement element, int low, boolean greater){
    return characters.search(element, low, greater);
  }

  public int getItemCount(){
    return characters.size();
  }

  public EditRecord insertNode(int offset, DocumentNode node) {
    if(editHandler == null)
      editHandler = new EnterKeyHandler(this);
    return editHandler.formatAt(offset, node);
  }

  public EditRecord deleteAt(int offset){
    if(editHandler == null)
      editHandler = new EnterKeyHandler(this);
    return editHandler.formatAt(offset, null);
  }

  HtmlElement findMatchingElement(HtmlElement n1, ListableElement current){
    DocumentNode found = null;

    if(current == null)
      return null;

    if(current.getAlignment2() != 6){
      if(current.getMarkup().getParent2() == n1)
        return (HtmlElement)current.getMarkup().getElement();
      if(DocumentNode.findChildOf(n1, current.getMarkup()) != null)
        return (HtmlElement)DocumentNode.findChildOf(n1, current.getMarkup()).getElement();
      return (HtmlElement)current.getMarkup().getElement();
    }

    ListableElement prev = current;

    while((prev = layout.previous(prev)) != null && (found = DocumentNode.findChildOf(n1, prev.getMarkup())) == null){
      int match = prev.getWidth();
      DocumentNode last = null;

      for(int pos = prev.getHeight() - 1; pos >= match; --pos){
        DocumentNode node = getCharacter(pos).getMarkup();
        if(node != last){
          if((found = DocumentNode.findChildOf(n1, node)) != null)
            return (HtmlElement)found;
          last = node;
        }
      }
    }
    return (HtmlElement)found;
  }

  public int snapPosition(int start){

    ListableElement spn = spanAt(start);
    getCharacter(start);

    if(start == spn.getWidth()){
      CharElement elem = getCharacter(start);
      if(elem instanceof ToolbarItem){
        ToolbarItem tb = (ToolbarItem)elem;
        if(!tb.isEditable() && tb.isExecutable() && tb.isReadOnly())
          ++start;
      }
    }else if((start - 1 >= spn.getWidth()) && (start == spn.getHeight() - 1)){
      CharElement elem = getCharacter(start - 1);
      if(elem instanceof ToolbarItem){
        ToolbarItem tb = (ToolbarItem)elem;
        if(tb.isExecutable() && (!tb.isReadOnly() || tb.isEditable()))
          --start;
      }
	}

    return start;
  }

  public EditRecord updateImage(int offset, Hashtable atts){
    CharElement elem = getCharacter(offset);
    if(!(elem instanceof ImageStyleAccess))
    	return null;

    ImageStyleAccess img = (ImageStyleAccess)elem;
    String previousSrc = img.getSource();
    img.setAttributes(atts);
    Image scaledImage = null;
    Image image = null;
    int width = img.getWidth();
    int height = img.getHeight();

    MediaTracker tracker =  new MediaTracker(editor.getOwnerFrame());

    if(previousSrc.equals(img.getSource()) && img.getImage() != null){
      image = img.getImage();

      if(width > 0 || height > 0){
        if(width <= 0)
          width = image.getWidth(null);
        else if(height <= 0)
          height = image.getHeight(null);

        scaledImage = image.getScaledInstance(width, height, Image.SCALE_DEFAULT);
        tracker.addImage(scaledImage, 1);
        try{
          tracker.waitForAll();
        }catch (Exception e1){}
        tracker.removeImage(scaledImage);
      }
    }else{
      URL base = editor.getCachedUrl();
      String urlStr = img.getSource();
      URL decoded = null;
      try{
        URL url = new URL(base, urlStr);
        decoded = new URL(base, com.dallator.eop.editor.css.HtmlTokenizer.decodeEntities(urlStr));
        img.setUrl(url);
      }catch(Exception e){
        e.printStackTrace();
      }

      try{
        image = Toolkit.getDefaultToolkit().getImage(decoded);
      }catch (Exception e){
        e.printStackTrace();
      }

      if((width <= 0 && height <= 0) || image == null){
        scaledImage = image;
        tracker.addImage(image, 0);
      }else{
        if(width <= 0)
          width = image.getWidth(null);
        else if(height <= 0)
          height = image.getHeight(null);
        scaledImage = image.getScaledInstance(width, height, Image.SCALE_DEFAULT);
        tracker.addImage(image, 0);
        tracker.addImage(scaledImage, 1);
      }

      try{
        tracker.waitForAll();
      }catch (Exception e1){}
      tracker.removeImage(image);

      if(scaledImage != image){
        tracker.removeImage(scaledImage);
      }
    }

    if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0) {
        img.setImage(scaledImage);
        img.setScaledImage(image);
        img.setVisible(true);
   } else {
       width = img.getWidth();
       height = img.getHeight();
       img.setImage(com.dallator.eop.editor.util.ImageUtils.createLabeledImage(editor.getOwnerFrame(), width <= 0 ? 16 : width, height <= 0 ? 16 : height, img.getBorderColor()));
       img.setScaledImage((Image)null);
       img.setVisible(false);
   }
    return new EditRecord(offset, 1, getSpans(offset, 1), EditRecord.INSERT);
  }

  /**
   * Insert an image at an insertion point
   */
  public EditRecord insertImage(int position, String src, int width, int height, String border, int aligment){
      return insertImage(position, null, src, width, height, border, aligment, null);
  }

  public EditRecord insertImage(int position, Image image, String src, int width, int height, String border, int aligment){
      return insertImage(position, image, src, width, height, border, aligment, null);
  }

  public EditRecord insertImage(int position, String src, int width, int height, String border, int aligment, String url){
      return insertImage(position, null, src, width, height, border, aligment, url);
  }

  public EditRecord insertImage(int position, Image image, String src, int defWidth, int defHeight,
                                   String border, int aligment, String url) {
    int pos = snapPosition(position);

    if(pos == -1)
      return null;

    URL base = editor.getCachedUrl();
    Image loaded = image;
    ImageLoader loader = null;
    URL url3 = null;
    URL url2 = null;
    DocumentNode node;
    try{
      url3 = new URL(base, src);
      url2 = new URL(base, com.dallator.eop.editor.css.HtmlTokenizer.decodeEntities(src));
    }catch(Exception e){
      e.printStackTrace();
    }

    if(loaded == null){
      loader = new ImageLoader(editor.getComponentHost().getComponent(), editor);
      loaded = com.dallator.eop.editor.util.ImageUtils.createBlankImage(editor.getComponentHost().getComponent(), defWidth, defHeight);
    }else if((defWidth != -1 || defHeight != -1) && (loaded.getWidth(null) != defWidth || loaded.getHeight(null) != defHeight)){
      editor.getComponentHost().setBusy(true);
      MediaTracker tracker = new MediaTracker(editor.getComponentHost().getComponent());
      loaded = loaded.getScaledInstance(defWidth, defHeight, Image.SCALE_DEFAULT);
      tracker.addImage(loaded, 0);
      try{
        tracker.waitForAll();
      }catch (Exception e){}
      editor.getComponentHost().setBusy(false);
    }

    node = createImageElement(pos);

    ImageElement4 element = new ImageElement4(loaded, node, url3, src, defWidth,
                                                                   defHeight, border, aligment, url,
                                                                   editor.getDocumentView());

    if(image == null)
      element.setVisible(false);
    else{
        element.setVisible(true);
        element.setScaledImage(image);
    }

    CharElement ip[] = {element};
    ListableElement para = ParagraphSequence.copyRange(layout.paragraphAt(pos),0,1);
    ListableElement lineArray[] = {para};
    layout.paragraphAt(pos);
    EditRecord undo = insertItems(pos, ip, lineArray);
    undo.setValue(element);

    if(loader != null){
      int num = positionOf(element);
      loader.enqueue(url2, spanAt(num), num, defWidth, defHeight);
      loader.start();
    }
    return undo;
  }

  EditRecord insertLinkedImage(int position, Image image, String src, String title, int orient){
      int pos = snapPosition(position);

      if(pos == -1)
        return null;

      DocumentNode node = createImageElement(pos);
      URL url = null;
      try{
          url = new URL(editor.getBaseUrl(), src);
      }catch(Exception e){}

      ImageElement4 element = new ImageElement4(image, node, url, src, 0,
                                                                     0, title, orient, null, editor.getDocumentView());
      element.setVisible(true);

      CharElement ip[] = {element};
      ListableElement para = ParagraphSequence.copyRange(layout.paragraphAt(pos),0,1);
      return insertItems(pos, ip, new ListableElement[]{para});
  }


  private DocumentNode createImageElement(int pos) {
    DocumentNode node = getCharacter(pos).getMarkup();
    HtmlElement e1;
    DocumentNode last = null;
    DocumentNode ancestor;
    int length;
    int position;
    e1 = new HtmlElement("img");
    e1.setSelfClosing(true);
    if(((HtmlElement)node).isSelfClosing()){
      if(!((HtmlElement)node).getTagName().equals("hr")){
        node.getParent2().insertBefore(e1, node);
      }
    }else{
        ListableElement run = layout.paragraphAt(pos);
        if(pos != run.getWidth()){
            last = getCharacter(pos - 1).getMarkup();
        }

        if((last == null) && (run.getAlignment2() != 6) && (run.getAlignment2() != 8)){
            run.getMarkup().insertBefore(e1, run.getMarkup().firstChild());
        }else if((last == null) || (last == node)){
            length = getLength();
            position = pos;
            ancestor = node;

            while(++position < length){
                node = getCharacter(position).getMarkup();
                if(node == ancestor)
                    continue;
                if(node.isDescendantOf(ancestor)){
                    ancestor.insertBefore(e1, DocumentEditor.findLastNodeBefore(ancestor, node, false));
                }else
                    ancestor.appendChild(e1);
                break;
            }
            if(e1.getParent2() == null)
              node.appendChild(e1);
        }else{
            ancestor = DocumentEditor.findLastNodeBefore(last, node, false);
            if(last.isDescendantOf(ancestor)){
                while(last.getParent2() != ancestor)
                    last = last.getParent2();
                ancestor.insertBefore(e1, last.getNextSibling());
            }else
                ancestor.getParent2().insertBefore(e1, ancestor);
        }
    }

    e1.applyStyleRules(selection2.getElements(), selection2.getNodes(), editor);
    return e1;
  }

  boolean canTypeCharacter(CharElement element, int position, char ch){
    HtmlElement n1;
    HtmlElement e1;
    HtmlElement e3;
    MarkerElement t1;
    MarkerElement t2;
    n1 = (HtmlElement)selection2.getBody();
    if((ch == '\n') && editor.getResourceLoader().isBreakPosition(position))
        return true;

    t1 = element instanceof MarkerElement ? (MarkerElement)element : null;
    t2 = null;
    e3 = (HtmlElement)element.getMarkup();
    e1 = null;
    if(position != spanAt(position).getWidth()){
        CharElement previous = getCharacter(position - 1);
        t2 = previous instanceof MarkerElement ? (MarkerElement)previous : null;
        e1 = t2 != null ? (HtmlElement)previous.getMarkup() : null;
    }

    if((t1 != null) && t1.isReadOnly()){
        if(((HtmlElement)e3.getParent2()).isWithinReadOnlyArea(n1))
            return false;
        if(t1.isEditable())
            return true;
        if((ch == '\n') && (t1 instanceof ToolbarItem) && ((ToolbarItem)t1).isExecutable())
            return true;
        if((t1 instanceof ToolbarItem) && (!((ToolbarItem)t1).isExecutable()))
            return true;
    }else if((t2 != null) && (!t2.isReadOnly())){
        if(((HtmlElement)e1.getParent2()).isWithinReadOnlyArea(n1))
            return false;
        if((ch == '\n') && (t2 instanceof ToolbarItem) && ((ToolbarItem)t2).isExecutable())
            return true;
        if((t2 instanceof ToolbarItem) && (!((ToolbarItem)t2).isExecutable()))
            return true;
    }else if((t2 != null) && t2.isEditable() && !((HtmlElement)e1.getParent2()).isWithinReadOnlyArea(n1)){
        return true;
    }

    return false;
  }
}
