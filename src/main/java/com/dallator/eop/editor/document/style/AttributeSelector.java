/*
 * Holds an attribute selector as a name, a match-type byte and a value, set through constructors
 * or setters. matches compares two selectors field by field, and toString prints the bracketed
 * form, choosing the operator from the type.
 */
package com.dallator.eop.editor.document.style;

public class AttributeSelector {


    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_EQUALS = 1;
    public static final byte TYPE_INCLUDES = 2;
    public static final byte TYPE_DASH_MATCH = 3;

    protected String        name;
    /**
     * Defaults to TYPE_NONE, under which toString prints only the name, even if a value is set.
     */
    protected byte          type  = TYPE_NONE;
    protected String        value;

    public AttributeSelector() {
    }

    public AttributeSelector(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * True only when the types are equal, the names are equal ignoring case, and the values are
     * equal with case; a null name or value matches only null. E.g. [HREF="a"] matches [href="a"]
     * but not [href="A"]. The selector argument must not be null.
     */
    public boolean matches(AttributeSelector selector) {
        if (type != selector.getType()) {
            return false;
        }

        if (name != null) {
            if (selector.getName() == null || !name.equalsIgnoreCase(selector.getName())) {
                return false;
            }
        }
        else {
            if (selector.getName() != null) {
                return false;
            }
        }

        if (value != null) {
            if (selector.getValue() == null || !value.equals(selector.getValue())) {
                return false;
            }
        }
        else {
            if (selector.getValue() != null) {
                return false;
            }
        }

        return true;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");

        if (name != null) {
            buffer.append(name);
        }

        // An unknown type byte prints the quoted value with no operator, e.g. type 9 with name n
        // and value x gives [n"x"].
        if (type != TYPE_NONE && value != null) {
            switch (type) {
                case TYPE_EQUALS:
                    buffer.append("=");
                    break;
                case TYPE_INCLUDES:
                    buffer.append("~=");
                    break;
                case TYPE_DASH_MATCH:
                    buffer.append("|=");
                    break;
            }

            buffer.append("\"" + value + "\"");
        }

        buffer.append("]");

        return buffer.toString();
    }
}
