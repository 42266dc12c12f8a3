/*
 * Draws AWT placeholder images on off-screen images that the given component creates. A blank
 * image is a white fill with a black outline. A labeled image is a white fill with a 16x16 box and
 * a red cross. If either side is over 16 pixels, it also gets a beveled border and word-wrapped
 * label text. A framed image centres a given image inside a black one-pixel frame. Each method
 * returns null when the component yields no image, and releases its Graphics before returning.
 */
package com.dallator.eop.editor.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.util.StringTokenizer;

/**
 * General purpose image manipulation utilities.
 */
public class ImageUtils {

    /**
     * Fallback size for non-positive widths and heights, and the largest size drawPlaceholderBox
     * will draw.
     */
    private static int defaultWidth = 16;
    private static int defaultHeight = 16;


    //--------------------------------------------------------------
    // Create a blank image object.
    //--------------------------------------------------------------
    public static Image createBlankImage(Component parent, int width, int height) {

        Color bgColor = Color.white;

        // A width or height of zero or less falls back to 16, so width 0 and height 20 give a
        // 16x20 image.
        int w = width > 0 ? width : 16;
        int h = height > 0 ? height : 16;

        Dimension dim = new Dimension(w, h);
        // AWT's createImage gives null when the component cannot make an off-screen image, and the
        // caller then gets null too.
        Image img = parent.createImage(dim.width, dim.height);
        if (img == null) {
            return null;
        }

        Graphics gr = img.getGraphics();
        try {
            gr.setColor(bgColor);
            gr.fillRect(0, 0, dim.width, dim.height);
            gr.setColor(Color.black);
            gr.drawRect(0, 0, dim.width, dim.height);
        } catch (Exception e) {
        } finally {
            // Disposing in finally releases the graphics context even when drawing throws; such
            // exceptions are swallowed, so a partly drawn image is still returned.
            gr.dispose();
        }

        return img;
    }


    //--------------------------------------------------------------
    // Create an image labeled with the specified string.
    //--------------------------------------------------------------
    public static Image createLabeledImage(Component parent, int width, int height, String label) {

        int w = width > 0 ? width : defaultWidth;
        int h = height > 0 ? height : defaultHeight;

        Image image = parent.createImage(w, h);
        if (image == null) {
            return null;
        }

        Graphics gr = image.getGraphics();
        try {

            // Render background
            gr.setColor(Color.white);
            gr.fillRect(0, 0, w, h);

            // Sizes of 16 or less in both directions get only the box at the origin; if either
            // side exceeds 16 (for example 40x12), the bordered layout with a label is used.
            if (((w < defaultWidth + 1) && (h < defaultHeight + 1)) ||
                ((w == 16) && (h == 16))) {
                // Render a small sized rectangle
                drawPlaceholderBox(gr, 0, 0, w, h);
            } else {

                // Render border
                gr.setColor(Color.darkGray);
                // Dark top and left edges with light bottom and right edges give a raised bevel.
                gr.drawLine(0, 0, w - 1, 0);
                gr.drawLine(0, 0, 0, h - 1);
                gr.setColor(Color.lightGray);
                gr.drawLine(0, h - 1, w - 1, h - 1);
                gr.drawLine(w - 1, 0, w - 1, h - 1);

                // Render placeholder box
                int rectx = 2, recty = 2;
                // The box is inset 2 pixels, or 3 when more than 2 pixels would remain on each
                // side: width 24 gives (24-16)/2 = 4, so rectx is 3, while width 20 gives 2 and
                // keeps 2.
                if ((w - defaultWidth) / 2 > 2) rectx++;
                if ((h - defaultHeight) / 2 > 2) recty++;
                // The full image size is passed, and drawPlaceholderBox clips it to 16x16.
                drawPlaceholderBox(gr, rectx, recty, w, h);

                // Render the label
                if ((label != null) &&
                    (label.length() > 0) &&
                    (rectx + defaultWidth + 5 < w - 2)) {

                    // Text is drawn only when its start column (rectx+16+5) lies left of w-2, so
                    // with rectx 3 the text starts at x 24 and the image must be wider than 26.
                    gr.setColor(Color.black);
                    Font font = new Font("Arial", Font.PLAIN, 11);
                    FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
                    gr.setFont(font);
                    // Each wrapped line moves down by the font height plus a 3 pixel gap.
                    int yincr = metrics.getHeight() + 3;
                    int sx = rectx + defaultWidth + 5;
                    int x = sx;
                    // The first baseline sits at the box top plus the ascent, so the tops of the
                    // letters line up with the box.
                    int y = recty + metrics.getAscent();

                    // Splits the label on whitespace; each word is drawn at x, which then advances
                    // by the word's width plus one space.
                    StringTokenizer st = new StringTokenizer(label);
                    String word = "";
                    while (st.hasMoreTokens()) {
                        word = st.nextToken();
                        int wordLength = metrics.stringWidth(word + " ");
                        gr.drawString(word, x, y);
                        x += wordLength;
                        // Wrapping is checked after drawing, so a word that overruns is still
                        // drawn on its line and only the next word starts a new line; drawing
                        // stops once the baseline passes h-2.
                        if (x > w - 2) {
                            x = sx;
                            y += yincr;
                            if (y > h - 2) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            gr.dispose();
        }

        return image;
    }


    //--------------------------------------------------------------
    // Draw rectangle with the specified length and height
    //--------------------------------------------------------------
    private static void drawPlaceholderBox(Graphics gr, int x, int y, int boxWidth, int boxHeight) {

        // Clip values if too big
        int w = boxWidth > defaultWidth ? defaultWidth : boxWidth;
        // Clips the box to at most 16x16; a 40x12 request draws a 16x12 box.
        int h = boxHeight > defaultHeight ? defaultHeight : boxHeight;

        // Draw box
        gr.setColor(Color.white);
        gr.fillRect(x, y, w, h);
        gr.setColor(Color.black);
        // A black outline, then gray top and left lines and light-gray inner bottom and right
        // lines, gives a sunken look.
        gr.drawRect(x, y, w - 1, h - 1);
        gr.setColor(Color.gray);
        gr.drawLine(x, y, x + w - 1, y);
        gr.drawLine(x, y, x, y + h - 1);
        gr.setColor(Color.lightGray);
        gr.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
        gr.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);

        // Draw red crosshair
        int crosswidth = 5;
        int crossheight = 5;
        // The 5x5 cross shrinks to the box size when the box is smaller.
        if (w <= crosswidth) crosswidth = w;
        if (h <= crossheight) crossheight = h;
        // Centres the cross: for a 16-pixel box, (16-5)/2 = 5, so the cross starts 5 pixels in.
        int crossx = x + (w - crosswidth) / 2;
        int crossy = y + (h - crossheight) / 2;
        gr.setColor(Color.red);
        gr.drawLine(crossx, crossy, crossx + crosswidth, crossy + crossheight);
        // Repeating each diagonal one pixel to the right makes both strokes two pixels wide.
        gr.drawLine(crossx + 1, crossy, crossx + crosswidth + 1, crossy + crossheight);
        gr.drawLine(crossx, crossy + crossheight, crossx + crosswidth, crossy);
        gr.drawLine(crossx + 1, crossy + crossheight, crossx + crosswidth + 1, crossy);
    }

    //--------------------------------------------------------------
    // Draw a black border around specified image resulting in an
    // image of the given size.
    //--------------------------------------------------------------
    public static Image createFramedImage(Component parent, Image img, int width, int height) {

        // Check if frame width and height are bigger than contained image
        int imgw = img.getWidth(null);
        int imgh = img.getHeight(null);
        // Each side gets a 2-pixel margin: one pixel of black line plus one pixel of gap.
        int minborderw = 1 + 1;
        int minborderh = 1 + 1;
        int imgptr_x = minborderw;
        int imgptr_y = minborderh;

        // The frame grows to at least the image size plus 4; a 10x10 image with a requested width
        // of 8 gets a frame 14 wide.
        int frame_w = width < imgw + minborderw + minborderw ? imgw + minborderw + minborderw :
                width;
        int frame_h = height < imgh + minborderh + minborderh ? imgh + minborderh + minborderh :
                height;

        // Create image
        Image imageObject = parent.createImage(frame_w, frame_h);
        if (imageObject == null) {
            return null;
        }
        Graphics gr = imageObject.getGraphics();

        gr.setColor(Color.BLACK);
        // The loop runs once, with i = 0, drawing a single one-pixel border.
        for (int i = 0; i < 1; i++) {
            gr.drawRect(i, i, frame_w - i - 1, frame_h - i - 1);
        }

        // Centres the image in the space inside the margins: a 30-wide frame and a 10-wide image
        // give x = 2 + (30-2-2-10)/2 = 9.
        gr.drawImage(img,
                imgptr_x + (frame_w - imgptr_x - minborderw - imgw) / 2,
                imgptr_y + (frame_h - imgptr_y - minborderh - imgh) / 2,
                null);

        gr.dispose();

        return imageObject;
    }
}
