package com.dallator.eop.editor.options;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

    /**
     * The FontRegistry class maps registered font names and aliases to
     * font entries and creates fonts from them.
     * CSS font family names like "Sans-Serif, Arial, Helvetica" are tokenized
     * and the first available is returned.
     */
    public class FontRegistry {
        
        /**
         * Registering the same name again replaces the map entry, but orderedNames gets a second
         * copy of the name.
         */
        Hashtable fontsByName = new Hashtable();
        Hashtable fontsByAlias;
        
        public static int FIND_BY_NAME = 0;
        public static int FIND_BY_ALIAS = 1;
        
        Vector availableFamilies;
        
        public FontRegistry() {
            fontsByAlias = new Hashtable();
            
            // preempt available font names
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // The installed families are read once at construction; fonts installed later are not
            // seen by createFont.
            String[] allFontFamily = ge.getAvailableFontFamilyNames();
            availableFamilies = new Vector();
            for (int i = 0; i < allFontFamily.length; i++) {
                availableFamilies.addElement(allFontFamily[i]);
            }
        }
        
        Vector orderedNames = new Vector();
        
        public void register(FontEntry fontEntry) {
            fontsByName.put(fontEntry.getName(), fontEntry);
            orderedNames.addElement(fontEntry.getName());
            String aliases = fontEntry.getAliases();
            if (aliases != null && !aliases.equals("")) {
                // The key is the whole normalized alias list, not each alias, so FIND_BY_ALIAS and
                // nameForAlias match "Arial, Helvetica" but not "Arial" alone.
                fontsByAlias.put(aliases, fontEntry);
            }
        }
        
        /**
         * @return the entry registered under the key for the given mode,
         * <code>null</code> otherwise
         */
        public FontEntry find(String key, int mode) {
            FontEntry fontEntry = null;
            // A null key gives null, and so does any mode other than the two FIND constants.
            if (key == null) return null;
            
            if (mode == FIND_BY_NAME) {
                fontEntry = (FontEntry) fontsByName.get(key);
            } else if (mode == FIND_BY_ALIAS) {
                fontEntry = (FontEntry) fontsByAlias.get(key);
            }
            return fontEntry;
        }
        
        /**
         * Gets the font name for the specified alias name. Otherwise,
         * the unchanged name.
         */
        public String nameForAlias(String displayName) {
            String name = displayName;
            FontEntry fontEntry = null;
            if ((fontEntry = (FontEntry) fontsByAlias.get(displayName)) != null) {
                name = fontEntry.getName();
            }
            return name;
        }
        
        /**
         * Gets all font name aliases for the specified font name. Otherwise,
         * the unchanged name.
         */
        public String aliasesFor(String name) {
            // Gives null for an entry registered with null aliases; getFontFamily falls back to
            // the name in that case and for an empty list.
            String aliases = name;
            FontEntry fontEntry = null;
            if ((fontEntry = (FontEntry) fontsByName.get(name)) != null) {
                aliases = fontEntry.getAliases();
            }
            return aliases;
        }
        
        public Enumeration getOrderedNames() {
            return orderedNames.elements();
        }
        
        // names used by the settings, the config parser and the dialogs
        public void addFont(FontEntry fontEntry) {
            register(fontEntry);
        }
        
        public Enumeration getFontNames() {
            return getOrderedNames();
        }
        
        public Enumeration getFontFamilies() {
            return getOrderedNames();
        }
        
        public Font getFont(String fontFamiliyCSS, int style, int size) {
            return createFont(fontFamiliyCSS, style, size);
        }
        
        /**
         * Gets the CSS font-family value (the exported aliases) for a registered font name.
         */
        public String getFontFamily(String name) {
            String aliases = aliasesFor(name);
            return (aliases == null || aliases.length() == 0) ? name : aliases;
        }
        
        public boolean isEmpty() {
            return fontsByName.isEmpty();
        }
        
        /**
         * Creates a font for a font family name.
         * CSS name lists like "Sans-Serif, Arial, Helvetica" are supported, i.e. names separated by comma.
         * The first registered or available one is chosen; if none is found, the last name is used.
         * @param fontFamiliyCSS A font family name or a comma-separated list thereof.
         */
        public Font createFont(String fontFamiliyCSS, int style, int size) {
            FontEntry fontEntry;
            Font font = null;
            String name = fontFamiliyCSS;
            // Families are tried left to right, and registered names are checked before installed
            // families, so a registration shadows an installed family of the same name. Matching
            // is case-sensitive except for the two generic names. Example: "Foo, Sans-Serif" with
            // Foo unknown skips Foo and uses "SansSerif". A null argument makes StringTokenizer
            // throw NullPointerException.
            StringTokenizer tok = new StringTokenizer(name, ",");
            while (tok.hasMoreTokens()) { // tries the families in order
                name = tok.nextToken().trim();
                if ((fontEntry = find(name, FIND_BY_NAME)) != null) {
                    // The int size widens to float, so the deriveFont overload taking both style
                    // and size is used.
                    if ((font = fontEntry.getFont()) != null) {
                        font = font.deriveFont(style, size);
                    } else if (fontEntry.getFallback() != null) {
                        font = new Font(fontEntry.getFallback(), style, size);
                    }
                    // A registered entry ends the search even without a font or fallback; font
                    // then stays null and the entry name is used below.
                    break;
                } else {
                    if (availableFamilies.contains(name.trim())) {
                        font = new Font(name, style, size);
                        break;
                    } else {
                        if (name.equalsIgnoreCase("Sans-Serif")) {
                            // map to Java AWT name
                            name = "SansSerif"; 
                            font = new Font(name, style, size);
                            break;
                        }
                        if (name.equalsIgnoreCase("Monospace")) {
                            // map to Java AWT name
                            name = "Monospaced"; 
                            font = new Font(name, style, size);
                            break;
                        }
                    }
                }
            }
            
            // When nothing matched, the last name tried is used as is; AWT substitutes its default
            // family for names it does not know.
            if (font == null) {
                font = new Font(name, style, size);
            }
            
            return font;
        }
        
    }
