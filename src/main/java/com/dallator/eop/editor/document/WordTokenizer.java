package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView;
import com.pritevex.suggest.WordEnumerator;
import com.pritevex.text.CharTypes;

import java.util.NoSuchElementException;

/**
 * The <tt>WordTokenizer</tt> class provides support for navigating the
 * text of an HTML document by word and replacing words in it.
 * 
 */
public class WordTokenizer implements WordEnumerator
{
    /**
     * Current position of the text cursor in the document.
     */
    protected int position = 0;


    /**
     * Flag set to <code>true</code> when at the beginning of the string
     */
    protected boolean atStart = false;


    protected boolean ready = true;


    /**
     * Number of words replaced through <code>replaceWord()</code>.
     */
    protected int replaceCount = 0;


    /**
     * Number of words consumed through <code>nextWord()</code>.
     */
    protected int tokenCount = 0;

    protected String pendingToken = null;

    /**
     * Cached length of the current token, or -1 when it has to be recomputed.
     */
    protected int cachedLength = 0;

    /**
     * Set to true to treat hyphenated words as single tokens.
     */
    protected boolean joinHyphen = false;

    /**
	 * access to the document text
	 */
	protected DocumentModel2 text;

	/**
	 * access to the editor that owns the document
	 */
	protected EditorSettings editor;

	/**
	 * access to view finder
	 */
	protected EditorView finder;


    /**
     * Constructs a tokenizer over the document of the given editor and places
     * the text cursor at the start of the document.
     * @param finder the view that is refreshed when a word is selected
     * @param joinHyphen whether hyphenated words are treated as single tokens
     * @param editor the editor supplying the document text
     */
    public WordTokenizer(EditorView finder, boolean joinHyphen, EditorSettings editor)
    {
        this.position = 0;
        this.atStart = true;
        this.joinHyphen = joinHyphen;
        replaceCount = 0;
        this.tokenCount = 0;
        // -1 marks the cache as empty. The constructor always resets it, overriding the field's
        // initial 0.
        cachedLength = -1;
        this.finder=finder;
        this.editor=editor;
        text=editor.getDocumentSource();

        // This also moves the editor caret to 0. On an empty document lastIndex is -1, so this
        // throws StringIndexOutOfBoundsException.
        setPosition(0);
    }

    /**
     * Deletes a specified number of characters forward from the current position.
     *
     * @param length number of characters to delete ahead of text cursor.
     * @throws NoSuchElementException if length exceeds the length of the remaining text
     */
    public void deleteAhead(int length) throws NoSuchElementException
    {
        // The character at lastIndex is out of reach. With 10 characters and position 3, at most 6
        // may be deleted, positions 3 to 8.
        if (length > lastIndex() - position)
        {
            throw new NoSuchElementException();
        }

        editor.getDocumentEditor().deleteRange(position, length);

        cachedLength = -1;
    }

    public int consumeWord() throws NoSuchElementException
    {
        return consumeWordInto(new StringBuffer());
    }

    /**
     * Copies the word at the text cursor, together with the whitespace before it,
     * into the provided <code>StringBuffer</code>, deletes it from the document and
     * returns its index in the source.
     * @param target the <code>StringBuffer</code> into which the consumed word is copied.
     * @return the word's index in the document text.
     * @throws NoSuchElementException if no such element is available.
     */
    public int consumeWordInto(StringBuffer target) throws NoSuchElementException
    {
        // starting position
        int wordStart = position;

        // back up over preceding whitespace
        while (wordStart > 0)
        {
            // Only whitespace in TEXT or LINK_TEXT elements is taken with the word; any other
            // element stops the backup.
            ElementType htmlChar = text.typeAt(wordStart - 1);
            char c = text.charAt(wordStart - 1);

            if (((htmlChar == ElementType.TEXT)
                    || (htmlChar == ElementType.LINK_TEXT)) && (Character.isWhitespace(c)))
            {
                wordStart--;
                continue;
            }

            break;
        }

        // peekWord may move position forward to the word start. When no word is left it throws
        // before anything is changed.
        String token = peekWord();

        // length of the removed text
        int wordEnd = position - wordStart + token.length();

        target.setLength(0);
        target.append(text.substring(wordStart, wordEnd));

        // deleteAhead removes from position, so the cursor and the editor caret go back to
        // wordStart first.
        position = wordStart;
        editor.getSelectionModel().moveCaret(position, false);

        // wordEnd is a count, not an index: position 6, wordStart 4 and token "cat" give 5, the
        // two spaces plus three letters. If this throws, target is already filled and position has
        // already moved.
        deleteAhead(wordEnd);

        // skipping all whitespace in document
        while ((position < lastIndex()) && Character.isWhitespace(text.charAt(position)))
        {
            position++;
        }

        // Syncs the editor caret and clears the cached length.
        setPosition(position);

        // Returns where the removed text began, including its leading whitespace.
        return wordStart;
    }


    /**
     * Currently set position in the document.
     *
     * @return the currently set position in the document
     */
    public int getPosition()
    {
        return position;
    }


    /**
     * Returns the number of corrections made, provided for
     * informational uses after text iteration and correction is finished.
     * @return number of corrections made
     */
    public int getReplaceCount()
    {
        return replaceCount;
    }


    /**
     * Returns the number of tokens encountered, provided for
     * informational uses after spell checking is underway
     * or finished.
     * @return number of tokens encountered
     */
    public int getTokenCount()
    {
        return tokenCount;
    }


    /**
     * Returns the current token.
     *
     * @return the current token as a String, or throws NoSuchElementException
     */
    public String peekWord() throws NoSuchElementException
    {
        // skip to next word start
        int _wordend = findWordEnd();

        // Skipped separators are left behind for good: position stays at the word start even
        // though this method only peeks.
        if (_wordend != position)
        {
            position = _wordend;
            cachedLength = -1;
        }

        int lastIndex = lastIndex();


        // A cached length is trusted only while it is positive and the token ends before
        // lastIndex.
        if ((cachedLength > 0) && (position + cachedLength < lastIndex))
        {
            return text.substring(position, cachedLength);
        }

        // The character at lastIndex never starts or joins a token.
        if (position >= lastIndex)
        {
            throw new NoSuchElementException();
        }

        final StringBuffer tempBuffer = new StringBuffer();

        // count-dot flag
        boolean countDots = false;

        int i = position;

        while (i < lastIndex)
        {
            char nextCh = text.charAt(i);
            char priorCh = text.charAt(i -1);
            // i stays below lastIndex, so i+1 is always a valid index.
            char nextNextCh = text.charAt(i + 1);

            /**
             * image handler
             */
            if ((nextCh == 'b' && text.elementAt(i) instanceof ImageElement3) ||
                    (nextCh == ' ' && (text.elementAt(i) instanceof ImageElement3 || text.elementAt(i) instanceof ImageElement4)))
            {
                // An image at the token start is skipped by moving position past it. An image
                // later on ends the token.
                if (position == i)
                {
                    position++;
                    i++;

                    continue;
                }

                break;
            }

            /**
             * locate a dot
             */
            if (nextCh == '.')
            {
                // seen a dot, and dot is inside a word, next to a letter
                if ((i > 0) && Character.isLetterOrDigit(priorCh) && (i + 1 < lastIndex) &&
                        Character.isLetterOrDigit(nextNextCh))
                {
                    // For example, 3.14 stays one token.
                    countDots = true;
                }
                else
                {
                    // word separated by a dot
                    break;
                }
            }
            else if ((nextCh == '-') && !joinHyphen)
            {
                // hyphen not preceded and followed by a letter or digit
                if ((i == 0) || !Character.isLetterOrDigit(priorCh) ||
                        (i + 1 >= lastIndex) || !Character.isLetterOrDigit(nextNextCh)) {
                    // Without joinHyphen, a hyphen is kept only between letters or digits:
                    // well-known stays whole, while a trailing hyphen ends the token.
                    break;
                }
            }
            else if (!isTokenChar(nextCh))
            {
                // word separated by a delim char
                break;
            }

            tempBuffer.append(nextCh);
            i++;
        }

        if (countDots)
        {
            boolean forceAdd = true;
            int pos = 0;

            int len = tempBuffer.length();

            int chCount = 0;

            while (pos < len)
            {
                if (Character.isLetterOrDigit(tempBuffer.charAt(pos)))
                {
                    chCount++;

                    if (chCount > 2)
                    {
                        forceAdd = false;

                        break;
                    }
                }
                else
                {
                    chCount = 0;
                }

                pos++;
            }

            char aUC = text.charAt(i);

            if (forceAdd && ((i < lastIndex) && (aUC == '.')))
            {
                tempBuffer.append(aUC);
                i++;
            }
        }

        // drop a trailing punctuation character unless it follows an 's'
        if ((tempBuffer.length() >= 2) && CharTypes.isPunctuation(tempBuffer.charAt(tempBuffer.length() - 1))
                && (Character.toLowerCase(tempBuffer.charAt(tempBuffer.length() - 2)) != 's'))
        {
            // Only one character is dropped, and only from tokens of two or more characters: hi!!
            // becomes hi!.
            tempBuffer.setLength(tempBuffer.length() - 1);
        }

        return tempBuffer.toString();
    }


    /**
     * Test if there are any words left.  If true, the word at the
     * cursor's location can be consumed using the <code>nextWord()</code>
     * method.
     *
     * @return true if there are more valid words
     */
    public boolean hasMoreElements()
    {
        boolean moreElements = true;

        // Any exception counts as the end. As a side effect, peekWord may move position to the
        // next word.
        try
        {
            peekWord();
        }
        catch (Exception e)
        {
            moreElements = false;
        }

        return moreElements;
    }


    /**
     * Selects the word at the cursor position.
     */
    public void selectWord()
    {
        if (hasMoreElements())
        {
            String selectionText = peekWord();
            // peekWord has moved position to the word start, so the selection covers exactly the
            // word.
            editor.getSelectionModel().select(position, position + selectionText.length(), true);
            finder.loadDocument(null, false, true, true);
        }
    }


    /**
     * Inserts the provided word at the given position in the source document.
     * @param position the position at which the word is inserted.
     * @param word the word to be inserted.
     */
    public void insertAt(int position, String word)
    {
        editor.getDocumentEditor().insertText(position, word, false);

    }


    /**
     * Verifies whether the current word repeats the word before it, with only
     * whitespace between them.
     * @param matchCase if <code>true</code>, only characters with an equivalent case
     * are considered equal; otherwise case is ignored.
     * @return <code>true</code> if the current word repeats the previous word.
     */
    public boolean matchesBefore(boolean matchCase)
    {
        // peekWord runs first so position sits on the word start before previousWord backtracks
        // from it.
        String word = peekWord();
        String prev = previousWord();

        if (prev == null)
        {
            return false;
        }

        boolean result = matchCase ? (prev.equals(word)) : (prev.equalsIgnoreCase(word));

        if (result)
        {
            char last = prev.charAt(prev.length() - 1);
            char tc;

            // only whitespace may lie between the two words
            for (int pos = position - 1; (pos >= 0) && result && ((tc = text.charAt(pos)) != last); pos--)
            {
                if (!Character.isWhitespace(tc))
                {
                    return false;
                }
            }
        }

        return result;
    }


    /**
     * Test if cursor is at the beginning of the underlying text.
     *
     * @return true if cursor is at the beginning of the string
     */
    public boolean isAtStart()
    {
        return atStart;
    }


    /**
     * Returns the next word after the text cursor from the source document.
     * @return the next word after the text cursor from the source document.
     */
    public Object nextElement()
    {
        return nextWord();
    }


    /**
     * Returns the next word after the text cursor from the source document.
     * @return the next word after the text cursor from the source document.
     */
    public String nextWord() throws NoSuchElementException
    {
        position = findWordEnd();

        // Checked before counting, so a failed call leaves tokenCount unchanged.
        if (position >= lastIndex())
        {
            throw new NoSuchElementException();
        }

        String result = peekWord();

        position += result.length();

        // skipping to the next word
        position = findWordEnd();

        // Within this class only the constructor sets atStart to true.
        atStart = false;
        tokenCount += 1;
        cachedLength = -1;
        setPosition(position);
        return result;
    }


    /**
     * Replaces the word at the current position with a new word.
     *
     * @param replaceWithString the replacement word
     * @throws NoSuchElementException if there is no word at the current text position
     */
    public void replaceWord(String replaceWithString) throws NoSuchElementException
    {
        String currentWord = peekWord();

        // The element type of the word's last character chooses between plain and link
        // replacement.
        int posForText = position + currentWord.length() - 1;

        ElementType htmlChar = text.typeAt(posForText);

        if (htmlChar == ElementType.TEXT)
        {
            editor.getDocumentEditor().replaceRange(position, currentWord.length(), replaceWithString);
        }
        else if (htmlChar == ElementType.LINK_TEXT)
        {
            LinkElement elem = (LinkElement) text.elementAt(posForText);

            // keep the link when the word covers the whole link text
            if ((text.elementAt(posForText).getMarkup() == text.elementAt(position).getMarkup())
                    && (text.elementAt(posForText + 1) != null)
                    && (text.elementAt(posForText + 1).getMarkup() != text.elementAt(posForText).getMarkup())
                    && (text.elementAt(position - 1) != null)
                    && (text.elementAt(position - 1).getMarkup() != text.elementAt(position).getMarkup()))
            {
                String href = elem.getHref();
                String target = elem.getTarget();
                editor.getDocumentEditor().
                        replaceWithLink(position, currentWord.length(), replaceWithString, href, target);
            }
            else
            {
                editor.getDocumentEditor().replaceRange(position, currentWord.length(), replaceWithString);
            }
        }

        // An edit may shift the text, so the cached length is dropped.
        cachedLength = -1;
        replaceCount++;
    }


    /**
     * Set the text cursor's position in the document.
     * @param position new cursor position in the document text
     * @throws StringIndexOutOfBoundsException if the position is out of the document text's range of valid positions
     */
    public void setPosition(int position) throws StringIndexOutOfBoundsException
    {
        // Valid positions run from 0 to lastIndex inclusive.
        if ((position < 0) || (position > lastIndex()))
        {
            throw new StringIndexOutOfBoundsException(position);
        }

        this.position = position;

        // The editor caret follows every cursor move.
        editor.getDocumentEditor().setCaret(position, false);

        cachedLength = -1;
    }


    /**
     * Sets the cached length of the current token.
     *
     * @param tokenSize the token length, or -1 to force it to be recomputed.
     */
    public void setCachedLength(int tokenSize)
    {
        this.cachedLength = tokenSize;
    }


    /**
     * Internal helper method to find the next letter or digit from the current position.
     *
     * @return position of the next letter or digit, or the last index
     */
    protected int findWordEnd()
    {
        int pos = position;

        // Returns position unchanged when it already sits on a letter or digit, and lastIndex when
        // none follows.
        while ((pos < lastIndex()) && !isWordChar(text.charAt(pos)))
        {
            pos++;
        }

        return pos;
    }


    /**
     * Returns the token before the current position.
     *
     * @return token before current by passing over prior token/whitespace combination
     */
    protected String previousWord()
    {
        // backtracking over whitespace
        int ti = position - 1;

        while ((ti >= 0) && Character.isWhitespace(text.charAt(ti)))
        {
            ti--;
        }

        // A ti of 0 returns null, so a one-character word at the very start has no previous word.
        if (ti <= 0)
        {
            return null;
        }

        // Walks back over letters, digits and punctuation to the start of that token.
        while ((ti > 0) && isTokenChar(text.charAt(ti - 1)))
        {
            ti--;
        }

        // peekWord moves position, so the cursor and the cache are saved and restored around it.
        int oldpos = position;
        int oldcache = cachedLength;

        position = ti;
        cachedLength = -1;

        String result = peekWord();

        position = oldpos;
        cachedLength = oldcache;

        return result;
    }


    /**
     * Tests if a character is a letter or a digit.
     *
     * @param c character to be tested.
     */
    protected boolean isWordChar(char c)
    {
        return Character.isLetter(c) || Character.isDigit(c);
    }


    /**
     * Tests if a character is punctuation, or a digit or letter.
     *
     * @param c character to be tested
     */
    protected boolean isTokenChar(char c)
    {
        return isWordChar(c) || CharTypes.isPunctuation(c);
    }

    // WordEnumerator (the spell checker's names for the methods above)

    public String getWord() { return peekWord(); }

    public boolean isRepeatedWord(boolean matchCase) { return matchesBefore(matchCase); }

    /**
     * advance and skip both consume the word through nextWord; neither changes the text.
     */
    public String advance() { return nextWord(); }

    public String skip() { return nextWord(); }

    public int getStart() { return getPosition(); }

    public int getOffset() { return getPosition(); }

    public int getStartOffset() { return getPosition(); }

    public void setStart(int start) { setPosition(start); }

    public void setLength(int length) { setCachedLength(length); }

    /**
     * Java evaluates the left operand first, so position is read after peekWord has moved it to
     * the word start.
     */
    public int getEnd() { return peekWord().length() + position; }

    public void replace(String word) { replaceWord(word); }

    public int removeWord(StringBuffer removed) { return consumeWordInto(removed); }

    public void highlight() { selectWord(); }

    /**
     * Returns the highest index where text may occur.
     * @return the text length minus one.
     */
    protected int lastIndex()
    {
        // With 10 characters this is 9, and tokens are scanned only below it.
        return text.length() - 1;
    }

}
