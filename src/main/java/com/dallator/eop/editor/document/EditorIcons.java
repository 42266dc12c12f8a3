/*
 * Loads the editor's fixed images and two custom cursors once, in the constructor, from resources
 * or the code base, and hands them out through getters. Media icons are kept in a map keyed by
 * MIME type strings. A small picture drawn in code serves as the buffer and also as the hover and
 * missing image. The getters at the end are further names that return the same objects as the
 * getters above them.
 */
package com.dallator.eop.editor.document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.dallator.eop.editor.util.ResourceImages;

 /**
 * Represents a collection of Icons for the editor display.
 */
public class EditorIcons  {

    private Image buffer = null;
    private Image entityIcon = null;
    private Image piIcon = null;
    private Image cdataIcon = null;
    private Image commentIcon = null;
    private Image pluginIcon = null;
    
    private Cursor leftArrowCursor = null;
    private Cursor topArrowCursor = null;
    
    /**
     * A raw map from MIME type string to Image. It is filled only in the constructor and returned
     * as is by getMediaIcons, so changes a caller makes there are seen by getMediaIcon.
     */
    private Map mediaIcons = new HashMap();
    
    public EditorIcons(Component host, URL codeBase) {
        // The buffer is drawn first. The host must be able to create an image; under AWT,
        // createImage returns null for a component that is not displayable, and then getGraphics
        // fails.
        createBuffer(host);
        entityIcon = ResourceImages.loadImageFromResourceOrUrl(host, "icons/eb.gif", codeBase);
        piIcon = ResourceImages.loadImageFromResourceOrUrl(host, "icons/pi.gif", codeBase);
        cdataIcon = ResourceImages.loadImageFromResourceOrUrl(host, "icons/cdata.gif", codeBase);
        commentIcon = ResourceImages.loadImageFromResourceOrUrl(host, "icons/comment.gif", codeBase);
        pluginIcon = ResourceImages.loadImageFromResourceOrUrl(host, "icons/plugin.gif", codeBase);
        // Both cursors put their hotspot at the centre of the platform's best cursor size; see
        // loadCursor.
        leftArrowCursor = loadCursor("icons/arrowleft.gif", host, codeBase, "leftArrow");
        topArrowCursor = loadCursor("icons/arrowdown.gif", host, codeBase, "topArrow");
        Image img = ResourceImages.loadImageFromResourceOrUrl(host, "icons/flash.gif", codeBase);
        // Keys are exact MIME type strings, so a type written differently, for example with
        // parameters or in other case, finds no icon.
        mediaIcons.put("application/x-shockwave-flash", img);
        img = ResourceImages.loadImageFromResourceOrUrl(host, "icons/quicktime.gif", codeBase);
        mediaIcons.put("video/quicktime", img);
        img = ResourceImages.loadImageFromResourceOrUrl(host, "icons/wm.gif", codeBase);
        mediaIcons.put("application/x-mplayer2", img);
        img = ResourceImages.loadImageFromResourceOrUrl(host, "icons/wav.gif", codeBase);
        mediaIcons.put("audio/wav", img);
        img = ResourceImages.loadImageFromResourceOrUrl(host, "icons/mp3.gif", codeBase);
        mediaIcons.put("audio/mpeg3", img);
        img = ResourceImages.loadImageFromResourceOrUrl(host, "icons/avi.gif", codeBase);
        mediaIcons.put("video/avi", img);
		img = ResourceImages.loadImageFromResourceOrUrl(host, "icons/real.gif", codeBase);
		mediaIcons.put("application/vnd.rn-realmedia", img);
    }
        
    Cursor loadCursor(String imgName, Component host, URL codeBase, String name) {
        Image img = ResourceImages.loadImageFromResourceOrUrl(host, imgName, codeBase);
        // getBestCursorSize returns the nearest size the platform supports, and the hotspot is
        // placed at its centre. Example: if the best size is 32x32, the hotspot is (16, 16).
        Dimension cursSize = Toolkit.getDefaultToolkit().getBestCursorSize(img.getWidth(null),
                                                                           img.getHeight(null));
        Point pl = new Point(((int)cursSize.getWidth())/2, ((int)cursSize.getHeight())/2);
        return Toolkit.getDefaultToolkit().createCustomCursor(img, pl, name);
    }
    
    public Image getBuffer() {
        return this.buffer;
    }

    public Image getEntityIcon() {
        return this.entityIcon;
    }

    public Image getCdataIcon() {
        return this.cdataIcon;
    }

    public Image getPiIcon() {
        return this.piIcon;
    }

    public Image getCommentIcon() {
        return this.commentIcon;
    }

    public Image getPluginIcon() {
        return this.pluginIcon;
    }

    // draws a small 16x16 placeholder picture into the buffer
    public void createBuffer(Component host) {
        Dimension d = new Dimension(16, 16);
        this.buffer = host.createImage(d.width, d.height);
        Graphics g = this.buffer.getGraphics();
        g.setColor(Color.white);
        // fillRect covers pixels 0 to 14, and drawRect draws the border on pixels 0 and 15.
        // Together they cover the whole 16x16 image with a black frame.
        g.fillRect(0,0, d.width-1,d.height-1);
        g.setColor(Color.black);
        g.drawRect(0,0, d.width-1, d.height-1);
        g.setColor(Color.blue);

        int ft_wd = 6;
        int ft_mt = 7;
        int ft_sb = 2;

        // Centres a blue rectangle 6 wide and 7 tall. x = (16-6)/2 = 5 and y = 16-2-7-1 = 6, so it
        // spans x 5 to 10 and y 6 to 12.
        int ft_xl = (d.width-ft_wd)/2;
        int ft_yl = (d.height-ft_sb-ft_mt-1);
        g.fillRect(ft_xl, ft_yl, ft_wd, ft_mt);

        int at_yt = 1;

        // With width 6 this gives (3 - 1) * 2 = 4, an even diameter.
        int at_dia = (ft_wd/2 - ((ft_wd%2==0) ? 1: 0))*2;

        // The oval's box starts at x 5+3 = 8 and y 6-1-3 = 2. A 4x4 dot therefore fills x 8 to 11
        // and y 2 to 5, just above the rectangle and over its right half.
        g.fillOval(ft_xl+ft_wd/2, ft_yl-at_yt-ft_wd/2, at_dia, at_dia);
    }    

    public Cursor getLeftArrowCursor() {
        return this.leftArrowCursor;
    }

    public Cursor getTopArrowCursor() {
        return this.topArrowCursor;
    }
    
    public Image getMediaIcon(String mimeType) {
        // A null type returns null without touching the map, and a type with no entry also gives
        // null.
        if (mimeType==null) {
            return null;
        }
        return (Image)mediaIcons.get(mimeType);
    }
    
    public Map getMediaIcons() {
        return mediaIcons;
    }

    // the names the characters use for the icons above

    /** The picture of an image char whose image is not there (yet). */
    public Image getHoverImage() {
        return getBuffer();
    }

    /**
     * Returns the same buffer object as getHoverImage, so the two cannot be told apart by
     * identity.
     */
    public Image getMissingImage() {
        return getBuffer();
    }

    /** The icon of a plugin object of the given MIME type. */
    public Image getImageForType(String mimeType) {
        return getMediaIcon(mimeType);
    }

    public Image getDefaultImage() {
        // The default image is the plugin icon, not the drawn buffer.
        return getPluginIcon();
    }

    /** Icons of markup nodes by MarkupNode type: 1 CDATA, 3 processing instruction, others as a comment. */
    public Image getTypeOneIcon() {
        return getCdataIcon();
    }

    public Image getTypeThreeIcon() {
        return getPiIcon();
    }

    public Image getDefaultIcon() {
        return getCommentIcon();
    }
    
}
