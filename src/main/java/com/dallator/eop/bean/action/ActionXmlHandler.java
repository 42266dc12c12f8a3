package com.dallator.eop.bean.action;

import com.dallator.eop.bean.UIProxy;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.DocumentEditor;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import org.xml.sax.Attributes;

/**
 * Registers the custom actions of the actions XML (EditorBean.setActionsConfig, see beanui.dtd):
 * <pre>
 * &lt;action id="MYLINK" type="URLACTION" value="http://example.com/help.html" name="Help"
 *         icon="icons/help.gif" accelerator="ctrl shift H" enabledinsourceview="true" enabledwhenlocked="false"/&gt;
 * </pre>
 * JSACTION runs the script in value with the JVM's "javascript" engine (the bean is bound as "bean"),
 * URLACTION opens the URL in value (relative to the code base) in the desktop browser, PLUGINACTION
 * creates the Action class named in value; it edits the element named by elementname, and
 * asynchronous="true" means it calls EditorBean.notifyPlugInActionCompleted itself. Run them with
 * UIProxy.doAction(id, event).
 */
public class ActionXmlHandler {

	protected DocumentEditor host;
	protected UIProxy uiProxy;
	protected EditorSettings app;

	public ActionXmlHandler(DocumentEditor host, UIProxy uiProxy, EditorSettings app) {
		this.host = host;
		this.uiProxy = uiProxy;
		this.app = app;
	}

	public void parseStart(String uri, String localName, String qName, Attributes atts) throws Exception {
		if (!qName.equals("action"))
			return;
		String id = atts.getValue("id");
		String type = atts.getValue("type");
		String value = atts.getValue("value");
		Action action;
		if (type.equals("PLUGINACTION")) {
			action = (Action) Class.forName(value).getDeclaredConstructor().newInstance();
			action.putValue("elementname", atts.getValue("elementname"));
			if ("true".equals(atts.getValue("asynchronous")))
				action.putValue("asynchronousPlugInAction", Boolean.TRUE);
		} else if (type.equals("URLACTION")) {
			action = new UrlAction(app, value);
		} else {
			action = new ScriptAction(app, value);
		}
		action.putValue("ACTIONTYPE", type);
		action.putValue(Action.ACTION_COMMAND_KEY, id);
		if (atts.getValue("name") != null) {
			action.putValue(Action.NAME, atts.getValue("name"));
			action.putValue(Action.SHORT_DESCRIPTION, atts.getValue("name"));
		}
		host.registerAction(id, action);
		if (atts.getValue("accelerator") != null)
			host.bindKey(KeyStroke.getKeyStroke(atts.getValue("accelerator")), id, true, true);
		if ("true".equals(atts.getValue("enabledinsourceview")))
			uiProxy.addEnabledInSourceViewAction(id);
		if ("true".equals(atts.getValue("enabledwhenlocked")))
			uiProxy.addEnabledWhenBeanLocked(id);
		if (atts.getValue("icon") != null) {
			Image image = uiProxy.createImage(atts.getValue("icon"));
			if (image != null)
				action.putValue(Action.SMALL_ICON, new ImageIcon(image));
		}
	}

	public void parseEnd(String uri, String localName, String qName) {
	}

	/** JSACTION */
	static class ScriptAction extends AbstractAction {
		final EditorSettings app;
		final String script;

		ScriptAction(EditorSettings app, String script) {
			this.app = app;
			this.script = script;
		}

		public void actionPerformed(ActionEvent e) {
			ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
			if (engine == null) {
				System.err.println("JSACTION " + getValue(ACTION_COMMAND_KEY) + ": no javascript engine in this JVM");
				return;
			}
			try {
				engine.put("bean", app.getEditorBean());
				engine.eval(script);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/** URLACTION */
	static class UrlAction extends AbstractAction {
		final EditorSettings app;
		final String url;

		UrlAction(EditorSettings app, String url) {
			this.app = app;
			this.url = url;
		}

		public void actionPerformed(ActionEvent e) {
			try {
				String base = app.getLastPath();
				URL target = (base == null || base.length() == 0) ? new URL(url) : new URL(new URL(base), url);
				Desktop.getDesktop().browse(target.toURI());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
