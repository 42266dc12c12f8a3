/*
 * Expands CSS shorthand declarations such as font, margin, padding, background, border and its
 * parts, list-style and outline into maps from long-hand property names to string values. The
 * constructor registers one parser object per lowercase shorthand name. extract looks up a parser
 * by the normalized name and hands it the SAC LexicalUnit chain. Each parser fills in defaults and
 * then walks the chain through getNextLexicalUnit, classifying tokens against keyword lists built
 * in the shared base class. A parser failure is reported on standard output and turns into a null
 * result.
 */
package com.dallator.eop.editor.css;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.LexicalUnit;

public class CssPropertyExtractor  {

	/**
	 * Maps a lowercase shorthand property name to the PropertyParser that expands it; extract
	 * reads this map only after the constructor has filled it.
	 */
	private HashMap parsers =null;

	/**
	 * Keys are stored in lowercase so that extract, which lowercases and trims its argument, can
	 * find them. The same parser instance is reused for every call.
	 */
	CssPropertyExtractor( ){
		parsers = new HashMap(  );
  	//font parser
		parsers.put( "font" , new FontParser() );
		//margin
		parsers.put( "margin", new BoxParser( 0 ) );
		//padding( dimension types)
		parsers.put( "padding", new BoxParser( 1) );
		//background
		parsers.put( "background", new BackgroundParser() );
		//border
		parsers.put( "border", new BorderParser() );
		// Side codes for BorderSideParser are 0 top, 1 bottom, 2 left, 3 right and 4 outline;
		// outline further down reuses code 4.
		parsers.put( "border-top" , new BorderSideParser( 0 ) );
		parsers.put( "border-bottom" , new BorderSideParser( 1 ) );
		parsers.put( "border-left" , new BorderSideParser( 2 ) );
		parsers.put( "border-right" , new BorderSideParser( 3 ) );
		// Mode codes for BorderPartParser are 0 width, 1 color and 2 style.
		parsers.put( "border-width" , new BorderPartParser( 0 ) );
		parsers.put( "border-color" , new BorderPartParser( 1 ) );
		parsers.put( "border-style" , new BorderPartParser( 2 ) );
		//list-style
		parsers.put( "list-style" , new ListStyleParser() );
		//outlines
		parsers.put( "outline" , new BorderSideParser( 4 ) );
	}
	/**
	 * Arrays.asList gives a fixed-size list view backed by the given array, so contains can be
	 * used on the keyword arrays.
	 */
	private List toList( Object[] inputList){
		List retList = Arrays.asList( inputList );
		Collections.unmodifiableList( retList );
		return retList;
	}
	/**
	 * Base class of the shorthand parsers with the shared keyword lists.
	 */
	private abstract class PropertyParser {
		/**
		 * Implementations return the long-hand map for one shorthand value chain and throw on a
		 * token they cannot place; extract turns that exception into a null result.
		 */
		abstract Map parse( String property, LexicalUnit value )throws Exception;
		/**
		 * These keyword lists are rebuilt for each parser instance, BorderParser's four nested
		 * side parsers included. Lookups on them are case-sensitive exact matches against the
		 * trimmed token text.
		 */
		protected List borderWidthKeywords = new ArrayList();
		protected List borderStyleKeywords;
		protected List colorKeywords;
		protected List listStyleTypes;
		protected List listStylePositions; 
		protected List backgroundPositionKeywords;
		protected List backgroundRepeatKeywords;
		protected List backgroundAttachmentKeywords;
		
		/**
		 * MEDIUM_WIDTH and NONE supply the width and style defaults in
		 * BorderPartParser.setDefaults.
		 */
		protected static final String MEDIUM_WIDTH = "medium";
		protected static final String NONE = "none";
		protected static final String SCROLL = "scroll";
		protected static final String NONE_STYLE = "none";
		protected static final String REPEAT = "repeat";
		protected static final String TRANSPARENT = "transparent";
		protected static final String ZERO_POSITION ="0% 0%";
		
		/**
		 * Runs for every subclass instance, so each parser holds its own copy of the shared
		 * keyword lists.
		 */
		private PropertyParser( ){
			//widthKeywords
			borderWidthKeywords.add( "thick" );
			borderWidthKeywords.add( "thin" );
			borderWidthKeywords.add( "medium" );
			Collections.unmodifiableList( borderWidthKeywords );
			//border styles
			borderStyleKeywords = new ArrayList();
			borderStyleKeywords.add( "none" );
			borderStyleKeywords.add( "hidden" );
			borderStyleKeywords.add( "dotted" );
			borderStyleKeywords.add( "dashed" );
			borderStyleKeywords.add( "solid" );
			borderStyleKeywords.add( "double" );
			borderStyleKeywords.add( "groove" );
			borderStyleKeywords.add( "ridge" );
			borderStyleKeywords.add( "inset" );			
			borderStyleKeywords.add( "outset" );
			Collections.unmodifiableList( borderStyleKeywords );
			//color keywords
			colorKeywords = new ArrayList();
			colorKeywords.add( "maroon" );
			colorKeywords.add( "red" );
			colorKeywords.add( "orange" );
			colorKeywords.add( "yellow" );
			colorKeywords.add( "olive" );
			colorKeywords.add( "purple" );
			colorKeywords.add( "fuchsia" );
			colorKeywords.add( "white" );
			colorKeywords.add( "green" );
			colorKeywords.add( "lime" );
			colorKeywords.add( "navy" );
			colorKeywords.add( "blue" );
			colorKeywords.add( "aqua" );
			colorKeywords.add( "teal" );
			colorKeywords.add( "black" );
			colorKeywords.add( "silver" );
			colorKeywords.add( "gray" );
			colorKeywords.add( TRANSPARENT );
			Collections.unmodifiableList( colorKeywords );
			//list-style type keywords+ list style positions
			listStyleTypes =new ArrayList();
			listStyleTypes.add( "disc" );
			listStyleTypes.add( "circle" );
			listStyleTypes.add( "square" );
			listStyleTypes.add( "decimal" );
			listStyleTypes.add( "decimal-leading-zero" );
			listStyleTypes.add( "leading-zero" );
			listStyleTypes.add( "lower-roman" );
			listStyleTypes.add( "upper-roman" );
			listStyleTypes.add( "lower-greek" );
			listStyleTypes.add( "lower-latin" );
			listStyleTypes.add( "upper-latin" );			
			listStyleTypes.add( "armenia" );
			listStyleTypes.add( "georgian" );
			listStyleTypes.add( "none" );
			Collections.unmodifiableList( listStyleTypes );
			listStylePositions = new ArrayList();
			listStylePositions.add( "inside" );
			listStylePositions.add( "outside" );
			Collections.unmodifiableList( listStylePositions );
			//background-position keywords( horizontal/vertical)
			backgroundPositionKeywords = new ArrayList(  );
			backgroundPositionKeywords.add( "top" );
			backgroundPositionKeywords.add( "center" );
			backgroundPositionKeywords.add( "bottom" );
			backgroundPositionKeywords.add( "left" );
			backgroundPositionKeywords.add( "right" );
			Collections.unmodifiableList( backgroundPositionKeywords );
			//background-repeat keywords
			backgroundRepeatKeywords = new ArrayList();
			backgroundRepeatKeywords.add( "repeat" ); 
			backgroundRepeatKeywords.add( "repeat-x" );
			backgroundRepeatKeywords.add( "repeat-y" );
			backgroundRepeatKeywords.add( "no-repeat" );
			Collections.unmodifiableList( backgroundRepeatKeywords );
			//background-attachment keywords
			backgroundAttachmentKeywords = new ArrayList();
			backgroundAttachmentKeywords.add( "scroll" );
			backgroundAttachmentKeywords.add( "fixed" );
			Collections.unmodifiableList( backgroundAttachmentKeywords );
		}
		
	}
	/**
	 * Font shorthand parser.
	 */
	private class FontParser extends PropertyParser {

		/**
		 * Tokens in this list end up under the "font" key in parseFamily rather than in
		 * font-family.
		 */
		private String[] captionKeywords = { "caption", "menu", "icon", "message-box", "small-caption", "status-bar", "inherit",  };
		private String[]  fontStyleKeywords = { "normal", "italic", "oblique" };
		private String[] fontVariantKeywords = { "normal", "small-caps" };
		private String[]  fontWeightKeywords = {"normal", "bold", "bolder", "lighter", "100", "200", "300", "400", "500", "600", "700", "800", "900" };
		private String[] fontSizeKeywords = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large", "larger", "smaller" };

		private static final String FONT_STYLE = "font-style";
		private static final String FONT_VARIANT = "font-variant";
		private static final String FONT_WEIGHT = "font-weight";
		private static final String FONT_SIZE = "font-size";
		private static final String LINE_HEIGHT = "line-height";
		private static final String FONT_FAMILY = "font-family";
		private static final String FONT = "font";
		
		private FontParser(){
		}
		/**
		 * Starts from normal style, variant, weight and line-height with medium size, then
		 * overwrites entries as tokens match. For example, "italic bold 12px/14px Arial, serif"
		 * gives style italic, weight bold, size 12px, line-height 14px and family "Arial,serif".
		 */
		public Map parse( String property, LexicalUnit value )throws Exception {
			//init
			HashMap retValue = new HashMap(  );
			retValue.put( FONT_STYLE, "normal" );
			retValue.put( FONT_VARIANT, "normal" );
			retValue.put( FONT_WEIGHT , "normal" );
			retValue.put( FONT_SIZE, "medium" );
			retValue.put( LINE_HEIGHT, "normal" );
			LexicalUnit  current =  value;
			LexicalUnit afterFontSize = null;
					// "normal" is in three of these lists, so it is skipped ahead of them and
					// cannot be assigned to any one of them.
					List fontStyles = toList( fontStyleKeywords );
					List fontVariant = toList( fontVariantKeywords );
					List fontWeightValues = toList( fontWeightKeywords );
					
					// Style, variant and weight may come in any order. The first token matching
					// none of them is treated as the font size and ends the keyword phase, because
					// parseFamily consumes the rest of the chain.
					while( current != null ){
						String currentValue = current.toString().trim();
						
						//skip normal
						if( currentValue.equalsIgnoreCase( "normal" )){
							current = current.getNextLexicalUnit();
							continue;
						}
						//check for font style
						if( fontStyles.contains( currentValue )){
							// The match is case-sensitive, unlike the "normal" test just above,
							// which ignores case.
							retValue.put( FONT_STYLE, currentValue );
							current = current.getNextLexicalUnit();	
							continue;
						}
						//check for font-variant
						if( fontVariant.contains( currentValue )){
							retValue.put( FONT_VARIANT, currentValue );
							current = current.getNextLexicalUnit();	
							continue;
						}
						//check for font-weight
						if( fontWeightValues.contains( currentValue )){
							retValue.put( FONT_WEIGHT, currentValue );
							current = current.getNextLexicalUnit();	
							continue;
						}
						// check for font-size
						afterFontSize = parseFontSize(  current, retValue );
						
						// A null result means the size was the last token, so no line height or
						// family follows.
						if( afterFontSize == null){
							break;
						}else{
							//check if it is a division
							if( afterFontSize.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH ){
								// The token after the slash is the line height. A chain ending
								// right at the slash stops parsing with the size kept.
								LexicalUnit temp = afterFontSize.getNextLexicalUnit();
								if( temp == null){
									break;
								}else{
									afterFontSize = parseOptionalSize(temp ,retValue );
									if( afterFontSize == null){
										break;
									}
								}								
							}
							// parseFamily returns only after reaching the end of the chain, so the
							// returned null ends the outer loop.
							current = parseFamily( afterFontSize, retValue );
						}
					} 
					return retValue;

		}
		
		/**
		 * Consumes one token if it is a length, number or size keyword. Otherwise it returns the
		 * same unit unchanged, so that unit becomes the first family token.
		 */
		private LexicalUnit parseFontSize( LexicalUnit current, HashMap output )throws IllegalArgumentException{
			if( current == null ){//for clean end
				return null;
			}
			//for unrecognized properties.
			List fontSizeKeywords = toList( this.fontSizeKeywords );
			// Any length or number is accepted as a size here, including percentages and bare
			// integers.
			if( isLengthOrNumber( current ) ){
				//the font-size will come first
				output.put( FONT_SIZE, current.toString() );
				current=current.getNextLexicalUnit();
			}else if( fontSizeKeywords.contains( current.toString().trim() ) ){
				output.put( FONT_SIZE, current.toString() );
				current=current.getNextLexicalUnit();
			}
			return current;
		}		
		/**
		 * Consumes the token after a slash when it is a length or number. Any other token is
		 * returned untouched and handed on to parseFamily.
		 */
		private LexicalUnit parseOptionalSize( LexicalUnit value, HashMap output ){
			if( value == null){
				//should be a value otherwise invalid in the shorthand
				throw new IllegalArgumentException( "error in shorthand" );
			}
			if( isLengthOrNumber( value ) ){
				//the line height follows the slash
				output.put( LINE_HEIGHT, value.toString() );
				value = value.getNextLexicalUnit();
			} 
			return value;
		}		
		/**
		 * Builds the family list from identifiers, strings and commas up to the end of the chain.
		 * Caption keywords go to a separate "font" buffer, and any other token type aborts the
		 * whole font parse.
		 */
		private LexicalUnit parseFamily( LexicalUnit value, HashMap output ) throws Exception{
			if( value == null){
				return null;
			}
			//construct the value
			StringBuffer fontFamilyBuffer = new StringBuffer(  );
			StringBuffer fontBuffer = new StringBuffer(  );
			
			List captionKeywords = toList( this.captionKeywords );
			
			while( value != null ){
				
				if( value.getLexicalUnitType() == LexicalUnit.SAC_IDENT ){
					if( captionKeywords.contains( value.toString().trim() ) ){
						// A caption keyword gets a leading space unless it is the first unit of
						// the chain or directly follows a comma.
						if (value.getPreviousLexicalUnit()  !=  null && value.getPreviousLexicalUnit().getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA ){
							fontBuffer.append( " " );
						}
						fontBuffer.append( value.toString().trim() );
					}else{
						// Consecutive identifiers are joined with a space, so Times New Roman
						// stays one name. No space is added after a comma, which gives
						// "Arial,serif".
						if (fontFamilyBuffer.length() > 0 && value.getPreviousLexicalUnit()  !=  null && value.getPreviousLexicalUnit().getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA ){
							fontFamilyBuffer.append( " " );
						}
						fontFamilyBuffer.append(  value.toString().trim() );
					}					
				}else if(value.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE ){
					// Quoted family names are appended without any separator logic.
					fontFamilyBuffer.append( value.toString().trim() );					
				}else if(value.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA ){
					if (  !FONT_FAMILY.equals( "" ) ){
						fontFamilyBuffer.append(  value.toString().trim() );
					}										
				}else{
					// Any unit type other than identifier, string or comma, such as a number,
					// throws here, and extract then returns null.
					throw new Exception( "invalid value in font property" );
				}				
				value = value.getNextLexicalUnit();
			}			
			// A buffer is stored only when it is longer than one character, so a one-letter family
			// name leaves font-family unset.
			if (fontFamilyBuffer.length() >1)output.put( FONT_FAMILY, fontFamilyBuffer.toString() );
			if (fontBuffer.length()> 1 )output.put( FONT, fontBuffer.toString() );
			// The loop above exits only when value is null, so a normal return here is null.
			return value;
		}		
	}	
	/**
	 * Box table ( valid for margin and padding)
	 *
	 */
	private class BoxParser extends PropertyParser {
		
		/**
		 * Constructor type codes; CssPropertyExtractor passes 0 for margin and 1 for padding.
		 */
		private static final int MARGIN = 0;
		private static final int PADDING = 1;
		
		private int kind = -1;
		private final String[] paddingProperties = {  "padding-top", "padding-bottom", "padding-left", "padding-right"  };
				
		private String[] marginProperties = { "margin-top", "margin-bottom", "margin-left", "margin-right" };  
		
		private String[] properties;		
		
		/**
		 * Values outside 0..2 are rejected. Type 0 selects the margin keys and type 1 the padding
		 * keys.
		 */
		private BoxParser( int type ) {
			if( type < 0 || type > 2 ){
				throw new IllegalArgumentException(  );
			}
			kind = type;
			if (type == MARGIN ){
				properties = marginProperties;
			}else if( type == PADDING ){
				properties = paddingProperties;
			}
		}		
		
		/**
		 * parses margin and padding properties.
		 */
		public Map parse( String property, LexicalUnit value )throws Exception {
			// Key order is top, bottom, left, right. All four start at "0" and are overwritten by
			// position, the way CSS box shorthands assign their values.
			LexicalUnit current = value;
			HashMap retValue = new HashMap(  );
			//init table
			retValue.put( properties[0], "0" );
			retValue.put( properties[1], "0" );
			retValue.put( properties[2], "0" );
			retValue.put( properties[3], "0" );			
			int index = 0;
			while( current != null ){
				parseValue( current, index, retValue );				
				current = current.getNextLexicalUnit();
				index++;
			}			
			
			return retValue;
		}
		
		protected void parseValue(  LexicalUnit value, int index,HashMap output )throws Exception{
			// Only lengths and numbers pass, plus "auto" in margin mode (case-insensitive);
			// padding rejects auto.
			if( ( kind == MARGIN ) && ( value.toString().trim().equalsIgnoreCase( "auto" ) ) ){
				//skip
			}else if( isLengthOrNumber( value ) ){
				
			}else{
				throw new Exception( "Wrong type of property value" );
			}			
			// Worked example: "1px 2px 3px 4px" sets all sides to 1px, then left and right to 2px,
			// then bottom to 3px, then left to 4px, giving top 1px, right 2px, bottom 3px and left
			// 4px. A fifth value throws.
			switch( index ){				
				case 0: //all sides
					output.put( properties[0], value.toString().trim() );
					output.put( properties[1], value.toString().trim() );
					output.put( properties[2], value.toString().trim() );
					output.put( properties[3], value.toString().trim() );					
					break;
				case 1: //left and right
					output.put( properties[2], value.toString().trim() );
					output.put( properties[3], value.toString().trim() );
					break;
				case 2: // bottom
					output.put( properties[1], value.toString().trim() );
					break;
				case 3://left
					output.put( properties[2], value.toString().trim() );
					break;
				default:
					throw new Exception( "Invalid value in property" );
						
			}			
		}
		
	}
	/**
	 * Border side parser.
	 *
	 */
	private class BorderSideParser extends PropertyParser{

		/**
		 * Holds the side code given to the constructor; the chosen key array lives in
		 * sideProperties.
		 */
		private int side = -1;
		
		static final int SIDE_TOP = 0;
		static final int SIDE_BOTTOM = 1;
		static final int SIDE_LEFT = 2;
		static final int SIDE_RIGHT = 3;
		static final int SIDE_OUTLINE = 4;
		
		static final int STYLE_INDEX = 0;
		static final int WIDTH_INDEX = 1;
		static final int COLOR_INDEX = 2;
		
		private String[] sideProperties = null;
		private String[] topProperties =
		{"border-top-style", "border-top-width", "border-top-color" };
		
		private String[] bottomProperties =
		{"border-bottom-style", "border-bottom-width", "border-bottom-color" };
		
		private String[] leftProperties =
		{"border-left-style", "border-left-width", "border-left-color" };
		
		private String[] rightProperties =
		{"border-right-style", "border-right-width", "border-right-color" };

		private String[] outlineProperties =
		{"outline-style", "outline-width", "outline-color" };
		
		/**
		 * Picks the style, width and color key triple for the side code. Any other code throws, so
		 * sideProperties is never null after construction.
		 */
		public BorderSideParser( int side ) {
			this.side = side;
			switch( side ) {
				case SIDE_TOP : {
					sideProperties = topProperties;
					break;
				}
				case SIDE_BOTTOM : {
					sideProperties = bottomProperties;
					break;
				}
				case SIDE_RIGHT : {
					sideProperties = rightProperties;
					break;
				}
				case SIDE_LEFT : {
					sideProperties = leftProperties;
					break;
				}
				case SIDE_OUTLINE : {
					sideProperties = outlineProperties;
					break;
				}
				default : {
					throw new IllegalArgumentException( "type is out of limit" );
				}
			}

		}
				
		/**
		 * Accepts up to four tokens in any order, each classified by its own type. A later token
		 * of the same kind overwrites an earlier one.
		 */
		Map parse( String property, LexicalUnit value )throws Exception {
			HashMap retValue = new HashMap( );
			setDefaults(retValue);
			int index = 0;
			while( value != null ){				
				parseValue( value, index, retValue );
				value = value.getNextLexicalUnit();
				index++;
			}
			return retValue;
		}
		void parseValue( LexicalUnit value, int index, HashMap output)throws Exception{
			// Limits the shorthand to four tokens; index counts tokens, not kinds.
			if( index <0 || index > 3 ) {
				throw new Exception( "property out of range" );
			}
			String currentValue = value.toString().trim();
			// The width test comes first. A style keyword such as solid and a color such as red
			// are told apart by their separate keyword lists, so "1px solid red" fills all three
			// keys.
			if( isLengthOrNumber( value ) || borderWidthKeywords.contains( currentValue ) ) {
				output.put( sideProperties[WIDTH_INDEX], currentValue );
			} else if( borderStyleKeywords.contains( currentValue ) ) {
				output.put( sideProperties[STYLE_INDEX], currentValue );
			} else if( value.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR ||
			 colorKeywords.contains( currentValue ) ){
				output.put( sideProperties[COLOR_INDEX], currentValue );
			}else{
				throw new Exception( "Invalid value for Border Property" );
			}		
		}
		/**
		 * Color gets no default, so its key is present only when a color token was given.
		 */
		private void setDefaults( HashMap output ){
			output.put( sideProperties[STYLE_INDEX], "none" );
			output.put( sideProperties[WIDTH_INDEX], "medium" );			
		}
	}
	/**
	 * Parser for border-width, border-color and border-style.
	 */
	private class BorderPartParser extends PropertyParser{		
		private static final int FIRST_SIDE = 0;
		private static final int SECOND_SIDE = 1;
		private static final int THIRD_SIDE = 2;
		private static final int FOURTH_SIDE  = 3;
		
		/**
		 * Mode codes passed by CssPropertyExtractor for border-width, border-color and
		 * border-style.
		 */
		static final int WIDTH_MODE = 0;
		static final int COLOR_MODE = 1;
		static final int STYLE_MODE = 2;
		
		//member variables
		private String[] widthProperties = 
		{ "border-top-width", "border-bottom-width", "border-left-width", "border-right-width" };
		private String[] colorProperties = 
		{ "border-top-color", "border-bottom-color", "border-left-color", "border-right-color" };
		private String[] styleProperties = 
		{  "border-top-style", "border-bottom-style", "border-left-style", "border-right-style" };
		
		
		private int mode = -1;
		private String[] properties = null;
		
		protected BorderPartParser( ){
		}
		/**
		 * Picks the four per-side keys for the mode, in the order top, bottom, left, right.
		 */
		public BorderPartParser(  int type ) {
			mode =type;
			if( mode == COLOR_MODE ){
				properties = colorProperties;
			}else if( mode == STYLE_MODE ){
				properties = styleProperties;
			}else if( mode == WIDTH_MODE ){
				properties = widthProperties;				
			}
		}
		/**
		 * Defaults are set first; positional values then overwrite them using the same one-to-four
		 * rule as BoxParser.
		 */
		public Map parse( String property, LexicalUnit value )throws Exception{	
			HashMap retValue = new HashMap(  );
			setDefaults( retValue );
			LexicalUnit currentValue = value;
			int index = 0;
			while( currentValue != null ){
				parseValue( currentValue, index, retValue  );
				currentValue = currentValue.getNextLexicalUnit();
				index++;				
			}
			return retValue;
		}
		/**
		 * Width defaults to medium and style to none. In color mode defaultValue stays null, so
		 * the four color keys start mapped to null.
		 */
		void setDefaults( HashMap output ){
			String defaultValue = null;
			if( mode == WIDTH_MODE ){
				defaultValue  = MEDIUM_WIDTH;			
			}else if( mode ==  STYLE_MODE ){
				defaultValue = NONE;
			}
			output.put( properties[FIRST_SIDE], defaultValue );
			output.put( properties[SECOND_SIDE], defaultValue );
			output.put( properties[THIRD_SIDE], defaultValue);
			output.put( properties[FOURTH_SIDE], defaultValue );
		}
		
		/**
		 * Validates the token against the mode and then spreads it over the sides by its position
		 * in the list.
		 */
		void parseValue( LexicalUnit value, int index, HashMap retValue )throws Exception{
			if( index < 0 || index > 3 ){
				throw new Exception( "Invalid value in border-width" );
			}
			String currentValue = value.toString().trim();
			//check type of property value
			if( mode == WIDTH_MODE && !isLengthOrNumber( value ) &&
				!borderWidthKeywords.contains( currentValue ) ){
				throw new Exception( "Invalid value in border-width" );
			}
			if( mode == STYLE_MODE && !borderStyleKeywords.contains( currentValue ) ){
				throw new Exception( "Invalid value in border-style" );
			}
			if( mode == COLOR_MODE && value.getLexicalUnitType() != LexicalUnit.SAC_RGBCOLOR &&
				!colorKeywords.contains( currentValue ) ){
				throw new Exception( "Invalid value in border-color" );
			}
			
			//fill up values
			switch( index ){
				// Example: "thin thick" sets all four sides to thin, then left and right to thick.
				case FIRST_SIDE:{
					//all sides
					retValue.put( properties[FIRST_SIDE], currentValue );
					retValue.put( properties[SECOND_SIDE], currentValue );
					retValue.put( properties[THIRD_SIDE], currentValue );
					retValue.put( properties[FOURTH_SIDE], currentValue);
					break;
				}
				case SECOND_SIDE:{
					//left and right
					retValue.put( properties[THIRD_SIDE], currentValue );
					retValue.put( properties[FOURTH_SIDE], currentValue );					
					break;
				}
				case THIRD_SIDE:{
					//bottom
					retValue.put( properties[SECOND_SIDE], currentValue );
					break;
				}
				case FOURTH_SIDE:{
					//left
					retValue.put( properties[THIRD_SIDE], currentValue);
					break;												
				}
				default:{
					throw new Exception( "Invalid value in border-width" );	
				}
			}
		}		
	}
	
	/**
	 * Border shorthand parser.
	 *
	 */
	private class BorderParser extends PropertyParser{
		/**
		 * One parser per side, in the order top, bottom, left, right. Each receives the same value
		 * chain.
		 */
		PropertyParser[] sideParsers = { new BorderSideParser( 0 ), new BorderSideParser( 1 ),
		new BorderSideParser( 2 ), new BorderSideParser( 3 ) };
		private BorderParser( ){			
		}
		/**
		 * The LinkedHashMap keeps the side groups in parser order. The first invalid token throws
		 * from the top parser, so no partial map is returned.
		 */
		Map parse( String property, LexicalUnit value )throws Exception {
			Map retMap = new LinkedHashMap();
			for( int index = 0; index < sideParsers.length; index++ ) {
				retMap.putAll( sideParsers[index].parse( property, value ) );				
			}
			return retMap;
		}		
	}
	/**
	* List style parser
	*
	*/
	private class ListStyleParser extends PropertyParser{
	
		private static final String LIST_STYLE_TYPE = "list-style-type";
		private static final String LIST_STYLE_POSITION = "list-style-position";
		private static final String LIST_STYLE_IMAGE = "list-style-image";

		private ListStyleParser( ){}
		/**
		 * Starts from disc, outside and none, then lets up to four tokens override them in any
		 * order.
		 */
		public Map parse( String property, LexicalUnit value )throws Exception {
			HashMap retValue = new HashMap( );
			//set defaults
			retValue.put( LIST_STYLE_TYPE, "disc" );
			retValue.put( LIST_STYLE_POSITION, "outside" );
			retValue.put( LIST_STYLE_IMAGE, "none" );
			//set values			
			int currentIndex = 0;
			while( value != null ){
				parseValue( value, currentIndex, retValue );
				value = value.getNextLexicalUnit();
				currentIndex++;
			}
			return retValue;
		}
		void parseValue( LexicalUnit value, int index ,HashMap output )throws Exception{
			String currentValue = value.toString().trim();
			//check for style type
			if( index <= 3 ){
				// "none" is checked first and always goes to the type key (case-insensitive),
				// never to the image.
				if( currentValue.equalsIgnoreCase( "none" )){
					output.put( LIST_STYLE_TYPE, currentValue );
				}else if( value.getLexicalUnitType() == LexicalUnit.SAC_URI ){
					//convert to url
					if( currentValue.indexOf( "uri(" ) == 0 ){
						//change to url
						currentValue = "url(" + currentValue.substring(4);
					}					
					// currentValue now has a leading "uri(" rewritten, for example "uri(a.png)"
					// becomes "url(a.png)".
					output.put( LIST_STYLE_IMAGE, currentValue );					
				}else if( listStylePositions.contains( currentValue )){
					output.put( LIST_STYLE_POSITION, currentValue );
				}else if(listStyleTypes.contains( currentValue )){
					output.put( LIST_STYLE_TYPE, currentValue );
				}else{
					throw new Exception( "invalid value in list-style property" );
				}
			}else{
				// A fifth token is rejected even if it would be valid.
				throw new Exception( "Invalid value in ListStyle Property" );
			}			
		}
	}

	/**
	 * Background parser
	 *
	 */
	private class BackgroundParser extends PropertyParser{
		private static final String BACKGROUND_COLOR = "background-color";
		private static final String BACKGROUND_IMAGE = "background-image";
		private static final String BACKGROUND_REPEAT = "background-repeat";
		private static final String BACKGROUND_POSITION = "background-position";
		private static final String BACKGROUND_ATTACHMENT = "background-attachment";
		
		private BackgroundParser( ){}
		/**
		 * Tokens may appear in any order. Tokens that match no category are passed over without an
		 * error.
		 */
		Map parse( String property, LexicalUnit value )throws Exception {
			HashMap retValue = new HashMap(  );
			setDefaults( retValue );
			LexicalUnit currentValue = value;
			while( currentValue != null ){
				// parseToken returns the last unit it used; a two-part position returns its second
				// unit, so the next step skips both.
				currentValue = parseToken( currentValue, retValue ).getNextLexicalUnit();
			}
			
			return retValue;
		}
		
		/**
		 * The values written here are the CSS initial values of the five long-hand background
		 * properties.
		 */
		private void setDefaults( HashMap output ){
			//set defaults
			output.put( BACKGROUND_COLOR, "transparent" );
			output.put( BACKGROUND_IMAGE, "none" );
			output.put( BACKGROUND_REPEAT, "repeat" );
			output.put( BACKGROUND_POSITION, "0% 0%" );
			output.put( BACKGROUND_ATTACHMENT, "scroll" );
		}
		/**
		 * Checks attachment, repeat, color, URI and position in that order. The first match wins,
		 * and a token matching none leaves the output unchanged.
		 */
		private LexicalUnit parseToken( LexicalUnit value, HashMap output ){
			String currentValue = value.toString().trim();
			//check for keywords in background atach
			if( backgroundAttachmentKeywords.contains( currentValue ) ){
				// scroll and fixed are checked before the color list, so they are never taken for
				// colors.
				output.put( BACKGROUND_ATTACHMENT, currentValue );
			}else if( backgroundRepeatKeywords.contains( currentValue ) ){
				output.put( BACKGROUND_REPEAT, currentValue );				
			}else if( colorKeywords.contains( currentValue ) || value.getLexicalUnitType() == LexicalUnit.SAC_RGBCOLOR ){
				output.put( BACKGROUND_COLOR, currentValue );				
			}else if( value.getLexicalUnitType() == LexicalUnit.SAC_URI ){
				if( currentValue.indexOf( "uri(" ) == 0 ){
					//change to url
					currentValue = "url(" + currentValue.substring(4);
				}				
				output.put( BACKGROUND_IMAGE, currentValue );				
			}else if(	isLengthOrNumber( value ) || backgroundPositionKeywords.contains( currentValue ) ){
				//there shall be two values for background-position
				StringBuffer buffer = new StringBuffer(  );
				//append horizontal
				buffer.append( currentValue );
				// A trailing space is always appended, so "center" is stored as "center " and
				// "10px 20px" as "10px 20px ".
				buffer.append( " " );
				// Looks ahead one unit to see whether a vertical position follows the horizontal
				// one.
				LexicalUnit nextValue = value.getNextLexicalUnit();
				//check if there is another value
				if( nextValue != null ){
					// Only a second length, number or position keyword joins the position;
					// anything else is left for the next parseToken call.
					if( isLengthOrNumber( nextValue ) || backgroundPositionKeywords.contains( nextValue.toString().trim() ) ){
						buffer.append( nextValue.toString().trim() );
						buffer.append( " " );
						//move the parse past the second value
						value = nextValue;
					}					
				}
				// The buffer keeps the trailing space added after the last value.
				output.put( BACKGROUND_POSITION, buffer.toString() );  
			}				
			// Returning the consumed second unit keeps the caller from parsing it again as a
			// separate token.
			return value;
		}		
	}	
	/**
	 * True for em, ex, px, pt, cm, mm, inch, real, percentage and integer units; other unit types,
	 * colors and identifiers give false.
	 */
	private boolean isLengthOrNumber( LexicalUnit value ){
		if( (value.getLexicalUnitType() == LexicalUnit.SAC_EM ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_EX ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_PIXEL ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_POINT ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_CENTIMETER ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_MILLIMETER ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_INCH ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_REAL ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_PERCENTAGE ) ||
		(value.getLexicalUnitType() == LexicalUnit.SAC_INTEGER ) ){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for an unregistered property name or when the parser throws. Otherwise it
	 * returns a fresh map from the parser.
	 */
	Map extract( String property, LexicalUnit value ){
		
		// The name is lowercased and trimmed so that " Margin " finds the "margin" parser. The
		// original name is still passed on to parse.
		PropertyParser localParser =  ( PropertyParser )parsers.get( property.toLowerCase().trim() );
		if( localParser != null ){

			Map properties = null;
			try {
				properties = localParser.parse( property, value );
			} catch( Exception ex ) {
				// The error goes to standard output and the caller sees only the null result.
				System.out.println( "error in extracting " + property);
				System.out.println(ex.getMessage());
				return null;
			}
		
			return properties;	
		}else{
			return null;
		}
	}
}
