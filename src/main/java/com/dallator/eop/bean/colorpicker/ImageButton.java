/*
 * Draws an AWT component that shows an icon inset by a margin and acts as a hover-and-press
 * button, with a beveled border in colors from the ColorScheme. Mouse events set two flags: raised
 * turns false while the pointer is over the button, and pressed is true between press and release.
 * paint reads both flags to shift the icon one pixel and to choose the bevel direction. Hover
 * changes are mirrored to an optional chained button, and a dispatching flag stops the echo. When
 * cacheEnabled is set, paint draws the image built by CssUtils.toGrayscale and no bevel; release
 * drops the button's references and must come last.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.CssUtils;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

public class ImageButton extends Component implements MouseListener {
    /**
     * Supplies the caret, panel, text-background and gutter-foreground colors; release sets it to
     * null, after which drawBevel cannot run.
     */
    protected ColorScheme palette = null;

    protected Vector items;
    protected String text;
    protected Image icon;
    /**
     * Padding in pixels on every side of the icon; both the preferred size and the icon's draw
     * position depend on it.
     */
    protected int margin;
    protected boolean pressed = false;
    /**
     * False while the pointer is inside the button, which makes paint draw the normal bevel;
     * mouseExited sets it back to true.
     */
    protected boolean raised = true;
    /**
     * When true, paint draws disabledImage in place of the icon and never draws a bevel; nothing
     * in this class sets it.
     */
    protected boolean cacheEnabled = false;
    protected boolean available = true;

    /**
     * Color handed to CssUtils.toGrayscale; it is the palette's caret color, not the component
     * background set in the constructor.
     */
    protected Color background = null;
    protected Dimension preferredSize = null;
    Image disabledImage = null;
    Graphics bufferGraphics;

    /**
     * Optional peer that receives the same mouseEntered and mouseExited calls, so two buttons can
     * highlight together.
     */
    ImageButton chainedButton = null;
    /**
     * True only while this button is forwarding a hover event to its peer; the peer checks it, so
     * a two-way chain stops after one hop.
     */
    boolean dispatching = false;

    public ImageButton( ColorScheme palette, Image icon, String label, boolean setBackground ) {
        this.palette = palette;
        this.icon = icon;
        this.text = label;

        background= palette.getCaretColor();
        if( setBackground )
            setBackground( palette.getPanelBackground() );

        margin = 3;

        // Example: a 16x16 icon with margin 3 gives 22x22. Image.getWidth returns -1 while the
        // size is not yet known, which would give 5.
        int w = icon.getWidth( null ) + (margin*2);
        int h = icon.getHeight( null ) + (margin*2);
        preferredSize = new Dimension( w, h );

        setSize( w, h );
        enableEvents( AWTEvent.MOUSE_EVENT_MASK );
        enableEvents( AWTEvent.MOUSE_MOTION_EVENT_MASK );
        enableEvents( AWTEvent.KEY_EVENT_MASK );
        addMouseListener( this );
        addMouseMotionListener( new MouseMoveHandler(this) );
        // Builds the alternate image once up front from the icon and the caret-color background.
        disabledImage = CssUtils.toGrayscale( this, icon, background );
    }

    public ImageButton( ColorScheme palette, Image icon, String label ) {
        this( palette, icon, label, true );
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    private void clearBackground( Graphics g ) {
        Dimension size = getSize();
        g.clearRect( 0,0,size.width, size.height );
    }

    public void paint( Graphics g ) {
        super.paint( g );
        Dimension size = getSize();
        // Rebuilds the cached image if it was cleared, so the cache branches below have an image
        // to draw.
        if( cacheEnabled && disabledImage == null )
            disabledImage = CssUtils.toGrayscale( this, icon, background );

        // The pressed state draws the icon one pixel right and down, and without the cache it adds
        // an inverted bevel so the button looks pushed in.
        if( pressed  ) {
            if( cacheEnabled ) {
                g.setPaintMode();
                g.drawImage( disabledImage, margin+1, margin+1, null );
            }
            else {
                g.drawImage(icon, margin+1, margin+1, this);
                drawBevel( g, size, true );
            }
        }
        else {
            if( cacheEnabled ) {
                g.setPaintMode();
                g.drawImage( disabledImage, margin, margin, this );
            }
            else
                g.drawImage( icon, margin, margin, this );
            // When the button is hovered and not pressed, the normal bevel is drawn; with neither
            // hover nor press, no border is drawn.
            if( !raised && !cacheEnabled ) {
                drawBevel( g, size, false );
            }
        }
    }

    public Component getComponent() {
        return this;
    }

    public String getLabel() {
        return text;
    }

    /**
     * Does nothing, so the DISABLE marker sent by setAvailable is dropped unless a subclass
     * overrides this method.
     */
    public void setData( Object item ) {
    }

    public Object getData() {
        return null;
    }

    /**
     * Motion listener registered by the constructor; its mouseMoved is empty, so pointer motion
     * changes nothing.
     */
    static class MouseMoveHandler extends MouseMotionAdapter {
        private final ImageButton outer;

        MouseMoveHandler(ImageButton c) {
            outer = c;
        }

        public void mouseMoved( MouseEvent e ) {
        }
    }

    /**
     * Draws the bevel at once through getGraphics instead of waiting for a repaint, then marks the
     * button hovered. Example: with A and B chained to each other, A sets dispatching and calls
     * B.mouseEntered; B sees A.dispatching set and does not call back.
     */
    public void mouseEntered(MouseEvent me) {
        if( !isEnabled() )
            return ;

        Graphics g = getGraphics();
        Dimension size = getSize();
        drawBevel( g, size, false );
        raised = false;
        ImageButton chained = getChainedButton();
        if( chained != null ) {
            dispatching = true;
            if( !chained.dispatching )
                chained.mouseEntered( me );
            dispatching = false;
        }
    }

    /**
     * Forwards to the peer first, then sets raised and repaints, which redraws the icon without
     * the hover bevel.
     */
    public void mouseExited(MouseEvent me) {
        if( !isEnabled() )
            return ;

        ImageButton chained = getChainedButton();
        if( chained != null ) {
            // prevent endless dispatching loop
            dispatching = true;
            if( !chained.dispatching )
                chained.mouseExited( me );
            dispatching = false;
        }
        raised = true;
        repaint();
    }

    public void mouseClicked(MouseEvent me) {
    }

    /**
     * The repaint lets paint draw the shifted, inverted-bevel look.
     */
    public void mousePressed( MouseEvent me ) {
        if( !isEnabled() )
            return ;

        pressed = true;
        repaint();
    }

    /**
     * Redraws synchronously rather than through repaint: it clears the area, paints the released
     * icon, and restores the hover bevel if the pointer is still inside.
     */
    public void mouseReleased( MouseEvent me ) {
        if( !isEnabled() )
            return ;

        Dimension size = getSize();
        Graphics g = getGraphics();
        pressed = false;

        clearBackground( g );
        paint( g );
        if( !raised )
            drawBevel( g, size, false );

        Point pos = me.getPoint();
        if( new Rectangle( size.width, size.height).contains(pos) && !palette.isRepaintDue(me.getWhen()) )
            return ;
    }

    public void setChainedButton( ImageButton chained )
    {
        chainedButton= chained;
    }

    public ImageButton getChainedButton()
    {
        return chainedButton;
    }

    /**
     * Draws a one-pixel frame with the left and top edges in the text background and the right and
     * bottom edges in the gutter foreground; invertedColors swaps the two colors.
     */
    protected void drawBevel( Graphics g, Dimension size, boolean invertedColors )
    {
        if( !invertedColors ) {
            g.setColor( palette.getTextBackground() );
            g.drawLine( 0, size.height-1, 0, 0 );
            g.drawLine( 0, 0, size.width-1, 0 );

            g.setColor( palette.getGutterForeground() );
            g.drawLine( size.width-1, 1, size.width-1, size.height-1 );
            g.drawLine( size.width-1, size.height-1, 1, size.height-1 );
        } else {
            g.setColor( palette.getGutterForeground() );
            g.drawLine( 0, size.height-1, 0, 0 );
            g.drawLine( 0, 0, size.width-1, 0 );

            g.setColor( palette.getTextBackground() );
            g.drawLine( size.width-1, 1, size.width-1, size.height-1 );
            g.drawLine( size.width-1, size.height-1, 1, size.height-1 );
        }
    }

    /**
     * Only stores the flag; it does not change isEnabled, so mouse handling and painting ignore
     * it.
     */
    public void setAvailable( boolean available )
    {
       if( !cacheEnabled && !available )
            setData( "DISABLE" );

        this.available= available;
    }

    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Flushes the icon's image resources and drops references. Call it only once the button will
     * no longer be hovered or painted with a bevel, because drawBevel reads palette.
     */
    public void release()
    {
        icon.flush();
        palette = null;
        items = null;
        text = null;
        disabledImage= null;
        bufferGraphics= null;
    }
}
