package com.dallator.eop.bean.action;

import com.dallator.eop.bean.input.BeanInputHandler;
import com.dallator.eop.editor.InputHandler;
import com.dallator.eop.editor.util.LangBase;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * The MenuBuilder class offers an interface to build the context menu from 
 * an XML context menu definition.
 */
public class MenuBuilder {
    
    private InputHandler menuListener;
    /**
     * Builds a MenuNode tree from SAX callbacks. A "contextmenu" start must come first, because it
     * creates the root that the other elements attach to.
     */
    private String localeId;
    private MenuNode currentMenu;
    private LangBase langBase;

    /**
     * Creates an instance of the MenuBuilder class.
     */
    public MenuBuilder(LangBase langBase, InputHandler menuListener) {
        super();
        this.menuListener = menuListener;
        this.langBase=langBase;
    }
    /**
     * This method builds a menu node instance depending on the kind of the 
     * encountered menu element.
     * 
     * @param uri       the namespace uri of the tag
     * @param localName the local name of the tag
     * @param qName     the qualified name of the tag
     * @param attribs   the attributes of the tag
     */
    public void startMenuElement(String uri, String localName, String qName, Attributes attribs) {
        MenuNode node = null;
        if (qName.equals("menu")) {
            // A menu has no action id, so its node is label-only. It becomes the current node
            // until its end tag.
            node = new MenuNode(this, null, localize(attribs.getValue("localeid")));
            currentMenu.addChild(node);
            currentMenu = node;
        } else if (qName.equals("menuitem")) {
            menuListener.findAction(attribs.getValue("actionid"));
            // The label comes from the "localeid" attribute if present, otherwise from the action
            // id, and is localized when the lang base knows it.
            node = new MenuNode(this, attribs.getValue("actionid"), 
                      localize(resolveLocaleId(attribs, attribs.getValue("actionid"))));
            currentMenu.addChild(node);
        } else if (qName.equals("separator")) {
            // Both ids are null, which makes the node a separator. A separator rejects children.
            node = new MenuNode(this, null, null);
            currentMenu.addChild(node);
        } else if (qName.equals("contextmenu")) {
            currentMenu = new MenuNode(this);
        }
    }
    /**
     * This method sets the current menu node to the parent of the current 
     * node or passes the built menu to the InputHandler instance.
     * 
     * @param uri       the namespace uri of the tag
     * @param localName the local name of the tag
     * @param qName     the qualified name of the tag
     */
    public void endMenuElement(String uri, String localName, String qName) {
        if (qName.equals("menu")) {
            // Pops back to the enclosing menu, so start and end tags must be balanced.
            currentMenu = currentMenu.getParent();
        } else if (qName.equals("contextmenu")) {
            currentMenu.getParent();
            ((BeanInputHandler)menuListener).setContextMenu(currentMenu);
        }       
    }
    /**
     * Tries to get the localized text for a localeId from the lang base. Obviously,
     * it just returns 'key' if the key was nonsense.
     * 
     * @param  key the localeId to resolve
     * @return the resolved text or 'key'
     */
    String localize(String key) {
        if (langBase.contains(key)) {
            return langBase.getString(key);
        } else {
            return key;
        }
    }
    /**
     * Prints the menu on the console.
     * Nor really useful.
     * 
     * @param node the (root) menu node
     */
    void dumpMenu(MenuNode node) {
        // Prints every node depth-first, each with the same "ROOT" prefix.
        System.out.println("ROOT localeID :" + node.localeId + " actionID:" + node.actionId);
        if (node.hasChildren()) {
            for (int i = 0; i < node.size(); i++) {
                dumpMenu((MenuNode)node.get(i));
            }
        }
    }
    /**
     * Tries to find the localeid from the attribute 'localeid', or falls back
     * to the action id.
     *  
     * @param  attribs the XML attributes
     * @param  actionid the actionId of a 'menuItem' tag 
     * @return the localeId if the attribute is set, the actionId otherwise
     */
    private String resolveLocaleId(Attributes attribs, String actionid) {
        if (attribs.getValue("localeid") != null) {
            return attribs.getValue("localeid");
        } else {
            return actionid;
        }
    }
    
    /* ***************************************************************************/
    public static class MenuNode extends ArrayList {
        private String actionId;
        private String localeId;
        private boolean separator;
        private boolean labelOnly;
        private MenuNode parent;
        private boolean root;
        private final MenuBuilder owner;
        
        public MenuNode(MenuBuilder owner){
            super();
            this.owner = owner;
            separator = false;
            labelOnly = false;
            root = false;
            root = true;
        }
        
        public MenuNode(MenuBuilder owner, String actionId, String localeId) {
            super();
            this.owner = owner;
            
            separator = false;
            labelOnly = false;
            root = false;
            
            if (actionId == null && localeId != null) labelOnly = true;
            if (actionId == null && localeId == null) separator = true;
            
            this.actionId = actionId;
            this.localeId = localeId;
            
        }
        public boolean isLabelOnly() {
            return labelOnly;
        }
        public boolean isRoot() {
            return root;
        }
        void setParent(MenuNode owner) {
            this.parent = owner;
        }
        public MenuNode getParent() {
            return parent;
        }
        public boolean isSeparator() {
            return separator;
        }
        public String getActionId() {
            return actionId;
        }
        public String getLocaleId() {
            return localeId;
        }
        public void addChild(MenuNode childNode) {
            // Separators never hold children.
            if (separator) throw new RuntimeException();
            this.add(childNode);
            childNode.setParent(this);
        }
        /**
         * Must not be called on the root, whose parent is null. The search compares by identity,
         * because ArrayList.equals would match an earlier sibling with equal contents. The last
         * child gets null.
         */
        public MenuNode getNextSibling() {
            int i = 0;
            while (i < parent.size() && parent.get(i) != this) i++;
            try {
                return (MenuNode)parent.get(i + 1);
            } catch (Exception e) {
                return null;
            }
        }
        public MenuNode getFirstSibling() {
            int i = parent.indexOf(this);
            try {
                return (MenuNode)parent.get(i - i);
            } catch (Exception e) {
                return null;
            }
        }
        public boolean hasChildren() {
            return this.size() != 0;
        }
    }
}
