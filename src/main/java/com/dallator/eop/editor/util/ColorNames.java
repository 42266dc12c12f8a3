/*
 * Converts between java.awt.Color values and text: sixteen named colors, hex forms such as #rgb or
 * #rrggbb, and CSS-style rgb(...) lists. parseColor tries an exact name lookup first, then the
 * name with only its first letter capitalized, then parseHexColor, then parseRgbColor, and returns
 * the first non-null result. parseRgbColor builds a hex string itself and hands it to
 * parseHexColor. colorName and toHexString go the other way, and localizedColorName maps a named
 * result through colorKeys to a resource string. Both tables are static, filled once in static
 * initializers, and keyed by the same sixteen names.
 */
package com.dallator.eop.editor.util;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ColorNames {

    /**
     * Name-to-Color table used both for parsing and for the reverse lookup in colorName. Keys are
     * case-sensitive, which is why parseColor retries with a recapitalized name.
     */
    protected static Hashtable colorsByName = new Hashtable();

    static {
        colorsByName.put("Black", Color.black);
        colorsByName.put("Silver", new Color(0xC0C0C0));
        colorsByName.put("Gray", Color.gray);
        colorsByName.put("White", Color.white);
        colorsByName.put("Maroon", new Color(0x800000));
        colorsByName.put("Red", Color.red);
        colorsByName.put("Purple", new Color(0x800080));
        colorsByName.put("Fuchsia", Color.magenta);
        colorsByName.put("Green", new Color(0x008000));
        colorsByName.put("Lime", new Color(0x00FF00));
        colorsByName.put("Olive", new Color(0x808000));
        colorsByName.put("Yellow", Color.yellow);
        colorsByName.put("Navy", new Color(0x000080));
        colorsByName.put("Blue", Color.blue);
        colorsByName.put("Teal", new Color(0x008080));
        colorsByName.put("Aqua", Color.cyan);
    }

    /**
     * Maps each name in colorsByName to a resource key for localizedColorName; a name missing here
     * is returned unlocalized.
     */
    static Hashtable colorKeys = new Hashtable();

    static {
        colorKeys.put("Black", "COLOR_BLACK");
        colorKeys.put("Silver", "COLOR_SILVER");
        colorKeys.put("Gray", "COLOR_GRAY");
        colorKeys.put("White", "COLOR_WHITE");
        colorKeys.put("Maroon", "COLOR_MAROON");
        colorKeys.put("Red", "COLOR_RED");
        colorKeys.put("Purple", "COLOR_PURPLE");
        colorKeys.put("Fuchsia", "COLOR_FUCHSIA");
        colorKeys.put("Green", "COLOR_GREEN");
        colorKeys.put("Lime", "COLOR_LIME");
        colorKeys.put("Olive", "COLOR_OLIVE");
        colorKeys.put("Yellow", "COLOR_YELLOW");
        colorKeys.put("Navy", "COLOR_NAVY");
        colorKeys.put("Blue", "COLOR_BLUE");
        colorKeys.put("Teal", "COLOR_TEAL");
        colorKeys.put("Aqua", "COLOR_AQUA");
    }

    /**
     * Empty input yields null at once, and a string that matches no name, hex or rgb form also
     * yields null. Example: "RED" misses the exact lookup, becomes "Red" on the retry and returns
     * Color.red.
     */
    public static Color parseColor(String colorStr) {
        if (colorStr != null && colorStr.length() == 0) {
            return null;
        }
        // this excludes leading and following spaces!!!
        Color c = (Color) colorsByName.get(colorStr);

        if (c == null) {
            // retry with only the first letter capitalized
            String s1 = new String(colorStr.substring(0, 1).toUpperCase());
            s1 += colorStr.toLowerCase().substring(1);
            c = (Color) colorsByName.get(s1);
        }

        if (c == null) {
            c = parseHexColor(colorStr);
        }

        if (c == null) {
            c = parseRgbColor(colorStr);
        }
        return c;
    }

    /**
     * Normalizes the input to a '#' plus six hex digits before Color.decode. A string that
     * Color.decode rejects gives null instead of an exception. Example: "abc" becomes "#abc", then
     * "#aabbcc".
     */
    public static Color parseHexColor(String colorStr) {
        Color c = null;

        try {
            String colorStrWithSign = colorStr;
            if ('#' != colorStr.charAt(0))
                colorStrWithSign = "#" + colorStr;

            // Four characters including '#' is the three-digit short form, so each digit is
            // doubled.
            if (4 == colorStrWithSign.length())
                colorStrWithSign = "#" + colorStrWithSign.charAt(1) + colorStrWithSign.charAt(1)
                        + colorStrWithSign.charAt(2) + colorStrWithSign.charAt(2)
                        + colorStrWithSign.charAt(3) + colorStrWithSign.charAt(3);

            // count is how many characters the string falls short of seven ('#' plus six digits);
            // a negative count means it is too long.
            int count = 7 - colorStrWithSign.length();

            // Short strings are padded on the right: "#12345" gets one zero and becomes "#123450".
            if (0 != count && 0 < count) {
                // have to add zeros
                for (int i = 0; i < count; i++)
                    colorStrWithSign += "0";

            } else {
                if (0 > count) {
                    // Too-long strings keep only their last six characters: "#1234567890" (count
                    // -4) becomes "#567890".
                    colorStrWithSign = "#" + colorStrWithSign.substring(count * -1 + 1);
                }
            }

            c = Color.decode(colorStrWithSign);
        } catch (NumberFormatException e) {
            c = null;
        }

        return c;
    }

    /**
     * Accepts only strings starting with "rgb". The text between the first '(' and the first ')'
     * is split on commas, and each part is clamped to 0..255 and appended as two hex digits.
     * Example: "rgb(255, 0, 10)" gives "ff000a", which parseHexColor decodes. A part that is
     * neither a percentage nor an integer makes the whole call return null.
     */
    public static Color parseRgbColor(String colorStr) {
        Color c = null;
        Integer start = null;
        Integer end = null;
        String colorValueStr = "";
        int colorInt;
        if (colorStr.startsWith("rgb")) {
            start = (new Integer(colorStr.indexOf("(") + 1));
            end = (new Integer(colorStr.indexOf(")")));
            if (start != null && end != null) {
                StringTokenizer colors = new StringTokenizer(colorStr.substring(start.intValue(), end.intValue()), ",");
                while (colors.hasMoreTokens()) {
                    String colorItem = colors.nextToken().trim();
                    if (colorItem.endsWith("%")) {
                        // Parts ending in '%' are converted by CssUtils.parseLength, with 255 as
                        // the reference value.
                        colorInt = CssUtils.parseLength(colorItem, 255);
                    } else {
                        try {
                            colorInt = new Integer(colorItem.trim()).intValue();
                        } catch (Exception e) {
                            return c;
                        }
                    }

                    //break into hex and append to temp string
                    if (colorInt < 0) {
                        colorInt = 0;
                    }
                    if (colorInt > 255) {
                        colorInt = 255;
                    }
                    String hexColorStr = Integer.toHexString(colorInt);
                    // Values below 16 give a single hex digit, so a zero is prefixed to keep two
                    // digits per component.
                    if (hexColorStr.length() < 2) {
                        hexColorStr = "0" + hexColorStr;
                    }
                    colorValueStr = colorValueStr.concat(hexColorStr);
                }
                // Fewer than three parts are padded by parseHexColor: "rgb(255,0)" gives "ff00",
                // which is read as "#ff0000".
                c = parseHexColor(colorValueStr);
            }
        }
        return c;
    }

    /**
     * Returns the table name whose Color equals the argument, or the hex form when none does.
     * Color.equals compares alpha too, so a translucent color never gets a name. Hashtable
     * enumeration order is unspecified, but the sixteen entries hold distinct colors, so at most
     * one can match.
     */
    public static String colorName(Color color) {
        String name = null;
        Object key = null;
        Enumeration en = colorsByName.keys();

        while (en.hasMoreElements()) {
            key = en.nextElement();
            Color value = (Color) colorsByName.get(key);
            if (color.equals(value)) {
                name = (String) key;
                break;
            }
        }

        if (name == null) {
            name = toHexString(color);
        }

        return name;
    }

    /**
     * A named color is looked up through LangBase.getString using its colorKeys entry; a hex name
     * passes through unchanged.
     */
    public static String localizedColorName(Color color, LangBase resources) {
        String name = colorName(color);
        if (colorKeys.containsKey(name)) {
            String key = (String) colorKeys.get(name);
            return resources.getString(key);
        }
        return name;
    }

    public static String toHexString(Color color) {
        // getRGB packs alpha into the top byte, so dropping the first two hex digits leaves
        // #rrggbb. Example: an opaque Color(0x123456) gives "ff123456" and then "#123456".
        return new String("#" + Integer.toHexString(color.getRGB()).substring(2));
    }
}
