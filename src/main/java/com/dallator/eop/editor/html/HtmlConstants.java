/*
 * Gathers the names and fixed values the HTML editor works with: CSS property names, HTML
 * attribute names, a list of tag names filled once when CssProperty is loaded, and four small
 * enumeration classes. Each enumeration class has a private constructor and a fixed set of public
 * static instances, so code outside HtmlConstants cannot make further values, and instances can be
 * compared with ==. Only BlockStyle turns its label into markup, through getHtmlTag. MarkerType
 * and TextAlignment expose their stored strings, while ListStyleType keeps its label without a
 * getter.
 */
package com.dallator.eop.editor.html;

import java.util.StringTokenizer;
import java.util.Vector;

    /** 
     * Constant class for HTML element specific constants.
     */
    public class HtmlConstants {
         
    	/**
    	 * CssProperty
    	 */
    	public static final class CssProperty {
    		/**font-style	"normal | italic | oblique"	*/
    		public static final String FONT_STYLE = new String("font-style");
    		
    		/** font-family	"font family names"	*/
    		public static final String FONT_FAMILY = new String("font-family");
    		
    		/**font-size	"xx-small | small | medium | large | x-large | xx-large"	*/
    		public static final String FONT_SIZE = new String("font-size");
    		
    		/** font-weight	"normal | bold"	*/
    		public static final String FONT_WEIGHT = new String("font-weight");
    		
    		/**color	"color"	*/
    		public static final String COLOR = new String("color");
    		
    		/** text-align	"left | right | center | justify"	*/ 
    		public static final String TEXT_ALIGN = new String("text-align");
    		
    		/** text-decoration	"none | underline | overline | line-through"	*/
    		public static final String TEXT_DECORATION = new String("text-decoration");
    		
    		/** vertical-align	"baseline | sub | super"	*/
    		public static final String VERTICAL_ALIGN = new String("vertical-align");
    		
    		/** background-color	"color"	*/
    		public static final String BACKGROUND_COLOR = new String("background-color");
    		
    		/** background */
    		public static final String BACKGROUND = new String("background");
    		
    		/** margin-bottom */ 
    		public static final String MARGIN_BOTTOM = new String("margin-bottom");
    		
    		/** list-style-type */
    		public static final String LIST_STYLE_TYPE = new String("list-style-type");
    		
       		/** margin-top */ 
    		public static final String MARGIN_TOP = new String("margin-top");
    		
    		/**
    		 * Constant Vector for Tag Names.
    		 */
            public static final Vector TAG_NAMES = new Vector(); 
            
            static {
                // The names are split on underscores, and StringTokenizer skips empty tokens, so
                // the leading and trailing underscores add nothing; "_a_b_" yields just "a" and
                // "b". The two literals are joined with + first, so the split runs over one
                // combined string.
                StringTokenizer tok = new StringTokenizer(
                    "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_"
                    +"tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_", "_");
                // Entries keep the order of the string and are all lower case; Vector.contains
                // compares with equals, so a lookup with "H1" or "TABLE" finds no match.
                while (tok.hasMoreTokens()) {
                    TAG_NAMES.addElement(tok.nextToken());
                }
            }
    	}
    	
    	
    	/**
    	 * HtmlAttribute
    	 */
    	public static final class HtmlAttribute {
    		
    		/**
    		 * Like the CSS names above, every constant is built with new String, so it is a
    		 * distinct object from the equal literal: "alt" == HtmlAttribute.ALT is false, and
    		 * comparisons must use equals.
    		 */
    		public static final String ALT = new String("alt");
    		public static final String BORDER = new String("border");
    		public static final String WIDTH = new String("width");
    		public static final String HEIGHT = new String("height");
    		public static final String SRC = new String("src");
    		public static final String TARGET = new String("target");
    		public static final String HREF = new String("href");
    		public static final String NAME = new String("name");
    		public static final String ALIGN = new String("align");
    		
    		/** margin-left */
    	    public static final String MARGIN_LEFT = new String("margin-left");
    	    /** margin-right */
    		public static final String MARGIN_RIGHT = new String("margin-right");
    		/** margin-top */ 
    		public static final String MARGIN_TOP = new String("margin-top");
    		/** margin-bottom */ 
    		public static final String MARGIN_BOTTOM = new String("margin-bottom");
       		/** margin */ 
    		public static final String MARGIN = new String("margin");
    		
    	}	
    	
    	/**
    	 * The list style type enumeration
    	 */
    	public static class ListStyleType {
    		private String label = null ;
    		/**
    		 * The ten instances are told apart by identity; label is set once by the constructor
    		 * and has no getter.
    		 */
    		public static final ListStyleType NORMAL = new ListStyleType("Normal");
    		public static final ListStyleType ORDERED = new ListStyleType("Ordered list");
    		public static final ListStyleType NUMERIC_ORDERED = new ListStyleType("Numeric Ordered list");
    		public static final ListStyleType LOWER_ALPHA_ORDERED = new ListStyleType("Lower Alphabet Ordered list");
    		public static final ListStyleType UPPER_ALPHA_ORDERED = new ListStyleType("Upper AlphabetOrdered list");
    		public static final ListStyleType UNORDERED = new ListStyleType("Unordered list");
    		public static final ListStyleType DISC_UNORDERED = new ListStyleType("Disc Unordered list");
    		public static final ListStyleType CIRCLE_UNORDERED = new ListStyleType("Circle Unordered list");
    		public static final ListStyleType SQUARE_UNORDERED = new ListStyleType("Square Unordered list");
    		public static final ListStyleType CODE = new ListStyleType("Code");
    	
    		private ListStyleType(String label) {
    			this.label = label;
    		}
    	}
    	
    	/**
    	 * The Block Style enumeration
    	 */
    	public static class BlockStyle {
    		private String label = null ;
    		/**
    		 * The labels are also the input of getHtmlTag, so changing a label's text changes the
    		 * tag it maps to.
    		 */
    		public static final BlockStyle HEADING_1 = new BlockStyle("Heading 1");
    		public static final BlockStyle HEADING_2 = new BlockStyle("Heading 2");
    		public static final BlockStyle HEADING_3 = new BlockStyle("Heading 3");
    		public static final BlockStyle HEADING_4 = new BlockStyle("Heading 4");
    		public static final BlockStyle HEADING_5 = new BlockStyle("Heading 5");
    		public static final BlockStyle HEADING_6 = new BlockStyle("Heading 6");
    		public static final BlockStyle NONE = new BlockStyle("None");
    		public static final BlockStyle PREFORMATTED = new BlockStyle("Preformatted");
    		public static final BlockStyle DIV = new BlockStyle("Div");
    		public static final BlockStyle STANDARD = new BlockStyle("Standard");

    		private BlockStyle(String label) {
    			this.label = label;
    		}
    		
    		/**
    		 * Tests the label against each known label in turn, ignoring case: HEADING_3 gives
    		 * "H3", PREFORMATTED gives "PRE" and DIV gives "DIV", while STANDARD and NONE give the
    		 * upper-case words "STANDARD" and "NONE" rather than HTML tag names.
    		 */
    		public String getHtmlTag(){
    	    	if (label.equalsIgnoreCase("Heading 1"))
    	    		return "H1";
    	    	else if (label.equalsIgnoreCase("Heading 2"))
    	    		return "H2";
    	    	else if (label.equalsIgnoreCase("Heading 3"))
    	    		return "H3";
    	    	else if (label.equalsIgnoreCase("Heading 4"))
    	    		return "H4";
    	    	else if (label.equalsIgnoreCase("Heading 5"))
    	    		return "H5";
    	    	else if (label.equalsIgnoreCase("Heading 6"))
    	    		return "H6";
    	    	else if (label.equalsIgnoreCase("Standard"))
    	    		return "STANDARD";
    	    	else if (label.equalsIgnoreCase("Preformatted"))
    	    		return "PRE";
    	    	else if (label.equalsIgnoreCase("Div"))
    	    		return "DIV";
    	    	else if (label.equalsIgnoreCase("None"))
    	    		return "NONE";
    	    	// A label that matches no branch comes back unchanged; each of the ten instances
    	    	// declared above matches one of the branches.
    	    	return label;
    		}
    		
    	}
    	
    	
    	/**
    	 * The list marker type enumeration
    	 */
    	public static class MarkerType {
    		
    		/**
    		 * The first five values, "a", "A", "1", "i" and "I", are the values of the HTML type
    		 * attribute of an ordered list, and "square", "disc" and "circle" are CSS
    		 * list-style-type keywords; getCssValue returns the stored string as given.
    		 */
    		private String cssValue = null ;
    		public static final MarkerType LOWER_ALPHA = new MarkerType("a");
    		public static final MarkerType UPPER_ALPHA = new MarkerType("A");
    		public static final MarkerType DECIMAL = new MarkerType("1");
    		public static final MarkerType LOWER_ROMAN = new MarkerType("i");
    		public static final MarkerType UPPER_ROMAN = new MarkerType("I");
    		public static final MarkerType SQUARE = new MarkerType("square");
    		public static final MarkerType DISC = new MarkerType("disc");
    		public static final MarkerType CIRCLE = new MarkerType("circle");
    		public static final MarkerType DEFAULT = new MarkerType("default");
    		
			private MarkerType(String cssValue) {
				this.cssValue = cssValue;
			}
			
			public String getCssValue() {
				return cssValue;
			}
    	}
    	
    	/**
    	 * The Text alignment enumeration
    	 */
    	public static class TextAlignment {
    		/**
    		 * Holds the alignment word; left, center, right and justify are CSS text-align
    		 * keywords.
    		 */
    		private String value = null;
    		
    		public static final TextAlignment NONE = new TextAlignment("none");
    		public static final TextAlignment LEFT = new TextAlignment("left");
    		public static final TextAlignment CENTER = new TextAlignment("center");
    		public static final TextAlignment RIGHT = new TextAlignment("right");
    		public static final TextAlignment JUSTIFY = new TextAlignment("justify");
    		
    		private TextAlignment(String value) {
    			this.value = value;
    		}
    		
    		/**
    		 * Package-private, so only classes in com.dallator.eop.editor.html can read the
    		 * alignment word.
    		 */
    		String getValue(){
    			return value;
    		}
    		
    		
    	}
    	
}
