/*
 * Decides whether a word should be flagged and builds replacement suggestions for it, using an
 * ordered array of rule sets and an int bit mask of options. analyzeInto runs the skip tests in
 * isNoSuggest, looks the word up through checkWord and applyRules, ORs status bits into its result
 * and rewrites a caller's buffer. analyzeAll repeats this over a WordEnumerator until some word
 * gives a nonzero status. generateSuggestions gathers rule-set candidates and its own edits,
 * confirms each edit by calling analyze again, then recases the list and removes duplicates. The
 * fields options, lastInput and lastOffset are shared mutable state that methods save, change and
 * restore around nested calls, so calls on one instance must not overlap; the static cache is
 * shared by every instance.
 */
package com.pritevex.suggest;

import com.pritevex.text.CharTypes;
import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Status bits returned by analyzeInto are a separate set from the option bits: 1 and 2 come from
 * classifyCode, 4 marks a repeated word, 8 means the enumerator ran out, 0x10 means no rule set
 * accepted the word, 0x20 an internal case change, 0x40 a non-letter character, and 0x80 that a
 * capitalized or upper-case form was found.
 */
public class SuggestionRules implements Serializable, Cloneable
{
    public static final int MAX_SUGGESTIONS = 100;
    /**
     * 63 = 1 + 2 + 4 + 8 + 16 + 32, the six option bits from IGNORE_CASE through NO_LETTER_SKIP.
     */
    public static final int ALL_FLAGS_MASK = 63;
    public static final int IGNORE_CASE = 1;
    public static final int ALL_UPPERCASE_SKIP = 2;
    public static final int INITIAL_CAPS_SKIP = 4;
    public static final int MIXED_CASE_SKIP = 8;
    public static final int DIGIT_SKIP = 16;
    public static final int NO_LETTER_SKIP = 32;
    public static final int SPLIT_WORDS = 64;
    public static final int CAPITALIZE_RESULT = 128;
    public static final int SPLIT_ON_NON_WORD = 256;
    public static final int COMPOUND_MODE = 512;
    public static final int ALLOW_MIXED_CASE = 1024;
    public static final int STOP_AT_HYPHEN = 2048;
    public static final int STOP_AT_NUMBER = 4096;
    public static final int RECURSE_SPLIT = 8192;
    public static final int STRIP_POSSESSIVE = 16384;
    public static final int ALLOW_SPACES_MAP = 32768;
    public static final int CHECK_URL_EMAIL = 65536;
    public static final int INITIAL_CAPS_MODE = 131072;
    /**
     * The constants from here down reuse values already taken by option bits (1 equals
     * IGNORE_CASE, 16 equals DIGIT_SKIP), so they form another set of flags and cannot be told
     * apart if stored in the same int as options.
     */
    public static final int CASE_SENSITIVE = 1;
    public static final int ALL_CAPS_MODE = 2;
    public static final int ALL_LOWER_MODE = 4;
    public static final int WORD_BOUNDARY = 8;
    private static final int CAP_DEFAULT_MASK = 4096;
    public static final int CAPITALIZED_MARK = 16;
    public static final int ONLY_SUFFIX = 32;
    public static final int PREFIX_MARK = 64;
    public static final int NO_OPTIONS = 0;
    public static final int APOSTROPHE_MODE = 128;
    /**
     * Stays null until setRuleSets runs; checkWord then reports every word as unknown, but
     * applyRules and generateSuggestions read its length directly, so setRuleSets must come first.
     * In applyRules the earliest set with a nonzero code wins.
     */
    private RuleSet[] ruleSets = null;
    /**
     * 153121 = 131072 + 16384 + 4096 + 1024 + 512 + 32 + 1, so INITIAL_CAPS_MODE,
     * STRIP_POSSESSIVE, STOP_AT_NUMBER, ALLOW_MIXED_CASE, COMPOUND_MODE, NO_LETTER_SKIP and
     * IGNORE_CASE are on by default.
     */
    private int options = 153121;
    /**
     * Created on the first putCached; setRuleSets reads keys 32 and 16 from it.
     */
    private static Hashtable cache = null;
    /**
     * The part of the last analyzed word to report: the whole input, or the first unknown piece
     * found while splitting at hyphens or apostrophes. analyzeAll uses it to size the enumerator
     * span.
     */
    private String lastInput = null;
    /**
     * Character offset of lastInput within the analyzed word, for example 5 for the piece "knwon"
     * in "well-knwon".
     */
    private int lastOffset = 0;

    /**
     * Used internally as a yes/no test where 0 means accepted; it overwrites lastInput and
     * lastOffset, which is why the split loop below saves and restores them.
     */
    public int analyze(String s) {
        StringBuffer stringbuffer = new StringBuffer(s.length());
        return analyzeInto(s, stringbuffer);
    }

    /**
     * Returns the OR of status bits and leaves in the buffer the input, possibly recased, spaced
     * or given a possessive ending. If the word is empty after stripping it returns 0 with the
     * buffer and lastInput untouched.
     */
    public int analyzeInto(String s, StringBuffer stringbuffer) {
        int i = 0;
        String word = s;
        // With STRIP_POSSESSIVE, "cat's" is looked up as "cat", while the buffer and the suffix
        // step still work from the original s.
        if ((options & 16384) != 0)
            word = stripPossessive(s);
        int k = word.length();
        if (k == 0)
            return i;
        stringbuffer.setLength(0);
        stringbuffer.append(s);
        lastInput = s;
        lastOffset = 0;
        // Lookup through checkWord happens only when bit 512 is set; with it clear, the word is
        // tested only against the skip rules and a skipped word returns 0 at once, so 0x10 is
        // never produced on this path.
        if ((options & 512) == 0 && isNoSuggest(word))
            return i;
        if ((options & 512) != 0) {
            int l = checkWord(word, stringbuffer);
            // 0x10 from checkWord means no rule set accepted the word and no case or accent
            // variant did either.
            if ((l & 0x10) != 0) {
                if ((options & 8192) != 0) {
                    // Accept the word if it splits into two known parts.
                    boolean split = false;
                    // Split points leave at least two characters on each side, so words shorter
                    // than four characters are never split; "bookcase" tries "bo" + "okcase"
                    // through "bookca" + "se".
                    for (int pos = 2; pos <= k - 2 && !split; pos++) {
                        String head = word.substring(0, pos);
                        String savedInput = lastInput;
                        int savedOffset = lastOffset;
                        // Bit 8192 is cleared while the head is checked so the head is not itself
                        // split, and set again before the tail, so the tail may be split
                        // recursively.
                        options &= -8193;
                        boolean headKnown = analyze(head) == 0;
                        options |= 0x2000;
                        if (headKnown && analyze(word.substring(pos)) == 0)
                            split = true;
                        lastInput = savedInput;
                        lastOffset = savedOffset;
                    }

                    if (split)
                        l &= 0xffffffef;
                }
                // Second fallback, selected by 0x1800 (2048 apostrophes, 4096 hyphens): the word
                // is cut at each break and every piece must pass checkWord on its own.
                if ((l & 0x10) != 0 && (options & 0x1800) != 0 && containsBreak(word)) {
                    boolean allKnown = true;
                    int pos = 0;
                    StringBuffer part = new StringBuffer();
                    // Example with 4096 set: "well-knwon" gives "well" at offset 0, consumed
                    // length 5 including the hyphen, then "knwon" at offset 5; if "knwon" is
                    // unknown, lastInput becomes "knwon" and lastOffset stays 5, and the loop
                    // stops.
                    while (pos < k && allKnown)  {
                        lastOffset = pos;
                        pos += stripBreaks(word.substring(pos), part);
                        if ((checkWord(part.toString(), stringbuffer) & 0x10) != 0) {
                            lastInput = part.toString();
                            allKnown = false;
                        }
                    }

                    if (allKnown)
                        l &= 0xffffffef;
                }
            }
            i |= l;
        }
        // Option 0x80 flags words whose case changes after the first letter, reports 0x20 and
        // upper-cases the whole buffer.
        if ((options & 0x80) != 0 && hasInternalCaseChange(word)) {
            i |= 0x20;
            for (int n = 0; n < stringbuffer.length(); n++) {
                char c = stringbuffer.charAt(n);
                stringbuffer.setCharAt(n, Character.toUpperCase(c));
            }

            if (CharTypes.isUpperCase(s.charAt(0)) && stringbuffer.length() > 0) {
                char first = stringbuffer.charAt(0);
                stringbuffer.setCharAt(0, Character.toUpperCase(first));
            }
        }
        // Any character that is not an apostrophe, letter or hyphen, such as a digit in "abc1",
        // sets 0x40.
        if ((options & 0x100) != 0) {
            for (int n = 0; n < k; n++) {
                char ch = word.charAt(n);
                if (!CharTypes.isApostrophe(ch) && !CharTypes.isLetter(ch) && !CharTypes.isHyphen(ch))
                {
                    i |= 0x40;
                    break;
                }
            }

        }
        // Example: "abc12def" becomes "abc 12 def". A space is also inserted before any letter
        // that follows a non-letter, so "a-b" becomes "a- b".
        if ((i & 0x40) != 0) {
            // Insert a space wherever letters and digits meet.
            char first = stringbuffer.charAt(0);
            boolean prevLetter = CharTypes.isLetter(first);
            int n = 0;
            while (n < stringbuffer.length())  {
                char ch = stringbuffer.charAt(n);
                if (prevLetter && CharTypes.isDigit(ch) || !prevLetter && CharTypes.isLetter(ch)) {
                    stringbuffer.insert(n, ' ');
                    n++;
                }
                prevLetter = CharTypes.isLetter(ch);
                n++;
            }
        }
        // For an unknown word starting in lower case, with both 1024 and IGNORE_CASE set, tries
        // "Paris" and then "PARIS" for input "paris"; the first form a rule set accepts replaces
        // the buffer and sets 0x80, while 0x10 stays set.
        if ((options & 0x400) != 0 && (options & 1) != 0 && (i & 0x10) != 0 && CharTypes.isLowerCase(s.charAt(0)))
         {
            StringBuffer capitalized = new StringBuffer();
            capitalized.append(Character.toUpperCase(word.charAt(0)));
            capitalized.append(s.substring(1));
            if (applyRules(capitalized.toString(), word, stringbuffer) != 0) {
                stringbuffer.setLength(0);
                stringbuffer.append(capitalized.toString());
                i |= 0x80;
            } else {
                String upper = s.toUpperCase();
                if (applyRules(upper, word, stringbuffer) != 0) {
                    stringbuffer.setLength(0);
                    stringbuffer.append(upper);
                    i |= 0x80;
                }
            }
        }
        // Unless bit 0x20000 is set, an accepted word holding an upper-case letter that
        // stripAccent changes is still reported with 0x10, and the buffer is recased against
        // itself with accents kept.
        if ((options & 0x20000) == 0 && (i & 0x10) == 0) {
            for (int n = 0; n < k; n++) {
                char ch = word.charAt(n);
                if (CharTypes.isUpperCase(ch) && ch != CharTypes.stripAccent(ch)) {
                    i |= 0x10;
                    applyCase(stringbuffer, false, true, stringbuffer.toString());
                    break;
                }
            }

        }
        if (stringbuffer.length() > 0)
            appendSuffix(stringbuffer, s);
        return i;
    }

    /**
     * Stops at the first word whose result is nonzero and returns that result; advance is called
     * only for words that return 0, so the enumerator is left on the reported word. Returns 8 once
     * no words remain; the buffer then holds the last word's rewritten form.
     */
    public int analyzeAll(WordEnumerator wordenumerator, StringBuffer stringbuffer) {
        int i = 0;
        while (wordenumerator.hasMoreElements())  {
            String s = wordenumerator.getWord();
            int j = analyzeInto(s, stringbuffer);
            // Repeat detection runs only with option 0x40 and for words the skip rules allow; the
            // argument passed is whether IGNORE_CASE is set, and a repeat reports the whole word
            // through lastOffset 0.
            if ((options & 0x40) != 0 && !isNoSuggest(s) && wordenumerator.isRepeatedWord((options & 1) != 0)) {
                j |= 4;
                lastOffset = 0;
                lastInput = s;
            }
            if (j != 0) {
                if ((j & 0x10) != 0) {
                    // For an unknown word the span is narrowed to the failing piece, for example
                    // start + 5 and length 5 for "knwon" in "well-knwon".
                    wordenumerator.setStart(wordenumerator.getStart() + lastOffset);
                    wordenumerator.setLength(lastInput.length());
                }
                return j;
            }
            wordenumerator.advance();
        }
        return 8;
    }

    /**
     * super.clone copies every field; the rule sets then go through setRuleSets again, which
     * builds a new array and repeats the key check, so a source with null ruleSets yields a clone
     * holding an empty array.
     */
    public Object clone() {
        SuggestionRules copy = null;
        try {
            copy = (SuggestionRules)super.clone();
        }
        catch(CloneNotSupportedException e) {
            throw new InternalError();
        }
        copy.setRuleSets(getRuleSets());
        copy.options = options;
        if (lastInput != null)
            copy.lastInput = new String(lastInput);
        else
            copy.lastInput = null;
        copy.lastOffset = lastOffset;
        return copy;
    }

    public RuleSet[] getRuleSets() {
        return ruleSets;
    }

    /**
     * True when any bit of the mask is set, so hasOption(0x1800) is true with either break option
     * alone.
     */
    public boolean hasOption(int i) {
        return (options & i) != 0;
    }

    /**
     * Returns 0 both when nothing is stored and when 0 is stored, so callers cannot tell the two
     * apart.
     */
    public static int getCached(Integer key) {
        if (cache != null) {
            Integer value = (Integer)cache.get(key);
            if (value == null)
                return 0;
            else
                return value.intValue();
        } else {
            return 0;
        }
    }

    public String getLastInput() {
        return lastInput;
    }

    public int getLastOffset() {
        return lastOffset;
    }

    /**
     * A null argument or a failed key check leaves ruleSets as an empty array without telling the
     * caller, after which every lookup reports 0x10. Otherwise the references are copied into a
     * new array, so later changes to the caller's array are not seen here.
     */
    public void setRuleSets(RuleSet[] sets) {
        try {
            if (sets == null)
                throw new ValidationException();
            // Validates the stored licence key before the rule sets are accepted.
            try {
                int keyMask = -1479411111;
                int majorA = 139;
                int majorB = 140;
                int minA = 647;
                int maxA = 999;
                int minB = 151;
                int maxB = 299;
                // The key is read from cache slot 32, where putCached must have placed it; an
                // absent key reads as 0 and takes the second format below.
                int key = getCached(new Integer(32));
                // The low byte chooses between two key formats.
                if ((key & 0xff) == (keyMask & 0xff))
                {
                    // First format: XOR with the mask, then reverse the 32 bits; for example bits
                    // equal to 1 become 2147483648 as a long.
                    long bits = key ^ keyMask;
                    long reversed = 0L;
                    for(int n = 0; n < 32; n++)
                        reversed |= ((bits >> n) & 1L) << 31 - n;

                    // The reversed value is split by 10000 into a quotient, which must equal one
                    // of two allowed values, and a remainder, which must lie in the range tied to
                    // that quotient.
                    int major = (int)(reversed / 10000L);
                    if(major != majorA && major != majorB)
                        throw new Exception();
                    int minor = (int)(reversed % 10000L);
                    if(major == majorA && minor < minA || minor > maxA)
                        throw new Exception();
                    if(major == majorB && (minor < minB || minor > maxB))
                        throw new Exception();
                }
                else
                {
                    // Second format: the low byte must be 162, bits 8 to 12 give an expected count
                    // of set bits, and bits 13 to 24 give a day count.
                    if ((key & 0xff) != 162)
                        throw new Exception();
                    int expectedBits = (key & 0x1f00) >> 8;
                    int days = (key & 0x1ffe000) >> 13;
                    Date now = new Date();
                    Date base = (new GregorianCalendar(2000, 0, 1)).getTime();
                    // 0x5265c00 is 86,400,000, the milliseconds in a day, so expiry lies that many
                    // days after the fixed base date; 12 bits allow up to 4095 days.
                    Date expiry = new Date(base.getTime() + (long)days * 0x5265c00L);
                    long currentTime = System.currentTimeMillis();
                    // Slot 16 holds the time of the last printed notice in seconds; multiplying by
                    // 1000 gives milliseconds to compare with currentTimeMillis.
                    long lastNotice = (long)getCached(new Integer(16)) * 1000L;
                    // Counts the set bits among bits 13 to 30, which must equal the count stored
                    // in bits 8 to 12.
                    int rest = key & 0x7fffe000;
                    int bitCount = 0;
                    for(int n = 0; n < 32; n++)
                    {
                        bitCount += rest & 1;
                        rest >>= 1;
                    }

                    if(bitCount != expectedBits)
                        throw new Exception();
                    if(now.after(expiry))
                    {
                        // Notices print at most once per 900,000 ms, that is 15 minutes, as
                        // tracked through slot 16.
                        if(currentTime > lastNotice + 900000L)
                        {
                            String[] lines = {"\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa",
                                    "\u00c5\u00d6\u00c1\u00cc\u00d5\u00c1\u00d4\u00c9\u00cf\u00ce\u00a0\u00d0\u00c5\u00d2\u00c9\u00cf\u00c4\u00a0\u00c5\u00d8\u00d0\u00c9\u00d2\u00c5\u00c4",
                                    "\u00d3\u00e5\u00ee\u00f4\u00f2\u00f9\u00a0\u00d3\u00f0\u00e5\u00ec\u00ec\u00e9\u00ee\u00e7\u00ad\u00c3\u00e8\u00e5\u00e3\u00eb\u00e5\u00f2\u00a0\u00c5\u00ee\u00e7\u00e9\u00ee\u00e5\u00a0\u00c5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ef\u00ee\u00a0\u00cc\u00e9\u00e3\u00e5\u00ee\u00f3\u00e5",
                                    "\u00c3\u00ef\u00f0\u00f9\u00f2\u00e9\u00e7\u00e8\u00f4\u00a0\u00a8\u00e3\u00a9\u00a0\u00b2\u00b0\u00b0\u00b3\u00a0\u00d7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00a0\u00d3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00a0\u00c9\u00ee\u00e3\u00ae",
                                    "\u00d4\u00e8\u00e1\u00ee\u00eb\u00a0\u00f9\u00ef\u00f5\u00a0\u00e6\u00ef\u00f2\u00a0\u00e5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ee\u00e7\u00a0\u00d3\u00e5\u00ee\u00f4\u00f2\u00f9\u00a0\u00ca\u00e1\u00f6\u00e1\u00a0\u00d3\u00c4\u00cb\u00ae",
                                    "\u00d9\u00ef\u00f5\u00f2\u00a0\u00b3\u00b0\u00ad\u00e4\u00e1\u00f9\u00a0\u00e5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ef\u00ee\u00a0\u00ec\u00e9\u00e3\u00e5\u00ee\u00f3\u00e5\u00a0\u00e8\u00e1\u00f3\u00a0\u00ee\u00ef\u00f7\u00a0\u00e5\u00f8\u00f0\u00e9\u00f2\u00e5\u00e4\u00ae",
                                    "\u00d4\u00ef\u00a0\u00ef\u00f2\u00e4\u00e5\u00f2\u00ac\u00a0\u00e3\u00e1\u00ec\u00ec\u00a0\u00b1\u00ad\u00b8\u00b0\u00b0\u00ad\u00b3\u00b4\u00b0\u00ad\u00b8\u00b8\u00b0\u00b3\u00a0\u00a8\u00b1\u00ad\u00b6\u00b1\u00b3\u00ad\u00b8\u00b2\u00b5\u00ad\u00b6\u00b2\u00b7\u00b1\u00a9\u00ac\u00a0\u00ef\u00f2\u00a0\u00f3\u00e5\u00e5",
                                    "\u00f7\u00f7\u00f7\u00ae\u00f7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00ad\u00f3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00ae\u00e3\u00ef\u00ed\u00af\u00e4\u00e5\u00f6\u00af\u00f3\u00f3\u00e3\u00e5\u00af\u00ea\u00e1\u00f6\u00e1\u00f3\u00e4\u00eb\u00ae\u00e8\u00f4\u00ed\u00ec",
                                    "\u00e6\u00ef\u00f2\u00a0\u00ed\u00ef\u00f2\u00e5\u00a0\u00e9\u00ee\u00e6\u00ef\u00f2\u00ed\u00e1\u00f4\u00e9\u00ef\u00ee\u00ae",
                                    "\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa"};
                            // Each character is masked with 0x7f before printing, one array entry
                            // per output line.
                            for(int line = 0; line < lines.length; line++)
                            {
                                for(int pos = 0; pos < lines[line].length(); pos++)
                                    System.out.print((char)(lines[line].charAt(pos) & 0x7f));

                                System.out.println();
                            }

                            putCached(new Integer(16), new Integer((int)(currentTime / 1000L)));
                        }
                        // After expiry the check fails whether or not a notice was printed.
                        throw new Exception();
                    }
                    if(currentTime > lastNotice + 900000L)
                    {
                        String[] lines = {"\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa",
                                "\u00d3\u00e5\u00ee\u00f4\u00f2\u00f9\u00a0\u00d3\u00f0\u00e5\u00ec\u00ec\u00e9\u00ee\u00e7\u00ad\u00c3\u00e8\u00e5\u00e3\u00eb\u00e5\u00f2\u00a0\u00c5\u00ee\u00e7\u00e9\u00ee\u00e5\u00a0\u00c5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ef\u00ee\u00a0\u00cc\u00e9\u00e3\u00e5\u00ee\u00f3\u00e5",
                                "\u00c3\u00ef\u00f0\u00f9\u00f2\u00e9\u00e7\u00e8\u00f4\u00a0\u00a8\u00e3\u00a9\u00a0\u00b2\u00b0\u00b0\u00b3\u00a0\u00d7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00a0\u00d3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00a0\u00c9\u00ee\u00e3\u00ae",
                                "\u00c6\u00cf\u00d2\u00a0\u00c5\u00d6\u00c1\u00cc\u00d5\u00c1\u00d4\u00c9\u00cf\u00ce\u00a0\u00cf\u00ce\u00cc\u00d9\u00a0\u00ad\u00a0\u00ce\u00cf\u00d4\u00a0\u00c6\u00cf\u00d2\u00a0\u00d0\u00d2\u00cf\u00c4\u00d5\u00c3\u00d4\u00c9\u00cf\u00ce\u00a0\u00d5\u00d3\u00c5",
                                "\u00d4\u00e8\u00e1\u00ee\u00eb\u00a0\u00f9\u00ef\u00f5\u00a0\u00e6\u00ef\u00f2\u00a0\u00e5\u00f6\u00e1\u00ec\u00f5\u00e1\u00f4\u00e9\u00ee\u00e7\u00a0\u00d3\u00e5\u00ee\u00f4\u00f2\u00f9\u00a0\u00ca\u00e1\u00f6\u00e1\u00a0\u00d3\u00c4\u00cb\u00a1",
                                "\u00d4\u00ef\u00a0\u00ef\u00f2\u00e4\u00e5\u00f2\u00ac\u00a0\u00e3\u00e1\u00ec\u00ec\u00a0\u00b1\u00ad\u00b8\u00b0\u00b0\u00ad\u00b3\u00b4\u00b0\u00ad\u00b8\u00b8\u00b0\u00b3\u00a0\u00a8\u00b1\u00ad\u00b6\u00b1\u00b3\u00ad\u00b8\u00b2\u00b5\u00ad\u00b6\u00b2\u00b7\u00b1\u00a9\u00ac\u00a0\u00ef\u00f2\u00a0\u00f3\u00e5\u00e5",
                                "\u00f7\u00f7\u00f7\u00ae\u00f7\u00e9\u00ee\u00f4\u00e5\u00f2\u00f4\u00f2\u00e5\u00e5\u00ad\u00f3\u00ef\u00e6\u00f4\u00f7\u00e1\u00f2\u00e5\u00ae\u00e3\u00ef\u00ed\u00af\u00e4\u00e5\u00f6\u00af\u00f3\u00f3\u00e3\u00e5\u00af\u00ea\u00e1\u00f6\u00e1\u00f3\u00e4\u00eb\u00ae\u00e8\u00f4\u00ed\u00ec",
                                "\u00e6\u00ef\u00f2\u00a0\u00ed\u00ef\u00f2\u00e5\u00a0\u00e9\u00ee\u00e6\u00ef\u00f2\u00ed\u00e1\u00f4\u00e9\u00ef\u00ee\u00ae",
                                "\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa\u00aa"};
                        for(int line = 0; line < lines.length; line++)
                        {
                            for(int pos = 0; pos < lines[line].length(); pos++)
                                System.out.print((char)(lines[line].charAt(pos) & 0x7f));

                            System.out.println();
                        }

                        putCached(new Integer(16), new Integer((int)(currentTime / 1000L)));
                    }
                }
            }
            catch(Exception exception)
            {
                // Busy-waits about one second before failing, so every rejected call to
                // setRuleSets, including a clone, takes that long.
                long start = System.currentTimeMillis();
                while(System.currentTimeMillis() < start + 1000L);
                throw new ValidationException();
            }
            ruleSets = new RuleSet[sets.length];
            for(int i = 0; i < sets.length; i++)
                ruleSets[i] = sets[i];

        }
        catch(ValidationException validationexception)
        {
            ruleSets = new RuleSet[0];
        }
    }

    /**
     * Sets or clears every bit of the mask and returns whether any of them was set before; passing
     * that back restores a single-bit option exactly.
     */
    public boolean setOption(int i, boolean flag) {
        boolean wasSet = (options & i) != 0;
        if (flag)
            options |= i;
        else
            options &= ~i;
        return wasSet;
    }

    public static void putCached(Integer key, Integer value) {
        if (cache == null)
            cache = new Hashtable();
        cache.put(key, value);
    }

    /**
     * Candidates come from the rule sets, visited last to first and each given the flag i, then
     * from this method's own edits of the word. Each edit is kept only if analyze accepts it, and
     * every entry is scored against the original s.
     */
    public void generateSuggestions(String s, int i, ResultFormatter resultformatter, SuggestionList suggestionlist) {
        String word = s;
        if ((options & 0x4000) != 0)
            word = stripPossessive(s);
        if (word.length() == 0)
            return;
        for (int n = ruleSets.length - 1; n >= 0; n--)
            if (ruleSets[n] != null)
                ruleSets[n].suggest(word, i, resultformatter, suggestionlist);

        // Option 0x8000 tries every split into two nonempty parts with lookup forced on by bit
        // 512, so "alot" yields "a lot" when both parts are known; options are restored after each
        // split point.
        if ((options & 0x8000) != 0) {
            for (int pos = 1; pos < word.length(); pos++) {
                String head = word.substring(0, pos);
                String tail = word.substring(pos);
                int savedOptions = options;
                options |= 0x200;
                if (analyze(head) == 0 && analyze(tail) == 0) {
                    String joined = (new StringBuffer()).append(head).append(" ").append(tail).toString();
                    suggestionlist.add(joined, resultformatter.score(s, joined));
                }
                options = savedOptions;
            }

        }
        // With STRIP_POSSESSIVE, a word ending in s or S gets an apostrophe before its last
        // letter, "dogs" giving "dog's", added unless analyze returns exactly 16.
        if ((options & 0x4000) != 0 && word.length() >= 2) {
            char last = word.charAt(word.length() - 1);
            if (last == 's' || last == 'S' && !CharTypes.isApostrophe(word.charAt(word.length() - 2))) {
                StringBuffer possessive = new StringBuffer(word);
                possessive.insert(possessive.length() - 1, '\'');
                if (analyze(possessive.toString()) != 16)
                    suggestionlist.add(possessive.toString(), resultformatter.score(s, possessive.toString()));
            }
        }
        // Swap each pair of adjacent characters.
        StringBuffer swapped = new StringBuffer(word);
        // Each adjacent pair is swapped in place and put back before the next pair. An upper-case
        // letter keeps the front position, so "Ab" gives "Ba", not "bA".
        for (int pos = 0; pos < swapped.length() - 1; pos++) {
            char left = swapped.charAt(pos);
            char right = swapped.charAt(pos + 1);
            char newRight = left;
            char newLeft = right;
            if (CharTypes.isUpperCase(newRight) && CharTypes.isLowerCase(newLeft)) {
                newRight = Character.toLowerCase(newRight);
                newLeft = Character.toUpperCase(newLeft);
            }
            swapped.setCharAt(pos, newLeft);
            swapped.setCharAt(pos + 1, newRight);
            if ((analyze(swapped.toString()) & 0x10) == 0)
                suggestionlist.add(swapped.toString(), resultformatter.score(s, swapped.toString()));
            swapped.setCharAt(pos + 1, right);
            swapped.setCharAt(pos, left);
        }

        // Drop each single character.
        for (int pos = 0; pos < word.length(); pos++) {
            String before = "";
            String after = "";
            if (pos > 0)
                before = word.substring(0, pos);
            if (pos + 1 < word.length())
                after = word.substring(pos + 1);
            String shortened = (new StringBuffer()).append(before).append(after).toString();
            if ((analyze(shortened) & 0x10) == 0)
                suggestionlist.add(shortened, resultformatter.score(s, shortened));
        }

        // Only a word with exactly one delimiter, as judged by CharTypes.isDelimiter, is offered
        // as the two words around it.
        int delimiters = 0;
        for (int pos = 0; pos < word.length(); pos++)
            if (CharTypes.isDelimiter(word.charAt(pos)))
                delimiters++;

        if (delimiters == 1) {
            int pos;
            // The loop stops on the delimiter, so pos is its index; a delimiter at the start
            // leaves head null and one at the end leaves tail null, and either case adds nothing.
            for (pos = 0; pos < word.length() && !CharTypes.isDelimiter(word.charAt(pos)); pos++);
            String head = null;
            if (pos > 0)
                head = word.substring(0, pos);
            String tail = null;
            if (pos < word.length() - 1)
                tail = word.substring(pos + 1);
            int savedOptions = options;
            options |= 0x200;
            if (head != null && tail != null && analyze(head) == 0 && analyze(tail) == 0) {
                StringBuffer joined = new StringBuffer(head);
                joined.append(' ');
                joined.append(tail);
                suggestionlist.add(joined.toString(), resultformatter.score(s, joined.toString()));
            }
            options = savedOptions;
        }
        // Adjustable entries take the word-level case of s and its possessive ending: for s "Teh",
        // "the" becomes "The"; for "TEH" it becomes "THE". Accents are kept only when 0x20000 is
        // set.
        for (int n = 0; n < suggestionlist.size(); n++)
            if (suggestionlist.isAdjustable(n)) {
                String suggestion = suggestionlist.get(n);
                StringBuffer recased = new StringBuffer(suggestion);
                applyCase(recased, false, (options & 0x20000) != 0, s);
                appendSuffix(recased, s);
                if (!suggestion.equals(recased.toString()))
                    suggestionlist.set(n, recased.toString());
            }

        // Later entries equal to an earlier one are removed, so the first occurrence and its score
        // survive.
        for (int n = 0; n < suggestionlist.size(); n++)
            for (int m = n + 1; m < suggestionlist.size(); m++)
                if (suggestionlist.get(n).equals(suggestionlist.get(m)))
                    suggestionlist.remove(m);

    }

    /**
     * Returns the second whitespace-separated token of the revision string, here "5.10".
     */
    public static String getVersion()
    {
        String s = "$Revision: 5.10 $";
        StringTokenizer stringtokenizer = new StringTokenizer(s);
        stringtokenizer.nextToken();
        String version = stringtokenizer.nextToken();
        return version;
    }

    /**
     * Maps a lookup code to status bits: 'A' or 'a' to 1, 'C' or 'c' to 2, 'e' to 16, the same as
     * an unknown word, and any other code, 'E' included, to 0.
     */
    private int classifyCode(int i) {
        switch(i)
        {
          case 65: // 'A'
          case 97: // 'a'
            return 1;

          case 67: // 'C'
          case 99: // 'c'
            return 2;

          case 101: // 'e'
            return 16;
        }
        return 0;
    }

    /**
     * Tries, in order: the word as given; with IGNORE_CASE and a capital first letter, that letter
     * lowered; with IGNORE_CASE and every letter upper case, the word again with case ignoring
     * turned off for the lookup; then, unless 0x20000 is set, accent variants of the first letter.
     * Returns 16 when all fail.
     */
    private int checkWord(String s, StringBuffer stringbuffer) {
        if (ruleSets == null)
            return 16;
        // Words the skip rules exclude count as accepted, so they are never reported.
        if (isNoSuggest(s))
            return 0;
        int i = applyRules(s, s, stringbuffer);
        if (i != 0)
            return classifyCode(i);
        if ((options & 1) != 0 && s.length() > 0 && CharTypes.isUpperCase(s.charAt(0))) {
            StringBuffer lowered = new StringBuffer(s.length());
            char first = s.charAt(0);
            lowered.append(Character.toLowerCase(first));
            lowered.append(s.substring(1));
            i = applyRules(lowered.toString(), s, stringbuffer);
            if (i != 0)
                return classifyCode(i);
        }
        if ((options & 1) != 0) {
            boolean allUpper = true;
            int len = s.length();
            for (int n = 0; n < len; n++)
                if (CharTypes.isLetter(s.charAt(n)) && !CharTypes.isUpperCase(s.charAt(n))) {
                    allUpper = false;
                    break;
                }

            if (allUpper) {
                int savedOptions = options;
                options &= 0xfffffffe;
                i = applyRules(s, s, stringbuffer);
                options = savedOptions;
                if (i != 0)
                    return classifyCode(i);
            }
        }
        if ((options & 0x20000) == 0 && CharTypes.isUpperCase(s.charAt(0))) {
            // Try the accent variants of the initial capital.
            StringBuffer variant = new StringBuffer(s);
            do {
                // nextVariant gives the next variant of the unaccented base after the current
                // first letter, and 0 ends the search; bit 0x20000 is set during the recursive
                // check so the variant is not searched again.
                char next = CharTypes.nextVariant(CharTypes.stripAccent(s.charAt(0)), variant.charAt(0));
                if (next == 0)
                    break;
                variant.setCharAt(0, next);
                int savedOptions = options;
                options |= 0x20000;
                int result = checkWord(variant.toString(), stringbuffer);
                options = savedOptions;
                if ((result & 0x10) == 0)
                    return result;
            } while (true);
        }
        return 16;
    }

    /**
     * s is the form looked up and s1 the form whose case the buffer copies; the first rule set
     * returning a nonzero code decides the result, and for codes 'A' and 'C' the buffer is recased
     * character by character.
     */
    private int applyRules(String s, String s1, StringBuffer stringbuffer) {
        for (int i = 0; i < ruleSets.length; i++)
            if (ruleSets[i] != null) {
                int code = ruleSets[i].lookup(s, (options & 1) != 0, stringbuffer);
                if (code != 0) {
                    if (code == 65 || code == 67)
                        applyCase(stringbuffer, true, (options & 0x20000) != 0, s1);
                    return code;
                }
            }

        return 0;
    }

    protected boolean containsBreak(String s) {
        int i = s.length();
        for (int j = 0; j < i; j++) {
            char c = s.charAt(j);
            if ((options & 0x1000) != 0 && CharTypes.isHyphen(c))
                return true;
            if ((options & 0x800) != 0 && CharTypes.isApostrophe(c))
                return true;
        }

        return false;
    }

    /**
     * Copies characters up to the first enabled break into the buffer and returns the count
     * consumed, break included, so the caller steps over it: "ab-cd" gives "ab" and 3, while a
     * string with no break gives itself and its length.
     */
    protected int stripBreaks(String s, StringBuffer stringbuffer) {
        int i = 0;
        stringbuffer.setLength(0);
        int j = s.length();
        for (int k = 0; k < j; k++) {
            char c = s.charAt(k);
            if ((options & 0x1000) != 0 && CharTypes.isHyphen(c))
            {
                i++;
                break;
            }
            if ((options & 0x800) != 0 && CharTypes.isApostrophe(c))
            {
                i++;
                break;
            }
            stringbuffer.append(c);
            i++;
        }

        return i;
    }

    /**
     * Each enabled test can exclude the word: 0x20 no letters, 4 a capital first letter, 8 an
     * internal case change, 0x10 any digit, 2 every character upper case with length above 1, and
     * 0x10000 a host, path or URL shape. With the default options the empty string returns true
     * through the first test.
     */
    protected boolean isNoSuggest(String s) {
        int i = s.length();
        if ((options & 0x20) != 0) {
            boolean hasLetter = false;
            for (int n = 0; n < i && !hasLetter; n++)
                if (CharTypes.isLetter(s.charAt(n)))
                    hasLetter = true;

            if (!hasLetter)
                return true;
        }
        if ((options & 4) != 0 && CharTypes.isUpperCase(s.charAt(0)))
            return true;
        if ((options & 8) != 0 && hasInternalCaseChange(s))
            return true;
        if ((options & 0x10) != 0) {
            for (int n = 0; n < i; n++)
                if (CharTypes.isDigit(s.charAt(n)))
                    return true;

        }
        if ((options & 2) != 0) {
            boolean allUpper = true;
            for (int n = 0; n < i; n++)
                if (!CharTypes.isUpperCase(s.charAt(n))) {
                    allUpper = false;
                    break;
                }

            if (allUpper && i > 1)
                return true;
        }
        if ((options & 0x10000) != 0) {
            // Skip words that look like host names, paths or URLs.
            int dot = s.lastIndexOf('.');
            if (dot >= 0) {
                boolean allAlnum = true;
                int count = 0;
                // After the last dot, 2 to 4 alphanumerics running to the end count as a host
                // suffix: "example.com" gives 3 and is skipped, while "file.c" gives 1 and is not;
                // the scan stops once count passes 4.
                for (int pos = dot + 1; pos < i && allAlnum && count <= 4; pos++) {
                    if (!CharTypes.isAlphanumeric(s.charAt(pos)))
                        allAlnum = false;
                    count++;
                }

                if (allAlnum && count >= 2 && count <= 4)
                    return true;
            }
            // Any "://" marks the word as a URL.
            if (s.indexOf("://") >= 0)
                return true;
            int slash = s.indexOf('/');
            if (slash >= 0) {
                boolean allAlnum = true;
                int count = 0;
                // Scans back from the first slash: "usr/bin" counts 3 characters to the start and
                // is skipped, while "abcdef/x" reaches a count of 5 and is not.
                for (int pos = slash - 1; pos >= 0 && i != 46 && allAlnum && count <= 4; pos--) {
                    if (!CharTypes.isAlphanumeric(s.charAt(pos)))
                        allAlnum = false;
                    count++;
                }

                if (allAlnum && count >= 2 && count <= 4)
                    return true;
            }
        }
        return false;
    }

    /**
     * The first letter after index 0 sets the expected case, and any later letter of the other
     * case returns true: "McDonald" is true because 'c' is lower and 'D' upper, while "Hello" and
     * "HELLO" are false.
     */
    private boolean hasInternalCaseChange(String s) {
        boolean lowerFirst = false;
        int i = s.length();
        int j;
        for (j = 1; j < i; j++)
            if (CharTypes.isLetter(s.charAt(j))) {
                lowerFirst = CharTypes.isLowerCase(s.charAt(j));
                break;
            }

        if (j >= i)
            return false;
        for (; j < i; j++) {
            char c = s.charAt(j);
            if (CharTypes.isLetter(c) && (lowerFirst && CharTypes.isUpperCase(c) || !lowerFirst && CharTypes.isLowerCase(c)))
                return true;
        }

        return false;
    }

    /**
     * With perChar false, the pattern s decides for the whole buffer: a capital first letter with
     * some lower-case letter capitalizes only the buffer's first character, and an all-upper
     * pattern longer than one character upper-cases everything; any other pattern, such as "a" or
     * "A", leaves it unchanged. Unless keepAccents is set, upper-cased characters lose their
     * accents.
     */
    private void applyCase(StringBuffer stringbuffer, boolean perChar, boolean keepAccents, String s) {
        int i = stringbuffer.length();
        int j = s.length();
        if (i == 0 || j == 0)
            return;
        if (!perChar) {
            boolean allUpper = true;
            for (int n = 0; n < j; n++) {
                char c = s.charAt(n);
                if (CharTypes.isLetter(c) && !CharTypes.isUpperCase(c)) {
                    allUpper = false;
                    break;
                }
            }

            if (!allUpper && CharTypes.isUpperCase(s.charAt(0))) {
                char first = stringbuffer.charAt(0);
                stringbuffer.setCharAt(0, Character.toUpperCase(first));
                if (!keepAccents && CharTypes.stripAccent(first) != first)
                    stringbuffer.setCharAt(0, CharTypes.stripAccent(first));
                return;
            }
            if (allUpper && s.length() > 1) {
                for (int n = 0; n < i; n++) {
                    char ch = stringbuffer.charAt(n);
                    ch = Character.toUpperCase(ch);
                    char base;
                    if (!keepAccents && (base = CharTypes.stripAccent(ch)) != ch)
                        ch = base;
                    stringbuffer.setCharAt(n, ch);
                }

            }
            return;
        }
        // With perChar true, each buffer character copies the case of the pattern character at the
        // same place; once the pattern runs out its last character is reused, so pattern "Ab" over
        // "abcd" gives "Abcd".
        int p = 0;
        for (int n = 0; n < i; n++) {
            char ch = stringbuffer.charAt(n);
            if (CharTypes.isUpperCase(s.charAt(p))) {
                char upper = Character.toUpperCase(ch);
                char base;
                if (!keepAccents && (base = CharTypes.stripAccent(upper)) != upper)
                    upper = base;
                stringbuffer.setCharAt(n, upper);
            } else {
                stringbuffer.setCharAt(n, Character.toLowerCase(stringbuffer.charAt(n)));
            }
            if (p + 1 < j)
                p++;
        }

    }

    /**
     * "cat's" becomes "cat" and "dogs'" becomes "dogs"; any other string, including one shorter
     * than two characters, is returned as is.
     */
    public static String stripPossessive(String s) {
        int i = s.length();
        if (i >= 2) {
            char beforeLast = s.charAt(i - 2);
            char last = s.charAt(i - 1);
            if (CharTypes.isApostrophe(beforeLast) && Character.toLowerCase(last) == 's')
                return s.substring(0, i - 2);
            if (Character.toLowerCase(beforeLast) == 's' && CharTypes.isApostrophe(last))
                return s.substring(0, i - 1);
        }
        return s;
    }

    /**
     * Copies the possessive ending of s onto the buffer, keeping the case of its s: a buffer
     * ending in s or S gets only the apostrophe, "boss" becoming "boss'", and any other buffer
     * gets both, "dog" becoming "dog's" for s "cat's". If s is shorter than 2 or has no such
     * ending, nothing is added.
     */
    public static void appendSuffix(StringBuffer stringbuffer, String s) {
        char sChar = '\0';
        char mark = '\0';
        boolean possessive = false;
        char beforeLast = '\0';
        char last = '\0';
        if (s.length() >= 2) {
            beforeLast = s.charAt(s.length() - 2);
            last = s.charAt(s.length() - 1);
        }
        if (CharTypes.isApostrophe(beforeLast) && Character.toLowerCase(last) == 's') {
            possessive = true;
            sChar = last;
            mark = beforeLast;
        } else
        if (Character.toLowerCase(beforeLast) == 's' && CharTypes.isApostrophe(last)) {
            possessive = true;
            sChar = beforeLast;
            mark = last;
        }
        if (possessive)
            if (stringbuffer.length() > 0 && Character.toLowerCase(stringbuffer.charAt(stringbuffer.length() - 1)) == 's')
            {
                stringbuffer.append(mark);
            } else
            {
                stringbuffer.append(mark);
                stringbuffer.append(sChar);
            }
    }

}
