package com.dallator.eop.editor.options;

import java.awt.Font;
import java.util.StringTokenizer;

    /**
     * Facade class to retrieve fonts and their attributes. Consists of `name',
     * i.e. the font name or font role, `alias' or a comma separated list
     * of aliases, `fallback' used if no `font' is given,
     * and `font' which is used to derive new fonts with other style and size.
     */
    public class FontEntry {
        
        String name;
        String displayName;
        String aliases;
        String fallback;
        Font font;
        
        /**
         * Constructs a font entry
         */
        public FontEntry(String name, String displayName, String aliases) {
            // Leaves fallback and font null; FontRegistry.createFont then builds a Font directly
            // from the entry's name.
            this(name, displayName, aliases, null, null);
        }
        
        /**
         * Constructs a font entry
         */
        public FontEntry(String name, String displayName, String aliases, String fallback, Font font) {
            this.name = name;
            this.displayName = displayName;
            this.aliases = aliases;
            this.fallback = fallback;
            this.font = font;
            
            // trim spaces from aliases and join them with ", "
            if (this.aliases != null) {
                // Normalizes the list; for example " Arial ,Helvetica" becomes "Arial, Helvetica".
                // A null list stays null. This normalized string is the key FontRegistry stores
                // aliases under, so alias lookups must use the same ", " spacing.
                StringTokenizer tok = new StringTokenizer(this.aliases, ",");
                StringBuffer aliasesStrBuf = new StringBuffer();
                while (tok.hasMoreTokens()) {
                    if (aliasesStrBuf.length() != 0) aliasesStrBuf.append(", ");
                    aliasesStrBuf.append(tok.nextToken().trim());
                }
                this.aliases = aliasesStrBuf.toString();
            }
        }
        
        /**
         * @return the name
         */
        public String getName() {
            return name;
        }
        
        /**
         * @return the display name
         */
        public String getDisplayName() {
            return displayName;
        }
        
        /**
         * @return the aliases
         */
        public String getAliases() {
            return aliases;
        }
        
        /**
         * @return the fallback
         */
        public String getFallback() {
            return fallback;
        }
        
        /**
         * @return the font
         */
        public Font getFont() {
            return font;
        }
    }
