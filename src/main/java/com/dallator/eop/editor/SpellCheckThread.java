/*
 * Spell checks document elements in the background. selectionChanged and enqueue push elements
 * onto pendingQueue and record them in pendingRequests. run pops each element and gives its
 * characters a spell state, and once the queue is empty it bundles all recorded elements into one
 * EditRecord that is applied on the Swing event thread. The caller's thread and this thread share
 * the queue, the vectors and the flags currentChanged and batchReady. clearMarks resets states to
 * 1, and run checks only characters in state 1. The loop ends on requestStop, or on interruption,
 * which also drops every held reference.
 */
package com.dallator.eop.editor;

import com.pritevex.suggest.SpellChecker;
import com.dallator.eop.editor.document.CharElement;
import com.dallator.eop.editor.document.EditRecord;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.util.ObjectStack;
import com.dallator.eop.editor.util.WordBoundaries;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class SpellCheckThread extends Thread implements SelectionListener {
  /**
   * Set by enqueue when the element being scanned is queued again. It stops the scan early, and
   * since enqueue pushed the element again, a later pass scans it anew.
   */
  private boolean currentChanged = false;
  private boolean stopRequested = false;
  private EditorSettings editorHost = null;
  private SpellChecker spellChecker = null;
  /**
   * The element run is scanning, or null between elements. enqueue compares against it by
   * identity.
   */
  private ListableElement activeRequest = null;
  /**
   * While true, run still scans queued elements but holds back the batched edit.
   */
  private boolean paused = false;
  /**
   * Elements waiting to be scanned; run pops one per pass.
   */
  ObjectStack pendingQueue = new ObjectStack();
  /**
   * Each element enqueued since the last flush, without duplicates, in first-enqueue order.
   */
  Vector pendingRequests = new Vector();
  Vector changedPoints = new Vector();
  /**
   * Set after an element finishes scanning and cleared after a flush, so an edit is posted only
   * after at least one element was checked.
   */
  private boolean batchReady = false;

  /**
   * Builds the checker from empty Properties.
   */
  SpellCheckThread(EditorSettings p) {
    this(p, new SpellChecker(new Properties()));
  }

  SpellCheckThread(EditorSettings p, SpellChecker source) {
    super("queueThread");
    editorHost = p;
    spellChecker = source;
  }

  public void activeChanged(boolean a) {
    this.paused = a;
  }

  /**
   * Each pass either scans the top queued element or, once the queue is empty, flushes
   * pendingRequests, then sleeps 100 ms so an idle thread does not spin.
   * ArrayIndexOutOfBoundsException is swallowed and other exceptions are printed, so a failing
   * pass does not end the loop.
   */
  public void run() {
    StringBuffer accum = new StringBuffer();
    while (!this.stopRequested) {
      try {
        if (!this.isInterrupted()) {
          if (!pendingQueue.isEmpty()) {
            ListableElement t = (ListableElement) pendingQueue.pop();
            activeRequest = t;
            HtmlDocument mainDocument = (HtmlDocument) editorHost
                .getDocumentSource();
            // first, mark every non-alphanumeric character
            for (int i = t.getStartOffset(); i < (t.getEndOffset() - 1); i++) {
              if (!Character.isLetterOrDigit(mainDocument.getCharacter(i)
                  .getCharacter())) {
                mainDocument.getCharacter(i).setSpellState(3);
              }
            }
            // Scans the same range, which excludes the last offset, and stops as soon as
            // currentChanged is set. Only characters still in state 1 are checked, and checking
            // sets the whole word to 2 or 3, so each word is checked once.
            for (int i = t.getStartOffset(); i < (t.getEndOffset() - 1)
                && !this.currentChanged; i++) {
              if (mainDocument.getCharacter(i).getSpellState() == 1) {
                boolean isPuncuation = !Character.isLetterOrDigit(mainDocument
                    .getCharacter(i).getCharacter());
                if (isPuncuation) {
                  mainDocument.getCharacter(i).setSpellState(3);
                }
                // Widens i to the word around it and copies the text. If the text is not empty, it
                // narrows the span with trimToWords and copies again, so only the trimmed text
                // reaches the checker.
                int[] wordStartEnd = WordBoundaries.getWordSpan(mainDocument,
                    i);
                mainDocument.copyTextTo(wordStartEnd[0], wordStartEnd[1]
                    - wordStartEnd[0], accum, true);
                if (accum.length() > 0) {
                  // trim punctuation characters
                  Point adjustments = trimToWords(accum, wordStartEnd[0],
                      wordStartEnd[1]);
                  wordStartEnd[0] = adjustments.x;
                  wordStartEnd[1] = adjustments.y;
                  mainDocument.copyTextTo(wordStartEnd[0], wordStartEnd[1]
                      - wordStartEnd[0], accum, true);
                }
                boolean correctSpelling = isSpelledCorrectly(accum,
                    this.spellChecker);
                // Words the checker accepts get state 3 and rejected ones get state 2.
                int kind = 3;
                if (!correctSpelling) {
                  kind = 2;
                }
                for (int k = wordStartEnd[0]; k < wordStartEnd[1]; k++) {
                  mainDocument.getCharacter(k).setSpellState(kind);
                }
                // For a character that is not a letter or digit, the word starting at i + 1 is
                // checked the same way.
                if (isPuncuation) {
                  wordStartEnd = WordBoundaries.getWordSpan(mainDocument,
                      i + 1);
                  mainDocument.copyTextTo(wordStartEnd[0], wordStartEnd[1]
                      - wordStartEnd[0], accum, true);
                  if (accum.length() > 0) {
                    // trim punctuation characters
                    Point adjustments = trimToWords(accum, wordStartEnd[0],
                        wordStartEnd[1]);
                    wordStartEnd[0] = adjustments.x;
                    wordStartEnd[1] = adjustments.y;
                    mainDocument.copyTextTo(wordStartEnd[0], wordStartEnd[1]
                        - wordStartEnd[0], accum, true);
                  }
                  correctSpelling = isSpelledCorrectly(accum, this.spellChecker);
                  kind = 3;
                  if (!correctSpelling) {
                    kind = 2;
                  }
                  for (int k = wordStartEnd[0]; k < wordStartEnd[1]; k++) {
                    mainDocument.getCharacter(k).setSpellState(kind);
                  }
                }
              }
            }
            // Reached after a full scan and after an early stop. Either way batchReady is set, and
            // the flush still waits for an empty queue because it sits in the else branch.
            activeRequest = null;
            this.currentChanged = false;
            batchReady = true;
          } else if (batchReady && !paused && pendingRequests.size() > 0) {
            // The array is sorted so b[0] has the lowest start offset, which becomes the record's
            // offset. The Points, one start offset and char count per element, still follow
            // pendingRequests order.
            ListableElement[] b = new ListableElement[pendingRequests.size()];
            pendingRequests.copyInto(b);
            sortByStart(b, b.length);
            Enumeration e = pendingRequests.elements();
            ListableElement t = null;
            while (e.hasMoreElements()) {
              t = (ListableElement) e.nextElement();
              changedPoints.add(new Point(t.getStartOffset(), t.getCharCount()));
            }
            Point[] points = new Point[changedPoints.size()];
            changedPoints.copyInto(points);
            // b and points are fresh arrays, so clearing the vectors below does not change the
            // record the deferred Runnable applies later.
            final EditRecord r = new EditRecord(b[0].getStartOffset(),
                points, b, EditRecord.REPLACE);
            try {
              // applyEdit runs on the Swing event thread. A null host or component host skips it,
              // and any exception there is dropped.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  try {
                    if (editorHost != null
                        && editorHost.getComponentHost() != null) {
                      editorHost.getComponentHost().applyEdit(r,
                          false, true, true);
                    }
                  } catch (Exception e) {
                  }
                }
              });
            } catch (Exception ex) {
            }
            pendingRequests.clear();
            changedPoints.clear();
            batchReady = false;
          }
          try {
            Thread.sleep(100);
          } catch (InterruptedException ie) {
            // Restores the interrupt flag that the exception cleared, so the next pass takes the
            // release branch and exits.
            this.interrupt();
          }
        } else {
          // release the references held by this thread
          editorHost = null;
          spellChecker = null;
          activeRequest = null;
          pendingQueue.clear();
          pendingRequests.clear();
          changedPoints.clear();
          pendingQueue = null;
          pendingRequests = null;
          changedPoints = null;
          break;
        }
      } catch ( ArrayIndexOutOfBoundsException ignore ) {
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Resets every character except those in state 4 to state 1, which makes them eligible for the
   * next scan. Every element must be a CharElement or the cast fails.
   */
  public static void clearMarks(HtmlDocument editHost) {
    Enumeration e = editHost.getElements();
    while (e.hasMoreElements()) {
      CharElement ce = (CharElement) e.nextElement();
      if (ce.getSpellState() != 4) {
        ce.setSpellState(1);
      }
    }
  }

  /**
   * Only elements with more than one character are queued.
   */
  public void selectionChanged(DocumentsEvent e) {
    ListableElement[] inc = e.getDocuments();
    for (int i = 0; i < inc.length; i++) {
      ListableElement t = inc[i];
      if (t.getCharCount() > 1) {
        enqueue(t);
      }
    }
  }

  /**
   * b must be non-empty, which callers check. Skips leading and trailing characters that are not
   * letters or digits and shifts start and end by those counts; if nothing alphanumeric remains,
   * the original span is returned. Example: "(word)," with start 10 and end 17 gives hideCount 1
   * and lastIndex 4, so the result is (11, 17 - 3 + 1) = (11, 15). "..." with start 0 and end 3
   * gives (3, 1), which fails the test, so (0, 3) is returned.
   */
  public Point trimToWords(StringBuffer b, int start, int end) {
    int hideCount = 0;
    char c = b.charAt(hideCount);
    while (!Character.isLetterOrDigit(c)) {
      hideCount += 1;
      if (hideCount >= b.length()) {
        break;
      }
      c = b.charAt(hideCount);
    }
    int lastIndex = b.length() - 1;
    c = b.charAt(lastIndex);
    while (!Character.isLetterOrDigit(c) && lastIndex > 0) {
      lastIndex--;
      if (lastIndex < 0) {
        break;
      }
      c = b.charAt(lastIndex);
    }
    Point result = null;
    if ((start + hideCount) >= 0
        && (end - (b.length() - lastIndex) + 1) > (start + hideCount)) {
      result = new Point(start + hideCount, end - (b.length() - lastIndex)
          + 1);
    } else {
      result = new Point(start, end);
    }
    return result;
  }

  /**
   * Removing an earlier entry before pushing keeps one queue entry per element. currentChanged is
   * overwritten on every call, so it is true only when the latest enqueued element is the one
   * being scanned.
   */
  public void enqueue(Object t) {
    if (pendingQueue.contains(t)) {
      pendingQueue.remove(t);
    }
    currentChanged = (activeRequest != null && activeRequest == t);
    pendingQueue.push(t);
    if (!pendingRequests.contains(t)) {
      pendingRequests.add(t);
    }
  }

  /**
   * Ascending bubble sort on start offset over the first size entries; equal offsets keep their
   * order.
   */
  void sortByStart(ListableElement[] a, int size) {
    for (int i = size - 1; i >= 0; i--)
      for (int j = 1; j <= i; j++) {
        if (a[j - 1].getStartOffset() > a[j].getStartOffset()) {
          ListableElement t = a[j - 1];
          a[j - 1] = a[j];
          a[j] = t;
        }
      }
  }

  /**
   * A check result of 0 counts as correct spelling, and any other value counts as misspelled.
   */
  public boolean isSpelledCorrectly(StringBuffer b, SpellChecker t) {
    boolean result = false;
    result = t.check(b.toString()) == 0;
    return result;
  }

  /**
   * The loop sees the flag at its next test, after the current pass and its sleep. Unlike
   * interruption, this exit keeps the queues and references.
   */
  void requestStop() {
    this.stopRequested = true;
  }
}
