package com.dallator.eop.editor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * The EncodingSniffReader sniffes the first four bytes of a stream to detect the encoding of a character
 * stream. If nothing can be detected, the given default encoding is taken, or the default encoding
 * of the VM if none is given.
 *
 * If an encoding can be determined with certainty, encodingUncertain is false.
 */
public class EncodingSniffReader extends Reader {
    /**
     * The delegate stays null until the first read or close, and is created only once.
     */
    InputStreamReader delegate = null;
    PushbackInputStream pushbackStream;
    String defaultEncoding;
    boolean encodingUncertain = false;

    private static final int SNIFF_LENGTH = 4;

    /**
     * @param source the source from which an encoding will be detected
     * @param defaultEncoding an encoding to take if the detection fails
     */
    public EncodingSniffReader(InputStream source, String defaultEncoding) {
        // The pushback buffer holds SNIFF_LENGTH bytes, so every sniffed byte can be returned to
        // the stream.
        pushbackStream = new PushbackInputStream(source, SNIFF_LENGTH);
        this.defaultEncoding = defaultEncoding;
    }

    /**
     * @return the default encoding
     */
    public String getDefaultEncoding() {
        return defaultEncoding;
    }

    /**
     * @return the encoding that will be used or has been used.
     */
    public String getEncoding() {
        if (delegate == null)
            return null;
        else
            return delegate.getEncoding();
    }

    /**
     * @return true, if no encoding could be detected with certainty
     */
    public boolean isEncodingUncertain() {
        return encodingUncertain;
    }

    /**
     * Detects the encoding of the stream.
     * @throws IOException if reading of the input stream fails.
     */
    protected void detectEncoding() throws IOException {
        if (delegate != null) return;

        String encoding;
        int bytesToPushback;
        int bytesRead;
        byte[] bytes = new byte[SNIFF_LENGTH];

        // One read may return fewer than four bytes, and unfilled slots stay zero. At end of
        // stream bytesRead is -1, every pushback count is negative and nothing is unread.
        bytesRead = pushbackStream.read(bytes, 0, bytes.length);

        // For byte order marks only the bytes after the mark are pushed back, so the mark never
        // reaches the reader.
        if (bytes[0] == (byte)0xEF &&
            bytes[1] == (byte)0xBB &&
            bytes[2] == (byte)0xBF) {
            encoding = "UTF-8";
            bytesToPushback = bytesRead - 3;
        } else if (bytes[0] == (byte)0xFE &&
                   bytes[1] == (byte)0xFF) {
            encoding = "UTF-16BE";
            bytesToPushback = bytesRead - 2;
        } else if (bytes[0] == (byte)0xFF &&
                   bytes[1] == (byte)0xFE &&
                   !(bytesRead == SNIFF_LENGTH &&
                     bytes[2] == (byte)0x00 &&
                     bytes[3] == (byte)0x00)) {
            encoding = "UTF-16LE";
            bytesToPushback = bytesRead - 2;
        } else if (bytes[0] == (byte)0x00 &&
                   bytes[1] == (byte)0x00 &&
                   bytes[2] == (byte)0xFE &&
                   bytes[3] == (byte)0xFF) {
            encoding = "UTF-32BE";
            bytesToPushback = bytesRead - 4;
        } else if (bytes[0] == (byte)0xFF &&
                   bytes[1] == (byte)0xFE &&
                   bytes[2] == (byte)0x00 &&
                   bytes[3] == (byte)0x00) {
            encoding = "UTF-32LE";
            bytesToPushback = bytesRead - 4;
        } else if (bytes[0] == (byte)0x00 &&
                   bytes[1] == (byte)0x00 &&
                   bytes[2] == (byte)0x00 &&
                   bytes[3] == (byte)0x3C) {
            // Without a mark, the guessed patterns push back all bytes and flag the guess as
            // uncertain.
            encoding = "ISO-10646-UCS-4";
            bytesToPushback = bytesRead;
            encodingUncertain = true;
        } else if (bytes[0] == (byte)0x3C &&
                   bytes[1] == (byte)0x00 &&
                   bytes[2] == (byte)0x00 &&
                   bytes[3] == (byte)0x00) {
            encoding = "ISO-10646-UCS-4";
            bytesToPushback = bytesRead;
            encodingUncertain = true;
        } else if (bytes[0] == (byte)0x00 &&
                   bytes[1] == (byte)0x3C &&
                   bytes[2] == (byte)0x00 &&
                   bytes[3] == (byte)0x00) {
            encoding = "ISO-10646-UCS-4";
            bytesToPushback = bytesRead;
            encodingUncertain = true;
        } else if (bytes[0] == (byte)0x00 &&
                   bytes[1] == (byte)0x00 &&
                   bytes[2] == (byte)0x3C &&
                   bytes[3] == (byte)0x00) {
            encoding = "ISO-10646-UCS-4";
            bytesToPushback = bytesRead;
            encodingUncertain = true;
        } else if (bytes[0] == (byte)0x3C &&
                   bytes[1] == (byte)0x00 &&
                   bytes[2] == (byte)0x3F &&
                   bytes[3] == (byte)0x00) {
            encoding = "UTF-16LE";
            bytesToPushback = bytesRead;
            encodingUncertain = true;
        } else if (bytes[0] == (byte)0x00 &&
                   bytes[1] == (byte)0x3C &&
                   bytes[2] == (byte)0x00 &&
                   bytes[3] == (byte)0x3F) {
            encoding = "UTF-16BE";
            bytesToPushback = bytesRead;
            encodingUncertain = true;
        } else {
            // A supplied default counts as certain; only falling back to the VM default marks the
            // encoding uncertain.
            if (defaultEncoding != null) {
                encoding = defaultEncoding;
                encodingUncertain = false;
            }
            else {
                encoding = null;
                encodingUncertain = true;
            }
            bytesToPushback = bytesRead;
        }

        if (bytesToPushback > 0) {
            // The tail of what was read goes back. With a UTF-8 mark and four bytes read, only
            // bytes[3] is unread.
            pushbackStream.unread(bytes, bytesRead - bytesToPushback, bytesToPushback);
        }
        // A null encoding uses the platform default charset.
        if (encoding == null)
            delegate = new InputStreamReader(pushbackStream);
        else
            delegate = new InputStreamReader(pushbackStream, encoding);
    }

    public void close() throws IOException {
        // Detection runs first so the delegate exists; closing an unread reader still consumes up
        // to four bytes.
        detectEncoding();
        delegate.close();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        detectEncoding();
        return delegate.read(cbuf, off, len);
    }
}
