/*
 * Lets the user edit the markup of an embedded object element as text in a modal dialog, and draws
 * a boxed label for such an element in the page. actionPerformed reads its inputs from the
 * action's values (title, elementname, markupString, frame, langbase) and writes the result back
 * to markupString. getRepresentationImage must run before getBaseline, because it stores the
 * baseline of the image it just drew.
 */
package com.dallator.eop.bean.custom.plugins;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.markup.ComponentRenderer;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The OBJECT and OBJECTPROPERTIES plug-in action: its ObjectDialog edits the markup of an
 * &lt;object&gt; element, which UIProxy then puts into the document (notifyPlugInActionCompleted).
 * As the renderer of the "object" tag it draws a box naming the object's data in the page.
 */
public class ObjectAction extends AbstractAction implements ComponentRenderer {

	/**
	 * Distance in pixels from the label's text baseline to the bottom of the last image drawn; it
	 * stays 0 until an image has been drawn.
	 */
	int baseline = 0;

	public ObjectAction() {
		super();
	}

	public void actionPerformed(ActionEvent e) {
		String title = (String) getValue("title");
		String element = (String) getValue("elementname");
		String markup = (String) getValue("markupString");
		// a new object starts from an empty element, not from the markup last edited
		if (markup == null || !"OBJECTPROPERTIES".equals(title)) {
			// For element "object" this gives <object data="" type=""></object>.
			markup = "<" + element + " data=\"\" type=\"\"></" + element + ">";
		}
		ObjectDialog dialog = new ObjectDialog((Frame) getValue("frame"), (LangBase) getValue("langbase"), title, markup);
		CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);
		dialog.setVisible(true);
		// A confirmed dialog hands back its markupString and any other close stores null, so a
		// result from an earlier run never outlives a cancelled one.
		putValue("markupString", dialog.confirmed ? dialog.markupString : null);
	}

	public Image getRepresentationImage(String markup, Hashtable attributes) {
		// Missing or wrongly typed attributes fall back to 12 points, black text and a light grey
		// box.
		int pointSize = attributes.get("size") instanceof Integer ? ((Integer) attributes.get("size")).intValue() : 12;
		Color fgColor = attributes.get("foregroundcolor") instanceof Color ? (Color) attributes.get("foregroundcolor") : Color.BLACK;
		Color bgColor = attributes.get("backgroundcolor") instanceof Color ? (Color) attributes.get("backgroundcolor") : new Color(230, 230, 230);

		// Takes the tag name and the first non-empty quoted data, classid or type value: <object
		// data="clip.swf"> gives "object: clip.swf". An empty value such as data="" does not
		// match, so <object data="" type=""> falls back to the bare tag name "object".
		Matcher m = Pattern.compile("^\\s*<(\\w+)[^>]*?\\b(?:data|classid|type)\\s*=\\s*[\"']([^\"']+)").matcher(markup);
		String label = m.find() ? m.group(1) + ": " + m.group(2) : markup.replaceAll("^\\s*<(\\w+).*$", "$1");
		Font font = new Font("SansSerif", Font.PLAIN, pointSize);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(font);
		// The box has four pixels of padding left and right and three above and below. With ascent
		// 12 and descent 3 it is 21 pixels high, the text baseline sits at y 15, and the stored
		// baseline is 6.
		BufferedImage image = new BufferedImage(fm.stringWidth(label) + 8, fm.getAscent() + fm.getDescent() + 6, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(bgColor);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(fgColor);
		g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
		g.setFont(font);
		g.drawString(label, 4, 3 + fm.getAscent());
		g.dispose();
		baseline = fm.getDescent() + 3;
		return image;
	}

	public int getBaseline() {
		return this.baseline;
	}

	//-----------------------------------------------------------------------
	static class ObjectDialog extends JDialog {

		boolean confirmed = false;
		String markupString;
		private final JTextArea markupArea;

		ObjectDialog(Frame owner, LangBase langBase, String title, String markup) {
			super(owner, langBase == null ? title : langBase.getString(title), true);
			markupString = markup;
			markupArea = new JTextArea(markup, 10, 50);
			markupArea.setLineWrap(true);
			JButton ok = new JButton(langBase == null ? "OK" : langBase.getString("BTN_OK"));
			JButton cancel = new JButton(langBase == null ? "Cancel" : langBase.getString("BTN_CANCEL"));
			ok.addActionListener(new ObjectDialogOkListener(this));
			cancel.addActionListener(new ObjectDialogCancelListener(this));
			cancel.addKeyListener(new ObjectDialogEnterListener(this));
			addKeyListener(new ObjectDialogEnterCloseListener(this));
			addWindowListener(new ObjectDialogCloseListener(this));
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			getContentPane().add(new JScrollPane(markupArea), BorderLayout.CENTER);
			getContentPane().add(buttons, BorderLayout.SOUTH);
			pack();
		}

		void collectData() {
			markupString = markupArea.getText().trim();
		}
	}
}
