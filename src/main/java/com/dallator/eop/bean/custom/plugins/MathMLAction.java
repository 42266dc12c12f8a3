/*
 * Lets a user edit MathML in an equation editor window and renders MathML markup to images.
 * actionPerformed reads the markupString, apiobject and frame values stored on the action. It
 * creates one editor frame on the first call and reuses it, loads the markup into it and shows it
 * without waiting for it to close. When the frame closes with "Completed", it writes the edited
 * markup back under markupString and notifies apiObject as an ActionTarget or an EditorBean.
 * getRepresentationImage renders markup to an in-memory GIF and records baseline, which
 * getBaseline reports afterwards. The frame also saves and restores its preferences and window
 * geometry, and the nested menu and about box classes replace the frame's default UI.
 */
package com.dallator.eop.bean.custom.plugins;

import com.dessci.webeq.sdk.common.ConfigurationInfo;
import com.dessci.webeq.sdk.editor.BaseEditorAboutBox;
import com.dessci.webeq.sdk.editor.BaseEditorFrame;
import com.dessci.webeq.sdk.editor.BaseEditorMenu;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.ActionTarget;
import com.dallator.eop.editor.markup.ComponentRenderer;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

import webeq3.app.EditorPanel;
import webeq3.app.ImageWriter;
import webeq3.constants.UIConstants;
import webeq3.fonts.StylesManager;
import webeq3.util.BoxUtilities;
import webeq3.util.HelpInfo;
import webeq3.util.VersionInfo;

public class MathMLAction extends AbstractAction implements ComponentRenderer {

	/**
	 * Host object taken from the "apiobject" value on the first action that finds it non-null,
	 * then kept. It serves as the editor frame's parent, as the MediaTracker's component when
	 * rendering, and as the object told when editing completes.
	 */
	Object apiObject = null;
	/**
	 * Height minus ascent of the most recent render, e.g. height 30 and ascent 22 give 8. It stays
	 * 0 until getRepresentationImage first runs and is overwritten by every render.
	 */
	int baseline = 0;
	/**
	 * Built on the first actionPerformed and reused afterwards, so toolbar, zoom and other editor
	 * state carry over from one invocation to the next.
	 */
	EquationEditorFrame editorFrame = null;

	public MathMLAction() {
		super();
	}

	//-----------------------------------------------------------------------
	public void actionPerformed(ActionEvent e) {
		// A missing markup value becomes the empty string, so setMathML always gets a string and
		// the editor opens empty.
		String markup = (String) getValue("markupString");
		if (null == markup) {
			markup = "";
		}
		
		if(this.apiObject == null) {
			this.apiObject = getValue("apiobject"); 			
		}

		// Only the first invocation builds the frame, with toolbar management turned on, and this
		// action serves as both the outer instance and the action that receives the result.
		if (editorFrame == null) {
			ConfigurationInfo configurationInfo = new ConfigurationInfo();
			configurationInfo.setManageToolbarAvailable(true);
			editorFrame = new EquationEditorFrame(this, (Component)this.apiObject, "YOUR-WEBEQ-LICENSE-KEY", configurationInfo, this);
		}
		// The reused frame still holds the previous equation, so the new markup is loaded on every
		// call.
		editorFrame.setMathML(markup);
		// Centering uses whatever size the frame has at this moment, because the fixed 700 x 400
		// size is applied only afterwards.
		CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), editorFrame);
		editorFrame.setSize(700, 400);
		editorFrame.show();
		editorFrame.requestFocus();
		
		// A plugin action is usually synchronous, i.e. completed before actionPerformed returns
		// However, we now operate asynchronously, i.e. actionPerformed() returns right away, and then waits until editor is closed.
		// So we need to indicate that it will take a while until the plugin action is finished.
		putValue("asynchronousPlugInAction", new Boolean(true));
	}
		
	/**
	 * Defaults are 12 points, black on white. Each attribute overrides its default only when
	 * present and of the expected type, e.g. an Integer 18 under "size" gives 18 points, while the
	 * String "18" is ignored and 12 is used.
	 */
	public Image getRepresentationImage(String markup, Hashtable attributes) {
		int pointSize = 12;
		Color fgColor = Color.BLACK;
		Color bgColor = Color.WHITE;
		
		if (attributes.get("size") != null && attributes.get("size") instanceof Integer) {
			pointSize = ((Integer)attributes.get("size")).intValue();
		}
		if (attributes.get("foregroundcolor") != null && attributes.get("foregroundcolor") instanceof Color) {
			fgColor = (Color)attributes.get("foregroundcolor");
		}
		if (attributes.get("backgroundcolor") != null && attributes.get("backgroundcolor") instanceof Color) {
			bgColor = (Color)attributes.get("backgroundcolor");
		}	
		// The writer renders the markup as GIF bytes into the in-memory stream, using the chosen
		// colours and point size.
		ImageWriter imageWriter = new ImageWriter();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		imageWriter.setFGColor(fgColor.getRed(), fgColor.getGreen(), fgColor.getBlue());
		imageWriter.setBGColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue());
		imageWriter.setPointsize(pointSize);
		imageWriter.makeImageBytes(markup, "gif", os);
		baseline = imageWriter.getEquationHeight() - imageWriter.getEquationAscent();
		Image image = null;
		// create the image and wait with a MediaTracker until it is loaded
		try {
			// Toolkit.createImage loads pixels asynchronously, so the tracker blocks until
			// decoding finishes before the image is returned. Without a host component, a
			// throwaway Canvas acts as the tracker's component.
			byte[] bytes = os.toByteArray();
			image = Toolkit.getDefaultToolkit().createImage(bytes);
			MediaTracker tracker = null;
			if(this.apiObject != null) {
				tracker = new MediaTracker((Component)this.apiObject);
			} else {
				tracker = new MediaTracker(new Canvas());
			}
			tracker.addImage(image, 0);
			tracker.waitForAll();
		} catch (Exception e) {
			// On an exception, including an interrupted wait, the trace is printed and whatever
			// image was created is still returned.
			e.printStackTrace();
		}
		return image;
	}

	public int getBaseline() {
		return this.baseline;
	}
	
	//-----------------------------------------------------------------------
	static class EquationEditorFrame extends BaseEditorFrame {

		/**
		 * The action that receives markupString on completion; actionPerformed passes the
		 * MathMLAction itself here.
		 */
		Action action = null;
		private final MathMLAction outer;
				
		/**
		 * Swaps the base frame's about box and menu bar for the custom subclasses, builds the menu
		 * and sets the name of the options file.
		 */
		public EquationEditorFrame(MathMLAction outer, Component parent, String key, ConfigurationInfo configurationInfo, Action action) {
			super(parent, key, configurationInfo);
			
			this.outer = outer;
			this.action = action;
			this.aboutBox = new EquationAboutBox(outer, this);
			this.menubar =  new EquationEditorMenu(outer, this, this.editorPanel);
			this.menubar.initMenu(UIConstants.MENU_FONT);
			this.options.setFile(".webeqsdkrc");
		}
		
		//-----------------------------------------------------------------------
		public void closeEditorWindow() {

			// While shouldCallNotify is set, closing does nothing at all: no markup is written,
			// preferences are not saved and the window stays visible.
			if (shouldCallNotify) {
				return;
			}

			// On "Completed", the markup is fetched with all-zero and empty formatting arguments,
			// and outer.editorFrame is this same frame. ActionTarget is tested first, so a host
			// that is both types gets only setAction, and a host of neither type gets the markup
			// but no notification.
			if (callbackInfo.equals("Completed")) {
    			this.action.putValue("markupString",
    				this.outer.editorFrame.getFormattedMathML(
					0, 0, 0, "", 0));
				if (this.outer.apiObject instanceof ActionTarget) {
					((ActionTarget)this.outer.apiObject).setAction(this.action);
				} else if (this.outer.apiObject instanceof EditorBean) {
					((EditorBean)this.outer.apiObject).notifyPlugInActionCompleted(this.action);
				}
   			}
			else if (
				callbackInfo.equals("Canceled") ||
				callbackInfo.equals("NoLicense") ||
				callbackInfo.equals("NotInitialized")) {
			}

			// Geometry is captured while the window is still showing, because getLocationOnScreen
			// throws IllegalComponentStateException on a hidden window. writeExportOptions then
			// saves it.
			initial_size = getSize();
			initial_position = getLocationOnScreen();
			writeExportOptions();
			hide();
		}

		//-----------------------------------------------------------------------
		public void readExportOptions() {

			// The options are loaded from disk only outside an applet. Each key below changes its
			// field only when present, and a malformed number makes Integer.parseInt throw, which
			// skips every setting after it.
			if (!launchedFromApplet) {
				options.readOptions();
			}

			String val = options.getOption("ptsize");
			if (val != null)
				point_size = Integer.parseInt(val);

			val = options.getOption("bgcolor");
			if (val != null)
				backcolor_str = val;

			val = options.getOption("fgcolor");
			if (val != null)
				forecolor_str = val;

			val = options.getOption("toolbarLabel");
			if (val != null) {
                toolbar_label = val;
            }

			val = options.getOption("toolbardir");
			if (val != null)
				toolbar_directory = val;

			// Custom toolbars are stored as a count plus numbered pairs, e.g. numLabels=2 reads
			// label0/config0 and label1/config1. A pair missing either half is skipped, and an
			// absent or non-positive count loads none.
			val = options.getOption("numLabels");
			int numLabels = 0;
			if (val != null) {
				numLabels = Integer.parseInt(val);
			}
			if (numLabels > 0) {
				String label, config;
			
				for (int i = 0; i < numLabels; i++) {
					label = options.getOption("label" + i);
					config = options.getOption("config" + i);
					if (label != null && config != null) {
						customToolbars.put(label, config);
					}
				}
			}

			val = options.getOption("spacebar");
			if (val != null)
				spacebar_behavior = Integer.parseInt(val);

			// Each boolean becomes true only for the exact string "true"; any other present value,
			// such as "TRUE", sets it false.
			val = options.getOption("autostretchy");
			if (val != null)
				autostretchy = val.equals("true");
			val = options.getOption("autoitalics");
			if (val != null)
				autoitalics = val.equals("true");
			val = options.getOption("autofunctions");
			if (val != null)
				autofunctions = val.equals("true");
			val = options.getOption("upperGreekNormal");
			if (val != null)
				greek_normal = val.equals("true");
			val = options.getOption("ddDoubleStruck");
			if (val != null)
				dd_doublestruck = val.equals("true");

			val = options.getOption("rulerEnabled");
			if (val != null)
				ruler_enabled = val.equals("true");

			val = options.getOption("rulerUnit");
			if (val != null)
				ruler_unit = val;

			val = options.getOption("zoomIndex");
			if (val != null) {
				zoom_index = Integer.parseInt(val);
			}

			val = options.getOption("helpURL");
			if (val != null) {
				HelpInfo.setHelpURL(val);
			}

			val = options.getOption("helpExe");
			if (val != null) {
				HelpInfo.setHelpExecutable(val);
			}

			// Width and height are raised to at least 350 and 250, e.g. a stored width of 200
			// becomes 350. Positions are taken as stored.
			val = options.getOption("width");
			if (val != null) {
				int w = Integer.parseInt(val);
				initial_size.width = w < 350 ? 350 : w;
			}
			val = options.getOption("height");
			if (val != null) {
				int h = Integer.parseInt(val);
				initial_size.height = h < 250 ? 250 : h;
			}
			val = options.getOption("xpos");
			if (val != null) {
				initial_position.x = Integer.parseInt(val);
			}
			val = options.getOption("ypos");
			if (val != null) {
				initial_position.y = Integer.parseInt(val);
			}

			// Styles are loaded only outside an applet, matching the options read above.
			if (!launchedFromApplet) {
                StylesManager.readStyles();
            }
		}

		//-----------------------------------------------------------------------
		public void writeExportOptions() {

			options.setOption("product=", VersionInfo.getProduct());
			options.setOption("version=", VersionInfo.getVersion());
			options.setOption("release=", VersionInfo.getRelease());

			// Point size is taken from the panel's current setting rather than the point_size
			// field read at load time.
			String val = new Integer(editorPanel.getPointSize()).toString();
			options.setOption("ptsize=", val);

			options.setOption("bgcolor=", backcolor_str);
			options.setOption("fgcolor=", forecolor_str);
			options.setOption("toolbarLabel=", editorPanel.getCurrentToolbarLabel());
			options.setOption("toolbardir=", toolbar_directory);

			// Each toolbar label is written with its config file under the same index, which is
			// the shape readExportOptions expects. With no labels, no toolbar entries are written.
			Vector vec = editorPanel.getToolbarLabels();
			int numLabels = vec.size();
			if (numLabels > 0) {
				val = new Integer(numLabels).toString();
                String label, config;
				options.setOption("numLabels=", val);
				for (int i = 0; i < vec.size(); i++) {
					label = (String) vec.elementAt(i);
					config = editorPanel.getToolbarConfigFile(label);
					options.setOption("label" + i + "=", label);
					options.setOption("config" + i + "=", config);
				}
			}

			val = new Integer(spacebar_behavior).toString();
			options.setOption("spacebar=", val);

			val = new Boolean(autostretchy).toString();
			options.setOption("autostretchy=", val);
			val = new Boolean(autoitalics).toString();
			options.setOption("autoitalics=", val);
			val = new Boolean(autofunctions).toString();
			options.setOption("autofunctions=", val);
			val = new Boolean(greek_normal).toString();
			options.setOption("upperGreekNormal=", val);
			val = new Boolean(dd_doublestruck).toString();
			options.setOption("ddDoubleStruck=", val);
			val = new Boolean(ruler_enabled).toString();
			options.setOption("rulerEnabled=", val);

			options.setOption("rulerUnit=", ruler_unit);

			if (editorPanel != null) {
				int zoomIndex = editorPanel.getZoomIndex();
				val = new Integer(zoomIndex).toString();
			} else {
				val = new Integer(2).toString();
			}
			options.setOption("zoomIndex=", val);

			// The help URL is saved only when one is set.
			String str = HelpInfo.getHelpURL();
			if (str != null) {
                options.setOption("helpURL=", str);
            }

			// These are the size and position captured by closeEditorWindow just before it hides
			// the frame.
			val = new Integer(initial_size.width).toString();
			options.setOption("width=", val);
			val = new Integer(initial_size.height).toString();
			options.setOption("height=", val);
			val = new Integer(initial_position.x).toString();
			options.setOption("xpos=", val);
			val = new Integer(initial_position.y).toString();
			options.setOption("ypos=", val);

			// Options and styles reach disk only outside an applet.
			if (!launchedFromApplet) {
				options.writeOptions();
			}

			if (!launchedFromApplet) {
                StylesManager.writeStyles();
            }
		}
		
		//-----------------------------------------------------------------------
		// set usingJavaHelp or webHelp
		public void setUsingJavaHelp(boolean setJavaHelp) {
			HelpInfo.setUsingJavaHelp(setJavaHelp);
		}

		//-----------------------------------------------------------------------
		public void openURLFromApplet(URL url) {
			// Outside an applet this does nothing. Inside one, the owner is cast to Applet and the
			// URL opens in a new browser window.
			if (this.launchedFromApplet) {
				((Applet)owner).getAppletContext().showDocument(url, "_blank");
			}
		}
		
		//-----------------------------------------------------------------------
		public void setMathML(String str) {
			editorPanel.setMathML(str);
		}

		//-----------------------------------------------------------------------
		public String getFormattedMathML(int style, int use_namespace, int line_length,
			String enc_str, int emit_CR) {

			// Returns null while shouldCallNotify is set. Only a line_length of exactly 1 becomes
			// true; closeEditorWindow passes 0, so it gets false.
			if (shouldCallNotify) {
				return null;
			}

			return
				editorPanel.getFormattedMathML(style, use_namespace, line_length == 1, enc_str, emit_CR);
		}

		//-----------------------------------------------------------------------
		public java.awt.Image getEquationImage(int image_type, int style,
			String format, String resolution_str,
			String halign_str, String valign_str,
			int left_pad, int top_pad, int right_pad, int bottom_pad) {

			// Returns null while shouldCallNotify is set; otherwise every argument is passed
			// unchanged to the editor panel.
			if (shouldCallNotify) {
				return null;
			}

			return
				editorPanel.getEquationImage(image_type, style,
					format, resolution_str,
					halign_str, valign_str,
					left_pad, top_pad, right_pad, bottom_pad);
		}
		
		public java.awt.Image getEquationImage(int resolutionPerInch, String foreground) {
			
			if (shouldCallNotify) {
				return null;
			}

			return this.getEquationImage(resolutionPerInch,
					0,
					"black",
					foreground,
					"left",
					"top", 0, 0, 0, 0);
		}
		
		//-----------------------------------------------------------------------
		public int getPreferredHeightAt(int dpi) {
			// Each preferred-size query returns -1 while shouldCallNotify is set. Otherwise it
			// converts the screen dpi to the panel's internal resolution before asking for the
			// measurement.
			if (shouldCallNotify) { return -1; }
			return editorPanel.getPreferredHeight(BoxUtilities.screenToInternalDPI(dpi));
		}

		//-----------------------------------------------------------------------
		public int getPreferredWidthAt(int dpi) {
			if (shouldCallNotify) { return -1; }
			return editorPanel.getPreferredWidth(BoxUtilities.screenToInternalDPI(dpi));
		}

		//-----------------------------------------------------------------------
		public int getPreferredAscentAt(int dpi) {
			if (shouldCallNotify) { return -1; }
			return editorPanel.getPreferredAscent(BoxUtilities.screenToInternalDPI(dpi));
		}

	}

	/**
	 * Rebuilds the editor's menus as a reduced File, Edit and Help set, and defines the predefined
	 * toolbars.
	 */
	static class EquationEditorMenu extends BaseEditorMenu {
		
		private final MathMLAction outer;
		
		public EquationEditorMenu(MathMLAction outer, Frame owner, EditorPanel editor) {
			super(owner, editor);
			this.outer = outer;
		}
		
		/**
		 * The File menu holds only New and Quit, with N and Q shortcuts and a separator between
		 * them.
		 */
		public void makeFileMenu(Font _tinyfont) {

			fileMenu.setFont(_tinyfont);

			MenuItem item;
			MenuShortcut sc;

			// new
			item = new MenuItem("New", (sc = new MenuShortcut(KeyEvent.VK_N)));
			fileMenu.add(item);

			fileMenu.addSeparator();

			item = new MenuItem("Quit", (sc = new MenuShortcut(KeyEvent.VK_Q)));
			fileMenu.add(item);
			setupSubMenu(fileMenu, _tinyfont, fileMenu.getItemCount());
		}

		/**
		 * Each index is read right after its add, giving Undo 0, separator 1, Cut 2, Copy 3 and
		 * Paste 4. An item inserted above any of them shifts these numbers. Undo, Cut and Copy
		 * start disabled, while Paste stays enabled.
		 */
		public void makeEditMenu(Font _tinyfont) {

			editMenu.setFont(_tinyfont);

			MenuItem item;
			MenuShortcut sc;

			// undo
			item = new MenuItem("Undo", (sc = new MenuShortcut(KeyEvent.VK_U)));
			editMenu.add(item);
			UNDO_MENU = editMenu.getItemCount() - 1;

			editMenu.addSeparator();
			item = new MenuItem("Cut", (sc = new MenuShortcut(KeyEvent.VK_X)));
			editMenu.add(item);
			CUT_MENU = editMenu.getItemCount() - 1;

			item = new MenuItem("Copy", (sc = new MenuShortcut(KeyEvent.VK_C)));
			editMenu.add(item);
			COPY_MENU = editMenu.getItemCount() - 1;

			item = new MenuItem("Paste", (sc = new MenuShortcut(KeyEvent.VK_V)));
			editMenu.add(item);
			PASTE_MENU = editMenu.getItemCount() - 1;

			item = new MenuItem("Select All", (sc = new MenuShortcut(KeyEvent.VK_A)));
			editMenu.add(item);
			editMenu.addSeparator();

			item = new MenuItem("Show System Clipboard");
			editMenu.add(item);

			disableUndoMenu();
			disableCutMenu();
			disableCopyMenu();
			setupSubMenu(editMenu, _tinyfont, editMenu.getItemCount());
		}
		
		public void makeToolbarMenu(Font _tinyfont) {
			super.makeToolbarMenu(_tinyfont);
		}
	
		public void makePreferenceMenu(Font _tinyfont) {
			super.makePreferenceMenu(_tinyfont);
		}	
	
		/**
		 * The two arrays are parallel, so name i goes with label i, and they must keep the same
		 * length.
		 */
		protected void initPredefinedToolbar() {
			PREDEFINED_TOOLBAR_NAMES = new String[]{ "Standard", "Extra symbols" };
			PREDEFINED_TOOLBAR_LABELS = new String[]{ "#mathflow_standard", "#extrasymbols" };
		}
	
		/**
		 * The Help and About items take their text from the product name reported by VersionInfo.
		 */
		public void makeHelpMenu(Font _tinyfont) {

			// Help menu

			helpMenu.setFont(_tinyfont);


			MenuItem item;

			item = new MenuItem(VersionInfo.getProduct() + " Help");
			helpMenu.add(item);

			helpMenu.addSeparator();

			item = new MenuItem("About " + VersionInfo.getProduct());
			helpMenu.add(item);

			setupSubMenu(helpMenu, _tinyfont, helpMenu.getItemCount());
		}
	}

	/**
	 * About box that adds one line of custom text to the base dialog's painting.
	 */
	static class EquationAboutBox extends BaseEditorAboutBox {
		
		private final MathMLAction outer;
		
		public EquationAboutBox(MathMLAction outer, Frame owner) {
			super(owner);
			this.outer = outer;
		}

		/**
		 * Draws a single antialiased, bold, dark grey line of text at x 55, y 130 in the box.
		 */
		public void paintCustomText(Graphics graphics) {

 
			Graphics2D g = (Graphics2D) graphics;

 
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			g.setColor(new Color(77, 77, 77));
			g.setFont(new Font("Helvetica", Font.BOLD, 12));

			g.drawString("Integrated into EOP :), Bla Bla Bla", 55, 130);
		}

	}
}
