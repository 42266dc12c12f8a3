/*
 * Animates a gradient pulse that slides back and forth inside a small bar and paints it at the
 * right end of the target's tab area, and shows a framed label in that spot while idle.
 * modifiersChanged is the control path: its bit flags pick the input or output label, or call
 * activate and deactivate, which update activeCount and the start and stop times under the object
 * lock. activate starts a thread on run. While isActive holds, run calls renderFrame to draw the
 * next frame into an offscreen buffer and paintIndicator to copy it onto the target, once every
 * delay milliseconds. When the loop ends, run resets the scroll state and repaints the target so
 * paintIndicator falls back to the label; release moves endTime into the past so a running loop
 * ends.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.dialog.HostComponent;
import com.dallator.eop.editor.EditorSwitchListener;
import com.dallator.eop.editor.ModifierListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.UIManager;

/**
 * Classe per la gestione dell'indicatore stereofonico in input o in output.
 */
public class StereoIndicator
    implements Runnable, ModifierListener, EditorSwitchListener
{
    /* Default buffer image width */
    public static final int DEFAULT_WIDTH        = 50;
    /* Default buffer image height */
    public static final int DEFAULT_HEIGHT       = 10;
    /* Default delay */
    public static final int DEFAULT_DELAY        = 40;
    /* In input mode */
    public static final int MODE_INPUT           = 1;
    /* In output mode */
    public static final int MODE_OUTPUT          = MODE_INPUT;
    /* Disabled mode */
    public static final int MODE_NONE            = 0;
    /* Border margin */
    public static final int MARGIN               = 5;
    /**
     * Matches the sum of the step weights in renderFrame, which passes the same value to
     * computeSteps as a literal 9.
     */
    public static final int STEP_DIVISOR         = 9;

    /* Internal position in scrolling */
    private int    scrollPos = 0;
    /* Pulsation size, in pixel */
    private int    pulseWidth;
    /* Animation refresh delay */
    private int    delay;
    /* Inset */
    private int    inset;
    /* YOffset */
    private int yOffset = 0;

    /* Selected mode: 1 for input, 2 for output */
    private int mode = MODE_INPUT;

    /* Stereo indicator dimension */
    private Dimension indicatorSize;
    /* Bar dimension */
    private Dimension barSize;

    /* Indicator state in rendering */
    private boolean running   = false;
    /* Play/reverse status flag */
    private boolean reversing = false;

    /* Internal thread object */
    private Thread thread = null;

    /* Pulse colors */
    private Color colorDark  = new Color(0x33, 0x33, 0xff);
    /**
     * Together with colorDark these form the pulse gradient; renderFrame also uses brighter
     * variants for the pulse ends and its center band.
     */
    private Color colorMid   = new Color(0x33, 0x66, 0xff);
    private Color colorLight = new Color(0x99, 0x99, 0xff);
    /**
     * Refreshed from UIManager's Button.background on each paintIndicator call; it stays null
     * until the first such call.
     */
    private Color bgColor;

    /* Buffer image used for scrolling */
    private Image    buffer = null;

    /**
     * Copy of the name given to the constructor, returned by getIndicatorName.
     */
    private String   name  = null;
    /* Input/output label  */
    private String   label = null;

    private Font labelFont = null;
    /* State flag, TRUE if the buffer is refreshed */
    private boolean bufferReady = false;
    /**
     * Set when the idle label is painted; the next running paint fills the indicator area once to
     * wipe the label, then clears it.
     */
    private boolean needsErase = true;

    /* Stereo indicator associated application reference */
    private EditorSettings host = null;

    /* Internal graphics buffer */
    private Graphics bufferGraphics = null;
    /* Target component used in graphic operation */
    private HostComponent  target = null;
    /* Target component Size */
    private Dimension targetSize;
    /* Offset used to display the label correctly */
    int labelOffset = 0;
    /* Hidden flag, false not hidden */
    private boolean hidden = false;
    /* Default label offset */
    private static final int DEFAULT_OFFSET = 0;
    /* Minimum offset threshold */
    private static final int MIN_OFFSET     = 0;

     /* Count active */
    private int activeCount = 0;
    /* Start time, stop time and end time */
    private long startTime = Long.MIN_VALUE, stopTime = Long.MIN_VALUE, endTime = Long.MAX_VALUE;
    /* Start time reached */
    private boolean timeReached = false;

    /**
     * Uses the default 50x10 size and a 40 ms frame delay.
     */
    public StereoIndicator( EditorSettings arg, String iname, HostComponent tgt )
    {
        this(arg, iname, DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_DELAY, tgt);
    }

    public StereoIndicator( EditorSettings arg,
                            String         iname,
                            int            wd,
                            int            ht,
                            HostComponent      tgt )
    {
        this(arg, iname, wd, ht, DEFAULT_DELAY, tgt);
    }

    public StereoIndicator( EditorSettings arg,
                            String         iname,
                            int            wd,
                            int            ht,
                            int            dl,
                            HostComponent      tgt )
    {
        host  = arg;
        // Registers this indicator with the host before the remaining fields are set.
        arg.setIndicator(this);

        // new String throws NullPointerException for a null name.
        name  = new String(iname);
        delay = dl;

        inset = 2;

        // Measures both label texts in the 10-point font and keeps the larger width and height,
        // plus 10 pixels of width and 1 of height, so the area fits whichever label is shown. The
        // field ends up holding the STEI text, which matches the initial input mode.
        label = host.getLang().getString("STEO");
        labelFont = new Font("Helvetica", Font.PLAIN, 10);
        FontMetrics fmetrics = (new java.awt.Label ()).getFontMetrics(labelFont);
        indicatorSize = new Dimension(fmetrics.stringWidth(label) + 10, fmetrics.getHeight() + 1);
        label = host.getLang().getString("STEI");
        Dimension labelSize = new Dimension(fmetrics.stringWidth(label) + 10, fmetrics.getHeight() + 1);
        indicatorSize.width = indicatorSize.width > labelSize.width ? indicatorSize.width : labelSize.width;
        indicatorSize.height = indicatorSize.height > labelSize.height ? indicatorSize.height : labelSize.height;

        target = tgt;

        // Raises the size to at least the requested wd by ht; with the defaults and labels
        // measuring 40 wide, the width becomes 50.
        indicatorSize.width = indicatorSize.width > wd ? indicatorSize.width : wd;
        indicatorSize.height = indicatorSize.height > ht ? indicatorSize.height : ht;


        pulseWidth = 18;
        // Starting at -pulseWidth places the 18-pixel pulse just left of the bar, so it slides in
        // from outside the image.
        scrollPos  = 0 - pulseWidth;

        barSize = new Dimension();
        // Caps the bar at 10 pixels and centers it vertically: an indicator 14 high gives
        // barHeight 10 and yOffset 2.
        int barHeight = indicatorSize.height > 10 ? 10 : indicatorSize.height;
        yOffset = (indicatorSize.height - barHeight) / 2;
        // The bar is DEFAULT_WIDTH wide whatever wd was passed.
        barSize.setSize(DEFAULT_WIDTH, barHeight);
    }

    /**
     * Public getter per il dimensionamento dell'indicatore
     * @return Dimension  La dimensione dell'indicatore
     */
    public Dimension getIndicatorSize(){
        return indicatorSize;
    }

    /**
     * Thread runnable manager
     *
     */
    public void run()
    {
        // Cleared so that each new thread waits again for startTime before rendering.
        timeReached = false;

        // Stores each isActive result in running, which activate and paintIndicator read to tell
        // whether the loop is alive.
        while( (running = isActive()) == true ) {
            try {
                // Until the clock passes startTime, the loop spins without sleeping or drawing;
                // activate(true) sets startTime to Long.MIN_VALUE, so the first check passes.
                if (!timeReached) {
                    timeReached = (System.currentTimeMillis() > startTime);
                    if (!timeReached) {
                        continue;
                    }
                }
                renderFrame ();
                if (null != target) {    // possibly the component has been already removed & garbage collected
                    Graphics g = target.getGraphics ();
                    if (g != null) {
                        paintIndicator (g);
                        g.dispose ();
                    }
                }
                // The sleep sets the frame rate; an interrupt is swallowed and the loop simply
                // rechecks isActive.
                Thread.sleep(delay);
            }
            catch( InterruptedException e ) {
            }
        }

        // Resets the pulse to its start position and forward direction, so the next activation
        // begins from the left.
        scrollPos = 0 - pulseWidth;
        reversing = false;
        timeReached = false;

        if (null != target) { // possibly the component has been already removed & garbage collected
            targetSize = target.getSize ();
            // The full repaint lets paintIndicator, which now sees running as false, draw the
            // label in place of the bar.
            target.repaint ();
        }
    }

    /**
     * Check if the indicator is active
     * @return boolean <br>true - indicator active<br>
     *                 false - indicator not active
     */
    synchronized private final boolean isActive () {
        // True while the current time is before endTime and either before stopTime or activeCount
        // is positive. endTime stays Long.MAX_VALUE until release sets it to Long.MIN_VALUE, and
        // stopTime is Long.MIN_VALUE unless deactivate(false) has stamped it with the time the
        // last activation ended.
        final long now = System.currentTimeMillis ();
        return (now < endTime && (now < stopTime || 0 < activeCount));
    }

    /**
     * Activate the indicator. It is now running.
     *
     */
    synchronized private final void activate (boolean now) {
        final long now2 = System.currentTimeMillis ();
        // Each activate call adds one to the count; deactivate(false) removes one and
        // deactivate(true) clears it.
        activeCount = Math.max(++activeCount, 1);
        // now=true removes the start delay. Otherwise, when no loop is running, startTime becomes
        // the current time and run begins drawing once the clock moves past it.
        if (now) {
            startTime = Long.MIN_VALUE;
        }
        else {
            if (!running) {
                startTime = 0 + now2;
            }
        }

        // Setting running before start keeps a second activate from launching another thread
        // before the new one reaches its loop.
        if (!running) {
            running = isActive ();
            thread = new Thread (this);
            thread.start ();
        }
    }

    /**
     * Deactivate the indicator.
     * <br> The deactivation is effective at the very moment.
     *
     */
    synchronized private final void deactivate (boolean now) {
         // An immediate deactivation, or one made before run has passed startTime, zeroes the
         // count and clears stopTime, so isActive turns false at the next check.
         if (now || !timeReached) {
            stopTime = Long.MIN_VALUE;
            activeCount = 0;
        }
        else {
            // Releasing the last activation stamps stopTime with the current time; the count then
            // drops by one without going below zero. Example: two activations followed by two
            // deactivate(false) calls leave activeCount at 0 and stopTime at the time of the
            // second call.
            if (1 == activeCount) {
                stopTime = 0 + System.currentTimeMillis();
            }
            activeCount = Math.max(--activeCount, 0);
        }
    }


    /**
     * Render the active frame, each time call it updates the frame
     *
     */
    protected void renderFrame ()
    {
        // The buffer is created lazily from the target, 50 pixels wide and two pixels shorter than
        // the indicator; if it still cannot be created, the frame is skipped.
        if( buffer == null ) {
            buffer = target.createImage (DEFAULT_WIDTH, indicatorSize.height - 2);
        }

        if( buffer == null ) return ;

        bufferGraphics = buffer.getGraphics ();
        // The whole buffer is redrawn each frame, which erases the previous pulse position.
        drawBackground();
        if( running ) {
            // Moves the pulse one pixel per frame: forward until scrollPos reaches the bar width,
            // then back until it returns to -pulseWidth. With the defaults each leg is 68 frames,
            // about 2.7 seconds at 40 ms per frame.
            if( reversing ) {
                if( --scrollPos == 0 - pulseWidth ) {
                    reversing = false;
                }
            }
            else if( ++scrollPos == barSize.width ) {
                reversing = true;
            }
            bufferGraphics.setColor(Color.white);

            int pos = 0;
            // Weights summing to 9 over 18 pixels give each weight unit 2 pixels, so computeSteps
            // returns the boundaries {2, 4, 6, 12, 14, 16, 18}: thin light bands at the edges and
            // a 6-pixel band in the middle.
            int step[] = { 1 , 1, 1, 3, 1, 1, 1 };
            int steplength[] = computeSteps(pulseWidth , 9, step );

            boolean start = true;
            // Walks the pulse's 18 columns but draws only those from x = 2 to x = 46, which keeps
            // the pulse inside the two-pixel border.
            for(int x = scrollPos; x < scrollPos + pulseWidth ; x++ ) {
                if( x > inset-1  && x < barSize.width - inset-1 ) {
                    // pos counts down from 18 at the pulse's leftmost column, so it equals 18
                    // minus the column's offset from scrollPos. When the left end is cut off, the
                    // first drawn column starts lower: scrollPos -5 first draws x = 2 at offset 7,
                    // giving pos 11, which falls in the 7..12 center band.
                    if( start && scrollPos + pulseWidth <= pulseWidth + 2) {
                        pos = (scrollPos + pulseWidth) -2;
                        start=false;
                    }
                    else if( start ) {
                        pos     = pulseWidth;
                        start   = false;
                    }
                    else {
                        pos--;
                    }

                    // color each column by its position inside the pulse
                    if( 0 <= pos && pos <= steplength[0] ) {
                        bufferGraphics.setColor(colorLight.brighter ());
                    }
                    else if( steplength[0] + 1 <= pos && pos <= steplength[1] ) {
                        bufferGraphics.setColor(colorLight);
                    }
                    else if( steplength[1] + 1 <= pos && pos <= steplength[2] ) {
                        bufferGraphics.setColor(colorMid);
                    }
                    else if( steplength[2] + 1 <= pos && pos <= steplength[3] ) {
                        bufferGraphics.setColor(colorDark.brighter ());
                    }
                    else if( steplength[3] + 1 <= pos && pos <= steplength[4] ) {
                        bufferGraphics.setColor(colorMid);
                    }
                    else if( steplength[4] + 1 <= pos && pos <= steplength[5] ) {
                        bufferGraphics.setColor(colorLight);
                    }
                    else if( steplength[5] + 1 <= pos && pos <= steplength[6]) {
                         bufferGraphics.setColor(colorLight.brighter ());
                    }
                    // Draws one vertical line spanning the bar height minus the border, shifted
                    // down by yOffset.
                    bufferGraphics.drawLine(x, inset + yOffset, x, barSize.height - inset + yOffset);
                }
            }
        }
        // Marks a frame as available for paintIndicator and releases the graphics, so
        // drawBackground fetches a fresh one next time.
        bufferReady = true;
        bufferGraphics.dispose ();
        bufferGraphics = null;
    }

    /**
     * Calcola la lunghezza dei vari gradini di crescendo
     * @param total <br>La lunghezza totale
     * @param sumTotal <br>La somma totale delle lunghezze dei gradini parziali di crescendo
     * @param steps <br>Un insieme di gradini dei quali è calcolata la lunghezza di crescendo indice per indice
     * @return int[] <br>Un insieme di gradini di crescendo calcolati
     */
    private int[] computeSteps(int total, int sumTotal, int[] steps){
        // Builds running totals of steps[i] times total/sumTotal. The integer division happens
        // first, so a total of 20 with sumTotal 9 still uses 2 per unit and the last boundary
        // stays at 18.
        int seed = 0;
        int[] steplength = new int[steps.length];
        for(int i = 0; i < steps.length; i++){
            seed += (total/sumTotal) * steps[i];
            steplength[i] = seed;
        }
        return steplength;
    }

    /**
     * Draw the background
     *
     */
    protected void drawBackground () {
        // Fetches its own graphics when renderFrame has not already set one.
        if( bufferGraphics == null ) {
            bufferGraphics = buffer.getGraphics ();
        }

        // The fill is a fixed color under a look-and-feel whose name contains Mac. Otherwise it is
        // the panel background, unless that equals the color compared here, in which case bgColor
        // from the last paintIndicator call is used.
        if ((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
            bufferGraphics.setColor (new Color(0xc8, 0xc8, 0xc8));
        }
        else {
            if (!host.getColorScheme ().getPanelBackground().equals(new Color(0xd4, 0xd0, 0xc8))) {
                bufferGraphics.setColor(host.getColorScheme ().getPanelBackground());
            }
            else {
                bufferGraphics.setColor(bgColor);
            }
        }

        bufferGraphics.fillRect(0, 0, indicatorSize.width, indicatorSize.height - 2);

        // Draw the bar

        bufferGraphics.setColor(Color.white);
        // White fill for the bar interior, offset by yOffset.
        bufferGraphics.fillRect(0, yOffset + 1, barSize.width-1, barSize.height-2+yOffset);

        // Draws inset (2) nested frames, dark gray on top and left and light gray on bottom and
        // right, giving a sunken border.
        for(int i = 0; i < inset; i++) {
            bufferGraphics.setColor(Color.darkGray);
            bufferGraphics.drawLine(i, i + yOffset, barSize.width-i-2, i+yOffset);
            bufferGraphics.drawLine(i, i+yOffset, i, barSize.height-i-1 + yOffset);
            bufferGraphics.setColor(Color.lightGray);
            bufferGraphics.drawLine(i, barSize.height-i + yOffset, barSize.width-i-1, barSize.height-i + yOffset);
                bufferGraphics.drawLine(barSize.width-i-2, i + yOffset, barSize.width-i - 2, barSize.height-i-1 + yOffset);
        }
    }

    /**
     * Paints into g at the right end of the target: the buffered pulse while running, or the
     * framed label while idle.
     */
    public void paintIndicator ( Graphics g ) {
        Dimension targetSize = target.getSize();
        FontMetrics fm = target.getFontMetrics(UIManager.getFont("TabbedPane.font"));
        int textheight = fm.getHeight();
        Insets tabareaInsets = UIManager.getInsets ("TabbedPane.tabInsets");

        // Centers the indicator in the tab strip. Example: font height 15 and insets of 1 and 1
        // give a visible area of 19; an indicator 14 high gets offset 2, then 3 after the non-Mac
        // adjustment below.
        int visibleTabArea = textheight + (tabareaInsets.top + tabareaInsets.bottom + 2);
        
        labelOffset = (visibleTabArea - indicatorSize.height > 0) ? ((visibleTabArea - indicatorSize.height ) / 2) : DEFAULT_OFFSET;

        Color tabbedPaneColor = host.getColorScheme ().getPanelBackground();
        // drawBackground reads bgColor, so it is refreshed here on every call.
        bgColor = UIManager.getColor ("Button.background");

        // Under a Mac look-and-feel, or when the panel color equals the compared color, bgColor is
        // used as the tab color.
        if (((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) ||
            tabbedPaneColor.equals (new Color(0xd4, 0xd0, 0xc8))) {
            tabbedPaneColor = bgColor;
        }

        // With tabs at the bottom, labelOffset is measured up from the target's bottom edge, so it
        // grows by the indicator height plus one.
        if( target.isTabsAtBottom()  ) {
            labelOffset += indicatorSize.height + 1;
        }
        else {
            if ((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
                labelOffset --;
            }
            else {
                labelOffset ++;
            }
        }
        // A null graphics still updates labelOffset, which modifiersChanged uses for its repaint
        // area, and then returns.
        if( g == null ) return ;
        // Clips drawing to the indicator's rectangle at the right end, with a few pixels of slack.
        if( target.isTabsAtBottom() ) {
            g.setClip( 1 + targetSize.width - indicatorSize.width-5 , (1 + targetSize.height) - labelOffset - 2 , indicatorSize.width , indicatorSize.height+3 );
        }
        else {
            g.setClip( 1 + targetSize.width - indicatorSize.width-5 , (labelOffset - 1) , indicatorSize.width , indicatorSize.height + 4 );
        }

        // When hidden and idle, nothing is drawn; a running indicator is drawn even when hidden.
        if(hidden && !running ) {
            return ;
        }
        if( running ) {
            // Renders a frame first if the thread has not produced one yet.
            if( !bufferReady ) {
                renderFrame ();
            }

            // We need to clean the background;
            if ((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
                g.setColor (bgColor);
            }
            else {
                if (!host.getColorScheme ().getPanelBackground().equals(new Color(0xd4, 0xd0, 0xc8))) g.setColor(tabbedPaneColor);
                else                      g.setColor(bgColor);
            }

            // The background is wiped only on the first running paint after the label was shown.
            if (target.isTabsAtBottom() && needsErase) {
                g.fillRect(targetSize.width - indicatorSize.width, (targetSize.height) - labelOffset, indicatorSize.width, indicatorSize.height);
                needsErase = false;
            }
            else {
                if (needsErase) {
                    g.fillRect(targetSize.width - indicatorSize.width, labelOffset, indicatorSize.width, indicatorSize.height);
                    needsErase = false;
                }
            }

            if( buffer != null ) {
                if( target.isTabsAtBottom() ) {
                    // The buffer's left edge sits the 50-pixel bar width plus MARGIN, less one, in
                    // from the target's right edge: a 400-wide target puts it at x = 346.
                    g.drawImage(buffer, 1 + targetSize.width - DEFAULT_WIDTH - MARGIN, (1 + targetSize.height) - labelOffset, null);
                }
                else {
                    g.drawImage(buffer, 1 + targetSize.width - DEFAULT_WIDTH - MARGIN, labelOffset, null );
                }
            }
        }
        else {
            if ((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
                g.setColor (bgColor);
            }
            else {
                if (!host.getColorScheme ().getPanelBackground().equals(new Color(0xd4, 0xd0, 0xc8))) g.setColor(tabbedPaneColor);
                else                      g.setColor(bgColor);
            }
            // Idle: clears the area, then draws the current label right-aligned inside a frame.
            g.fillRect(targetSize.width - indicatorSize.width, (targetSize.height)-labelOffset + 2, indicatorSize.width, indicatorSize.height - 2);

            int width = g.getFontMetrics(labelFont).stringWidth(label);
            // x is the frame's left edge relative to the indicator, two pixels left of where the
            // text starts; the frame ends MARGIN pixels short of the indicator's right edge.
            int x = indicatorSize.width - width - 10;
            // Marks that the next running paint must wipe this label first.
            needsErase = true;
            g.setFont(labelFont);
            g.setColor(host.getColorScheme ().getTextForeground());

            if( target.isTabsAtBottom() ) {
                g.drawString( label , indicatorSize.width - width - (MARGIN) - 3 + targetSize.width - indicatorSize.width, (indicatorSize.height - g.getFontMetrics().getDescent()) + (targetSize.height - labelOffset));
                g.setColor(host.getColorScheme ().getTextBackground());
                g.drawRect( x + targetSize.width - indicatorSize.width, (targetSize.height)-labelOffset, indicatorSize.width - x - (MARGIN) + 0, indicatorSize.height - 1);
                // The left and top edges are redrawn over the frame in the gutter color, giving a
                // two-tone border.
                g.setColor(host.getColorScheme ().getGutterForeground());
                g.drawLine( x + targetSize.width-indicatorSize.width, indicatorSize.height - 1 + (targetSize.height)-labelOffset, x +targetSize.width-indicatorSize.width, 0 + (targetSize.height)-labelOffset);
                g.drawLine( x + targetSize.width-indicatorSize.width, (targetSize.height)-labelOffset,  (indicatorSize.width - (MARGIN)) + targetSize.width - indicatorSize.width, (targetSize.height)-labelOffset );
            }
            else  {
                g.drawString( label , indicatorSize.width - width - (MARGIN) - 3 + targetSize.width - indicatorSize.width, g.getFontMetrics().getAscent() + labelOffset );
                g.setColor(host.getColorScheme ().getTextBackground());
                g.drawRect( x + targetSize.width - indicatorSize.width, labelOffset, indicatorSize.width - x - (MARGIN) + 0, indicatorSize.height - 1);
                g.setColor(host.getColorScheme ().getGutterForeground());
                g.drawLine( x + targetSize.width -indicatorSize.width, indicatorSize.height - 1 + labelOffset, x +targetSize.width-indicatorSize.width, labelOffset);
                g.drawLine( x + targetSize.width -indicatorSize.width, labelOffset,  (indicatorSize.width - (MARGIN)) + targetSize.width-indicatorSize.width, labelOffset );
            }
        }
    }

    /**
     * Re-measures the indicator from both label texts, as the constructor does, and picks the
     * shown label again for the current mode.
     */
    public void updateLayout() {
        // This local label shadows the field and is used only for measuring.
        String label = host.getLang().getString("STEO");
        labelFont = new Font("Helvetica", Font.PLAIN, 10);
        FontMetrics fmetrics = (new java.awt.Label()).getFontMetrics(labelFont);
        indicatorSize = new Dimension(fmetrics.stringWidth(label) + 10, fmetrics.getHeight() + 1);
        label = host.getLang().getString("STEI");
        Dimension labelSize = new Dimension(fmetrics.stringWidth(label) + 10, fmetrics.getHeight() + 1);
        indicatorSize.width = indicatorSize.width > labelSize.width ? indicatorSize.width : labelSize.width;
        indicatorSize.height = indicatorSize.height > labelSize.height ? indicatorSize.height : labelSize.height;
        // Mode 1 shows the STEI text and mode 2 the STEO text.
        if(mode == MODE_INPUT){
            this.label = host.getLang().getString("STEI");
        }
        // output mode
        if(mode == 2){
            this.label = host.getLang().getString("STEO");
        }
        int barHeight = indicatorSize.height > 10 ? 10 : indicatorSize.height;
        barSize.setSize(DEFAULT_WIDTH, barHeight);
    }

    public String getIndicatorName() {
        return name;
    }

    /**
     * Detect an observed event and updates the indicator
     * @param event the event code
     *
     */
    public void editorSwitched( int event ) {
        // Event 0 is ignored. After the hidden flag changes, only the indicator's rectangle at the
        // right end is repainted, at fixed y positions: 17 above the bottom with bottom tabs,
        // otherwise 15 under a Mac look-and-feel and 17 elsewhere.
        if( event != 0 ) {
            // 102 shows the indicator, 103 hides it
            if(EditorSwitchListener.EVENT_ID_SWITCHED == event) {
                hidden = false;
            }
            if(EditorSwitchListener.EVENT_ID_SWITCHED_ALT == event) {
                hidden = true;
            }
            targetSize = target.getSize ();
            if( target.isTabsAtBottom() ) {
                target.repaint ((targetSize.width - indicatorSize.width), (targetSize.height - 17), indicatorSize.width, indicatorSize.height);
            }
            else {
                if ((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
                    target.repaint ((targetSize.width - indicatorSize.width), 15, indicatorSize.width, indicatorSize.height);
                }
                else {
                    target.repaint ((targetSize.width - indicatorSize.width), 17, indicatorSize.width, indicatorSize.height);
                }
            }
        }
    }

    /**
     * Detect a modifier and updates the indicator
     * @param modifiers the modifier bits
     *
     */
    public void modifiersChanged( int modifiers )  {
        targetSize = target.getSize ();
        // Only the first matching bit acts, checked in the order 1, 2, 0x80, 0x40, 0x200, 0x100.
        // Example: modifiers 0x81 only switch to the input label and do not deactivate.
        if( modifiers != 0 ) {
            // Any exception from the label lookup, the repaint or the activation calls is
            // discarded.
            try {
                // bit 1: input label
                if((1 & modifiers) == 1 ) {
                    label = host.getLang().getString("STEI");
                    if( target.isTabsAtBottom() ) {
                        target.repaint ((targetSize.width - indicatorSize.width), (targetSize.height - labelOffset), indicatorSize.width, indicatorSize.height );
                    }
                    else {
                        if ((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
                            target.repaint ((targetSize.width - indicatorSize.width), labelOffset - 2, indicatorSize.width, indicatorSize.height);
                        }
                        else {
                            target.repaint ((targetSize.width - indicatorSize.width), labelOffset, indicatorSize.width, indicatorSize.height);
                        }
                    }
                    // mode records the choice so updateLayout can restore the matching label.
                    mode = MODE_INPUT;
                }
                // bit 2: output label
                else if( (2 & modifiers) == 2 ) {
                    label = host.getLang().getString("STEO");
                    if( target.isTabsAtBottom() ) {
                        target.repaint ((targetSize.width - indicatorSize.width), (targetSize.height - labelOffset), indicatorSize.width, indicatorSize.height );
                    }
                    else {
                        if ((null != UIManager.getLookAndFeel()) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
                            target.repaint ((targetSize.width - indicatorSize.width), labelOffset - 2, indicatorSize.width, indicatorSize.height);
                        }
                        else {
                            target.repaint ((targetSize.width - indicatorSize.width), labelOffset, indicatorSize.width, indicatorSize.height);
                        }
                    }
                    mode = 2;
                }
                else if((0x80 & modifiers) ==  128 ){
                    deactivate(false);
                }
                else if((0x40 & modifiers) ==  64 ){
                    deactivate(true);
                }
                else if((0x200 & modifiers) ==  512 ){
                    activate(true);
                }
                else if((0x100 & modifiers) ==  256 ){
                    activate(false);
                }
            }
            catch( Exception ex ) {
            }
        }
    }

    /**
     * Setting endTime to Long.MIN_VALUE makes isActive false from then on, so a running loop exits
     * at its next check; with target null, the loop skips drawing and its final repaint. Methods
     * that use host or target must not be called afterwards.
     */
    public void release() {
        try {
            if( host != null ) {
                host   = null;
            }

            if( target != null )  {
                target = null;
            }

            startTime = Long.MAX_VALUE;
            stopTime = Long.MIN_VALUE;
            endTime = Long.MIN_VALUE;
            activeCount = 0;

            buffer         = null;
            bufferGraphics = null;
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            host = null;
        }
    }
}
