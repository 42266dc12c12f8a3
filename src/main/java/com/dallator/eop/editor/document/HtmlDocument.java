package com.dallator.eop.editor.document;

import com.dallator.eop.editor.CaretPainter;
import com.dallator.eop.editor.EditorModel;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorUtilities;
import com.dallator.eop.editor.HistoryEntry;
import com.dallator.eop.editor.css.CssStyleHandler;
import com.dallator.eop.editor.css.HtmlParser;
import com.dallator.eop.editor.css.MarkupExtractor;
import com.dallator.eop.editor.document.style.SelectorChain;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.document.style.Rule;
import com.dallator.eop.editor.document.style.SimpleSelector;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.html.HtmlConstants.TextAlignment;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.NodeList2;
import com.dallator.eop.editor.util.TextUtils;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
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

  protected com.dallator.eop.editor.document.html.HtmlDocument domDocument;

  protected ElementList characters;
  protected ParagraphSequence layout;
  protected Vector tables;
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
  private PendingEdit pending = null;
  private ArrayList pathCache = new ArrayList();
  private int position;
  private PendingEdit pendingEdit = null;
  protected boolean locked = false;
  private int mode;
  public Vector items = null;
  protected String text = new String();
  protected String name;
  private boolean active;
  private int count;
  private int savedIndex;
  protected boolean loading = false;
  protected Hashtable elementMap = new Hashtable();
  boolean valid = true;
  public int changeCount = 0;
  protected String content = new String();
  protected String title;
  private boolean initialized;
  protected ListableElement currentParagraph;
  protected Hashtable properties;
  protected ListableElement current;
  private int offset;

  /**
   * Creates the document with a body holding a single empty paragraph.
   */
  public HtmlDocument(com.dallator.eop.editor.EditorSettings editor){
    this.editor = editor;
    this.domDocument = new com.dallator.eop.editor.document.html.HtmlDocument();
    this.characters = new ElementList();
    this.layout = new ParagraphSequence();
    this.tables = new Vector();
    this.attributes3 = new Hashtable();
    this.attributes2 = new Hashtable();
    initialize();
  }

  
  public void initialize(){
    currentNode = ParagraphSequence.createTypedParagraph(ParagraphSequence.ParagraphType.NORMAL,(byte)0xf, 
    		HtmlConstants.TextAlignment.LEFT, 0, 0, 0, 0, editor.getZoomLevel(), 0, 1);
    HtmlElement c1 =	(HtmlElement)this.domDocument.getBody();
    c1.applyStyleRules(this.domDocument.getFontCache(), this.domDocument.getFontMetricsCache(), this.editor);
    HtmlElement c2 = new com.dallator.eop.editor.document.html.HtmlElement2("p");
    c1.appendChild((DocumentNode) c2);
    c2.applyStyleRules(this.domDocument.getFontCache(), this.domDocument.getFontMetricsCache(), this.editor);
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
    DocumentNode top = domDocument.getBody();
    DocumentNode n1 = top;
    if(getStart() < pos2){
      n1 = getCharacter(pos2).getMarkup();
      DocumentNode n2 = getCharacter(pos2-1).getMarkup().commonAncestor(n1);
      if(((HtmlElement)n1).searchUpward("table",null,true,n2) != null && spanAt(pos1).getStartOffset() != pos1)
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

  public void setEditSession(com.dallator.eop.editor.EditSession model){
    model.addPositionListener(new CaretListener());
  }

	public com.dallator.eop.editor.EditorSettings getContext(){
		return editor;
	}

  public boolean canEdit(int offset, int length, boolean isUndo){
    return canEdit(offset, length, isUndo, false);
  }

  public boolean canDelete(int offset, int length, boolean isUndo){
	  HtmlElement topNode = (HtmlElement)domDocument.getBody();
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

  boolean canDeleteRange(int offset, int length){ return canEdit(offset, length, false); }

  /** Whether the range [start, end) may be edited (pos is not needed for that). */
  public boolean isSpanEditable(int start, int end, int pos){ return canEdit(start, end - start, false); }

  boolean isLocked(int offset){ return isLockedItem(offset); }

  private boolean isLockedItem(int offset){
	  CharElement elem = getCharacter(offset);
	  HtmlElement n = (HtmlElement)elem.getMarkup();

	  if(elem instanceof ToolbarItem && ((ToolbarItem)elem).isReadOnly() && !((ToolbarItem)elem).isEditable()
			  && !((HtmlElement)n.getParent2()).isWithinReadOnlyArea((HtmlElement)domDocument.getBody()))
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

  	if(e.isReadOnlyArea() && qbe.getStartOffset() == offset && ((firstPara && !secondPara) || (secondPara && firstPara)))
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

  	if(e.isReadOnlyArea() && ((qbe.getEndOffset() - 1) == offset) && ((!firstPara && secondPara) || (secondPara && firstPara)))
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
	  if(editor.getSelectionModel().isSpellChecking()){
		scc = true;
	  }else{
	    if((offset != getStart()) && (offset != layout.paragraphAt(offset).getStartOffset())){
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
	      if(!skipOne && offset == spanAt(offset).getEndOffset()-1)
	        skipOne = true;
	    }
	  }
	  for (int i = offset; i < offset + length; i++) {
	    if(((HtmlElement)(getCharacter(i).getMarkup())).isReadOnlyContent() || (((HtmlElement)(getCharacter(i).getMarkup())).isEmbedded() && !isCut)){
	    	if(!skipOne){
			    if(!isUndo){
			    	if(!isCut && !scc)
			    		editor.getSelectionModel().reportBlocked(offset);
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

    n = (HtmlElement)domDocument.getBody();
    Color c1;

    try{
      String str = n.getMatchedRules().getValue("color");
      if(str == null) {
        str = n.getMatchedRules().getValue("background");
        if (str == null) {
          str = n.getAttributes().getAttribute("text");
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

    n = (HtmlElement)domDocument.getBody();
    c1 = n.getBackgroundColor();
    if(c1 == null)
    	return Color.white;
    else return c1;

  }

  public Image getBackgroundImage(){
    HtmlElement n = (HtmlElement)domDocument.getBody();
    return n.getBackgroundImage(editor.getDocumentWords());
  }

  private final UrlIndex urlIndex = new UrlIndex();

  public UrlIndex getUrlIndex(){
    return urlIndex;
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
    return tables.elements();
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
    return layout.paragraphAt(position).getStartOffset() == position;
  }

  public ListableElement spanAt(int position){
    return layout.paragraphAt(position);
  }

  public ListableElement getLastSpan(){
    return layout.first();
  }

  public ListableElement previousSpan(ListableElement current){
    if(null == current)
      return null;
    return layout.previous(current);
  }

  public ListableElement nextSpan(ListableElement current){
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

  public ListableElement getSpanByIndex(int index){
    return layout.get(index);
  }

  public ListableElement[] getSpansInRange(int offset, int length){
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

  public int indexOf(CharElement element){
    return indexOfItem(element);
  }

    public int searchItem(CharElement element, int low, boolean greater){
    return characters.search(element, low, greater);
  }

  public int getItemCount(){
    return characters.size();
  }

  public EditRecord insertHorizontalRule(int offset, DocumentNode node) {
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

    if(current.getBlockKind() != 6){
      if(current.getMarkup().getParent2() == n1)
        return (HtmlElement)current.getMarkup().getElement();
      if(DocumentNode.findChildOf(n1, current.getMarkup()) != null)
        return (HtmlElement)DocumentNode.findChildOf(n1, current.getMarkup()).getElement();
      return (HtmlElement)current.getMarkup().getElement();
    }

    ListableElement prev = current;

    while((prev = layout.previous(prev)) != null && (found = DocumentNode.findChildOf(n1, prev.getMarkup())) == null){
      int match = prev.getStartOffset();
      DocumentNode last = null;

      for(int pos = prev.getEndOffset() - 1; pos >= match; --pos){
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

    if(start == spn.getStartOffset()){
      CharElement elem = getCharacter(start);
      if(elem instanceof ToolbarItem){
        ToolbarItem tb = (ToolbarItem)elem;
        if(!tb.isEditable() && tb.isExecutable() && tb.isReadOnly())
          ++start;
      }
    }else if((start - 1 >= spn.getStartOffset()) && (start == spn.getEndOffset() - 1)){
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
      scaledImage = image; // kept as it is (the loader's placeholder too) unless a size is given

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
       img.setImage(com.dallator.eop.editor.util.ImageUtils.createLabeledImage(editor.getOwnerFrame(), width <= 0 ? 16 : width, height <= 0 ? 16 : height, img.getAlt()));
       img.setScaledImage((Image)null);
       img.setVisible(false);
   }
    return new EditRecord(offset, 1, getSpansInRange(offset, 1), EditRecord.INSERT);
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
                                                                   editor.getIcons());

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
    EditRecord undo = insertSegments(pos, ip, lineArray);
    undo.setData(element);

    if(loader != null){
      int num = indexOf(element);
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
                                                                     0, title, orient, null, editor.getIcons());
      element.setVisible(true);

      CharElement ip[] = {element};
      ListableElement para = ParagraphSequence.copyRange(layout.paragraphAt(pos),0,1);
      return insertSegments(pos, ip, new ListableElement[]{para});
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
        if(pos != run.getStartOffset()){
            last = getCharacter(pos - 1).getMarkup();
        }

        if((last == null) && (run.getBlockKind() != 6) && (run.getBlockKind() != 8)){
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

    e1.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    return e1;
  }

  boolean canTypeCharacter(CharElement element, int position, char ch){
    HtmlElement n1;
    HtmlElement e1;
    HtmlElement e3;
    ToolbarItem t1;
    ToolbarItem t2;
    n1 = (HtmlElement)domDocument.getBody();
    if((ch == '\n') && editor.getDocumentEditor().isBreakPosition(position))
        return true;

    t1 = element instanceof ToolbarItem ? (ToolbarItem)element : null;
    t2 = null;
    e3 = (HtmlElement)element.getMarkup();
    e1 = null;
    if(position != spanAt(position).getStartOffset()){
        CharElement previous = getCharacter(position - 1);
        t2 = previous instanceof ToolbarItem ? (ToolbarItem)previous : null;
        e1 = t2 != null ? (HtmlElement)previous.getMarkup() : null;
    }

    if((t1 != null) && t1.isReadOnly()){
        if(((HtmlElement)e3.getParent2()).isWithinReadOnlyArea(n1))
            return false;
        if(t1.isEditable())
            return true;
        if((ch == '\n') && (t1 instanceof ToolbarItem) && t1.isExecutable())
            return true;
        if((t1 instanceof ToolbarItem) && (!t1.isExecutable()))
            return true;
    }else if((t2 != null) && (!t2.isReadOnly())){
        if(((HtmlElement)e1.getParent2()).isWithinReadOnlyArea(n1))
            return false;
        if((ch == '\n') && (t2 instanceof ToolbarItem) && t2.isExecutable())
            return true;
        if((t2 instanceof ToolbarItem) && (!t2.isExecutable()))
            return true;
    }else if((t2 != null) && t2.isEditable() && !((HtmlElement)e1.getParent2()).isWithinReadOnlyArea(n1)){
        return true;
    }

    return false;
  }

  /**
   * Inserts a single character at the given position, handling line breaks and list items.
   */
  public EditRecord insertChar(int pos, char character, ListableElement sTag) {
    char[] singleChar = {character};
    CharElement tempChar = null;
    ListableElement line = spanAt(pos);
    CharElement character0 = getCharacter(pos);
    if (editor.isProtectionEnabled() && !canTypeCharacter(character0, pos, character)) {
      return null;
    } else if (character == '\n' && character0 instanceof ToolbarItem && ((ToolbarItem) character0).isExecutable() && ((ToolbarItem) character0).isReadOnly()) {
      dirty = true;
    } else if (!canEdit(pos, 1, false)) {
      return null;
    } else {
      dirty = true;
    }
    DocumentNode parent;
    if (character == '\n') {
      if (isSingleListItem(pos)) {
        modified = true;
        return unlistParagraph(pos);
      }
      parent = line.getMarkup();
    } else {
      if (line.getStartOffset() == pos) {
        if ((pos == getStart() || pos == layout.paragraphAt(pos).getStartOffset()) && character0 instanceof ToolbarItem && ((HtmlElement) character0.getMarkup()).isReadOnlyContent() && ((ToolbarItem) character0).isReadOnly()) {
          if (((ToolbarItem) character0).isExecutable()) {
            parent = layout.paragraphAt(pos).getMarkup().getParent2();
          } else {
            parent = layout.paragraphAt(pos).getMarkup();
          }
        } else {
          if (character0 instanceof ToolbarItem) {
            if (((ToolbarItem) character0).isExecutable()) {
              parent = line.getMarkup();
            } else {
              parent = getCharacter(pos).getMarkup().getParent2();
            }
          } else if (character0 instanceof ImageElement2 && !((ImageElement2) character0).isIcon()) {
            parent = character0.getMarkup().getParent2();
          } else {
            parent = character0.getMarkup();
          }
        }
      } else {
        if (getCharacter(pos - 1) instanceof ToolbarItem && !((ToolbarItem) getCharacter(pos - 1)).isReadOnly()) {
          if (((ToolbarItem) getCharacter(pos - 1)).isExecutable()) {
            parent = getCharacter(pos - 1).getMarkup();
          } else {
            parent = character0.getMarkup();
          }
        } else if (getCharacter(pos - 1) instanceof ImageElement2 && !((ImageElement2) getCharacter(pos - 1)).isIcon()) {
          parent = character0.getMarkup();
        } else {
          parent = getCharacter(pos - 1).getMarkup();
        }
        if (((HtmlElement) parent).isReadOnlyContent()) {
          if (((ToolbarItem) getCharacter(pos - 1)).isExecutable()) {
            parent = line.getMarkup().getParent2();
          } else {
            parent = line.getMarkup();
          }
        }
      }
      if ((((HtmlElement) parent).isSelfClosing() || (0 < pos && getCharacter(pos - 1) instanceof TextElement) || (pos == 0 && getCharacter(pos) instanceof TextElement)) && !((HtmlElement) parent).getTagName().equals("hr")) {
        parent = parent.getParent2();
      }
      DocumentNode anchor = null;
      if ((anchor = ((HtmlElement) parent).findSelfOrAncestor("a")) != null) {
        if (pos == line.getStartOffset()) {
          parent = line.getMarkup();
        } else {
          boolean selectedAnchor = false;
          if (pos == line.getEndOffset() - 1) {
            parent = anchor.getParent2();
          } else {
            DocumentNode currentNode = character0.getMarkup();
            if (currentNode != parent && currentNode != anchor && !currentNode.isDescendantOf(anchor)) {
              parent = anchor.getParent2();
            }
          }
        }
      }
      if (character == '\r' && !((HtmlElement) parent).getTagName().equals("hr")) {
        // A carriage return inserts a line break
        HtmlElement breakElement = new HtmlElement("br");
        breakElement.setSelfClosing(true);
        if (pos != line.getStartOffset() && ((HtmlElement) getCharacter(pos - 1).getMarkup()).getTagName().equals("br")) {
          parent.insertBefore(breakElement, getCharacter(pos - 1).getMarkup().nextSibling());
          parent = breakElement;
        } else {
          if (!parent.hasChildren()) {
            parent = parent.appendChild(breakElement);
          } else {
            parent = DocumentEditor.handleParagraphSplit(this, line, parent, breakElement, pos);
          }
        }
        breakElement.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
      }
    }
    return insertCharsInto(pos, singleChar, parent, sTag);
  }

  /**
   * @see HtmlDocument#insertTextWithNode(int, String, DocumentNode)
   */
  public EditRecord insertText(int pos, String text) {
    return insertTextWithNode(pos, text, null);
  }

  /**
   * Inserts a text at the given position and records the insertion as an undoable edit.
   */
  public EditRecord insertTextWithNode(int pos, String text, DocumentNode parent) {
    return insertTextRecorded(pos, text, parent, true);
  }

  /**
   * Inserts a text at the given position; when record is set, the insertion is registered as an undoable edit.
   * @param record whether to register an undoable edit
   * @return EditRecord
   */
  public EditRecord insertTextRecorded(int pos, String text, DocumentNode parent, boolean record) {

    TreeNode2 undoEdit = null;
    if (record) {
      undoEdit = EditFactory.createEdit(2, 2, editor, pos, text.length(), text);
    }

    EditRecord eRecord = null;

    if (text != null && 0 < text.length()) {
      if (parent == null) {
        eRecord = insertTextPlain(pos, text);
      } else {
        eRecord = insertTextAtNode(pos, text, parent);
      }
    }

    if (null != eRecord && null != undoEdit) {
      undoEdit.setParentData((Object) null);
      editor.getDocumentModel().commit();
      editor.getDocumentModel().addEdit(undoEdit);
    }

    return eRecord;
  }

  /**
   * Inserts a text at the given position without an explicit parent node.
   */
  public EditRecord insertTextPlain(int pos, String text) {
    return insertTextAtNode(pos, text, null);
  }

  /**
   * Inserts a text at the given position using the given parent node as a parent for the new text.
   */
  public EditRecord insertTextAtNode(int pos, String text, DocumentNode parent) {
    return insertTextInto(pos, text, parent, layout.paragraphAt(pos));
  }

  public EditRecord insertChars(int pos, char[] text, DocumentNode parent) {
    return insertCharsInto(pos, text, parent, layout.paragraphAt(pos));
  }

  /**
   * Inserts the given text at the given position into the given paragraph.
   *
   * @param pos    The position to insert at
   * @param text   The text to insert
   * @param parent The parent node for the new text
   * @param line   The paragraph to insert into
   */
  public EditRecord insertTextInto(int pos, String text, DocumentNode parent, ListableElement line) {
    return insertCharsInto(pos, text.toCharArray(), parent, line);
  }

  public EditRecord insertCharsInto(int pos, char[] characters_, DocumentNode parent, ListableElement line) {

    CharElement[] segment = new CharElement[characters_.length];

    if (!dirty && !canEdit(pos, 1, false)) {
      return null;
    }

    if (pos != getStart() && typeAt(pos) == ElementType.LINK_TEXT && typeAt(pos - 1) == ElementType.LINK_TEXT) {
      // chain the new characters between the surrounding link characters
      LinkElement lastElement = (LinkElement) getCharacter(pos - 1);
      LinkElement nextElement = (LinkElement) getCharacter(pos);
      for (int i = 0; i < characters_.length; i++) {
        if (characters_[i] == '\n') {
          segment[i] = new CharElement(characters_[i], parent);
        } else {
          LinkElement newLinkElement = new LinkElement(characters_[i],
                  parent, null, null,
                  lastElement, nextElement);

          segment[i] = newLinkElement;
          lastElement = newLinkElement;
        }
      }
    } else {
      for (int i = 0; i < characters_.length; i++) {
        segment[i] = new CharElement(characters_[i], parent);
      }
    }
    ListableElement[] paragraph = new ListableElement[1];
    paragraph[0] = ParagraphSequence.copyWithRange(line, 0, characters_.length);

    return insertSegments(pos, segment, paragraph);
  }

  /**
   * Puts the characters and paragraphs read by the HTML parser into the document: for an index of
   * -1 they replace its content, otherwise they are inserted at the index (paragraph offsets
   * relative to the first character).
   */
  public void putParsed(int index, CharElement[] chars, ListableElement[] spans) {
    if (index >= 0) {
      insertSegments(index, chars, spans);
      return;
    }
    characters.clear();
    layout.paragraphs.clear();
    tables.removeAllElements();
    for (int i = 0; i < chars.length; i++) {
      characters.add(i, chars[i]);
    }
    for (int i = 0; i < spans.length; i++) {
      layout.insert(spans[i], spans[i].getStartOffset(), spans[i].getEndOffset() - spans[i].getStartOffset());
    }
  }

  public EditRecord insertSegments(int pos, CharElement[] segments, ListableElement[] paragraphs) {
    if (!dirty && !canEdit(pos, 1, false)) {
      return null;
    }
    // add the segments
    char last = '\0';
    int length = segments.length;
    CharElement cch = getCharacter(pos);
    DocumentNode lParent = null;
    int paraOffset = 0;
    int isTable = 0;
    int paraStart = 0;
    try {
      if (DocumentEditor.isPlaceholderPosition(getCharacter(pos))) {
        isTable = 1;
      }
    } catch (Exception ex) {
    }
    boolean paraChanged = false;
    for (int i = 0; i < paragraphs.length; i++) {
      HtmlElement ancestor = null;
      int ancestorDepth = Integer.MIN_VALUE;
      ListableElement paragraph = paragraphs[i];
      int j = 0;
      for (int k = paragraph.getStartOffset(); k < paragraph.getEndOffset(); k++) {
        last = segments[k].getCharacter();
        ListableElement paragraph_ = layout.paragraphAt(pos + k);
        if (isSoftBreakAt(pos + k, paragraph_, last)) {
          paraChanged = true;
        }

        if (last != '\n') {
          CharElement segment = segments[k];
          if (!(getCharacter(pos) instanceof HorizontalRule) && isTable == 0) {
            characters.insert(pos + k, segments[k]);
            if (segments[k].getMarkup() == null) {
              // find the element the new character belongs to from its neighbours
              HtmlElement previous = null;
              if (pos > paragraph_.getStartOffset()) {
                previous = (HtmlElement) getCharacter(pos + k - 1).getMarkup();
              }
              if (null == ancestor || previous != ancestor) {
                ancestor = (HtmlElement) getCharacter(pos + k + 1).getMarkup();
                if (null != previous) {
                  if (previous != ancestor) {
                    ancestor = (HtmlElement) previous.commonAncestor(ancestor);
                    if (null == ancestor) {
                      throw new IllegalStateException("commonNode doesn't exist");
                    }
                  }
                  HtmlElement node;
                  for (node = previous; node != ancestor && node.isSelfClosing(); node = node.getParent()) {}
                  for (; node != ancestor && node.isInline(); node = node.getParent()) {}
                  previous = node;
                  ancestorDepth = Integer.MIN_VALUE;
                } else if (Integer.MIN_VALUE == ancestorDepth) {
                  for (; ancestor.isSelfClosing() && !(ancestor instanceof HtmlElement2); ancestor = ancestor.getParent()) {}
                  for (; ancestor.isInline() && !(ancestor instanceof HtmlElement2); ancestor = ancestor.getParent()) {}
                } else if (0 == ancestorDepth) {
                  ancestor = (HtmlElement) paragraph_.getMarkup();
                } else if (0 == ancestorDepth) {
                  ancestor = (HtmlElement) paragraph_.getMarkup();
                } else {
                  Stack<DocumentNode> stack = new Stack<>();
                  DocumentNode root = paragraph_.getMarkup();
                  for (DocumentNode node = ancestor; node != root; node = node.getParent2()) {
                    stack.add(node);
                  }
                  for (int level = ancestorDepth; level > 1; level--) {
                    stack.pop();
                  }
                  ancestor = (HtmlElement) stack.pop();
                }
                if (ancestorDepth == Integer.MIN_VALUE) {
                  ancestorDepth = 0;
                  DocumentNode root = paragraph_.getMarkup();
                  for (DocumentNode node = ancestor; node != root; node = node.getParent2()) {
                    ancestorDepth++;
                    if (((HtmlElement) node).isInline()) {
                      ancestorDepth = 0;
                    }
                  }
                  if (null != previous) {
                    ancestor = previous;
                  }
                }
              }
              segments[k].setMarkup(ancestor);
            }
            layout.growAt(pos + k, 1);
          } else if (isStyleBoundary(paragraph_)) {
            DocumentNode lsibling = getCharacter(pos).getMarkup();
            characters.insert(pos + k - paraStart, segments[k]);
            layout.growAt(pos + k - paraStart, 1);
            CharElement brchar = new CharElement('\n', segment.getMarkup());
            characters.insert(pos + k + 1 - paraStart, brchar);
            layout.growAt(pos + k + 1 - paraStart, 1);
            layout.convertWithFlags(pos + k + 2 - paraStart, paragraph_, this, false, false);
            HtmlElement p = new HtmlElement2("p");
            paragraph_.setMarkup(p);
            paragraph_.setBlockKind((byte) 15);
            if (((HtmlElement) lsibling).hasAncestorTag("ul") && ((HtmlElement) lsibling).hasAncestorTag("ol")) {
              if (((HtmlElement) lsibling).findAncestor("ul").isDescendantOf((DocumentNode) ((HtmlElement) lsibling).findAncestor("ol"))) {
                paragraph_.setSpec(ParagraphSequence.ListKind.BULLET);
              } else {
                paragraph_.setSpec(ParagraphSequence.ListKind.NUMBERED);
              }
            } else if (((HtmlElement) lsibling).hasAncestorTag("ul")) {
              paragraph_.setSpec(ParagraphSequence.ListKind.BULLET);
            } else if (((HtmlElement) lsibling).hasAncestorTag("ol")) {
              paragraph_.setSpec(ParagraphSequence.ListKind.NUMBERED);
            } else {
              paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
            }

            DocumentNode pParent = lsibling.getParent2();
            pParent.insertBefore(p, lsibling);
            if (!(segment instanceof ImageElement4)) {
              segment.setMarkup(p);
            }
            brchar.setMarkup(p);
            p.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
            if (last == '\r') {
              HtmlElement breakElt = new HtmlElement("br");
              breakElt.setSelfClosing(true);
              paragraph_.getMarkup().appendChild(breakElt);
              breakElt.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
              getCharacter(pos + k - paraStart).setMarkup(breakElt);
            }
            if (segment instanceof ImageElement4) {
              HtmlElement h = (HtmlElement) segment.getMarkup();
              if (h.getParent2() != null) {
                h.getParent2().removeChild(h, false);
              }
              paragraph_.getMarkup().appendChild(h);
              h.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
            }

            if (findTable(pos) != null && nextSpan(paragraph_) != null) {
              findTable(pos + k + 1).getCellAt(pos + k + 1).addParagraph(nextSpan(paragraph_));
            }
            length++;
          } else {
            ListableElement p = previousSpan(paragraph_);
            if (!((HtmlElement) segment.getMarkup()).getTagName().equals("br")) {
              if (((HtmlElement) segment.getMarkup()).getTagName().equals("img")) {
                DocumentNode image = segment.getMarkup();
                if (image.getParent2() != null) {
                  image.getParent2().removeChild(image, false);
                }
                p.getMarkup().appendChild(image);
              } else {
                segment.setMarkup(p.getMarkup());
              }
            }

            int offset = p.getEndOffset() - 1;
            characters.insert(offset + k, segments[k]);
            layout.growAt(offset + k, 1);
            pos = offset;
            editor.getCaret().setPosition(offset);
          }
        } else {
          paraOffset = countNestedElements(pos + k);
          pos = pos + paraOffset;
          characters.insert(pos + k, segments[k]);
          layout.growAt(pos + k, 1);
          if (segments[k].getMarkup() == null) {
            segments[k].setMarkup(paragraph_.getMarkup());
          }

          ListableElement nParagraph;
          TableElement table;
          boolean tableStart = false;

          if ((table = findTable(pos + k)) != null && (tableStart = table.getStartIndex() == (pos + k))) {
            nParagraph = layout.convertWithFlags(pos + k + 1, paragraph_, this, false, false);
          } else if (pos != (getLength() - 1) && (getCharacter(pos + 1) instanceof HorizontalRule || DocumentEditor.isPlaceholderPosition(getCharacter(pos + 1)))) {
            nParagraph = layout.convertWithFlags(pos + k + 1, paragraph_, this, false, false);
            HtmlElement p = new HtmlElement2("p");
            paragraph_.setMarkup(p);
            paragraph_.setBlockKind((byte) 15);
            paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
            DocumentNode nextNode = getCharacter(pos + 1).getMarkup();
            DocumentNode pParent = nextNode.getParent2();
            pParent.insertBefore(p, nextNode);
            getCharacter(pos).setMarkup(p);
            p.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
            HtmlElement listElement = p.findEnclosing(null, ListableElement.LIST_TAGS, false, null);
            if (null != listElement) {
              paragraph_.setSpec("ol".equals(listElement.getTagName()) ? ParagraphSequence.ListKind.NUMBERED : ParagraphSequence.ListKind.BULLET);
            } else {
              paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
            }
            if (pos == 0) {
              editor.getCaret().setPosition(0);
              modified = true;
            } else {
              editor.getCaret().setPosition(paragraph_.getStartOffset() - 1);
            }
          } else {
            int start = pos;
            if (paraOffset != 0) {
              nParagraph = layout.convertWithFlags(start + paraOffset + k + 1, paragraph_, this, true, true);
            } else {
              nParagraph = layout.convertWithFlags(start + k + 1, paragraph_, this, true, false);
            }
          }

          if (table != null) {
            TableElement.CellElement cell = table.getCellAt(pos + k);
            cell.addParagraph(nParagraph);

            if (tableStart) {
              if (table.getInnerTable() != null) {
                TableElement.CellElement firstCell = table.getFirstInnerCell();
                cell.removeParagraph(paragraph_);
                firstCell.addParagraph(paragraph_);
              } else {
                cell.removeParagraph(paragraph_);
              }
              HtmlElement2 p = new HtmlElement2("p");
              paragraph_.setMarkup(p);
              paragraph_.setBlockKind((byte) 15);
              paragraph_.setSpec(ParagraphSequence.ListKind.NORMAL);
              DocumentNode tNode = table.getTable();
              DocumentNode tNodeParent = tNode.getParent2();
              tNodeParent.insertBefore(p, tNode);
              p.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
              if (!((HtmlElement) tNode).hasAncestorTag("ul") && !((HtmlElement) tNode).hasAncestorTag("ol")) {
                paragraph_.setLineIndex(0);
              }
              getCharacter(pos).setMarkup(p);
            }
          }
          if (segments[k].getMarkup() == null) {
            segments[k].setMarkup(paragraph_.getMarkup());
          }
        }
        j++;
      }
    }

    this.fixLineBreakAt(pos + segments.length - 1);

    int olength = length;

    boolean isInline = last != '\n' && !(cch instanceof HorizontalRule) && isTable == 0;
    if (paraChanged) {
      length = length + spanAt(pos + 1).getCharCount() + 1;
    }
    ListableElement[] records = layout.getParagraphs(pos, isInline ? length : (length + 1));
    int recordLength = olength;
    if (paraOffset != 0) {
      recordLength += 2 * paraOffset;
      pos = pos - paraOffset;
    }

    if (pos == 0) {
      paraStart = 0;
    }

    if (paraChanged) {
      EditRecord oeRecord = new EditRecord(pos - paraStart, recordLength, records, EditRecord.PLAIN);
      editor.getView().update(oeRecord, true, true, false);
      int extent = spanAt(pos + 1).getCharCount() + 3;
      ListableElement[] insertRecords = layout.getParagraphs(pos, extent + 1);
      return new EditRecord(pos, extent, insertRecords, EditRecord.INSERT);
    }
    return new EditRecord(pos - paraStart, recordLength, records, EditRecord.PLAIN);
  }

  public EditRecord splitParagraph(int index) {
    EditRecord eRecord = null;
    if (hasTableAt(index) && !editor.getCaret().hasSelection()) {
      TableElement table = findTable(index);
      TableElement inner = table.getInnerTable();
      if (inner == null) {
        return null;
      }

      int rows = table.getRowCount();
      table.getColumnCount();
      TableElement.CellElement cell = table.getRow(rows - 1).getLastCell();
      if (cell.getKind() == 1) {
        Point p = cell.getPosition();
        cell = table.getRow(p.y).getCell(p.x);
      }
      if ((cell.getEndIndex() - 1) != index) {
        return null;
      }
      TreeNode2 e = EditFactory.createEdit(2, 4, editor, index, 1, null);
      editor.getDocumentModel().addEdit(e);

      HtmlElement2 pNode = new HtmlElement2("p");
      TableElement.CellElement ncell = (inner != null) ? inner.getCellAt(index) : null;
      DocumentNode parent = (ncell != null) ? ncell.getElement() : table.getTable().getParent2();
      parent.insertBefore(pNode, table.getTable().nextSibling());
      ((HtmlElement) pNode).applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);

      ListableElement paragraph = spanAt(index);
      characters.insert(index + 1, new CharElement('\n', pNode));
      layout.growAt(index, 1);

      ListableElement newParagraph = layout.convert(index + 1, paragraph, this, false);
      newParagraph.setMarkup(pNode);
      newParagraph.setBlockKind((byte) 15);
      newParagraph.setSpec(ParagraphSequence.ListKind.NORMAL);

      if (ncell != null) {
        ncell.addParagraph(newParagraph);
      }

      eRecord = new EditRecord(index + 1, 1, new ListableElement[]{paragraph, newParagraph}, EditRecord.PLAIN);
    }
    return eRecord;
  }

  public boolean isSingleListItem(int pos) {
    ListableElement paragraph = spanAt(pos);
    HtmlElement currentElement = null;
    HtmlElement parentElement = null;
    if (paragraph.getCharCount() == 1 && paragraph.isSelectable()) {
      currentElement = (HtmlElement) paragraph.getMarkup();
      parentElement = (HtmlElement) paragraph.getMarkup().getParent2();
    } else {
      return false;
    }
    boolean p = currentElement.getTagName().equals("li");
    if (parentElement == null) {
      throw new IllegalArgumentException("Node can't be null");
    } else if (p || parentElement.getTagName().equals("li")) {
      if (p || parentElement.getChildCount() <= 1) {
        DocumentNode pNode = null;
        NodeList2 children = currentElement.getChildren();
        if (children != null) {
          int c = children.size();
          for (int j = 0; j < c; j++) {
            if (children.elementAt2(j) instanceof HtmlElement2) {
              return false;
            }
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Moves a list item to another list or to the paragraph level
   */
  public EditRecord unlistParagraph(int pos) {

    if (enabled) {
      return removeListItem(pos);
    }

    ListableElement paragraph = spanAt(pos);
    HtmlElement currentElement = null;
    if (paragraph.isSelectable()) {
      currentElement = (HtmlElement) paragraph.getMarkup();
    } else {
      throw new IllegalArgumentException("Paragraph must be list");
    }

    HtmlElement parentElement = null;

    HtmlElement nextSibling = null;
    if (currentElement.getTagName().equals("li")) {
      nextSibling = (HtmlElement) currentElement.nextSibling();
    } else if (((HtmlElement) currentElement.getParent2()).getTagName().equals("li")) {
      nextSibling = (HtmlElement) (currentElement.getParent2().nextSibling());
    } else {
      throw new RuntimeException("Operation can't be performed");
    }

    // Remove the current element and all its parent n-1 parent elements. We must not remove the top
    // list which is the topmost parent to be removed.
    HtmlElement topToRemove = currentElement;
    while (!topToRemove.getTagName().equals("ol") && !topToRemove.getTagName().equals("ul")) {
      topToRemove = (HtmlElement) topToRemove.getParent2();
      topToRemove.removeChild(currentElement, true);
      currentElement = topToRemove;
    }

    HtmlElement pNode = new HtmlElement2("p");

    if (nextSibling == null) {
      topToRemove.getParent2().insertBefore(pNode, topToRemove.nextSibling());
      if (topToRemove.getChildCount() == 0) {
        topToRemove.getParent2().removeChild(topToRemove, true);
      }
    } else {
      // move the following items into a copy of the list placed after the new paragraph
      HtmlElement clonedTopToRemove = (HtmlElement) topToRemove.clone();
      HtmlElement nextToMove = null;
      while (nextSibling != null) {
        nextToMove = (HtmlElement) nextSibling.nextSibling();
        topToRemove.removeChild(nextSibling, false);
        clonedTopToRemove.appendChild((DocumentNode) nextSibling);
        nextSibling = nextToMove;
      }
      topToRemove.getParent2().insertBefore(clonedTopToRemove, topToRemove.nextSibling());
      topToRemove.getParent2().insertBefore(pNode, clonedTopToRemove);

      DocumentEditor.applyStylesRecursively(clonedTopToRemove, domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    }
    paragraph.setMarkup(pNode);
    paragraph.setBlockKind((byte) 15);
    if (!(topToRemove.getParent2() != null && ((HtmlElement) topToRemove.getParent2()).getTagName().equals("li"))) {
      paragraph.setSpec(ParagraphSequence.ListKind.NORMAL);
    }
    pNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    getCharacter(pos).setMarkup(pNode);
    int width = paragraph.getStartOffset();
    ListableElement[] newParagraphs = (pos == getStart()) ? new ListableElement[]{paragraph} : new ListableElement[]{previousSpan(paragraph), paragraph};
    return new EditRecord(width, 1, newParagraphs, EditRecord.INSERT);
  }

  EditRecord removeListItem(int pos) {

    ListableElement p = spanAt(pos);
    ListableElement pp = nextSpan(p);

    HtmlElement n0 = (HtmlElement) p.getMarkup();
    HtmlElement n1 = (pp == null) ? null : (HtmlElement) pp.getMarkup();
    HtmlElement mode = (n1 == null) ? null : (HtmlElement) n0.commonAncestor(n1);
    HtmlElement cell = domDocument.findEnclosingCell(n0);

    HtmlElement newNode = new HtmlElement2("p");

    if (mode == null) {
      HtmlElement list;
      for (list = n0; !list.getTagName().equals("ol") && !list.getTagName().equals("ul"); list = (HtmlElement) list.getParent2()) {}
      moveOutOfList(list, newNode, mode);
    } else {
      if (canEnterList(mode, cell)) {
        return wrapRangeInList(mode, cell, n0, n1, newNode, p, pos);
      }
      unlinkRange(n0, n1, mode, cell, newNode);
    }

    HtmlElement parent = n0;
    while (!parent.isListContainer()) {
      parent = (HtmlElement) parent.getParent2();
      parent.removeChild(n0, true);
      n0 = parent;
    }

    if (!parent.hasChildren()) {
      parent.getParent2().removeChild(parent, true);
    }

    p.setMarkup(newNode);
    p.setBlockKind((byte) 15);
    p.setSpec(ParagraphSequence.ListKind.NORMAL);
    newNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    int width = 1;
    getCharacter(pos).setMarkup(newNode);
    ListableElement[] newParagraphs = (pos == getStart()) ? new ListableElement[]{p} : new ListableElement[]{previousSpan(p), p};
    return new EditRecord(p.getStartOffset(), width, newParagraphs, EditRecord.INSERT);
  }

  void moveOutOfList(HtmlElement model, DocumentNode newNode, HtmlElement mode) {

    HtmlElement cell = domDocument.findEnclosingCell(model);
    HtmlElement anchor = model;
    HtmlElement parent = model;
    // find the outermost list container below the enclosing cell
    while (!parent.getParent2().equals(cell)) {
      parent = (HtmlElement) parent.getParent2();
      if (parent.isListContainer()) {
        anchor = parent;
      }
    }
    anchor.getParent2().appendChild(newNode);
  }



    EditRecord wrapRangeInList(HtmlElement handle, HtmlElement parent,
            HtmlElement child, HtmlElement ancestor, HtmlElement type,
            ListableElement offset, int i)
    {
        DocumentNode currentNode = ancestor;
        DocumentNode parentNode = null;
        DocumentNode subNode = null;
        DocumentNode current;
        DocumentNode top = null;
        boolean fixOldParent = false;
        DocumentNode listNode = currentNode;
        int count = 0;
        while( !currentNode.equals( parent ) )
        {
            if( parentNode != null )
            {
                top = (DocumentNode)((HtmlElement)currentNode).clone();
                // Detach the first copied node from its old parent once
                if( !fixOldParent )
                {
                    parentNode.getParent2().removeChild( parentNode, false );
                    fixOldParent = true;
                }
                if( ( (HtmlElement)top ).getTagName().equals( "li" ) )
                {
                    CharElement newChar = new CharElement( '\n', null );
                    layout.growAt( i, 1 );
                    characters.insertElement( i + 1, newChar );
                    ListableElement newSpan = layout.convertWithFlags( i + 1,
                            offset, this, false, false );
                    newSpan.setMarkup( top );
                    newSpan.setSpec( offset.getSpec() );
                    newSpan.setBlockKind( offset.getBlockKind() );
                    newChar.setMarkup( top );
                    count++;
                }
                top.appendChild( parentNode );
                parentNode = top;
                if( subNode != null )
                    DocumentEditor.moveNodesAfter( subNode,
                            top, this );
            }
            if( ( currentNode.getParent2() ).equals( handle ) )
                parentNode = currentNode;
            subNode = currentNode.nextSibling();
            current = currentNode;
            currentNode = currentNode.getParent2();
            listNode = current;
        }
        parent.insertBefore( top, listNode.nextSibling() );
        DocumentEditor.applyStylesRecursively( (HtmlElement)top, domDocument
                .getFontCache(), domDocument.getFontMetricsCache(), editor );
        parent.insertBefore( (DocumentNode)type, top );
        getCharacter( i ).setMarkup( type );
        currentNode = child;
        while( !( (HtmlElement)currentNode ).isListContainer() )
        {
            current = currentNode;
            currentNode = ( (HtmlElement)currentNode )
                    .getParent2();
            ( (HtmlElement)currentNode ).removeChild( current,
                    true );
        }
        if( !( (HtmlElement)currentNode ).hasChildren() )
            ( (HtmlElement)currentNode ).getParent2().removeChild(
                    currentNode, true );
        offset.setMarkup( type );
        offset.setBlockKind( (byte)15 );
        offset.setSpec( ParagraphSequence.ListKind.NORMAL );
        type.applyStyleRules( domDocument.getFontCache(),
                domDocument.getFontMetricsCache(), editor );
        ListableElement[] splist = getSpansInRange( i, count + 1 );
        EditRecord re = null;
        if( count != 0 )
            re = new EditRecord( i, count, splist, EditRecord.PLAIN );
        else
            re = new EditRecord( offset.getStartOffset(), 1, i == getStart()
                    ? new ListableElement[]
                    { offset }
                    : new ListableElement[]
                    { previousSpan( offset ), offset }, EditRecord.INSERT );
        return re;
    }

    void unlinkRange(HtmlElement markup, HtmlElement parent,
            HtmlElement start, HtmlElement end, HtmlElement anchor)
    {
        DocumentNode node = markup;
        DocumentNode next = null;
        while( !node.getParent2().equals( start )
                && !node.getParent2().equals( end ) )
            node = node.getParent2();
        next = node.nextSibling();
        node.getParent2().insertBefore( (DocumentNode)anchor, next );
    }

    boolean canEnterList(HtmlElement range, HtmlElement element)
    {
        if( range.isListContainer() )
            return true;
        else if( range.includes( element ) )
            return false;
        else
        {
            if( range.getTagName().equals( "li" ) )
            {
                if( element.isDescendantOf( range ) )
                    return false;
                else
                    return true;
            }
            else
            {
                if( element.isDescendantOf( range ) )
                    return false;
                else
                {
                    HtmlElement ascent = range;
                    while( !ascent.includes( element ) )
                    {
                        if( ( ascent.getTagName() ).equals( "li" ) )
                            return true;
                        ascent = ascent.getParent();
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Returns whether there's a style boundary beginning at the specified
     * {@link ListableElement}.
     * <p>
     * A style boundary begins at the given {@link ListableElement} if it is
     * the first paragraph, the first paragraph of a table cell, if it and its
     * successor are in different table cells, if the successor has alignment
     * 6, or depending on the read-only state of the successor's markup.
     *
     * @param span
     *            {@link ListableElement} for which to determine whether a style
     *            boundary begins.
     *
     * @return True if a style boundary begins at the given
     *         {@link ListableElement}.
     */
    private boolean isStyleBoundary(ListableElement span)
    {
        if( layout.first() == span )
        {
            // Very first paragraph
            return true;
        } // End of if

        int width;
        TableElement table;

        // Check relation to table
        width = span.getStartOffset();
        table = findTable( width );
        TableElement.CellElement cell = null;
        if( table != null )
        {
            cell = table.getCellAt( width );
            if( cell.getFirstParagraph() == span )
            {
                // We're at the beginning of the cell
                return true;
            }
        }

        ListableElement nextSpan = previousSpan( span );

        width = nextSpan.getStartOffset();

        table = findTable( width );
        if( table != null )
        {
            if( cell != null )
            {
                // Both spans are inside table cells; a boundary exists only
                // if they are in different cells.
                if( table.getCellAt( width ) != cell )
                {
                    return true;
                } // end of if
            }
            else
            {
                // Next span is part of table while this span is not.
                return true;
            }
        }

        if( nextSpan.getBlockKind() == 6 )
            return true;

        int pos = nextSpan.getEndOffset() - 1;
        HtmlElement nextHtmlParentNode = (HtmlElement)nextSpan.getMarkup();

        if( nextHtmlParentNode.isReadOnlyContent()
                || editor.isModalOpen()
                && !nextHtmlParentNode.isWithinReadOnlyArea( (HtmlElement)domDocument
                        .getBody() ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Tests if the given character at the specific position in a document
     * is to be treated as a line break inside a read-only area. Positions at
     * the start or end of the span never qualify.
     *
     * @param pos
     *            Character position in document.
     * @param linespan
     *            ListableElement at specified position.
     * @param newchar
     *            Character at specified position.
     * @return True, if the span's markup is a read-only area without sibling
     *         paragraphs and the character is a linebreak.
     */
    public boolean isSoftBreakAt(int pos, ListableElement linespan, char newchar)
    {
        // Prevent soft breaks as the first or last character in a paragraph
        // span.
        if( linespan.getStartOffset() == pos || linespan.getEndOffset() - 1 == pos )
            return false;

        if( ( (HtmlElement)linespan.getMarkup() ).isReadOnlyArea()
                && ( DocumentEditor.countSiblingParagraphs( this, linespan ) == 0 )
                && ( newchar == '\n' ) )
        {
            return true;
        } // End of if
        else
        {
            return false;
        }
    }

    /**
     * Counts the elements enclosing the handed character whose tag is not a
     * known HTML tag and moves the affected nodes.
     *
     * @param start
     *            Index of the selected character element.
     */
    public int countNestedElements(int start)
    {
        return moveNestedElements( start, false );
    }

    int getLastPosition(int start, boolean countOnly)
    {
        return moveNestedElements( start, countOnly );
    }

    /**
     * Counts the elements enclosing the handed character whose tag is not a
     * known HTML tag. Unless countOnly is set, the respective character
     * definitions are swapped via swapSiblingNodes().
     *
     * @param countOnly
     *            Disables modification of current document content
     *
     * @return Nested element count.
     * @param start
     *            Index of the selected character element.
     */
    public int moveNestedElements(int start, boolean countOnly)
    {
        String types = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_";
        int count = 0;
        HtmlElement walkup = (HtmlElement)getCharacter( start ).getMarkup();
        HtmlElement start_node = walkup;
        CharElement start_char = getCharacter( start );
        while( !( walkup instanceof HtmlElement2 ) )
        {
            if( types.indexOf( walkup.getTagName() ) == -1 )
            {
                if( ( ( start_node == walkup ) )
                        && ( start_char instanceof Inspectable )
                        && ( ( (Inspectable)start_char ).isReadOnly() ) )
                {
                    if( ( start_char instanceof ImageElement2 )
                            && ( ( (ImageElement2)start_char ).isIcon() ) )
                        count++;
                }
                else
                    count++;
            }

            walkup = (HtmlElement)walkup.getParent2();
            if( walkup == null )
            {
                break;
            }
        } // End of while

        if( ( !countOnly ) && ( count != 0 ) )
        {
            Vector lefts = new Vector();
            Vector rights = new Vector();
            int md = count;
            int pos = 0;
            int pre = start;
            getCharacter( pre );

            // collect the read-only elements towards the start
            while( md != 0 )
            {
                CharElement act_char = getCharacter( pre );
                if( ( act_char instanceof Inspectable )
                        && ( ( (Inspectable)act_char ).isReadOnly() )
                        && ( ( (Inspectable)act_char ).isEditable() == false )
                        && ( ( start_node.includes( act_char.getMarkup() ) ) ) )
                {
                    lefts.addElement( new Integer( pre ) );
                    md--;
                }
                pre--;
            } // End of while
            pos = start;
            md = count;
            CharElement act_char = getCharacter( pos );

            // collect the matching elements towards the end
            while( md != 0 )
            {
                act_char = getCharacter( pos );
                if( ( act_char instanceof Inspectable )
                        && ( ( (Inspectable)act_char ).isReadOnly() == false )
                        && ( ( (Inspectable)act_char ).isEditable() == false )
                        && ( ( start_node.includes( act_char.getMarkup() ) ) ) )
                {
                    rights.addElement( new Integer( pos ) );
                    md--;
                }
                pos++;
            } // End of while

            this.swapSiblingNodes( start, lefts, rights );
        } // End of if

        return count;
    }

    public void swapSiblingNodes(int start, Vector lefts, Vector rights)
    {
        int border_count = lefts.size();

        // ------------------------------------------------------------------
        // copy the current nesting tree
        // ------------------------------------------------------------------

        // start at the current node and collect all parents together with
        // their clones
        NodeList2 sl_list = new NodeList2();
        NodeList2 sl_list_copy = new NodeList2();

        HtmlElement wnd_node = (HtmlElement)getCharacter( start ).getMarkup();
        while( !( wnd_node instanceof HtmlElement2 ) )
        {
            sl_list.insertElementAt( wnd_node, 0 );
            sl_list_copy.insertElementAt( wnd_node.clone(), 0 );
            wnd_node = (HtmlElement)wnd_node.getParent2();
        } // End of while

        // insert clones of the left elements at the start position
        for( int i = 0; i < border_count; i++ )
        {
            int left_ptr = ( (Integer)lefts.elementAt( i ) ).intValue();
            CharElement tmp_char = getCharacter( left_ptr );
            if( tmp_char instanceof ImageElement2 )
            {
                ImageElement2 al = ( (ImageElement2)tmp_char ).getCounterpart();
                ImageElement2 bl = (ImageElement2)tmp_char.clone();
                characters.insertElement( start, bl );
                al.attach( bl );
                bl.attach( al );
            }
            else
            {
                ToolbarItem al = ( (ToolbarItem)tmp_char ).getCounterpart();
                ToolbarItem bl = (ToolbarItem)tmp_char.clone();
                characters.insertElement( start, bl );
                al.attach( bl );
                bl.attach( al );
            } // End of else
            layout.growAt( start, 1 );
        } // End of for

        // insert clones of the right elements at the start position
        CharElement tmp_char = null;
        int succ_adjust = border_count;

        for( int i = border_count - 1; i >= 0; i-- )
        {
            tmp_char = getCharacter( ( (Integer)rights.elementAt( i ) )
                    .intValue()
                    + succ_adjust );
            int left_ptr = ( (Integer)lefts.elementAt( i ) ).intValue();
            if( tmp_char instanceof ImageElement2 )
            {

                ImageElement2 l = (ImageElement2)getCharacter( left_ptr );
                ImageElement2 newnode = (ImageElement2)tmp_char.clone();

                characters.insertElement( start, newnode );
                l.attach( newnode );
                newnode.attach( l );
            }
            else
            {
                ToolbarItem l = (ToolbarItem)getCharacter( left_ptr );
                ToolbarItem newnode = (ToolbarItem)tmp_char.clone();

                characters.insertElement( start, newnode );
                l.attach( newnode );
                newnode.attach( l );
            } // end of else
            layout.growAt( start, 1 );
            succ_adjust++;

        } // End of for

        // rebuild the cloned nesting tree behind the original one
        HtmlElement n = null;

        n = (HtmlElement)sl_list.firstElement();

        HtmlElement p = (HtmlElement)sl_list_copy.firstElement();

        if( n.nextSibling() != null )
        {
            n.getParent2().insertBefore( (DocumentNode)p, n.nextSibling() );
        }
        else
        {
            n.getParent2().appendChild( (DocumentNode)p );
        }

        p.applyStyleRules( attributes3, attributes2, editor );
        // create all the remaining nodes
        int sl_list_size = sl_list_copy.size();
        for( int i = 1; i <= sl_list_size - 1; i++ )
        {
            n = (HtmlElement)sl_list_copy.elementAt2( i );
            p.appendChild( (DocumentNode)n );
            p = n;
            p.applyStyleRules( attributes3, attributes2, editor );
        } // End of for

        // adjust the nesting of the following characters of the paragraph

        int scan_start = start + border_count;
        int scan_border = spanAt( start ).getEndOffset();

        DocumentNode succ = null;
        CharElement res = null;
        for( int sc = scan_start; sc < scan_border; sc++ )
        {
            res = getCharacter( sc );
            succ = DocumentEditor.adjustListNesting( sl_list, sl_list_copy, res,
                    succ, this );
        } // End of for
    }

    /**
     * Replaces a length slice of text by the given text. If the text is longer
     * than length, the exceeding characters are inserted after the slice; if
     * it is shorter, the rest of the slice is deleted.
     *
     * @param start
     *            Start index of the slice (0 based.)
     * @param length
     *            Length of the slice.
     * @param text
     *            Text replacing the slice.
     * @param key
     *            Passed to new LinkElement instances when inserting additional
     *            characters.
     * @param attribute
     *            Passed to new LinkElement instances when inserting additional
     *            characters.
     * @return Edit record holding all remaining and affected paragraph spans.
     */
    public EditRecord replaceText(int start, int length, String text,
            String key, String attribute)
    {
        EditRecord record = null;
        CharElement current = null;

        editor.getDocumentModel().addEdit( EditFactory.createEdit( 3, 0,
                editor, start, length, text ) );

        int count = ( ( text.length() > length ) ? length : text.length() );
        for( int i = 0; i < count; i++ )
        {
            current = getCharacter( start + i );
            current.setCharacter( text.charAt( i ) );
        } // End of loop; all text inserted

        ListableElement paragraph = layout.paragraphAt( start );
        record = new EditRecord( start, count,
                new ListableElement[]
                { paragraph }, EditRecord.INSERT );
        if( text.length() > length )
        {

            CaretPainter painter = editor.getComponentHost().getCaretPainter();
            if( painter != null )
                painter.stopBlink( true );
            editor.getComponentHost().processEdit( record, true, true, false );
            LinkElement linked = null;
            if( current instanceof LinkElement )
                linked = ( (LinkElement)current );
            paragraph = layout.paragraphAt( start );
            // Insert additional characters after the slice
            for( int i = length; i < text.length(); i++ )
            {
                if( linked != null )
                {
                    // Continue the link
                    current = new LinkElement( text.charAt( i ),
                            linked.getMarkup(), key, attribute, linked, null );
                    linked = (LinkElement)current;
                }
                else
                {
                    // Plain character with the same markup
                    current = new CharElement( text.charAt( i ), current
                            .getMarkup() );
                }
                characters.insertElement( start + i, current );
                layout.growAt( start + i, 1 );
            } // Insert remaining characters after the slice
            record = new EditRecord( start + length, text.length() - length,
                    new ListableElement[]
                    { paragraph }, EditRecord.PLAIN );

        }
        else if( text.length() < length )
        {
            CaretPainter painter = editor.getComponentHost().getCaretPainter();
            if( painter != null )
                painter.stopBlink( true );
            editor.getComponentHost().processEdit( record, true, true, false );
            record = deleteChars( start + count, length - count );
        }

        return record;
    }

    /**
     * Replaces the character at the specified position by the given one.
     * Special elements are deleted first and the character is inserted
     * instead.
     *
     * @param index
     *            Insertion position.
     * @param c
     *            Character to be inserted.
     */
    public EditRecord insertChar(int index, char c, boolean newLine)
    {
        if( !canEdit( index, 1, false, true ) )
            return null;
        CharElement marker = getCharacter( index );
        boolean skip = true;
        EditRecord record = null;
        ListableElement[] splist = null;
        if( !( marker instanceof Inspectable )
                && !( marker instanceof ImageStyleAccess )
                && !( marker instanceof ImageElement3 ) )
        {
            marker = characters.getElement( index );
            marker.setCharacter( c );
            splist = layout.getParagraphs( index, 1 );
            record = new EditRecord( index, 1, splist, EditRecord.INSERT );
        } // End of if
        else
        {
            record = deleteChars( index, 1 );
            editor.getComponentHost().processEdit( record, true, true, false );
            skip = false;
        } // End of else
        if( !skip )
        {
            ListableElement fspan = layout.paragraphAt( index );
            record = insertChar( index, c, fspan );
        }
        return record;
    }

    /**
     * Deletes the specified range of CharElement instances defined by start and
     * length.
     *
     * @param start
     *            Index of first char to be deleted.
     * @param length
     *            Number of chars to delete.
     * @return Update record of the deletion.
     */
    public EditRecord deleteChars(int start, int length)
    {
        return removeRange( start, length, false );
    }

    /**
     * Deletes the specified range of CharElement instances defined by start and
     * length.
     *
     * @param start
     *            Index of first char to be deleted.
     * @param length
     *            Number of chars to delete.
     * @return Update record of the deletion.
     */
    public EditRecord removeRange(int start, int length, boolean force)
    {
        if( length == 0 )
            return null;
        if( hitTester == null )
            hitTester = new ElementEditor( this );
        return hitTester.editRange( start, length, force );
    }

    /**
     * Replaces the link characters and link images of the specified range by
     * new elements whose markup is created by a ListEditor for an 'a' element.
     *
     * @param start
     *            Index of first char.
     * @param length
     *            Number of chars.
     * @return Update record of the range.
     */
    public EditRecord removeLinks(int start, int length)
    {
        HtmlElement markup = new HtmlElement2( "a" );
        DocumentNode link = getCharacter( start ).getMarkup();
        ListEditor listEditor = new ListEditor( this, markup, false );
        listEditor.beginRange( start );
        for( int i = start; i < start + length; i++ )
        {
            if( typeAt( i ) == ElementType.LINK_TEXT )
            {
                CharElement marker = getCharacter( i );
                markup = listEditor.markupFor( i, marker );
                marker = new CharElement( marker.getCharacter(), markup );
                characters.replaceElement( i, marker );
            }
            else if( typeAt( i ) == ElementType.LINK_IMAGE )
            {
                ImageElement3 image = (ImageElement3)getCharacter( i );
                char character = image.getCharacter();
                markup = listEditor.markupFor( i, image );
                ImageElement4 element = new ImageElement4( image.getImage(),
                        markup );
                element.setSourceUrl( image.getSourceUrl() );
                element.setActive( image.isActive2() );
                element.setHoverImage( image.getHoverImage() );
                characters.replaceElement( i, element );
                element.setCharacter( character );
            } // End of if
        }
        listEditor.endRange( start + length );
        if( link.getParent2() != null && !link.hasChildren() && link != getCharacter( start ).getMarkup() )
        {
            link.getParent2().removeChild( link, true ); // the anchor no character stands in any more
        }
        ListableElement[] splist = layout.getParagraphs( start, length );
        return new EditRecord( start, length, splist, EditRecord.INSERT );
    }

    /**
     * Resolves the index within the document's content list of the specified
     * CharElement instance.
     *
     * @param ce
     *            CharElement being queried.
     * @return Index of the given CharElement instance. If the element is not
     *         present in the document index contains -1.
     */
    public int indexOfElement(CharElement ce)
    {
        int index = -1;
        try
        {
            index = characters.indexOfElement( ce );
        }
        catch( Exception e )
        {
        }
        return index;
    }

    /**
     * Returns the value of the CharElement at the given index.
     *
     * @param index
     *            Position within document.
     * @return Value at given position.
     */
    public char charAt(int index)
    {
        char c = 0;
        try
        {
            c = characters.getElement( index ).getCharacter();
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
        }
        return c;
    }

    /**
     * Returns the image value of the CharElement at the given index.
     *
     * @param index
     *            Position within document
     * @return Value at given position
     */
    public Image imageAt(int index)
    {
        ElementType type = typeAt( index );
        if( ( type == ElementType.IMAGE )
                || ( type == ElementType.UNSUPPORTED ) )
        {
            return ( (ImageElement4)characters.getElement( index ) ).getImage();
        }
        else if( type == ElementType.LINK_IMAGE )
            return ( (ImageElement3)characters.getElement( index ) ).getImage();
        else
            return null;
    }

    /**
     * Return the value of the URL at the given position
     *
     * @param pos
     *            Position within document
     * @return URL at position
     */
    public URL urlAt(int pos)
    {
        ElementType type = typeAt( pos );
        if( type == ElementType.IMAGE )
        {
            return ( (ImageElement4)characters.getElement( pos ) ).getSourceUrl();
        }
        else if( type == ElementType.LINK_IMAGE )
            return ( (ImageElement3)characters.getElement( pos ) ).getSourceUrl();
        else
            return null;
    }

    /**
     * Return the value of the IMG 'alt' attribute at the given position
     *
     * @param pos
     *            Position within document
     * @return 'alt' value at position
     */
    public String labelAt(int pos)
    {
        ElementType type = typeAt( pos );
        if( type == ElementType.IMAGE )
        {
            return ( (ImageElement4)characters.getElement( pos ) ).getAlt();
        }
        else if( type == ElementType.LINK_IMAGE )
            return ( (ImageElement3)characters.getElement( pos ) ).getAlt();
        else
            return null;
    }

    /**
     * Returns the type of the CharElement at the given index.
     *
     * @param index
     *            Position within document.
     * @return ElementType for given position.
     */
    public ElementType typeAt(int index)
    {
        return characters.getElement( index ).getType();
    }

    /**
     * Returns the selected text.
     *
     * @param start
     *            Start index of the selection.
     * @param length
     *            Length of the selection.
     * @return Text of the selection.
     */
    public String textBetween(int start, int length)
    {
        char[] buf = new char[length];
        for( int i = 0; i < length; i++ )
        {
            buf[i] = characters.getElement( start + i ).getCharacter();
        }
        return String.valueOf( buf );
    }

    /**
     * Copies the specified text to the given string buffer
     *
     * @param start
     *            the start pos
     * @param length
     *            the length
     * @param text
     *            the string buffer for the copied text
     *
     */
    public void copyText(int start, int length, StringBuffer text)
    {
        copyTextTo( start, length, text, false );
    }

    /**
     * Copies the specified text to the given string buffer. If strip is set,
     * all soft hypen characters are stripped from the returned text
     *
     * @param start
     *            the start pos
     * @param length
     *            the length
     * @param text
     *            the string buffer for the copied text
     * @param strip
     *            the strip
     *
     */
    public void copyTextTo(int start, int length, StringBuffer text,
            boolean strip)
    {
        text.setLength( 0 );
        char[] buf = new char[length];
        for( int i = 0; i < length; i++ )
        {
            if( strip )
            {
                // check for soft hyphens and skip them
                char c = characters.getElement( start + i ).getCharacter();
                if( c != '\u00AD' )
                {
                    text.append( c );
                }
            }
            else
            {
                text.append( characters.getElement( start + i ).getCharacter() );
            }
        }
    }

    /**
     * Returns the document's statistics within a Hashtable
     *
     * @return Statistics information
     */

    public Hashtable getStatistics()
    {
        char c;
        char pre;
        int num_char_nospace = 0, num_char_space = 0, num_words = 0, num_images = 0;
        boolean add_curent = false;
        boolean toright = false;
        int num_paragraphs = 0, num_lines = 0;
        ElementType type;
        Hashtable result = new Hashtable();
        int limit = getItemCount() - 1;
        if( limit <= 0 )
        {
            result.put( "charNoSpaces", new Integer( num_char_nospace ) );
            result.put( "charWithSpaces", new Integer( num_char_space ) );
            result.put( "words", new Integer( num_words ) );
            result.put( "images", new Integer( num_images ) );
            result.put( "paragraphs", new Integer( num_paragraphs ) );
            result.put( "lines", new Integer( num_lines ) );
            return result;
        } // End of if

        for( int i = 0; i < limit; i++ )
        {

            type = typeAt( i );
            if( ( ( type == ElementType.TEXT ) || ( type == ElementType.LINK_TEXT ) ) )
            {
                c = characters.getElement( i ).getCharacter();
                if( i > 0 )
                {
                    if( getCharacter( i - 1 ) instanceof ImageElement2 )
                        pre = 'u';
                    else
                        pre = characters.getElement( i - 1 ).getCharacter();
                } // End of if
                else
                    pre = c;
                if( ( c == ' ' ) || ( c == '\u00A0' ) )
                {
                    num_char_space++;
                } // End of if
                else if( ( c != '\n' ) && ( c != '\r' ) )
                {
                    num_char_space++;
                    num_char_nospace++;
                } // End of if
                // detect the beginning of a word
                if( ( i == 0 ) && ( ( c == ' ' ) || ( c == '\u00A0' ) ) )
                {
                    add_curent = false;
                } // End of if
                else if( ( i > 0 ) && ( pre != ' ' ) && ( pre != '\u00A0' )
                        && ( pre != '\r' ) )
                {
                    if( ( ( pre == '\n' ) && ( c != '\n' )
                            && ( ( c != ' ' ) && ( c != '\u00A0' ) ) )
                            || ( toright) )
                    {
                        add_curent = true;
                        toright = false;
                    } // End of if
                    else
                    {
                        add_curent = false;
                    } // End of else
                } // End of else if
                else
                {
                    // All whitespaces
                    if( ( c == '\n' ) || ( c == ' ' ) || ( c == '\u00A0' )
                            || ( c == '\r' ) )
                    {
                        add_curent = false;

                    } // End of if
                    else
                    {
                        add_curent = true;

                    } // End of else
                } // End of else
                if( add_curent )
                {
                    num_words++;
                } // End of if
            } // End of if
            else if( ( i == 0 ) && ( getCharacter( i ) instanceof ImageElement2 ) )
            {
                toright = true;
            } // End of else if
            if( ( type == ElementType.IMAGE )
                    || ( type == ElementType.LINK_IMAGE ) )
            {
                num_images++;
            } // End of if
        } // End of for

        ListableElement[] allparas = this
                .getSpansInRange( 0, this.getItemCount() );
        num_paragraphs = allparas.length;

        num_lines = editor.getRenderer().getLineCount();
        result.put( "charNoSpaces", new Integer( num_char_nospace ) );
        result.put( "charWithSpaces", new Integer( num_char_space ) );
        result.put( "words", new Integer( num_words ) );
        result.put( "images", new Integer( num_images ) );
        result.put( "paragraphs", new Integer( num_paragraphs ) );
        result.put( "lines", new Integer( num_lines ) );
        return result;
    }

    /**
     * Returns the current text
     *
     * @return Current text contained in the document model
     */
    public String getPlainText()
    {
        StringBuffer s;
        char c;
        int limit = getItemCount() - 1;
        if( limit <= 0 )
        {
            return "";
        } // End of if
        s = new StringBuffer();
        for( int i = 0; i < limit; i++ )
        {
            ElementType type = typeAt( i );
            if( ( type == ElementType.TEXT ) || ( type == ElementType.LINK_TEXT ) )
            {
                c = characters.getElement( i ).getCharacter();
                if( ( c == '\r' ) )
                {
                    if( ( typeAt( i + 1 ) != ElementType.HARD_RULER )
                            && ( ( i == 0 ) || ( typeAt( i - 1 ) != ElementType.HARD_RULER ) ) )
                    {
                        s.append( c );
                    } // End of if
                } // End of if
                else
                {
                    s.append( c );
                } // End of else
            } // End of if
        } // End every character within the buffer
        return new String( TextUtils.toCrLf( s.toString() ) );
    }

    /**
     * Creates a JwDocumentSelection instance which represents the selection of
     * the specified range.
     *
     * @param start
     *            Start position of the text
     * @param length
     *            Length of the text
     * @return Selection containing a clone and information of the specified
     *         range.
     */
    public JwDocumentSelection selectionOf(int start, int length)
    {
        CharElement[] charlist = new CharElement[length];
        char[] chars = new char[length];
        int pos = start;
        CharElement ce;
        for( int i = 0; i < length; i++ )
        {
            ce = (CharElement)characters.getElement( pos++ ).clone();
            charlist[i] = ce;
            chars[i] = ce.getCharacter();
        } // End of for
        ListableElement[] splist = layout.getParagraphs( start, length );
        int offset = 0;
        int nextwidth = 0;
        // Clone all paragraph spans
        ListableElement[] nesulist = new ListableElement[splist.length];
        for( int i = 0; i < splist.length; i++ )
        {
            nextwidth = ( splist[i] ).getEndOffset()
                    - ( splist[i] ).getStartOffset() + offset;
            nextwidth = nextwidth > length ? length : nextwidth;
            nesulist[i] = ParagraphSequence.copyWithRange( splist[i], offset,
                    nextwidth );
            offset = nextwidth;
        } // End of for every paragraph
        JwDocumentSelection selection = null;
        String text = new String( chars );
        Point point = new Point( start, length );
        // with the inline elements around the range: a part of a bold word is copied bold
        selection = new JwDocumentSelection( charlist, nesulist, text,
                extractHtml( true, point, true, false, null, null, null ) );
        return selection;
    }

    /**
     * Returns the Font instance of the character element at the given
     * position.
     *
     * @param index
     *            Position within document.
     *
     * @return Font instance of the CharElement at the given position.
     */
    public Font fontAt(int index)
    {
        return (Font)( domDocument.getFontCache().get(
                characters.getElement( index ).getValue() ) );
    }

    /**
     * Returns the FontMetrics instance of the character element at the given
     * position.
     *
     * @param index
     *            Position within document.
     * @return FontMetrics instance of the CharElement at the given position.
     */
    public FontMetrics fontMetricsAt(int index)
    {
        return (FontMetrics)( domDocument.getFontMetricsCache().get(
                characters.getElement( index ).getValue() ) );
    }

    /**
     * Returns the FontAttributes at the given document's character. If no
     * character is present, meaning an empty document, the default font/style
     * is returned.
     *
     * @param pos
     *            Character position within document
     * @return FontAttributes at given position
     */
    public FontAttributes formatAt(int pos)
    {
        return ( characters.getCount() == 0 ? defaultFormat : (FontAttributes)characters
                .getElement( pos ).getValue() );
    }

    /**
     * Updates the given range if the editor permits it and sets the applying
     * flag.
     *
     * @return The EditRecord instance of the editable range, or null.
     */
    public EditRecord beginEdit(int start, int length)
    {
        if( !editor.getSelectionModel().isEditable() )
            return null;
        EditRecord record = updateRangeWithUndo( start, length );
        applying = true;
        return record;
    }

    /**
     * Records an edit for the given range and text and applies the text to
     * the document.
     *
     * @param pos
     *            Position within document
     * @param length
     *            length of the range
     * @param text
     *            text to apply
     * @return EditRecord for the range
     */
    public EditRecord insertTextAt(int pos, int length, String text)
    {
        editor.getDocumentModel().addEdit( EditFactory.createEdit( 12, 0,
                editor, pos, length, text ) );
        return applyClass( text, pos, length );
    }

    private Vector collectNodes(ListableElement[] splist, int s_to)
    {
        return wrapNodes( splist, s_to, false );
    }
    
    
    private Vector wrapNodes(ListableElement[] es, int ix, boolean ignoreFirst) {
        int adjust = ix;
        int offset = characters.size();
        
        for (int i = 0; i < es.length; i++) {
            if (((HtmlElement) es[i].getMarkup()).isSelfClosing()) continue;
    
            // handle read-only areas
            if (((HtmlElement) es[i].getMarkup()).isReadOnlyArea()) {
                
                editor.getView().refreshLine(ix);
                
                // an empty line is inserted if the area is at an edge
                boolean leading = DocumentEditor.isEdgeParagraph(this, es[i], 1);
                boolean trailing = DocumentEditor.isEdgeParagraph(this, es[i], 2);
                int newix;
                
                // leading edge - insert after the first character
                if (leading && (es[i].getCharCount() > 2)) {
                    newix = es[i].getStartOffset() + 1;
                    characters.insert(newix, new CharElement('\n', es[i].getMarkup()));
                    layout.growAt(newix, 1);
                    
                    if (newix <= adjust) {adjust++;}
                    
                    layout.convertWithFlags(newix + 1, es[i], this, true, false);
                    fixLineBreakAt(newix);
                    editor.getEditRecorder().recordEdit(new EditRecord(newix, 1, 
                            new ListableElement[]{es[i], nextSpan(es[i])}, EditRecord.PLAIN),
                            true, false, false);
                
                // trailing edge - insert before the last characters
                } else if (trailing && (es[i].getCharCount() > 2)) {
                    newix = es[i].getEndOffset() - 2;
                    characters.insert(newix, new CharElement('\n', es[i].getMarkup()));
                    layout.growAt(newix, 1);

                    if (newix <= adjust) {adjust++;}
                    
                    layout.convertWithFlags(newix + 1, es[i], this, true, false);
                    fixLineBreakAt(newix);
                    editor.getEditRecorder().recordEdit(new EditRecord(newix, 1, 
                            new ListableElement[]{es[i], nextSpan(es[i])}, EditRecord.PLAIN),
                            true, false, false);
                    
                // same form tag at both ends - insert after the first character
                } else {
                    CharElement c1 = getCharacter(es[i].getStartOffset());
                    CharElement c2 = getCharacter(es[i].getEndOffset() - 2);

                    if ((c1 instanceof ToolbarItem) && (c2 instanceof ToolbarItem) 
                            && (((ToolbarItem) c1).getParent().equals(c2))) {
                        newix = es[i].getStartOffset() + 1;
                        characters.insert(newix, new CharElement('\n', es[i].getMarkup()));
                        layout.growAt(newix, 1);

                        if (newix <= adjust) {adjust++;}
                        
                        layout.convertWithFlags(newix + 1, es[i], this, true, false);
                        fixLineBreakAt(newix);
                        editor.getEditRecorder().recordEdit(new EditRecord(newix, 1, 
                                new ListableElement[]{es[i], nextSpan(es[i])}, EditRecord.PLAIN),
                                true, false, false);
                    }
                }
                
            // handle block tagged elements
            } else if (((es[i].getBlockType() == 6) || 
                    (es[i].getBlockType() == 8)) && 
                    !com.dallator.eop.editor.css.HtmlElement.isVoidTag(
                        ((HtmlElement) es[i].getMarkup()).getTagName()) && !ignoreFirst) {
                HtmlElement block = (HtmlElement) es[i].getMarkup();
                Vector idx = new Vector();
                HtmlElement p = new HtmlElement2("p");
                if (nextSpan(es[i]) != null) {
                    DocumentNode m = nextSpan(es[i]).getMarkup();
                    if (m != null && m.isDescendantOf(block)) {
                        if (m.getParentNode() ==block) {
                            block.insertBefore(p, m);
                        } else {
                            block.insertBefore(p, 
                                DocumentNode.findChildOf(block, m));
                        }
                    } else {
                        block.appendChild(p);
                    }
                } else {
                    block.appendChild(p);
                }

                // insert paragraph around children in range
                for (int j = es[i].getStartOffset(); j < es[i].getEndOffset(); j++) {
                    CharElement c = getCharacter(j);
                    HtmlElement n = (HtmlElement) c.getMarkup();
                    
                    // horizontal rules stay out of the paragraph
                    if (n instanceof HtmlElement2) {
                        if (!(((HtmlElement) c.getMarkup()).getTagName().equals("hr"))) {
                            c.setMarkup(p);
                        }
                    // add child to be moved
                    } else if (n.isDescendantOf(block) && 
                            !idx.contains(DocumentNode.findChildOf(block, n))) {
                        
                        idx.addElement(DocumentNode.findChildOf(block, n));
                    }
                }
                
                // move the collected children into the paragraph
                for (int k = 0; k < idx.size(); k++) {
                    block.removeChild((DocumentNode) idx.elementAt(k), false);
                    p.appendChild((DocumentNode) idx.elementAt(k));
                }
                
                // update the element
                es[i].setMarkup(p);
                es[i].setBlockType((byte) 15);

                // apply style
                p.applyStyleRules(domDocument.getFontCache(), 
                        domDocument.getFontMetricsCache(), editor);

                // generate an insert edit
                editor.getEditRecorder().recordEdit(new EditRecord(es[i].getStartOffset(), es[i].getCharCount(), 
                        new ListableElement[]{es[i]}, EditRecord.INSERT),
                        true, false, false);
            }
        }
        
        Vector v = new Vector();
        v.addElement(new Integer(characters.size() - offset));
        v.addElement(new Integer(adjust));
        
        return v;
    }
    
    private ToolbarItem findElement(DocumentNode n) {
        ToolbarItem ret = null;

        int startIdx;
        int endIdx;

        if ((n == null) || !((HtmlElement) n).isReadOnlyArea()) {
            return null;
        }

        ListableElement element = 
                (ListableElement) collectNodes(n, 0, getItemCount(), true).firstElement();
        String name = ((HtmlElement) n).getTagName();

        if (element != null) {
            startIdx = element.getStartOffset();
            endIdx = element.getEndOffset();

            for (int i = startIdx; i < endIdx; i++) {
                if (getCharacter(i) instanceof ToolbarItem && 
                        ((ToolbarItem) getCharacter(i)).getName().equals(name)) {
                    ret = (ToolbarItem) getCharacter(i);

                    break;
                }
            }
        }

        return ret;
    }

    private DocumentNode topmostElement(DocumentNode n) {
        DocumentNode ret = n;

        // the root node itself is not checked
        for (DocumentNode node = n; node.getParentNode() != null; node = node.getParentNode()) {
            if (((HtmlElement) node).isReadOnlyArea()) {
                ret = node;
            }
        }

        return ret;
    }

    public ToolbarItem[] getBoundaryElements(ListableElement e1, ListableElement e2) {
        DocumentNode n1 = e1.getMarkup();
        DocumentNode n2 = e2.getMarkup();
        DocumentNode top1;
        DocumentNode top2;
        ToolbarItem[] ret = new ToolbarItem[2];

        top1 = topmostElement(n1);

        if (top1 != null) {
            if (n2.isDescendantOf(top1)) {
                top2 = top1;
            } else {
                top2 = topmostElement(n2);
            }
        } else {
            top2 = topmostElement(n2);
        }

        if ((top1 != null) && ((HtmlElement) top1).isReadOnlyArea()) {
            ToolbarItem item = findElement(top1);

            if (!(item.isReadOnly())) {
                item = item.getParent();
            }

            ret[0] = item;
        }

        if ((top2 != null) && ((HtmlElement) top2).isReadOnlyArea()) {
            ToolbarItem item = findElement(top2);

            if (item.isReadOnly()) {
                item = item.getParent();
            }

            ret[1] = item;
        }

        return ret;
    }

    public Vector collectNodes(DocumentNode node, int start, int end, boolean recurse) {
        ListableElement[] list = getSpansInRange(start, end);
        Vector ret = new Vector();
        DocumentNode n;
        boolean began = false;

        for (int i = 0; i < list.length; i++) {
            // get the markup for comparison
            n = list[i].getMarkup();

            if ((recurse && node.includes(n)) || (n == node)) {
                ret.addElement(list[i]);
                began = true;
            } else if (began && !node.includes(n)) {
                break;
            }
        }

        return ret;
    }
    
    private Point computeBounds(int from, int to, ListableElement e1, ListableElement e2) {
        return computeBoundsExpanded(from, to, e1, e2, false);
    }
    
    private Point computeBoundsExpanded(int from, int to, ListableElement e1, 
            ListableElement e2, boolean force) {
        DocumentNode n1 = e1.getMarkup();
        DocumentNode n2 = e2.getMarkup();
        DocumentNode p1;
        Vector r1;

        ToolbarItem[] selections = getBoundaryElements(e1, e2);
        ToolbarItem start = selections[0];
        ToolbarItem end = selections[1];

        if (start != null) {
            if (!start.isReadOnly()) {
                start = start.getParent();
            }

            int startIdx = spanAt(indexOf(start)).getStartOffset();

            if (startIdx < from) {
                from = startIdx;
            }
        }

        if (end != null) {
            if (end.isReadOnly()) {
                end = end.getParent();
            }

            int endIdx = spanAt(indexOf(end)).getEndOffset();

            if (endIdx > to) {
                to = endIdx;
            }
        }

        if (n1 != n2) {
            DocumentNode cr;

            // node2 within node1
            if (n2.isDescendantOf(n1)) {
                if (!force ||
                        (!((HtmlElement) n1).getTagName().equals("ol") &&
                            !((HtmlElement) n1).getTagName().equals("ul") &&
                            !((HtmlElement) n1).getTagName().equals("body"))) {
                    r1 = collectNodes(n1, 0, getItemCount(), true);

                    if (((ListableElement) r1.firstElement()).getStartOffset() < from) {
                        from = ((ListableElement) r1.firstElement()).getStartOffset();
                    }

                    if (((ListableElement) r1.lastElement()).getEndOffset() > to) {
                        to = ((ListableElement) r1.lastElement()).getEndOffset();
                    }
                }

            // node1 within node2
            } else if (n1.isDescendantOf(n2)) {
                if (!force ||
                        (!((HtmlElement) n2).getTagName().equals("ol") &&
                            !((HtmlElement) n2).getTagName().equals("ul") &&
                            !((HtmlElement) n2).getTagName().equals("body"))) {
                    r1 = collectNodes(n2, 0, getItemCount(), true);

                    if (((ListableElement) r1.firstElement()).getStartOffset() < from) {
                        from = ((ListableElement) r1.firstElement()).getStartOffset();
                    }

                    if (((ListableElement) r1.lastElement()).getEndOffset() > to) {
                        to = ((ListableElement) r1.lastElement()).getEndOffset();
                    }
                }

            // neither contains the other
            } else {
                DocumentNode ans = n1.commonAncestor(n2);

                cr = DocumentNode.findChildOf(ans, n1);

                if (!force ||
                        (!((HtmlElement) ans).getTagName().equals("ol") &&
                            !((HtmlElement) ans).getTagName().equals("ul") &&
                            !((HtmlElement) ans).getTagName().equals("body"))) {
                    r1 = collectNodes(cr, 0, getItemCount(), true);

                    if (((ListableElement) r1.firstElement()).getStartOffset() < from) {
                        from = ((ListableElement) r1.elementAt(0)).getStartOffset();
                    }
                }

                cr = DocumentNode.findChildOf(ans, n2);

                if (!force ||
                        (!((HtmlElement) ans).getTagName().equals("ol") &&
                            !((HtmlElement) ans).getTagName().equals("ul") &&
                            !((HtmlElement) ans).getTagName().equals("body"))) {
                    r1 = collectNodes(cr, 0, getItemCount(), true);

                    if (((ListableElement) r1.lastElement()).getEndOffset() > to) {
                        to = ((ListableElement) r1.lastElement()).getEndOffset();
                    }
                }
            }
        }

        // extend to the enclosing ancestor of node1
        p1 = ((HtmlElement) n1).findAncestorUntil(
                null, ListableElement.LIST_TAGS,
                true, ((HtmlElement) n2).searchUpward("table", null, true, null));

        if (p1 != null) {
            r1 = collectNodes(p1, 0, getItemCount(), true);

            if ((r1.size() > 0) &&
                    (((ListableElement) r1.firstElement()).getStartOffset() < from)) {
                from = ((ListableElement) r1.firstElement()).getStartOffset();
            }
        }

        // do the same for node2
        p1 = ((HtmlElement) n2).findAncestorUntil(
                null, ListableElement.LIST_TAGS,
                true, ((HtmlElement) n2).searchUpward("table", null, true, null));

        if (p1 != null) {
            r1 = collectNodes(p1, 0, getItemCount(), true);

            if ((r1.size() > 0) &&
                    (((ListableElement) r1.lastElement()).getEndOffset() > to)) {
                to = ((ListableElement) r1.lastElement()).getEndOffset();
            }
        }

        Point retval = new Point(from, to);
        Point pt = null;

        try {
            pt = EditFactory.computeBlockRange(from, to, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (pt != null) {
            retval = pt;
        }

        try {
            pt = EditFactory.expandSelection(retval, false, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (pt != null) {
            retval = pt;
        }

        ListableElement[] spans =
                getSpansInRange(retval.x, retval.y - retval.x);

        if (spans.length > 0) {
            if (hasTableAt(spans[0].getStartOffset())) {
                int tmpX = findTable(spans[0].getStartOffset()).getStartIndex();
                tmpX = (tmpX < retval.x) ? tmpX : retval.x;
                retval.x = tmpX;
            }

            if (hasTableAt(spans[spans.length - 1].getStartOffset())) {
                int tmpY = findTable(spans[spans.length - 1].getStartOffset()).getEndIndex();
                tmpY = (tmpY > retval.y) ? tmpY : retval.y;
                retval.y = tmpY;
            }
        }

        return retval;
    }

    public EditRecord applyAlignment(int from, int to, HtmlConstants.TextAlignment alignment, boolean block) {
        // can't edit in a forbidden area
        if (!canEdit(from, to, false)) {
            return null;
        }

        ListableElement[] elements;
        EditRecord replace = null;

        if (to == 0) {
            elements = getSpansInRange(from, 1);
        } else {
            elements = getSpansInRange(from, to);
        }

        if ((elements.length == 1) && (elements[0].getCharCount() == 2) &&
                (getCharacter(elements[0].getStartOffset()) instanceof ToolbarItem)) {
            // no-op on form elements
            replace = new EditRecord(elements[0].getStartOffset(), 1, elements,
                    EditRecord.INSERT);

            return replace;
        }

        // expand selection to cover entire block
        Point bounds =
                computeBounds(elements[0].getStartOffset(),
                    elements[elements.length - 1].getEndOffset(),
                    elements[0], elements[elements.length - 1]);

        int bfrom = bounds.x;
        int bto = bounds.y;
        DocumentEdit edit = null;

        if (block) {
            if (alignment.equals(HtmlConstants.TextAlignment.NONE)) {
                edit = EditFactory.createEdit(11, 4, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.LEFT)) {
                edit = EditFactory.createEdit(11, 1, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.CENTER)) {
                edit = EditFactory.createEdit(11, 2, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.RIGHT)) {
                edit = EditFactory.createEdit(11, 3, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            if (alignment.equals(HtmlConstants.TextAlignment.JUSTIFY)) {
                edit = EditFactory.createEdit(11, 5, editor, bfrom,
                        ((bto - bfrom > (0)) ? (bto - bfrom) :
                                1), null);
            }

            editor.getDocumentModel().addEdit(edit);
        }

        // paragraph template with the new alignment
        ListableElement start = spanAt(from);
        ListableElement cur = ParagraphSequence.createTypedParagraph(
                start.getSpec(), (byte) 15, alignment, 
                start.getY(), start.getColumn(), start.getDepth(), 
                start.getLineIndex(), start.getLength(), 
                start.getStartOffset(), start.getEndOffset());

        Vector v = collectNodes(elements, from);

        boolean added = false;

        // characters were inserted while wrapping
        if (((Integer) v.elementAt(0)).intValue() > 0) {
            added = true;
        }

        to = to + (((Integer) v.elementAt(0)).intValue()) -
             ((((Integer) v.elementAt(1)).intValue()) - from);
        from = ((Integer) v.elementAt(1)).intValue();
        setAlignment(alignment, from, to);

        ListableElement curr = spanAt(from);
        cur.setBlockType(curr.getBlockType());

        if (cur.getBlockType() == 6) {
            cur.setBlockType((byte) 15);
        }

        elements = (to == 0) ? getSpansInRange(from, 1) : getSpansInRange(from, to);
        bounds =
                computeBounds((bfrom < elements[0].getStartOffset()) ?
                    bfrom :
                        elements[0].getStartOffset(),
                    (bto > elements[elements.length - 1].getEndOffset()) ?
                    bto :
                        elements[elements.length - 1].getEndOffset(),
                    elements[0], elements[elements.length - 1]);

        bfrom = bounds.x;
        bto = bounds.y;

        // update the range of the recorded edit
        if (edit != null) {
            ((EditFactory.OutdentEdit) edit).setStart(bfrom);
            ((EditFactory.OutdentEdit) edit).setLength((bto - bfrom > (0)) ?
                (bto - bfrom) : 1);
        }

        extendElementRange(cur, from, to, false, true,
                false, false);

        return (added) ? null
                            : new EditRecord(bfrom,
                (bto - bfrom > (0)) ?
                (bto - bfrom) : 1,
                getSpansInRange(bfrom,
                    (bto - bfrom > (0)) ?
                    (bto - bfrom) : 1),
                EditRecord.INSERT);
    }
    private boolean hasDifferentAttribute(ListableElement a1, ListableElement a2, String attrib) {
        HtmlElement e1 = ((HtmlElement) a1.getMarkup()).findSelfOrAncestor(attrib);
        HtmlElement e2 = ((HtmlElement) a2.getMarkup()).findSelfOrAncestor(attrib);

        if ((e1 == null) && (e2 == null)) {
            return false;
        }

        if ((e1 != null) && (e2 != null) && (e1 == e2)) {
            return false;
        }

        return true;
    }

    


    public EditRecord applyList(int start, int count, HtmlConstants.ListStyleType tag, String type,
                                      boolean atomic) {
        if (!canEdit(start, count, false)) {
            return null;
        }

        boolean zero = (count==0);
        count = (count==0)? 1: count;
        composing = false;
        anchor = 0;
        anchorPosition = 0;
        ParagraphSequence.ListKind typeSpec = null;

        if (tag.equals(HtmlConstants.ListStyleType.NORMAL)) {
            typeSpec = ParagraphSequence.ListKind.NORMAL;
        }	else if (tag.equals(HtmlConstants.ListStyleType.UNORDERED)) {
            typeSpec = ParagraphSequence.ListKind.BULLET;
        }	else if (tag.equals(HtmlConstants.ListStyleType.ORDERED)) {
            if (type != null && type.equalsIgnoreCase("A")) {
                typeSpec = ParagraphSequence.ListKind.ALPHABET;
            } else if (type == null || type.equals("1")
                    || type.equalsIgnoreCase("i")) {
                typeSpec = ParagraphSequence.ListKind.NUMBERED;
            }
        }

        ListableElement p1 = spanAt(start);
        ListableElement p2 = ParagraphSequence.createTypedParagraph(typeSpec, (byte)15, p1.getStyleSpec(), p1.getY(), p1.getColumn(),
                p1.getDepth(), p1.getLineIndex(), p1.getLength(), p1.getStartOffset(),p1.getEndOffset());

        if (tag.equals(HtmlConstants.ListStyleType.NORMAL)) {
            DocumentNode node = ((HtmlElement)p1.getMarkup()).findSelfOrAncestor("li");
            if (node != null) {
                if (node.hasChildren()) {
                    Enumeration<DocumentNode> children = node.getChildren().elements();
                    while (children.hasMoreElements()) {
                        if (children.nextElement() instanceof HtmlElement2) {
                            composing = true;
                            break;
                        }
                    }
                }
            }

            node = ((HtmlElement)spanAt(start + count).getMarkup()).findSelfOrAncestor("li");

            if (node != null) {
                if (node.hasChildren()) {
                    Enumeration<DocumentNode> children = node.getChildren().elements();
                    while (children.hasMoreElements()) {
                        if (children.nextElement() instanceof HtmlElement2) {
                            composing = true;
                            break;
                        }
                    }
                }
            }
        }

	  	if (composing) {

            boolean sourceOnly = false;
            HtmlElement individualSource = ((HtmlElement)p1.getMarkup()).findSelfOrAncestor("li");
            HtmlElement individualTarget = (HtmlElement)spanAt(start + count).getMarkup();

            if (((HtmlElement)spanAt(start).getMarkup()).getTagName().equals("hr")) {
                if (zero) {
                    individualTarget = (HtmlElement)spanAt(start).getMarkup();
                }
            }

            HtmlElement node = individualTarget.findSelfOrAncestor("li");
            if (node != null && individualSource != null) {
                if (node.isDescendantOf(individualSource)) {
                    node = individualSource;
                } else {
                   if (individualSource.isDescendantOf(node)) {
                       individualSource = node;
                   }
                }
            }
			int datamin = p1.getStartOffset();

            ListableElement source = spanAt(datamin);
            
            if (datamin > 0) {
                while (source != null && source.getMarkup().includes(individualSource)) {
                    datamin = source.getStartOffset() -1;
                    if (datamin < 0) {
                        break;
                    }
                    source = spanAt(datamin);
                }
                datamin++;
            }

            int datamax = p1.getStartOffset();

        	if (datamax < getLength()) {

                ListableElement target = spanAt(datamax);
                while (target != null && target.getMarkup().includes(node)) {
                    datamax = target.getEndOffset();
                    if (datamax>getLength()) {
                        break;
                    }
                    target = nextSpan(target);
                }
            }

            ListableElement[] interiorText = getSpansInRange(datamin, datamax - datamin);

        	for (int t = 0 ; t < interiorText.length ; t++) {

                if (hasTableAt(interiorText[t].getStartOffset())) {
                    DocumentNode root = ((HtmlElement)interiorText[t].getMarkup()).searchUpward("table", null, true, null);
                    HtmlElement interiorNode = firstChildElement(interiorText[t].getMarkup());
                    if (root != null && interiorNode != null) {
                        if (root.isDescendantOf(interiorNode)) {
                            sourceOnly = true;
                            break;
                        }
                    }
                }
            }
            
			if (sourceOnly && individualSource != node) {
                Toolkit.getDefaultToolkit().beep();
                return null;
            } else {
                anchor = datamin;
            	anchorPosition = datamax;
            }

            if (start < anchor) {
            	anchor = start;
            }
            if (start + count > anchorPosition) {
            	anchorPosition = start + count;
            }
            
            if (tag.equals(HtmlConstants.ListStyleType.NORMAL)) {
            	if (anchor < start) {
                    start = anchor;
            	}
            	if (anchorPosition > start + count) {
                    count = anchorPosition - anchor;
            	}
            }
        }

        ListableElement[] spans = getSpansInRange(start, count);
        boolean modalCreation = !spans[0].getSpec().equals(ParagraphSequence.ListKind.NORMAL) &&
          !tag.equals(HtmlConstants.ListStyleType.NORMAL) ? true : !spans[spans.length-1].getSpec().equals(ParagraphSequence.ListKind.NORMAL) &&
          !tag.equals(HtmlConstants.ListStyleType.NORMAL) ? true : false;

        if (modalCreation) {
            int young = start;
            HtmlElement  firstItem = firstChildElement(spans[0].getMarkup());
            if (firstItem != null) {
                Vector members = collectNodes(firstItem, 0, getItemCount(), true);
                ListableElement source = (ListableElement)members.firstElement();
                young = source.getEndOffset() - 1;
            }
            if (young < start) {
                start = young;
            }
            int age = start + count;
            HtmlElement  lastItem = firstChildElement(spans[spans.length-1].getMarkup());
            if (lastItem != null) {
                Vector members =  collectNodes(lastItem, 0, getItemCount(), true);
                ListableElement source = (ListableElement)members.lastElement();
                int wrapEdge = source.getCharCount();
                members = collectNodes(lastItem, 0, getItemCount(), true);
                source = (ListableElement)members.lastElement();
                age = source.getEndOffset();
                if (wrapEdge>1) {
                    age--;
                }
            }
            if (age > start + count) {
            	count = age - start;
            }
        }

        spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));

        if (spans.length == 1 && spans[0].getCharCount() == 2) {
            CharElement item = getCharacter(spans[0].getStartOffset()) ;
            if (item instanceof ToolbarItem) {
                return new EditRecord(spans[0].getStartOffset(), 1, spans,EditRecord.INSERT);
            }
        }

        Point datamin = computeBounds(spans[0].getStartOffset(), spans[spans.length-1].getEndOffset(), spans[0], spans[spans.length-1]);
        int startDamage = datamin.x;
        int endDamage = datamin.y;

        if (composing) {
            startDamage = anchor<startDamage?anchor:startDamage;
            endDamage = anchorPosition>endDamage?anchorPosition:endDamage;
        }

        HtmlElement markupTag =  null;

        if (typeSpec.equals(ParagraphSequence.ListKind.BULLET)) {
            markupTag = new HtmlElement2("ul");
        } else if (typeSpec.equals(ParagraphSequence.ListKind.NUMBERED)) {
            markupTag = new HtmlElement2("ol");
        } else  if (typeSpec.equals(ParagraphSequence.ListKind.ALPHABET)) {
            markupTag = new HtmlElement2("ol");
            markupTag.getAttributes().setAttribute("type", "A");
        }

        HtmlElement sibling = (HtmlElement)spans[0].getMarkup().previousSibling();
        if (sibling != null && markupTag != null) {
            markupTag.getAttributes().setAttribute("type", type);
            if (markupTag.includes(sibling)) {
                anchor = ((ListableElement)collectNodes(sibling,0, getItemCount(), true).firstElement()).getStartOffset();
                startDamage = anchor<startDamage?anchor:startDamage;
            }
        }

        sibling = (HtmlElement)spans[spans.length-1].getMarkup().nextSibling();
        if (sibling != null && markupTag != null) {
            markupTag.getAttributes().setAttribute("type", type);
            if (markupTag.includes(sibling)) {
                anchorPosition = ((ListableElement)collectNodes(sibling,0, getItemCount(), true).lastElement()).getEndOffset();
                endDamage = anchorPosition>endDamage?anchorPosition:endDamage;
            }
        }
        
        Vector<Object> stuff = new Vector<Object>();
        stuff.addElement(p2.getSpec());
        stuff.addElement(type);
        TreeNode2 newEdit = null;
        if (atomic) {
            newEdit = EditFactory.createEdit(5,0, editor,startDamage, endDamage - startDamage > 0?endDamage - startDamage:1, stuff);
            editor.getDocumentModel().addEdit(newEdit);
        }

        Vector<Object> result = wrapNodes(spans, start, modalCreation);
        boolean sourceNotSpanned;
        sourceNotSpanned = (((Integer)(result.elementAt(0))).intValue()>0);
        count = count + ((Integer)(result.elementAt(0))).intValue() - (((Integer)(result.elementAt(1))).intValue()-start);
        start = ((Integer)(result.elementAt(1))).intValue();

        spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));
        DocumentNode commonAncestor = null;

        for (int t = 0 ; t < spans.length ; t++) {
            if (tag.equals(HtmlConstants.ListStyleType.NORMAL) && ParagraphSequence.matchesNamedType(spans[t], "list")) {
                DocumentNode node = firstChildElement(spans[t].getMarkup());
                if (commonAncestor == null) {
                    commonAncestor = node;
                } else if (commonAncestor.isDescendantOf(node)) {
                    commonAncestor = node;
                }
            }
        }

        Vector<ListableElement> list = new Vector<ListableElement>();
        for (int t = 0 ; t < spans.length ; t++) {
            list.addElement(spans[t]);
        }

        Vector<ListableElement> deletions = new Vector<ListableElement>();

        if (commonAncestor != null) {
            Enumeration<ListableElement> spanny = list.elements();
            while (spanny.hasMoreElements()) {
                ListableElement span = spanny.nextElement();
                if (span.getMarkup().isDescendantOf(commonAncestor) && 
                    firstChildElement(span.getMarkup()) != commonAncestor) {
                    deletions.addElement(span);
                }
            }
            Enumeration<ListableElement> spans2 = deletions.elements();
            while (spans2.hasMoreElements()) {
                list.remove(spans2.nextElement());
            }
        }

        ListableElement[] xS = new ListableElement[list.size()];
        for (int t = 0 ; t < list.size() ; t++) {
            xS[t] = list.elementAt(t);
        }

        for (int t = 0 ; t < xS.length ; t++) {
            if (!hasTableAt(xS[t].getStartOffset())) {
                ListableElement p3 = xS[t];
                // Group consecutive non-table spans until a block-level attribute differs
                for (; t < xS.length - 1 &&
                        !hasTableAt(xS[t+1].getStartOffset()) &&
                        !((HtmlElement)xS[t].getMarkup()).isReadOnlyArea() &&
                        !((HtmlElement)xS[t+1].getMarkup()).isReadOnlyArea(); t++) {
                    boolean e1 = false;
                    String tags[] = HtmlElement2.blockTags;
                    for (int i = 0 ; i < tags.length ; i++) {
                        if (com.dallator.eop.editor.css.HtmlElement.isKnownTag(tags[i]) &&
                            !HtmlElement2.isTextBlockTag(tags[i]) &&
                            !com.dallator.eop.editor.css.HtmlElement.isVoidTag(tags[i])) {
                            e1 = !e1&&!hasDifferentAttribute(xS[t], xS[t+1], tags[i]) ? false : true;
                        }
                        if (e1) {
                            break;
                        }
                    }

                    if (e1) {
                        break;
                    }
                }

                p1 = xS[t];

                boolean modalWrap = true;
                if (p3.accepts(p1) && p3.getCharCount() <= 2) {
                    if (((HtmlElement)p3.getMarkup()).isReadOnlyArea()) {
                        modalWrap = false;
                    }
                }

                if (modalWrap) {
                    applyListType(p2.getSpec(), p3.getStartOffset(), p1.getEndOffset() - p3.getStartOffset(), false, type);
                }

            } else {
                boolean modalWrap = true;
                if (xS[t].getCharCount() <=2) {
                    if (((HtmlElement)xS[t].getMarkup()).isReadOnlyArea()) {
                        modalWrap = false;
                    }
                }

                
                if (modalWrap) {
                    applyListType(p2.getSpec(), xS[t].getStartOffset(), xS[t].getEndOffset() - xS[t].getStartOffset(), false, type);
                }
            }

            ((HtmlElement)xS[t].getMarkup()).applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
            HtmlElement node = firstChildElement(xS[t].getMarkup());
            if (node != null) {
                DocumentEditor.applyStylesRecursively(node,domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
            }
        }

        for (int t = 0 ; t < deletions.size() ; t++) {
            ListableElement span = deletions.elementAt(t);
            ((HtmlElement)span.getMarkup()).applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
            HtmlElement node = firstChildElement(span.getMarkup());
            if (node != null) {
                DocumentEditor.applyStylesRecursively(node,domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
            }            
        }
        
        DocumentNode node = spanAt(start).getMarkup();
        int p4 = 0;
        while (node != null && null != 
            (node = ((HtmlElement)node).findAncestor("blockquote"))) {
            p4++;
        }

        if (spanAt(start).getStyleSpec().equals(HtmlConstants.TextAlignment.LEFT) || spanAt(start).getStyleSpec().equals(HtmlConstants.TextAlignment.NONE)) {
            if (p4 > 0) {
                p2.setLineIndex(p2.getY() + p4*40);
            }
        }

        if (spanAt(start).getStyleSpec().equals(HtmlConstants.TextAlignment.RIGHT)) {
            p2.setDepth(p2.getDepth()+p4*40);
        }

        spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));
        datamin = computeBounds(
                startDamage < spans[0].getStartOffset() ? startDamage : spans[0].getStartOffset(), 
                endDamage > spans[spans.length-1].getEndOffset() ? endDamage : spans[spans.length-1].getEndOffset(), 
                spans[0], spans[spans.length-1]);
        startDamage = datamin.x;
        endDamage = datamin.y;

        if (newEdit != null) {
            ((EditFactory.ListWrapEdit)newEdit).setStart(startDamage);
            ((EditFactory.ListWrapEdit)newEdit).setLength(endDamage - startDamage > 0?endDamage - startDamage:1);
        }

        if (composing) {
            getElementRangeOpen(p2, anchor, anchorPosition - anchor, false, modalCreation);
        } else {
            getElementRangeOpen(p2, start, count, false, modalCreation);
        }

        composing = false;
        anchor = 0;
        anchorPosition = 0;

        EditRecord updateRange = new EditRecord(startDamage, endDamage - startDamage > 0?endDamage-startDamage:1,(getSpansInRange(startDamage, endDamage - startDamage > 0?endDamage-startDamage:1)),EditRecord.INSERT);

        if (sourceNotSpanned) { 
            return null;
        } else {
            return updateRange;
        }
    }


    public EditRecord setBlockType(int start, int count,  byte alignment, boolean atomic) {
      if (!canEdit(start, count, false)) {
          return null;
          }

      EditRecord result = null;
      ListableElement target = spanAt(start);
      ListableElement p2 = ParagraphSequence.createTypedParagraph(target.getSpec(), (byte)15, target.getStyleSpec(), target.getY(), target.getColumn(), 
                                                                  target.getDepth(), target.getLineIndex(), target.getLength(), 
                                                                  target.getStartOffset(), target.getEndOffset());
      p2.setBlockKind(alignment);
      ListableElement source = spanAt(start);
      boolean sourceNotSpanned=false;

	  if (source.getBlockKind() != alignment) {

          ListableElement[] spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));

            if (spans.length == 1 && spans[0].getCharCount() == 2) {
				CharElement item = getCharacter(spans[0].getStartOffset()) ;
				if (item instanceof ToolbarItem) {
					return new EditRecord(spans[0].getStartOffset(), 1, spans, EditRecord.INSERT);
                }
            }

          Point datamin = computeBounds(spans[0].getStartOffset(), spans[spans.length-1].getEndOffset(), spans[0], spans[spans.length-1]);
          int startDamage = datamin.x;
          int endDamage = datamin.y;
          TreeNode2 newEdit = null;

          if (atomic) {
              newEdit = EditFactory.createEdit(6,0, editor,startDamage, endDamage - startDamage > 0?endDamage - startDamage:1, null);
              editor.getDocumentModel().addEdit(newEdit);
          }

          Vector<Object> borderList = collectNodes(spans, start);
          sourceNotSpanned = (((Integer)(borderList.elementAt(0))).intValue()>0);
          count = count + ((Integer)(borderList.elementAt(0))).intValue() - (((Integer)(borderList.elementAt(1))).intValue()-start);
          start = ((Integer)(borderList.elementAt(1))).intValue();
          setBlockType(alignment, start, count);

          if (!((HtmlElement)source.getMarkup()).isReadOnlyArea()) {
              if (!(source.getCharCount() == 1 && ((HtmlElement)getCharacter(source.getStartOffset()).getMarkup()).getTagName().equals("hr"))) {
                  source.setBlockKind(alignment);
              }
          }

          if (source.getBlockKind() == 6)
			p2.setBlockKind((byte) 6);

          spans = ((count==0) ? getSpansInRange(start, 1) : getSpansInRange(start, count));
          datamin = computeBounds(
                          startDamage < spans[0].getStartOffset() ? startDamage : spans[0].getStartOffset(),
                          endDamage > spans[spans.length-1].getEndOffset() ? endDamage : spans[spans.length-1].getEndOffset(),
                          spans[0], spans[spans.length-1]);

          startDamage = datamin.x;
          endDamage = datamin.y;

          if (newEdit != null) {
              ((EditFactory.IndentEdit)newEdit).setStart(startDamage);
              ((EditFactory.IndentEdit)newEdit).setLength(endDamage - startDamage > 0?endDamage - startDamage:1);
          }

          setElementType(start, count, alignment);

          EditRecord edits = new EditRecord(startDamage, endDamage - startDamage > 0?endDamage - startDamage : 1,(getSpansInRange(startDamage,endDamage - startDamage > 0?endDamage - startDamage:1)), EditRecord.INSERT);
          if (hitTester == null) {
              hitTester = new ElementEditor(this);
          }

          int[] range = new int[]{0,0};
          result = hitTester.mergeAdjacentParagraphs(edits, range);

          if (range[0] != 0) {
              if (newEdit != null) {
                  int end = endDamage - range[0];
                  ((EditFactory.IndentEdit)newEdit).setLength(end - startDamage > 0?end - startDamage:1);
              }
          }

       }

       if (sourceNotSpanned) 
           return null;
       else 
           return result;

    }

    public EditRecord[] indent(int start, int count, boolean atomic) {
        return indentList(start, count, 40, atomic);
    }

    public EditRecord[] outdent(int start, int count, boolean atomic) {
        return indentList(start, count, -40, atomic);
    }


	private EditRecord[] indentList(int start, int length, int dir, boolean addToUndo) {
		ListableElement org = spanAt(start);
		
		ParagraphSequence.ListKind origKind = org.getSpec();
        if (!canEdit(start, length, false)) {
            return new EditRecord[]{null};
        }
        
		ListableElement[] elist = (length == 0) ? getSpansInRange(start, 1)
				: getSpansInRange(start, length);

		for (int i = 0; i < elist.length; i++) {
			DocumentNode p = elist[i].getMarkup();
			boolean isFixedBlockquote = false;
			if (dir < 0) {
                final HtmlElement elem = (HtmlElement) elist[i].getMarkup();
                if (elem.findEnclosing("blockquote") != null
                        && elem.findEnclosing("div") != null
                        && elem.findAncestor("div") != null
                        && elem.findAncestor("div").isInside(
                                (DocumentNode) elem.findAncestor("blockquote"))) {
                    isFixedBlockquote = true;
                    p = elem.findAncestor("div");
				}
			}
            if (elist[i].getBlockType() == 8 || isFixedBlockquote){
                if ( elist[i].getBlockType() == 8 ) {
                    if ( !((HtmlElement)p).getTagName().equals("div")) {
                        p = ((HtmlElement)p).findEnclosing("div");
                    }
                }
				Vector l = collectNodes(p, elist[0].getStart(),
						elist[elist.length - 1].getEnd(), true);
				int b = (l.isEmpty()) ? start : ((ListableElement) l.firstElement())
						.getStart();
				int c = (l.isEmpty()) ? start + length
						: ((ListableElement) l.lastElement()).getEnd();

				if (b < start) {
					start = b;
				}
				if (c > start + length) {
					length = c - b - 1;
				}
			}
		}

        elist = (length == 0) ? getSpansInRange(start, 1) : getSpansInRange(
				start, length);

		if (elist.length == 1
				&& elist[0].getBoundaryType() == 2
                && getCharacter(elist[0].getStart()) instanceof ToolbarItem) {
            return new EditRecord[]{
					new EditRecord(elist[0].getStart(), 1, elist, EditRecord.INSERT)};
		}

        int begin = elist[0].getStart();
        int end = elist[elist.length - 1].getEnd();
		boolean goingOut = dir < 0;
		Point bounds = computeBoundsExpanded(begin, end, elist[0],
				elist[elist.length - 1], goingOut);
		int base = bounds.x;
		int top = bounds.y;

		// range to widen to when outdenting list items
		int startValue = start, endValue = start + length;

        Object firstList = null;
        Object lastList = null;
        boolean inList = false;
        for (int j = 0; j < elist.length; j++) {
            HtmlElement li = ((HtmlElement) elist[j].getMarkup()).findEnclosing("li");
            if (li != null && li.hasChildNodes()) {
                Enumeration c = li.getChildNodes().elements();
                while (c.hasMoreElements()) {
                    HtmlElement p = (HtmlElement) c.nextElement();
                    if (p instanceof HtmlElement2) {
                        HtmlElement elem = (HtmlElement) elist[j].getMarkup();
                        final boolean isQ = (elem.getTagName().equals("blockquote") ||
                                elem.hasAncestor("blockquote")) &&
                                elem.findEnclosing("blockquote").isInside((DocumentNode) li);
                        if ( !isQ ) {
                            // a nested element of the list item outside a quoted block ends the scan
                            inList = true;
                            break;
                        }
                    }
                }

                if (goingOut && inList) {
                    HtmlElement ls = ((HtmlElement) spanAt(start).getMarkup()).findAncestor("li");
                    HtmlElement le = ((HtmlElement) spanAt(start + length).getMarkup()).findAncestor("li");
                    boolean endsmatch = (ls != null && le != null && ls == le);
                    if (endsmatch) {
                        base = start;
                        startValue = start;
                        top = start + length;
                        endValue = start + length;
                    }

                    ListableElement span = previousSpan(elist[j]);

                    // skip through the spans inside the list item
                    while (span != null && span.getMarkup().includes(li)) {
                        span = previousSpan(span);
                    }

                    ListableElement space = (span == null) ? layout.first() : nextSpan(span);
                    if (space != null) {
                        if ( space.getStart() < base ) {
                            base = space.getStart();
                            startValue = space.getStart();
                        }
                    }

                    span = nextSpan(elist[j]);

                    // skip through the spans inside the list item
                    while (span != null && span.getMarkup().includes(li)) {
                        span = nextSpan(span);
                    }
                    space = (span == null) ? layout.last() : previousSpan(span);

                    if (space != null) {
                        if (space.getEnd() > top) {
                            top = space.getEnd();
                            endValue = space.getEnd();

                        }
                    }
                }
            }
        }

		base = Math.min(base, bounds.x);
		top = Math.max(top, bounds.y);

		RangeEdit edit = null;

		if (addToUndo) {
			edit = EditFactory.createEdit(7, 0, this.editor, base,
					(top - base) > 0 ? top - base : 1, null);
            this.editor.getDocumentModel().addEdit(edit);
		}

		// widen the range to the list item bounds found above
		if (goingOut && inList) {
			if (startValue < start) {
				start = startValue;
			}
			if (endValue > start + length) {
				length = endValue - startValue;
			}
		}

		Vector v = wrapNodes(elist, start, true);

		boolean selFlag = ((Integer) v.elementAt(0)).intValue() > 0 ? true
				: false;
		length += ((Integer) v.elementAt(0)).intValue()
				- (((Integer) v.elementAt(1)).intValue() - start);
		start = ((Integer) v.elementAt(1)).intValue();

        getSpansInRange(start, (length == 0) ? 1 : length);

        Object marginStart = null, marginEnd = null;

		if (dir < 0) {
			toggleListBlock(start, length);
		} else {
			selFlag = true;
			indent(start, length);
		}

        elist = getSpansInRange(start, (length == 0) ? 1 : length);

		for (int j = 0; j < elist.length; j++) {
             setListType(elist[j]);
		}

        ListableElement[] current = (length == 0) ? getSpansInRange(start, 1) : getSpansInRange(
				start, length);

		bounds = computeBoundsExpanded(((base < current[0].getStart()) ? base
				: current[0].getStart()), ((top > current[current.length - 1].getEnd()) ? top
				: current[current.length - 1].getEnd()), current[0], current[current.length - 1], goingOut);
		base = bounds.x;
		top = bounds.y;

		if (edit != null) {
			((EditFactory.StyleEdit) edit).setStart(base);
			((EditFactory.StyleEdit) edit).setLength((top - base) > 0 ? top - base : 1);
		}

        EditRecord records[] = new EditRecord[elist.length];

		for (int j = 0; j < elist.length; j++) {
			boolean secondCheck = true;
			if (true == ((HtmlElement) elist[j].getMarkup()).isFixedBlock()) {
                if (DocumentEditor.isLocked(this, elist[j], 0)) {
					secondCheck = false;
				}
			}
			if (secondCheck) {
                ListableElement l = ParagraphSequence.copyWithRange(elist[j], elist[j].getStart(), elist[j]
                        .getEnd());
				if (((elist[j].getStyleSpec().equals(HtmlConstants.TextAlignment.LEFT) || elist[j]
						.getStyleSpec().equals(HtmlConstants.TextAlignment.NONE)) && elist[j]
						.getY()
						+ dir >= 0)
						|| (elist[j].getStyleSpec().equals(HtmlConstants.TextAlignment.RIGHT) && elist[j]
								.getDepth()
								+ dir >= 0)
                        || (ParagraphSequence.matchesNamedType(elist[j], "list") && elist[j].getY()
								+ dir >= 0)) {
					
                    if (elist[j].getSpec() == ParagraphSequence.ListKind.NORMAL) {
						l.setLineIndex(elist[j].getY() + dir);
						l.setDepth(elist[j].getDepth() + dir);
					} else {
						l.setLineIndex(elist[j].getY() + dir);
						
                        if (!ParagraphSequence.matchesNamedType(elist[j],
                                "list") && ((elist[j].getStyleSpec()
								.equals(HtmlConstants.TextAlignment.RIGHT)))) {
							l.setDepth(elist[j].getDepth() + dir);
						}
						if (null == ((HtmlElement) elist[j].getMarkup()).findAncestorMatching(
								null, ListableElement.LIST_TAGS, false, 
								null)) {
                            if (!l.getSpec().equals(ParagraphSequence.ListKind.SPECIAL)) {
                                l.setSpec(ParagraphSequence.ListKind.NORMAL);
                            }
							l.setX(editor.getZoomLevel());
						}
					}
					
					if (null == ((HtmlElement) elist[j].getMarkup()).findEnclosing("li")) {
						l.setX(editor.getZoomLevel());
					}

                    records[j] = getElementRangeMerged(l, elist[j].getStart(), elist[j]
                            .getEnd()
                            - elist[j].getStart(), true);
				}
			}
		}
        if (!origKind.equals(spanAt(start).getSpec())) {
            applying = true;
        }
		if (selFlag) {
			return (null);
		}

		return records;
	}

    public final HtmlElement firstChildElement(DocumentNode r) {
        return ((HtmlElement) r).findAncestorMatching(null, ListableElement.LIST_TAGS, false, null);
    }

    public void setListType(ListableElement elist) {
        HtmlElement firstListElement = ((HtmlElement) elist.getMarkup())
                .findAncestorMatching(null, ListableElement.BLOCK_TAGS, true, this.domDocument
                        .getBody());

        if (firstListElement == null) {
            if (ParagraphSequence.matchesNamedType(elist, "list")) {
                elist.setSpec(ParagraphSequence.ListKind.NORMAL);
            }
            return;
        }

        if (firstListElement.getTagName().equals("ul")) {
            elist.setSpec(ParagraphSequence.ListKind.BULLET);
        } else if (firstListElement.getTagName().equals("ol")) {
            if (firstListElement.getAttributes().getAttribute("type") == null) {
                elist.setSpec(ParagraphSequence.ListKind.NUMBERED);
            } else {
                if (firstListElement.getAttributes().getAttribute("type").equals("a")) {
                    elist.setSpec(ParagraphSequence.ListKind.ALPHABET);
                } else {
                    elist.setSpec(ParagraphSequence.ListKind.NUMBERED);
                }
            }
        } else {
            if (ParagraphSequence.matchesNamedType(elist, "list")) {
                elist.setSpec(ParagraphSequence.ListKind.NORMAL);
            }
        }
    }

  /**
   * Makes the paragraphs of the given range list items of the given kind, gives
   * the lists they already belong to the new kind, or, for
   * {@code ListKind.NORMAL}, takes them out of their lists.
   */
  public void applyListType(ParagraphSequence.ListKind listKind,
      int selectionStart, int selectionLength, boolean indent, String current) {
    if (selectionLength == 0)
      selectionLength = 1;
    ListableElement[] spans = layout.getParagraphs(selectionStart, selectionLength);
    String HEADS = "_h1_h2_h3_h4_h5_h6_p_span_pre_";
    HtmlElement heading = (HtmlElement) spans[0].getMarkup();
    HtmlElement newList = null;

    // outermost blockquotes below the first paragraph's own blockquote
    Vector ancestors = new Vector();
    HtmlElement root = heading.findAncestor("blockquote");
    for (int i = 1; i < spans.length; i++) {
      HtmlElement oldAncestor = ((HtmlElement) spans[i].getMarkup())
          .findSelfOrAncestor("blockquote");
      if (null != oldAncestor) {
        HtmlElement parentBlockQuote = oldAncestor;
        if (oldAncestor == root)
          parentBlockQuote = null;
        while ((parentBlockQuote != null)
            && parentBlockQuote.parent() != root
            && (null != parentBlockQuote.findAncestor("blockquote")))
          parentBlockQuote = parentBlockQuote.findAncestor("blockquote");
        if ((parentBlockQuote != null)
            && !ancestors.contains(parentBlockQuote)) {
          ancestors.addElement(parentBlockQuote);
        }
      }
    }
    if (!listKind.equals(ParagraphSequence.ListKind.NORMAL)) {

      if (listKind.equals(ParagraphSequence.ListKind.BULLET))
        newList = new HtmlElement2("ul");
      else if (listKind.equals(ParagraphSequence.ListKind.NUMBERED))
        newList = new HtmlElement2("ol");
      else if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)) {
        newList = new HtmlElement2("ol");
        newList.getAttributes().setAttribute("type", "A");
      }

      newList.getAttributes().setAttribute("type", current);
      if (!spans[0].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
          && !indent) {
        // the paragraphs already are list items: give their lists the new kind
        boolean hasPlainParagraph = false;
        Vector replacedLists = new Vector();
        for (int i = 0; i < spans.length; i++) {
          if (spans[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)) {
            hasPlainParagraph = true;
            break;
          }
          DocumentNode replacement = (DocumentNode) newList.clone();
          heading = (HtmlElement) spans[i].getMarkup();
          DocumentNode oldList = enclosingList(heading);
          ListableElement first;
          for (first = spans[i]; previousSpan(first) != null
              && previousSpan(first).getMarkup().includes(oldList); first = previousSpan(first)) {
          }
          int start = first.getStartOffset();
          ListableElement last;
          for (last = spans[i]; nextSpan(last) != null
              && nextSpan(last).getMarkup().includes(oldList); last = nextSpan(last)) {
          }
          int end = last.getEndOffset();
          for (int k = start; k < end; k++) {
            if (getCharacter(k).getMarkup() == oldList) {
              getCharacter(k).setMarkup(replacement);
            }
            if (spanAt(k).getMarkup() == oldList) {
              spanAt(k).setMarkup(replacement);
            }
          }
          oldList.parent().exchangeChild(replacement, oldList);
          replacedLists.addElement(replacement);
          if (replacement.parent() != null) {
            DocumentEditor.applyStylesRecursively((HtmlElement) replacement.parent(),
                domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
          }
        }
        if (!hasPlainParagraph)
          return;
        newList = ((HtmlElement) spans[0].getMarkup()).findAncestor("ul");
        if (newList == null)
          newList = ((HtmlElement) spans[0].getMarkup()).findAncestor("ol");
      } else if (HEADS.indexOf("_" + heading.getTagName() + "_") == -1 && !indent) {
        HtmlElement df = findMatchingElement(heading, spans[0]);
        if (df != null) {
          if (!(newList.isDescendantOf(heading))) {
            if ((df != null) && (df.getNextSibling() != null)
                && (!df.getNextSibling().equals(heading))) {
              heading.insertBefore(newList, df.getNextSibling());
            } else {
              heading.appendChild(newList);
            }
          }
        } else if (heading.getTagName().equals("hr")) {
          heading.parent().insertBefore(newList, heading);
        } else {
          if (!(newList.isDescendantOf(heading)))
            heading.insertBefore(newList, heading.firstChild());
        }
      } else if ((spans[0].getBlockKind() == 6)
          && !(heading.getTagName().equals("hr"))) {
        HtmlElement li = heading.findSelfOrAncestor("li");
        if (indent) {
          li.previousSibling().appendChild(newList);
        } else {
          li.parent().insertBefore(newList, li);
        }
      } else {
        DocumentNode reposition = enclosingList(heading);
        if ((reposition != null)
            && !hasTableAt(spans[0].getStartOffset())
            || indent) {
          HtmlElement match = findMatchingElement((HtmlElement) reposition, spans[0]);
          Object returnObj = null;
          DocumentNode firstMoved;
          if (match != null) {
            firstMoved = match.getNextSibling();
            if (indent)
              heading.findSelfOrAncestor("li").previousSibling().appendChild(
                  newList);
            else
              reposition.insertBefore(newList, match.getNextSibling());
          } else {
            firstMoved = reposition.firstChild();
            if (indent)
              heading.findSelfOrAncestor("li").previousSibling().appendChild(
                  newList);
            else
              reposition.insertBefore(newList, reposition.firstChild());
          }

          if (firstMoved != null) {
            newList.appendChild(reposition.removeChild(firstMoved, false));
          }
          if (indent) {
            if ((spans[0].getStartOffset() > 0)
                && (spans[0].getSpec().equals(
                    ParagraphSequence.ListKind.ALPHABET) || spans[0].getSpec()
                    .equals(ParagraphSequence.ListKind.NUMBERED)))
              DocumentEditor.splitNodeAtTag(spans[0].getStartOffset(), -1, this,
                  false, "ol");

            if (spans[0].getSpec().equals(
                ParagraphSequence.ListKind.BULLET))
              DocumentEditor.splitNodeAtTag(spans[0].getStartOffset(), -1, this,
                  false, "ul");

            if (spans[0]
                .getEndOffset() < getLength()) {
              if ((spans[0].getSpec().equals(
                  ParagraphSequence.ListKind.ALPHABET) || spans[0].getSpec()
                  .equals(ParagraphSequence.ListKind.NUMBERED)))
                DocumentEditor.splitNodeAtTag(spans[0].getStartOffset(), -1, this,
                    false, "ol");

              if (spans[0].getSpec().equals(
                  ParagraphSequence.ListKind.BULLET))
                DocumentEditor.splitNodeAtTag(spans[0].getStartOffset(), -1, this,
                    false, "ul");
            }

            DocumentEditor.applyStylesRecursively(newList, domDocument.getFontCache(),
                domDocument.getFontMetricsCache(), editor);
            return;
          }
        } else {
          heading.parent().insertBefore(newList, heading);
        }
      }

      for (int i = 0; i < spans.length; i++) {
        heading = (HtmlElement) spans[i].getMarkup();
        if (spans[i].getBlockKind() != 6
            && spans[i].getBlockKind() != 8) {
          if (spans[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
              || indent) {
            if (0 == (heading.getAttributes().toString().trim()
                .length()) && heading.getTagName().equals("p")) {
              heading.setTagName("li");

              spans[i].setBlockKind((byte) 6);
              newList.appendChild(heading.parent()
                  .removeChild(heading, false));
            } else {

              HtmlElement wrapper = new HtmlElement2("li");
              newList.appendChild(wrapper);
              wrapper.appendChild(heading.parent().removeChild(heading, false));
            }
          }
        } else {
          boolean doNotConvert = false;
          HtmlElement parentTable = heading.findAncestor("table");
          if (null != parentTable) {
            if ((null != parentTable.searchUpward(null, ListableElement.LIST_TAGS, false,
                null))
                && !indent)
              doNotConvert = true;
            else
              doNotConvert = false;
          }

          if (!doNotConvert
              && (null != heading.findSelfOrAncestor("li") || null != heading
                  .searchUpward(null, ListableElement.LIST_TAGS, false,
                      null))) {
            DocumentNode li = heading.findSelfOrAncestor("li");
            DocumentNode toRemove = li.parent();
            newList.appendChild(li.parent().removeChild(li, false));
            if (!toRemove.hasChildren()) {
              toRemove.parent().removeChild(toRemove, false);
            }
          } else {
            DocumentNode wrapper = new HtmlElement2("li");

            Vector toSplit = new Vector();
            for (int p = spans[i]
                .getStartOffset(); p < spans[i].getEndOffset(); p++) {
              CharElement c = getCharacter(p);
              HtmlElement ce = ((HtmlElement) c
                  .getMarkup());
              if (ce instanceof HtmlElement2
                  && !ce.getTagName().equals("hr")) {
                c.setMarkup(wrapper);
              } else if (ce.isDescendantOf(heading)) {
                if (!toSplit.contains(DocumentNode.findChildOf(heading,
                    ce))) {
                  toSplit.addElement(DocumentNode.findChildOf(heading, ce));
                }
              }
            }
            for (int r = 0; r < toSplit.size(); r++) {
              heading.removeChild((DocumentNode) toSplit.elementAt(r), false);
              wrapper.appendChild((DocumentNode) toSplit.elementAt(r));
            }
            if (((HtmlElement) spans[i].getMarkup()).getTagName()
                .equals("hr")) {
              wrapper.appendChild(spans[i].getMarkup().parent()
                  .removeChild(spans[i].getMarkup(), false));
            } else {
              spans[i].setMarkup(wrapper);
            }
            spans[i].setBlockKind((byte) 6);
            newList.appendChild(wrapper);
          }
        }
        if (indent) {

          if (spans[i].getStartOffset() > 0) {
            if (spans[i].getSpec().equals(ParagraphSequence.ListKind.ALPHABET) || spans[i]
                .getSpec().equals(ParagraphSequence.ListKind.NUMBERED)) {
              DocumentEditor.splitNodeAtTag(spans[i].getStartOffset(), -1, this,
                  false, "ol");
            }

            if (spans[i].getSpec()
                .equals(ParagraphSequence.ListKind.BULLET)) {
              DocumentEditor.splitNodeAtTag(spans[i].getStartOffset(), -1, this,
                  false, "ul");
            }
          }

          if (spans[i].getEndOffset() < getLength()) {
            if ((spans[i].getSpec().equals(ParagraphSequence.ListKind.ALPHABET) || spans[i]
                .getSpec().equals(ParagraphSequence.ListKind.NUMBERED))) {
              DocumentEditor.splitNodeAtTag(spanAt(spans[i].getEndOffset() + 1)
                  .getStartOffset(), -1, this, false, "ol");
            }

            if (spans[i].getSpec().equals(ParagraphSequence.ListKind.BULLET)) {
              DocumentEditor.splitNodeAtTag(spanAt(spans[i].getEndOffset() + 1)
                  .getStartOffset(), -1, this, false, "ul");
            }
          }
        }
      }

      if (spans[0].getStartOffset() > 0) {
        if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)
            || listKind.equals(ParagraphSequence.ListKind.NUMBERED))
          DocumentEditor.splitNodeAtTag(spans[0].getStartOffset(), -1, this, false,
              "ol");

        if (listKind.equals(ParagraphSequence.ListKind.BULLET))
          DocumentEditor.splitNodeAtTag(spans[0].getStartOffset(), -1, this, false,
              "ul");
      }

      if (spans[spans.length - 1].getEndOffset() < getLength()) {
        if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)
            || listKind.equals(ParagraphSequence.ListKind.NUMBERED))
          DocumentEditor.splitNodeAtTag(spanAt(spans[spans.length - 1]
              .getEndOffset() + 1).getStartOffset(), -1, this, false, "ol");

        if (listKind.equals(ParagraphSequence.ListKind.BULLET))
          DocumentEditor.splitNodeAtTag(spanAt(spans[spans.length - 1]
              .getEndOffset() + 1).getStartOffset(), -1, this, false, "ul");
      }

      HtmlElement addOL = null;
      if (listKind.equals(ParagraphSequence.ListKind.ALPHABET)
          || listKind.equals(ParagraphSequence.ListKind.NUMBERED)) {
        addOL = heading.findAncestor("ol");
      }
      if (listKind.equals(ParagraphSequence.ListKind.BULLET)) {
        addOL = heading.findAncestor("ul");
      }

      if (addOL != null) {
        DocumentEditor.applyStylesRecursively(addOL, domDocument.getFontCache(),
            domDocument.getFontMetricsCache(), editor);
      } else {
        DocumentEditor.applyStylesRecursively(newList, domDocument.getFontCache(),
            domDocument.getFontMetricsCache(), editor);
      }
      if (heading != null) {
        DocumentEditor.applyStylesRecursively(heading,
            domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
      }

    } else {
      HtmlElement firstParentLI = null;
      Object listPara = null;
      for (int i = 0; i < spans.length; i++) {
        HtmlElement p = (HtmlElement) spans[i].getMarkup();
        HtmlElement li = p.searchUpward("li", null, true, p
            .searchUpward("table", null, true, null));
        if (li != null) {
          if (firstParentLI == null) {
            firstParentLI = li;
          } else if (firstParentLI.isDescendantOf(li)) {
            firstParentLI = li;
          }
        }
      }

      for (int j = spans.length - 1; j >= 0; j--) {
        HtmlElement p = (HtmlElement) spans[j].getMarkup();

        if (firstParentLI != p.searchUpward("li", null, true,
            p.searchUpward("table", null, true, null))) {

          setListType(spans[j]);

          DocumentEditor.applyStylesRecursively((HtmlElement) spans[j].getMarkup(),
              domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
        } else if (ParagraphSequence.matchesNamedType(spans[j], "list")) {

          if (ParagraphSequence.matchesNamedType(spans[j], "list")
              && p.findSelfOrAncestor("li") != null) {
            HtmlElement reposition = enclosingList(p);
            HtmlElement item = p.findSelfOrAncestor("li");
            if (item.parent() != reposition)
              item = (HtmlElement) DocumentNode.findChildOf(reposition, item);

            DocumentNode punchUp = reposition.parent();
            HtmlElement parent2 = (HtmlElement) reposition.parent();
            boolean isTopLevel = false;
            while (parent2 != null) {
              if (parent2.getTagName().equals("ol")
                  || parent2.getTagName().equals("ul"))
                break;
              else if (!parent2.getTagName().equals("li")) {
                isTopLevel = true;
                break;
              }

              parent2 = (HtmlElement) parent2.parent();

            }

            if (isTopLevel)
              punchUp = parent2;

            DocumentNode reposition2 = DocumentNode.findChildOf(punchUp,
                reposition);

            if (!isTopLevel) {
              Vector v = collectNodes(punchUp, 0,
                  getItemCount(), false);
              int count = 0;
              for (int con = 0; con < v.size(); con++) {
                if (((ListableElement) v.elementAt(con)).getMarkup() == punchUp) {
                  count++;
                }
              }
              if (count < 2 && isTopLevel == false
                  && (enclosingList(reposition) != null)) {
                punchUp = enclosingList(reposition);
              }
              reposition2 = DocumentNode.findChildOf(punchUp, reposition);
              if (item == reposition.firstChild()) {
                reposition2 = reposition2.getNextSibling();
              }
            }

            // the rest of an outer list item that follows the nested list
            HtmlElement2 matchingElement = null;
            boolean followsInSameItem = false;
            ListableElement adjacent;
            for (adjacent = nextSpan(spans[j]); adjacent != null
                && adjacent.getMarkup().isDescendantOf(reposition); adjacent = nextSpan(adjacent)) {
            }
            if (adjacent != null && ((HtmlElement2) adjacent.getMarkup()).getTagName().equals("li")
                && reposition.searchUpward("li", null, true, p.searchUpward("table", null, true, null))
                == ((HtmlElement) adjacent.getMarkup()).searchUpward("li", null, true,
                    p.searchUpward("table", null, true, null))) {
              followsInSameItem = true;
            }
            if (followsInSameItem || reposition.getNextSibling() != null
                && ((HtmlElement) reposition.parent()).getTagName().equals("li")) {
              matchingElement = new HtmlElement2("li");
              for (DocumentNode sibling = reposition.getNextSibling(); sibling != null;
                  sibling = sibling.getNextSibling()) {
                matchingElement.appendChild(sibling.parent().removeChild(sibling, false));
              }
              if (adjacent != null && followsInSameItem) {
                for (int k = adjacent.getStartOffset(); k < adjacent.getEndOffset(); k++) {
                  CharElement c = getCharacter(k);
                  if ((HtmlElement) c.getMarkup() == adjacent.getMarkup()) {
                    c.setMarkup(matchingElement);
                  }
                }
                adjacent.setMarkup(matchingElement);
              }
            }

            if (item == reposition.firstChild()) {
              if (!isTopLevel && item.getNextSibling() != null) {
                item.appendChild(item.parent().parent()
                    .removeChild(item.parent(), false));
              }
              if (item.parent() != null)
                item.parent().removeChild(item, false);
              punchUp.insertBefore(item, reposition2);

            } else if (item == reposition.lastChild()) {
              if (item.parent() != null)
                item.parent().removeChild(item, false);

              if (reposition2 == punchUp.lastChild())
                punchUp.appendChild(item);
              else {
                punchUp.insertBefore(item, reposition2.getNextSibling());
              }
            } else if (item.parent().equals(reposition)) {
              HtmlElement2 splitList = new HtmlElement2(reposition
                  .getTagName());
              splitList.getAttributes().replaceAttributes(reposition.getAttributes().getTable());
              for (DocumentNode it = item.getNextSibling(); it != null
                  && it.parent() == reposition;) {
                DocumentNode remember = it.getNextSibling();
                reposition.removeChild(it, false);
                splitList.appendChild(it);
                it = remember;
              }

              if (!isTopLevel) {
                item.appendChild(splitList);
                if (reposition == punchUp.lastChild())
                  punchUp.appendChild(reposition.removeChild(item, false));
                else
                  punchUp.insertBefore(reposition.removeChild(item, false),
                      reposition2.getNextSibling());

              } else {
                if (reposition == punchUp.lastChild())
                  punchUp.appendChild(splitList);
                else
                  punchUp.insertBefore(splitList,
                      reposition2.getNextSibling());
                punchUp.insertBefore(reposition.removeChild(item, false),
                    splitList);

              }
              DocumentEditor.applyStylesRecursively(splitList, domDocument.getFontCache(),
                  domDocument.getFontMetricsCache(), editor);
            }

            if (matchingElement != null) {

              punchUp.insertBefore(matchingElement, item.getNextSibling());
              DocumentEditor.applyStylesRecursively(matchingElement, domDocument
                  .getFontCache(), domDocument.getFontMetricsCache(), editor);

            }

            boolean nested = false;
            boolean alreadyEmbedded = false;
            if ((item.hasAncestorTag("ol") || item.hasAncestorTag("ul"))
                && item.hasAncestorTag("table")) {
              HtmlElement scan = enclosingList(item);
              if (item.findAncestor("table").isDescendantOf(scan)) {
                nested = true;
              }
            }

            if ((nested == true)
                || ((!((HtmlElement) punchUp).getTagName().equals("ol")) && !((HtmlElement) punchUp)
                    .getTagName().equals("ul"))) {
              DocumentNode itemToDissolve = p.findSelfOrAncestor("li");
              if (itemToDissolve.hasChildren()) {
                Enumeration e = itemToDissolve.getChildren().elements();
                while (e.hasMoreElements()) {
                  if ((DocumentNode) e.nextElement() instanceof HtmlElement2)
                    alreadyEmbedded = true;
                }
              }
              if (!p.getTagName().equals("li") && alreadyEmbedded == false) {
                item.parent().replaceChild(
                    item.removeChild(p, false), item, false);
              } else {
                if (alreadyEmbedded == false) {
                  p.setTagName("p");
                  if (isTopLevel == false)
                    spans[j].setSpec(ParagraphSequence.ListKind.NORMAL);
                  spans[j].setBlockKind((byte) 15);
                } else {
                  HtmlElement li = p.findSelfOrAncestor("li");
                  Vector paragraphsToConvert = collectNodes(li, 0, getItemCount(), true);
                  int start = ((ListableElement) paragraphsToConvert.firstElement()).getStartOffset();
                  int end = ((ListableElement) paragraphsToConvert.lastElement()).getEndOffset();
                  DocumentNode markupToUse = li.parent();
                  boolean useTempMarkup = false;
                  if (previousSpan(spans[j]) != null
                      && previousSpan(spans[j]).getBlockKind() == 6
                      && li.isDescendantOf(previousSpan(spans[j]).getMarkup())) {
                    useTempMarkup = true;
                    markupToUse = new HtmlElement2("p");
                    li.parent().insertBefore(markupToUse, li);
                  }

                  for (int k = start; k < end; k++) {
                    CharElement c = getCharacter(k);
                    ListableElement p2 = spanAt(k);
                    if (((HtmlElement) c.getMarkup()) == li) {
                      c.setMarkup(markupToUse);
                      p2.setMarkup(markupToUse);
                    }
                  }
                  Enumeration e = null;
                  if (li.hasChildren()) {
                    e = li.getChildren().elements();
                  }
                  while (e != null && li.hasChildren()) {
                    DocumentNode o = (DocumentNode) e.nextElement();

                    if (useTempMarkup) {
                      if (o instanceof HtmlElement2) {
                        li.parent().insertBefore(li.removeChild(o, false),
                            li);
                        continue;
                      }
                      markupToUse.insertBefore(li.removeChild(o, false), li);
                      continue;
                    }

                    markupToUse.insertBefore(li.removeChild(o, false), li);

                  }
                  li.parent().removeChild(li, false);

                }
              }
            }

            setListType(spans[j]);

            ListableElement start = spans[j];
            while (previousSpan(start) != null
                && previousSpan(start).getMarkup().includes(reposition)) {
              start = previousSpan(start);
            }
            int startIdxz = start.getStartOffset();
            ListableElement end = spans[j];
            while (nextSpan(end) != null
                && nextSpan(end).getMarkup().includes(reposition)) {
              end = nextSpan(end);
            }
            int endIdxz = end.getEndOffset();
            boolean stillReferenced = false;
            DocumentNode ozz = (previousSpan(spans[j]) == null ? spans[j]
                .getMarkup() : previousSpan(spans[j]).getMarkup());
            DocumentNode ozz2 = (nextSpan(spans[j]) == null ? null
                : nextSpan(spans[j]).getMarkup());
            for (int k = startIdxz; k < endIdxz; k++) {
              if (getCharacter(k).getMarkup() == reposition)
                stillReferenced = true;
            }

            if (!reposition.hasChildren() && stillReferenced == false)
              ozz.runAdoptionAgency(reposition, ozz2, spans);
          }

          DocumentEditor.applyStylesRecursively((HtmlElement) spans[j].getMarkup(),
              domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
        }
      }
    }
    for (int a = 0; a < ancestors.size(); a++) {
      if ((spans[spans.length - 1]
          .getEndOffset() < (getLength() - 1))) {
        if (!getCharacter(
            spans[spans.length - 1].getEndOffset() + 1)
            .getMarkup().isDescendantOf(
                (DocumentNode) ancestors.elementAt(a)))
          ((DocumentNode) ancestors.elementAt(a)).parent()
              .removeChild((DocumentNode) ancestors.elementAt(a), false);
      } else
        ((DocumentNode) ancestors.elementAt(a)).parent()
            .removeChild((DocumentNode) ancestors.elementAt(a), false);

    }
  }

  /**
   * Returns the nearest list (ul or ol) enclosing the element, or null.
   */
  private HtmlElement enclosingList(HtmlElement element) {
    return element.searchAncestor(null, new String[]{"ul", "ol"}, false, null);
  }

	// ==========================================================================
	//
	// STYLE CHANGING
	//
	// ==========================================================================

	/**
	 * Sets the alignment of all paragraphs overlapping with the specified
	 * range of the document. An alignment without an HTML value removes the
	 * alignment.
	 */
	public void setAlignment(TextAlignment alignment, int width, int length) {
		String style = null;
		if (alignment.equals(TextAlignment.LEFT))
			style = "left";
		else if (alignment.equals(TextAlignment.CENTER))
			style = "center";
		else if (alignment.equals(TextAlignment.RIGHT))
			style = "right";
		else if (alignment.equals(TextAlignment.JUSTIFY))
			style = "justify";

		if (length == 0) length = 1;
		ListableElement[] paragraphs = layout.getParagraphs(width, length);
		DocumentNode para = null;
		String pSet = "_h1_h2_h3_h4_h5_h6_p_span_div_td_";
		for (int i = 0; i < paragraphs.length; i++) {
			HtmlElement2 el = (HtmlElement2) paragraphs[i].getMarkup();
			if (!paragraphs[i].getStyleSpec().equals(TextAlignment.NONE) && style == null) {
				while (el != null && el.getAttributes().getAttribute("align") == null)
					el = (HtmlElement2) el.getParent2();
				if (el == null)
					el = (HtmlElement2) paragraphs[i].getMarkup();
			}
			if (pSet.indexOf("_" + el.getTagName() + "_") != -1) {
				boolean nextInContainer = false;
				boolean prevInContainer = false;
				ListableElement next = previousSpan(paragraphs[i]);
				ListableElement prev = nextSpan(paragraphs[i]);
				if (next != null
					&& (next.getBlockKind() == 8
						|| next.getBlockKind() == 7
						|| next.getBlockKind() == 6)
					&& next.getMarkup() != null) {
					DocumentNode parent = next.getMarkup();
					if (paragraphs[i].getMarkup().getParent2() == parent)
						nextInContainer = true;
				}
				if (!nextInContainer
					&& prev != null
					&& (prev.getBlockKind() == 8
						|| prev.getBlockKind() == 7
						|| prev.getBlockKind() == 6)
					&& prev.getMarkup() != null) {
					DocumentNode parent = prev.getMarkup();
					if (paragraphs[i].getMarkup().getParent2() == parent)
						prevInContainer = true;
				}
				if (style == null
					&& ParagraphSequence.matchesNamedType(paragraphs[i], "list")
					&& el.getTagName().equals("p")
					&& !nextInContainer
					&& !prevInContainer) {
					// an unaligned paragraph inside a list is dissolved into its parent
					paragraphs[i].setMarkup(el.getParent2());
					paragraphs[i].setBlockKind((byte) 6);
					Vector removed = new Vector();
					for (int iter = paragraphs[i].getStartOffset();
						iter < paragraphs[i].getEndOffset();
						iter++) {
						CharElement c = getCharacter(iter);
						HtmlElement par = (HtmlElement) c.getMarkup();
						if (par instanceof HtmlElement2) {
							if (!((HtmlElement) c.getMarkup()).getTagName().equals("hr"))
								c.setMarkup(el.getParent2());
						} else if (
							par.isDescendantOf((DocumentNode) el)
								&& !removed.contains(DocumentNode.findChildOf(el, par))) {
							removed.addElement(DocumentNode.findChildOf(el, par));
						}
					}
					for (int iter = 0; iter < removed.size(); iter++) {
						el.removeChild((DocumentNode) removed.elementAt(iter), false);
						el.getParent2().appendChild((DocumentNode) removed.elementAt(iter));
					}
					el.getParent2().removeChild(el, false);
				} else
					el.getAttributes().setAttribute("align", style);
				DocumentEditor.applyStylesRecursively(el, domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
			} else if (el.getTagName().equals("hr")) {
				if (!"justify".equalsIgnoreCase(style)) {
					el.getAttributes().setAttribute("align", style);
					DocumentEditor.applyStylesRecursively(el, domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
				}
			} else {
				boolean create = true;
				if (el.isReadOnlyArea()) {
					if (DocumentEditor.isEdgeParagraph(this, paragraphs[i], 0))
						create = false;
				}
				if (create) {
					para = new HtmlElement2("p");
					((HtmlElement) para).getAttributes().setAttribute("align", style);
					
					if (paragraphs[i].getBlockKind() == 7) {
						if (style != null) {
							DocumentNode prev = el;
							while (prev != null
								&& !((HtmlElement) prev).getTagName().equals("body")
								&& !((HtmlElement) prev).getTagName().equals("div")) {
								prev = (HtmlElement2) prev.getParent2();
							}
							if (prev != null && !((HtmlElement) prev).getTagName().equals("body"))
								((HtmlElement) prev).getAttributes().setAttribute("align", style);
							else {
								// no enclosing division: wrap the paragraph in an aligned one
								para = new HtmlElement2("div");
								((HtmlElement) para).getAttributes().setAttribute("align", style);
								el.getParent2().insertBefore(para, el);
								el.getParent2().removeChild(el, false);
								para.appendChild(el);
							}
						} else {
							while (el != null
								&& !el.getTagName().equals("body")
								&& el.getAttributes().getAttribute("align") == null) {
								el = (HtmlElement2) el.getParent2();
							}
							if (el != null && !el.getTagName().equals("body"))
								el.getAttributes().setAttribute("align", style);
						}
					} else {
						Vector removed = new Vector();
						for (int iter = paragraphs[i].getStartOffset();
							iter < paragraphs[i].getEndOffset();
							iter++) {
							CharElement c = getCharacter(iter);
							HtmlElement par = (HtmlElement) c.getMarkup();
							if (par instanceof HtmlElement2) {
								if (!((HtmlElement) c.getMarkup()).getTagName().equals("hr"))
									c.setMarkup(para);
							} else if (
								par.isDescendantOf((DocumentNode) el)
									&& !removed.contains(DocumentNode.findChildOf(el, par))) {
								removed.addElement(DocumentNode.findChildOf(el, par));
							}
						}
						for (int iter = 0; iter < removed.size(); iter++) {
							el.removeChild((DocumentNode) removed.elementAt(iter), false);
							para.appendChild((DocumentNode) removed.elementAt(iter));
						}
						DocumentNode after = findMatchingElement(el, paragraphs[i]);
						if (after != null) {
							if (((HtmlElement) after).getTagName().equals("hr")) {
								if (!alignment.equals(TextAlignment.CENTER))
									((HtmlElement) after).getAttributes().setAttribute("align", style);
								else
									((HtmlElement) after).getAttributes().setAttribute("align", null);
							} else
								el.insertBefore(para, after.nextSibling());
						} else
							el.insertBefore(para, el.firstChild());

						if (after != null) {
							if (!((HtmlElement) after).getTagName().equals("hr")) {
								paragraphs[i].setMarkup(para);
								paragraphs[i].setBlockKind((byte) 15);
							}
						} else {
							paragraphs[i].setMarkup(para);
							paragraphs[i].setBlockKind((byte) 15);
						}
					}
				}
				if (para != null)
					DocumentEditor.applyStylesRecursively((HtmlElement) para, domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
				else
					DocumentEditor.applyStylesRecursively((HtmlElement) paragraphs[i].getMarkup(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
			}
		}
	}

	//==========================================================================
	//
	// ATTRIBUTE SETTING
	//
	//==========================================================================

	/**
	 * Changes the style rules in all tags with rules affected by the specified
	 * tag selectors, and adds or removes the style element of the head.
	 */
	public void updateStyleSheet(Vector ruleMods) {
		for (int i = 0; i < ruleMods.size(); i++)
			DocumentEditor.applyStyleRule(
				(HtmlElement) domDocument.getBody(),
				(String) ruleMods.elementAt(i),
				domDocument.getFontCache(),
				domDocument.getFontMetricsCache(),
				editor);
		boolean styleExists = false;
		String buffer = editor.getStyleSheet().toString();
		if (buffer != null && buffer.length() != 0)
			styleExists = true;
		HtmlElement head = ((HtmlElement) domDocument.getRoot()).getChildByTag("head");
		if (styleExists) {
			if (head.getChildByTag("style") == null) {
				HtmlElement item = (HtmlElement) head.appendChild(new HtmlElement("style"));
				item.getAttributes().setAttribute("type", "text/css");
			}
		} else {
			if (head.getChildByTag("style") != null)
				head.removeChild(head.getChildByTag("style"), false);
		}
	}

	// ==========================================================================
	//
	// BLOCKQUOTING
	//
	// ==========================================================================

	/**
	 * Indents all paragraphs overlapping with the specified range of the
	 * document.
	 */
	public void indent(int width, int length) {
		if (length == 0) length = 1;
		ListableElement[] paragraphs = layout.getParagraphs(width, length);
		new HtmlElement2("blockquote");
		HtmlElement prev = null;
		HtmlElement listItem = null;
		boolean zerothInList = false;
		String startNumeral = null;
		for (int i = 0; i < paragraphs.length; i++) {
			boolean nextIsBlockquote = false;
			if (previousSpan(paragraphs[i]) != null
				&& ((HtmlElement) previousSpan(paragraphs[i]).getMarkup()).getTagName().equals("blockquote"))
				nextIsBlockquote = true;
			HtmlElement2 convert = new HtmlElement2("blockquote");
			HtmlElement el = (HtmlElement) paragraphs[i].getMarkup();
			boolean greedy_block = false;
			if (!paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
				&& !paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)) {
				HtmlElement list = firstChildElement(paragraphs[i].getMarkup());
				HtmlElement li = (HtmlElement) paragraphs[0].getMarkup();
				li = li.findSelfOrAncestor("li");
				HtmlElement lastLi =
					(HtmlElement) paragraphs[paragraphs.length - 1].getMarkup();
				lastLi = lastLi.findSelfOrAncestor("li");
				HtmlElement topLi =
					li.searchUpward(
						null,
						ListableElement.LIST_TAGS,
						true,
						li.searchUpward("table", null, true, null));
				HtmlElement bottomLi =
					lastLi.searchUpward(
						null,
						ListableElement.LIST_TAGS,
						true,
						li.searchUpward("table", null, true, null));
				HtmlElement root = null;
				if (topLi == bottomLi)
					root = bottomLi;
				else if (bottomLi.isDescendantOf((DocumentNode) topLi))
					root = topLi;
				// the whole list is selected: indent the list element itself
				if (root != null
					&& ((paragraphs[0].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
						&& paragraphs[paragraphs.length - 1].getSpec().equals(ParagraphSequence.ListKind.NORMAL))
						|| (HtmlElement.findChildOf(root, li) == root.firstChild()
							&& HtmlElement.findChildOf(root, lastLi) == root.lastChild()))) {
					greedy_block = true;

					el = ((HtmlElement) paragraphs[i].getMarkup()).findAncestor("ol");
					if (el == null)
						el = ((HtmlElement) paragraphs[i].getMarkup()).findAncestor("ul");
				}
				if (greedy_block == false
					&& ((HtmlElement) paragraphs[i].getMarkup()).findSelfOrAncestor("li")
						== list.firstChild()) {
					ListableElement[] selection = { paragraphs[i] };
					int offs = paragraphs[i].getStartOffset();
					collectNodes(selection, offs);
					el = (HtmlElement) spanAt(offs).getMarkup();
					greedy_block = true;
				}
				HtmlElement thisListItem =
					((HtmlElement) paragraphs[i].getMarkup()).findSelfOrAncestor("li");
				if (listItem != thisListItem) {
					zerothInList = true;
					listItem = thisListItem;
					if (list != null && list.getAttributes().getAttribute("type") != null)
						startNumeral = list.getAttributes().getAttribute("type");
				} else
					zerothInList = false;
			}
			boolean isTablePart = false;
			if (hasTableAt(paragraphs[i].getStartOffset())
				&& el.hasAncestorTag("blockquote")
				&& el.hasAncestorTag("table")
				&& (el.findAncestor("blockquote").isDescendantOf(
					(DocumentNode) el.findAncestor("td"))
					== false
					|| el.findAncestor("blockquote").isDescendantOf(
						(DocumentNode) el.findAncestor("th")))) {
				isTablePart = true;
			}
			if (el.hasAncestorTag("blockquote") && !isTablePart) {
				if (paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
					|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)||greedy_block) {
					if (el != prev && el.isDescendantOf((DocumentNode) prev) == false) {
						DocumentNode currentBlock = (DocumentNode) el.findSelfOrAncestor("blockquote");
						while (el.getParent2() != currentBlock && currentBlock != el)
							currentBlock = DocumentNode.findChildOf(currentBlock, el);
						DocumentNode after =
							findMatchingElement((HtmlElement) currentBlock, paragraphs[i]);
						if (after != null)
							currentBlock.insertBefore(
								convert,
								after.nextSibling());
						else
							currentBlock.insertBefore(convert, currentBlock.firstChild());
						if ((paragraphs[i].getBlockKind() != 6
							&& !((HtmlElement) paragraphs[i].getMarkup())
								.getTagName()
								.equals("blockquote"))
							|| el.getTagName().equals("hr")
							|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)) {
							convert.appendChild(el.getParent2().removeChild(el, false));
						} else {
							if (greedy_block == false) {

								Vector removed = new Vector();
								for (int iter = paragraphs[i].getStartOffset();
									iter < paragraphs[i].getEndOffset();
									iter++) {
									CharElement c = getCharacter(iter);

									HtmlElement par = (HtmlElement) c.getMarkup();
									if (par instanceof HtmlElement2) {
										if (!((HtmlElement) c.getMarkup()).getTagName().equals("hr"))
											c.setMarkup(convert);
									} else {
										if (par.isDescendantOf((DocumentNode) el)) {
											if (!removed
												.contains(DocumentNode.findChildOf(el, par))) {
												removed.addElement(
													DocumentNode.findChildOf(el, par));
											}
										}
									}
								} 

								for (int iter = 0; iter < removed.size(); iter++) {
									el.removeChild((DocumentNode) removed.elementAt(iter), false);
									convert.appendChild((DocumentNode) removed.elementAt(iter));
								}
								paragraphs[i].setMarkup(convert);
							} else {
								convert.appendChild(el.getParent2().removeChild(el, false));
							}
						}
						prev = el;
					}
				} else {
					if (zerothInList == true)
						applyListType(
							paragraphs[i].getSpec(),
							paragraphs[i].getStartOffset(),
							paragraphs[i].getEndOffset() - paragraphs[i].getStartOffset(),
							true,
							startNumeral);
					prev = el;
				}
			} else {
				if ( (paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.NORMAL)
					|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE))||greedy_block) {
					if (el != prev && el.isDescendantOf((DocumentNode) prev) == false) {
						boolean tableInDiv = false;
						if (el.hasAncestorTag("table")
							&& paragraphs[i].getBlockKind() == 8
							&& el.findAncestor("div") != null
							&& el.findAncestor("table") != null
							&& el
								.findAncestor("table")
								.isDescendantOf((DocumentNode) el.findAncestor("div"))) {
							tableInDiv = true;
						}
						if ((!tableInDiv && paragraphs[i].getBlockKind() != 6)
							|| paragraphs[i].getSpec().equals(ParagraphSequence.ListKind.CODE)) {
							DocumentNode after =
								findMatchingElement((HtmlElement) el.getParent2(), paragraphs[i]);
							if (after != null)
								el.getParent2().insertBefore(convert, after.nextSibling());
							else
								el.getParent2().insertBefore(convert, el.getParent2().firstChild());
							convert.appendChild(el.getParent2().removeChild(el, false));
							prev = el;
						} else {
							boolean create = true;
							if (el.isReadOnlyArea()) {
								if (DocumentEditor.isEdgeParagraph(this, paragraphs[i], 0))
									create = false;
							}
							if (greedy_block == false) {
								if (create) {
									Vector removed = new Vector();
									for (int iter = paragraphs[i].getStartOffset();
										iter < paragraphs[i].getEndOffset();
										iter++) {
										CharElement c = getCharacter(iter);
										HtmlElement par = (HtmlElement) c.getMarkup();
										if (par instanceof HtmlElement2
											&& !par.getTagName().equals("hr")) {
											c.setMarkup(convert);
										} else {
											if (par.isDescendantOf((DocumentNode) el)) {
												if (!removed
													.contains(DocumentNode.findChildOf(el, par))) {
													removed.addElement(
														DocumentNode.findChildOf(el, par));
												}
											}
										}
									} 

									for (int iter = 0; iter < removed.size(); iter++) {
										el.removeChild((DocumentNode) removed.elementAt(iter), false);
										convert.appendChild((DocumentNode) removed.elementAt(iter));
									}
								}
							} else {
								HtmlElement parent = (HtmlElement) el.getParent2();
								prev = el;
								convert.appendChild(el.getParent2().removeChild(el, false));
								el = parent;
							}

							DocumentNode after = findMatchingElement(el, paragraphs[i]);

							if (after != null) {
								if (after.nextSibling() != null && after.nextSibling().getParent2() == el)
									el.insertBefore(convert, after.nextSibling());
								else
									el.appendChild((DocumentNode) convert);
							} else {
								if (el.getTagName().equals("hr")) {
									el.getParent2().insertBefore(convert, el);
									el.getParent2().removeChild(el, false);
									convert.appendChild((DocumentNode) el);
								} else
									el.insertBefore(convert, el.firstChild());
							}
							if (create && greedy_block == false && el.getTagName().equals("hr") == false) {
								paragraphs[i].setMarkup(convert);
							}
						}
					}
				} else {
					if (zerothInList == true)
						applyListType(
							paragraphs[i].getSpec(),
							paragraphs[i].getStartOffset(),
							paragraphs[i].getEndOffset() - paragraphs[i].getStartOffset(),
							true,
							startNumeral);
					prev = el;
				}
			}
			if (paragraphs[i].getStartOffset() > 0 && !nextIsBlockquote)
				DocumentEditor.splitNodeAtTag(
					paragraphs[i].getStartOffset(),
					-1,
					this,
					greedy_block,
					"blockquote");
			if (paragraphs[i].getEndOffset() < getLength()
				&& paragraphs[i].getBlockKind() != 6
				&& i == paragraphs.length - 1)  DocumentEditor.splitNodeAtTag(
					spanAt(paragraphs[i].getEndOffset() + 1).getStartOffset(),
					-1,
					this,
					greedy_block,
					"blockquote");
		}
		

		DocumentEditor.applyStylesRecursively((HtmlElement)(domDocument.getBody()), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
	}

	

    public void toggleListBlock(int offset, int length) {
        if (length == 0)
            length = 1;
        ListableElement[] spans = layout.getParagraphs(offset, length);
        HtmlElement lastBlockquote = null;
        HtmlElement firstItem = null;
        // acquire the first list item
        if (ParagraphSequence.matchesNamedType(spans[0], "list")) {
            firstItem = ((HtmlElement) spans[0].getMarkup())
                    .findSelfOrAncestor("li");
        }
        // acquire the last list item
        HtmlElement lastItemOfRange = null;
        if (ParagraphSequence
                .matchesNamedType(spans[spans.length - 1], "list")) {
            lastItemOfRange = ((HtmlElement) spans[spans.length - 1]
                    .getMarkup()).findSelfOrAncestor("li");
        }
        // is the list completely selected?
        boolean allSameList = false;
        if ((firstItem != null)
                && (lastItemOfRange != null)
                && (firstItem.getParent2() == lastItemOfRange.getParent2())
                && (firstItem == firstItem.getParent2().firstChild())
                && (lastItemOfRange == lastItemOfRange.getParent2().lastChild()))
            allSameList = true;
        if (allSameList
                && (((HtmlElement) firstItem.getParent2()).hasAncestorTag("ol") || ((HtmlElement) firstItem
                .getParent2()).hasAncestorTag("ul")))
            allSameList = false;
        boolean keepList = true;
        boolean inQuote = false;

        Vector itemFlags = new Vector();

        HtmlElement prevItem = null;
        for (int i = 0; i < spans.length; i++) {
            if (ParagraphSequence.matchesNamedType(spans[i], "list")) {
                if (prevItem != null) {
                    if (!spans[i].getMarkup().isDescendantOf(prevItem)) {
                        itemFlags.addElement(new Boolean(true));
                        prevItem = ((HtmlElement) spans[i].getMarkup())
                                .searchUpward(
                                        "li",
                                        null,
                                        true,
                                        ((HtmlElement) spans[i].getMarkup())
                                                .searchUpward("table", null,
                                                        true, null));
                    } else
                        itemFlags.addElement(new Boolean(false));
                } else {
                    itemFlags.addElement(new Boolean(true));
                    prevItem = ((HtmlElement) spans[i].getMarkup())
                            .searchUpward(
                                    "li",
                                    null,
                                    true,
                                    ((HtmlElement) spans[i].getMarkup())
                                            .searchUpward("table", null, true,
                                                    null));
                }
            } else {
                itemFlags.addElement(new Boolean(true));
                prevItem = ((HtmlElement) spans[i].getMarkup()).searchUpward(
                        "li", null, true,
                        ((HtmlElement) spans[i].getMarkup()).searchUpward(
                                "table", null, true, null));
            }
        }
        HtmlElement prevQuote = null;
        for (int i = 0; i < spans.length; i++) {
            HtmlElement list = ((HtmlElement) spans[i].getMarkup())
                    .findAncestor("ol");
            if (list == null)
                list = ((HtmlElement) spans[i].getMarkup()).findAncestor("ul");
            HtmlElement parent = (HtmlElement) spans[i].getMarkup();
            if (list != null && parent.hasAncestorTag("blockquote")
                    && list.isDescendantOf((DocumentNode) parent.findAncestor("blockquote"))) {
                if (prevQuote != null) {
                    if (!spans[i].getMarkup().isDescendantOf(prevQuote)) {
                        prevQuote = ((HtmlElement) spans[i].getMarkup())
                                .searchUpward("blockquote", null, true,
                                        ((HtmlElement) spans[i].getMarkup()).searchUpward("table", null, true, null));
                    } else
                        itemFlags.setElementAt(new Boolean(false), i);
                } else {
                    prevQuote = ((HtmlElement) spans[i].getMarkup())
                            .searchUpward("blockquote", null, true,
                                    ((HtmlElement) spans[i].getMarkup()).searchUpward("table", null, true, null));
                }
            } else {
                prevQuote = ((HtmlElement) spans[i].getMarkup()).searchUpward(
                        "blockquote", null, true, ((HtmlElement) spans[i].getMarkup()).searchUpward("table", null, true, null));
            }
        }
        HtmlElement quoteParent = null;
        for (int i = 0; i < spans.length; i++) {
            if (((Boolean) itemFlags.elementAt(i)).booleanValue()) {
                HtmlElement markup = (HtmlElement) spans[i].getMarkup();
                HtmlElement tempList = ((HtmlElement) spans[i].getMarkup())
                        .findAncestor("ol");
                if (tempList == null)
                    tempList = ((HtmlElement) spans[i].getMarkup())
                            .findAncestor("ul");
                if (!inQuote) {
                    inQuote = markup.hasAncestorTag("blockquote");
                    if (inQuote)
                        quoteParent = markup.findAncestor("blockquote");
                } else if ((quoteParent != null)
                        && (!markup.isDescendantOf((DocumentNode) quoteParent)))
                    inQuote = markup.hasAncestorTag("blockquote");
                if (ParagraphSequence.matchesNamedType(spans[i], "list")
                        && (firstItem != null) && (lastItemOfRange != null)
                        && (!allSameList)
                        && tempList == firstItem.getParent2()
                        && !markup.hasAncestorTag("blockquote")
                        && tempList != null
                        && !tempList.isDescendantOf((DocumentNode) markup.findAncestor("blockquote"))) {
                    keepList = false;
                }
                if (!keepList) {
                    applyListType(ParagraphSequence.ListKind.NORMAL, spans[i].getStartOffset(),
                            spans[i].getEndOffset() - spans[i].getStartOffset(), true,
                            null);
                } else if (ParagraphSequence.matchesNamedType(spans[i], "list") && !inQuote) {
                    applyListType(ParagraphSequence.ListKind.NORMAL, spans[i].getStartOffset(),
                            spans[i].getEndOffset() - spans[i].getStartOffset(),
                            true, null);
                } else if (markup.getTagName().equals("blockquote")) {
                    Vector dontDelete = new Vector();
                    for (int j1 = spans[i].getStartOffset(); j1 < spans[i]
                            .getEndOffset(); j1++) {
                        CharElement chara = getCharacter(j1);
                        HtmlElement temp = (HtmlElement) chara
                                .getMarkup();
                        if (temp instanceof HtmlElement2) {
                            chara.setMarkup(markup.getParent2());
                        } else if (temp.isDescendantOf((DocumentNode) markup)
                                && !dontDelete.contains(DocumentNode.findChildOf(markup, temp))) {
                            dontDelete.addElement(DocumentNode.findChildOf(markup, temp));
                        }
                    }
                    for (int j1 = 0; j1 < dontDelete.size(); j1++) {
                        boolean isFirstChild = false;
                        if ((DocumentNode) dontDelete
                                .elementAt(j1) == markup
                                .firstChild()) {
                            isFirstChild = true;
                        }
                        markup.removeChild(
                                (DocumentNode) dontDelete.elementAt(j1),
                                false);
                        if (isFirstChild) {
                            markup.getParent2().insertBefore(
                                    (DocumentNode) dontDelete.elementAt(j1),
                                    markup);
                        } else {
                            markup.getParent2().appendChild(
                                    (DocumentNode) dontDelete.elementAt(j1));
                        }
                    }
                    spans[i].setMarkup(markup.getParent2());
                    if (!markup.hasChildren()) {
                        markup.getParent2()
                                .removeChild(markup, false);
                    }
                    ListableElement prevSibling = nextSpan(spans[i]);
                    if ((prevSibling != null)
                            && (prevSibling.getMarkup() != markup)
                            && (prevSibling.getMarkup()
                            .isDescendantOf(markup))) {
                        DocumentNode newQuote = new HtmlElement2(
                                markup.getTagName());
                        ((HtmlElement) newQuote)
                                .getAttributes()
                                .replaceAttributes(
                                        markup.getAttributes().values);
                        DocumentNode tempParent = prevSibling.getMarkup();
                        // walk backwards over the paragraphs that still belong to the quote
                        for (ListableElement lastListSpan = prevSibling; lastListSpan != null
                                && tempParent != null
                                && (tempParent.isDescendantOf(markup) || tempParent == markup);
                                lastListSpan = nextSpan(lastListSpan), tempParent = lastListSpan.getMarkup()) {
                            DocumentNode innerQuote = ((HtmlElement) tempParent)
                                    .findAncestor("blockquote");
                            if (innerQuote != markup
                                    && innerQuote.isDescendantOf(markup)) {
                                tempParent = HtmlElement.findChildOf(markup, tempParent);
                            }
                            if (tempParent == markup) {
                                Vector moved = new Vector();
                                for (int j1 = lastListSpan
                                        .getStartOffset(); j1 < lastListSpan
                                        .getEndOffset(); j1++) {
                                    CharElement chara = getCharacter(j1);
                                    HtmlElement temp = (HtmlElement) chara
                                            .getMarkup();
                                    if (temp instanceof HtmlElement2
                                            && !temp.getTagName()
                                            .equals("hr")) {
                                        chara.setMarkup(newQuote);
                                    } else if (temp.isDescendantOf((DocumentNode) markup)
                                            && !moved.contains(DocumentNode
                                            .findChildOf(tempParent, temp))) {
                                        moved.addElement(DocumentNode
                                                .findChildOf(tempParent, temp));
                                    }
                                }
                                for (int j1 = 0; j1 < moved
                                        .size(); j1++) {
                                    tempParent.removeChild(
                                            (DocumentNode) (moved
                                                    .elementAt(j1)),
                                            false);
                                    newQuote
                                            .appendChild((DocumentNode) (moved
                                                    .elementAt(j1)));
                                }
                                lastListSpan.setMarkup(newQuote);
                            } else {
                                markup.removeChild(tempParent,
                                        false);
                                newQuote.appendChild(tempParent);
                            }
                            if (nextSpan(lastListSpan) == null) {
                                break;
                            }
                        }
                        markup.getParent2().insertBefore(
                                newQuote, markup.nextSibling());
                        Vector quotes = new Vector();
                        quotes.addElement(markup);
                        DocumentEditor.removeCoveredNodes(quotes, this);
                    }
                } else if (markup.hasAncestorTag("blockquote")) {
                    HtmlElement quote = markup.findAncestor("blockquote");
                    if (!((HtmlElement) markup.getParent2()).getTagName().equals("blockquote")) {
                        markup = (HtmlElement) DocumentNode.findChildOf(quote, markup);
                    }
                    if (((HtmlElement) markup.getParent2()).getTagName().equals("blockquote")
                            && lastBlockquote != markup) {
                        lastBlockquote = markup;
                        int oldHeight = spans[i].getEndOffset();
                        Vector quotes = collectNodes(quote, 0,
                                getItemCount(), true);
                        boolean isFirstTag = false;
                        boolean isLastTag = false;
                        if (quotes != null
                                && quotes.size() > 0) {
                            if (((ListableElement) quotes
                                    .firstElement())
                                    .getMarkup() == quote) {
                                isFirstTag = true;
                            }
                            if (((ListableElement) quotes
                                    .lastElement())
                                    .getMarkup() == quote) {
                                isLastTag = true;
                            }
                        }
                        if (oldHeight < getLength()) {
                            if (markup == quote.firstChild()
                                    && !isFirstTag) {
                                quote.removeChild(markup, false);
                                quote.getParent2()
                                        .insertBefore(markup,
                                                quote);
                            } else if (markup == quote
                                    .lastChild()
                                    && !isLastTag) {
                                quote.removeChild(markup, false);
                                quote
                                        .getParent2()
                                        .insertBefore(markup,
                                                quote
                                                        .nextSibling());
                            } else {
                                DocumentNode newQuote = new HtmlElement2(
                                        quote.getTagName());
                                ((HtmlElement) newQuote)
                                        .getAttributes()
                                        .replaceAttributes(
                                                quote.getAttributes().values);
                                for (int j1 = 0; j1 < quotes
                                        .size(); j1++) {
                                    ListableElement t2 = (ListableElement) quotes
                                            .elementAt(j1);
                                    DocumentNode parent2 = t2
                                            .getMarkup();
                                    DocumentNode innerQuote = ((HtmlElement) parent2)
                                            .findAncestor("blockquote");
                                    if (innerQuote != null && innerQuote != quote
                                            && innerQuote.isDescendantOf(quote)) {
                                        parent2 = HtmlElement
                                                .findChildOf(quote,
                                                        parent2);
                                    }
                                    if (t2.getStartOffset() > spans[i]
                                            .getStartOffset()) {
                                        if (parent2 == quote) {
                                            Vector dontDelete = new Vector();
                                            for (int j2 = t2
                                                    .getStartOffset(); j2 < t2
                                                    .getEndOffset(); j2++) {
                                                CharElement chara = getCharacter(j2);
                                                HtmlElement temp = (HtmlElement) chara
                                                        .getMarkup();
                                                if (temp instanceof HtmlElement2
                                                        && !temp
                                                        .getTagName()
                                                        .equals(
                                                                "hr")) {
                                                    chara
                                                            .setMarkup(newQuote);
                                                } else if (temp
                                                        .isDescendantOf((DocumentNode) markup)
                                                        && !dontDelete
                                                        .contains(DocumentNode
                                                                .findChildOf(
                                                                        parent2,
                                                                        temp))) {
                                                    dontDelete
                                                            .addElement(DocumentNode
                                                                    .findChildOf(
                                                                            parent2,
                                                                            temp));
                                                }
                                            }
                                            for (int j2 = 0; j2 < dontDelete
                                                    .size(); j2++) {
                                                parent2
                                                        .removeChild(
                                                                (DocumentNode) (dontDelete
                                                                        .elementAt(j2)),
                                                                false);
                                                newQuote
                                                        .appendChild((DocumentNode) (dontDelete
                                                                .elementAt(j2)));
                                            }
                                            t2
                                                    .setMarkup(newQuote);
                                        } else {
                                            if (parent2
                                                    .getParent2() != quote) {
                                                parent2 = HtmlElement
                                                        .findChildOf(quote,
                                                                parent2);
                                            }
                                            quote
                                                    .removeChild(
                                                            parent2,
                                                            false);
                                            newQuote
                                                    .appendChild(parent2);
                                        }
                                    }
                                }
                                if (quote == quote
                                        .getParent2()
                                        .lastChild()) {
                                    quote.getParent2()
                                            .appendChild(
                                                    newQuote);
                                } else {
                                    quote
                                            .getParent2()
                                            .insertBefore(
                                                    newQuote,
                                                    quote
                                                            .nextSibling());
                                }
                                quote
                                        .removeChild(markup, false);
                                quote
                                        .getParent2()
                                        .insertBefore(
                                                markup,
                                                newQuote);
                            }
                        } else {
                            quote.removeChild(markup, false);
                            quote.getParent2().appendChild(
                                    markup);
                        }
                        if (spanAt(spans[i].getStartOffset() - 1) == null
                                && spanAt(spans[i].getEndOffset() + 1) == null) {
                            quote.getParent2().removeChild(
                                    quote, false);
                        } else {
                            boolean hasLeadingSpans = false;
                            if (spanAt(spans[i].getStartOffset() - 1) != null
                                    && spanAt(spans[i].getStartOffset() - 1).getMarkup().includes(quote))
                                hasLeadingSpans = true;
                            boolean hasTrailingSpans = false;
                            if (spanAt(spans[i].getEndOffset() + 1) != null
                                    && spanAt(spans[i].getEndOffset() + 1).getMarkup().includes(quote))
                                hasTrailingSpans = true;
                            if (!quote.hasChildren()
                                    && !hasLeadingSpans
                                    && !hasTrailingSpans) {
                                quote.getParent2()
                                        .removeChild(quote,
                                                false);
                            }
                        }
                    }
                }
            }
        }
        DocumentEditor.applyStylesRecursively(
                (HtmlElement) domDocument.getBody(), domDocument.getFontCache(),
                domDocument.getFontMetricsCache(), editor);
    }

    public EditRecord applyClass(String name, int offset, int count) {
        ((HtmlElement) getCharacter(offset).getMarkup()).getAttributes()
                .setAttribute("class", name);
        DocumentEditor.applyStylesRecursively(
                (HtmlElement) getCharacter(offset).getMarkup(),
                domDocument.getFontCache(),
                domDocument.getFontMetricsCache(),
                editor);
        int i = offset;
        // skip to the beginning of the span's contents
        CharElement chara = getCharacter(offset);
        DocumentNode detestablePointer = chara.getMarkup();
        while ((chara.getMarkup().includes(detestablePointer)) && (i > 0)
                && getCharacter(i - 1).getMarkup().includes(detestablePointer)) {
            i--;
            chara = getCharacter(i);
        }
        int j = offset;
        chara = getCharacter(offset);
        detestablePointer = chara.getMarkup();
        while (((chara.getMarkup() == detestablePointer) || (chara.getMarkup()
                .isDescendantOf(detestablePointer)))
                && ((j < getLength() - 1) && getCharacter(j + 1).getMarkup()
                .includes(detestablePointer))) {
            j++;
            chara = getCharacter(j);
        }
        ListableElement[] affectedSpans = {spanAt(i)};
        return new EditRecord(i, j - i, affectedSpans, EditRecord.INSERT);
    }

    public void setBlockType(byte blockLevel, int offset, int length) {
        String tempBlockType = null;
        switch (blockLevel) {
            case 0:
                tempBlockType = "h1";
                break;
            case 1:
                tempBlockType = "h2";
                break;
            case 2:
                tempBlockType = "h3";
                break;
            case 3:
                tempBlockType = "h4";
                break;
            case 4:
                tempBlockType = "h5";
                break;
            case 5:
                tempBlockType = "h6";
                break;
            case 15:
                tempBlockType = "p";
                break;
            case 7:
                tempBlockType = "pre";
                break;
            case 8:
                tempBlockType = "div";
                break;
            case 6:
                tempBlockType = "none";
                break;
        }
        if (length == 0)
            length = 1;
        ListableElement[] spans = layout.getParagraphs(offset, length);
        DocumentNode replacement = null;
        String legalBlocks = "_h1_h2_h3_h4_h5_h6_p_pre_div_span_hr_";
        for (int i = 0; i < spans.length; i++) {
            HtmlElement markup = (HtmlElement) spans[i].getMarkup();
            if (!markup.isReadOnlyArea()) {
                if (tempBlockType.equals("none")) {
                    Vector dontDelete = new Vector();
                    for (int j = spans[i].getStartOffset(); j < spans[i].getEndOffset(); j++) {
                        CharElement chara = getCharacter(j);
                        HtmlElement temp = (HtmlElement) chara.getMarkup();
                        if (temp == markup) {
                            if (legalBlocks.indexOf("_"
                                    + temp.getTagName() + "_") != -1) {
                                chara.setMarkup(markup.getParent2());
                            }
                        } else if (temp.isDescendantOf((DocumentNode) markup)) {
                            temp = (HtmlElement) HtmlElement.findChildOf(markup, temp);
                            markup.getParent2().insertBefore(temp, markup);
                            dontDelete.addElement(temp);
                        }
                    }
                    if (legalBlocks.indexOf("_" + markup.getTagName() + "_") != -1)
                        spans[i].setMarkup(markup.getParent2());
                    for (int j = 0; j < dontDelete.size(); j++) {
                        DocumentEditor.applyStylesRecursively(
                                (HtmlElement) (dontDelete.elementAt(j)),
                                domDocument.getFontCache(),
                                domDocument.getFontMetricsCache(), editor);
                    }
                    if (legalBlocks.indexOf("_" + markup.getTagName() + "_") != -1)
                        markup.getParent2().removeChild(markup, false);
                } else if (spans[i].getBlockKind() != 6) {
                    markup.setTagName(tempBlockType);
                    replacement = markup;
                } else {
                    boolean okToChange = true;
                    if (markup.isReadOnlyArea()
                            && DocumentEditor.isEdgeParagraph(this, spans[i], 0)) {
                        okToChange = false;
                    }
                    if (okToChange
                            && (spans[i].getCharCount() != 1 || !((HtmlElement) getCharacter(spans[i]
                            .getStartOffset()).getMarkup()).getTagName()
                            .equals("hr"))) {
                        int oldHeight = spans[i].getEndOffset();
                        replacement = new HtmlElement2(tempBlockType);

                        Vector dontDelete = new Vector();
                        for (int j = spans[i].getStartOffset(); j < spans[i]
                                .getEndOffset(); j++) {
                            CharElement chara = getCharacter(j);
                            HtmlElement temp = (HtmlElement) chara
                                    .getMarkup();
                            if (temp instanceof HtmlElement2) {
                                chara.setMarkup(replacement);
                            } else if (temp.isDescendantOf((DocumentNode) markup)
                                    && !dontDelete.contains(DocumentNode
                                    .findChildOf(markup, temp))) {
                                dontDelete.addElement(DocumentNode
                                        .findChildOf(markup, temp));
                            }
                        }
                        for (int j = 0; j < dontDelete.size(); j++) {
                            markup.removeChild(
                                    (DocumentNode) (dontDelete.elementAt(j)),
                                    false);
                            replacement
                                    .appendChild((DocumentNode) (dontDelete.elementAt(j)));
                        }
                        if (oldHeight + 1 > getLength()) {
                            markup.appendChild(replacement);
                            spans[i].setMarkup(replacement);
                        } else {
                            while ((oldHeight < getLength())
                                    && (legalBlocks.indexOf("_"
                                    + ((HtmlElement) getCharacter(oldHeight)
                                    .getMarkup())
                                    .getTagName()
                                    + "_") != -1)) {
                                oldHeight = spanAt(oldHeight + 1).getEndOffset();
                            }
                            HtmlElement hmmm = findMatchingElement(
                                    markup, spans[i]);
                            if (oldHeight < getLength()) {
                                if (hmmm != null) {
                                    markup.insertBefore(
                                            replacement,
                                            hmmm.nextSibling());
                                } else {
                                    markup.insertBefore(
                                            replacement,
                                            markup.firstChild());
                                }
                            } else {
                                markup.appendChild(replacement);
                            }
                            spans[i].setMarkup(replacement);
                        }
                    }
                }
                if (!tempBlockType.equals("none")) {
                    if (replacement != null) {
                        DocumentEditor.applyStylesRecursively(
                                (HtmlElement) replacement,
                                domDocument.getFontCache(),
                                domDocument.getFontMetricsCache(), editor);
                    } else {
                        DocumentEditor.applyStylesRecursively(markup,
                                domDocument.getFontCache(),
                                domDocument.getFontMetricsCache(), editor);
                    }
                }
            }
        }
    }

    public EditRecord wrapInElement(int offset, int length, HtmlElement wrapper,
                                    boolean merge) {
        if (!canEdit(offset, length, false))
            return null;
        ElementBuilder builder;
        // a span of a style value merges with the ones around; a span of a class (INSERTSPAN) wraps as b does
        if (wrapper.getTagName().equals("span") && wrapper.getInlineRules() != null) {
            builder = new TextDecorationFormatter(this, wrapper, merge);
        } else {
            builder = new ListEditor(this, wrapper, merge);
        }

        builder.beginRange(offset);
        for (int i = 0; i < length; i++) {
            CharElement chara = getCharacter(offset + i);
            chara.setMarkup(builder.markupFor(offset + i, chara));
        }
        builder.endRange(offset + length);
        ListableElement[] affectedSpans = layout
                .getParagraphs(offset, length);
        if (!merge && affectedSpans.length > 0) {
            // the elements of the tag taken off that no character is in any more go too
            java.util.Set held = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap());
            for (int i = affectedSpans[0].getStartOffset(); i < affectedSpans[affectedSpans.length - 1].getEndOffset(); i++) {
                for (DocumentNode n = getCharacter(i).getMarkup(); n != null && held.add(n); n = n.getParent2()) {
                }
            }
            for (int i = 0; i < affectedSpans.length; i++) {
                removeEmpty(affectedSpans[i].getMarkup(), wrapper.getTagName(), held);
            }
        }

        return new EditRecord(offset, length, affectedSpans, EditRecord.INSERT);
    }

    private static void removeEmpty(DocumentNode node, String tag, java.util.Set held) {
        for (int i = node.getChildren() == null ? -1 : node.getChildren().size() - 1; i >= 0; i--) {
            DocumentNode child = (DocumentNode) node.getChildren().elementAt(i);
            removeEmpty(child, tag, held);
            if (!held.contains(child) && !child.hasChildren() && ((HtmlElement) child).getTagName().equals(tag)) {
                node.removeChild(child, false);
            }
        }
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public void toggleAttribute(Integer key, Object value) {
        if (attributes.size() == 0) {
            attributes.put(key, value);
            return;
        }
        if (attributes.containsKey(key)) {
            attributes.remove(key);
            if (key.intValue() >= 3) {
                if (key.intValue() != 8)
                    return;
            }
            attributes.put(key, value);
        } else {
            attributes.put(key, value);
        }
    }

    public Boolean getStyleFlag(String tagName) {
        Integer key = null;
        if (tagName.equalsIgnoreCase("bold")) {
            key = BOLD;
        } else if (tagName.equalsIgnoreCase("underline")) {
            key = FONT_UNDERLINE;
        } else if (tagName.equalsIgnoreCase("italic")) {
            key = FONT_ITALIC;
        } else if (tagName.equalsIgnoreCase("sub")) {
            key = FONT_SUBSCRIPT;
        } else if (tagName.equalsIgnoreCase("sup")) {
            key = FONT_SUPERSCRIPT;
        } else if (tagName.equalsIgnoreCase("span")) {
            if (attributes.containsKey(SPAN)) {
                return (Boolean) ((Stack) attributes.get(SPAN)).firstElement();
            }
        } else if (tagName.equalsIgnoreCase("strikethrough")) {
            key = FONT_STRIKETHROUGH;
        }
        if (key != null) {
            if (attributes.containsKey(key)) {
                return (Boolean) attributes.get(key);
            }
        }
        return null;
    }

    public void applyInlineStyles(int offset, HtmlElement parent,
                                  boolean addFlag) {
        if (attributes.size() == 0)
            return;
        HtmlElement htt = null;
        String temp = null;
        String buttSuffix = null;
        Enumeration e = attributes.keys();
        boolean preserve = false;
        while (e.hasMoreElements()) {
            temp = null;
            buttSuffix = null;
            Integer theKey = (Integer) e.nextElement();
            switch (theKey.intValue()) {
                case (2):
                    htt = new HtmlElement("span");
                    temp = (String) attributes.get(theKey);
                    temp = editor.getFontRegistry().getFontFamily(temp);
                    htt.getAttributes().setAttribute("style", "font-family:" + temp);
                    Rule acy = editor.getStyleSheet().createStyle();
                    acy.setAttribute("font-family", temp);
                    htt.setStyleRule(acy);
                    if (temp.equalsIgnoreCase(editor.getLangBase().getString("DF"))) {
                        wrapInElement(offset, 1, htt, false);
                    } else {
                        wrapInElement(offset, 1, htt, true);
                    }
                    break;
                case (1):
                    htt = new HtmlElement("span");
                    buttSuffix = editor.getDocumentEditor().id();
                    temp = (String) attributes.get(theKey);
                    if (!temp.equals("Normal"))
                        temp += buttSuffix;
                    htt.getAttributes().setAttribute("style", "font-size:" + temp);
                    acy = editor.getStyleSheet().createStyle();
                    acy.setAttribute("font-size", temp);
                    htt.setStyleRule(acy);
                    if (temp.equalsIgnoreCase(editor.getLangBase().getString("NFZ"))) {
                        wrapInElement(offset, 1, htt, false);
                    } else {
                        wrapInElement(offset, 1, htt, true);
                    }
                    break;
                case (0):
                    htt = new HtmlElement("span");
                    temp = (String) attributes.get(theKey);
                    htt.getAttributes().setAttribute("style", "color:" + temp);
                    acy = editor.getStyleSheet().createStyle();
                    acy.setAttribute("color", temp);
                    htt.setStyleRule(acy);
                    wrapInElement(offset, 1, htt, true);
                    break;
                case (3):
                    HtmlElement bold;
                    if (editor.isInMenu()) {
                        bold = new HtmlElement("b");
                    } else {
                        bold = new HtmlElement("strong");
                    }
                    wrapInElement(offset, 1, bold,
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (9):
                    if (editor.isInMenu()) {
                        bold = new HtmlElement("strike");
                    } else {
                        bold = new HtmlElement("span");
                        bold.getAttributes()
                                .setAttribute("style", "text-decoration:line-through");
                        acy = editor.getStyleSheet().createStyle();
                        acy.setAttribute("text-decoration", "line-through");
                        bold.setStyleRule(acy);
                    }
                    wrapInElement(offset, 1, bold,
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (4):
                    if (editor.isInMenu()) {
                        bold = new HtmlElement("u");
                    } else {
                        bold = new HtmlElement("span");
                        bold.getAttributes()
                                .setAttribute("style", "text-decoration:underline");
                        acy = editor.getStyleSheet().createStyle();
                        acy.setAttribute("text-decoration", "underline");
                        bold.setStyleRule(acy);
                    }
                    wrapInElement(offset, 1, bold,
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (5):
                    wrapInElement(offset, 1, new HtmlElement("em"),
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (6):
                    wrapInElement(offset, 1, new HtmlElement("sub"),
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (7):
                    wrapInElement(offset, 1, new HtmlElement("sup"),
                            ((Boolean) attributes.get(theKey)).booleanValue());
                    break;
                case (10):
                    htt = new HtmlElement("span");
                    temp = (String) attributes.get(theKey);
                    htt.getAttributes().setAttribute("style", "background-color:" + temp);
                    Rule css = editor.getStyleSheet().createStyle();
                    css.setAttribute("background-color", temp);
                    htt.setStyleRule(css);
                    wrapInElement(offset, 1, htt, true);
                    break;
            }
        }
        if (!preserve)
            attributes.clear();
    }


  public EditRecord getRange(int start, int length,
                             FontAttributes attributes,
                             FontAttributes attributes2) {
    ListableElement elems[] = layout.getParagraphs(start, length);
    return new EditRecord(start, length, elems, EditRecord.INSERT);
  }

  public EditRecord getStyledRange(ListableElement pe, int start, int length) {
    EditRecord r = getElementRange(pe, start, length);
    ListableElement elems[] = r.getElements();
    for (int i = 0; i < elems.length; i++)
      elems[i].setBlockKind(pe.getBlockKind());
    return new EditRecord(
      r.getElements()[0].getStartOffset(),
      r.getElements()[r.getElements().length-1].getEndOffset()-r.getElements()[0].getStartOffset(),
      r.getElements(),EditRecord.INSERT);
  }

  public void setElement(int offset, ListableElement e) {
    layout.setAt(offset, e);
  }

  public EditRecord getElementRange(ListableElement pe, int start, int length) {

    return extendElementRange(pe, start, length, false, false, false, false);
  }

  public EditRecord getElementRangeMerged(ListableElement pe, int start, int length, boolean unlinkTable) {

    return extendElementRange(pe, start, length, unlinkTable, false, false, false);
  }

  public EditRecord getElementRangeOpen(ListableElement pe, int start, int length, boolean unlinkTable, boolean openTag) {

    return extendElementRange(pe, start, length, unlinkTable, false, false, openTag);
  }

  public EditRecord extendElementRange(ListableElement pe, int start, int length, boolean unlinkTable, boolean keepExisting, boolean noMerging, boolean openTag) {

    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);

    Vector elems2 = new Vector();
    for (int i = 0; i < elems.length; i++)
      elems2.addElement(elems[i]);
    if (!unlinkTable &&
      pe.getSpec() != ParagraphSequence.ListKind.NORMAL && !noMerging) {
      // pull in neighbouring paragraphs of the same list and level
      t = elems[0].getStartOffset();
      HtmlElement listTag = ((com.dallator.eop.editor.document.html.HtmlElement)(((ListableElement)elems2.elementAt(0)).getMarkup())).findAncestor("ol");
      if (listTag == null)
        listTag = ((com.dallator.eop.editor.document.html.HtmlElement)(((ListableElement)elems2.elementAt(0)).getMarkup())).findAncestor("ul");
      if (t > 0 && listTag != null)
      while (t > 0 && spanAt(t-1).getMarkup().isDescendantOf(listTag)) {
        if (spanAt(t-1).getY() == ((ListableElement)elems2.elementAt(0)).getY()) {
          fDiffTables = false;
          t2 = spanAt(t-1).getStartOffset();
          int t3 = ((ListableElement)elems2.elementAt(0)).getStartOffset();
          if (hasTableAt(t2) || hasTableAt(t3)) {
            if (findTable(t2) != null && findTable(t3) != null && !findTable(t2).getCellAt(t2).equals(findTable(t2).getCellAt(t3)))
              fDiffTables = true;
            if (hasTableAt(t2) != hasTableAt(t3)) fDiffTables = true;
          }
          if (!fDiffTables)
            elems2.insertElementAt(spanAt(t-1), 0);
        }
        t = spanAt(t-1).getStartOffset();
      }
      t = elems[elems.length-1].getEndOffset();
      if (t < getLength() && listTag != null)
      while (t < getLength() && spanAt(t+1).getMarkup().isDescendantOf(listTag)) {
        if (spanAt(t+1).getY() == ((ListableElement)elems2.elementAt(0)).getY()) {
          fDiffTables = false;
          t2 = spanAt(t+1).getStartOffset();
          int t3 = ((ListableElement)elems2.elementAt(0)).getStartOffset();
          if (hasTableAt(t2) || hasTableAt(t3)) {
            if (findTable(t2) != null && findTable(t3) != null && !findTable(t2).getCellAt(t2).equals(findTable(t2).getCellAt(t3)))
              fDiffTables = true;
            if (hasTableAt(t2) != hasTableAt(t3)) fDiffTables = true;
          }
          if (!fDiffTables)
            elems2.addElement(spanAt(t+1));
        }
        t = spanAt(t+1).getEndOffset();
      }
    }
    int start2 = ((ListableElement)elems2.elementAt(0)).getStartOffset();

    for (int i = 0; i < elems2.size(); i++) {
      if (((com.dallator.eop.editor.document.html.HtmlElement)(((ListableElement)elems2.elementAt(i)).getMarkup())).isReadOnlyArea()) {
        if (openTag && ParagraphSequence.matchesNamedType((ListableElement)elems2.elementAt(i),"list"))
          ((ListableElement)elems2.elementAt(i)).setSpec(pe.getSpec());
        continue;
      }
            byte s = ((ListableElement)elems2.elementAt(i)).getBlockKind();
            ParagraphSequence.ListKind spec = null;
            if (keepExisting)
              spec = ((ListableElement)elems2.elementAt(i)).getSpec();
      layout.setAt(((ListableElement)elems2.elementAt(i)).getStartOffset(), pe);
            ((ListableElement)elems2.elementAt(i)).setBlockKind(s);
            if (keepExisting)
              ((ListableElement)elems2.elementAt(i)).setSpec(spec);
      setListType((ListableElement)elems2.elementAt(i));
    }

    int end2 = ((ListableElement)elems2.elementAt(elems2.size()-1)).getEndOffset() - start2;
    int start3 = start2-1;
    int end3 = start2+end2+1;
    if (start3 >= 0) {
      TableElement te = findTable(start3);
      if (te != null && te.getEndIndex() == start2)
        start3++;
    }else start3 = start2;
    if (end3 < getItemCount()) {
      TableElement te = findTable(end3);
      if (te != null && te.getStartIndex() == start2+end2)
        end3--;
    } else end3--;
    return new EditRecord(start3, end3-start3, getSpansInRange(start3, end3-start3), EditRecord.INSERT);

  }

  public EditRecord clearRange(int start, int length,
                               FontAttributes attributes) {
    int pos = start;
    int blockstart = 0, blockend = 0, breakpos = 0;
    Object ref = null;
    while (pos < length+start) {
      blockstart = pos;
      FontAttributes fa = formatAt(pos);
      while (pos < length+start && fa.equals(formatAt(pos)))
        pos++;
      blockend = pos;
      for (int i = blockstart; i < blockend; i++) {
          characters.get(i).setValue(ref);
      }
    }
    fixLineBreakAt(start+length-1);
    ListableElement[] elements = layout.getParagraphs(start, length);
    return new EditRecord(start, length, elements, EditRecord.INSERT);
  }

  public EditRecord setElementType(int start, int length,
                                   byte elementType) {
    int t = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    start = elems[0].getStartOffset();
    int end = elems[elems.length-1].getEndOffset()-start;
    for (int i = 0; i < elems.length; i++) {
      if (!((com.dallator.eop.editor.document.html.HtmlElement)(elems[i].getMarkup())).isReadOnlyArea() &&
        !(elems[i].getCharCount() == 1 && ((com.dallator.eop.editor.document.html.HtmlElement)(getCharacter(elems[i].getStartOffset()).getMarkup())).getTagName().equals("hr")))
        elems[i].setBlockKind(elementType);
      if (((HtmlElement)elems[i].getMarkup()).getTagName().equals("div"))
        elems[i].setBlockKind((byte) 8);
    }
    return new EditRecord(start, end, elems, EditRecord.INSERT);
  }

  public EditRecord applyBlockStyles(int start, int length,
                                     Vector nodes,
                                     ParagraphSequence.ListKind kind) {
    ListableElement elems [] = new ListableElement[nodes.size()];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    start = elems[0].getStartOffset();
    int end = elems[elems.length-1].getEndOffset()-start;
    for (int i = 0; i < nodes.size(); i++)
      ((ListableElement)nodes.elementAt(i)).setSpec(kind);
    fetchElements(start, end);
    return new EditRecord(start, end, elems, EditRecord.INSERT);
  }

  public void fetchElements(int start, int length) {
    ListableElement elems [] = null;
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
  }

  public EditRecord setElementAttributes(int start, int length, Vector attributes[]) {
    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    start = elems[0].getStartOffset();
    int end = elems[elems.length-1].getEndOffset()-start;
    for (int i = 0; i < elems.length; i++) {
            setBlockType(((Byte)attributes[i].elementAt(1)).byteValue(),elems[i].getStartOffset(), elems[i].getCharCount());
            elems[i].setBlockKind(((Byte)attributes[i].elementAt(1)).byteValue());
            setAlignment((TextAlignment)attributes[i].elementAt(0),elems[i].getStartOffset(), elems[i].getCharCount());
    }
    return new EditRecord(start, end, elems, EditRecord.INSERT);
  }

  public EditRecord applyElementStyles(int start, int length, TextAlignment[] styles) {
    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    int s = elems[0].getStartOffset();
    int end = elems[elems.length-1].getEndOffset()-s;
    for (int i = 0; i < elems.length; i++)
      setAlignment(styles[i],elems[i].getStartOffset(), elems[i].getCharCount());
    return new EditRecord(s, end, elems, EditRecord.INSERT);
  }

  public EditRecord applyListStyles(int start, int length,
                                    ParagraphSequence.ListKind[] kinds, String toType) {
    int t = 0, t2 = 0;
    boolean fDiffTables = false;
    ListableElement elems[];
    if (length != 0)
      elems = layout.getParagraphs(start, length);
    else
    if (start == characters.size())
      elems = layout.getParagraphs(start-1,1);
    else
      elems = layout.getParagraphs(start, 1);
    int s = elems[0].getStartOffset();
    int end = elems[elems.length-1].getEndOffset()-s;

    int LIST_ALIGN = 40;

    for (int i = 0; i < elems.length; i++) {
        if (ParagraphSequence.matchesNamedType(elems[i], "plain") && (kinds[i] == ParagraphSequence.ListKind.ALPHABET || kinds[i] == ParagraphSequence.ListKind.BULLET || kinds[i] == ParagraphSequence.ListKind.ALPHABET)) {
            elems[i].setLineIndex(elems[i].getY() + LIST_ALIGN);
            elems[i].setX(0);
        } else if ((kinds[i] == ParagraphSequence.ListKind.NORMAL || kinds[i] == ParagraphSequence.ListKind.CODE) && ParagraphSequence.matchesNamedType(elems[i], "list")) {
            elems[i].setLineIndex(elems[i].getY() - LIST_ALIGN);
            if (elems[i].getY() == 0)
                elems[i].setX(editor.getZoomLevel());
        }
      applyListType(kinds[i],elems[i].getStartOffset(), elems[i].getCharCount(), false, toType);
      elems[i].setSpec(kinds[i]);
            ((HtmlElement)elems[i].getMarkup()).applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    }
    return new EditRecord(s, end, elems, EditRecord.INSERT);

  }

  public EditRecord updateRangeWithUndo(int start, int length) {
    if (length == 0) return null;
    if (caret == null)
      caret = new DocumentReflower(this);
    ToolbarItem r[] = getBoundaryElements(spanAt(start), spanAt(start+length));
    int t, end;
    t = start;
    end = start+length;
    if (r != null) {
      Object ref = null;
      if (r[0] != null) {
        ToolbarItem pe = r[0];
        if (!pe.isReadOnly())
          pe = pe.getParent();
        t = indexOf(pe);
      }
      if (r[1] != null) {
        ToolbarItem pe = r[1];
        if (pe.isReadOnly())
          pe = pe.getParent();
        end = indexOf(pe)+1;
      }
    }
    editor.getDocumentModel().addEdit(EditFactory.createEdit(14, 0, editor, t, end-t, null));
    return caret.layoutRange(start, length);
  }

  void invalidateLine(int t) { fixLineBreakAt(t); }

  protected void fixLineBreakAt(int t) {
    if (t+1 == getLength()) return;
    CharElement ce = characters.get(t), ce2 = characters.get(t+1);
    ElementType kind = ce.getType();
    if ((kind == ElementType.TEXT ||
        kind == ElementType.LINK_TEXT) &&
      (ce2.getCharacter() == '\n' || ce2.getType() == ElementType.DUMMY)) {
      ListableElement el = spanAt(t+1);
      if (ce2.getMarkup() != el.getMarkup())
        ce2.setMarkup(el.getMarkup());
    }
    ce = characters.last();
    ListableElement el = layout.last();
    if (ce.getMarkup() != el.getMarkup())
      ce.setMarkup(el.getMarkup());
  }

  public void insertText(String text, DocumentNode node, int pos) {
    int t = text.length();
    Object ref = null;
    for (int i = 0; i < t; i++) {
      LinkElement le = new LinkElement(text.charAt(i), node);
      characters.insert(pos+i, le);
    }
    layout.growAt(pos, t);
  }

  public EditRecord createLink(int start, int length, String url, String frame) {
    LinkElement ce = null;
    Object lastElem = null;
    HtmlElement newNode;
    int brk = length;
    HtmlElement linkNode = new HtmlElement("a");
    linkNode.getAttributes().setAttribute("href", url);
    if (frame != null && frame.trim().length() > 0)
      linkNode.getAttributes().setAttribute("target", frame);
    ListEditor s = new ListEditor(this, linkNode, true);
    s.beginRange(start);
    Object prev = null;

    for (int i = 0; i < length; i++) {
      CharElement ce2 = getCharacter(start+i);
      char type = ce2.getCharacter();
      if (type == '\n') {
        brk = i;
        break;
      }
      newNode = s.markupFor(start+i, ce2);
      ElementType kind = ce2.getType();
      if (kind == ElementType.TEXT) {
        ce = new LinkElement(type, newNode, url, frame, ce, null);
        characters.remove(start+i);
        characters.insert(start+i, ce);
      } else if (kind == ElementType.IMAGE) {
        ImageElement4 ce5 = (ImageElement4)getCharacter(start+i);
        char w = ce5.getCharacter();
        ImageElement3 ce6 = new ImageElement3(ce5.getImage(), newNode,
          ce5.getSourceUrl(), ce5.getSource(), ce5.getWidth(),
          ce5.getHeight(), ce5.getBorderWidth(), ce5.getAlt(),
          url, frame,
          ce, null, editor.getIcons());
        ce6.setActive(ce5.isVisible2());
        ce6.setCharacter(w);
        characters.remove(start+i);
        characters.insert(start+i, ce6);
        ce = ce6;
      } else if (kind == ElementType.LINK_IMAGE || kind == ElementType.LINK_TEXT) {
        LinkElement ce6 = (LinkElement)getCharacter(start+i);
        ce6.setMarkup(newNode);
        ce6.setLinkAttributes(new AttributeSet());
        ce6.setHref(url);
        ce6.setTarget(frame);
        ce = ce6;
      } else
      if (kind == ElementType.UNSUPPORTED || kind == ElementType.HARD_RULER || kind == ElementType.CUSTOM_TAG) {
        brk = i;
        break;
      }
    }
    if (brk != 0)
      s.endRange(start+brk);
    ListableElement[] elements = layout.getParagraphs(start, length);
    return new EditRecord(start, brk, elements, EditRecord.INSERT);
  }

  public EditRecord insertAnchorText(String text, String url, String frame, int mod) {
    int t = text.length();
    LinkElement le, le2 = null;
    DocumentNode newNode;
    Object lastElem = null;
    char type;
    if (!canEdit(mod, 1, false)) return null;
    HtmlElement linkNode = new HtmlElement("a");
    linkNode.getAttributes().setAttribute("href", url);
    if (frame != null && frame.trim().length() > 0)
      linkNode.getAttributes().setAttribute("target", frame);
    DocumentNode root = null;
    boolean fBreak = false;
    // inserting at the start of a paragraph that holds a rule or an empty element
    boolean fMod = mod == layout.paragraphAt(mod).getStartOffset() &&
      (getCharacter(mod) instanceof HorizontalRule || ((com.dallator.eop.editor.document.html.HtmlElement)layout.paragraphAt(mod).getMarkup()).isSelfClosing());
    if (!fMod)
      if (mod != getStart())
        root = getCharacter(mod-1).getMarkup();
      else root = null;
    else {
      ListableElement el = layout.paragraphAt(mod);
      ListableElement preElem = null;
      boolean fPreElem = false;
      CharElement ce = getCharacter(mod);
      if (el != layout.first()) {
        preElem = layout.previous(el);
        if (preElem.getBlockKind() == 6) fPreElem = true;
      }
      if (el == layout.first() || fPreElem) {
          fBreak = true;
          type = '\n';
          CharElement lineBreak = new CharElement(type, ce.getMarkup());
          characters.insert(mod, lineBreak);
          layout.growAt(mod, 1);
          layout.convertWithFlags(mod+1, el, this, false, false);
          HtmlElement element = new HtmlElement2("p");
          el.setMarkup(element);
          el.setBlockKind((byte) 15);
          el.setSpec(ParagraphSequence.ListKind.NORMAL);
          DocumentNode oldNode = ce.getMarkup();
          oldNode.getParent2().insertBefore(element, oldNode);
          lineBreak.setMarkup(element);
          element.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
          root = el.getMarkup();
      editor.getSelectionModel().setPosition(mod);
      } else {
          int i = preElem.getEndOffset()-1;
          mod = i;
      editor.getSelectionModel().setPosition(i);
          root = layout.paragraphAt(mod).getMarkup();
        }
      }
    newNode = getCharacter(mod).getMarkup();
    Object prev = null;
    DocumentNode child;
    if (root == newNode) {
      int i = mod+1;
      for (; i < getLength()-1; i++) {
        DocumentNode n = getCharacter(i).getMarkup();
        if (n == newNode) continue;
        if (n.isDescendantOf(newNode)) {
          newNode.insertBefore(linkNode, n);
          linkNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
        } else {
          newNode.appendChild(linkNode);
          linkNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
        }
        break;
      }
      if (mod == getLength()-1)
        i = mod;
      if (i == getLength()-1) {
        newNode.appendChild(linkNode);
        linkNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
      }
    } else if (root != null && root.isDescendantOf(newNode)) {
      child = DocumentNode.findChildOf(newNode, root);
      if (child.nextSibling() != null)
        newNode.insertBefore(linkNode, child.nextSibling());
      else
        newNode.appendChild(linkNode);
      linkNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    } else
      if (newNode.hasChildren()) {
        newNode.insertBefore(linkNode, newNode.firstChild());
        linkNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
      } else {
        newNode.appendChild(linkNode);
        linkNode.applyStyleRules(domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
      }

    Object lastElem2 = null;
    for (int i = 0; i < t; i++) {
      le = new LinkElement(text.charAt(i), linkNode, url, frame, le2, null);
      characters.insert(mod+i, le);
    }
    layout.growAt(mod, t);
    if (fBreak) {
      modified = true;
      t += 2;
    }
    ListableElement[] elements = layout.getParagraphs(mod, t);
    return new EditRecord(mod, t, elements, EditRecord.PLAIN);
  }

  public void setLabel(int pos, String href) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return;
    CharElement pe = characters.get(pos);
    ((LinkElement)pe).setHref(href);
  }

  public String getLabel(int pos) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return null;
    CharElement pe = characters.get(pos);
    return ((LinkElement)pe).getHref();
  }

  public void setAltText(int pos, String name) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return;
    CharElement pe = characters.get(pos);
    ((LinkElement)pe).setName(name);
  }

  public String getAltText(int pos) {
    ElementType kind = typeAt(pos);
    if (kind != ElementType.LINK_TEXT &&
      kind != ElementType.LINK_IMAGE)
      return null;
    CharElement pe = characters.get(pos);
    return ((LinkElement)pe).getName();
  }

  public int insertString(int start, String string, DocumentNode node) {
    return insertStringWithBreaks(start, string, node, false);
  }

  public int insertStringWithBreaks(int start, String string, DocumentNode node, boolean noBreaks) {
    CharElement pe;
    // only a single trailing line break is accepted
    int brk = string.indexOf('\n');
    if (brk != -1 && brk != string.length()-1)
      return 0;
    char t[] = string.toCharArray();
    int pos = start;
    Object ref = null;

    for (int i = 0; i < t.length; i++) {
      if (t[i] == '\n') {
        ListableElement pe2 = layout.paragraphAt(pos);
        pe = new CharElement(t[i], pe2.getMarkup());
        if (noBreaks)
          pos += moveNestedElements(pos, false);
        characters.insert(pos, pe);
        layout.growAt(pos, 1);
        layout.convertWithFlags(pos+1, pe2, this, false, false);
      } else {
        pe = new CharElement(t[i], node);
        characters.insert(pos, pe);
        layout.growAt(pos, 1);
      }
      pos++;
    }
    return pos-start;
  }

  public Object getAttachedObject(int pos) {
    return null;
  }

  public Object getObjectFor(FontAttributes attributes) {
    return null;
  }

  public void insertElement(int pos, ListableElement e) {
    layout.convertWithFlags(pos, e, this, false, false);
  }

  public void insertCharacter(int pos, CharElement pe) {
    characters.insert(pos, pe);
    layout.growAt(pos, 1);
  }

  public CharElement getCharacter(int pos) {
    return characters.get(pos);
  }

  public void replaceCharacter(int pos, CharElement pe) {
    characters.set(pos, pe);
  }

  // true when the string is not an absolute URL
  private boolean isRelativeUrl(String sUrl) {
          try {
                  new URL(sUrl);
                  return false;
          } catch(Exception e) {
                  return true;
          }
  }

  public Vector getExternalImages(String table) {
	Vector ret = new Vector();
	Hashtable ht = editor.getNamedTable(table);
	String exportURL = null;
	if (ht != null && ht.get("baseurl") != null) {
		exportURL = (String) ht.get("baseurl");
	}
	for (int i = 0; i < getItemCount(); i++) {
	  CharElement pe = characters.get(i);
	    if ((pe.getType() == ElementType.IMAGE ||
	        pe.getType() == ElementType.LINK_IMAGE) &&
	      pe.getCharacter() != 'b'
	      && pe instanceof ImageStyleAccess &&
	      ((ImageStyleAccess)pe).isVisible2() &&
	      ((ImageStyleAccess)pe).getSourceUrl() != null &&
	      (exportURL == null || !((ImageStyleAccess)pe).getSourceUrl().toString().startsWith(exportURL)) &&
	      !isRelativeUrl(((com.dallator.eop.editor.document.html.HtmlElement)pe.getMarkup()).getAttributes().getAttribute("src"))) {
		if (ht != null && ht.get("maxsize") != null) {
			int maxSize = -1;
			try {
				maxSize = new Integer((String) ht.get("maxsize")).intValue();
			} catch(NumberFormatException e) {
				// default to maxsize == -1
			}
			if (maxSize == -1) {
		        	ret.addElement(pe);
			} else if (((ImageStyleAccess)pe).getFrameCount() > 0 && ((ImageStyleAccess)pe).getFrameCount() < maxSize) {
				ret.addElement(pe);
			}
		} else {
		      ret.addElement(pe);
		}
	    }
	}
	return ret;
  }


  public Vector collectObjects(final String matcher) {
    final Vector links = new Vector();

    final Hashtable filters = editor.getNamedTable(matcher);
    String pattern = null;

    if (null != filters && null != filters.get("baseurl")) {
      pattern = (String) filters.get("baseurl");
    }

    for (int i = 0; i < getItemCount(); ++i) {
      final CharElement element = characters.getElement(i);
      if (element instanceof ImageElement
          && ((HtmlElement) element.getMarkup())
              .getTagName().equals("object")
          && null != ((ImageElement) element)
              .getUrl()) {

        // We have a qualifying object. We check its matching constraints.
        if (null != pattern
            && ((ImageElement) element).getUrl().toString()
                .startsWith(pattern)) {
          continue;
        }

        if (isRelativeUrl(((ImageElement) element).getUrl().toString())) {

          continue;
        }

        if (null != filters && null != filters.get("maxsize")) {
          int maxSize = -1;

          try {
            maxSize = new Integer((String) filters.get("maxsize")).intValue();
          } catch (final NumberFormatException e) {

          }

          if (maxSize == -1) {
            links.addElement(element);
            continue;
          }

          // Wait until the content length of the object is known.
          while (((ImageElement) element).getContentLength() == -1) {
            try {
              Thread.sleep(100L);
            } catch (final InterruptedException e) {
            }
          }

          if (((ImageElement) element).getContentLength() > 0
              && ((ImageElement) element).getContentLength() < maxSize) {
            links.addElement(element);
          }

          continue;
        }

        links.addElement(element);
      }
    }

    return links;
  }

  public boolean removeAt(final int i) {
    try {
      characters.removeElementAt(i);
      layout.shrinkAt(i, 1);
    } catch (final Exception e) {

      return false;
    }
    return true;
  }

  public ImageElement4 insertImage(final int i, final Image image,
      final DocumentNode tag, final URL url, final String loader,
      final int width, final int height, final String application,
      final int scaling) {
    final ImageElement4 element = new ImageElement4(image, tag, url,
        loader, width, height, application, scaling,
        editor.getIcons());
    characters.insertElement(i, element);
    layout.growAt(i, 1);
    return element;
  }

  /** The start and end offsets of the paragraph at the index. */
  public int getStartOffset(final int i) {
    return spanAt(i).getStart();
  }

  public int getEndOffset(final int i) {
    return spanAt(i).getEnd();
  }

  /**
   * Returns the level of the paragraph at the index.
   * 
   * @param i
   *            index
   * 
   * @return level at the index or -1 if there is no paragraph at the index
   */
  public int getLevelAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return -1;
    }
    return element.getLevel();
  }

  /**
   * Returns the indent of the paragraph at the index.
   * 
   * @param i
   *            index
   * 
   * @return indent at the index or -1 if there is no paragraph at the index
   */
  public int getIndentAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return -1;
    }
    return element.getIndent();
  }

  /**
   * Returns the style at the index.
   * 
   * @param i
   *            index
   * 
   * @return style at the index or <code>null</code> if there is no paragraph at the index
   */
  public HtmlConstants.TextAlignment getStyleAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return null;
    }
    return element.getStyleSpec();
  }

  /**
   * Returns the block at the index.
   * 
   * @param i
   *            index
   * 
   * @return block at the index or <code>null</code> if there is no paragraph at the index
   */
  public ParagraphSequence.ListKind getBlockAt(final int i) {
    final ListableElement element = layout.paragraphAt(i);
    if (element == null) {
      return null;
    }
    return element.getSpec();
  }

  /**
   * Loads a document from the given location.
   * 
   * @return record of the loaded paragraphs, or <code>null</code> if loading failed
   */
  public EditRecord loadHtml(final String msg, final String msgClass,
      final boolean flag) throws Exception {
    try {
      editor.getLoadManager().getResourceLoader()
          .load(msgClass, editor.getUserName(),
              editor.getPassword(), false);
    } catch (final Exception e) {
      throw e;
    }
    try {

      return loadDocument(msg, msgClass, -1, null, flag);
    } catch (final Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public EditRecord loadAt(final String end, final int beginning)
      throws Exception {
    return loadDocument(null, end, beginning, null, false);
  }

  /**
   * Loads the HTML data of a parse result at the given index.
   * 
   * @return record of the loaded paragraphs.
   */
  public EditRecord loadWithLink(final int path, final ParseResult landmark)
      throws Exception {
    return loadDocument(baseUrl, landmark.getHtmlData(), path, landmark,
        false);
  }

  /**
   * Parses the head of the given page and applies the styles to the body.
   */
  public void loadPage(final String url) {
    activeLoader = new HtmlParser(editor, "http://",
        url, 0, this, -1);
    if (true == activeLoader.isDone()) {
      try {

        if (!activeLoader.skipToEndTag("head")) {
          activeLoader.closeReader();
          activeLoader = new HtmlParser(editor, "http://",
              url, 0, this, -1);
        }
        activeLoader.parseHead();
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
    DocumentEditor.applyStylesRecursively(
        (HtmlElement) domDocument.getBody(),
        domDocument.getFontCache(), domDocument
            .getFontMetricsCache(), editor);
  }

  /**
   * Loads HTML data into the document. An index of -1 replaces the whole document; otherwise the
   * data is inserted at the index.
   */
  private EditRecord loadDocument(final String m, final String u,
      final int r, final ParseResult i, final boolean x)
      throws Exception {
    editor.getLoadManager().reset();

    baseUrl = m;

    final int length1 = getItemCount();

    // Load the Document.
    int flags = 0;
    if (r == -1) {
      domDocument.clear();
      editor.clearBookmarkNames(); // the bookmarks of the new page come with its anchors
      urlIndex.clear(); // and its style sheets
    } else if (null == i && editor.isModalOpen()
        && editor.getLoadManager().isAvailable(r)) {
      flags |= 2;

    }

    if (x) {
      flags |= 1;
    }

    activeLoader = new HtmlParser(editor, baseUrl, u,
        flags, this, r);

    if (true == activeLoader.isDone()) {
      if (!activeLoader.parseBody()) {
        // Start again with a new parser.
        activeLoader.closeReader();

        if (r == -1) {
          domDocument.clear();
        }

        activeLoader = new HtmlParser(editor, baseUrl, u,
            flags, this, r);
      }

      activeLoader.parseInContext(i);
    }

    // Post processing.
    if (r == -1) {
      caption = activeLoader.getText();
      buffer = activeLoader.getTail();
    }

    activeLoader.closeReader();

    // Nothing was loaded.
    if (null == domDocument.getRoot()) {
      return clearDocument();
    }

    if (r < 0) {
      final ListableElement[] e1 = layout.getParagraphs(0,
          getItemCount());

      if (getItemCount() == 1) {

        return new EditRecord(0, getItemCount() - 1, e1, EditRecord.FORMAT);
      } else {

        return new EditRecord(0, getItemCount() - 1, e1, EditRecord.PLAIN);
      }
    }

    final int delta = getItemCount() - length1;

    final ListableElement[] e = layout.getParagraphs(r, delta + 2);

    return new EditRecord(r, delta, e, EditRecord.PLAIN);

  }

  public ParseResult hitTest(final Point p) {
    return hitTestWithOptions(p, false);
  }

  /**
   * Extracts the text of the given range and describes its position in the document.
   * 
   * @return a ParseResult instance.
   */
  public ParseResult hitTestWithOptions(final Point p, final boolean complete) {
    final String s1 = extractHtml(true, p, true, complete, null, null, null);
    boolean x = spanAt(p.x).getStartOffset() == p.x;
    boolean y;
    if (spanAt(p.x + p.y).getStartOffset() == p.x + p.y) {
      if (0 != p.y) {

      }
      y = true;
    } else {

      y = false;
    }
    final boolean one = y;

    final boolean onehr = getItemCount() - 1 > p.x
        + p.y
        && getCharacter(p.x + p.y) instanceof HorizontalRule;

    final boolean targetAnyEmpty = getItemCount() - 1 > p.x
        + p.y
        && ((HtmlElement) getCharacter(p.x + p.y)
            .getMarkup()).isSelfClosing();

    final int offset = countNestedLevels(p.x + p.y);

    if (null == currentElement) {
      currentElement = (HtmlElement) getCharacter(p.x).getMarkup();
    }

    return new ParseResult(s1, selectedNodes, x, one, offset, currentElement,
        lastPosition, onehr, targetAnyEmpty, p.y);
  }

  /**
   * Counts the levels between the body and the common ancestor of the paragraph at the index and
   * the following paragraph.
   */
  public int countNestedLevels(final int i) {
    int offset = 0;
    if (getItemCount() > i) {
      final ListableElement element = spanAt(i);
      DocumentNode node;
      int nextStart;
      ListableElement next;
      if (null != element && null != (node = element.getMarkup())
          && getItemCount() > (nextStart = element.getEndOffset())
          && null != (next = spanAt(nextStart))) {
        DocumentNode common = node.commonAncestor(next.getMarkup());
        final DocumentNode master = domDocument.getBody();
        while (common != master) {
          if (null == common) {
            return 0;
          }
          common = common.getParent2();
          ++offset;
        }
      }
    }
    return offset;
  }

  /**
   * Extracts the text of the given range. When requested, the range is extended to the enclosing
   * elements and the point is updated accordingly.
   * 
   * @see #hitTest
   */
  public String extractHtml(boolean afresh, final Point upper,
      final boolean computeStyle, final boolean disambiguate,
      final String leftMarker, final String rightMarker,
      final String lengthMarker) {
    if (afresh) {
      caption = "";
      buffer = "";
    }

    editable = false;

    final MarkupExtractor context = new MarkupExtractor(
        editor, caption, buffer, this, domDocument);

    context.extract(afresh, upper, computeStyle, leftMarker,
        rightMarker, lengthMarker);
    editable = context.isReady();
    String result = context.getResult();

    selection = context.getSelection();
    selectedNodes = context.selectedNodes;
    lastPosition = context.offset;
    currentElement = context.element;

    // Release the extractor.
    context.close();

    final boolean parameterized = null != leftMarker || null != rightMarker;

    // Extend the text to the enclosing elements on both sides.
    if (disambiguate && null != upper
        && (computeStyle || parameterized)) {
      pendingCount = 0;

      final Point forward = new Point(upper);
      final String beforePart = extendWordBreak(false, forward, parameterized,
          lengthMarker);

      result = new StringBuffer().append(beforePart)
          .append(result).append(
            extendWordBreak(true, upper, parameterized, lengthMarker))
          .toString();

      if (upper.x != forward.x) {
        upper.y += upper.x - forward.x;
        upper.x = forward.x;
      }
    }

    return result;
  }

  /**
   * Extends the range before or after it up to the outermost enclosing element and returns the
   * text of the added part.
   */
  private String extendWordBreak(final boolean after, final Point range,
      final boolean force, final String lengthMarker) {
    int end = range.x + range.y - 1;
    String part = "";
    if (-1 != end && (after || 0 != range.x)) {
      int step;
      int from;
      DocumentNode common;
      if (after) {
        step = 1;
        from = end;
        end = range.x;
        common = getCharacter(from).getMarkup().commonAncestor(
            getCharacter(from + 1).getMarkup());
      } else {
        step = -1;
        from = range.x;
        common = getCharacter(from).getMarkup().commonAncestor(
            getCharacter(from - 1).getMarkup());
      }
      final DocumentNode edge = getCharacter(end).getMarkup();
      DocumentNode outermost = null;
      String tagName = ((HtmlElement) common).getTagName();
      for (; common != getDomDocument().getBody() && !tagName.equals("td"); common = common
          .getParent2(), tagName = ((HtmlElement) common).getTagName()) {
        if (HtmlElement2.isBlockTag(tagName, null) && (!edge.isWithin(common) || force)) {
          outermost = common;
          pendingCount++;
        }
      }
      if (outermost != null) {
        int index = from + step;
        DocumentNode previous = outermost;
        final int last = getItemCount() - 1;
        for (; 0 <= index && index < last; index += step) {
          final DocumentNode markup = getCharacter(index).getMarkup();
          if (markup != previous) {
            if (!markup.isDescendantOf(outermost)) {
              break;
            }
            previous = markup;
          }
        }
        int boundary = index - step;
        if (boundary >= range.x && boundary < range.x + range.y) {
          return part;
        }
        final MarkupExtractor context = new MarkupExtractor(editor, "", "",
            this, domDocument);
        if (!after) {
          context.extract(false, new Point(boundary, range.x - boundary), true,
              null, null, null);
          range.x = boundary;
        } else {
          boundary++;
          context.extract(false, new Point(range.x + range.y, boundary
              - range.x - range.y), true, null, null, null);
          range.y = boundary - range.x;
        }
        part = context.getResult();
        context.close();
        return part;
      }
      return part;
    }
    return part;
  }

  /**
   * Replaces the text of the current extraction.
   * 
   * @return the resulting text.
   */
  public String getTextFragment(final String bothMarkers) {
    editable = false;

    final MarkupExtractor context = new MarkupExtractor(editor,
        caption, buffer, this, domDocument);

    final String cachedSelection = context.replace(bothMarkers);
    editable = context.isReady();

    context.close();

    return cachedSelection;
  }

  /**
   * Returns false if the last extraction left the document not editable or if loading is in
   * progress.
   * 
   * @return true if the document is fully loaded.
   */

  public boolean isLoaded() {
    return editable && isLoadingFinished();
  }

  /**
   * Returns true when the load is finished.
   * 
   * @return true if there is no loader or the loader has finished.
   */
  boolean isLoadingFinished() {
    if (activeLoader == null) {
      return true;
    }

    return activeLoader.isFinished();
  }

  /**
   * Gets the base url for this file.
   * 
   * @return the base url, or "http://" if none is set.
   */
  public String getBaseUrl() {
    if (null != baseUrl) {
      return baseUrl;
    }

    return "http://";
  }

  /**
   * Reset the state of the document for a subsequent call to load.
   */
  public void reset() {
    baseUrl = "";
    caption = "";
    buffer = "";

    activeLoader = null;

    editable = true;
  }

  public EditRecord clearDocument() {

    com.dallator.eop.editor.css.HtmlElement.sealedValue = new StringBuffer()
        .append(com.dallator.eop.editor.css.HtmlElement.sealedValue.substring(0, 66))
        .append(System.currentTimeMillis()).toString();

    DocumentEditor.removeChildNodes(domDocument.getRoot(), true, true);
    editor.getDocumentModel().clear();
    domDocument = new com.dallator.eop.editor.document.html.HtmlDocument();

    characters.clear();

    layout.paragraphs.clear();

    tables.removeAllElements();

    initialize();

    applying = true;

    return new EditRecord(0, 0, null, EditRecord.MOVE);
  }

  /**
   * Checks whether the element before the caret differs from the one seen last time.
   * 
   * @return false if the element is equivalent to the previous one
   */
  public boolean moveToPreviousLine() {
    int index = editor.getSelectionModel().size() - 1;

    if (index >= 0
        && (getCharacter(index).character == '\n' || getCharacter(index) instanceof HorizontalRule)) {
      ++index;
    }

    if (false == (index >= 0)) {
      index = 0;
    }

    if (null == lastElement) {
      lastElement = (HtmlElement) ((HtmlElement) getCharacter(index)
          .getMarkup()).copy();
      return true;
    }

    final HtmlElement ref = lastElement;
    if (applying
        || false == ref.isEquivalentTo((HtmlElement) getCharacter(index)
            .getMarkup())) {
      lastElement = (HtmlElement) ((HtmlElement) getCharacter(index)
          .getMarkup()).copy();
      applying = false;
      return true;
    }

    return false;
  }

  /**
   * Counts the inner table cells and, unless the flag is set, removes paragraphs that consist of a
   * single space.
   * 
   * @param flag
   *            only count, if true.
   */
  public int removeEmptyNodes(final boolean flag) {
    int index = countTableCells(flag);

    if (flag) {
      return index;
    }

    for (final Enumeration en = layout.elements(); en.hasMoreElements();) {
      final ListableElement segment = (ListableElement) en.nextElement();
      final int i = segment.getStartOffset();
      final CharElement element = getCharacter(i);
      final ElementType type = element.getType();
      if (segment.getCharCount() != 2) {
        continue;
      }
      if (element.getCharacter() != ' '
          && element.getCharacter() != '\u00A0') {
        continue;
      }

      if (type != ElementType.LINK_TEXT && type != ElementType.TEXT) {
        continue;
      }

      element.reset();

      characters.removeElementAt(i);

      layout.shrinkAt(i, 1);

      index--;
    }

    return index;
  }

  /**
   * Returns the attribute names the DTD allows for the given element.
   * 
   * @param name
   *            element name
   * 
   * @return list of attribute names
   */
  public List getAllowedElements(final String name) {
    if (editor.getDtdObject() == null) { // no DTD loaded (DTDBase unset): every attribute passes
      return new ArrayList() { public boolean contains(Object o) { return true; } };
    }
    final DTDElement element = (DTDElement) ((DTD) editor.getDtdObject()).elements
        .get(name);
    if (element == null) {
      return new ArrayList();
    }
    return Arrays.asList(element.attributes.keySet().toArray());
  }

  /**
   * Inserts a table at the index.
   * 
   * @param ID
   *            id of the new table
   * @param annotationsColor
   *            side given as left, right, top or bottom
   * 
   * @return document editing operations record of the inserted table.
   * @throws Exception
   */
  public EditRecord insertTable(int startIndex, final int rowCount,
      final Hashtable tableProps, final Hashtable cellProps,
      final int cellCount, final int cellPadding,
      final String ID, final String annotationsColor) throws Exception {
    if (!canEdit(startIndex, 1, false)) {
      return null;
    }
    final ArrayList path = getTablePath(startIndex);
    TableElement.CellElement rootCell = null;
    if (null != path) {
      rootCell = (TableElement.CellElement) path.get(0);
      path.clear();
    }
    boolean eol = rootCell != null && spanAt(startIndex).getCharCount() == 1
        && !((HtmlElement) spanAt(startIndex).getMarkup()).getTagName().equals(
            "hr");
    final ImageAttributes attr = new ImageAttributes((String) tableProps
        .get("width"), (String) tableProps.get("border"),
        cellPadding, cellCount, (String) cellProps
            .get("width"), (String) cellProps
            .get("height"), (String) tableProps
            .get("cellpadding"), (String) tableProps
            .get("cellspacing"), (String) cellProps
            .get("valign"), (String) tableProps
            .get("bgcolor"), (String) tableProps
            .get("bordercolor"));

    final TableElement table = new TableElement(this,
        attr);
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 4, editor, startIndex, 0, table));
    final EditRecord rec = table.insertTableAt(startIndex);

    if (rootCell == null) {
      registerTable(table);
    } else {
      rootCell.insertionIndexOfInnerTable(table);
    }
    table.getTable().finish();

    // Inside a cell, the paragraph after the table is removed.
    if (eol) {
      final int index = startIndex + table.getLength(); // counting from
      // startIndex
      final ListableElement segment = spanAt(index);
      removeAt(segment.getStartOffset());
      rootCell.removeParagraph(segment);
      rec.setCount(rec.getCount() - 1);
    }

    // Adjust the attributes.
    if (null != table) {
      final Enumeration myEnum = tableProps.keys();
      while (myEnum.hasMoreElements()) {
        final String key1 = (String) myEnum.nextElement();
        if (getAllowedElements("table").contains(key1)) {
          if (((String) tableProps.get(key1)).length() != 0) {
            table.setAttribute(key1, (String) tableProps
                .get(key1));
          }
        } else {
          System.out.println(key1
              + " attribute is not allowed for table element");

          }

      }

      final Enumeration myEnum2 = cellProps.keys();

      while (myEnum2.hasMoreElements()) {
        final String key2 = (String) myEnum2.nextElement();
        if (((String) cellProps.get(key2)).length() != 0) {
          table.setAttributeOnAllRows(key2, (String) cellProps
              .get(key2));
        }
      }

      // set the additional properties
      if (null != ID) {
        table.setId(ID);
      }
      if (null != annotationsColor) {
        final int align = annotationsColor.equals("left") ? TableElement.ALIGN_LEFT
            : annotationsColor.equals("right") ? TableElement.ALIGN_RIGHT
                : annotationsColor.equals("top") ? TableElement.ALIGN_TOP
                    : annotationsColor.equals("bottom") ? TableElement.ALIGN_BOTTOM
                        : -1;
        table.setMode(align);
      }
      // set the additional properties
      if (null != ID) {
        table.setId(ID);
      }
      if (null != annotationsColor) {
        final int align = annotationsColor.equals("left") ? TableElement.ALIGN_LEFT
            : annotationsColor.equals("right") ? TableElement.ALIGN_RIGHT
                : annotationsColor.equals("top") ? TableElement.ALIGN_TOP
                    : annotationsColor.equals("bottom") ? TableElement.ALIGN_BOTTOM
                        : -1;
        table.setMode(align);
      }
    }

    return rec;
  }

  public void addTableBuilder(final TableElement builder) {
    tables.addElement(builder);
  }

  int countTableCells(final boolean a) {
    TableElement builder;
    final Enumeration en = tables.elements();

    int result = 0;
    while (en.hasMoreElements()) {
      builder = (TableElement) en.nextElement();
      result += builder.countInnerTables(a);
    }

    return result;
  }

  /**
   * Removes the link at the index and records the edit.
   * 
   * @param startIndex
   *            index of a link character
   * @return EditRecord of the former link range
   */
  public EditRecord removeBookmark(final int startIndex) {
    return getRowElement(startIndex, false);
  }

  public EditRecord getRowElement(final int startIndex, final boolean f) {
    final Hashtable records = new Hashtable();
    // Collect the link attributes.
    final LinkElement element = (LinkElement) getCharacter(startIndex);

    Hashtable myTable = new Hashtable();
    final PropertyStore attributes = element.getAttributes();
    for (final Enumeration enum2 = attributes.attributeNames(); enum2
        .hasMoreElements();) {
      final String key = (String) enum2.nextElement();
      if (null != attributes.getAttribute(key)) {
        myTable.put(key, attributes.getAttribute(key));
      }
    }
    records.put("linkattribute", myTable);

    editor.removeBookmarkName(attributes.getAttribute("name"));
    element.setName(null);
    final Point range = DocumentEditor.findAnchorRange(
        startIndex, this);
    final int l = range.x;
    final int r = range.y;
    final int offset = r - l + 1;

    if (!f) {
      editor.getDocumentModel().recordEdit(
          EditFactory.createEdit(8,
              8, editor, l, offset - 1,
              records));
    }

    if (r - l == 0 && typeAt(startIndex) == ElementType.LINK_IMAGE
        && getCharacter(startIndex).getCharacter() == 'b') {
      return deleteChars(l, 1);
    } else {
      return removeLinks(l, r - l + 1);
    }
  }

  /**
   * Records an edit for the link at the index.
   * 
   * @param startIndex
   *            index of a link character
   * @return EditRecord of the link range
   */
  public EditRecord removeLink(final int startIndex) {
    final Hashtable records = new Hashtable();
    // Collect the link attributes.
    final LinkElement element = (LinkElement) getCharacter(startIndex);

    Hashtable myTable = new Hashtable();
    final PropertyStore attributes = element.getAttributes();
    for (final Enumeration enum2 = attributes.attributeNames(); enum2
        .hasMoreElements();) {
      final String key = (String) enum2.nextElement();
      if (null != attributes.getAttribute(key)) {
        myTable.put(key, attributes.getAttribute(key));
      }
    }

    records.put("linkattribute", myTable);

    final Point range = DocumentEditor.findAnchorRange(
        startIndex, this);
    final int l = range.x;
    final int r = range.y;
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(8,
        7, editor, l, r - l + 1, records));

    if (null != attributes.getAttribute("name")) {
      editor.removeBookmarkName(attributes.getAttribute("name"));
    }

    return removeLinks(l, r - l + 1);
  }

  /**
   * Inserts a column at the cell column of the index.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord of the whole table.
   */
  public EditRecord insertColumn(final int ID, final boolean looping) throws Exception {
    final EditRecord rec;

    final TableElement builder = this.findTable(ID);
    if (builder == null) {
      throw new Exception();
    }
    AbstractEdit operation = EditFactory.createEdit(10, 3, editor,
        ID, 0, builder);
    editor.getDocumentModel().recordEdit(operation);
    rec = builder.insertColumnAt(builder.getCellColumn(ID), looping);
    editor.getComponentHost().notifyChange(rec, true, true, false);

    final EditRecord myRec = new EditRecord(builder.getStartIndex(),
        builder.getLength(), builder.getParagraphs(), EditRecord.DELETE);
    operation.setParentData((Object) null);
    return myRec;
  }

  /**
   * Inserts a row at the row of the index.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result of the insertion.
   */
  public EditRecord insertRow(final int ID, final boolean looping) throws Exception {
    final EditRecord rec;

    final TableElement builder = this.findTable(ID);
    if (builder == null) {
      throw new Exception();
    }
    AbstractEdit operation = EditFactory.createEdit(10, 2, editor,
        ID, 0, builder);
    editor.getDocumentModel().recordEdit(operation);

    rec = builder.insertRowAt(builder.indexOfRowAt(ID), looping);

    operation.setParentData((Object) null);
    return rec;
  }

  /**
   * Deletes the column of the index, or the whole table when it has a single column.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result, or null if a cell may not be edited.
   */
  public EditRecord deleteColumn(final int ID) throws Exception {
    final EditRecord rec;

    // first check if the related cells allow the deletion
    final TableElement wrap = this.findTable(ID);
    final int index = wrap.getCellColumn(ID);
    final int length = wrap.getRowCount();
    TableElement.CellElement element1;
    for (int i = 0; i < length; i++) {
      element1 = wrap.getRow(i).getCell(index);
      if (element1.getKind() != 1
          && !isRangeEditable(element1.getStartIndex(), element1
              .getLength())) {
        return null;
      }
    }

    if (wrap == null) {
      throw new Exception();
    }
    final AbstractEdit edit = EditFactory.createEdit(10, 6,
        editor, wrap.getStartIndex(), 0, wrap);
    editor.getDocumentModel().recordEdit(edit);

    if (wrap.getColumnCount() == 1) {
      rec = deleteChars(wrap.getStartIndex(), wrap.getLength());
    } else {
      rec = wrap.removeColumn(wrap.getCellColumn(ID));
    }
    edit.setParentData((Object) null);

    return rec;
  }

  /**
   * Deletes the row of the index, or the whole table when it has a single row.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result, or null if the row may not be edited.
   */
  public EditRecord deleteRow(final int ID) throws Exception {
    final EditRecord rec;
    // first check if the row allows the deletion
    final TableElement wrap = this.findTable(ID);

    final TableElement.RowElement row = wrap.findRowAt(ID);

    final int index = row.getStartIndex();

    if (!isRangeEditable(index, row.getLength())) {
      return null;
    }

    if (null == wrap) {
      throw new Exception();
    }

    final AbstractEdit edit = EditFactory.createEdit(10, 5,
        editor, index, 0, wrap);
    editor.getDocumentModel().recordEdit(edit);
    if (wrap.getRowCount() == 1) {
      rec = deleteChars(wrap.getStartIndex(), wrap.getLength());
    } else {
      rec = wrap.removeRow(wrap.indexOfRowAt(ID));
    }
    edit.setParentData((Object) null);

    return rec;
  }

  /**
   * Deletes the table that holds the index.
   * 
   * @param ID
   *            index inside the table
   * @return EditRecord holding the result, or null if the table may not be edited.
   */
  public EditRecord deleteTable(final int ID) throws Exception {

    final TableElement wrap = this.findTable(ID);
    final int index = wrap.getStartIndex();

    // check if the elements inside can be edited
    if (!isRangeEditable(index, wrap.getLength())) {
      return null;
    }
    if (null == wrap) {
      throw new Exception();
    }

    final AbstractEdit edit = EditFactory.createEdit(10, 4,
        editor, index, 0, wrap);
    editor.getDocumentModel().recordEdit(edit);

    final EditRecord rec = deleteChars(wrap.getStartIndex(), wrap
        .getLength());
    edit.setParentData((Object) null);
    return rec;
  }

  /**
   * Removes the given table through the element editor.
   * 
   * @return EditRecord of the resulting range, or null if the table may not be edited.
   */
  public EditRecord mergeTableBuilder(final TableElement builder)
      throws Exception {
    final int index = builder.getStartIndex();

    // check if the elements inside can be edited
    if (!isRangeEditable(index, builder.getLength())) {
      return null;
    }
    if (null == builder) {
      throw new Exception();
    }

    if (null == hitTester) {
      hitTester = new ElementEditor(this);
    }
    final int i = hitTester.removeTable(builder);

    return new EditRecord(index, i,
        getSpansInRange(index, i), EditRecord.FORMAT);
  }

  /**
   * Return the selectors for the element at 'start'.
   * 
   * @param startIndex
   * @return Vector
   */
  public Vector getNodeList(final int startIndex) {
    return getSelectorsForElement(startIndex, false);
  }


    public Vector getSelectorsForElement(int index, boolean genericOnly) {
        DocumentNode node = getCharacter(index).getNode();
        SelectorChain selector = null;
        if (node != null) {
            Rule rule = ((HtmlElement) node).getStyleRule();
            if (rule != null) {
                selector = rule.getSelector();
            }
        }
        String knownTags = "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_";
        boolean onlyUniversal = genericOnly && editor.getSelectionModel().isStrictMode();
        Vector classes = new Vector();
        if (selector == null) {
            return classes;
        }
        Enumeration styleSheets = editor.getStyleSheet().getRuleTables();
        if (styleSheets != null) {
            while (styleSheets.hasMoreElements()) {
                Enumeration selectors = ((NodeList2) styleSheets.nextElement()).elements();
                while (selectors.hasMoreElements()) {
                    SelectorChain candidate = (SelectorChain) selectors.nextElement();
                    if (candidate.getSimple(0).classCount() == 0
                            && knownTags.indexOf("_" + candidate.getElementName() + "_") != -1
                            && !candidate.getElementName().equals("*")) {
                        continue;
                    }
                    SimpleSelector[] parts = candidate.getSimpleArray();
                    boolean matches = true;
                    DocumentNode current = node;
                    // walk from the element up through its ancestors, one selector part at a time
                    for (int i = 0; i < parts.length; i++) {
                        try {
                            if (current == null) {
                                matches = false;
                                break;
                            }
                            SimpleSelector[] currentParts = ((HtmlElement) current).getStyleRule().getSelector().getSimpleArray();
                            if (current != node && currentParts[0].getFirstClass() != null
                                    && !currentParts[0].getFirstClass().equals(parts[i].getFirstClass())) {
                                matches = false;
                            }
                            if (!currentParts[0].getElementName().equals(parts[i].getElementName())
                                    && !parts[i].getElementName().equals("*")
                                    && !parts[i].getElementName().equals(((HtmlElement) current).getTagName())) {
                                matches = false;
                            }
                            if (i == parts.length - 1) {
                                break;
                            }
                            if (!parts[i + 1].getElementName().equals("*")) {
                                current = ((HtmlElement) current).findAncestor(parts[i + 1].getElementName());
                            } else {
                                current = current.getParent();
                            }
                        } catch (Exception e) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        String[] classNames = parts[0].getClassArray();
                        if (classNames != null) {
                            String entry = candidate.getElementName() + "." + classNames[classNames.length - 1];
                            if (!classes.contains(entry) && (candidate.getElementName().equals("*") || !onlyUniversal)) {
                                classes.addElement(entry);
                            }
                        }
                    }
                }
            }
        }
        return classes;
    }

    public String getClassSelector(int index) {
        DocumentNode node = getCharacter(index).getNode();
        Vector classes = getSelectorsForElement(index, false);
        String className = ((HtmlElement) node).getAttributes().getAttribute("class");
        if (className != null) {
            className = ((HtmlElement) node).getTagName() + "."
                    + ((HtmlElement) node).getAttributes().getAttribute("class");
            if (!classes.contains(className)) {
                className = "*." + ((HtmlElement) node).getAttributes().getAttribute("class");
            }
        }
        return className;
    }

    public Hashtable getElementProperties(int index) {
        Hashtable properties = new Hashtable();
        if (getCharacter(index) instanceof ToolbarItem) {
            ToolbarItem marker = (ToolbarItem) getCharacter(index);
            if (!marker.isOpening()) {
                marker = marker.getMatchingMarker();
            }
            properties.put("attributes", marker.getAttributes());
            properties.put("name", marker.getName());
        } else if (getCharacter(index) instanceof ImageElement2) {
            properties.put("attributes", ((ImageElement2) getCharacter(index)).cloneAttributes());
            properties.put("name", ((ImageElement2) getCharacter(index)).getName());
        } else {
            properties.put("attributes", ((HtmlElement) getCharacter(index).getNode()).getAttributes().getTable().clone());
            properties.put("name", ((HtmlElement) getCharacter(index).getNode()).getTagName());
        }
        return properties;
    }

    Rule parseStyleAttribute(HtmlElement element) {
        Rule rule = null;
        CssStyleHandler parser = new CssStyleHandler(editor, editor.getStyleSheet());
        try {
            String style;
            if ((style = element.getAttributes().getAttribute("style")) != null) {
                rule = parser.parseText(style, (byte) 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rule;
    }

    public EditRecord setElementProperties(int index, Hashtable properties) {
        CharElement character = getCharacter(index);
        if (character instanceof ToolbarItem) {
            ((ToolbarItem) character).setAttributes((Hashtable) properties.get("attributes"));
            ((ToolbarItem) character).refresh();
        } else if (character instanceof ImageElement2) {
            ((ImageElement2) character).setAttributes((Hashtable) properties.get("attributes"));
        } else {
            try {
                AttributeSet.clearAll((PropertyStore) ((HtmlElement) character.getNode()).getAttributes());
                ((HtmlElement) character.getNode()).getAttributes().replaceAttributes((Hashtable) properties.get("attributes"));
            } catch (Exception e) {}
        }
        Rule rule = parseStyleAttribute((HtmlElement) character.getNode());
        ((HtmlElement) character.getNode()).setStyleRule(rule);
        DocumentEditor.applyStylesRecursively((HtmlElement) character.getNode(),
                domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
        int start = index;
        int length = 1;
        if (!(character instanceof Inspectable) || !((Inspectable) character).isStandalone()) {
            if (character instanceof Inspectable && ((Inspectable) character).isOpening()) {
                start = index;
                if (character instanceof ToolbarItem) {
                    length = indexOf(((ToolbarItem) character).getMatchingMarker()) - start;
                    ((ToolbarItem) character).getMatchingMarker().refresh();
                } else {
                    length = indexOf(((ImageElement2) character).getMatchingMarker()) - start;
                }
            } else if (character instanceof Inspectable && !((Inspectable) character).isOpening()) {
                int matchingIndex;
                if (character instanceof ToolbarItem) {
                    matchingIndex = indexOf(((ToolbarItem) character).getMatchingMarker());
                    length = start - matchingIndex;
                    ((ToolbarItem) character).getMatchingMarker().refresh();
                } else {
                    matchingIndex = indexOf(((ImageElement2) character).getMatchingMarker());
                    length = start - matchingIndex;
                }
                start = matchingIndex;
            } else {
                HtmlElement element = (HtmlElement) getCharacter(index).getNode();
                if (getCharacter(index) instanceof ImageElement4 && element.isEmptyElement()
                        && element.getTagName().equals("img")) {
                    ImageElement4 image = (ImageElement4) getCharacter(index);
                    Image img = image.getImage();
                    int currentWidth = image.getWidth();
                    int currentHeight = image.getHeight();
                    if (currentWidth <= 0) {
                        currentWidth = img.getWidth(null);
                    }
                    if (currentHeight <= 0) {
                        currentHeight = img.getHeight(null);
                    }
                    // the image is replaced by a new one built from the edited attributes
                    try {
                        String widthValue = (String) ((Hashtable) properties.get("attributes")).get("width");
                        int width = widthValue != null && widthValue.length() != 0 ? Integer.parseInt(widthValue) : -1;
                        String heightValue = (String) ((Hashtable) properties.get("attributes")).get("height");
                        int height = heightValue != null && heightValue.length() != 0 ? Integer.parseInt(heightValue) : -1;
                        if (width == currentWidth) {
                            String declared = image.getAttribute("width");
                            width = -1;
                            if (declared != null && declared.length() != 0) {
                                width = Integer.parseInt(declared);
                            }
                        }
                        if (height == currentHeight) {
                            String declared = image.getAttribute("height");
                            height = -1;
                            if (declared != null && declared.length() != 0) {
                                height = Integer.parseInt(declared);
                            }
                        }
                        String borderValue = (String) ((Hashtable) properties.get("attributes")).get("border");
                        int border = borderValue != null && borderValue.length() != 0 ? Integer.parseInt(borderValue) : -1;
                        String align = (String) ((Hashtable) properties.get("attributes")).get("align");
                        if (align != null && 0 >= align.length()) {
                            align = null;
                        }
                        EditRecord deleted = deleteChars(index, 1);
                        editor.getHistory().record(deleted, true, false, false);
                        editor.setUpdatesEnabled(false);
                        EditRecord inserted = insertImage(index,
                                (String) ((Hashtable) properties.get("attributes")).get("src"), width, height,
                                (String) ((Hashtable) properties.get("attributes")).get("alt"), border, align);
                        editor.getHistory().record(inserted, true, false, false);
                        HistoryEntry entry = editor.getHistory().getCurrentEntry();
                        if (entry != null) {
                            entry.setCombined(true);
                        }
                        editor.getHistory().record(inserted, false, true, true);
                        editor.getSelectionModel().refresh();
                        editor.setUpdatesEnabled(true);
                    } catch (Exception e) {}
                    return null;
                }
                int first;
                for (first = index; first > 0 && (getCharacter(first).getNode() == element
                        || getCharacter(first).getNode().isDescendantOf(element)); first--) {}
                start = first;
                int last;
                for (last = index; last < getItemCount() && (getCharacter(last).getNode() == element
                        || getCharacter(last).getNode().isDescendantOf(element)); last++) {}
                length = last - start;
            }
        }
        return new EditRecord(start, length, getSpansInRange(start, length), EditRecord.INSERT);
    }

    public Hashtable getCommentProperties(int index) {
        Hashtable properties = new Hashtable();
        properties.put("comment", ((ImageElement2) getCharacter(index)).getComment());
        return properties;
    }

    public void setCommentProperties(int index, Hashtable properties) {
        ((ImageElement2) getCharacter(index)).setComment((String) properties.get("comment"));
    }

    public Hashtable getAnchorAttributes(int r) {
        Hashtable anchorAttributes = new Hashtable();
        PropertyStore anchoratts = ((LinkElement) getCharacter(r)).getAttributes();
        for (Enumeration enumeration = anchoratts.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            anchorAttributes.put(key, anchoratts.getAttribute(key));
        }
        return anchorAttributes;
    }

    public EditRecord insertAnchor(int index, Hashtable attributes) {
        LinkElement link = (LinkElement) getCharacter(index);
        String oldName = link.getName();
        String oldHref = link.getHref();
        PropertyStore linkatts = link.getAttributes();
        String name = (String) attributes.get("name");
        EditRecord editRecord = null;
        Hashtable undoDataHashtable = new Hashtable();
        Hashtable linkAttributes = new Hashtable();
        PropertyStore oldLinkAttributes = link.getAttributes();
        String previousA = null;

        if (oldName == null) {
            previousA = oldLinkAttributes.getAttribute("name");
        } else {
            previousA = new String(oldName);
        }
        for (Enumeration enumeration = oldLinkAttributes.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            if (oldLinkAttributes.getAttribute(key) != null) {
                linkAttributes.put(key, oldLinkAttributes.getAttribute(key));
            }
        }
        undoDataHashtable.put("linkattribute", linkAttributes);
        DocumentEditor.findAnchorRange(index, this);
        int startColumn = index;
        int endColumn = index;
        if ((oldName != null && oldName.equals(name)) || (name != null &&
                name.length() != 0) || (oldHref != null && oldHref.length() != 0)) {
            editor.getDocumentModel().addEdit(EditFactory.createEdit(8, 5, editor, index, 1, undoDataHashtable));
            AttributeSet.clearAll(linkatts);
            Enumeration enumeration = attributes.keys();
            LinkElement link2 = (LinkElement) getCharacter(index);

            boolean styleexists = false;
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();

                if (key.equals("style") || key.equals("class")) {
                    // the styles are applied again from scratch below
                    styleexists = true;
                }
                if (getAllowedElements("a").contains(key)) {
                    if ( ((String)attributes.get(key)).length() != 0)
                      link2.setAttribute2(key, (String) attributes.get(key));
                } else {
                    System.out.println(key + " attribute is not allowed for a element");
                }
            }

            editor.renameBookmark(previousA, name);
            if (styleexists) {
              DocumentEditor.applyStylesRecursively
                  ((HtmlElement) link2.getNode(),
                   domDocument.getFontCache(),
                   domDocument.getFontMetricsCache(),
                   this.editor);
            }
            LinkElement.applyLinkToRange(this, link2, startColumn, endColumn);
        } else {
            editor.removeBookmarkName(previousA);
            editRecord = this.removeBookmark(startColumn);
        }
        return editRecord;
    }

    public Hashtable getImageProperties(int r) {
        int start = 0;

        int end = 0;

        Hashtable attributes = new Hashtable();
        ImageStyleAccess imageElement = (ImageStyleAccess) getCharacter(r);

        attributes.put("src", imageElement.getSource());

        Image img = imageElement.getImage();
        int finalWidth = imageElement.getWidth();
        int finalHeight = imageElement.getHeight();
        if (finalWidth <= 0) {
            finalWidth = img.getWidth(null);
        }
        if (finalHeight <= 0) {
            finalHeight = img.getHeight(null);
        }

        attributes.put("width", String.valueOf(finalWidth));
        attributes.put("height", String.valueOf(finalHeight));

        for (Enumeration enumeration = imageElement.attributeNames();
             enumeration.hasMoreElements(); ) {
            String key = (String) enumeration.nextElement();

            if (key.equals("src") == false &&
                key.equals("width") == false &&
                key.equals("height") == false) {

                attributes.put(key, imageElement.getAttribute(key));
            }
        }

        return attributes;
    }

    public Hashtable getLinkAttributes(int r) {
        LinkElement linkElement = (LinkElement) getCharacter(r);
        Hashtable linkAttributes = new Hashtable();

        PropertyStore linkatts = linkElement.getAttributes();
        for (Enumeration enumeration = linkatts.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            linkAttributes.put(key, linkatts.getAttribute(key));
        }
        return linkAttributes;
    }

    public EditRecord setLinkProperties(int r, Hashtable linkAttributes) {
        int start = 0;
        int end = 0;
        EditRecord editRecord = null;
        Hashtable undoDataHashtable = new Hashtable();

        String hrefValue = (String) linkAttributes.get("href");
        LinkElement linkElement = (LinkElement) getCharacter(r);
        String oldHref = linkElement.getHref();

        Hashtable linkAtts = new Hashtable();
        PropertyStore linkatsosa = linkElement.getAttributes();
        for (Enumeration enumera = linkatsosa.attributeNames();
                enumera.hasMoreElements();) {
            String key = (String) enumera.nextElement();
            if (linkatsosa.getAttribute(key) != null) {
                linkAtts.put(key, linkatsosa.getAttribute(key));
            }
        }

        undoDataHashtable.put("linkattribute", linkAtts);
        Point columns = DocumentEditor.findAnchorRange(r, this);
        start = columns.x;
        end = columns.y;
        LinkElement link = (LinkElement) getCharacter(r);
        if (hrefValue != null && hrefValue.length() != 0) {
            editor.getDocumentModel().addEdit(EditFactory.createEdit(8, 4, editor, start, end -
                    start + 1, undoDataHashtable));
            AttributeSet.clearAll(linkatsosa);

            boolean styleexists = false;
            Enumeration enumera = linkAttributes.keys();
            while (enumera.hasMoreElements()) {
                String key = (String) enumera.nextElement();

                if (key.equals("style") || key.equals("class")) {
                    // the styles are applied again from scratch below
                    styleexists = true;
                }
                if (getAllowedElements("a").contains(key)) {
                    if ( ( (String) linkAttributes.get(key)).length() != 0) {
                        link.setAttribute2(key, (String) linkAttributes.get(key));
                    }
                } else {
                    System.out.println(key + " attribute is not allowed for a element");
                }
            }
            if (styleexists) {
              DocumentEditor.applyStylesRecursively
                  ((HtmlElement) link.getNode(),
                   domDocument.getFontCache(),
                   domDocument.getFontMetricsCache(),
                   this.editor);
            }
            LinkElement.applyLinkToRange(this, link, start, end);
        } else {
            if (oldHref == null) {
              return null;
            }
            editor.getDocumentModel().addEdit(EditFactory.createEdit(8, 7, editor, start, end -
                                        start + 1, undoDataHashtable));
            editRecord = removeLinks(start, end - start + 1);
        }

        return editRecord;
    }

    public Hashtable getRuleAttributes(int r) {
        Hashtable ruleAttributes = new Hashtable();
        HorizontalRule rule = (HorizontalRule) getCharacter(r);

        for (Enumeration enumeration = rule.attributeNames();
                enumeration.hasMoreElements();) {
            String key = (String) enumeration.nextElement();
            ruleAttributes.put(key, rule.getAttribute(key));
        }
        return ruleAttributes;
    }

    public EditRecord setRuleProperties(int r, Hashtable newRuleAttributes) {
        if (canEdit(r, 1, false) == false) {
            return null;
        }
        HorizontalRule rule = (HorizontalRule) getCharacter(r);

        Enumeration enumeration = rule.attributeNames();
        Hashtable undoDataHashtable = new Hashtable();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            undoDataHashtable.put(key, rule.getAttribute(key));
        }
        editor.getDocumentModel().addEdit(EditFactory.createEdit(13, 2, editor, r, 1, undoDataHashtable));

        AttributeSet.clearAll(rule);
        boolean styleExists = false;
        for (Enumeration e = newRuleAttributes.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();

            if (key.equals("style") || key.equals("class")) {
                // the styles are applied again from scratch below
                styleExists = true;
            }
            if (getAllowedElements("hr").contains(key)) {
                if ( ( (String) newRuleAttributes.get(key)).length() != 0) {
                    rule.setAttribute(key, (String) newRuleAttributes.get(key));
                }
            } else {
                System.out.println(key + " attribute is not allowed for hr element");
            }
        }
        if (styleExists) {
          DocumentEditor.applyStylesRecursively
              ((HtmlElement) rule.getNode(),
               domDocument.getFontCache(),
               domDocument.getFontMetricsCache(),
               this.editor);
        }
        EditRecord editRecord = new EditRecord(r, 1, getSpansInRange(r, 1), EditRecord.DELETE);
        return editRecord;
    }

    public Hashtable getSelectedCellAttributes(TableElement t) {
        return t.isAttributeUniformIn(
                editor.getSelectionModel().getSelectedCells(),
                editor.getSelectionModel().getSelectionMode());

    }

    public EditRecord applyCellProperties(TableElement table, int startCell,
                                          Vector headerInformation,
                                          Hashtable cellAttributes) {

        EditRecord cloneEditRecord = null;
        TableElement.CellElement cell = null;

        ArrayList selectedCells = editor.getSelectionModel().getSelectedCells();

        if ((selectedCells != null) && (selectedCells.size() > 1)) {
            int start = -1;
            int end = -1;
            Point temp = null;
            TableElement.CellElement lastCell = null;

            editor.getDocumentModel().addEdit(EditFactory.createEdit(10, 10, editor, table.getStartIndex(), table.getLength(), null));

            for (int i = 0; i < selectedCells.size(); i++) {
                temp = (Point) selectedCells.get(i);
                cell = table.getRow(temp.y).getCell(temp.x);
                if (cell.getKind() != 1) {
                    applyCellAttributes(cell, headerInformation, cellAttributes);
                    if (start == -1) {
                        start = cell.getStartIndex();
                    }
                    lastCell = cell;
                }
            }
            end = lastCell.getEndIndex();
            editor.setExtraList( (Vector) cellAttributes.get("customcolor"));
            cloneEditRecord = new EditRecord(start, end - start,
                                             getSpansInRange(start, end - start),
                                             EditRecord.INSERT);
        } else {
            int nestedTables = DocumentEditor.countNestedTables(table);
            cell = table.getCellAt(startCell);
            ArrayList tableArrayList = new ArrayList(2);
            tableArrayList.add(cell);
            tableArrayList.add(new Integer(nestedTables));

            editor.getDocumentModel().addEdit(EditFactory.createEdit(10, 10, editor, startCell, 0, tableArrayList));

            cloneEditRecord = applyCellProperties(table, cell, headerInformation, cellAttributes);
        }

        return cloneEditRecord;
    }

    private void applyCellAttributes(TableElement.CellElement cell,
                                    Vector headerInformation, Hashtable cellAttributes) {
      boolean styleExists = false;

      for (Enumeration e = cellAttributes.keys(); e.hasMoreElements(); ) {
        String key = (String) e.nextElement();
        if (key.equals("style") || key.equals("class")) {
          styleExists = true;
        }
        if (cellAttributes.get(key) != null) {
          Vector attributes = (Vector) cellAttributes.get(key);
          Boolean isSelected = (Boolean) attributes.elementAt(1);
          if (isSelected == Boolean.TRUE) {
            String value = (String) attributes.elementAt(0);
            if (value != null && value.length() != 0) {
                cell.setAttribute(key, value);
            } else {
              cell.setAttribute(key, null);
            }
          }
        }
      }

      if (headerInformation != null) {
        Boolean isHeaderSelected = (Boolean) headerInformation.elementAt(1);
        if (isHeaderSelected) {
          if ( ((String)headerInformation.elementAt(0)).equals("true")) {
            cell.getElement().setTagName("th");
            cell.getElement().applyStyles(domDocument.getFontCache(),
                                domDocument.getFontMetricsCache(), editor);
            cell.setFlags(1);
          } else {
            cell.getElement().setTagName("td");
            cell.getElement().applyStyles(domDocument.getFontCache(),
                                domDocument.getFontMetricsCache(), editor);
            cell.setFlags(0);
          }
        }
      }

      if (styleExists) {
        DocumentEditor.applyStylesRecursively
            (cell.getElement(),
             domDocument.getFontCache(),
             domDocument.getFontMetricsCache(), this.editor);
        }

    }

    public EditRecord applyCellProperties(TableElement table,
                                          TableElement.CellElement cell,
                                          Vector headerInformation,
                                          Hashtable cellAttributes) {
        EditRecord cloneEditRecord = null;

        applyCellAttributes(cell, headerInformation, cellAttributes);

        int start = cell.getStartIndex();
        int len = cell.getLength();

        cloneEditRecord = new EditRecord(start, len, getSpansInRange(start, len),
                                         EditRecord.INSERT);
        editor.setExtraList( (Vector) cellAttributes.get("customcolor"));
        return cloneEditRecord;
    }

    public Hashtable getColumnAttributesAt(TableElement t, int cellAt) {
        Hashtable rowAttributes = null;

        int col = t.getCellColumn(cellAt);
        rowAttributes = t.getColumnAttributes(col);

        return rowAttributes;
    }

    public EditRecord setColumnProperties(Hashtable columnAttributes) {
        EditRecord cloneEditRecord = null;

        Map selectedcols = editor.getSelectionModel().getSelectedColumns();
        if (selectedcols == null) {
            return null;
        }
        TableElement table = (TableElement) selectedcols.get("tablereference");
        List columns = (List) selectedcols.get("col");

        int nestedTables = DocumentEditor.countNestedTables(table);
        List tableList = new ArrayList();
        tableList.add(table);
        tableList.add(new Integer(nestedTables));

        editor.getDocumentModel().addEdit(EditFactory.createEdit(10, 9, editor, table.getStartIndex(), 0, tableList));

        boolean styleExists = false;
        for (Enumeration e = columnAttributes.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            if (key.equals("style") || key.equals("class")) {
                styleExists = true;
            }
            if (columnAttributes.get(key) != null) {
                Vector attributes = (Vector) columnAttributes.get(key);
                Boolean isSelected = (Boolean) attributes.elementAt(1);
                if (isSelected == Boolean.TRUE) {
                    for (int i = 0; i < columns.size(); i++) {
                        table.setColumnAttribute(((Integer) columns.get(i)).intValue(), key,
                                  (String) attributes.elementAt(0));
                    }
                }
            }
        }
		if (styleExists)
        	DocumentEditor.applyStylesRecursively(table.getTable(),
               domDocument.getFontCache(),
               domDocument.getFontMetricsCache(), this.editor);
        cloneEditRecord = new EditRecord(table.getStartIndex(), table.getLength(),
                                         table.getParagraphs(), EditRecord.DELETE);
        editor.setExtraList( (Vector) columnAttributes.get("customcolor"));
        return cloneEditRecord;
    }

  public EditRecord setRowAttributes(Hashtable hash)
  {
    // applies the whole row-attribute-hashtable to the active row(s)
    Map map = editor.getSelectionModel().getSelectedRows();
    if (map == null) return null;
    TableElement te = (TableElement)map.get("tablereference");
    List selectedRows = (List)map.get("row");
    int depth = DocumentEditor.countNestedTables(te);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 8, editor, te.getStartIndex(), 0, parameters));

    boolean refreshStyle = false;
    for (Enumeration keys = hash.keys(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      if ((key.equals("style") || key.equals("class"))) {
         refreshStyle = true;
      }
      if (hash.get(key) != null){
        try{
        Vector values = (Vector)hash.get(key);
        if ((Boolean)values.elementAt(1) == Boolean.TRUE){
          for (int i = 0; i < selectedRows.size(); i++) {
            te.setRowAttribute(((Integer)selectedRows.get(i)).intValue(), key, (String)values.elementAt(0));
          }
        }
        }catch (Exception ex){
        }
      }
    }
    if (refreshStyle) {
      DocumentEditor.applyStylesRecursively(te.getTable(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    }

    EditRecord edit2 = new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.DELETE);
    editor.setExtraList((Vector)hash.get("customcolor"));

    return edit2;
  }

  public EditRecord setColumnAttributesAt(TableElement te, int caretPos, Hashtable hash)
  {
    // applies the attribute hashtable to the column at the caret position
    int depth = DocumentEditor.countNestedTables(te);
    int activeColumn = te.getCellColumn(caretPos);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 9, editor, caretPos, 0, parameters));

    boolean refreshStyle = false;
    for (Enumeration keys = hash.keys(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      if ((key.equals("style") || key.equals("class")))
         refreshStyle = true;
      if (hash.get(key) != null){
        Vector values = (Vector)hash.get(key);
        if ((Boolean)values.elementAt(1) == Boolean.TRUE){
          te.setColumnAttribute(activeColumn, key, (String)values.elementAt(0));
        }
      }
    }
    if (refreshStyle)
      DocumentEditor.applyStylesRecursively(te.getTable(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);

    EditRecord edit2 = new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.INSERT);
    editor.setExtraList((Vector)hash.get("customcolor"));

    return edit2;
  }

  public Hashtable getRowAttributesAt(TableElement te, int caretPos)
  {
    TableElement.RowElement ro = te.getRow(te.indexOfRowAt(caretPos));
    return (Hashtable)ro.getAttributes().clone();
  }

  public EditRecord setRowAttributesAt(TableElement te, int caretPos, Hashtable hash)
  {
    // applies the attribute hashtable to the row at the caret position
    int activeRow = te.indexOfRowAt(caretPos);
    int depth = DocumentEditor.countNestedTables(te);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 8, editor, caretPos, 0, parameters));

    boolean refreshStyle = false;
    for (Enumeration keys = hash.keys(); keys.hasMoreElements();) {
      String key = (String)keys.nextElement();
      if ((key.equals("style") || key.equals("class")))
         refreshStyle = true;
      if (hash.get(key) != null){
        try{
        Vector values = (Vector)hash.get(key);
        if ((Boolean)values.elementAt(1) == Boolean.TRUE){
          te.setRowAttribute(activeRow, key, (String)values.elementAt(0));
        }
        }catch (Exception ex){
        }
      }
    }
    if (refreshStyle)
      DocumentEditor.applyStylesRecursively(te.getTable(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);

    EditRecord edit2 = new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.INSERT);
    editor.setExtraList((Vector)hash.get("customcolor"));

    return edit2;
  }

  public Hashtable getAttributes(TableElement te)
  {
    Hashtable hash = new Hashtable();
    for (Enumeration attrNames = te.getAttributeNames(); attrNames.hasMoreElements();) {
      String attrName = (String)attrNames.nextElement();
      hash.put(attrName, te.getAttribute(attrName));
    }
    return hash;
  }

  public Hashtable getAttributeMap(TableElement te)
  {
    return te.getHelpPage();
  }

  public EditRecord setTableAttributes(TableElement te, int caretPos, Hashtable hash)
  {
    int depth = DocumentEditor.countNestedTables(te);
    List parameters = new ArrayList();
    parameters.add(te); // store the table which is under edit
    parameters.add(new Integer(depth)); // store the depth of nested table which is under edit
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(10, 7, editor, caretPos, 0, parameters));

    te.detach();
    Hashtable tableAttr = (Hashtable)hash.get("tableAttributes");
    Hashtable cellAttr = (Hashtable)hash.get("cellAttributes");

    for (Enumeration e = tableAttr.keys(); e.hasMoreElements();) {
      String nextElement = (String)e.nextElement();
      if (!getAllowedElements("table").contains(nextElement)) {
        System.out.println(nextElement + " attribute is not allowed for table element");
        continue;
      }
      if (((String)tableAttr.get(nextElement)).length() != 0) {
        te.setAttribute(nextElement, (String)tableAttr.get(nextElement));
      }
    }
    for (Enumeration e = cellAttr.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      Vector nextElement = (Vector)cellAttr.get(key);
      if (nextElement.elementAt(1) == Boolean.TRUE) {
        Object obj = nextElement.firstElement();
        te.setAttributeOnAllRows(key, (obj == null) ? null : (String)obj);
      }
    }
    DocumentEditor.applyStylesRecursively(te.getTable(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    return new EditRecord(te.getStartIndex(), te.getLength(), te.getParagraphs(), EditRecord.DELETE);
  }


  /**
   * Joins the paragraph <code>second</code> to <code>first</code>.
   * @param first the receiving paragraph
   * @param second the paragraph that is removed
   * @return the index at which the element list was changed
   */
  int insertBetween(ListableElement first, ListableElement second)
  {
    HtmlElement he = (HtmlElement)first.getMarkup();
    boolean isHr = he.getTagName().equals("hr");
    boolean linesEqual = first.getCharCount() == 1 && first.getBlockKind() == 6 && !isHr;
    int idx = (linesEqual)? first.getEndOffset()-1:second.getEndOffset()-1;
    layout.extendBy(first, second);
    layout.remove(second);
    characters.insertElementAt(idx);
    layout.shrinkAt(idx, 1);
    if (linesEqual) {
      layout.copyFrom(second, first);
    }
    return idx;
  }

/*******************
 *
 *
 * Table support methods
 *
 *
 *******************/

   /**
    * Inserts rows or columns into the table at the given position.
    * Columns are limited to the available width.
    * @param caretPos the position inside the table
    * @param column the count passed to the row or column insertion
    * @param row true to insert rows, false to insert columns
    */
    public EditRecord placeCaret(int caretPos, int column, boolean row)
    {
      //add document treenode for undo.
      TableElement te = findTable(caretPos);
      int activeRow = te.indexOfRowAt(caretPos);
      int activeColumn = te.getRow(activeRow).indexOfCellAt(caretPos);
      TreeNode2 edit = EditFactory.createEdit(10, 12, editor, caretPos, 0, te);
      editor.getDocumentModel().recordEdit(edit);
      EditRecord edit2 = null;

      if (row){
        edit2 = te.insertRows(new Point(activeColumn, activeRow), column);
      }else{
        int availWidth = editor.getRenderer().getSize().width;
        int tableWidth = CssUtils.parseLength(te.getWidth(), availWidth);
        if (tableWidth > availWidth)
          tableWidth = availWidth;
        edit2 = te.insertColumns(new Point(activeColumn, activeRow), column, tableWidth);
      }
      edit.setParentData(null);
      return edit2;
    }


/*******************
 *
 *
 * Link support methods
 *
 *
 *******************/


  /**
   * Attaches an anchor to elements in a given range, recording an undo edit.
   * If rn is zero no anchor text exists and an image is inserted at offset p.
   * @param p the position of the anchor
   * @param rn the number of elements the anchor becomes attached to
   * @param hash the attributes of the anchor; "name" holds its name
   */
  public EditRecord[] updateElements(int p, int rn, Hashtable hash)
  {
    return insertAnchorSilently(p, rn, hash, false);
  }

  /**
   * Attaches an anchor to elements in a given range.
   * If rn is zero no anchor text exists and an image is inserted at offset p.
   * @param p the position of the anchor
   * @param rn the number of elements the anchor becomes attached to
   * @param hash the attributes of the anchor; "name" holds its name
   * @param isSilent if true no undo edit is recorded
   */
  public EditRecord[] insertAnchorSilently(int p, int rn, Hashtable hash, boolean isSilent)
  {
    Hashtable extra = null;
    if (getCharacter(p) instanceof LinkElement){
      LinkElement le = (LinkElement)getCharacter(p);
      Hashtable linkAttributes = new Hashtable();
      PropertyStore atts = le.getAttributes();
      for (Enumeration attrNames = atts.attributeNames(); attrNames.hasMoreElements();) {
        String attrName = (String)attrNames.nextElement();
        if (atts.getAttribute(attrName) != null)
          linkAttributes.put(attrName, atts.getAttribute(attrName));
      }
      extra = new Hashtable();
      extra.put("linkattribute", linkAttributes);
    }
    if (!isSilent)
      editor.getDocumentModel().recordEdit(EditFactory.createEdit(8, 2, editor, p, rn, extra));
    String altText = ((String)hash.get("name"));


    EditRecord[] results = new EditRecord[2];
    EditRecord result = null;

   if (rn == 0) {
      // create a new linked image
      result = insertLinkedImage(p, editor.getIcons().getEntityIcon(), "icons/eb.gif", null, 0);
      p = result.getStart();
      results[0] = result;
      // make displayable as bullet
      getCharacter(p).setCharacter('b');
      rn = 1;
    }
    // check if element is already a link text or link image
    if (getCharacter(p).getType() != ElementType.LINK_TEXT  && getCharacter(p).getType() != ElementType.LINK_IMAGE) {
      result = createLink(p, rn, (String)null, (String)null);
      results[1] = result;
    }

    editor.getSelectionModel().notifyChanged(p);
    setAltText(p, altText);

    ElementType et = typeAt(p);

    if (et == ElementType.LINK_TEXT || et == ElementType.LINK_IMAGE) {
      LinkElement li = (LinkElement)getCharacter(p);
      for (Enumeration e = hash.keys(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        if (!getAllowedElements("a").contains(key)) {
          System.out.println(key + " attribute is not allowed for a element");
          continue;
        }
        if (((String)hash.get(key)).length() != 0) {
          li.setAttribute2(key, (String)hash.get(key));
        }
      }
      DocumentEditor.applyStylesRecursively(li.getElement(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    }
    if (result != null) {
      editor.addBookmarkName(altText);
    }
    return results;
  }

  /**
   * Inserts a link at the given position and records an undo edit.
   * @param p the position of the link
   * @param rn the number of elements the link becomes attached to
   * @param hash the attributes of the link, including "href" and "target"
   */
  public EditRecord insertLink(int p, int rn, Hashtable hash)
  {
    String valueHref = (String)hash.get("href");
    String valueTarget = (String)hash.get("target");
    EditRecord result = null;
    int pos = p;
    Hashtable extra = new Hashtable();
    if (!editor.getSelectionModel().isPluginActive()     ) pos = snapPosition(p);
    editor.getDocumentModel().recordEdit(EditFactory.createEdit(8, 1, editor, pos, rn, extra));
   if (editor.getSelectionModel().isPluginActive() || rn == 1)
      {
      result = createLink(pos, rn, valueHref, valueTarget);       // create a link, either as picture or as text
      editor.getSelectionModel().notifyChanged(pos);
      }
      else {
       // no plugin active and rn is not 1: insert a new anchor text
      result = insertAnchorText(EditorUtilities.linkTypeOf(valueHref), valueHref, valueTarget, pos);
      }




    ElementType et = typeAt(pos);

    if (et == ElementType.LINK_TEXT || et == ElementType.LINK_IMAGE) {
      LinkElement li = (LinkElement)getCharacter(pos);
      boolean refreshStyle = false;
      for (Enumeration e = hash.keys(); e.hasMoreElements();) {
        String key = (String)e.nextElement();
        if ((key.equals("style") || key.equals("class")))
           refreshStyle = true;
        if (!getAllowedElements("a").contains(key)) {
          System.out.println(key + " attribute is not allowed for a element");
          continue;
        }
        if (((String)hash.get(key)).length() != 0) {
          li.setAttribute2(key, (String)hash.get(key));
        }
      }
      if (refreshStyle)
        DocumentEditor.applyStylesRecursively(li.getElement(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    }
    return result;
  }

///////////////////////////////////////////////////////////////////////////////////////////////
//  Table support



  /**
   * Registers a new <code>TableElement</code> instance at the document,
   * keeping the registered tables ordered by position.
   * @param te the <code>TableElement</code> to be added.
   */
  protected void registerTable(TableElement te)
  {
    if (!tables.isEmpty()) {
      int insertAt = 0;
      int s = te.getStartIndex();
      int e = te.getEndIndex();
      int e2 = 0;
      boolean foundInsertIndex = false;
      for (Enumeration k = tables.elements(); k.hasMoreElements();){
        TableElement te2 = (TableElement)k.nextElement();
        int s2 = te2.getStartIndex();
        e2 = te2.getEndIndex();
        if (e <= s2) {
          tables.insertElementAt(te, insertAt);
          foundInsertIndex = true;
          break;
        }
        insertAt++;
      }
      if (!foundInsertIndex && e2 <= s) {
        tables.addElement(te);
      }
      return;
    }
    tables.addElement(te);
  }


  /**
   * Fixes the order of the registered <code>TableElement</code> instances.
   */
  public void reorderTables()
  {
    Vector clone = (Vector)tables.clone();
    tables.removeAllElements();
    for (Enumeration i = clone.elements(); i.hasMoreElements();)
    {
      registerTable((TableElement)i.nextElement());
    }
  }

  /**
   * Checks if the content element at the given position is part of a table.
   * @param p the content index to be checked
   * @return true if the content element is part of a table
   */
  public boolean hasTableAt(int p)
  {
    return findTable(p) != null;
  }


  /**
   * Retrieves the registered <code>TableElement</code> for the element
   * at the given position.
   * @param pos the position whose table to retrieve
   * @return the table, or null if none is registered for it
   */
  public TableElement getTableAt(int pos)
  {
    DocumentNode element = getCharacter(pos).getMarkup();
    return findTableFor(element);
  }

  public TableElement findTableFor(DocumentNode element) throws NullPointerException
  {
    boolean isTag = false;
    DocumentNode pathHead = element;

    if (null != pathHead && 0 < tables.size())
    {
      isTag = "table".equals(((HtmlElement)pathHead).getTagName()); //$NON-NLS-1$
      if (!isTag)
      {
        for (; !(pathHead instanceof HtmlElement2); pathHead = pathHead.getParent2());
      }

      // climb to the outermost enclosing 'table'
      HtmlElement ancestor = (HtmlElement)pathHead;
      while (true)
      {
        pathHead = ancestor;
        ancestor = ancestor.searchUpward("table", null, !isTag, domDocument.getBody()); //$NON-NLS-1$
        if (null == ancestor)
        {
          break;
        }
        isTag = true;
      }
    }

    return findRegisteredTable((isTag)? pathHead:element);
  }

  private TableElement findRegisteredTable(DocumentNode nodeKey)
  {
    if (0 < tables.size())
    {
      final Vector lr = tables;
      TableElement tb = null;

      for (int i=lr.size(); --i>=0;)
      {
        tb = (TableElement) lr.get(i);
        if (null != tb && tb.getTable() == nodeKey)
        {
          return tb;
        }
      }
    }
    return null;
  }


  public ArrayList getNodePath(final DocumentNode nodeA,
    DocumentNode nodeB, ArrayList nodeList
  ) throws NullPointerException
  {
    if (nodeA != nodeB && null != nodeA)
    {
      if (null == nodeB)
      {
        nodeB = domDocument.getBody();
      }

      final boolean useCache = (null == nodeList);
      if (useCache)
      {
        nodeList = pathCache;
      } else
      {
        nodeList.clear();
      }

      ArrayList path = ((HtmlElement)nodeA).collectAncestors(
        TableElement.CELL_PATH_TAGS, true, nodeB, nodeList);
      if (null != path && useCache && pathCache != path)
      {
        pathCache = path;
      }
      return path;
    }
    return null;
  }

  public TableElement resolveTableChain(ArrayList tablePath, Object cellOrRow
  ) throws NullPointerException
  {
    TableElement table = null;
    if (null != tablePath)
    {
      if (0 >= tablePath.size()) return null;

      final int none = 0;
      final int sTable = 1;
      final int sRow = 2;
      final int sCell = 3;

      int state = none;
      TableElement.CellElement cell = null;
      TableElement.RowElement row = null;

      if (null != cellOrRow)
      {
        if (cellOrRow instanceof TableElement.CellElement)
        {
          cell = (TableElement.CellElement) cellOrRow;
          state = sCell;
        } else if (cellOrRow instanceof TableElement)
        {
          table = (TableElement) cellOrRow;
          state = sTable;
        } else if (cellOrRow instanceof TableElement.RowElement)
        {
          row = (TableElement.RowElement) cellOrRow;
          state = sRow;
        }
      }

      int i = tablePath.size() - 1;
      while (i >= 0)
      {
        HtmlElement he = (HtmlElement) tablePath.get(i);
        String tag = he.getTagName();
        boolean invalid = false;

        if (sTable == state &&  null != table && "tr".equals(tag))
        {
          cellOrRow = row = table.findRowByElement(he);
          state = sRow;
        } else if (sRow == state && null != row && ("td".equals(tag) ||
          "th".equals(tag))
        )
        {
          cellOrRow = cell = row.findCellByElement(he);
          state = sCell;
        } else if ("table".equals(tag))
        {
          if (none == state)
          {
            table = findRegisteredTable(he);
          } else if (sCell == state && null != cell)
          {
            table = cell.findInnerTableByElement(he);
          } else
          {
            invalid = true;
          }
          cellOrRow = table;
          state = sTable;
        } else
        {
          invalid = true;
        }

        if (null != cellOrRow && !invalid)
        {
          tablePath.set(i, cellOrRow);
          i--;
          continue;
        }

        StringBuffer message = new StringBuffer("Can't find " + he.toString() + " inside "); //$NON-NLS-1$ //$NON-NLS-2$
        if (null == cellOrRow)
        {
          message.append("null"); //$NON-NLS-1$
        } else
        {
          switch (state)
          {
            case sTable:
              message.append(table.toString());
              break;
            case sRow:
              message.append(row.toString());
              break;
            case sCell:
              message.append(cell.toString());
              break;
            default:
              break;
          }
        }
        throw new NullPointerException(message.toString());
      }
    }

    return table;
  }

  public Object resolveNodeTable(final DocumentNode node, Object cellOrRow,
    DocumentNode tableRoot, ArrayList pathlessCell
  ) throws NullPointerException
  {
    if (null == node) return null;
    if (null == tableRoot)
    {
      tableRoot = domDocument.getBody();
      if (null != cellOrRow)
      {
        if (cellOrRow instanceof TableElement.CellElement)
        {
          tableRoot = ((TableElement.CellElement) cellOrRow).getElement();
        } else if (cellOrRow instanceof TableElement.RowElement)
        {
          tableRoot = ((TableElement.RowElement) cellOrRow).getElement();
        } else if (cellOrRow instanceof TableElement)
        {
          tableRoot = ((TableElement) cellOrRow).getTable();
        } else
        {
          cellOrRow = null;
        }
      }
    }
    ArrayList path;

    if (node != tableRoot && node.isDescendantOf(tableRoot)
      && null != (path = getNodePath(node,tableRoot, pathlessCell))
    )
    {
      resolveTableChain(path, cellOrRow);
      Object r = path.get(0);
      if (null == pathlessCell)
      {
        path.clear();
      }
      return r;
    }

    return null;
  }

  public final ArrayList getTablePath(int ix) throws Exception
  {
    ArrayList r = null;
    try
    {
      DocumentNode he = getCharacter(ix).getMarkup();
      r = getNodePath(he, null, null);
      resolveTableChain(r, null);
      return r;
    } catch(IndexOutOfBoundsException ex) {
      return null;
    } catch(Exception ex)
    {
      if (null != r)
      {
        r.clear();
      }
      throw ex;
    }
  }

  public TableElement findTable(int ix)
  {
    TableElement r = null;
    ArrayList path = null;
    try
    {
      DocumentNode he = getCharacter(ix).getMarkup();
      path = getNodePath(he, null, null);
      r = resolveTableChain(path, null);
    } catch(IndexOutOfBoundsException ex) {
      return null;
    } catch(Exception ex)
    {
      if (null != path)
      {
        path.clear();
      }
      throw new RuntimeException(ex);
    }

    if (null != path)
      path.clear();

    return r;
  }

  /**
   * Returns the start index of the first registered table starting at or
   * after the given index, or -1 if there is none.
   */
  public int nextTableStart(int ix)
  {
    for (Enumeration items = tables.elements(); items.hasMoreElements();)
    {
      int startIx = ((TableElement) items.nextElement()).getStartIndex();
      if (startIx >= ix) return startIx;
    }

    return -1;
  }

  /**
   * Frees the resources held by this document.
   */
  public void release()
  {
    if (characters != null) {
      // flush dependent image elements and dispose custom tag elements
      for (int i = 0; i < characters.size(); i++) {
        Element2 ce2 = (Element2)characters.elementAt(i);
        ElementType elementType = ce2.getType();
        if (elementType == ElementType.IMAGE || elementType == ElementType.UNSUPPORTED) {
          ((ImageElement4)ce2).flushImage();
        } else if (elementType == ElementType.LINK_IMAGE) {
          ((ImageElement3)ce2).flushImage();
        } else if (elementType == ElementType.CUSTOM_TAG) {
          ((ToolbarItem)ce2).dispose();
        }
      }
      characters.clear();
      characters = null;
    }
    editor = null;
    if (layout != null && layout.paragraphs != null) {
      layout.paragraphs.release();
      layout.paragraphs = null;
      layout = null;
    }

    if (attributes2 != null) {
      attributes2.clear();
    }

    if (attributes3 != null) {
      attributes3.clear();
    }
    if (tables != null) {
      tables.removeAllElements();
      tables = null;
    }
    if (activeLoader != null) {
      activeLoader.dispose();
      activeLoader = null;
    }
    domDocument = null;
    attributes3 = null;
    if (null != pending)
    {
      pending.reset();
      pending = null;
    }
    if (hitTester != null) {
      hitTester.dispose();
      hitTester = null;
    }
  }

  public void refreshSelection()
  {
    if (domDocument.getBody() != null && domDocument.getFontMetricsCache() != null)
      DocumentEditor.applyStylesRecursively((HtmlElement)domDocument.getBody(), domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
  }

  public com.dallator.eop.editor.document.html.HtmlDocument getDomDocument()
  {
    return domDocument;
  }

  public EditRecord insertContent(String type, String content, FontAttributes vbe)
  {
    return applyFormatCommand(type, content, false, vbe, null);
  }

  public EditRecord insertContent(String command, boolean argument, FontAttributes vbe)
  {
    return applyFormatCommand(command, "null", argument, vbe, null);
  }

  public EditRecord insertContent(String type, String content, FontAttributes vbe, Object object)
  {
    return applyFormatCommand(type, content, false, vbe, object);
  }

  public void dumpSelection()
  {
    System.out.println(domDocument);
  }


    //~ Methods ////////////////////////////////////////////////////////////////

    /** Formats the current selection or current range of selection in the document */
    private static final Hashtable TWIN_TAGS = new Hashtable();
    static
    {
        TWIN_TAGS.put("b", "strong");
        TWIN_TAGS.put("strong", "b");
        TWIN_TAGS.put("i", "em");
        TWIN_TAGS.put("em", "i");
    }

    private EditRecord applyFormatCommand(String commandCaption,String command,
        boolean bool, FontAttributes attribute, Object value)
    {
        Boolean activated = new Boolean(bool);
        int undoRedoType = 0;

        /* Creating the node which will be wrapped around other text tokens eg. <i> */
        HtmlElement element = null;
        boolean enabled = false;

        boolean inMenu = editor.getSelectionModel().hasSelectedRange();
        applying = true;

        if (!inMenu)
        {
            if (commandCaption.equalsIgnoreCase("CmdFontSelect"))
            {
                toggleAttribute(DEFAULT_LEVEL, command);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontSize"))
            {
                toggleAttribute(TYPE_BLOCK, command);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontBold"))
            {
                toggleAttribute(BOLD, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontItalic"))
            {
                toggleAttribute(FONT_ITALIC, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontUnderline"))
            {
                toggleAttribute(FONT_UNDERLINE, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontSubScript"))
            {
                toggleAttribute(FONT_SUBSCRIPT, activated);
            }
            else if (commandCaption.equalsIgnoreCase("CmdFontSuperScript"))
            {
                toggleAttribute(FONT_SUPERSCRIPT, activated);
            }
            else if (commandCaption.equalsIgnoreCase("cmdFontStrikeThrough"))
            {
                toggleAttribute(FONT_STRIKETHROUGH, activated);
            }
        }

        if (!(commandCaption.equalsIgnoreCase("CmdColorSelect") |
                commandCaption.equalsIgnoreCase("CmdBackgroundColor")) && !inMenu) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return null;
        }

        if (commandCaption.equals("CmdColorSelect")) //$NON-NLS-1$
        {
            undoRedoType = 4;
            toggleAttribute(COLOR_SELECT, command);

            if (!inMenu)
            {
                return null;
            }

            element = new HtmlElement("span"); //$NON-NLS-1$

            String newValue = command;
            element.getAttributes().setAttribute("style", "color:" + newValue); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                      .createStyle();
            style.setAttribute("color", newValue); //$NON-NLS-1$
            element.setStyle(style);

            if (value == null)
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }
        }
        else if (commandCaption.equals("CmdFontSelect")) //$NON-NLS-1$
        {
            undoRedoType = 5;
            element = new HtmlElement("span"); //$NON-NLS-1$

            String font = editor.getFontRegistry().getFontFamily(command);
            element.getAttributes().setAttribute("style", "font-family:" + font); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                      .createStyle();
            style.setAttribute("font-family", font); //$NON-NLS-1$
            element.setStyle(style);

            // remove if font is changed to default one, add for others
            if (font.equalsIgnoreCase(editor.getLangBase().getString("DF"))) //$NON-NLS-1$
            {
                // remove
                enabled = false;
            }
            else
            {
                enabled = true;
            }
        }
        else if (commandCaption.equals("CmdFontSize")) //$NON-NLS-1$
        {
            undoRedoType = 6;
            element = new HtmlElement("span"); //$NON-NLS-1$

            String newValue = command;

            if (newValue.equalsIgnoreCase(editor.getLangBase().getString("NFZ")) || //$NON-NLS-1$
                    newValue.trim().equalsIgnoreCase("0")) //$NON-NLS-1$
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }

            String unit = editor.getDocumentEditor().getFontSizeUnit();
            element.getAttributes().setAttribute("style", "font-size:" + newValue + unit); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                      .createStyle();
            style.setAttribute("font-size", newValue + unit); //$NON-NLS-1$
            element.setStyle(style);
        }
        else if (commandCaption.equals("CmdFontBold")) //$NON-NLS-1$
        {
            undoRedoType = 1;

            if (editor.isInMenu())
            {
                element = new HtmlElement("b"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("strong"); //$NON-NLS-1$
            }

            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontItalic")) //$NON-NLS-1$
        {
            undoRedoType = 2;

            if (editor.isInMenu())
            {
                element = new HtmlElement("i"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("em"); //$NON-NLS-1$
            }

            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontUnderline")) //$NON-NLS-1$
        {
            undoRedoType = 3;

            if (editor.isInMenu())
            {
                element = new HtmlElement("u"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("span"); //$NON-NLS-1$
                element.getAttributes().setAttribute("style", "text-decoration:underline"); //$NON-NLS-1$ //$NON-NLS-2$

                //set here Style to see the changes
                com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                          .createStyle();
                style.setAttribute("text-decoration", "underline"); //$NON-NLS-1$//$NON-NLS-2$
                element.setStyle(style);
            }

            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontStrikeThrough")) //$NON-NLS-1$
        {
            undoRedoType = 10;
            
            if (editor.isInMenu())
            {
                element = new HtmlElement("strike"); //$NON-NLS-1$
            }
            else
            {
                element = new HtmlElement("span"); //$NON-NLS-1$
                element.getAttributes().setAttribute("style", "text-decoration:line-through"); //$NON-NLS-1$ //$NON-NLS-2$
                
                //set here Style to see the changes
                com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                          .createStyle();
                style.setAttribute("text-decoration", "line-through"); //$NON-NLS-1$//$NON-NLS-2$
                element.setStyle(style);
            }
            
            enabled = bool;
        }	        
        else if (commandCaption.equals("CmdFontSubScript")) //$NON-NLS-1$
        {
            undoRedoType = 7;
            element = new HtmlElement("sub"); //$NON-NLS-1$
            enabled = bool;
        }
        else if (commandCaption.equals("CmdFontSuperScript")) //$NON-NLS-1$
        {
            element = new HtmlElement("sup"); //$NON-NLS-1$
            undoRedoType = 8;
            enabled = bool;
        }
        else if (commandCaption.equals("CmdBackgroundColor")) //$NON-NLS-1$
        {
            undoRedoType = 11;
            toggleAttribute(BACKGROUND_COLOR, command);

            if (!inMenu)
            {
                return null;
            }

            element = new HtmlElement("span"); //$NON-NLS-1$

            String newValue = command;
            element.getAttributes().setAttribute("style", "background-color:" + newValue); //$NON-NLS-1$ //$NON-NLS-2$

            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                      .createStyle();
            style.setAttribute("background-color", newValue); //$NON-NLS-1$
            element.setStyle(style);

            if (value == null)
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }
        }


        EditorModel model = editor.getSelectionModel();
        ArrayList lines = model.getSelectedCellPositions();

        EditRecord edit = null;
        TreeNode2 e = null;

        if (lines != null)
        {
            // format whole table cells
            int type = 12;

            TableElement tbl = findTable(model.getAnchor());
            e = EditFactory.createEdit(1, type, editor, tbl.getStartIndex(), tbl.getLength(), attribute);
            editor.getDocumentModel().addEdit(e);

            for (int k = 0; k < lines.size(); k++)
            {
                Point p = editor.getDocumentEditor()
                                .getCellRange(model.getAnchor(), (Point) lines.get(k));

                if (p != null)
                {
                    wrapInElement(p.x, p.y - p.x, (HtmlElement) element.clone(),
                        enabled);
                }
            }

            edit = new EditRecord(tbl.getStartIndex(), tbl.getLength(),
                    getSpansInRange(tbl.getStartIndex(), tbl.getLength()),
                    EditRecord.INSERT);
        }
        else
        {
            int slIndx = editor.getSelectionModel().getSelectionAnchor();
            formatAt(slIndx);

            // update undo/redo history
            if (commandCaption.equals("CmdFontSize")) //$NON-NLS-1$
            {
                e = EditFactory.createEdit(1, undoRedoType, editor,
                        model.getSelectionStart(), model.getSelectionEnd() - model.getSelectionStart(), attribute);
                editor.getDocumentModel().addEdit(e);
            }

            if (commandCaption.equals("CmdFontSelect")) //$NON-NLS-1$
            {
                e = EditFactory.createEdit(1, undoRedoType, editor,
                        model.getSelectionStart(), model.getSelectionEnd() - model.getSelectionStart(), attribute);
                editor.getDocumentModel().addEdit(e);
            }

            if (!commandCaption.equals("CmdFontSize") && //$NON-NLS-1$
                    !commandCaption.equals("CmdFontSelect")) //$NON-NLS-1$
            {
                e = EditFactory.createEdit(1, undoRedoType, editor,
                        model.getSelectionStart(), model.getSelectionEnd() - model.getSelectionStart(), attribute);
                editor.getDocumentModel().addEdit(e);
            }

            edit = wrapInElement(model.getSelectionStart(), model.getSelectionEnd() - model.getSelectionStart(),
                    element, enabled);
            // turned off, the other tag of the style goes too: b and strong, i and em
            String twin = enabled ? null : (String) TWIN_TAGS.get(element.getTagName());
            if (twin != null && edit != null)
            {
                edit = wrapInElement(model.getSelectionStart(), model.getSelectionEnd() - model.getSelectionStart(),
                        new HtmlElement(twin), false);
            }
        }

        if (e != null)
        {
            e.setParentData((Object) null);
        }

        return edit;
    }
    
    /** Formats the range from rangeStart to rangeEnd in the document. */
    public EditRecord applyFormatToRange(String commandName, String param,
        boolean bool, int rangeStart, int rangeEnd, Object value) {
            HtmlElement element         = null;
            boolean     enabled = false;
        
            if (rangeEnd - rangeStart == 0)
            {
                // nothing to do
                return null;
            }
        
        if (commandName.equals("CmdColorSelect")) //$NON-NLS-1$
        {
            element = new HtmlElement("span"); //$NON-NLS-1$
            
            String newValue = param;
            element.getAttributes().setAttribute("style", "color:" + newValue); //$NON-NLS-1$ //$NON-NLS-2$
            
            //set here Style to see the changes
            com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                      .createStyle();
            style.setAttribute("color", newValue); //$NON-NLS-1$
            element.setStyle(style);
            
            if (value == null)
            {
                // remove
                enabled = false;
            }
            else
            {
                // add
                enabled = true;
            }
        }
                else if (commandName.equals("CmdFontSelect"))
                {
                    element = new HtmlElement("span"); //$NON-NLS-1$

                    String font = editor.getFontRegistry().getFontFamily(param);
                    element.getAttributes().setAttribute("style", "font-family:" + font); //$NON-NLS-1$ //$NON-NLS-2$

                    //set here Style to see the changes
                    com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                              .createStyle();
                    style.setAttribute("font-family", font); //$NON-NLS-1$
                    element.setStyle(style);

                    // remove if font is changed to default one, add for others
                    if (font.equalsIgnoreCase(editor.getLangBase().getString("DF")))
                    {
                        // remove
                        enabled = false;
                    }
                    else
                    {
                        enabled = true;
                    }
                }
                else if (commandName.equals("CmdFontSize"))
                {
                    element = new HtmlElement("span"); //$NON-NLS-1$

                    String newValue = param;

                    if (newValue.equalsIgnoreCase(editor.getLangBase()
                                                            .getString("NFZ")))
                    {
                        // remove
                        enabled = false;
                    }
                    else
                    {
                        // add
                        enabled = true;
                    }

                    String unit = editor.getDocumentEditor().getFontSizeUnit();
                    element.getAttributes().setAttribute("style",
                        "font-size:" + newValue + unit);

                    //set here Style to see the changes
                    com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                                              .createStyle();
                    style.setAttribute("font-size", newValue + unit);
                    element.setStyle(style);
                }
                else if (commandName.equals("CmdFontBold"))
                {
                    if (editor.isInMenu())
                    {
                        element = new HtmlElement("b"); //$NON-NLS-1$
                    }
                    else
                    {
                        element = new HtmlElement("strong"); //$NON-NLS-1$
                    }
                    
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontItalic"))
                {
                    if (editor.isInMenu())
                    {
                        element = new HtmlElement("i"); //$NON-NLS-1$
                    }
                    else
                    {
                        element = new HtmlElement("em");
                    }
                    
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontUnderline")) //$NON-NLS-1$
                {
                    if (editor.isInMenu())
                    {
                        element = new HtmlElement("u"); //$NON-NLS-1$
                    }
                    else
                    {
                        element = new HtmlElement("span");
                        element.getAttributes().setAttribute("style", "text-decoration:underline");
                        
                        //set here Style to see the changes
                        com.dallator.eop.editor.document.style.Rule style = editor.getStyleSheet()
                                .createStyle();
                        style.setAttribute("text-decoration", "underline");
                        element.setStyle(style);
                    }
                    
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontSubScript")) //$NON-NLS-1$
                {
                    element = new HtmlElement("sub"); //$NON-NLS-1$
                    enabled = bool;
                }
                else if (commandName.equals("CmdFontSuperScript")) //$NON-NLS-1$
                {
                    element = new HtmlElement("sup"); //$NON-NLS-1$
                    enabled = bool;
                }
        

        return wrapInElement(rangeStart, rangeEnd - rangeStart, element, enabled);
    }
    
    /**
     * Location of a node in the document
     */
    public Point locateNode(HtmlElement node)
    {
        if (node == null)
        {
            throw new IllegalArgumentException("Node is null");
        }

        int foundIndex = -1;
        int caretPosition = editor.getSelectionModel().getSelectionAnchor();
        Point returnLocation;

        if (getCharacter(caretPosition).getMarkup().equals(node))
        {
            return this.locateNodeInRun(caretPosition, node);
        }

        if (editor.getSelectionModel().hasSelectedRange())
        {
            return this.locateNodeInRun(editor.getSelectionModel().getSize(),
                node);
        }
        
        /*
         * The HTML root and head elements are located at the top of
         * the document.
         */
        String nodeName = node.getTagName();
        if (nodeName.equals("html") || nodeName.equals("title") || nodeName.equals("meta")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        {
            return new Point(0,0);
        }

        if (nodeName.equals("body"))
        {
            returnLocation = new Point(0, getItemCount());

            return returnLocation;
        }

        int layoutCount = layout.count();

        // used elements:
        ListableElement element = null;
        DocumentNode elementMarkup = null;

        // search in layout with hierarchy
        for (int i = 0; i < layoutCount; i++)
        {
            element = layout.getAt(i);
            elementMarkup = element.getMarkup();

            if (node.equals(elementMarkup))
            {
                returnLocation = new Point(element.getStartOffset(),
                        element.getEndOffset());
                        
                return returnLocation;
            }

            if (elementMarkup.isDescendantOf(node))
            {
                returnLocation = findRunEnd(element, node);

                return returnLocation;
            }

            if (node.isDescendantOf(elementMarkup) &&
                    !(node instanceof HtmlElement2))
            {
                returnLocation = findFirstMatchIndex(element, node);

                return returnLocation;
            } 
        }

        // node not found: return the top of the document
        returnLocation = new Point(0, 0);

        return returnLocation;
    }

    /**
     * Location of a node within the layout element at the given position.
     */
    private Point locateNodeInRun(int position, HtmlElement node)
    {
        Point returnLocation;

        if (!(node instanceof HtmlElement2))
        {
                    returnLocation = findFirstMatchIndex(spanAt(
                                    position), node);

                    return returnLocation;
        }

        ListableElement runElement = spanAt(position);
        returnLocation = new Point(runElement.getStartOffset(),
                    runElement.getEndOffset());

        return returnLocation;
    }

    /**
     * First position in the element whose character markup, other than
     * the element's own markup, includes the node.
     */
    private Point findFirstMatchIndex(ListableElement element, HtmlElement node)
    {
        int start = element.getStartOffset();
        int end = element.getEndOffset();

        HtmlElement lastMatch = null;

        HtmlElement elementMarkup = (HtmlElement) element.getMarkup();

        for (int i = start; i < end; i++)
        {
            HtmlElement firstMatch = (HtmlElement) getCharacter(i).getMarkup();

            if (lastMatch != firstMatch)
            {
                lastMatch = firstMatch;

                if (firstMatch != elementMarkup &&
                        firstMatch.includes((DocumentNode) node))
                {
                    return new Point(i, i);
                }
            }
        }

        return new Point(start, start); // failed
    }

    /**
     * Range of the element, extended over the following elements whose
     * markup includes the node.
     */
    private Point findRunEnd(ListableElement element, HtmlElement node)
    {
        Point returnLocation = null;

        int index = layout.indexOf(element);
        int layoutCount = layout.count();

        int start = element.getStartOffset();
        int end = element.getEndOffset();

        for (int i = index + 1; i < layoutCount; i++)
        {
            element = layout.getAt(i);

            if (((HtmlElement) element.getMarkup()).includes((DocumentNode) node))
            {
                end = element.getEndOffset();
            }
            else
            {
                break;
            }
        }

        returnLocation = new Point(start, end);

        return returnLocation;
    }

    /** Apply style attribute to HtmlElement. */
    public void applyStyle(HtmlElement element, String parentStyleInfo)
    {
        String styleInfo = element.getAttributes().getAttribute("style"); //$NON-NLS-1$

        if (parentStyleInfo != null)
        {
            element.setStyle(editor.getStyleSheet().createStyle());
        }

        if (styleInfo != null)
        {
            element.setStyle(editor.getStyleSheet().parseInline(styleInfo));
        }
        else
        {
            //remove
            element.setStyle((com.dallator.eop.editor.document.style.Rule)null);
        }

        DocumentEditor.applyStylesRecursively(element,
            domDocument.getFontCache(), domDocument.getFontMetricsCache(), editor);
    }
    
    /**
     * Lazy support for word counter.
     */
    public PendingEdit getWordCounter() {
        if (null == pending)
            pending = new PendingEdit();
        return pending;
    }
    
    /*
     * Base method for case changing. Converts the passed character to upper
     * case (UPPER), lower case (LOWER) or the opposite case (TOGGLE).
     * The converted value is not stored if 'isTest' is true, the result
     * just tells if this character needs conversion or not.
     */
    private boolean changeCase(CharElement ch, int type, boolean isTest) {
        boolean isConverted = false;
        int chType = Character.getType(ch.getCharacter());
        
        if(Character.LOWERCASE_LETTER == chType && (CaseMode.UPPER == type || CaseMode.TOGGLE == type)) {
            if(!isTest) ch.setCharacter(Character.toUpperCase(ch.getCharacter()));
            isConverted = true;
        } else if(Character.UPPERCASE_LETTER == chType && (CaseMode.LOWER == type || CaseMode.TOGGLE == type)) {
            if(!isTest) ch.setCharacter(Character.toLowerCase(ch.getCharacter()));
            isConverted = true;
        }
        
        return isConverted;
    }
    
    /*
     * Case changing in chunk of text, starting at 'frame' with length 'len'.
     * UPPER, LOWER and TOGGLE convert every letter; SENTENCE and WORDS lower
     * the range first and then raise the first letter of each sentence or word.
     * Only text characters are changed. Returns whether any character was changed.
     */
    public boolean applyCapitalization(int frame, int len, final int type) {
        
        boolean isDone = false;
        int nfr = frame + len;
        
        switch(type) {
            case CaseMode.UPPER:
            case CaseMode.LOWER:
            case CaseMode.TOGGLE:
                for(int n = frame; n < (nfr); n++) {
                    CharElement ch = characters.get(n);
                    ElementType chMkup = ch.getElementType();
                    if((ElementType.TEXT == chMkup || ElementType.LINK_TEXT == chMkup) && changeCase(ch, type, false))
                        isDone = true;
                }
                break;
                
            case CaseMode.SENTENCE:
            case CaseMode.WORDS:
                // lower the whole range before raising the first letters
                applyCapitalization(frame, len, CaseMode.LOWER);
                final BreakIterator iter = CaseMode.SENTENCE == type 
                        ? BreakIterator.getSentenceInstance() : BreakIterator.getWordInstance();
                
                ListableElement stripe = layout.findAt(frame);
                StringBuffer str = new StringBuffer();
                
                ElementType[] mkups = new ElementType[len + frame - stripe.getStartOffset()];
                
                CharElement ch;
                ElementType chMkup;
                int mn;
                while(true) {
                    mn = stripe.getStartOffset();
                    int npr = Math.min(nfr, stripe.getEndOffset());
                    boolean isClear = true;
                    
                    for(int n = mn; n < npr; n++) {
                        ch = characters.get(n);
                        chMkup = ch.getElementType();
                        if(ElementType.TEXT == chMkup || ElementType.LINK_TEXT == chMkup) {
                            if(isClear) {
                                mn = n;
                                isClear = false;
                            }
                            str.append(ch.getCharacter());
                        } else if(!isClear)
                            str.append(str.charAt(str.length() - 1));
                        else 
                            continue;
                        mkups[n - mn] = chMkup;
                    }
                    
                    // process first character on default text stripe
                    if(0 < str.length()) {
                        int n = mn;
                        while(n < npr && (ElementType.LINK_TEXT != mkups[n - mn] && ElementType.TEXT != mkups[n - mn]  
                                || CaseMode.SENTENCE == type && !changeCase(characters.get(n), CaseMode.UPPER, true))) 
                            n++;
                        
                        // process first word capitalization
                        if(n < npr) {
                            // process first character within whole document range (if needed)
                            if(n >= frame) {
                                ch = characters.get(n);
                                ch.setCharacter(Character.toUpperCase(ch.getCharacter()));
                                isDone = true;
                            }
                            
                            iter.setText(str.toString());
                            
                            // go through break locations starting with second word
                            while(iter.next() != -1) {
                                int start = iter.current();
                                
                                // skip breaking locations before the range or before the last raised character
                                if(start >= frame - mn && start > n - mn) {
                                    n = start + mn;
                                    while(n < npr && (ElementType.LINK_TEXT != mkups[n - mn] && ElementType.TEXT != mkups[n - mn]  
                                            || CaseMode.SENTENCE == type && !changeCase(characters.get(n), CaseMode.UPPER, true))) 
                                        n++;
                                    
                                    if(n < npr) {
                                        ch = characters.get(n);
                                        ch.setCharacter(Character.toUpperCase(ch.getCharacter()));
                                        isDone = true;
                                    }
                                }
                            }
                        }
                    }
                    
                    if(npr < nfr) {
                        stripe = layout.next(stripe);
                        str.setLength(0);
                    } else 
                        break;
                }
        }
        
        return isDone; 
    }
    
    //
    //inner classes
    //
    
    // Case change modes used by applyCapitalization.
    private static final class CaseMode {
        private static final int NONE = -1;
        private static final int SENTENCE = 0;
        private static final int LOWER = 1;
        private static final int UPPER = 2;
        private static final int WORDS = 3;
        private static final int TOGGLE = 4;
    }
    
    //
    // PendingEdit class.
    //

    public class PendingEdit implements WordCounter {
        public int trend = -1;
        public int baseline = -1;
        public boolean enabled = false;
        
        private String pendingReport = null;
        private int caretPos;
        private int lastCaretPos = -9;
        private Object lastSnapshot;
        private Object lastStamp = new Object();
        
        public void reset() {
            this.lastSnapshot = null;
            this.lastStamp = null;
        }
        
        public boolean hasIncreased() {
            if(enabled) {
                refresh();
                return 0 < trend;
            } else 
                return false;
        }
        
        public String takeReport() {
            refresh();
            final String report = pendingReport;
            this.pendingReport = null;
            return report;
        }
        
        private boolean refresh() {
            if( 0 > baseline)
                return false;
            
            lastSnapshot = editor.getDocumentModel().getLastEdit();
            caretPos = getItemCount();
            
            if(lastCaretPos == caretPos && lastStamp == lastSnapshot)
                return false;
            
            final int count = countWords();
            lastCaretPos = caretPos;
            lastStamp = lastSnapshot;
            
            if(count > baseline)
                trend = 1;
            else if(count < baseline)
                trend = -1;
            else
                trend = 0;
            
            pendingReport = "" + count + "/" + baseline;
            return true;
        }
        
        /*
         * The current count: text characters on both sides of the caret,
         * spaces included and line breaks left out.
         */
        private int countWords() {
            int count = 0;
            int spaceCount = 0;
            int terminus = getItemCount() - 1;
            int startent = null == characters ? 0 : 1 + characters.caret;
            
            int[] starts = {startent, 0};
            int[] ends = {terminus, startent};
            
            for(int p = 0; p < 2; p++) {
                for(int n = starts[p]; n < ends[p]; n++) {
                    final CharElement ch = characters.get(n);
                    final ElementType type = ch.getElementType();
                    if(type == ElementType.TEXT || type == ElementType.LINK_TEXT) {
                        final char c = ch.getCharacter();
                        if(c == ' ' || c == '\u00a0')
                            spaceCount++;
                        else if(c != '\n' && c != '\r')
                            count++;
                    }
                }
            }	
            return count + spaceCount;
        }
    }
}
