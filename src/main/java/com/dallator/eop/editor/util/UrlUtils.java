/*
 * Converts a URL into a path relative to a base URL, escapes and unescapes URL text, and pulls the
 * target out of CSS url(...) values. relativeUrl uses directoryOf to get the base directory, then
 * walks that directory token by token against the destination path and adds one "../" for each
 * base directory that does not match. escapeUrl checks the unreservedChars set, filled by the
 * static block, to decide which characters are copied unchanged.
 */
package com.dallator.eop.editor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Miscellaneous URL helper methods to convert paths encoding them all in
 * relation to a common directory.
 */
public class UrlUtils {
  public static String relativeUrl(URL base, URL dest) {
    String result = null;

    if (base != null && base.getProtocol().equals(dest.getProtocol())) {
      String baseFile = directoryOf(base.getPath());
      // When both URLs have the same host and port and the base sits at the root or has an empty
      // path, the destination path is returned as it is.
      if (base.getHost().equals(dest.getHost())
          && base.getPort() == dest.getPort()
          && (base.getPath() == null || base.getPath().equals("/")
              || base.getPath().equals("")
              || baseFile.equals("/") || baseFile.equals("")))
        result = dest.getPath();
      else if (dest.getProtocol().startsWith("http")) {
        if (base.getHost().equals(dest.getHost()) && base.getPort() == dest.getPort()) {
          result = directoryOf(base.getFile());
          String destFullPath = dest.getFile();
          String destPathEntry = new String();
          String destPathDir = new String("/");

          StringTokenizer tk = new StringTokenizer(result, "/");
          int tokenCount = tk.countTokens();
          int matchedPaths = 0;
          while (tk.hasMoreTokens()) {
            String token = tk.nextToken();
            destPathDir = destPathDir + token + "/";
            if (destFullPath.startsWith(destPathDir)) {
              destPathEntry = destPathDir;
              matchedPaths += 1;
            } else {
              break;
            }
          }

          String upPath = new String();
          int delta = tokenCount - matchedPaths;

          for (int i = 0; i < delta; i++) {
            upPath = upPath + "../";
          }

          if (matchedPaths > 0) {
            return upPath + destFullPath.substring(destPathEntry.length());
          } else {
            // With no match, destPathEntry is empty, so substring(1) drops the leading slash. Base
            // /a/p.html with dest /z/x.html gives "../z/x.html".
            return upPath + destFullPath.substring(destPathEntry.length() + 1);
          }
        } else {
          result = new String(dest.toString());
        }
      } else if (dest.getProtocol().equals("file")) {
        // The leading slash is removed from the destination and destPathDir starts empty, so the
        // "a/" style prefixes can match it. The tokenizer skips the base's own leading slash.
        result = directoryOf(base.getFile());
        String destFullPath = dest.getFile();
        if (destFullPath.startsWith("/")) {
          destFullPath = destFullPath.substring(1);
        }
        String destPathEntry = new String();
        String destPathDir = new String();

        StringTokenizer tk = new StringTokenizer(result, "/");
        int tokenCount = tk.countTokens();
        int matchedPaths = 0;
        while (tk.hasMoreTokens()) {
          String token = tk.nextToken();
          destPathDir = destPathDir + token + "/";
          if (destFullPath.startsWith(destPathDir)) {
            destPathEntry = destPathDir;
            matchedPaths += 1;
          } else {
            break;
          }
        }

        if (matchedPaths > 0) {
          String upPath = new String();
          int delta = tokenCount - matchedPaths;

          for (int i = 0; i < delta; i++) {
            upPath = upPath + "../";
          }
          return upPath + destFullPath.substring(destPathEntry.length());
        } else {
          String prefix = new String("file:///");
          destFullPath = dest.getFile();
          if (destFullPath.startsWith("/")) {
            destFullPath = destFullPath.substring(1);
          }
          return prefix + destFullPath;
        }
      }
    } else if (dest.getProtocol().startsWith("http")) {
      result = new String(dest.toString());
    } else if (dest.getProtocol().equals("file")) {
      String prefix = new String("file:///");
      String destFullPath = dest.getFile();
      if (destFullPath.startsWith("/")) {
        destFullPath = destFullPath.substring(1);
      }
      result = prefix + destFullPath;
    }
    return result;
  }

  /**
   * The last segment is removed only when it holds a dot: "/a/b.html" becomes "/a/", while "/a/b",
   * "/a/" and paths without a slash come back unchanged.
   */
  static String directoryOf(String path) {
    int lastIndex = path.lastIndexOf('/');
    String result = new String(path);

    if (lastIndex != -1 && lastIndex != path.length() - 1) {
      if (path.indexOf('.', lastIndex) != -1)
        result = path.substring(0, lastIndex + 1);
    }
    return result;
  }

  /*
   * URL escaping rules:
   * All letters, digits, the characters - _ . ! ~ * ' ( ) and the reserved
   * characters ; / ? : @ & = + $ , # are written as is.
   * All other characters are escaped.  Escaped characters are prefixed with
   * % and represented in hexadecimal.
   */
  
  /** Characters that are written without escaping. */
  static BitSet unreservedChars = new BitSet(256);

  static final int SPACE_CODE = ' ';

  static {
    // Each bit index is a character code. Codes of 256 and above read as unset, so escapeUrl
    // escapes them.
    for (int i = 'a'; i <= 'z'; i++)
      unreservedChars.set(i);
    for (int i = 'A'; i <= 'Z'; i++)
      unreservedChars.set(i);
    for (int i = '0'; i <= '9'; i++)
      unreservedChars.set(i);

    unreservedChars.set('-');
    unreservedChars.set('_');
    unreservedChars.set('.');
    unreservedChars.set('!');
    unreservedChars.set('~');
    unreservedChars.set('*');
    unreservedChars.set('\'');
    unreservedChars.set('(');
    unreservedChars.set(')');
    unreservedChars.set(';');
    unreservedChars.set('/');
    unreservedChars.set('?');
    unreservedChars.set(':');
    unreservedChars.set('@');
    unreservedChars.set('&');
    unreservedChars.set('=');
    unreservedChars.set('+');
    unreservedChars.set('$');
    unreservedChars.set(',');
    unreservedChars.set('#');
  }

  /** Decodes escaped characters. */
  public static String unescape(String value) throws Exception {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char next = value.charAt(i);

      switch (next) {

      case '%': {

        try {
          // The two characters after '%' are read as one hex byte and stored as a char. A non-hex
          // pair throws IllegalArgumentException. A '%' with fewer than two characters after it
          // makes substring throw.
          result.append((char) Integer.parseInt(
                  value.substring(i + 1, i + 3), 16));

          // skip the "escaped" character
          i += 2;
          break;
        } catch (NumberFormatException exc) {
          throw new IllegalArgumentException();
        }
      }

      default:
        result.append(next);
      }
    }

    // Each char holds one byte, so ISO-8859-1 turns them back into the original bytes. new String
    // then decodes those bytes with the platform default charset. This lets a sequence like %C3%A9
    // become one character when that charset is UTF-8.
    byte[] bytes = result.toString().getBytes("8859_1");
    return new String(bytes);
  }

  /** Escape special characters. */
  public static String escapeUrl(String value) {
    StringBuffer result = new StringBuffer(value.length());
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(10);
    OutputStreamWriter writer = new OutputStreamWriter(byteOut);
    for (int idx = 0; idx < value.length(); idx++) {
      char next = value.charAt(idx);
      if (unreservedChars.get((int) next)) {
        // The first '?' copies the rest of the value unchanged, so nothing in the query part is
        // ever escaped.
        if (next == '?') {
          result.append(value.substring(idx));
          break;
        } else
          result.append(next);
      } else {
        try {
          // Other characters are encoded with the writer's platform default charset. Each
          // resulting byte becomes "%XY", so a space becomes "%20".
          writer.write(next);
          writer.flush();
        } catch (IOException e) {
          // If writing fails, the buffer is cleared and the character is left out of the result.
          byteOut.reset();
          continue;
        }
        byte[] bytes = byteOut.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
          result.append('%');
          // The mask undoes sign extension. The byte 0xC3 is -61, and -61 >> 4 is -4; & 0xF gives
          // 12, which prints as 'c'.
          char hexChar = Character.forDigit((bytes[i] >> 4) & 0xF, 16);
          // hex letters are written in upper case
          if (Character.isLetter(hexChar)) {
            // Subtracting 32 turns 'a'..'f' into 'A'..'F'.
            hexChar -= 32;
          }
          result.append(hexChar);
          hexChar = Character.forDigit(bytes[i] & 0xF, 16);
          if (Character.isLetter(hexChar)) {
            hexChar -= 32;
          }
          result.append(hexChar);
        }
        byteOut.reset();
      }
    }
    return result.toString();
  }

  /**
   * Returns the pure url part from CSS attribute values like url('filename') =>
   * filename
   */
  public static String extractCssUrl(String value) {
    // Only values that start with "url(" after trimming give a result; anything else returns null.
    // url( 'a.png' ) gives a.png.
    String result = null;
    String valueTrim = value.trim();
    if (valueTrim.indexOf("url(") == 0) {
      valueTrim = valueTrim.substring(4).trim();
      int lastIndex = valueTrim.lastIndexOf(")");
      if (lastIndex == -1) {
        return null;
      }
      valueTrim = valueTrim.substring(0, lastIndex);
      valueTrim = valueTrim.trim();
      boolean single = valueTrim.indexOf("'") == 0;
      if (single || valueTrim.indexOf('\"') == 0) {
        valueTrim = valueTrim.substring(1);
        // After the opening quote is removed, url('') leaves just "'", so it returns null.
        if (valueTrim.length() <= 1) {
          return null;
        }
        if (single) {
          // If the closing quote differs from the opening one, result stays null.
          if (valueTrim.lastIndexOf("'") + 1 == valueTrim.length()) {
            result = valueTrim.substring(0, valueTrim.length() - 1);
          }
        } else {
          if (valueTrim.lastIndexOf('\"') + 1 == valueTrim.length()) {
            result = valueTrim.substring(0, valueTrim.length() - 1);
          }
        }
      } else {
        result = valueTrim;
      }
    }
    return result;
  }
}
