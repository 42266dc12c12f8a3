// Stands in for Design Science's WebEQ (webeq3.app.EditorPanel), an outside program that no registry
// serves; only what bean.custom.plugins.MathMLAction uses. WebEQ edits the equation visually; the
// stand-in edits its MathML text in a text area, with a preview drawn by ImageWriter below it.
package webeq3.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EditorPanel extends Panel implements DocumentListener {
	private final JTextArea text = new JTextArea();
	private final JLabel preview = new JLabel();
	private int pointSize = 12;
	private int zoomIndex = 2;
	private String currentToolbar = null;
	private final Hashtable toolbars = new Hashtable();

	public EditorPanel() {
		super(new BorderLayout());
		text.setFont(new Font("Monospaced", Font.PLAIN, 13));
		text.setLineWrap(true);
		text.getDocument().addDocumentListener(this);
		add(new JScrollPane(text), BorderLayout.CENTER);
		add(preview, BorderLayout.SOUTH);
	}

	public void setMathML(String mathml) {
		text.setText(mathml);
		text.setCaretPosition(0);
	}

	/** The MathML as edited; the stand-in keeps the user's own formatting. */
	public String getFormattedMathML(int style, int useNamespace, boolean breakLines, String encoding, int emitCR) {
		return text.getText().trim();
	}

	public Image getEquationImage(int imageType, int style, String format, String resolution, String halign,
			String valign, int leftPad, int topPad, int rightPad, int bottomPad) {
		BufferedImage eq = ImageWriter.render(text.getText(), pointSize, Color.BLACK, Color.WHITE);
		BufferedImage image = new BufferedImage(eq.getWidth() + leftPad + rightPad, eq.getHeight() + topPad + bottomPad,
				BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(eq, leftPad, topPad, null);
		g.dispose();
		return image;
	}

	public int getPreferredHeight(int dpi) {
		return ImageWriter.render(text.getText(), pointSize * dpi / 72, Color.BLACK, Color.WHITE).getHeight();
	}

	public int getPreferredWidth(int dpi) {
		return ImageWriter.render(text.getText(), pointSize * dpi / 72, Color.BLACK, Color.WHITE).getWidth();
	}

	public int getPreferredAscent(int dpi) {
		return ImageWriter.PAD + ImageWriter.metrics(pointSize * dpi / 72).getAscent();
	}

	public void setPointSize(int size) {
		pointSize = size;
		changedUpdate(null);
	}

	public int getPointSize() {
		return pointSize;
	}

	public void setZoomIndex(int index) {
		zoomIndex = index;
	}

	public int getZoomIndex() {
		return zoomIndex;
	}

	public void setCurrentToolbar(String label, String configFile) {
		currentToolbar = label;
		if (configFile != null)
			toolbars.put(label, configFile);
	}

	public String getCurrentToolbarLabel() {
		return currentToolbar;
	}

	/** The labels of the user's own toolbars. */
	public Vector getToolbarLabels() {
		return new Vector(toolbars.keySet());
	}

	public String getToolbarConfigFile(String label) {
		return (String) toolbars.get(label);
	}

	public JTextArea getTextArea() {
		return text;
	}

	// the preview follows the text
	public void insertUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void removeUpdate(DocumentEvent e) {
		changedUpdate(e);
	}

	public void changedUpdate(DocumentEvent e) {
		preview.setIcon(new ImageIcon(ImageWriter.render(text.getText(), pointSize, Color.BLACK, Color.WHITE)));
	}
}
