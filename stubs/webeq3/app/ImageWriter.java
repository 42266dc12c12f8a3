// Stands in for Design Science's WebEQ (webeq3.app.ImageWriter), an outside program that no registry
// serves; only what bean.custom.plugins.MathMLAction uses. WebEQ typesets the MathML; the stand-in draws
// the equation as one line of text: fractions as (a)/(b), powers as a^b, indices as a_b, roots as √(a).
package webeq3.app;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

public class ImageWriter {
	static final int PAD = 2;

	private Color fg = Color.BLACK;
	private Color bg = Color.WHITE;
	private int pointSize = 12;
	private int height = 0;
	private int ascent = 0;

	public void setFGColor(int r, int g, int b) {
		fg = new Color(r, g, b);
	}

	public void setBGColor(int r, int g, int b) {
		bg = new Color(r, g, b);
	}

	public void setPointsize(int size) {
		pointSize = size;
	}

	/** Draws the equation and writes it in the given image format ("gif", "png"). */
	public void makeImageBytes(String mathml, String format, OutputStream os) {
		BufferedImage image = render(mathml, pointSize, fg, bg);
		height = image.getHeight();
		ascent = PAD + metrics(pointSize).getAscent();
		try {
			ImageIO.write(image, format, os);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getEquationHeight() {
		return height;
	}

	public int getEquationAscent() {
		return ascent;
	}

	static FontMetrics metrics(int pointSize) {
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()
				.getFontMetrics(new Font("Serif", Font.ITALIC, pointSize));
	}

	static BufferedImage render(String mathml, int pointSize, Color fg, Color bg) {
		String text = linearize(mathml);
		FontMetrics fm = metrics(pointSize);
		BufferedImage image = new BufferedImage(Math.max(1, fm.stringWidth(text)) + 2 * PAD,
				fm.getAscent() + fm.getDescent() + 2 * PAD, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(bg);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(fg);
		g.setFont(fm.getFont());
		g.drawString(text, PAD, PAD + fm.getAscent());
		g.dispose();
		return image;
	}

	/** The equation as one line of text; MathML that is not well-formed XML gives its text with the tags left out. */
	static String linearize(String mathml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			javax.xml.parsers.DocumentBuilder builder = f.newDocumentBuilder();
			builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // reports by exception, prints nothing
			return linearize(builder.parse(new ByteArrayInputStream(mathml.getBytes("UTF-8"))).getDocumentElement());
		} catch (Exception e) {
			return mathml.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		}
	}

	private static String linearize(Node node) {
		if (node.getNodeType() == Node.TEXT_NODE)
			return node.getNodeValue().trim();
		java.util.List<String> parts = new java.util.ArrayList<String>();
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
			String part = linearize(c);
			if (part.length() > 0)
				parts.add(part);
		}
		String name = node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
		if (parts.size() == 2 && name.equals("mfrac"))
			return "(" + parts.get(0) + ")/(" + parts.get(1) + ")";
		if (parts.size() == 2 && name.equals("msup"))
			return parts.get(0) + "^" + parts.get(1);
		if (parts.size() == 2 && name.equals("msub"))
			return parts.get(0) + "_" + parts.get(1);
		if (name.equals("msqrt"))
			return "\u221a(" + String.join("", parts) + ")";
		return String.join("", parts);
	}
}
