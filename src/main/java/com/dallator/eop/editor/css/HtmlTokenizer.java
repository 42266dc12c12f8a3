package com.dallator.eop.editor.css;

import com.dallator.eop.editor.EditorSettings;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.List;

/**
 * This class uses a Reader and reads tokens of a Html page. Tokens are Html
 * elements surrounded by &lt; and &gt; as well as the text between them,
 * comments, CDATA sections, doctype declarations and processing instructions.
 * Use nextToken() to get the next token. The token type can be checked with
 * getTokenType(), the token text is returned by getTokenBuffer().
 */

public class HtmlTokenizer {


  /** Set true if the line number has to be increased before the next scan. */
  private boolean lineBreakPending = false;

  /** Set true if a newline was read that has not been returned yet. */
  private boolean newlinePending = false;

  /** Is true while the reader is inside a pre element. */
  private boolean inPre = false;

  /** Is true while the reader reads in raw text data. */
  private boolean inRawText = false;

  /** Set true if the end tag of raw text has been reached. */
  private boolean endTagPending = false;

  /** Tag with raw text data. */
  private String rawTagName;

  /** The nesting depth of the raw text tag currently read. */
  private int rawDepth;

  /**
   * Number of spaces between the end of the raw data and the end of the
   * closing tag.
   */
  private int rawCloseSpace;

  /** Tags accepted by this filter are read as raw text. */
  private EditorSettings tagFilter;

  /** Names of tags whose content is read as raw text. */
  private List tagNames;

  /** The tag used to get the name of a tag token. */
  private MarkupTag tag;

  /** Token data type returned at end of input. */
  public static final int END_OF_INPUT = -1;

  /** Token data type returned for text. */
  public static final int TEXT_TOKEN = -2;

  /** Token data type returned for a tag. */
  public static final int TAG_TOKEN = -3;

  /** Token data type returned for xml comment. */
  public static final int COMMENT_TOKEN = -4;

  /** Token data type returned for a CDATA section. */
  public static final int CDATA_TOKEN = -5;

  /** Token data type returned for DTD. */
  public static final int DOCTYPE_TOKEN = -6;

  /** Token data type returned for xml processing instruction tag. */
  public static final int PI_TOKEN = -7;

  /** Set true to reduce multiple whitespace to single whitespace. */
  private boolean collapseWhitespace = false;

  /**
   * If this is not null, then the values of this token are used instead of
   * the ones in this object. This allows sharing a token instance between
   * this class and a parser.
   */
  private MarkupParser.ParseToken sharedState = null;

  /** The type of the current token. */
  private int tokenType;

  /** The text of the current token. */
  private StringBuffer tokenBuffer = new StringBuffer();

  /**
   * The character read from the stream, that has to be processed next. This
   * will be set by the scan procedure, when a different state is reached.
   */
  private int pushedBack = 0;

  /** The current line number. */
  private int lineNumber = 1;

  /** Number of special characters that have been found so far. */
  private int matchCount = 0;

  /** The last character read. */
  private int lastChar;

  /**
   * The line that the last character was read at. This is used to decide if
   * two characters are on the same line.
   */
  private int lastCharLine = -1;

  /** The states of the scan procedure */
  private static final int STATE_END = -1, STATE_COMMENT = -2,
  STATE_TEXT = -3,
  STATE_TAG_NAME = -4,
  STATE_TAG_SPACE = -5,
  STATE_QUOTED = -6,
  STATE_CDATA = -7,
  STATE_DOCTYPE = -8,
  STATE_PI = -9;

  /** The current state within the scan procedure. */
  private int state = STATE_TEXT;

  /** The reader used as data source. */
  private Reader reader;

  private static final char SINGLE_QUOTE = '\'';

  private static final char DOUBLE_QUOTE = '"';

  /** The quoting character for the quote state */
  private int quoteChar;

  private static final int CHAR_LIMIT = 256;

  /**
   * An array containing flags for the first 256 characters of the unicode
   * charset.
   */
  private static byte[] charFlags = new byte[CHAR_LIMIT];

  /**
   * The character is a white space character: space, tab, carriage return,
   * line feed or one of the characters 14 through 31.
   **/
  private static final byte WHITESPACE_FLAG = 0x1;

  /** Set true to use the lenient scan. */
  private boolean lenientMode = false;

  static Hashtable entityTable = new Hashtable(); // Build on class
                                                          // load

  // Init the character flags
  static {
    // Initialize all characters to false
    int length = charFlags.length;
    for (int i = 0; i < length; i++)
      charFlags[i] = 0;

    charFlags[' '] |= WHITESPACE_FLAG;
    charFlags['\r'] |= WHITESPACE_FLAG;
    charFlags['\n'] |= WHITESPACE_FLAG;
    charFlags['\t'] |= WHITESPACE_FLAG;
    // Codes below 9, and 11 and 12, are not flagged as whitespace, while 14 through 31 are.
    for (int i = 14; i <= 31; i++)
      charFlags[i] |= WHITESPACE_FLAG;

    // Initialize the table of Html entities and their values.
    entityTable.put(new String("Aacute"), new Character((char) 193));
    // Entity names are case-sensitive keys. "Aacute" and "aacute" are separate entries, and no
    // other spelling is matched.
    entityTable.put(new String("aacute"), new Character((char) 225));
    entityTable.put(new String("Acirc"), new Character((char) 194));
    entityTable.put(new String("acirc"), new Character((char) 226));
    entityTable.put(new String("AElig"), new Character((char) 198));
    entityTable.put(new String("aelig"), new Character((char) 230));
    entityTable.put(new String("Agrave"), new Character((char) 192));
    entityTable.put(new String("agrave"), new Character((char) 224));
    entityTable.put(new String("amp"), new Character((char) 38));
    entityTable.put(new String("aring"), new Character((char) 229));
    entityTable.put(new String("Atilde"), new Character((char) 195));
    entityTable.put(new String("atilde"), new Character((char) 227));
    entityTable.put(new String("Auml"), new Character((char) 196));
    entityTable.put(new String("auml"), new Character((char) 228));
    entityTable.put(new String("brvbar"), new Character((char) 166));
    entityTable.put(new String("Ccedil"), new Character((char) 199));
    entityTable.put(new String("ccedil"), new Character((char) 231));
    entityTable.put(new String("cent"), new Character((char) 162));
    entityTable.put(new String("copy"), new Character((char) 169));
    entityTable.put(new String("deg"), new Character((char) 176));
    entityTable.put(new String("Eacute"), new Character((char) 201));
    entityTable.put(new String("eacute"), new Character((char) 233));
    entityTable.put(new String("Ecirc"), new Character((char) 202));
    entityTable.put(new String("ecirc"), new Character((char) 234));
    entityTable.put(new String("Egrave"), new Character((char) 200));
    entityTable.put(new String("egrave"), new Character((char) 232));
    entityTable.put(new String("ETH"), new Character((char) 208));
    entityTable.put(new String("eth"), new Character((char) 240));
    entityTable.put(new String("Euml"), new Character((char) 203));
    entityTable.put(new String("euml"), new Character((char) 235));
    entityTable.put(new String("frac12"), new Character((char) 189));
    entityTable.put(new String("frac14"), new Character((char) 188));
    entityTable.put(new String("frac34"), new Character((char) 190));
    entityTable.put(new String("gt"), new Character((char) 62));
    entityTable.put(new String("iacute"), new Character((char) 237));
    entityTable.put(new String("Icirc"), new Character((char) 206));
    entityTable.put(new String("icirc"), new Character((char) 238));
    entityTable.put(new String("iexcl"), new Character((char) 161));
    entityTable.put(new String("Igrave"), new Character((char) 204));
    entityTable.put(new String("igrave"), new Character((char) 236));
    entityTable.put(new String("iquest"), new Character((char) 191));
    entityTable.put(new String("Iuml"), new Character((char) 207));
    entityTable.put(new String("iuml"), new Character((char) 239));
    entityTable.put(new String("laquo"), new Character((char) 171));
    entityTable.put(new String("lt"), new Character((char) 60));
    entityTable.put(new String("middot"), new Character((char) 183));
    entityTable.put(new String("nbsp"), new Character((char) 160));
    entityTable.put(new String("not"), new Character((char) 172));
    entityTable.put(new String("Ntilde"), new Character((char) 209));
    entityTable.put(new String("ntilde"), new Character((char) 241));
    entityTable.put(new String("Oacute"), new Character((char) 211));
    entityTable.put(new String("oacute"), new Character((char) 243));
    entityTable.put(new String("Ocirc"), new Character((char) 212));
    entityTable.put(new String("ocirc"), new Character((char) 244));
    entityTable.put(new String("Ograve"), new Character((char) 210));
    entityTable.put(new String("ograve"), new Character((char) 242));
    entityTable.put(new String("Oslash"), new Character((char) 216));
    entityTable.put(new String("oslash"), new Character((char) 248));
    entityTable.put(new String("Otilde"), new Character((char) 213));
    entityTable.put(new String("otilde"), new Character((char) 245));
    entityTable.put(new String("Ouml"), new Character((char) 214));
    entityTable.put(new String("ouml"), new Character((char) 246));
    entityTable.put(new String("para"), new Character((char) 182));
    entityTable.put(new String("plusmn"), new Character((char) 177));
    entityTable.put(new String("pound"), new Character((char) 163));
    entityTable.put(new String("quot"), new Character((char) 34));
    entityTable.put(new String("reg"), new Character((char) 174));
    entityTable.put(new String("sect"), new Character((char) 167));
    entityTable.put(new String("sup1"), new Character((char) 185));
    entityTable.put(new String("sup2"), new Character((char) 178));
    entityTable.put(new String("sup3"), new Character((char) 179));
    entityTable.put(new String("szlig"), new Character((char) 223));
    entityTable.put(new String("THORN"), new Character((char) 222));
    entityTable.put(new String("thorn"), new Character((char) 254));
    entityTable.put(new String("Uacute"), new Character((char) 218));
    entityTable.put(new String("uacute"), new Character((char) 250));
    entityTable.put(new String("Ucirc"), new Character((char) 219));
    entityTable.put(new String("ucirc"), new Character((char) 251));
    entityTable.put(new String("Ugrave"), new Character((char) 217));
    entityTable.put(new String("ugrave"), new Character((char) 249));
    entityTable.put(new String("Uuml"), new Character((char) 220));
    entityTable.put(new String("uuml"), new Character((char) 252));
    entityTable.put(new String("Yacute"), new Character((char) 221));
    entityTable.put(new String("yacute"), new Character((char) 253));
    entityTable.put(new String("yen"), new Character((char) 165));
    entityTable.put(new String("yuml"), new Character((char) 255));

    entityTable.put(new String("Alpha"), new Character((char) 0x0391));
    entityTable.put(new String("Beta"), new Character((char) 0x0392));
    entityTable.put(new String("Gamma"), new Character((char) 0x0393));
    entityTable.put(new String("Delta"), new Character((char) 0x0394));
    entityTable.put(new String("Epsilon"), new Character((char) 0x0395));
    entityTable.put(new String("Zeta"), new Character((char) 0x0396));
    entityTable.put(new String("Eta"), new Character((char) 0x0397));
    entityTable.put(new String("Theta"), new Character((char) 0x0398));
    entityTable.put(new String("Iota"), new Character((char) 0x0399));
    entityTable.put(new String("Kappa"), new Character((char) 0x039A));
    entityTable.put(new String("Lambda"), new Character((char) 0x039B));
    entityTable.put(new String("Mu"), new Character((char) 0x039C));
    entityTable.put(new String("Nu"), new Character((char) 0x039D));
    entityTable.put(new String("Xi"), new Character((char) 0x039E));
    entityTable.put(new String("Omicron"), new Character((char) 0x039F));
    entityTable.put(new String("Pi"), new Character((char) 0x03A0));
    entityTable.put(new String("Rho"), new Character((char) 0x03A1));
    // there is no entry 0x03A2 between Rho and Sigma.
    entityTable.put(new String("Sigma"), new Character((char) 0x03A3));
    entityTable.put(new String("Tau"), new Character((char) 0x03A4));
    entityTable.put(new String("Upsilon"), new Character((char) 0x03A5));
    entityTable.put(new String("Phi"), new Character((char) 0x03A6));
    entityTable.put(new String("Chi"), new Character((char) 0x03A7));
    entityTable.put(new String("Psi"), new Character((char) 0x03A8));
    entityTable.put(new String("Omega"), new Character((char) 0x03A9));
    entityTable.put(new String("alpha"), new Character((char) 0x03B1));
    entityTable.put(new String("beta"), new Character((char) 0x03B2));
    entityTable.put(new String("gamma"), new Character((char) 0x03B3));
    entityTable.put(new String("delta"), new Character((char) 0x03B4));
    entityTable.put(new String("epsilon"), new Character((char) 0x03B5));
    entityTable.put(new String("zeta"), new Character((char) 0x03B6));
    entityTable.put(new String("eta"), new Character((char) 0x03B7));
    entityTable.put(new String("theta"), new Character((char) 0x03B8));
    entityTable.put(new String("iota"), new Character((char) 0x03B9));
    entityTable.put(new String("kappa"), new Character((char) 0x03BA));
    entityTable.put(new String("lambda"), new Character((char) 0x03BB));
    entityTable.put(new String("mu"), new Character((char) 0x03BC));
    entityTable.put(new String("nu"), new Character((char) 0x03BD));
    entityTable.put(new String("xi"), new Character((char) 0x03BE));
    entityTable.put(new String("omicron"), new Character((char) 0x03BF));
    entityTable.put(new String("pi"), new Character((char) 0x03C0));
    entityTable.put(new String("rho"), new Character((char) 0x03C1));
    entityTable.put(new String("sigmaf"), new Character((char) 0x03C2));
    entityTable.put(new String("sigma"), new Character((char) 0x03C3));
    entityTable.put(new String("tau"), new Character((char) 0x03C4));
    entityTable.put(new String("upsilon"), new Character((char) 0x03C5));
    entityTable.put(new String("phi"), new Character((char) 0x03C6));
    entityTable.put(new String("chi"), new Character((char) 0x03C7));
    entityTable.put(new String("psi"), new Character((char) 0x03C8));
    entityTable.put(new String("omega"), new Character((char) 0x03C9));
    entityTable.put(new String("thetasym"), new Character((char) 0x03D1));
    entityTable.put(new String("upsih"), new Character((char) 0x03D2));
    entityTable.put(new String("piv"), new Character((char) 0x03D6));
    entityTable.put(new String("bull"), new Character((char) 0x2022));
    entityTable.put(new String("hellip"), new Character((char) 0x2026));
    entityTable.put(new String("prime"), new Character((char) 0x2032));
    entityTable.put(new String("Prime"), new Character((char) 0x2033));
    entityTable.put(new String("oline"), new Character((char) 0x203E));
    entityTable.put(new String("frasl"), new Character((char) 0x2044));
    entityTable.put(new String("weierp"), new Character((char) 0x2118));
    entityTable.put(new String("image"), new Character((char) 0x2111));
    entityTable.put(new String("real"), new Character((char) 0x211C));
    entityTable.put(new String("trade"), new Character((char) 0x2122));
    entityTable.put(new String("alefsym"), new Character((char) 0x2135));
    entityTable.put(new String("larr"), new Character((char) 0x2190));
    entityTable.put(new String("uarr"), new Character((char) 0x2191));
    entityTable.put(new String("rarr"), new Character((char) 0x2192));
    entityTable.put(new String("darr"), new Character((char) 0x2193));
    entityTable.put(new String("harr"), new Character((char) 0x2194));
    entityTable.put(new String("crarr"), new Character((char) 0x21B5));
    entityTable.put(new String("lArr"), new Character((char) 0x21D0));
    entityTable.put(new String("uArr"), new Character((char) 0x21D1));
    entityTable.put(new String("rArr"), new Character((char) 0x21D2));
    entityTable.put(new String("dArr"), new Character((char) 0x21D3));
    entityTable.put(new String("hArr"), new Character((char) 0x21D4));
    entityTable.put(new String("forall"), new Character((char) 0x2200));
    entityTable.put(new String("part"), new Character((char) 0x2202));
    entityTable.put(new String("exist"), new Character((char) 0x2203));
    entityTable.put(new String("empty"), new Character((char) 0x2205));
    entityTable.put(new String("nabla"), new Character((char) 0x2207));
    entityTable.put(new String("isin"), new Character((char) 0x2208));
    entityTable.put(new String("notin"), new Character((char) 0x2209));
    entityTable.put(new String("ni"), new Character((char) 0x220B));
    entityTable.put(new String("prod"), new Character((char) 0x220F));
    entityTable.put(new String("sum"), new Character((char) 0x2211));
    entityTable.put(new String("minus"), new Character((char) 0x2212));
    entityTable.put(new String("lowast"), new Character((char) 0x2217));
    entityTable.put(new String("radic"), new Character((char) 0x221A));
    entityTable.put(new String("prop"), new Character((char) 0x221D));
    entityTable.put(new String("infin"), new Character((char) 0x221E));
    entityTable.put(new String("ang"), new Character((char) 0x2220));
    entityTable.put(new String("and"), new Character((char) 0x2227));
    entityTable.put(new String("or"), new Character((char) 0x2228));
    entityTable.put(new String("cap"), new Character((char) 0x2229));
    entityTable.put(new String("cup"), new Character((char) 0x222A));
    entityTable.put(new String("int"), new Character((char) 0x222B));
    entityTable.put(new String("there4"), new Character((char) 0x2234));
    entityTable.put(new String("sim"), new Character((char) 0x223C));
    entityTable.put(new String("cong"), new Character((char) 0x2245));
    entityTable.put(new String("asymp"), new Character((char) 0x2248));
    entityTable.put(new String("ne"), new Character((char) 0x2260));
    entityTable.put(new String("equiv"), new Character((char) 0x2261));
    entityTable.put(new String("le"), new Character((char) 0x2264));
    entityTable.put(new String("ge"), new Character((char) 0x2265));
    entityTable.put(new String("sub"), new Character((char) 0x2282));
    entityTable.put(new String("sup"), new Character((char) 0x2283));
    entityTable.put(new String("nsub"), new Character((char) 0x2284));
    entityTable.put(new String("sube"), new Character((char) 0x2286));
    entityTable.put(new String("supe"), new Character((char) 0x2287));
    entityTable.put(new String("oplus"), new Character((char) 0x2295));
    entityTable.put(new String("otimes"), new Character((char) 0x2297));
    entityTable.put(new String("perp"), new Character((char) 0x22A5));
    entityTable.put(new String("sdot"), new Character((char) 0x22C5));
    entityTable.put(new String("lceil"), new Character((char) 0x2308));
    entityTable.put(new String("rceil"), new Character((char) 0x2309));
    entityTable.put(new String("lfloor"), new Character((char) 0x230A));
    entityTable.put(new String("rfloor"), new Character((char) 0x230B));
    entityTable.put(new String("lang"), new Character((char) 0x2329));
    entityTable.put(new String("rang"), new Character((char) 0x232A));
    entityTable.put(new String("loz"), new Character((char) 0x25CA));
    entityTable.put(new String("spades"), new Character((char) 0x2660));
    entityTable.put(new String("clubs"), new Character((char) 0x2663));
    entityTable.put(new String("hearts"), new Character((char) 0x2665));
    entityTable.put(new String("diams"), new Character((char) 0x2666));
    entityTable.put(new String("curren"), new Character((char) 164));
    entityTable.put(new String("uml"), new Character((char) 168));
    entityTable.put(new String("ordf"), new Character((char) 170));
    entityTable.put(new String("shy"), new Character((char) 173));
    entityTable.put(new String("macr"), new Character((char) 175));
    entityTable.put(new String("acute"), new Character((char) 180));
    entityTable.put(new String("micro"), new Character((char) 181));
    entityTable.put(new String("cedil"), new Character((char) 184));
    entityTable.put(new String("ordm"), new Character((char) 186));
    entityTable.put(new String("raquo"), new Character((char) 187));
    entityTable.put(new String("Aring"), new Character((char) 197));
    entityTable.put(new String("Iacute"), new Character((char) 205));
    entityTable.put(new String("times"), new Character((char) 215));
    entityTable.put(new String("divide"), new Character((char) 247));
    entityTable.put(new String("apos"), new Character((char) 39));
    entityTable.put(new String("OElig"), new Character((char) 0x0152));
    entityTable.put(new String("oelig"), new Character((char) 0x0153));
    entityTable.put(new String("Scaron"), new Character((char) 0x0160));
    entityTable.put(new String("scaron"), new Character((char) 0x0161));
    entityTable.put(new String("Yuml"), new Character((char) 0x0178));
    entityTable.put(new String("circ"), new Character((char) 0x02C6));
    entityTable.put(new String("tilde"), new Character((char) 0x02DC));
    entityTable.put(new String("ensp"), new Character((char) 0x2002));
    entityTable.put(new String("emsp"), new Character((char) 0x2003));
    entityTable.put(new String("thinsp"), new Character((char) 0x2009));
    entityTable.put(new String("zwnj"), new Character((char) 0x200C));
    entityTable.put(new String("zwj"), new Character((char) 0x200D));
    entityTable.put(new String("lrm"), new Character((char) 0x200E));
    entityTable.put(new String("rlm"), new Character((char) 0x200F));
    entityTable.put(new String("ndash"), new Character((char) 0x2013));
    entityTable.put(new String("mdash"), new Character((char) 0x2014));
    entityTable.put(new String("lsquo"), new Character((char) 0x2018));
    entityTable.put(new String("rsquo"), new Character((char) 0x2019));
    entityTable.put(new String("sbquo"), new Character((char) 0x201A));
    entityTable.put(new String("ldquo"), new Character((char) 0x201C));
    entityTable.put(new String("rdquo"), new Character((char) 0x201D));
    entityTable.put(new String("bdquo"), new Character((char) 0x201E));
    entityTable.put(new String("dagger"), new Character((char) 0x2020));
    entityTable.put(new String("Dagger"), new Character((char) 0x2021));
    entityTable.put(new String("permil"), new Character((char) 0x2030));
    entityTable.put(new String("lsaquo"), new Character((char) 0x2039));
    entityTable.put(new String("rsaquo"), new Character((char) 0x203A));
    entityTable.put(new String("euro"), new Character((char) 0x20AC));
  }

  /**
   * Creates new Tokenizer.
   * 
   * @param reader
   *          The Reader of source data for the parsing.
   * @param lenientMode
   *          Set true to use the lenient scan.
   */
  public HtmlTokenizer(Reader reader, boolean lenientMode) {
    this(reader, lenientMode, null, null, null);
  }

  /**
   * Creates new Tokenizer.
   * 
   * @param reader
   *          The Reader of source data for the parsing.
   * @param lenientMode
   *          Set true to use the lenient scan.
   * @param tag
   *          The tag used to get tag names; a new one is created if null.
   * @param filter
   *          The tag filter for this tokenizer.
   * @param tagNames
   *          Names of tags whose content is read as raw text.
   */
  public HtmlTokenizer(Reader reader, boolean lenientMode, MarkupTag tag,
      EditorSettings filter, List tagNames) {
    this.reader = reader;
    state = HtmlTokenizer.STATE_TEXT;
    this.lenientMode = lenientMode;
    // A MarkupTag is created here when none is passed in.
    this.tag = (null != tag) ? tag : new MarkupTag();
    this.tagFilter = filter;
    this.tagNames = tagNames;
  }

  /**
   * Causes the scanner to read following text as raw text and not intepret
   * any tags until the tag with tagname as an end tag. Use this for scripts
   * such as Javascript that can use the < and > characters freely without
   * using CDATA as seen in:
   * 
   * <pre>
   * &lt;script language=&quot;Javascript&quot;&gt;
   * if(x &lt; 5)print(&quot;x is small&quot;);
   * &lt;/script&gt;
   * </pre>
   * 
   * @param tagName
   *          The name of the tag that marks the end of the raw text scan.
   */
  public void setRawTagName(String tagName) {
    this.rawTagName = tagName;
    // The counters are reset so counts from an earlier raw section do not carry over.
    rawCloseSpace = 0;
    rawDepth = 0;
    inRawText = true;
  }

  /**
   * Causes white space to be reduced to a single space except when in raw
   * data. The default is false.
   */
  public void setCollapseWhitespace(boolean collapseWhitespace) {
    this.collapseWhitespace = collapseWhitespace;
  }

  /**
   * If this is set, then the values of this token are used instead of the
   * ones in this object.
   */
  public MarkupParser.ParseToken getSharedState() {
    return this.sharedState;
  }

  /**
   * If this is set, then the values of this token are used instead of the
   * ones in this object.
   */
  public void setSharedState(MarkupParser.ParseToken sharedState) {
    this.sharedState = sharedState;
  }

  /**
   * Returns the type of this token. This may be one of END_OF_INPUT,
   * TEXT_TOKEN, TAG_TOKEN, COMMENT_TOKEN, CDATA_TOKEN, DOCTYPE_TOKEN or
   * PI_TOKEN. TAG_TOKEN indicates that the buffer contains the name and
   * arguments of an Html tag. TEXT_TOKEN indicates that the buffer contains
   * whatever was found between Html tags. END_OF_INPUT indicates that the
   * read has reached the end of input.
   */
  public final int getTokenType() {
    // The shared token takes precedence over this object's own values, which the scan still
    // writes.
    if (null != this.sharedState)
      return this.sharedState.getType();
    return this.tokenType;
  }

  /**
   * Returns the data buffer of the current token. For a TAG_TOKEN it contains
   * the tag name and attributes, for a TEXT_TOKEN or CDATA_TOKEN the character
   * data, and for END_OF_INPUT it is empty.
   */
  public final StringBuffer getTokenBuffer() {
    if (null != this.sharedState)
      return this.sharedState.getText();
    return this.tokenBuffer;
  }

  /**
   * Returns the line number of the last character read from the input stream.
   * Line numbers start at 1.
   * 
   * @return The current line number of this reader.
   */
  public int getLineNumber() {
    // In lenient mode this can stay one behind while a newline is pending, because the count is
    // lowered when a text token ends at a newline.
    return this.lineNumber;
  }

  /**
   * Marks the current line number as the line of the last character and
   * resets the last character.
   */
  public void markPosition() {
    // If shared state, the position is not set
    if (null != this.sharedState)
      return;
    // With lastChar 0 and the current line recorded, a space at the start of the next text token
    // on this line is kept.
    lastChar = 0;
    this.lastCharLine = this.lineNumber;
  }

  /**
   * Returns the next token from the source Reader specified in the
   * constructor. Returns END_OF_INPUT if the end of the Reader has been
   * reached.
   * 
   * @return The data type of the token.
   * @exception IOException
   *              Thrown by the Reader.
   */
  public int nextToken() throws IOException {
    return readToken(false, false);
  }

  /**
   * Returns the next token from the source Reader specified in the
   * constructor. Returns END_OF_INPUT if the end of the Reader has been
   * reached.
   * 
   * @param newlineAsSpace
   *          Set to true to return a newline at the start of a text as space.
   * @param preserveSpaces
   *          Set to true to keep every space.
   * 
   * @return The data type of the token.
   * @exception IOException
   *              Thrown by the Reader.
   */
  public int readToken(boolean newlineAsSpace, boolean preserveSpaces)
      throws IOException {

    // if the end tag of raw text has been reached, return it now.
    this.tokenBuffer.setLength(0);
    // The end tag of a raw text section was consumed while scanning text. It is returned here as
    // the tag "/name", without the '>' or any whitespace before it. Clearing rawTagName lets the
    // filter check below run again.
    if (this.endTagPending) {
      this.endTagPending = false;
      this.tokenBuffer.append("/").append(this.rawTagName);
      this.rawTagName = null;
      this.tokenType = TAG_TOKEN;
    }
    // In lenient mode or inside pre, use the lenient scan.
    else if (lenientMode || this.inPre) {
      scanLenient();
    }
    // otherwise read in everything...
    else {
      scanData(newlineAsSpace, preserveSpaces);
    }
    // If there is a tag filter, then parse tag.
    if ((null != this.tagFilter || null != this.tagNames) && null == this.rawTagName
        && this.tokenType == TAG_TOKEN && 0 < this.tokenBuffer.length()
        && '/' != this.tokenBuffer.charAt(0)
        && '/' != this.tokenBuffer.charAt(this.tokenBuffer.length() - 1)) {
      try {
        // Only the name is parsed, so malformed attributes do not affect the raw text decision. A
        // MarkupException leaves the token a plain tag that does not switch to raw text.
        HtmlTokenizer.parseTagContent(this.tokenBuffer, tag, true);
        String tagname = this.tag.getLicenseText();
        if ((null != this.tagFilter && null != this.tagFilter
            .getActionPlugin(tagname))
            || (null != this.tagNames && this.tagNames.contains(tagname))) {
          this.setRawTagName(tagname);
        }
      } catch (MarkupException ex) {
      }
    }
    return this.tokenType;
  }

  /**
   * Scans the data from the input and returns the next token.
   */
  private final int scanData(boolean newlineAsSpace, boolean preserveSpaces)
      throws IOException {
    while (true) {
      // read the next character, unless there is one
      // pushed back.

      int eb;
      // A pushed-back newline was already counted when it was first read, and it is counted again
      // below. The line number is lowered first so each newline is counted once. A pushedBack
      // value of 0 means nothing is pushed back.
      if (this.pushedBack != 0) {
        eb = this.pushedBack;
        if (eb == '\n')
          this.lineNumber--;
        this.pushedBack = 0;
      } else
        eb = this.reader.read();

      if (eb < 0) {
        // skip to end state, which will handle the EOF,
        // and immaturely ended tags.
        if (this.state == STATE_QUOTED) {
          // End of input inside a quoted attribute value returns the partial tag content as a tag
          // token.
          this.state = STATE_END;
          this.tokenType = TAG_TOKEN;
          return this.tokenType;
        }

        // In every other state, whatever is buffered is returned as text, including an unfinished
        // tag, comment or CDATA section. A later call reads -1 again, finds the buffer cleared and
        // reports END_OF_INPUT.
        this.state = STATE_END;
        if (this.tokenBuffer.length() > 0) {
          this.lastChar = this.tokenBuffer.charAt(this.tokenBuffer.length() - 1);
          this.lastCharLine = this.lineNumber;
          this.tokenType = TEXT_TOKEN;
          return this.tokenType;
        } else {
          this.tokenType = END_OF_INPUT;
          return this.tokenType;
        }
      }

      // keep track of the line number without relying on any
      // of the java readers.

      if (eb == '\n')
        this.lineNumber++;

      switch (this.state) {
      case STATE_TEXT: {
        // In raw text mode, nested tags of the same name are
        // counted until the matching end tag is found.
        // Raw text tag names can be set by using
        // setRawTagName().

        if (this.inRawText) {
          // Nesting count for raw text. Right after "<" and the raw tag name, any character but
          // '/' counts as a nested opening tag of the same name. A '/' that follows the name after
          // whitespace undoes that count, so "<script />" leaves the depth unchanged. A "</" plus
          // the name, followed by whitespace or '>', ends the section only at depth 0; at a higher
          // depth the '>' lowers the depth instead. Whitespace is appended unchanged in raw text,
          // which is why some checks trim the buffer.
          if (this.tokenBuffer.toString().endsWith("<" + this.rawTagName))
            if (eb != '/')
              this.rawDepth++;
            else
              ;
          else if (this.inRawText && eb == '/'
              && this.tokenBuffer.toString().trim().endsWith(
                  "<" + this.rawTagName))
            this.rawDepth--;
          else if (this.inRawText
              && this.tokenBuffer.toString().trim().endsWith(
                  "</" + this.rawTagName)
              && (eb == '>' || HtmlTokenizer.isWhitespace(eb)))
            if (this.rawDepth == 0)
              if (HtmlTokenizer.isWhitespace(eb))
                this.rawCloseSpace++;
              else {
                this.inRawText = false;
                this.endTagPending = true;
                if (this.tokenBuffer.length() > 0) {
                  // The buffer ends with "</", the tag name and rawCloseSpace whitespace
                  // characters. The closing '>' is never appended, so cutting 2 + rawCloseSpace +
                  // name length leaves only the raw content. For "x</script  " that is 2 + 2 + 6 =
                  // 10 characters, leaving "x". The end tag itself is returned on the next call
                  // through endTagPending.
                  this.tokenBuffer.setLength(this.tokenBuffer.length()
                      - (2 + this.rawCloseSpace + this.rawTagName.length()));
                  this.tokenType = TEXT_TOKEN;
                  return this.tokenType;
                }
              }
            else if (!HtmlTokenizer.isWhitespace(eb))
              this.rawDepth--;
        }

        // override the scanning and always append characters.
        // the only transition in this state, is to the tag
        // state.
        if (eb == '<' && !this.inRawText) {
          this.state = STATE_TAG_NAME;
          // it is time to return the text token.
          // set the last char and line number
          // for later decision about where to reset
          // after reading in a while tag.
          if (this.tokenBuffer.length() > 0) {
            // Records the end of this text token for the leading-space rule of the next one.
            this.lastChar = this.tokenBuffer.charAt(this.tokenBuffer.length() - 1);
            this.lastCharLine = this.lineNumber;
            this.tokenType = TEXT_TOKEN;
            return this.tokenType;
          }
          // otherwise, if there is no token data
          // move on to the next state.
          break;
        }

        // got whitespace before starting a tag, replace
        // with a single space if there is already text
        // on this token.
        if (HtmlTokenizer.isWhitespace(eb) && !this.inRawText) {
          // With preserveSpaces, a plain space is appended in this branch and not pushed back, so
          // STATE_TAG_SPACE does not append it a second time. Every other whitespace character is
          // pushed back and skipped there.
          if (!preserveSpaces || eb != ' ')
            this.pushedBack = eb;

          this.state = STATE_TAG_SPACE;
          if (this.tokenBuffer.length() > 0) {
            // handle whitespace collapse mode.
            if (eb == '\n' && this.lastChar == '\r')
              ;
            else if (this.collapseWhitespace && ' ' != eb)
              ;
            else
              this.tokenBuffer.append(' ');
          }
          // If there is no token data and
          // with trailing whitespace on the last
          // line of text, it is appended to buffer.
          else if (eb == ' ') {
            // A space at the start of a text token is kept only in these cases: the previous text
            // token did not end with a space and ended on this line, no position was recorded yet,
            // or preserveSpaces is set.
            if ((this.lastChar != ' ' && (this.lastCharLine == this.lineNumber || this.lastCharLine == -1))
                || preserveSpaces)
              this.tokenBuffer.append(' ');
          }
          // If newlineAsSpace is set, a newline at the
          // start of the text is returned as a space.
          else if (newlineAsSpace && (eb == '\n' || eb == '\r'))
            this.tokenBuffer.append(' ');

          break;
        }

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_TAG_NAME: {
        int n = this.tokenBuffer.length();

        // handle special tags
        if (eb == '>') {
          this.state = STATE_TEXT;
          // first handle special raw text mode
          // might be scripting language or ...
          String tagName = this.tokenBuffer.toString();
          // These tags have their content read as raw text, without tag recognition. The name must
          // match exactly or be followed by a space, so "scripts" or "script/" do not qualify. The
          // comparison is case-sensitive.
          if ((tagName.length() == 6 && tagName.startsWith("script"))
              || tagName.startsWith("script ")
              || (tagName.length() == 6 && tagName.startsWith("applet"))
              || tagName.startsWith("applet ")
              || (tagName.length() == 6 && tagName.startsWith("iframe"))
              || tagName.startsWith("iframe ")
              || (tagName.length() == 3 && tagName.startsWith("map"))
              || tagName.startsWith("map ")
              || (tagName.length() == 5 && tagName.startsWith("style"))
              || tagName.startsWith("style ")) {
            // obtain the tag name missing any attributes.
            if (tagName.indexOf(' ') != -1)
              this.rawTagName = tagName.substring(0, tagName.indexOf(' '));
            else
              this.rawTagName = tagName.trim();

            this.rawCloseSpace = 0;
            this.rawDepth = 0;
            this.inRawText = true;
          }

          // scanData only switches pre on. From then on readToken routes every call to
          // scanLenient, which switches pre off again at the pre end tag.
          if (this.isPreTag())
            this.inPre = true;

          this.tokenType = TAG_TOKEN;
          return this.tokenType;
        }

        // then check the others, which are:
        // STATE_COMMENT, STATE_CDATA, STATE_QUOTED
        // STATE_DOCTYPE

        // <<
        if (eb == '<' && n == 0) {
          // For "<<" both characters are kept as text and the tag state is left, so the second '<'
          // does not start a tag.
          this.tokenBuffer.append("<<");
          this.state = STATE_TEXT;
          break;
        }

        // <?
        if (eb == '?' && n == 0) {
          this.state = STATE_PI;
          break;
        }

        // <!--
        if (eb == '-' && n == 2 && this.tokenBuffer.charAt(1) == '-'
            && this.tokenBuffer.charAt(0) == '!') {
          // this is a comment
          this.tokenBuffer.setLength(0);
          this.state = STATE_COMMENT;
          break;
        }

        // <![CDATA[
        if (eb == '[' && n == 7
            && this.tokenBuffer.toString().equals("![CDATA")) {
          // parsing in CDATA mode.
          this.tokenBuffer.setLength(0);
          this.state = STATE_CDATA;
          break;
        }

        // <!DOCTYPE
        if (eb == 'E' && n == 7
            && this.tokenBuffer.toString().equals("!DOCTYP")) {
          // parsing in DOCTYPE mode.
          this.tokenBuffer.setLength(0);
          this.state = STATE_DOCTYPE;
          break;
        }

        // Inside quotes, '>' and '<' are plain characters, so a '>' in an attribute value does not
        // end the tag.
        if (eb == SINGLE_QUOTE || eb == DOUBLE_QUOTE) {
          // this is the start of a quoted string
          this.quoteChar = eb;
          this.tokenBuffer.append((char) eb);
          this.state = STATE_QUOTED;
          break;
        }

        // otherwise, just append the character
        this.tokenBuffer.append((char) eb);
        break;
      }

      // The strict scan takes everything up to the matching quote, including '>' and line breaks.
      case STATE_QUOTED: {
        this.tokenBuffer.append((char) eb);
        // end of the quoted string
        if (eb == this.quoteChar)
          this.state = STATE_TAG_NAME;
        break;
      }

      case STATE_TAG_SPACE: {
        // following white space comes the next character
        // in a tag, or the start of another tag.
        // is it beginning of a tag or the start of data ?
        if (!HtmlTokenizer.isWhitespace(eb)) {
          this.pushedBack = eb;
          this.state = STATE_TEXT;
          break;
        }

        // If the returned buffer is to preserve space,
        // then add spaces to it.
        if (preserveSpaces && eb == ' ')
          this.tokenBuffer.append(' ');

        // also ignore if more than one space is found.
        break;
      }

      case STATE_COMMENT: {
        // matchCount counts consecutive dashes. A '>' after two or more ends the comment, and the
        // last two dashes are cut, so the buffer "a---" becomes "a-". The dashes of the opening
        // "<!--" were read in the tag state and are not counted.
        if (eb == '>' && this.matchCount >= 2) {
          // remove the two dashes
          this.tokenBuffer.setLength(this.tokenBuffer.length() - 2);
          // end of the comment reached.
          this.matchCount = 0;
          this.state = STATE_TEXT;
          this.tokenType = COMMENT_TOKEN;
          return this.tokenType;
        }

        if (eb == '-')
          this.matchCount++;
        else
          this.matchCount = 0;

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_CDATA: {
        // Same scheme for "]]>": consecutive ']' are counted, and the last two are removed when
        // '>' follows.
        if (eb == '>' && this.matchCount >= 2) {
          // remove the two ]
          this.tokenBuffer.setLength(this.tokenBuffer.length() - 2);
          // end of the CDATA section reached.
          this.matchCount = 0;
          this.state = STATE_TEXT;
          this.tokenType = CDATA_TOKEN;
          return this.tokenType;
        }

        if (eb == ']')
          this.matchCount++;
        else
          this.matchCount = 0;

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_DOCTYPE: {
        // Here matchCount tracks bracket depth, so a '>' inside an internal subset "[ ... ]" does
        // not end the doctype token.
        if (eb == '>' && this.matchCount == 0) {
          this.state = STATE_TEXT;
          this.tokenType = DOCTYPE_TOKEN;
          return this.tokenType;
        }

        if (eb == '[')
          this.matchCount++;
        else if (eb == ']')
          this.matchCount--;

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_PI: {
        // Note: a trailing ? is first appended
        // and then removed later.
        if (eb == '>' && this.matchCount > 0) {
          this.matchCount = 0;
          this.tokenBuffer.setLength(this.tokenBuffer.length() - 1);
          this.state = STATE_TEXT;
          this.tokenType = PI_TOKEN;
          return this.tokenType;
        }

        if (eb == '?')
          this.matchCount++;
        else if (0 < this.matchCount && eb != '>')
          this.matchCount = 0;

        this.tokenBuffer.append((char) eb);
        break;
      }
      }
    }
  }

  /**
   * Scans the data from the input and returns the next token. Newlines end
   * text tokens and are returned as "br /" tags inside pre elements.
   */
  private final int scanLenient() throws IOException {
    // A newline still pending inside pre is returned as a separate "br /" tag token before any
    // further input is read.
    if (this.newlinePending && this.inPre) {
      this.newlinePending = false;
      this.tokenBuffer.append("br /");

      this.tokenType = TAG_TOKEN;
      return this.tokenType;
    } else if (this.lineBreakPending) {
      this.lineNumber++;
      this.lineBreakPending = false;
    }

    while (true) {
      // read the next character, unless there is one
      // pushed back.

      int eb;
      // Lowered for the same reason as in scanData, so a re-read newline is counted only once.
      if (this.pushedBack != 0) {
        eb = this.pushedBack;
        if (eb == '\n')
          this.lineNumber--;
        this.pushedBack = 0;
      } else
        eb = this.reader.read();

      if (eb < 0) {
        // skip to end state, which will handle the EOF,
        // and immaturely ended tags.
        int formerState = this.state;
        this.state = STATE_END;

        // Unlike scanData, the lenient scan returns buffered data at end of input only from the
        // text states. An unfinished tag, comment, CDATA section, doctype or processing
        // instruction is dropped, and END_OF_INPUT is returned.
        if (this.tokenBuffer.length() > 0
            && (formerState == STATE_TEXT || formerState == STATE_TAG_SPACE)) {
          this.lastChar = this.tokenBuffer.charAt(this.tokenBuffer.length() - 1);
          this.lastCharLine = this.lineNumber;
          if (this.newlinePending)
            this.lineNumber++;
          this.tokenType = TEXT_TOKEN;
          return this.tokenType;
        } else {
          this.tokenType = END_OF_INPUT;
          return this.tokenType;
        }
      }

      // keep track of the line number without relying on any
      // of the java readers.

      if (eb == '\n')
        this.lineNumber++;

      switch (this.state) {
      case STATE_TEXT: {
        // In raw text mode, nested tags of the same name are
        // counted until the matching end tag is found.
        // Raw text tag names can be set by using
        // setRawTagName().

        if (this.inRawText) {
          // Same nesting rules as in scanData. A nested opening tag of the raw tag name raises the
          // depth, and only a matching end tag at depth 0 ends the raw section.
          if (this.tokenBuffer.toString().endsWith("<" + this.rawTagName))
            if (eb != '/')
              this.rawDepth++;
            else
              ;
          else if (this.inRawText && eb == '/'
              && this.tokenBuffer.toString().trim().endsWith(
                  "<" + this.rawTagName))
            this.rawDepth--;
          else if (this.inRawText
              && this.tokenBuffer.toString().trim().endsWith(
                  "</" + this.rawTagName)
              && (eb == '>' || HtmlTokenizer.isWhitespace(eb)))
            if (this.rawDepth == 0)
              if (HtmlTokenizer.isWhitespace(eb))
                this.rawCloseSpace++;
              else {
                this.inRawText = false;
                this.endTagPending = true;
                if (this.tokenBuffer.length() > 0) {
                  // Same cut as in scanData: "</", the name and the counted whitespace are
                  // removed. For "x</style >" that is 2 + 1 + 5 = 8 characters, leaving "x".
                  this.tokenBuffer.setLength(this.tokenBuffer.length()
                      - (2 + this.rawCloseSpace + this.rawTagName.length()));
                  this.tokenType = TEXT_TOKEN;
                  return this.tokenType;
                }
              }
            else if (!HtmlTokenizer.isWhitespace(eb))
              this.rawDepth--;
        }

        // override the scanning and always append characters.
        // the only transition in this state, is to the tag
        // state.
        if (eb == '<' && !this.inRawText) {
          this.state = STATE_TAG_NAME;
          // it is time to return the text token.
          // set the last char and line number
          // for later decision about where to reset
          // after reading in a while tag.
          if (this.tokenBuffer.length() > 0) {
            this.lastChar = this.tokenBuffer.charAt(this.tokenBuffer.length() - 1);
            this.lastCharLine = this.lineNumber;
            // The text ended at a tag, so no newline is pending anymore.
            this.newlinePending = false;
            this.tokenType = TEXT_TOKEN;
            return this.tokenType;
          }
          // otherwise, if there is no token data
          // move on to the next state.
          break;
        }

        // got whitespace before starting a tag, replace
        // with a single space if there is already text
        // on this token.
        if (HtmlTokenizer.isWhitespace(eb)) {

          this.pushedBack = eb;
          this.state = STATE_TAG_SPACE;
          // A line break directly after a tag, outside pre and with nothing buffered, is handed to
          // STATE_TAG_SPACE. Any other line break stays in the text state and is handled below
          // without being pushed back.
          if (eb == '\r' || eb == '\n') {
            if (!(this.tokenType == TAG_TOKEN
                && this.tokenBuffer.length() == 0 && !this.inPre)) {
              this.pushedBack = 0;
              this.state = STATE_TEXT;
            }
          }

          // A newline ends the current text token. The line number is lowered once so the token
          // reports the line of its text, and lineBreakPending restores it on the next call.
          // Inside pre with nothing buffered, the newline becomes a "br /" tag. A second
          // consecutive newline returns an empty text token, which marks a blank line.
          if (eb == '\n') {
            if (this.tokenBuffer.length() > 0) {
              this.lastChar = this.tokenBuffer.charAt(this.tokenBuffer.length() - 1);
              if (!this.newlinePending) {
                this.lineNumber--;
                this.newlinePending = true;
              }
              this.lastCharLine = this.lineNumber;
              this.lineBreakPending = true;
              this.tokenType = TEXT_TOKEN;
              return this.tokenType;
            } else if (this.tokenBuffer.length() == 0 && this.inPre) {
              this.newlinePending = false;
              this.tokenBuffer.append("br /");

              this.tokenType = TAG_TOKEN;
              return this.tokenType;
            } else if (this.newlinePending) {
              this.lineBreakPending = true;
              this.tokenType = TEXT_TOKEN;
              return this.tokenType;
            } else
              this.newlinePending = true;
          } else if (this.inPre)
            break;
          else if (this.tokenBuffer.length() > 0) {
            // Outside pre, a space or tab inside text becomes one blank. The pushed-back character
            // and any whitespace after it are then skipped in STATE_TAG_SPACE. Other control
            // whitespace adds nothing.
            if (eb == ' ' || eb == '\t')
              this.tokenBuffer.append(' ');
          }
          // A space at the start of the text is kept if the
          // last character was no space on the same line.
          else if (eb == ' ' && this.lastChar != ' '
              && this.lastCharLine == this.lineNumber)
            this.tokenBuffer.append(' ');
          break;
        }

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_TAG_NAME: {
        int n = this.tokenBuffer.length();

        // handle special tags
        if (eb == '>') {
          this.state = STATE_TEXT;
          // first handle special raw text mode
          // might be scripting language or ...
          String tagName = this.tokenBuffer.toString();
          // Same raw text tag list and matching rules as in scanData.
          if ((tagName.length() == 6 && tagName.startsWith("script"))
              || tagName.startsWith("script ")
              || (tagName.length() == 6 && tagName.startsWith("applet"))
              || tagName.startsWith("applet ")
              || (tagName.length() == 6 && tagName.startsWith("iframe"))
              || tagName.startsWith("iframe ")
              || (tagName.length() == 3 && tagName.startsWith("map"))
              || tagName.startsWith("map ")
              || (tagName.length() == 5 && tagName.startsWith("style"))
              || tagName.startsWith("style ")) {
            // obtain the tag name missing any attributes.
            if (tagName.indexOf(' ') != -1)
              this.rawTagName = tagName.substring(0, tagName.indexOf(' '));
            else
              this.rawTagName = tagName.trim();

            this.rawCloseSpace = 0;
            this.rawDepth = 0;
            this.inRawText = true;
          }

          if (this.isPreTag())
            this.inPre = true;
          else if (this.isPreEndTag())
            this.inPre = false;
          this.tokenType = TAG_TOKEN;
          return this.tokenType;
        }

        // then check the others, which are:
        // STATE_COMMENT, STATE_CDATA, STATE_QUOTED
        // STATE_DOCTYPE

        // a second < returns the tag read so far as text
        if (eb == '<') {
          this.state = STATE_TAG_NAME;
          this.tokenBuffer.insert(0, '<');
          this.newlinePending = false;
          this.tokenType = TEXT_TOKEN;
          return this.tokenType;
        }

        // <?
        if (eb == '?' && n == 0) {
          this.state = STATE_PI;
          break;
        }

        // <!--
        if (eb == '-' && n == 2 && this.tokenBuffer.charAt(1) == '-'
            && this.tokenBuffer.charAt(0) == '!') {
          // this is a comment
          this.tokenBuffer.setLength(0);
          this.state = STATE_COMMENT;
          break;
        }

        // <![CDATA[
        if (eb == '[' && n == 7
            && this.tokenBuffer.toString().equals("![CDATA")) {
          // parsing in CDATA mode.
          this.tokenBuffer.setLength(0);
          this.state = STATE_CDATA;
          break;
        }

        // <!DOCTYPE
        if (eb == 'E' && n == 7
            && this.tokenBuffer.toString().equals("!DOCTYP")) {
          // parsing in DOCTYPE mode.
          this.tokenBuffer.setLength(0);
          this.state = STATE_DOCTYPE;
          break;
        }

        if (eb == SINGLE_QUOTE || eb == DOUBLE_QUOTE) {
          // this is the start of a quoted string
          this.quoteChar = eb;
          this.tokenBuffer.append((char) eb);
          this.state = STATE_QUOTED;
          break;
        }

        // otherwise, just append the character
        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_QUOTED: {
        // In the lenient scan a quote also ends at '>'. The '>' is pushed back so the tag state
        // finishes the tag, which stops an unbalanced quote from taking in the rest of the input.
        if (eb == '>') {
          this.pushedBack = eb;
          if (isPreTag())
            this.inPre = true;
          else if (isPreEndTag())
            this.inPre = false;
          this.state = STATE_TAG_NAME;
          break;
        }

        this.tokenBuffer.append((char) eb);
        // end of the quoted string
        if (eb == this.quoteChar)
          this.state = STATE_TAG_NAME;
        break;

      }

      case STATE_TAG_SPACE: {
        // Inside pre every space is kept, and a tab becomes four spaces.
        if ((eb == ' ' || eb == '\t') && this.inPre) {
          if (eb == ' ')
            this.tokenBuffer.append(' ');
          else if (eb == '\t')
            this.tokenBuffer.append("    ");
        }
        // following white space comes the next character
        // in a tag, or the start of another tag.
        // is it beginning of a tag or the start of data ?
        if (!HtmlTokenizer.isWhitespace(eb)
            || (eb == '\n' && this.tokenType != TAG_TOKEN)
            || (eb == '\n' && this.tokenBuffer.length() > 0)) {
          this.pushedBack = eb;
          this.state = STATE_TEXT;
        } else if (eb == '\n' && this.tokenType == TAG_TOKEN) {
          this.newlinePending = true;
          this.tokenType = TEXT_TOKEN;
        }
        break;
      }

      case STATE_COMMENT: {
        if (eb == '>' && this.matchCount >= 2) {
          // remove the two dashes
          this.tokenBuffer.setLength(this.tokenBuffer.length() - 2);
          // end of the comment reached.
          this.matchCount = 0;
          this.state = STATE_TEXT;
          this.tokenType = COMMENT_TOKEN;
          return this.tokenType;
        }

        if (eb == '-')
          this.matchCount++;
        else
          this.matchCount = 0;

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_CDATA: {
        if (eb == '>' && this.matchCount >= 2) {
          // remove the two ]
          this.tokenBuffer.setLength(this.tokenBuffer.length() - 2);
          // end of the CDATA section reached.
          this.matchCount = 0;
          this.state = STATE_TEXT;
          this.tokenType = CDATA_TOKEN;
          return this.tokenType;
        }

        if (eb == ']')
          this.matchCount++;
        else
          this.matchCount = 0;

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_DOCTYPE: {
        if (eb == '>' && this.matchCount == 0) {
          this.state = STATE_TEXT;
          this.tokenType = DOCTYPE_TOKEN;
          return this.tokenType;
        }

        if (eb == '[')
          this.matchCount++;
        else if (eb == ']')
          this.matchCount--;

        this.tokenBuffer.append((char) eb);
        break;
      }

      case STATE_PI: {
        // Note: a trailing ? is first appended
        // and then removed later.
        if (eb == '>' && this.matchCount > 0) {
          this.matchCount = 0;
          this.tokenBuffer.setLength(this.tokenBuffer.length() - 1);
          this.state = STATE_TEXT;
          this.tokenType = PI_TOKEN;
          return this.tokenType;
        }

        if (eb == '?')
          this.matchCount++;
        else if (0 < this.matchCount && eb != '>')
          this.matchCount = 0;

        this.tokenBuffer.append((char) eb);
        break;
      }
      }
    }
  }

  /**
   * Parses the tag name and attributes in the given text and sets them on the
   * given license source.
   * 
   * @param text
   *          The tag content.
   * @param licenseSource
   *          The object that receives the tag name and attributes.
   */
  public static void parseTag(StringBuffer text, LicenseSource licenseSource)
      throws MarkupException {
    parseTagContent(text, licenseSource, false);
  }

  /**
   * Parses the tag name and, unless only the name is requested, the
   * attributes in the given text and sets them on the given license source.
   * 
   * @param text
   *          The tag content.
   * @param licenseSource
   *          The object that receives the tag name and attributes.
   * @param sourceIsTagNameOnly
   *          Set true to read only the tag name.
   */
  public static void parseTagContent(StringBuffer text,
      LicenseSource licenseSource, boolean sourceIsTagNameOnly)
      throws MarkupException {
    licenseSource.reset();

    // find the start of the name, which is between
    // the end of the tag element, and the start of a white space
    // character.
    int i = 0;
    int n = text.length();

    // skip whitespace
    while (i < n && HtmlTokenizer.isWhitespace(text.charAt(i)))
      i++;
    // An empty or all-whitespace buffer gives the empty name.
    if (i == n) {
      licenseSource.parseName("");
      return;
    }

    // The name runs to the first whitespace, so "br/" is taken whole as the name. Whitespace right
    // after a name ending in '?' or '/' is rejected when attributes are parsed, so "br/ x" throws.
    int start = i;

    // scan until whitespace found
    while (i < n && !HtmlTokenizer.isWhitespace(text.charAt(i)))
      i++;

    // the string is from start to i;
    licenseSource.parseName(text.substring(start, i));

    // stop after the name if only the name is requested.
    if (sourceIsTagNameOnly)
      return;

    // otherwise, parse through tag attributes
    // skip space
    if (i < n && HtmlTokenizer.isWhitespace(text.charAt(i))
        && (text.charAt(i - 1) == '?' || text.charAt(i - 1) == '/'))

      throw new MarkupException(
          "White space at wrong location : <" + text + ">");
    while (i < n && HtmlTokenizer.isWhitespace(text.charAt(i)))
      i++;
    if (i == n) {
      // no attributes found, stop now.
      return;
    }

    // parse for attributes and values .
    parseAttributes(licenseSource, text, i, false);
  }

  /**
   * Decodes any Html entity in the string. Returns the string that has its
   * entities decoded (e.g. &nbsp; to look like a blank for rendering in
   * string).
   * 
   * @return String with decoded entities.
   */
  public static String decodeEntities(String withEntities) {
    // null gives an empty string, never null.
    if (withEntities == null)
      // empty string
      return "";
    int ampIndex = withEntities.indexOf('&');
    // Without '&', the same string instance is returned.
    if (ampIndex == -1)
      // no entities in string, do nothing
      return withEntities;

    // The buffer for this code
    StringBuffer readBuffer = new StringBuffer(withEntities);

    HtmlTokenizer.decodeEntitiesIn(readBuffer);

    // return the entities decoded string back to caller
    return readBuffer.toString();
  }

  /**
   * Decodes any Html entity in the string buffer in place and adjusts the
   * buffer length accordingly.
   * 
   * @param buffer
   *          The string with entities (e.g. &nbsp;).
   */
  static void decodeEntitiesIn(StringBuffer buffer) {
    // Rewrites the buffer in place. writePos never passes i, so characters only move left over
    // ones already read. An entity name runs over letters, digits and '#', and stops at ';', '<',
    // whitespace or any other separator; only a ';' triggers decoding. For "a&amp;b", the copied
    // "&amp" is overwritten by '&', giving "a&b". An unknown or unterminated entity is kept as
    // written.
    int bufLength = buffer.length();
    int i = 0;
    int writePos = i;
    boolean strip = false;
    while (i < bufLength) {
      char ch = buffer.charAt(i);
      if (ch == '&') {
        strip = false;
        int entityStart = writePos;
        // scan for end of the entity
        String entity = "";
        int j = i + 1;
        while (j < bufLength) {
          // copy the characters read so far
          buffer.setCharAt(writePos++, ch);
          ch = buffer.charAt(j);
          if (ch != ';' && ch != '<'
              && (!HtmlTokenizer.isSeparator(ch) || ch == '#')
              && !HtmlTokenizer.isWhitespace(ch)) {
            entity = entity + ch;
            j++;
            continue;
          }
          if (ch == ';') {
            // decode if found
            Character value = HtmlTokenizer.decodeEntity(entity);
            if (value != null) {
              // replace the entity by its character
              writePos = entityStart;
              ch = value.charValue();
            }
          }
          i = j;
          break;
        }
        // If input ended inside the entity name, i is set to the last character. That character is
        // still held in ch and is written below, so the trailing text is kept.
        if (j == bufLength)
          i = j - 1;
      }

      // write the current character
      if (!strip) {
        buffer.setCharAt(writePos++, ch);
        i++;
      }
    }

    // make sure the buffer length matches that of the string
    buffer.setLength(writePos);
  }

  /**
   * Returns true if the character is a white space character.
   */
  public static boolean isWhitespace(int ch) {
    // Only the first 256 code points are classified. Negative values, such as the -1 end-of-input
    // marker, and any larger character return false.
    if (ch >= 0 && ch < CHAR_LIMIT)
      return (charFlags[ch] & WHITESPACE_FLAG) != 0;

    return false;
  }

  /**
   * Returns true if a single character is no letter or digit.
   */
  public static boolean isSeparator(char ch) {
    return !Character.isLetterOrDigit(ch);
  }

  /**
   * Helper method for decodeEntitiesIn that returns the character associated
   * with the given entity if one is found.
   * 
   * @param entity
   *          The entity name or character reference without & and ;.
   * @return Character with the decoded entity, null is returned if the string
   *         did not represent an entity.
   */
  private static Character decodeEntity(String entity) {
    // entity can be empty since an ampersand may be followed
    // immediately by a semicolon
    Character value = null;
    int len = entity.length();
    if (len == 0)
      return null;
    int i = 0;
    // A "#x" or "#X" prefix is followed by hex digits; a bad number or nothing after the prefix
    // gives null. For "#x41" the value 65 is passed to toCharacter.
    if (entity.startsWith("#x") || entity.startsWith("#X")) {
      // starts with hex
      i = 0;
      if (len <= 2)
        return null;
      try {
        i = Integer.parseInt(entity.substring(2), 16);
      } catch (Exception e) {
        return null;
      }
      value = HtmlTokenizer.toCharacter(i);
    } else if (entity.charAt(0) == '#') {
      // starts with decimal
      i = 0;
      if (len <= 1)
        return null;
      // A decimal reference: any non-digit leaves the whole entity undecoded. For "#169" the loop
      // yields 1, 16, then 169.
      for (int j = 1; j < len; j++) {
        if (!Character.isDigit(entity.charAt(j)))
          return null;
        i = 10 * i + Character.digit(entity.charAt(j), 10);
      }
      value = HtmlTokenizer.toCharacter(i);
    } else
      // otherwise it must be a name
      value = (Character) HtmlTokenizer.entityTable.get(entity);

    return value;
  }

  /**
   * Parses the attributes of a tag and registers each found name/value pair
   * at the license source.
   * 
   * @param licenseSource
   *          The object that receives the attributes.
   * @param text
   *          The string buffer with the tag content.
   * @param i
   *          The position where attributes start.
   * @param trailingAttributeWithoutValueOK
   *          Set true to accept attributes without value.
   */
  private static void parseAttributes(LicenseSource licenseSource,
      StringBuffer text, int i, boolean trailingAttributeWithoutValueOK)
      throws MarkupException {
    // Every attribute needs '=' and a value in double or single quotes. Unquoted values and
    // attributes without a value throw unless trailingAttributeWithoutValueOK is set. A lone "/"
    // at the end is registered with a null value, while a lone "?" at the end is skipped. For
    // 'src="a.png" /' this gives src = a.png and "/" with null.
    int j, k;
    String name;
    int n = text.length();

    while (i < n) {
      // skip whitespace
      while (i < n && HtmlTokenizer.isWhitespace(text.charAt(i)))
        i++;
      if (i == n) // done
        break;

      // not only whitespace, so find stop marks
      j = i;
      while (i < n && !HtmlTokenizer.isWhitespace(text.charAt(i))
          && text.charAt(i) != '=')
        i++;

      // text name.
      if (i < n && j >= i)
        // there was a name start with the wrong character
        throw new MarkupException(
            "A name was started with an invalid character.");
      // The name stops at whitespace or '='. If it stops at once on '=', the name is empty and is
      // rejected above.
      name = text.substring(j, i);

      // skip trailing whitespace after the name.
      if (i < n && HtmlTokenizer.isWhitespace(text.charAt(i))) {
        // A "?" or "/" followed by whitespace is not accepted as an attribute.
        if (name.equals("?") || name.equals("/"))
          // invalid attribute
          throw new MarkupException(
              "Whitespace at wrong location : <" + text + ">");
        while (i < n && HtmlTokenizer.isWhitespace(text.charAt(i)))
          i++;
      }

      // attribute without equal sign
      if (i == n || text.charAt(i) != '=') {
        if (!(i >= n && (name.equals("?") || name.equals("/")))) {
          if (trailingAttributeWithoutValueOK) {
            continue;
          }
          // missing equal sign
          throw new MarkupException("tag attribute without equal sign");
        }
        if (name.equals("?") && i == n
            || trailingAttributeWithoutValueOK) {
          // attribute is the last one in a end tag (?>)
          // thats ok and not interpreted anymore.
          continue;
        }
        // register the attribute without value.
        licenseSource.addAttribute(name, null);
        continue;
      }

      // get the value in the quotes
      if (++i == n && !trailingAttributeWithoutValueOK)
        // oops, attribute missing a value?
        throw new MarkupException("attribute without value " + name);

      if (HtmlTokenizer.isWhitespace(text.charAt(i)))
        // skip whitespace before the value
        while (i < n && HtmlTokenizer.isWhitespace(text.charAt(i)))
          i++;
      if (i == n)
        // attribute missing a value
        throw new MarkupException("attribute without value " + name);

      // value ends here and starts there.
      if (text.charAt(i) == '"') {
        // skip and get quoted value.
        i++;
        j = i;
        while (i < n && text.charAt(i) != '"')
          i++;
        if (i == n)
          // unfinished quote
          throw new MarkupException("bad tag attribute value");
        // k marks the closing quote and i moves past it. The value is the text between the quotes
        // and may be empty.
        k = i++;
      } else if (text.charAt(i) == '\'') {
        // skip and get quoted value.
        i++;
        j = i;
        while (i < n && text.charAt(i) != '\'')
          i++;
        if (i == n)
          // unfinished quote
          throw new MarkupException("bad tag attribute value");
        k = i++;
      } else {
        // missing quote
        throw new MarkupException("bad tag attribute value");
      }

      // add the name/value that has been built to the
      // set of attributes.
      licenseSource.addAttribute(name, text.substring(j, k));

      // If there are more characters to read and there is no space
      // then throw an error.
      if (i < n && !HtmlTokenizer.isWhitespace(text.charAt(i))
          && text.charAt(i) != '?' && text.charAt(i) != '/') {
        // After a closing quote, the next character must be whitespace, '?' or '/', so a="1"b="2"
        // throws.
        throw new MarkupException("Required white space was missing.");
      }
    }
  }

  /**
   * Checks if this token is a pre tag or not. <code>true</code> if it is a
   * pre tag otherwise <code>false</code>.
   */
  boolean isPreTag() {
    String temp = this.tokenBuffer.toString().trim();

    // The name is matched case-sensitively: exactly "pre", or "pre" followed by a space and
    // attributes; "prefix" does not match.
    if ((temp.startsWith("pre") && temp.length() == 3)
        || temp.startsWith("pre ")) {
      return true;
    }

    return false;
  }

  /**
   * Checks if this token is a pre end tag or not. <code>true</code> if it is
   * a pre end tag otherwise <code>false</code>.
   */
  boolean isPreEndTag() {
    String temp = this.tokenBuffer.toString().trim();

    if ((temp.startsWith("/pre") && temp.length() == 4)
        || temp.startsWith("/pre ")) {
      return true;
    }

    return false;
  }

  /**
   * Converts a character code to a Character. The codes 128 through 159 are
   * mapped from the Windows Latin 1 charset to unicode, all other codes are
   * used as they are.
   * 
   * @param i
   *          The character code.
   * @return The Character class with the mapped character.
   */
  public static Character toCharacter(int i) {
    Character cr;
    char c;
    // Only 128 through 159 are remapped. Every other value is cast to char unchanged.
    switch (i) {
    case 128: {
      c = 8364;
      break;
    }
    case 129: {
      c = 63;
      break;
    }
    case 130: {
      c = 8218;
      break;
    }
    case 131: {
      c = 402;
      break;
    }
    case 132: {
      c = 8222;
      break;
    }
    case 133: {
      c = 8230;
      break;
    }
    case 134: {
      c = 8224;
      break;
    }
    case 135: {
      c = 8225;
      break;
    }
    case 136: {
      c = 710;
      break;
    }
    case 137: {
      c = 8240;
      break;
    }
    case 138: {
      c = 352;
      break;
    }
    case 139: {
      c = 8249;
      break;
    }
    case 140: {
      c = 338;
      break;
    }
    case 141: {
      c = 63;
      break;
    }
    case 142: {
      c = 381;
      break;
    }
    case 143: {
      c = 732;
      break;
    }
    case 144: {
      c = 63;
      break;
    }
    case 145: {
      c = 8216;
      break;
    }
    case 146: {
      c = 8217;
      break;
    }
    case 147: {
      c = 8220;
      break;
    }
    case 148: {
      c = 8221;
      break;
    }
    case 149: {
      c = 8226;
      break;
    }
    case 150: {
      c = 8211;
      break;
    }
    case 151: {
      c = 8212;
      break;
    }
    case 152: {
      c = 732;
      break;
    }
    case 153: {
      c = 8482;
      break;
    }
    case 154: {
      c = 353;
      break;
    }
    case 155: {
      c = 8250;
      break;
    }
    case 156: {
      c = 339;
      break;
    }
    case 157: {
      c = 63;
      break;
    }
    case 158: {
      c = 382;
      break;
    }
    case 159: {
      c = 376;
      break;
    }
    // Control codes below 32 and 127 pass through unchanged as well; both branches give the same
    // cast.
    default: {
      if (i < 32 || i == 127)
        c = (char) i;
      else
        c = (char) i;
    }
    break;
    }
    cr = new Character(c);
    return cr;
  }

}
