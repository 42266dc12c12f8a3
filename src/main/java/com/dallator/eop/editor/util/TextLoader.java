/*
 * Loads text from a URL or, when the name does not parse as a URL, from a local file. For URLs the
 * body is read through an EncodingSniffReader. When that reader reports its encoding as uncertain,
 * detectCharset looks in the text for an XML declaration or an HTML meta charset. The text is then
 * turned back into bytes and decoded again with the requested, declared or UTF-8 encoding. The two
 * short loadText overloads pass null for the arguments they lack.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class TextLoader {
    public static String loadText(EditorSettings editor, String name) throws Exception {
        return loadText(editor, name, null, null);
    }

    public static String loadText(EditorSettings editor, String name, String encoding) throws Exception {
        return loadText(editor, name, encoding, null);
    }

    /**
     * A null name yields an empty string. A read failure with an encoding given is retried once
     * without that encoding; other failures reach the caller.
     */
    public static String loadText(EditorSettings editor, String name, String encoding,
                                  String platform) throws Exception {
        int c = 0;
        StringBuffer sb = new StringBuffer();
        if (name == null)
            return new String(sb);

        Exception exception = null;
        URLConnection con = null;
        URL url = null;
        try {
            // Backslashes become slashes before parsing, and readFile also receives this converted
            // name when it is not a URL.
            name = name.replace('\\', '/');
            url = new URL(name);
        } catch (MalformedURLException mux) {
            return readFile(name);
        }
        try {
            con = url.openConnection();
            // The editor's platform name, when present, is sent as the Cookie request header.
            String cookie = editor != null ? editor.getPlatformName() : null;
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            Reader reader;
            // If the platform does not support the requested encoding, the error is printed and
            // the reader falls back to sniffing with no requested encoding.
            if (encoding != null && 0 != encoding.length())
                try {
                    reader = new EncodingSniffReader(con.getInputStream(), encoding);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    reader = new EncodingSniffReader(con.getInputStream(), null);
                }
            else
                reader = new EncodingSniffReader(con.getInputStream(), null);
            boolean successful = true;
            String readEncoding = null;
            char[] buffer = new char[1024];
            try {
                // Chunks of up to 1024 chars are appended until the end of the stream.
                while ((c = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, c);
                }

            } catch (Exception e) {
                // With a requested encoding, a read error restarts the whole load without it.
                if (encoding != null) {
                    reader.close();
                    return loadText(editor, name);
                }
                throw e;
            } finally {
                if (reader != null) {
                    // The encoding the reader actually used is kept so the text can be turned back
                    // into the same bytes below.
                    readEncoding = ((EncodingSniffReader) reader).getEncoding();
                    reader.close();
                }

            }

            if (sb == null || sb.length() == 0)
                ;
            else {
                String detected = null;

                // Detection runs only on non-empty text and only when the reader marks its
                // encoding as uncertain.
                if (((EncodingSniffReader) reader).encodingUncertain) {
                    detected = detectCharset(sb.toString());
                }

                // Re-encoding with readEncoding recovers the original bytes. They are decoded
                // again with the caller's encoding if one was given, otherwise with the detected
                // one. Example: text sniffed with another charset that declares UTF-8 in its XML
                // header is decoded again as UTF-8.
                if (detected != null && !detected.equalsIgnoreCase(((EncodingSniffReader) reader).getEncoding())) {
                    byte[] bytes = sb.toString().getBytes(readEncoding);

                    if (encoding == null || encoding.equalsIgnoreCase("")) {
                        sb = new StringBuffer(new String(bytes, detected));
                    } else {
                        sb = new StringBuffer(new String(bytes, encoding));
                    }

                } else if (detected == null && ((EncodingSniffReader) reader).encodingUncertain) {
                    // When nothing is detected, the bytes come from the platform default charset
                    // and are decoded with the caller's encoding or UTF-8.
                    byte[] bytes = sb.toString().getBytes();
                    if (encoding == null || encoding.equalsIgnoreCase(""))
                        sb = new StringBuffer(new String(bytes, "UTF-8"));
                    else
                        sb = new StringBuffer(new String(bytes, encoding));
                }

            }

            if (!successful) {
                readFile(name);
            }
        } catch (Exception e) {
            // Any failure is held here and rethrown from the finally block, so it reaches the
            // caller unchanged.
            exception = e;
        } finally {
            if (exception != null) {
                throw exception;
            }
        }
        return new String(sb);
    }

    /**
     * Reads a whole file with FileReader in a single read call, into a buffer sized from the
     * file's length in bytes. An empty file gives an empty string. Errors are printed and
     * rethrown.
     */
    static String readFile(String filename) throws Exception {
        FileReader fReader = null;
        File file = null;
        int count = 0;
        file = new File(filename);
        char[] cbuf = new char[(int) file.length()];

        StringBuffer sb = new StringBuffer();
        try {
            try {
                fReader = new FileReader(file);
                count = fReader.read(cbuf);
                sb.append(cbuf, 0, count);
                fReader.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                throw e1;
            }
        } finally {
        }
        return new String(sb);
    }

    /**
     * Returns the encoding named in the text, or null. It first checks the first <? ... ?> block
     * for an encoding value in single or double quotes; if the opening and closing quotes differ,
     * the result is null. Example: <?xml version="1.0" encoding="UTF-8"?> yields "UTF-8". Failing
     * that, for text containing <html it finds the first "charset" at or after the first <meta and
     * collects what follows '=' up to a double quote.
     */
    static String detectCharset(String data) {
        int start = 0;
        int end = 0;
        int idx = 0;
        int idx2 = 0;
        boolean enc = false;
        char c = ' ';
        StringBuffer sb = new StringBuffer();

        if ((start = data.indexOf("<?")) != -1) {

            end = data.indexOf("?>", start);

            if (end != -1 && (idx = data.substring(start, end).indexOf("encoding")) != -1) {
                // 8 is the length of "encoding". The '=' before the value is ignored because
                // collecting starts only after an opening quote.
                for (int i = start + idx + 8; i < end; i++) {
                    if (data.charAt(i) == '\'') {
                        if (c == ' ') {
                            c = data.charAt(i);
                            enc = true;
                        } else if (c != data.charAt(i) && enc) {
                            //SYNTAX ERROR
                            return null;
                        } else if (c == data.charAt(i) && enc)
                            break;
                    } else if (data.charAt(i) == '"') {
                        if (c == ' ') {
                            c = data.charAt(i);
                            enc = true;
                        } else if (c != data.charAt(i) && enc) {
                            //SYNTAX ERROR
                            return null;
                        } else if (c == data.charAt(i) && enc)
                            break;
                    } else if (enc) {
                        sb.append(data.charAt(i));
                    }
                }
            }

        }

        // A non-empty declared value wins, and the meta check is skipped.
        if (sb != null && sb.length() != 0) {
            return new String(sb).trim();
        }

        //Option 2, Check the META tag for charset encoding
        sb = new StringBuffer();
        enc = false;
        idx2 = 0;
        if (data.indexOf("<html") != -1) {

            if ((start = data.indexOf("<meta")) != -1) {
                //search for end "/>"
                if ((end = data.lastIndexOf("/>")) > -1) {
                    String metaTag = data.substring(start, end);
                    if ((idx = data.indexOf("charset", start)) != -1) {
                        // 7 is the length of "charset". Example: content="text/html;
                        // charset=ISO-8859-1" /> collects ISO-8859-1 up to the closing double
                        // quote.
                        for (int i = idx + 7; i < end; i++) {
                            if (data.charAt(i) == '=') {
                                enc = true;
                            } else if (data.charAt(i) == '\"') {
                                break;
                            } else if (enc) {
                                sb.append(data.charAt(i));
                            }
                        }
                    }

                } else {
                    return null;
                }
            }

        }

        if (sb != null && sb.length() != 0) {
            return new String(sb).trim();
        }

        return null;
    }


}
