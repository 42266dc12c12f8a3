package com.dallator.eop.bean;

import com.dallator.eop.bean.action.ActionXmlHandler;
import com.dallator.eop.bean.action.ConfigParser;
import com.dallator.eop.bean.action.MenuBuilder;
import com.dallator.eop.bean.action.MenuXmlParser;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.dialog.DialogFactory;
import com.dallator.eop.bean.dialog.EditorScrollBar;
import com.dallator.eop.bean.dialog.EditorStatusBar;
import com.dallator.eop.bean.dialog.HostComponent;
import com.dallator.eop.bean.dialog.SourcePane;
import com.dallator.eop.bean.input.BeanInputHandler;
import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.bean.listener.EditorActivityListener;
import com.dallator.eop.editor.DisplayChangeListener;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorComponent;
import com.dallator.eop.editor.EditorSwitchListener;
import com.dallator.eop.editor.PositionListener;
import com.dallator.eop.editor.ViewState;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.TextUtils;
import com.dallator.eop.editor.util.UrlUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.beans.Beans;
import java.io.Externalizable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Swing panel that embeds the editor as a JavaBean, with the tab pane inside a CardLayout. Two
 * flags gate most setters. _constructed is set at the end of a constructor or by setLicenseKey,
 * and _initialized is set once the UI has been built. A setter called while _constructed is false
 * stores its value together with a matching ...Set flag, and applyPendingSettings replays those
 * values later. When StartupThread finds no accepted license it sets locked. After that, most
 * public methods return early whenever the view is read-only.
 */
public class EditorBean extends JPanel implements Externalizable 
{
    EditorComponent editor = null;
    EditorSettings   app = null;
    private Color _startUpBackgroundColor = Color.lightGray;
    private Color _startUpTextColor = Color.black;
    private String version = "4.2.186.2";
    HostComponent tabPane = null;
    boolean licenseValid = true;
    boolean licensed = false;
    boolean locked = false;
    boolean fullyLocked = false;
    private String _localeCode = "en_US";
    private String _localeURL = "";
    private Color _lightEdgeColor = null;
    private boolean _lightEdgeColorSet = false;
    private Color _darkEdgeColor = null;
    private boolean _darkEdgeColorSet = false;
    private Color _innerTextColor = null;
    private boolean _innerTextColorSet = false;
    private Color _tabPaneActiveColor = null;
    private boolean _tabPaneActiveColorSet = false;
    private Color _windowFaceColor = null;
    private boolean _windowFaceColorSet = false;
    private boolean _smartIndent = false;
    private boolean _smartIndentSet = false;
    private boolean _oldFontStyleMode = false;
    private boolean _oldFontStyleModeSet = false;
    private int _maxUndoRedoSteps = 0;
    private boolean _maxUndoRedoStepsSet = false;
    private String _styleSheetURL = null;
    private boolean _styleSheetURLSet = false;
    private boolean _constructed = false;
    private boolean _exportAsNumerical = false;
    private boolean _exportAsNumericalSet = false;
    private boolean _tableNbspFill = false;
    private boolean _tableNbspFillSet = false;
    private String _imageBase = null;
    private boolean _imageBaseSet = false;
    private String _base = null;
    private boolean _baseSet = false;
    private boolean _nbspFill = false;
    private boolean _nbspFillSet = false;
    private boolean _debugMode = true;
    private Color _tabPaneInactiveColor = null;
    private boolean _tabPaneInactiveColorSet = false;
    private String _licenseKey = " ";
    private String _config = " ";
    private String _actionsConfig = " ";
    private boolean _configPending = false;
    private boolean sourceViewActive = false;
    private boolean _initialized = false;
    private boolean _initEventFired = false;
    private ExternalState externalState = null;
    private String _openHTMLDlg = null;
    private String _insertHTMLDlg = null;
    private String _insertImageDlg = null;
    private String _editImagePropertiesDlg = null;
    private String _insertHrefDlg = null;
    private String _insertBookmarkDlg = null;
    private String _insertTableDlg = null;
    private String _colorDlg = null;
    private String _insertSpanDlg = null;
    private String _insertCustomTagDlg = null;
    private String _cellPropertiesDlg = null;
    private String _rowPropertiesDlg = null;
    private String _columnPropertiesDlg = null;
    private String _editBookmarkPropertiesDlg = null;
    private String _editHrefPropertiesDlg = null;
    private String _editCommentTagPropertiesDlg = null;
    private String _editTagPropertiesDlg = null;
    private String _tablePropertiesDlg = null;
    Dimension _minimumSize =  new Dimension(120, 80);
    Dimension _preferredSize = new Dimension(200, 200);
    String errorTitle = null;
    String errorDetail = null;
    private Vector initListeners;
    boolean _wysiwygOnly = false;
    boolean _wysiwygSwitching = false;
    Component _wysiwygComponent;
    int _savedTabIndex;
    String _savedTabTitle;
    private EditorContainer _editorContainer;
    StartupThread startupTimer;
    String productName = "edit-on JavaBean SDK";
    String productVersion = null;

    /**
     * Creates the bean.
     */
    public EditorBean() 
    {
        try
        {
            editor = new EditorComponent();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        app = new EditorSettings(this);
        
        app.setHost(editor.getDocumentEditor());
        app.setView(editor);
        app.setColorScheme(app.getHost().getColorScheme());
        app.getHost().setAutoRefresh(false);
        
        if (!Beans.isDesignTime())
        {
            // At run time the license check is scheduled and the UI is built now. At design time
            // both are skipped, and the UI is built on the first paint instead.
            startupTimer = new StartupThread(this, 120000);
            this.initializeEditor();
            _initialized = true;
        }

        _constructed = true;
    }


    /**
     * Creates the bean and sets initialization properties.
     * @param startCodeBase - is the URL from which the bean will be requesting the content (e.g. Image and Style
     * Sheet URLs).
     * @param localeCode - is the locale code (e.g. en_US, de_DE, es_ES or fr_FR) to use internally.
     * @param localeUrl - is the URL of the locale file to use.
     * @param templateUrl - is the URL of the template file to use.
     */
    public EditorBean(String startCodeBase, String localeCode, String localeUrl, String templateUrl) 
    {
        this(startCodeBase, localeCode, localeUrl, templateUrl, null);
    }


    /**
     * Creates the bean and sets initialization properties.
     * @param startCodeBase - is the URL from which the bean will be requesting the content (e.g. Image and Style
     * Sheet URLs).
     * @param localeCode - is the locale code (e.g. en_US, de_DE, es_ES or fr_FR) to use internally.
     * @param localeUrl - is the URL of the locale file to use.
     * @param templateUrl - is the URL of the template file to use.
     * @param dtdBase - is the base directory for the dtd files.
     */
    public EditorBean(String startCodeBase, String localeCode, String localeUrl, String templateUrl, String dtdBase) 
    {
        try
        {
            editor = new EditorComponent();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        app = new EditorSettings(this);
        
        app.setHost(editor.getDocumentEditor());
        app.setView(editor);
        app.setColorScheme(app.getHost().getColorScheme());
        app.getHost().setAutoRefresh(false);

        if (startCodeBase != null)
        {
            this.setCodeBase(startCodeBase);
        }

        if (localeCode != null)
        {
            _localeCode = localeCode;
        }

        if (localeUrl != null)
        {
            _localeURL = localeUrl;
        }

        this.setDTDBase(dtdBase);

        // A template that fails to load leaves errorTitle/errorDetail set, so paint shows the
        // error screen instead of the editor.
        if (templateUrl != null)
        {
            String content = null;
            try
            {
                content = app.getHost().fetchRemoteText(templateUrl, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                errorTitle = "Error in loading Template";
                errorDetail = e.toString();
            }
            if (content != null)
            {
                app.getHost().loadTemplate(content);
            }
        }

        if (!Beans.isDesignTime())
        {
            startupTimer = new StartupThread(this, 120000);
            this.initializeEditor();
            _initialized = true;
        }

        _constructed = true;
    }

    /**
     * Creates an appropriate accessible context for the user interface.
     * @return - the accessible context of the bean.
     */
     public AccessibleContext getAccessibleContext() {
                // Created on first request and cached in the inherited accessibleContext field.
                if (accessibleContext == null) {
                        accessibleContext = new AccessibleEditorBean(this);
                }
                return accessibleContext;
     }

     /**
      * Returns the bean version.
      * @return - the bean version, as a String.
      */
    public String getVersion()
    {
        return (version);
    }

    /**
     * Returns the UIProxy object which is used by the bean.
     * @return - the UIProxy object.
     */
    public UIProxy getUIProxy()
    {
        return (app.getUiProxy());
    }

    /**
     * Writes and reads the bean's properties in one fixed order. Each nullable string is preceded
     * by a boolean presence flag, while the later primitives and colors carry no flag. readState
     * must consume the fields in exactly the order writeState emits them. Adding, removing or
     * moving a property means changing both methods together, or every later field is read from
     * the wrong position.
     */
    private final class ExternalState
    {

        /**
         * Saves the state of the bean into an ObjectOutput stream.
         * @param out - the ObjectOutput stream into which the bean should be saved.
         * @exception IOException
         */
        public void writeState(ObjectOutput out) throws IOException
        {
            if (EditorBean.this.getCodeBase() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getCodeBase());
            }
            else
            {
                out.writeBoolean(false);
            }

            // getEncoding never returns null because it maps null to an empty string. This flag is
            // therefore always true, and an unset encoding is restored as "".
            if (EditorBean.this.getEncoding() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getEncoding());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getImageBase() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getImageBase());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getBase() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getBase());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getStyleSheetURL() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getStyleSheetURL());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getLocaleCode() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getLocaleCode());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getLocaleURL() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getLocaleURL());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getTableWidth() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getTableWidth());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getRowHeight() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getRowHeight());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getColWidth() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getColWidth());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getLicenseKey() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getLicenseKey());
            }
            else
            {
                out.writeBoolean(false);
            }

            if (EditorBean.this.getConfig() != null)
            {
                out.writeBoolean(true);
                out.writeObject(EditorBean.this.getConfig());
            }
            else
            {
                out.writeBoolean(false);
            }

            out.writeBoolean(EditorBean.this.getBodyOnly());
            out.writeBoolean(EditorBean.this.getExportAsNumerical());
            out.writeBoolean(EditorBean.this.getTableNbspFill());
            out.writeBoolean(EditorBean.this.getCustomColorsOnly());
            out.writeBoolean(EditorBean.this.getCustomSymbolsOnly());
            out.writeInt(EditorBean.this.getMaxUndoRedoSteps());
            out.writeBoolean(EditorBean.this.getOldFontStyleMode());
            out.writeBoolean(EditorBean.this.getSmartIndent());
            // Colors are written without a presence flag. writeObject records null as a null
            // reference, so readState passes null straight to the setter.
            out.writeObject(EditorBean.this.getWindowFaceColor());
            out.writeObject(EditorBean.this.getTabPaneInactiveColor());
            out.writeObject(EditorBean.this.getTabPaneActiveColor());
            out.writeObject(EditorBean.this.getInnerTextColor());
            out.writeObject(EditorBean.this.getStartUpScreenTextColor());
            out.writeObject(EditorBean.this.getStartUpScreenBackGroundColor());
            out.writeObject(EditorBean.this.getDarkEdgeColor());
            out.writeObject(EditorBean.this.getLightEdgeColor());
            out.writeInt(EditorBean.this.getNumRows());
            out.writeInt(EditorBean.this.getNumCols());
            out.writeBoolean(EditorBean.this.getSourceView());
            out.writeBoolean(EditorBean.this.getSourceViewWordWrap());
            out.writeBoolean(EditorBean.this.getNbspFill());
        }


        /**
         * Restores the state of the bean from the given ObjectInput stream.
         * @param in - the ObjectInput stream from which the bean can be restored to a previous state.
         * @exception IOException
         * @exception ClassNotFoundException
         */
        public void readState(ObjectInput in) throws IOException, ClassNotFoundException
        {
            // Each readBoolean consumes the presence flag written by writeState, and the object
            // follows only when that flag is true.
            if (in.readBoolean())
            {
                EditorBean.this.setCodeBase((String) in.readObject());
            }

            if (in.readBoolean())
            {
                EditorBean.this.setEncoding((String) in.readObject());
            }

            if (in.readBoolean())
            {
                EditorBean.this.setImageBase((String) in.readObject());
            }

            if (in.readBoolean())
            {
                EditorBean.this.setBase((String) in.readObject());
            }

            // The setter is wrapped because it declares Exception. readObject has already run
            // before the setter can fail, so a swallowed failure, including a failed cast, still
            // leaves the stream aligned for the next field.
            if (in.readBoolean())
            {
                try
                {
                    EditorBean.this.setStyleSheetURL((String) in.readObject());
                }
                catch (Exception e)
                {
                }
            }

            if (in.readBoolean())
            {
                try
                {
                    EditorBean.this.setLocaleCode((String) in.readObject());
                }
                catch (Exception e)
                {
                }
            }

            if (in.readBoolean())
            {
                try
                {
                    EditorBean.this.setLocaleURL((String) in.readObject());
                }
                catch (Exception e)
                {
                }
            }

            if (in.readBoolean())
            {
                EditorBean.this.setTableWidth((String) in.readObject());
            }

            if (in.readBoolean())
            {
                EditorBean.this.setRowHeight((String) in.readObject());
            }

            if (in.readBoolean())
            {
                EditorBean.this.setColWidth((String) in.readObject());
            }

            if (in.readBoolean())
            {
                try
                {
                    EditorBean.this.setLicenseKey((String) in.readObject());
                }
                catch (Exception e)
                {
                }
            }

            if (in.readBoolean())
            {
                try
                {
                    EditorBean.this.setConfig((String) in.readObject());
                }
                catch (Exception e)
                {
                }
            }

            // From here on no field has a flag, so the order must match writeState one for one.
            EditorBean.this.setBodyOnly(in.readBoolean());
            EditorBean.this.setExportAsNumerical(in.readBoolean());
            EditorBean.this.setTableNbspFill(in.readBoolean());
            EditorBean.this.setCustomColorsOnly(in.readBoolean());
            EditorBean.this.setCustomSymbolsOnly(in.readBoolean());
            EditorBean.this.setMaxUndoRedoSteps(in.readInt());
            EditorBean.this.setOldFontStyleMode(in.readBoolean());
            EditorBean.this.setSmartIndent(in.readBoolean());
            EditorBean.this.setWindowFaceColor((Color) in.readObject());
            EditorBean.this.setTabPaneInactiveColor((Color) in.readObject());
            EditorBean.this.setTabPaneActiveColor((Color) in.readObject());
            EditorBean.this.setInnerTextColor((Color) in.readObject());
            EditorBean.this.setStartUpScreenTextColor((Color) in.readObject());
            EditorBean.this.setStartUpScreenBackGroundColor((Color) in.readObject());
            EditorBean.this.setDarkEdgeColor((Color) in.readObject());
            EditorBean.this.setLightEdgeColor((Color) in.readObject());
            EditorBean.this.setNumRows(in.readInt());
            EditorBean.this.setNumCols(in.readInt());
            EditorBean.this.setSourceView(in.readBoolean());
            EditorBean.this.setSourceViewWordWrap(in.readBoolean());
            EditorBean.this.setNbspFill(in.readBoolean());
        }

    }

    /**
     * This method is called during serializaton. Use it to explicitly save the state of the bean into an
     * ObjectOutput stream.
     * @param out - the ObjectOutput stream into which the bean should be saved.
     * @exception IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        if (externalState == null)
        {
            externalState = new ExternalState();
        }
        externalState.writeState(out);
    }


    /**
     * This method is called during deserialization. This method will be called to give the bean an opportunity
     * to restore its state from the given ObjectInput stream.
     * @param in - the ObjectInput stream from which the bean can be restored to a previous state.
     * @exception IOException
     * @exception ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Externalizable deserialization builds the bean through the public no-argument
        // constructor before this runs. The editor and settings objects therefore already exist
        // when the setters in readState are called.
        if (externalState == null)
        {
            externalState = new ExternalState();
        }
        externalState.readState(in);
    }


    /**
     * Returns the minimum size, used for laying out the components in a Container.
     */
    public Dimension getMinimumSize()
    {
        return _minimumSize;
    }


    /**
     * Returns the preferred size, used for laying out the components in a Container.
     */
    public Dimension getPreferredSize()
    {
        return _preferredSize;
    }


    /**
     * Setting a new size for the bean.
     * @param width - the new width.
     * @param height - the new height.
     */
    public void setSize(int width, int height)
    {
        // The explicit size also becomes the preferred size, so layout managers keep it.
        super.setSize(width, height);
        _preferredSize = new Dimension(width, height);
    }


    /**
     * Setting a new size for the bean.
     * @param newSize - the new size.
     */
    public void setSize(Dimension newSize)
    {
        super.setSize(newSize);
        _preferredSize = newSize;
    }

    /**
     * Loads the language resources, then builds the UI. On a locale failure it records
     * errorTitle/errorDetail and returns before any component is created, so paint shows the error
     * screen. The later steps depend on their order. The tab pane must be set on app before
     * EditorContainer is created, because that constructor registers the scroll bar and status bar
     * with it. app's status bar only exists after that constructor has run, and the switch
     * listener and position listener below rely on it.
     */
    private void initializeEditor()
    {
        app.setViewState(app.getHost().getViewState());

        try
        {
            int localeSet = 0;

            if(_localeURL != null && _localeURL.trim().length() > 0)
            {
                _localeURL = resolveUrl(_localeURL);

                app.setLang(app.getHost().loadLocale(_localeURL));

                // An invalid file leaves localeSet at 0, so the locale code below is tried next.
                // That fallback does not clear the error fields set here.
                if(!app.getLang().isValid())
                {
                    errorTitle="Locale URL is not valid";
                    errorDetail="Please set LocaleURL Applet Parameter with a valid Locale URL";
                }
                else
                {
                    localeSet = 1;
                }
            }

            if (localeSet == 0)
            {
                String localeUrl = _localeCode;

                if (localeUrl == null)
                {
                    localeUrl = "en_US";
                }

                // Only these four codes have bundled files. A null code is treated as en_US.
                if (localeUrl != null && ((localeUrl.equals("en_US")) || (localeUrl.equals("de_DE")) || (localeUrl.equals("es_ES")) || (localeUrl.equals("fr_FR"))))
                {
                    URL url = null;
                    String content = null;

                    // The bundled locale files sit in a locale/ folder next to this class.
                    // Backslashes from a file path are turned into '/' before the file name is
                    // appended. If the folder cannot be found, getResource returns null, and the
                    // resulting exception lands in the generic catch below.
                    String requestCB = getClass().getResource("locale/").toString();
                    requestCB = requestCB.replace('\\', '/');

                    url = new URL(requestCB + "locale_" + localeUrl + ".xml");
                    content = app.getHost().fetchRemoteText(url.toString(), null);

                    // A null result sets no error, but the language stays unset, and the check
                    // below then stops initialization.
                    if (content != null)
                    {
                        LangBase langBase = app.getHost().parseLocale(content);

                        if (langBase != null && langBase.isValid())
                        {
                            app.setLang(langBase);
                        }
                        else
                        {
                            errorTitle = "Locale code is not valid";
                            errorDetail = "Please set LocaleCode Property with a valid Locale code";
                        }
                    }
                }
                else
                {
                    errorTitle = "Locale code is not valid";
                    errorDetail = "Please set LocaleCode Property with a valid Locale code";
                }
            }
        }
        catch (FileNotFoundException er)
        {
            errorTitle = "Locale file not found.";
            errorDetail = er.getMessage();
            return;
        }
        catch (Exception er)
        {

            errorTitle = "The following Exception was thrown when parsing Locale:";
            errorDetail = er.toString();
            er.printStackTrace();
            return;
        }

        // Nothing else is built without a language, because the tab titles and the dialog services
        // read from it.
        if (app.getLang() == null)
        {
            return;
        }

        app.setDataModel(app.getHost().getEditorModel());

        UIProxy uiProxy = new UIProxy(app);
        editor.addPositionListener((PositionListener) uiProxy);
        editor.addMouseMotionListener(uiProxy);
        editor.addMouseListener(uiProxy);
        editor.addDisplayChangeListener((DisplayChangeListener) uiProxy);

        editor.addKeyListener(uiProxy);
        app.setUiProxy(uiProxy);
        app.getHost().setUIProxy(uiProxy);
        app.setApiObject(this); // the "apiobject" of plug-in actions and clean-up processes

        EditorActivityListener editViewListener = new EditorActivityListener(app);
        app.getView().addMouseListener(editViewListener);
        app.getHost().addActivityListener(editViewListener);

        this.setLayout(new CardLayout());

        tabPane = new HostComponent(app);
        app.setTabPane(tabPane);

        // Must come after setTabPane and before the status bar is used, as explained above.
        _editorContainer = new EditorContainer(this);
        app.getTabPane().addTabAt(new String(app.getLang().getString("PN_WYG")), _editorContainer, HostComponent.VIEW_WYSIWYG);

        // sourceViewActive records whether the source tab is actually in the pane. setSourceView
        // compares it with the requested state.
        if (app.isSourceViewEnabled())
        {
            this.sourceViewActive = true;

            SourcePane sp = new SourcePane(app);

            app.setSourcePane(sp);

            if (app.getSourceWordWrap())
            {
                app.getPresentation().setLineWrap(true);
            }

            app.getTabPane().addTabAt(new String(app.getLang().getString("PN_SRCV")), app.getPresentation(), HostComponent.VIEW_SOURCE);
        }

        tabPane.setUiProxy(uiProxy);

        tabPane.setSwitchListener((EditorSwitchListener) app.getStatusBar());
        tabPane.setEditorView(app.getView());

        this.add(tabPane, "tabPanel");

        this.registerServices();
        app.getView().addPositionListener(app.getStatusBar());
        app.getTabPane().selectTab(HostComponent.VIEW_WYSIWYG);

        this.setInternalAcceleratorsEnabled(_debugMode);

        // Set before setReadOnly, because syncDesignView and syncEditView do nothing while
        // _initialized is false.
        _initialized = true;
        this.setReadOnly(getReadOnly()); // the first page leaves the actions enabled, as a loaded page does

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
		else
		{
			if (productName.equals("edit-on JavaBean SDK"))
			{
				app.setLookStyle("classic");
			}
		}

    }


    /**
     * Makes url absolute. With a non-empty last path, url is resolved relative to it. Otherwise
     * url must already be an absolute URL. Any MalformedURLException, including one from a
     * malformed last path, yields "file:/" plus the unchanged string: "locale.xml" with no last
     * path becomes "file:/locale.xml". A null url throws IllegalArgumentException.
     */
    String resolveUrl(String url)
    {
        if(url==null)
        {
            throw new IllegalArgumentException("paramater can't be null");
        }
        else
        {
            try
            {
                if(app.getLastPath()!=null && app.getLastPath().length()>0){
                    URL res = new URL(new URL(app.getLastPath()),url);
                    url=res.toString();
                }else{
                    URL res = new URL(url);
                    url=res.toString();
                }
            }
            catch (MalformedURLException ex)
            {
                url="file:/"+url;
            }
        }

        return(url);
    }



    /**
     * Switches the editor to the design-time presentation.
     */
    void syncDesignView()
    {
        if (_initialized)
        {
            editor.setShowLineNumbers(false);
            app.getTabPane().hideTabBar();
            app.getTabPane().repaint();
        }
    }


    /**
     * Switches the editor to the editing presentation.
     */
    void syncEditView()
    {
        // Editing presentation with line numbers on and the tab bar shown. It does nothing until
        // initialized.
        if (_initialized)
        {
            editor.setShowLineNumbers(true);
            app.getTabPane().showTabBar();
            app.getTabPane().repaint();
        }
    }


    /**
     * Fetches the contents of the given URL, with the given character encoding.
     * @param url - the URL from which the data should be fetched.
     * @param characterEncoding - the character encoding that should be used for the data to fetch.
     * @return - the content of the URL, or null if the editor is locked.
     * @exception Exception
     * @exception FileNotFoundException
     */
    public String getFileContents(String url, String characterEncoding) throws Exception
    {
        // Returns null only when the view is read-only, the document is unmodified and the bean is
        // locked.
        if (app.getView().isReadOnly() && !editor.isModified() && locked)
        {
            return (null);
        }
        String ret;
        try
        {
            ret = app.getHost().fetchRemoteText(url, characterEncoding);
        }
        catch (FileNotFoundException e)
        {
            errorTitle = "File not found exception:";
            errorDetail = e.toString();
            if (Beans.isDesignTime())
            {
                syncDesignView();
            }
            throw (e);
        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (ret);
    }


    /**
     * Renders the component onto the screen.
     * @param g - the Graphics object.
     */
    public void paint(Graphics g)
    {
        super.paint(g);
        // Error screen, shown when the license key failed or both error fields are set. It removes
        // all child components. Whoever clears the error must add tabPane back, which setConfig
        // and setLicenseKey do at design time.
        if (!licenseValid || (errorTitle != null && errorDetail != null))
        {
            this.removeAll();
            Dimension size = this.getSize();
            Font font = new Font("SansSerif", Font.BOLD, 12);
            FontMetrics metrics = g.getFontMetrics(font);
            String[] messages = null;
            String copyright = null;
            if(productName.equalsIgnoreCase("edit-on JavaBean SDK"))
            {
                copyright = "edit-on\u00Ae JavaBean Version " + version + " (c) 2000-2005 Example Software Inc.";
            }
            else
            {
                copyright = productName + " " + productVersion + " (c) 2000-2005 Example Software Inc.";
            }
            String primaryMessage = "";
            String secondaryMessage = "";

            // The startup message may hold lines separated by "\n". With exactly two lines the
            // second becomes the secondary message. With three or more, only the first is shown.
            // Error fields set below override both.
            if (app.getStartupInfo().getMessage() != null)
            {
                messages = app.getStartupInfo().getMessage().split("\n");
                primaryMessage = messages[0];
                if (messages.length == 2)
                {
                    secondaryMessage = messages[1];
                }
                else
                {
                    secondaryMessage = "";
                }
            }

            if (errorTitle != null)
            {
                primaryMessage = errorTitle;
            }
            if (errorDetail != null)
            {
                secondaryMessage = errorDetail;
            }
            System.out.println(primaryMessage);
            System.out.println(secondaryMessage);
            g.setColor(_startUpBackgroundColor);
            g.fillRect(0, 0, size.width, size.height);
            g.setColor(_startUpTextColor);
            g.setFont(font);
            // Three lines are centred on the panel. x is half the width minus half the text width.
            // The baselines sit half a line above the middle, half a line below it, and one and a
            // half lines below it. For a 400 x 300 panel, a 200-pixel string and a 16-pixel line
            // height, x = 100 and the baselines are 142, 158 and 174.
            g.drawString(copyright, (size.width / 2) - (metrics.stringWidth(copyright) / 2), (size.height / 2) - (metrics.getHeight() / 2));
            g.drawString(primaryMessage, (size.width / 2) - (metrics.stringWidth(primaryMessage) / 2), (size.height / 2) + (metrics.getHeight() / 2));
            g.drawString(secondaryMessage, (size.width / 2) - (metrics.stringWidth(secondaryMessage) / 2), (size.height / 2) + (metrics.getHeight() / 2) + metrics.getHeight());
        }
        // A design-time bean skipped initialization in its constructor, so its first paint builds
        // the UI here.
        if (!_initialized)
        {
            initializeEditor();
            _initialized = true;
        }

        // InitEvent fires at most once, and only when no error is pending. A paint that shows the
        // error screen leaves the event for a later paint.
        if (!_initEventFired && licenseValid && errorTitle==null && errorDetail==null)
        {
            _initEventFired = true;

            fireInitEvent(new InitEvent(this));

        }
    }


    /**
     * Encodes special characters of a HTML string
     * @param htmlString - the text to encode.
     * @return - the encoded text with encoded entities, null if the editor is locked.
     */
    public String encode(String htmlString)
    {
        // This guard recurs in most public methods. While locked and read-only, the call returns
        // null, false or "" without touching the document.
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        String ret = DocumentEditor.encodeText(htmlString, app.getEncoding(), app.getHost().getDefaultCharset());
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (ret);
    }


    /**
     * Decodes encoded characters of a HTML string.
     * @param htmlString - the text to decode.
     * @return - the decoded text with decoded entities, null if the editor is locked.
     */
    public String decode(String htmlString)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        String ret = DocumentEditor.decodeText(htmlString);
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (ret);
    }


    /**
     * Loads the user Settings (properties).
     */
    public void loadUserPreferences()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.loadUserPreferences();
    }


    /**
     * Initializes the user Settings (properties).
     */
    public void initializeUserPreferences()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.applyUserPreferences();
    }


    /**
     * Saves the user Settings (properties).
     */
    public void saveUserPreferences()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.saveUserPreferences();
    }

    /**
     * Sets the user Settings (properties) contained in 'properties'.
     * @param properties - the properties to set.
     */
    public void setUserPreferences(Properties properties)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.setProperties(properties);
    }


    /**
     * Returns the user Settings (properties).
     * @return - the current properties used.
     */
    public Properties getUserPreferences()
    {
        return (app.getProperties());
    }

    /**
     * Keys under which DialogFactory looks up shared objects. This runs after the language has
     * loaded, so "langbase" is set here.
     */
    private void registerServices()
    {
        Hashtable services = new Hashtable();
        services.put("bean", app.getEditorBean());
        services.put("windowsetting", app.getColorScheme());
        services.put("langbase", app.getLang());
        services.put("application", app);

        DialogFactory dialogFactory = new DialogFactory(services);
        app.setDialogFactory(dialogFactory);
    }


    /**
     * Requests the editor bean to get the focus.
     */
    public void requestFocus()
    {
        editor.requestFocus();
    }

    /**
     * Getting the CodeBase of the host application.
     * @return - the CodeBase of the host application.
     */
    public String getCodeBase()
    {
        return (editor.getDocumentEditor().getCodeBase());
    }


    /**
     * Setting the CodeBase of the host application.
     * @param codeBase - the CodeBase of the host application.
     */
    public void setCodeBase(String codeBase)
    {
        // The last path set here is the base against which resolveUrl, loadResolvedUrl and
        // insertHTMLDataFromURL resolve relative URLs. The current path and the document base
        // follow only when a current path already exists.
        app.setLastPath(codeBase);
        editor.getDocumentEditor().setCodeBase(codeBase);
        if (app.getCurrentPath() != null)
        {
            app.setCurrentPath(codeBase);
            editor.getDocumentEditor().setDocumentBase(codeBase);
        }
        if (Beans.isDesignTime())
        {
            _constructed = true;
            this.validate();
        }
    }


    /**
     * Getting the encoding of the editor.
     * @return - the encoding of the editor
     */
    public String getEncoding()
    {
        // Never returns null; an unset encoding is reported as an empty string.
        if (app.getEncoding() != null)
        {
            return (app.getEncoding());
        }
        return (new String());
    }


    /**
     * Setting the encoding of the editor.
     * @param encoding - the new encoding of the editor.
     */
    public void setEncoding(String encoding)
    {
        app.setEncoding(encoding);
    }


    /**
     * Returns whether only the content within the <body> tags is delivered at the output.
     * @return - whether only the content within the <body> tags is delivered at the output.
     */
    public boolean getBodyOnly()
    {
        return (app.isBodyOnly());
    }


    /**
     * If true, the output of getHTMLData(), getRawHTMLData() or getSelectedHTMLData() is reduced to the
     * content within the <body> tags.
     * @param bodyOnly - whether only the content within the <body> tags should be at the output
     */
    public void setBodyOnly(boolean bodyOnly)
    {
        app.setBodyOnly(bodyOnly);
    }


    /**
     * Sets whether spell checking is done while typing.
     * @param spellIt - whether do spell checking while typing
     */
    public void setRealTimeSpellingEnabled(boolean spellIt)
    {
        app.setRealTimeSpelling(spellIt);
    }


    /**
     * Returns whether the real time spelling is enabled or not.
     * @return - whether the real time spelling is enabled or not.
     */
    public boolean getRealTimeSpellingEnabled()
    {
        return (app.isRealTimeSpelling());
    }


    /**
     * Returns whether the internal accelerators are enabled or not.
     * @return - whether the internal accelerators are enabled or not.
     */
    public boolean getInternalAcceleratorsEnabled()
    {
        return (app.isInternalAcceleratorsEnabled());
    }


    /**
     * Sets whether the internal accelerators shall be enabled or not.
     * @param acceleratorsEnabled - whether the internal accelerators shall be enabled or not.
     */
    public void setInternalAcceleratorsEnabled(boolean acceleratorsEnabled)
    {
        // Before initialization the value is only kept in _debugMode.
        if (_initialized)
        {
            app.setInternalAcceleratorsEnabled(acceleratorsEnabled);
            app.getUiProxy().updateInternalAcceleratorEnabled();
        }
        else
        {
            _debugMode = acceleratorsEnabled;
        }
    }

    /**
     * Returns whether the numerical HTML entities are used for non-ASCII characters.
     * @return - whether the numerical HTML entities are used for non-ASCII characters.
     */
    public boolean getExportAsNumerical()
    {
        return (editor.getDocumentEditor().isExportAsNumerical());
    }


    /**
     * Sets whether the numerical HTML entities are used for non-ASCII characters.
     * @param exportNum - whether the numerical HTML entities shall be used for non-ASCII characters.
     */
    public void setExportAsNumerical(boolean exportNum)
    {
        if (_constructed)
        {
            editor.getDocumentEditor().setExportAsNumerical(exportNum);
        }
        else
        {
            _exportAsNumericalSet = true;
            _exportAsNumerical = exportNum;
        }
    }


    /**
     * Returns whether a nbsp character shall be automaticaly inserted into empty cells.
     * @return - whether a nbsp character shall be automaticaly inserted into empty cells.
     */
    public boolean getTableNbspFill()
    {
        return (editor.getDocumentEditor().isTableNbspFill());
    }


    /**
     * Sets whether a nbsp character shall be automaticaly inserted into empty cells.
     * @param fillSwitch - whether a nbsp character shall be automaticaly inserted into empty cells.
     */
    public void setTableNbspFill(boolean fillSwitch)
    {
        if (_constructed)
        {
            editor.getDocumentEditor().setTableNbspFill(fillSwitch);
        }
        else
        {
            _tableNbspFillSet = true;
            _tableNbspFill = fillSwitch;
        }
    }


    /**
     * Returns the image base URL (URL prefix used)
     * @return - the image base URL
     */
    public String getImageBase()
    {
        return (editor.getDocumentEditor().getImageBase());
    }


    /**
     * Sets the image base URL.
     * @param baseUrl - the image base URL that shall be used.
     */
    public void setImageBase(String baseUrl)
    {
        // Before construction the value is queued for both the image base and the base. After
        // construction only the image base changes.
        if (_constructed)
        {
            editor.getDocumentEditor().setImageBase(baseUrl);
        }
        else
        {
            _imageBaseSet = true;
            _imageBase = baseUrl;
            _baseSet = true;
            _base = baseUrl;
        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns the base URL (URL prefix used)
     * @return - the base URL
     */
    public String getBase()
    {
        return (editor.getDocumentEditor().getBase());
    }


    /**
     * Sets the base URL.
     * @param baseUrl - the base URL that shall be used.
     */
    public void setBase(String baseUrl)
    {
        if (_constructed)
        {
            editor.getDocumentEditor().setBase(baseUrl);
        }
        else
        {
            _baseSet = true;
            _base = baseUrl;
            _imageBaseSet = true;
            _imageBase = baseUrl;
        }

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns whether a nbsp character shall be automaticaly inserted between consecutive spaces.
     * @return - whether a nbsp character shall be automaticaly inserted between consecutive spaces.
     */
    public boolean getNbspFill()
    {
        return (editor.getDocumentEditor().isNbspFill());
    }


    /**
     * Sets whether a nbsp character shall be automaticaly inserted between consecutive spaces.
     * @param fillSwitch - whether a nbsp character shall be automaticaly inserted between consecutive spaces.
     */
    public void setNbspFill(boolean fillSwitch)
    {
        if (_constructed)
        {
            editor.getDocumentEditor().setNbspFill(fillSwitch);
        }
        else
        {
            _nbspFillSet = true;
            _nbspFill = fillSwitch;
        }
    }


    /**
     * Returns the URL of a style sheet which shall be loaded.
     * @return - the URL of a style sheet which shall be loaded.
     */
    public String getStyleSheetURL()
    {
        return (editor.getDocumentEditor().getStyleSheetURL());
    }


    /**
     * Sets the URL of a style sheet which shall be loaded.
     * @param styleSheetURL - the URL of a style sheet which shall be loaded.
     * @exception Exception
     */
    public void setStyleSheetURL(String styleSheetURL) throws Exception
    {
        if (_initialized)
        {
            if (_constructed)
            {
                try
                {
                    URL codeBase = null;                    
                    try
                    {
                        codeBase = new URL(this.getCodeBase());                                            
                    }
                    catch (Exception er)
                    {                    
                    }
                    editor.getDocumentEditor().setStyleSheetURL(new URL(codeBase, styleSheetURL).toString());
                }
                catch (Exception er)
                {
                    er.printStackTrace();
                    throw er;
                }
            }
            else
            {
                _styleSheetURLSet = true;
                _styleSheetURL = styleSheetURL;
            }
        }

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns if the editor only loads and saves custom colors.
     * @return - if the editor only loads and saves custom colors.
     */
    public boolean getCustomColorsOnly()
    {
        return (app.getCustomColorsOnly());
    }


    /**
     * Sets if the editor only loads and saves custom colors.
     * @param setSwitch - if the editor only loads and saves custom colors.
     */
    public void setCustomColorsOnly(boolean setSwitch)
    {
        app.setCustomColorsOnly(new Boolean(setSwitch));
    }


    /**
     * Returns if the editor only loads and saves custom symbols.
     * @return - if the editor only loads and saves custom symbols.
     */
    public boolean getCustomSymbolsOnly()
    {
        return (app.getCustomSymbolsOnly());
    }


    /**
     * Sets if the editor only loads and saves custom symbols.
     * @param setSwitch - if the editor only loads and saves custom symbols.
     */
    public void setCustomSymbolsOnly(boolean setSwitch)
    {
        app.setCustomSymbolsOnly(new Boolean(setSwitch));
    }


    /**
     * Returns the maximum number of undo/redo steps shall be allowed.
     * @return - the maximum number of undo/redo steps shall be allowed.
     */
    public int getMaxUndoRedoSteps()
    {
        return (editor.getDocumentEditor().getMaxUndoRedoSteps());
    }


    /**
     * Sets the maximum number of undo/redo steps shall be allowed.
     * @param steps - the maximum number of undo/redo steps shall be allowed.
     */
    public void setMaxUndoRedoSteps(int steps)
    {
        if (_constructed)
        {
            editor.getDocumentEditor().setMaxUndoRedoSteps(steps);
        }
        else
        {
            _maxUndoRedoStepsSet = true;
            _maxUndoRedoSteps = steps;
        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }

    

    /**
     * Returns if the internal font style management shall be used.
     * @return - if the internal font style management shall be used.
     */
    public boolean getOldFontStyleMode()
    {
        return (editor.getDocumentEditor().getOldFontStyleMode());
    }


    /**
     * Sets if the internal font style management shall be used.
     * @param oldMode - if the internal font style management shall be used.
     */
    public void setOldFontStyleMode(boolean oldMode)
    {
        if (_constructed)
        {
            editor.getDocumentEditor().setOldFontStyleMode(oldMode);
        }
        else
        {
            _oldFontStyleModeSet = true;
            _oldFontStyleMode = oldMode;
        }
    }


    /**
     * Returns whether the smart indent mode is enabled.
     * @return - whether the smart indent mode is enabled.
     */
    public boolean getSmartIndent()
    {
        return (editor.getDocumentEditor().isSmartIndent());
    }


    /**
     * Sets whether the smart indent mode is enabled.
     * @param indentSwitch - whether the smart indent mode is enabled.
     */
    public void setSmartIndent(boolean indentSwitch)
    {
        if (_constructed)
        {
            editor.getDocumentEditor().setSmartIndent(indentSwitch);
        }
        else
        {
            _smartIndentSet = true;
            _smartIndent = indentSwitch;
        }
    }


    /**
     * Returns whether only the WYSIWYG area is shown without the tab pane.
     * @return - whether only the WYSIWYG area is shown.
     */
    public boolean getShowWYSIWYGAreaOnly()
    {
        return (_wysiwygOnly);
    }


    /**
     * Sets whether only the WYSIWYG area is shown without the tab pane.
     * @param areaOnly - whether only the WYSIWYG area shall be shown.
     */
    public void setShowWYSIWYGAreaOnly(boolean areaOnly)
    {
        // Moves the selected tab's content out of the tab pane and adds it directly to this
        // CardLayout panel under the tab's title, or puts it back. The index and title are saved
        // so the content is reinserted at the same position. The call is ignored before
        // initialization and when the state would not change.
        if (_wysiwygSwitching)
        {
            return;
        }
        if (_wysiwygOnly == areaOnly)
        {
            return;
        }

        if (_initialized)
        {
            _wysiwygOnly = areaOnly;

            if (areaOnly)
            {
                _wysiwygComponent = tabPane.getSelectedContent();
                _savedTabIndex = tabPane.getSelectedIndex();
                _savedTabTitle = tabPane.getTitleAt(_savedTabIndex);
                // The pane's own change listener is detached first, so removing the tab does not
                // run tab-switch handling. It is re-added only after the content is back in the
                // pane.
                tabPane.removeChangeListener(tabPane);
                this.remove(tabPane);

                tabPane.detachTab(_savedTabIndex, _wysiwygComponent);
                this.add(_wysiwygComponent, _savedTabTitle);
            }
            else
            {
                this.remove(_wysiwygComponent);
                tabPane.add(_wysiwygComponent, _savedTabTitle, _savedTabIndex);

                tabPane.selectTab(_savedTabIndex);

                this.add(tabPane, "tabPanel");
                tabPane.addChangeListener(tabPane);
            }
            this.validate();

            app.setTabBarVisible(!areaOnly);
        }
    }


    /**
     * Sets the color of the window background.
     * @param color - the color of the window background.
     */
    public void setWindowFaceColor(Color color)
    {
        // UIManager holds global defaults. All three keys are set together because
        // updateComponentTreeUI reinstalls every default on this tree, so the two keys not being
        // changed must carry their current values or they would revert. Wrapping a color in
        // ColorUIResource marks it as a look-and-feel default. The keys are reset right
        // afterwards, so components created later get the look-and-feel defaults again.
        if (_constructed)
        {
            app.getHost().getColorScheme().setPanelBackground(color);
            UIManager.put("Panel.background", new ColorUIResource(color));

            UIManager.put("TabbedPane.selected", new ColorUIResource(getTabPaneActiveColor()));
            UIManager.put("TabbedPane.background", new ColorUIResource(getTabPaneInactiveColor()));
            SwingUtilities.updateComponentTreeUI(this);

            // revert the laf
            UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
            UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
            UIManager.put("TabbedPane.background", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));

            if (tabPane != null)
            {
                tabPane.refreshColors();
            }
            this.validate();
            this.repaint();
        }
        else
        {
            _windowFaceColorSet = true;
            _windowFaceColor = color;
        }
    }


    /**
     * Returns the color of the window background.
     * @return - the color of the window background.
     */
    public Color getWindowFaceColor()
    {
        return (app.getHost().getColorScheme().getPanelBackground());
    }


    /**
     * Returns the color of the active tab pane (used for the tab pane).
     * @return - the color of the active tab pane.
     */
    public Color getTabPaneActiveColor()
    {
        return (app.getHost().getColorScheme().getTabSelectedColor());
    }


    /**
     * Sets the color of the active tab pane (used for the tab pane).
     * @param color - the color of the active tab pane.
     */
    public void setTabPaneActiveColor(Color color)
    {
        // Follows the same UIManager sequence as setWindowFaceColor. The tab pane is refreshed
        // only once it exists. Before construction the color is queued instead.
        if (_constructed)
        {
            app.getHost().getColorScheme().setTabSelectedColor(color);
            if (tabPane != null)
            {

                UIManager.put("TabbedPane.selected", new ColorUIResource(color));

                UIManager.put("Panel.background", new ColorUIResource(getWindowFaceColor()));
                UIManager.put("TabbedPane.background", new ColorUIResource(getTabPaneInactiveColor()));

                SwingUtilities.updateComponentTreeUI(this);

                // revert the laf
                UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
                UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
                UIManager.put("TabbedPane.background", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));

                tabPane.validate();
                tabPane.repaint();
            }
            this.validate();
            this.repaint();
        }
        else
        {
            _tabPaneActiveColorSet = true;
            _tabPaneActiveColor = color;
        }
    }


    /**
     * Returns the color of the inactive tab pane (used for the tab pane).
     * @return - the color of the inactive tab pane.
     */
    public Color getTabPaneInactiveColor()
    {
        return (app.getHost().getColorScheme().getTabBackground());
    }


    /**
     * Sets the color of the inactive tab pane (used for the tab pane).
     * @param color - the color of the inactive tab pane.
     */
    public void setTabPaneInactiveColor(Color color)
    {
        // Follows the same UIManager sequence as setWindowFaceColor, with this key carrying the
        // new value.
        if (_constructed)
        {
            app.getHost().getColorScheme().setTabBackground(color);
            if (tabPane != null)
            {

                UIManager.put("TabbedPane.background", new ColorUIResource(color));

                UIManager.put("Panel.background", new ColorUIResource(getWindowFaceColor()));
                UIManager.put("TabbedPane.selected", new ColorUIResource(getTabPaneActiveColor()));

                SwingUtilities.updateComponentTreeUI(this);

                // revert the laf
                UIManager.put("TabbedPane.background", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));
                UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
                UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));

                tabPane.validate();
                tabPane.repaint();
            }
            this.validate();
            this.repaint();
        }
        else
        {
            _tabPaneInactiveColorSet = true;
            _tabPaneInactiveColor = color;
        }
    }


    /**
     * Returns the color of the inner text.
     * @return - the color of the inner text.
     */
    public Color getInnerTextColor()
    {
        return (app.getHost().getColorScheme().getTextForeground());
    }


    /**
     * Sets the color of the inner text.
     * @param color - the color of the inner text.
     */
    public void setInnerTextColor(Color color)
    {
        if (_constructed)
        {
            app.getHost().getColorScheme().setTextForeground(color);
            if (tabPane != null)
            {
                tabPane.refreshInnerText();
                tabPane.validate();
                tabPane.repaint();
            }
            this.validate();
            this.repaint();
        }
        else
        {
            _innerTextColorSet = true;
            _innerTextColor = color;
        }
    }


    /**
     * Returns the color of the start up screen text.
     * @return - the color of the start up screen text.
     */
    public Color getStartUpScreenTextColor()
    {
        return (_startUpTextColor);
    }


    /**
     * Sets the color of the start up screen text.
     * @param color - the color of the start up screen text.
     */
    public void setStartUpScreenTextColor(Color color)
    {
        _startUpTextColor = color;
        repaint();
    }


    /**
     * Returns the color of the start up screen background.
     * @return - the color of the start up screen background.
     */
    public Color getStartUpScreenBackGroundColor()
    {
        return (_startUpBackgroundColor);
    }


    /**
     * Sets the color of the start up screen background.
     * @param color - the color of the start up screen background.
     */
    public void setStartUpScreenBackGroundColor(Color color)
    {
        _startUpBackgroundColor = color;
        repaint();
    }


    /**
     * Returns the color of the three-dimensional dark edge.
     * @return - the color of the three-dimensional dark edge.
     */
    public Color getDarkEdgeColor()
    {
        return (app.getHost().getColorScheme().getShadowColor());
    }


    /**
     * Sets the color of the three-dimensional dark edge.
     * @param color - the color of the three-dimensional dark edge.
     */
    public void setDarkEdgeColor(Color color)
    {
        if (_constructed)
        {
            app.getHost().getColorScheme().setShadowColor(color);
            if (tabPane != null)
            {
                tabPane.refreshEdges();
            }
        }
        else
        {
            _darkEdgeColorSet = true;
            _darkEdgeColor = color;
        }
    }


    /**
     * Returns the color of the three-dimensional light edge.
     * @return - the color of the three-dimensional light edge.
     */
    public Color getLightEdgeColor()
    {
        return (app.getHost().getColorScheme().getLightBackground());
    }


    /**
     * Sets the color of the three-dimensional light edge.
     * @param color - the color of the three-dimensional light edge.
     */
    public void setLightEdgeColor(Color color)
    {
        if (_constructed)
        {
            app.getHost().getColorScheme().setLightBackground(color);
            if (tabPane != null)
            {
                tabPane.refreshEdges();
            }
        }
        else
        {
            _lightEdgeColorSet = true;
            _lightEdgeColor = color;
        }
    }


    /**
     * Sets the base directory for the dtd files.
     * @param dtdBase - the base directory for the dtd files.
     */
    public void setDTDBase(String dtdBase)
    {
        app.getHost().setDtdBase(dtdBase);
    }


    /**
     * Returns the base directory for the dtd files.
     * @return - the base directory for the dtd files.
     */
    public String getDTDBase()
    {
        return (app.getHost().getDtdBase());
    }


    /**
     * Sets the code of the locale file that shall be loaded.
     * @param localeToUse - the code of the locale file that shall be loaded.
     * @exception Exception
     */
    public void setLocaleCode(String localeToUse) throws Exception
    {
        // Acts only after initialization; before that, the code is neither stored nor loaded. The
        // code is stored before it is validated, so a rejected code is still returned by
        // getLocaleCode. If the bundled file yields no content, the language, dialogs and tab
        // titles keep their previous values.
        if (_initialized)
        {
            _localeCode = localeToUse;
            if (localeToUse == null || !((localeToUse.equals("en_US")) || (localeToUse.equals("de_DE")) || (localeToUse.equals("es_ES")) || (localeToUse.equals("fr_FR"))))
            {
                throw new Exception("Locale code is not correct");
            }

            String content = null;
            URL url = null;

            String requestCB = getClass().getResource("locale/").toString();

            requestCB = requestCB.replace('\\', '/');

            url = new URL(requestCB + "locale_" + localeToUse + ".xml");

            content = app.getHost().fetchRemoteText(url.toString(), null);
            if (content != null)
            {
                LangBase lang = app.getHost().parseLocale(content);

                app.setLang(lang);
                if (app.getDialogFactory() != null)
                {
                    app.getDialogFactory().setLangBase(lang);
                }
                if (app.getTabPane() != null)
                {
                    app.getTabPane().setTabTitle(HostComponent.VIEW_WYSIWYG, lang.getString("PN_WYG"));
                    app.getTabPane().setTabTitle(HostComponent.VIEW_SOURCE, lang.getString("PN_SRCV"));
                }
            }
            app.getTabPane().refreshTabs();
        }

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns the code of the locale file that shall be loaded.
     * @return - the code of the locale file that shall be loaded.
     */
    public String getLocaleCode()
    {
        return (_localeCode);
    }



    /**
     * Sets the URL of the locale file that shall be loaded.
     * @param localeURL - the URL of the locale file that shall be loaded.
     * @exception Exception
     */
public void setLocaleURL(String localeURL) throws Exception
    {
        // Acts only after initialization. A null URL becomes "" and is then resolved like any
        // other URL, as in resolveUrl. The finally block clears the view's editable flag and
        // refreshes the tabs even when loading fails, and the failure is rethrown.
        if (_initialized)
        {
            _localeURL = localeURL;

            try
            {
                if(localeURL==null)
                    localeURL="";

                localeURL = resolveUrl(localeURL);


                LangBase lang = app.getHost().loadLocale(localeURL);                


                app.setLang(lang);
                app.getDialogFactory().setLangBase(lang);
                app.getTabPane().setTabTitle(HostComponent.VIEW_WYSIWYG, lang.getString("PN_WYG"));
                app.getTabPane().setTabTitle(HostComponent.VIEW_SOURCE, lang.getString("PN_SRCV"));
            }
            catch (Exception ex)
            {
                throw ex;
            }
            finally{
                app.getView().setEditable(false);
                app.getTabPane().refreshTabs();
            }

        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns the URL of the locale file that shall be loaded.
     * @return - the URL of the locale file that shall be loaded.
     */
    public String getLocaleURL()
    {
        return (_localeURL);
    }


    /**
     * Sets the number of rows for the table to be inserted.
     * @param numRows - the number of rows for the table to be inserted.
     */
    public void setNumRows(int numRows)
    {
        app.setTableRows(numRows);
    }


    /**
     * Returns the number of rows for the table to be inserted.
     * @return - the number of rows for the table to be inserted.
     */
    public int getNumRows()
    {
        return (app.getTableRows());
    }


    /**
     * Sets the number of columns for the table to be inserted.
     * @param numColumns - the number of columns for the table to be inserted.
     */
    public void setNumCols(int numColumns)
    {
        app.setTableCols(numColumns);
    }


    /**
     * Returns the number of columns for the table to be inserted.
     * @return - the number of columns for the table to be inserted.
     */
    public int getNumCols()
    {
        return (app.getTableCols());
    }


    /**
     * Sets the table width for the table to be inserted.
     * @param width - the table width for the table to be inserted.
     */
    public void setTableWidth(String width)
    {
        app.setOverallWidth(width);
    }


    /**
     * Returns the table width for the table to be inserted.
     * @return - the table width for the table to be inserted.
     */
    public String getTableWidth()
    {
        return (app.getOverallWidth());
    }


    /**
     * Sets the row height for the table to be inserted.
     * @param height - the row height for the table to be inserted.
     */
    public void setRowHeight(String height)
    {
        app.setRowHeight(height);
    }


    /**
     * Returns the row height for the table to be inserted.
     * @return - the row height for the table to be inserted.
     */
    public String getRowHeight()
    {
        return (app.getRowHeight());
    }


    /**
     * Sets the column width for the table to be inserted.
     * @param width - the column width for the table to be inserted.
     */
    public void setColWidth(String width)
    {
        app.setColWidth(width);
    }


    /**
     * Returns the column width for the table to be inserted.
     * @return - the column width for the table to be inserted.
     */
    public String getColWidth()
    {
        return (app.getColWidth());
    }


    /**
     * Getting statistics values about the current document.
     * @return - statistics values about the current document.
     */
    public Hashtable getStatistics()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        Hashtable statistics = app.getHost().getStatistics();
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (statistics);
    }


    /**
     * Enables or disables the source view tab.
     * @param sourceViewEnabled - whether the source view tab is enabled.
     */
    public void setSourceView(boolean sourceViewEnabled)
    {
        // The app flag changes first, and it stays changed even if leaving the source tab is
        // refused below. The source tab is always inserted and removed at index 1, right after the
        // WYSIWYG tab at index 0.
        app.setSourceViewEnabled(sourceViewEnabled);
        boolean repaint = false;
        if (_initialized)
        {
            // Switches away from the source tab before touching the tabs. If the pane refuses the
            // switch, the method returns with the tabs unchanged.
            if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_SOURCE)
            {
                app.getTabPane().selectTab(HostComponent.VIEW_WYSIWYG);
                if (!app.getTabPane().canSwitchTabs())
                {
                    if (Beans.isDesignTime())
                    {
                        syncDesignView();
                    }
                    return;
                }
            }

            if (this.sourceViewActive && !sourceViewEnabled)
            {
                this.sourceViewActive = false;
                app.getTabPane().removeTab(
                    app.getLang().getString("PN_SRCV"),
                    app.getPresentation(),
                    1);
                repaint = true;

            }
            else if (!this.sourceViewActive && sourceViewEnabled)
            {
                this.sourceViewActive = true;
                // An existing source pane is reused with the current word-wrap setting. A new one
                // is created only when none exists.
                if (app.getPresentation() == null)
                {
                    SourcePane sp = new SourcePane(app);
                    app.setSourcePane(sp);
                }
                else
                {
                    app.getPresentation().setLineWrap(app.getSourceWordWrap());
                }
                app.getTabPane().addTabAt(
                    new String(app.getLang().getString("PN_SRCV")),
                    app.getPresentation(),
                    1);
                app.getTabPane().selectTab(HostComponent.VIEW_WYSIWYG);
                repaint = true;
            }
        }
        if (repaint)
        {
            app.getTabPane().validate();
            app.getTabPane().repaint();
            this.validate();
            this.repaint();
        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns whether the source view tab is enabled.
     * @return - whether the source view tab is enabled.
     */
    public boolean getSourceView()
    {
        return (app.isSourceViewEnabled());
    }


    /**
     * Sets whether the text in the Source Tab shall be word wrapped. This property only applies if
     * the Source Tab is enabled.
     * @param isWordWrap - whether the text in the Source Tab shall be word wrapped.
     */
    public void setSourceViewWordWrap(boolean isWordWrap)
    {
        app.setSourceWordWrap(isWordWrap);
        // Word wrap is applied when the source tab is added, so an enabled tab is removed and
        // added again to pick up the new setting.
        if (app.isSourceViewEnabled())
        {
            this.setSourceView(false);
            this.setSourceView(true);
        }
    }


    /**
     * Returns whether the text in the Source Tab is word wrapped.
     * @return - whether the text in the Source Tab is word wrapped.
     */
    public boolean getSourceViewWordWrap()
    {
        return (app.getSourceWordWrap());
    }


    /**
     * Sets whether the new document dialog is shown.
     * @param showDialog - whether the new document dialog is shown.
     */
    public void setNewDocumentDialog(boolean showDialog)
    {
        app.setNewDocumentDialog(showDialog);
    }


    /**
     * Returns whether the new document dialog is shown.
     * @return - whether the new document dialog is shown.
     */
    public boolean getNewDocumentDialog()
    {
        return (app.isNewDocumentDialog());
    }


    /**
     * Sets the class of the dialog bean that replaces the Open HTML dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setOpenHTMLDlg(String className)
    {
        // The class name is always stored. It reaches the dialog factory only when one exists,
        // which registerServices creates during initialization.
        _openHTMLDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setLoadDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Open HTML dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getOpenHTMLDlg()
    {
        return (_openHTMLDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Insert HTML dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setInsertHTMLDlg(String className)
    {
        _insertHTMLDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setInsertHtmlDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Insert HTML dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getInsertHTMLDlg()
    {
        return (_insertHTMLDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Insert Image dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setInsertImageDlg(String className)
    {
        _insertImageDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setImageDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Insert Image dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getInsertImageDlg()
    {
        return (_insertImageDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Image Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setEditImagePropertiesDlg(String className)
    {
        _editImagePropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setImagePropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Image Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getEditImagePropertiesDlg()
    {
        return (_editImagePropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Insert Hyperlink dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setInsertHrefDlg(String className)
    {
        _insertHrefDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setLinkDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Insert Hyperlink dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getInsertHrefDlg()
    {
        return (_insertHrefDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Insert Bookmark dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setInsertBookmarkDlg(String className)
    {
        _insertBookmarkDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setBookmarkDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Insert Bookmark dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getInsertBookmarkDlg()
    {
        return (_insertBookmarkDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Insert Table dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setInsertTableDlg(String className)
    {
        _insertTableDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setInsertTableDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Insert Table dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getInsertTableDlg()
    {
        return (_insertTableDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Color dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setColorDlg(String className)
    {
        _colorDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setColorDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Color dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getColorDlg()
    {
        return (_colorDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Insert Span dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setInsertSpanDlg(String className)
    {
        _insertSpanDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setSpanDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Insert Span dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getInsertSpanDlg()
    {
        return (_insertSpanDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Insert Custom Tag dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setInsertCustomTagDlg(String className)
    {
        _insertCustomTagDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setCustomTagDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Insert Custom Tag dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getInsertCustomTagDlg()
    {
        return (_insertCustomTagDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Cell Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setCellPropertiesDlg(String className)
    {
        _cellPropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setCellPropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Cell Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getCellPropertiesDlg()
    {
        return (_cellPropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Row Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setRowPropertiesDlg(String className)
    {
        _rowPropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setRowPropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Row Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getRowPropertiesDlg()
    {
        return (_rowPropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Column Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setColumnPropertiesDlg(String className)
    {
        _columnPropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setColumnPropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Column Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getColumnPropertiesDlg()
    {
        return (_columnPropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Bookmark Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setEditBookmarkPropertiesDlg(String className)
    {
        _editBookmarkPropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setBookmarkPropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Bookmark Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getEditBookmarkPropertiesDlg()
    {
        return (_editBookmarkPropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Hyperlink Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setEditHrefPropertiesDlg(String className)
    {
        _editHrefPropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setLinkPropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Hyperlink Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getEditHrefPropertiesDlg()
    {
        return (_editHrefPropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Comment Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setEditCommentTagPropertiesDlg(String className)
    {
        _editCommentTagPropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setNodePropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Comment Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getEditCommentTagPropertiesDlg()
    {
        return (_editCommentTagPropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Tag Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setEditTagPropertiesDlg(String className)
    {
        _editTagPropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setTagClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Tag Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getEditTagPropertiesDlg()
    {
        return (_editTagPropertiesDlg);
    }


    /**
     * Sets the class of the dialog bean that replaces the Table Properties dialog (null: the built-in one).
     * @param className - the class name of the dialog bean.
     */
    public void setTablePropertiesDlg(String className)
    {
        _tablePropertiesDlg = className;
        if (app.getDialogFactory() != null)
        {
            app.getDialogFactory().setTablePropertiesDialogClass(className);
        }
    }


    /**
     * Returns the class of the dialog bean that replaces the Table Properties dialog.
     * @return - the class name, or null for the built-in dialog.
     */
    public String getTablePropertiesDlg()
    {
        return (_tablePropertiesDlg);
    }


    /**
     * Adds a new uiProxyStateListener.
     * @param listener - the listener to be added.
     */
    public void addUIProxyStateListener(UIProxyStateListener listener)
    {
        app.getUiProxy().addStateListener(listener);
    }


    /**
     * Removes a uiProxyStateListener.
     * @param listener - the listener to be removed.
     */
    public void removeUIProxyStateListener(UIProxyStateListener listener)
    {
        app.getUiProxy().removeStateListener(listener);
    }


    /**
     * Adds a new InitListener.
     * @param listener - the listener to be added.
     */
    public void addInitListener(InitListener listener)
    {
        // Copy-on-write: the vector is replaced rather than changed in place, so fireInitEvent can
        // iterate its snapshot while listeners are added or removed. A listener already present is
        // not added twice.
        Vector clone = (this.initListeners == null) ? (new Vector()) : ((Vector) initListeners.clone());
        if (!clone.contains(listener))
        {
            clone.addElement(listener);
            this.initListeners = clone;
        }
    }


    /**
     * Removes a InitListener.
     * @param listener - the listener to be removed.
     */
    public void removeInitListener(InitListener listener)
    {
        if (initListeners != null && initListeners.contains(listener))
        {
            Vector clone = (Vector) this.initListeners.clone();
            clone.removeElement(listener);
            this.initListeners = clone;
        }
    }


    /**
     * Fires a InitEvent.
     * @param e - the event to be fired.
     */
    protected void fireInitEvent(InitEvent e)
    {
        if (initListeners != null)
        {
            // The field is read once, so listener changes made during the loop affect only later
            // events.
            Vector listeners = this.initListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
            {
                ((InitListener) listeners.elementAt(i)).beanInitiated(e);
            }
        }
    }


    /**
     * Adds a custom MouseListener to the editor view.
     * @param listener - is a custom MouseListener to add.
     */
    public void addMouseListener(MouseListener listener)
    {
        app.getView().addMouseListener(listener);
    }


    /**
     * Removes the specified custom MouseListener from the editor view.
     * @param listener - a custom MouseListener to remove.
     */
    public void removeMouseListener(MouseListener listener)
    {
        try
        {
            app.getView().removeMouseListener(listener);
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Replays every value that a setter queued while _constructed was false, and clears each flag
     * after use so a second call does nothing. Failures from the style sheet and config setters
     * are swallowed so the remaining settings still apply. Image base and base share their queued
     * value, because either setter stores into both, so both end up with whichever was set last.
     */
    private void applyPendingSettings()
    {
        if (_darkEdgeColorSet)
        {
            this.setDarkEdgeColor(_darkEdgeColor);
            _darkEdgeColorSet = false;
        }
        if (_exportAsNumericalSet)
        {
            this.setExportAsNumerical(_exportAsNumerical);
            _exportAsNumericalSet = false;
        }
        if (_imageBaseSet)
        {
            this.setImageBase(_imageBase);
            _imageBaseSet = false;
        }
        if (_baseSet)
        {
            this.setBase(_base);
            _baseSet = false;
        }
        if (_innerTextColorSet)
        {
            this.setInnerTextColor(_innerTextColor);
            _innerTextColorSet = false;
        }
        if (_lightEdgeColorSet)
        {
            this.setLightEdgeColor(_lightEdgeColor);
            _lightEdgeColorSet = false;
        }
        if (_maxUndoRedoStepsSet)
        {
            this.setMaxUndoRedoSteps(_maxUndoRedoSteps);
            _maxUndoRedoStepsSet = false;
        }
        if (_nbspFillSet)
        {
            this.setNbspFill(_nbspFill);
            _nbspFillSet = false;
        }
        if (_oldFontStyleModeSet)
        {
            this.setOldFontStyleMode(_oldFontStyleMode);
            _oldFontStyleModeSet = false;
        }
        if (_smartIndentSet)
        {
            this.setSmartIndent(_smartIndent);
            _smartIndentSet = false;
        }
        if (_styleSheetURLSet)
        {
            try
            {
                this.setStyleSheetURL(_styleSheetURL);
            }
            catch (Exception ex)
            {
            }
            _styleSheetURLSet = false;
        }
        if (_tableNbspFillSet)
        {
            this.setTableNbspFill(_tableNbspFill);
            _tableNbspFillSet = false;
        }
        if (_tabPaneActiveColorSet)
        {
            this.setTabPaneActiveColor(_tabPaneActiveColor);
            _tabPaneActiveColorSet = false;
        }
        if (_windowFaceColorSet)
        {
            this.setWindowFaceColor(_windowFaceColor);
            _windowFaceColorSet = false;
        }
        if (_tabPaneInactiveColorSet)
        {
            this.setTabPaneInactiveColor(_tabPaneInactiveColor);
            _tabPaneInactiveColorSet = false;
        }
        if (_configPending)
        {
            try
            {
                this.setConfig(_config);
            }
            catch (Exception ex)
            {
            }
            _configPending = false;
        }
    }


    /**
     * Sets a valid license key.
     * @param productKey - is the Product Key.
     * @exception Exception
     */
    public void setLicenseKey(String productKey) throws Exception
    {
        // licensed and licenseValid are set before loadPage, so a failure only needs to clear
        // licenseValid. That makes paint show the error screen, and StartupThread then locks the
        // editor. Outside design time the failure is rethrown.
        _licenseKey = productKey;
        try
        {
            licensed = true;
            licenseValid = true;
            editor.loadPage(productKey, productName);
            _constructed = true;
            if (Beans.isDesignTime())
            {
                // paint removes all children while an error is shown, so the tab pane is added
                // back once the key is accepted. Queued settings are applied now that _constructed
                // is true.
                if (tabPane != null)
                {
                    this.removeAll();
                    this.add(tabPane, "tabPanel");
                }
                applyPendingSettings();
                this.repaint();
            }
        }
        catch (Exception ex)
        {
            licenseValid = false;
            this.removeAll();
            this.repaint();
            if (!Beans.isDesignTime())
            {
                throw ex;
            }
        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns the set valid license key.
     * @return - the set valid license key.
     */
    public String getLicenseKey()
    {
        return (_licenseKey);
    }


    /**
     * Getting the LangBase object used by the application.
     * @return - the LangBase object used by the application.
     */
    public LangBase getLangBase()
    {
        return (app.getLang());
    }


    /**
     * Returns a list of class names or tag names that apply to the text in the current position.
     * @return -  a list of class names or tag names that apply to the text in the current position.
     */
    public Vector getCurrentClasses()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        Vector classNames = editor.getDocumentEditor().listClasses(app.getViewState().getAnchor());
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (classNames);
    }


    /**
     * Returns the name of the class that applies to the text in the current position.
     * @return - the name of the class that applies to the text in the current position.
     */
    public String getCurrentClass()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        String className = editor.getDocumentEditor().getCurrentClass(app.getViewState().getAnchor());
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (className);
    }


    /**
     * Returns the name of current StyleSheet (rule) applied on the text in the current position.
     * @return - the name of current StyleSheet (rule) applied on the text in the current position.
     */
    public String getCurrentAdvancedStyleSheetItem()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        String styleSheetName = editor.getDocumentEditor().getCurrentClass(app.getViewState().getAnchor());
        // When no class applies, this falls back to the name of the style sheet of the style item
        // at the anchor.
        if (styleSheetName == null)
        {
            styleSheetName = editor.getDocumentEditor().getStyleItem(app.getViewState().getAnchor()).getStyleSheet().getName();
        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (styleSheetName);
    }


    /**
     * Returns the list of the StyleSheets that apply on text in the current position.
     * @return - the list of the StyleSheets that apply on text in the current position.
     */
    public Vector getAdvancedStyleSheetItems()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        // Merges names without duplicates, keeping the order in which they were first seen. At the
        // start of the body, with advanced styles present, the order is style sheet items, then
        // selectors at the anchor. Otherwise it is header names, then selectors, then style sheet
        // items.
        boolean hasAdvancedStyles = false;
        Vector styleSheets = null;
        hasAdvancedStyles = app.getHost().hasAdvancedStyles();

        boolean isFirstInBody = false;
        if (hasAdvancedStyles)
        {
            isFirstInBody = app.getHost().isFirstInBody(app.getViewState().getAnchor());
        }

        if (isFirstInBody && hasAdvancedStyles)
        {
            styleSheets = app.getHost().getStyleSheetItems(true);

            Vector tempStyles = app.getHost().getStyleSelectors(app.getViewState().getAnchor(), true);

            for (int i = 0; i < tempStyles.size(); i++)
            {
                if (!styleSheets.contains(tempStyles.elementAt(i)))
                {
                    styleSheets.addElement(tempStyles.elementAt(i));
                }
            }
            return (styleSheets);
        }

        // The header list is cloned so appending to it leaves app's list unchanged.
        styleSheets = (Vector) (app.getHeaderNameList().clone());

        Vector tempStyles = app.getHost().getStyleSelectors(app.getViewState().getAnchor(), true);

        for (int i = 0; i < tempStyles.size(); i++)
        {
            if (!styleSheets.contains(tempStyles.elementAt(i)))
            {
                styleSheets.addElement(tempStyles.elementAt(i));
            }
        }

        Vector styles = app.getHost().getStyleSheetItems(true);

        for (int i = 0; i < styles.size(); i++)
        {
            if (!styleSheets.contains(styles.elementAt(i)))
            {
                styleSheets.addElement(styles.elementAt(i));
            }
        }

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (styleSheets);
    }


    /**
     * Returns the config of the bean.
     * @return - the config of the bean.
     */
    public String getConfig()
    {
        return (_config);
    }


    /**
     * Sets the config of the bean.
     * @param configUrl - the config of the bean.
     * @exception Exception
     */
    public void setConfig(String configUrl) throws Exception
    {
        // The error fields are cleared first so that, once parsing succeeds, paint can show the
        // editor again and fire the InitEvent. Any failure sets them again before rethrowing.
        errorTitle = null;
        errorDetail = null;
        if (_initialized)
        {
            _config = configUrl;
            // Before construction the URL is only queued through _configPending.
            if (_constructed)
            {
                try
                {
                    ConfigParser configParser = new ConfigParser(app, _config);
                    configParser.parse();
                    app.getHost().applyEditorSettings(app.getCleanUpService());
                    app.getHost().applySpellSettings(this.getRealTimeSpellingEnabled(), app.getSpellChecker());
                }
                catch (Exception ex)
                {
                    errorTitle = "The following Exception was thrown when parsing Configuration File:";
                    errorDetail = ex.toString();
                    throw ex;
                }
                
                // After the config has been applied, the host's current template is set and
                // reloaded into the editor. Its failures are reported separately from config
                // failures.
                try
                {
                    this.setTemplate(app.getHost().getTemplate(), false);                                        
                    reloadTemplate();                                        
                }
                catch (Exception ex)
                {
                    errorTitle = "The following Exception was thrown when parsing Template File:";
                    errorDetail = ex.toString();                    
                    throw ex;
                }                
            }
            else
            {
                _config = configUrl;
                _configPending = true;
            }
        }
        if (Beans.isDesignTime())
        {
            if (tabPane != null)
            {
                this.removeAll();
                this.add(tabPane, "tabPanel");
            }
            syncDesignView();
            this.repaint();
        }
    }


    /**
     * Adds plugin actions or sets custom properties from a XML File.
     * @param configUrl - the config of the actions.
     * @exception Exception
     */
    public void setActionsConfig(String configUrl) throws Exception
    {
        errorTitle = null;
        errorDetail = null;
        if (_initialized)
        {
            _actionsConfig = configUrl;
            if (_constructed)
            {
                try
                {
                    MenuXmlParser configParser = new MenuXmlParser(_actionsConfig);
                    ActionXmlHandler listener = new ActionXmlHandler(app.getHost(), app.getUiProxy(), app);
                    configParser.setActionListener(listener);
                    configParser.setMenuBuilder(new MenuBuilder(app.getLang(), new BeanInputHandler(app)));

                    configParser.parse();
                    // Once plug-in actions are loaded, the internal accelerators are turned off.
                    this.setInternalAcceleratorsEnabled(false);                    
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    errorTitle = "The following Exception was thrown when parsing UI Configuration File:";
                    errorDetail = ex.toString();
                    throw ex;
                }
            }
            else
            {
                _actionsConfig = configUrl;
                _configPending = true;
            }
        }
    }


    /**
     * Returns the config of the Actions.
     * @return - the config of the Actions.
     */
    public String getActionsConfig()
    {
        return (_actionsConfig);
    }


    /**
     * Returns the active spell checker.
     * @return - the active spell checker.
     */
    public String getActiveSpellChecker()
    {
        return (app.getActiveSpellChecker());
    }


    /**
     * Sets the active spell checker.
     * @param activeSpellChecker - the active spell checker.
     */
    public void setActiveSpellChecker(String activeSpellChecker)
    {
        app.setActiveSpellChecker(activeSpellChecker);
        app.getHost().applySpellSettings(app.isRealTimeSpelling(), app.getSpellChecker());
    }


    /**
     * Loads an HTML content from remote URL to an editor canvas. This method substitutes the currently
     * edited content in the canvas.
     * @param sourceURL - the remote URL.
     * @exception Exception
     */
    public void setHTMLDataFromURL(String sourceURL) throws Exception
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        String url = null;
        // Only the part before '?' is unescaped, and the query is kept as given:
        // "my%20page.html?q=a%20b" becomes "my page.html?q=a%20b".
        if (sourceURL.indexOf("?") != -1)
        {
            String unescapedString = UrlUtils.unescape(sourceURL.substring(0, sourceURL.indexOf("?")));
            String questionMarkString = sourceURL.substring(sourceURL.indexOf("?"));
            url = unescapedString + questionMarkString;
        }
        else
        {
            url = UrlUtils.unescape(sourceURL);
        }

        // Real-time spelling is paused while loading and restored on both the success and the
        // failure path.
        boolean wasSpellCheckOn = app.isRealTimeSpelling();
        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(false);
        }

        try
        {
            loadResolvedUrl(url);
        }
        catch (Exception ex)
        {
            if (wasSpellCheckOn)
            {
                app.setRealTimeSpelling(true);
            }
            throw ex;
        }

        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(true);
        }
        setCaretOnCanvas();
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }

        // Re-applies the current read-only mode to the new content and fires a state change. Every
        // method that modifies the document ends this way.
        this.setReadOnly(getReadOnly());
    }

    /**
     * Resolves url against the last path. When the last path is not a valid URL, the context is
     * null and url must be absolute.
     */
    boolean loadResolvedUrl(String url) throws Exception
    {
        try
        {
            URL codeBase = null;
            try
            {
                codeBase = new URL(app.getLastPath());                
            }
            catch (Exception er)
            {
            }
            return (loadContent(new URL(codeBase, url).toString(), null, false));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }        
    }


    /**
     * Loads an html content from a given string. This method substitutes the currently edited content in
     * the canvas.
     * @param htmlString - the string source of an HTML page.
     */
    public void setHTMLData(String htmlString)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        // null is loaded as an empty document. Load failures are swallowed here because
        // loadContent has already reported them in a dialog.
        if (htmlString == null)
        {
            htmlString = "";
        }

        boolean wasSpellCheckOn = app.isRealTimeSpelling();
        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(false);
        }

        try
        {
            loadContent(null, htmlString, false);
        }
        catch (Exception ex)
        {
        }

        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(true);
        }
        setCaretOnCanvas();
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }

        this.setReadOnly(getReadOnly());
    }


    /**
     * Loads content into whichever tab is selected. In body-only mode the fragment is first
     * wrapped into a full HTML document. It returns false for null content, and when both the
     * direct load and the cleanup fallback fail. In that case the original text is put into the
     * source tab and an error dialog follows. With any other tab selected, nothing is loaded and
     * true is returned.
     */
    synchronized boolean writeContent(String mimeType, String content) throws Exception
    {
        if (content == null)
        {
            return (false);
        }
        if (app.isBodyOnly())
        {
            content = app.getHost().wrapInHtml(content);
        }

        if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
        {
            String htmlContentBackup = content;
            try
            {
                // With cleanup mode "always", the dialog is shown and the exception skips the
                // direct load, so the cleanup path below runs instead.
                if (app.getCleanUpService() != null && app.getCleanUpService().getLoadCleanUpMode().equals("always"))
                {
                    app.getCleanUpService().showDialog(content);
                    throw new Exception();
                }
                app.getHost().loadContent(mimeType, TextUtils.toCrLf(content));
            }
            catch (Exception e)
            {
                try
                {
                    String htmlContent = app.getCleanUpService().cleanUpOnLoad(content, e.getMessage());
                    if (htmlContent == null)
                    {
                        htmlContent = "";
                    }
                    app.getHost().loadContent(mimeType, TextUtils.toCrLf(htmlContent));
                }
                catch (Exception ex)
                {
                    app.getView().setEditable(false);
                    revertContent(mimeType, htmlContentBackup);
                    app.getDialogFactory().showDelayedDialog(app, ex.getMessage());
                    app.getView().setShowLineNumbers(true);
                    return (false);
                }
            }

        }
        else if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_SOURCE)
        {
            ((SourcePane) app.getTabPane().getSelectedContent())
                .setSource(mimeType, content);
        }

        return (true);
    }


    /**
     * When content is null, mimeType is the address passed to fetchRemoteText, and a null or empty
     * address returns false. Within this method, view updates are disabled at the start and
     * re-enabled only on that early return.
     */
    boolean loadContent(
        String mimeType,
        String content,
        boolean resolveIndirectContent)
        throws Exception
    {
        app.getView().setUpdatesEnabled(false);

        if (content == null)
        {
            if (mimeType == null || mimeType.length() == 0)
            {
                app.getView().setUpdatesEnabled(true);
                return (false);
            }
            try
            {
                content = app.getHost().fetchRemoteText(mimeType, app.getEncoding());
            }
            catch (Exception ex)
            {
                app.getView().setShowLineNumbers(true);
                throw ex;
            }
        }

        // Keeps the unmodified text so it can be put into the source tab if the cleaned-up text
        // also fails.
        String htmlContentBackup = content;

        try
        {
            this.writeContent(mimeType, content);
        }
        catch (Exception e)
        {
            try
            {
                String htmlContent = app.getCleanUpService().cleanUpOnLoad(content, e.getMessage());

                if (htmlContent == null)
                {
                    htmlContent = "";
                }
                this.writeContent(mimeType, htmlContent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                app.getView().setEditable(false);
                revertContent(mimeType, htmlContentBackup);
                app.getDialogFactory().showDelayedDialog(app, ex.getMessage());
                app.getView().setShowLineNumbers(true);
                e.printStackTrace();
                throw e;
            }
        }

        return (true);
    }


    /**
     * Inserts an HTML content from remote URL into the current position of the editor canvas.
     * @param sourceURL - the remote URL.
     * @exception Exception
     */
    public void insertHTMLDataFromURL(String sourceURL) throws Exception
    {
        // Null or empty URLs are ignored. The URL is resolved against the last path, and the
        // fetched text is wrapped into a full document before it is inserted between anchor and
        // cursor. On failure the cleanup fallback is tried, spelling and caret are restored, and
        // the original exception is rethrown even if the fallback succeeded.
        if(sourceURL==null || sourceURL.length()==0 ||(app.getView().isReadOnly() && locked))
        {
            return;
        }

        boolean wasSpellCheckOn = app.isRealTimeSpelling();
        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(false);
        }

        String htmlContent = "";
        try
        {
            URL codeBase = null;
            try
            {
                codeBase = new URL(app.getLastPath());
            }
            catch (Exception er)
            {
            }

            htmlContent = app.getHost().fetchRemoteText(new URL(codeBase, sourceURL).toString(), app.getEncoding());

            htmlContent = app.getHost().wrapInHtml(htmlContent);
            if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
            {
                // Cleanup mode "always" forces the cleanup path, as in writeContent.
                if (app.getCleanUpService() != null && app.getCleanUpService().getLoadCleanUpMode().equals("always"))
                {
                    throw new Exception();
                }
                app.getHost().insertHtml(
                    app.getViewState().getAnchor(),
                    app.getViewState().getCursor(),
                    TextUtils.toCrLf(htmlContent));
            }

            app.getTabPane().selectTab(app.getTabPane().getSelectedTab());            
            app.getView().setUpdatesEnabled(true);
        }
        catch (Exception e)
        {
            try
            {
                htmlContent = app.getCleanUpService().cleanUpOnLoad(htmlContent, e.getMessage());

                if (htmlContent == null)
                {
                    htmlContent = "";
                }
                app.getHost().insertHtml(
                    app.getViewState().getAnchor(),
                    app.getViewState().getCursor(),
                    htmlContent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                app.getView().setEditable(false);
                app.getDialogFactory().showDelayedDialog(app, ex.getMessage());
                app.getView().setShowLineNumbers(true);
            }
            if (wasSpellCheckOn)
            {
                app.setRealTimeSpelling(true);
            }
            setCaretOnCanvas();
            this.setReadOnly(getReadOnly());
            if (Beans.isDesignTime())
            {
                syncDesignView();
            }

            throw e;
        }

        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(true);
        }
        setCaretOnCanvas();
        this.setReadOnly(getReadOnly());
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Inserts an html content from a given string into the current position of the editor canvas.
     * @param htmlString - the string source of an HTML page.
     */
    public void insertHTMLData(String htmlString)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }
        if (htmlString == null)
        {
            htmlString = "";
        }

        boolean wasSpellCheckOn = app.isRealTimeSpelling();
        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(false);
        }

        try
        {
            insertContentAt(
                htmlString,
                app.getViewState().getSelectionAnchor(),
                app.getViewState().getCursor());
        }
        catch (Exception ex)
        {
        }

        if (wasSpellCheckOn)
        {
            app.setRealTimeSpelling(true);
        }
        setCaretOnCanvas();
        this.setReadOnly(getReadOnly());
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Inserts between anchorPos and cursorPos; only the WYSIWYG tab receives the text. It returns
     * false only when the cleanup fallback fails as well.
     */
    boolean insertContentAt(
        String htmlString,
        int anchorPos,
        int cursorPos)
    {
        if (htmlString == null)
        {
            htmlString = "";
        }

        boolean replacePart = true;        

        try
        {
            htmlString = app.getHost().wrapInHtml(htmlString);
            if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
            {
                if (app.getCleanUpService() != null && app.getCleanUpService().getLoadCleanUpMode().equals("always"))
                {
                    throw new Exception();
                }
                app.getHost().insertHtml(
                    anchorPos,
                    cursorPos,
                    TextUtils.toCrLf(htmlString));
            }
        }
        catch (Exception er)
        {
            try
            {
                String htmlContent = app.getCleanUpService().cleanUpOnLoad(htmlString, er.getMessage());

                if (htmlContent == null)
                {
                    htmlContent = "";
                }
                app.getHost().insertHtml(
                    anchorPos,
                    cursorPos,
                    htmlContent);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                app.getView().setEditable(false);
                app.getDialogFactory().showDelayedDialog(app, ex.getMessage());
                app.getView().setShowLineNumbers(true);
                return (false);
            }
        }
        app.getTabPane().selectTab(app.getTabPane().getSelectedTab());
        app.getView().setUpdatesEnabled(true);
        return (replacePart);
    }


    /**
     * Switches to the source tab and shows the raw text there so it is not lost. Any failure is
     * ignored.
     */
    private void revertContent(String mimeType, String htmlContent)
    {
        try
        {
            app.getTabPane().selectTab(HostComponent.VIEW_SOURCE);
            ((SourcePane) app.getTabPane().getSelectedContent())
                .setSourceText(mimeType, htmlContent);
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Returns the plain text string of the editor content.
     * @return - the plain text string of the editor content.
     */
    public String getPlainText()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        String text = app.getHost().getText();
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (text);
    }


    /**
     * Returns the cleaned up HTML data of the editor.
     * @return - the HTML data of the editor.
     */
    public String getHTMLData()
    {
        return (extractHTML(false, true));
    }


    /**
     * Returns the selected text from the editor.
     * @return - the selected text from the editor.
     */
    public String getSelectedHTMLData()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }    

        String ret = extractHTML(true, true);
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (ret);
    }

    /**
     * With skipProperties true, returns only the selection without cleanup, and nothing from the
     * source tab. With false, returns the whole document passed through cleanHtml. In both cases
     * the document is marked unchanged afterwards.
     */
    String extractHTML(boolean skipProperties, boolean useCRLF)
    {
        String content = "";

        if (app.getTabPane() == null)
        {
            return ("");
        }

        if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
        {
            if (app.getHost().isValidPosition())
            {
                Point selectionRange = null;
                if (skipProperties)
                {
                    ViewState state = app.getViewState();
                    // The selection is expressed as Point(start, length): anchor 10 and cursor 4
                    // give (4, 6).
                    selectionRange = new Point(Math.min(state.getSelectionAnchor(), state.getCursor()), Math.abs(state.getCursor() - state.getSelectionAnchor()));
                }
                if (!skipProperties)
                {
                    String origData = app.getHost().getHtmlAt(app.isBodyOnly(), selectionRange, app.getEncoding());
                    if (app.isBodyOnly())
                    {
                        origData = app.getHost().wrapInHtml(origData);
                    }

                    content = cleanHtml(origData);
                }
                else
                {
                    content = app.getHost().getHtmlAt(app.isBodyOnly(), selectionRange, app.getEncoding());
                }
            }
        }
        else if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_SOURCE && !skipProperties)
        {
            String htmlText = null;
            htmlText = ((SourcePane) app.getTabPane().getSelectedContent()).getRawText();
            htmlText = TextUtils.toCrLf(htmlText);
            String origData = htmlText;
            if (app.isBodyOnly())
            {
                origData = app.getHost().wrapInHtml(origData);
            }

            content = cleanHtml(origData);
        }

        // In body-only mode the content was wrapped only for cleanup, so just the body is
        // returned.
        if (app.isBodyOnly())
        {
            content = app.getHost().extractBody(content);
        }
        app.getView().setEditable(false);
        app.getHost().setDocumentChanged(false);
        if (app.getPresentation() != null)
        {
            app.getPresentation().setModified(false);
        }
        return (content);
    }


    /**
     * Returns the raw source html (not cleaned up) from the content.
     * @return - the raw source html (not cleaned up) from the content.
     */
    public String getRawHTMLData()
    {
        // Returns "" rather than null when locked. Reading the data marks the document as
        // unchanged, as getHTMLData does.
        if(app.getView().isReadOnly() && locked)
        {
            return("");
        }

        String content = "";

        if (app.getTabPane() == null)
        {
            return ("");
        }

        if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
        {
            if (app.getHost().isValidPosition())
            {
                content = app.getHost().getHtmlAt(app.isBodyOnly(), null, app.getEncoding());
            }
        }
        else if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_SOURCE)
        {
            String htmlText = null;
            htmlText = ((SourcePane) app.getTabPane().getSelectedContent()).getRawText();

            htmlText = TextUtils.toCrLf(htmlText);

            content = htmlText;
            if (app.isBodyOnly())
            {
                content = app.getHost().wrapInHtml(content);
            }
        }

        app.getHost().setDocumentChanged(false);
        if (app.getPresentation() != null)
        {
            app.getPresentation().setModified(false);
        }
        return (content);
    }


    /**
     * Returns if the content in the editor has been changed.
     * @return - if the content in the editor has been changed.
     */
    public boolean hasContentChanged()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(false);
        }

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        // The document counts as changed when either the host or the source pane reports a change.
        if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
        {
            if (app.getPresentation() != null)
            {
                return ((app.getPresentation().isModified())
                    ? true
                    : app.getHost().isContentChanged());
            }
            else
            {
                return (app.getHost().isContentChanged());
            }
        }
        else
        {
            return (app.getHost().isContentChanged()
                ? true
                : app.getPresentation().isModified());
        }
    }


    /**
     * This method inserts an html tag into the document.
     * @param _startTag - the starting part of the tag definition.
     * @param _endTag - the ending part of the tag definition.
     * @param _attributeString -  any tag attributes that have to be used for this custom tag.
     * @return -  whether the inserting has succeeded or has failed.
     */
    public boolean insertCustomTag(String _startTag, String _endTag, String _attributeString)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(false);
        }

        boolean ret = app.getHost().applyInlineElement(
            app.getViewState().getSelectionAnchor(),
            app.getViewState().getCursor(),
            _startTag,
            _endTag,
            _attributeString);
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        
        this.setReadOnly(getReadOnly());
        return (ret);
    }


    /**
     * Inserts an image without specifying any attribute.
     * @param location - is the URL of the image to build a relative or absolute path.
     * @return - whether the inserting has succeeded or has failed.
     */
    public boolean insertImage(String location)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(false);
        }

        boolean ret = insertImage(location, null, null, null, null);
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        
        this.setReadOnly(getReadOnly());
        return (ret);
    }

    /**
     * Inserts an image with the specified attributes.
     * @param location - is the URL of the image to build a relative or absolute path.
     * @param altText - is the description of the image to build the <b>ALT</B> attribute.
     * @param width - is the width of the image to build the <b>WIDTH</B> attribute.
     * @param height - is the height of the image to build the <b>HEIGHT</B> attribute.
     * @param border - is the border of the image to build the <b>BORDER</B> attribute.
     * @return - whether the inserting has succeeded or has failed.
     */
    public boolean insertImage(
        String location,
        String altText,
        String width,
        String height,
        String border)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(false);
        }

        boolean hasInserted = true;
        if (location == null || location.length() == 0)
        {
            return (false);
        }

        int w = 0;
        int h = 0;
        int b = 0;

        // All three values are parsed in one try, so the first unparsable value leaves itself and
        // every later one at 0. Width "100", height null and border "1" give w=100, h=0, b=0.
        try
        {
            w = Integer.parseInt(width);
            h = Integer.parseInt(height);
            b = Integer.parseInt(border);
        }
        catch (Exception ex)
        {
        }

        if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
        {
            try
            {
                if (altText != null)
                {
                    altText = encode(altText);
                }

                String effLoc = encode(location);

                app.getHost().insertImage(
                    app.getViewState().getSelectionAnchor(),
                    app.getViewState().getCursor(),
                    effLoc,
                    w,
                    h,
                    altText,
                    b,
                    null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // In the source tab nothing is inserted and false is returned.
            hasInserted = false;
        }

        app.getTabPane().selectTab(app.getTabPane().getSelectedTab());
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        
        this.setReadOnly(getReadOnly());
        return (hasInserted);
    }


    /**
     * Clears the editor content.
     * @return - whether the clearing has succeeded or has failed.
     */
    public boolean clear()
    { 
        if(app.getView().isReadOnly() && locked)
        {
            return(false);
        }

        // In the WYSIWYG tab the document is reset. In the source tab the modified flag is cleared
        // and the host's template replaces the text.
        if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_WYSIWYG)
        {
            app.getUiProxy().resetDocument(true, true);
        }
        else if (app.getTabPane().getSelectedTab() == HostComponent.VIEW_SOURCE)
        {
            ((SourcePane) app.getTabPane().getSelectedContent()).setModified(false);
            String defaultContent = app.getHost().getTemplate();
            ((SourcePane) app.getTabPane().getSelectedContent()).setSource("", defaultContent);
        }
        app.getTabPane().selectTab(app.getTabPane().getSelectedTab());
        
        this.setReadOnly(getReadOnly());
        return (true);
    }


    /**
     * Get the style sheet from current document.
     *	@return The style sheet from current document;
     */
    public String getStyleSheet()
    {
        String content = app.getHost().getStyleSheet();
        return (content);
    }

    /**
     * Sets the style sheet of the current document.
     * @param styleSheetURL - the source of the style sheet.
     */
    public void setStyleSheet(String styleSheetURL)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.getHost().loadFromUrl(styleSheetURL);

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        
        this.setReadOnly(getReadOnly());
    }

    /**
     * This method adds the style sheet to the current document.
     * @param styleSheetUri -  the source of the style sheet.
     */
    public void addStyleSheet(String styleSheetUri)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.getHost().loadWithFormat(styleSheetUri);
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        
        this.setReadOnly(getReadOnly());
    }


    /**
     * This method cleans the style sheet from the current document.
     */
    public void cleanStyleSheet()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.getHost().resetDocument();
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        
        this.setReadOnly(getReadOnly());
    }


    /**
     * Returns the currently selected element in the html format.
     * @return - the currently selected element in the html format.
     */
    public String getCurrentElement()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(null);
        }

        String htmlData = app.getHost().getSelectedHtml(app.getEncoding());
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
        return (htmlData);
    }


    /**
     * Returns the text content of the currently selected html element.
     * @return - the text content of the currently selected html element.
     */
    public String getCurrentElementContent()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return("");
        }
        return (app.getHost().getTextAround(app.getEncoding()));
    }


    /**
     * Set the source text of the currently selected element.
     * @param htmlData - the text content that has to be set.
     */
    public void setCurrentElementContent(String htmlData)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        // A null result from wrapSelectionHtml means nothing is replaced.
        htmlData = app.getHost().wrapSelectionHtml(htmlData);
        if(htmlData==null)
            return;
        htmlData = app.getHost().wrapInHtml(htmlData);
        String htmlContent = "";
        try
        {
            if (app.getCleanUpService() != null && app.getCleanUpService().getLoadCleanUpMode().equals("always"))
            {
                throw new Exception();
            }
            app.getHost().replaceSelection(htmlData);
        }
        catch (Exception e)
        {
            try
            {
                htmlContent = app.getCleanUpService().cleanUpOnLoad(htmlData, e.getMessage());
                if (htmlContent == null)
                {
                    htmlContent = "";
                }
                app.getHost().replaceSelection(htmlContent);
            }
            catch (Exception ex)
            {                
            }
        }
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Get current attributes set in the currently selected element.
     * @return the current attributes set in the currently selected element.
     */
    public Hashtable getElementAttributes()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(new Hashtable());
        }

        return (app.getHost().getElementAttributesMap());
    }


    /**
     * sets the html attributes for currently selected element.
     * @param attrSet - the html attributes that have to be set.
     */
    public void setElementAttributes(Hashtable attrSet)
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.getHost().applyElementAttributes(attrSet, false);
    }


    /**
     * sets the content of the <HEAD> tag.
     * @param headContent - the content of the <HEAD> tag that has to be set.
     */
    public void setHeadElementContent(String headContent)
    {
        // Ignored in body-only mode, where the output has no head.
        if(app.isBodyOnly() || (app.getView().isReadOnly() && locked))
        {
            return;
        }

        headContent = app.getHost().ensureHeadTag(headContent);

        String htmlContent = "";
        try
        {
            if (app.getCleanUpService() != null && app.getCleanUpService().getLoadCleanUpMode().equals("always"))
            {
                throw new Exception();
            }
            app.getHost().setHeadContent(headContent);
        }
        catch (Exception e)
        {
            try
            {
                htmlContent = app.getCleanUpService().cleanUpOnLoad(headContent, e.getMessage());
                if (htmlContent == null)
                {
                    htmlContent = "";
                }
                app.getHost().setHeadContent(htmlContent);
            }
            catch (Exception ex)
            {                
            }
        }
        setCaretOnCanvas();
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * returns the content of the <HEAD> tag of the current document.
     * @return the content of the <HEAD> tag of the current document.
     */
    public String getHeadElementContent()
    {
        if(app.isBodyOnly() || (app.getView().isReadOnly() && locked))
        {
            return("");
        }

        String head = app.getHost().getHeadContent(app.getEncoding());
        return (head);
    }


    /**
     * Sets the caret at begin of document.
     */
    public void setCaretAtDocumentStart()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }    

        editor.scrollToCursor();

        app.getHost().setCaretAtBoundary(false);
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Sets the caret at end of document.
     */
    public void setCaretAtDocumentEnd()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return;
        }

        app.getHost().setCaretAtBoundary(true);
        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Sets the caret at current position and scrolls to.
     */
    public void setCaretOnCanvas()
    {
        editor.scrollToCursor();
    }


    /**
     * Sets the caret after next bookmark.
     * @return whether the caret has sucessfully moved to the next bookmark.
     */
    public boolean setCaretAfterNextBookmark()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(false);
        }

        return (app.getHost().moveToBookmark(app.isHideMenus(), false));
    }


    /**
     * Sets the caret after previous bookmark.
     * @return whether the caret has moved sucessfully to the previous bookmark.
     */
    public boolean setCaretAfterPreviousBookmark()
    {
        if(app.getView().isReadOnly() && locked)
        {
            return(false);
        }

        return (app.getHost().moveToBookmark(app.isAutoSave(), true));
    }


    /**
     * Sets the "wrap around" property of the next bookmark.
     * @param nextBookmarkWrapAround - whether the search for the next bookmark wraps around.
     */
    public void setNextBookmarkWrapAroundEnabled(boolean nextBookmarkWrapAround)
    {
        app.setBookmarkWrapForward(nextBookmarkWrapAround);
    }


    /**
     * Sets the "wrap around" property of the previous bookmark.
     * @param previousBookmarkWrapAround - whether the search for the previous bookmark wraps around.
     */
    public void setPreviousBookmarkWrapAroundEnabled(boolean previousBookmarkWrapAround)
    {
        app.setBookmarkWrapBackward(previousBookmarkWrapAround);
    }

    /**
     * If set to true, the tab pane appears on the bottom of the editor bean.
     * @param isOnBottom - whether the tab pane appears on the bottom of the editor bean.
     */
    public void setTabPlacementOnBottom(boolean isOnBottom)
    {
        app.setTabsAtBottom(isOnBottom);
        if (isOnBottom)
        {
            app.getTabPane()
                .setTabPlacement(JTabbedPane.BOTTOM);
        }
        else
        {
            app.getTabPane().setTabPlacement(
                JTabbedPane.TOP);
        }
    }


    /**
     * Returns whether the tab pane appears on the bottom of the editor bean.
     * @return -  whether the tab pane appears on the bottom of the editor bean.
     */
    public boolean getTabPlacementOnBottom()
    {
        return (app.isTabsAtBottom());
    }


    /**
     * Allows/disallows editing of the document.
     * @param isReadOnly - the readonly flag.
     */
    public void setReadOnly(boolean isReadOnly)
    {
        // Read-only switches to the design presentation with word wrap on. Leaving read-only is
        // ignored while locked. UIProxy listeners receive a state change in both cases.
        if (isReadOnly)
        {
            editor.setReadOnly(true);
            syncDesignView();
            editor.setWordWrap(true);
        }
        else if(!locked)
        {
            editor.setReadOnly(false);
            editor.setWordWrap(false);
            syncEditView();
        }

        if(app.getUiProxy()!=null)
            app.getUiProxy().fireStateChanged(new UIProxyStateEvent(this));

        if (Beans.isDesignTime())
        {
            syncDesignView();
        }
    }


    /**
     * Returns whether the document is read-only.
     * @return - whether the document is read-only.
     */
    public boolean getReadOnly()
    {
        return(editor.isReadOnly());
    }


    /**
     *  Sync state with plug-in actions after process completion.
     * @param action - the action completed
     */
    public void notifyPlugInActionCompleted(Action action)
    {
        app.getUiProxy().notifyPlugInActionCompleted(
            action);
    }



    void reloadTemplate() throws Exception
    {
        String defaultContent = app.getHost().getTemplate();        
        app.getView().setUpdatesEnabled(false);

        try
        {            
            app.getHost().loadContent("http://" , TextUtils.toCrLf(defaultContent));            
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();            
            throw e;
        }                
    }


    /**
     * Sets the template.
     * @param template - the template string to use.
     */
    public void setTemplate(String template)
    {
        try
        {
            // Failures are swallowed here; the two-argument form reports them.
            setTemplate(template, false);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Gets the template
     * @return the template to use.
     */
    public String getTemplate()
    {

        return app.getHost().getTemplate()            
        ;
    }


    /**
     * Sets the template.
     * @param template - the template string to use.
     * @param doClean - whether to show an error dialog instead of throwing when the template cannot be loaded.
     * @exception Exception
     */
    public void setTemplate(String template, boolean doClean)
        throws Exception
    {
        // Uses the same cleanup sequence as writeContent. If both the direct load and the cleaned
        // load fail, doClean true shows the error dialog and returns, while false rethrows. On
        // every path the finally block clears the editable flag whenever the view reports it is
        // dirty.
        try
        {
            if (app.getCleanUpService() != null && app.getCleanUpService().getLoadCleanUpMode().equals("always"))
            {
                app.getCleanUpService().showDialog(template);
                throw new Exception();
            }

            app.getHost().setTemplateUrl(template);
            app.getHost().loadTemplate(template);
        }
        catch (Exception e)
        {
            try
            {
                String htmlContent = app.getCleanUpService().cleanUpOnLoad(template, e.getMessage());

                app.getHost().loadTemplate(htmlContent);
                return;
            }
            catch (Exception ex)
            {
                if (doClean)
                {
                    app.getView().setEditable(false);
                    MessageDialog dlg = new MessageDialog(app, "Error", e.getMessage(), MessageDialog.TEXT_AREA);
                    dlg.show();
                    return;
                }
                throw ex;
            }
        }
        finally
        {
            if (app.getView().isDirty())
            {
                app.getView().setEditable(false);
            }
        }
    }


    /**
     * Sets validation read mode.
     * @param mode - the validation mode.
     */
    public void setValidationMode(boolean mode)
    {
        app.getHost().setValidationMode(mode);
    }


    /**
     * Gets validation read mode.
     * @return - the validation mode.
     */
    public boolean getValidationMode()
    {
        return (app.getHost().getValidationMode());
    }

    /**
     * Resets all references. Should be called prior releasing the object.
     */
    public void flush()
    {
        // Releases the editor, tab pane and settings and stops the startup thread. Afterwards app
        // and editor are null, so no other method may be called. Exceptions are swallowed so a
        // partly built bean can still be flushed.
        try
        {
            this.removeAll();
            if (startupTimer != null)
            {
                startupTimer.interrupt();
            }
            if (editor != null)
            {
                editor.disposeEditor();
                editor = null;
            }

            if (tabPane != null)
            {
                tabPane.release();
                tabPane = null;
            }

            if (app != null)
            {
                app.release();
                app = null;
            }
            if (initListeners != null)
            {
                initListeners.clear();
                initListeners = null;
            }

            _editorContainer.removeAll();
            _editorContainer = null;

            externalState = null;

            _wysiwygComponent = null;
            if (startupTimer != null)
            {
                startupTimer.interrupt();
            }
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Runs the save-time checks. Mode "always" shows the cleanup dialog and forces the cleanup
     * path, and an exception from the check does the same. With no cleanup service, or mode "off",
     * the failure is shown in a dialog and "" is returned, so callers receive empty HTML rather
     * than the unchecked text.
     */
    String cleanHtml(String htmlData)
    {
        String htmlCode = htmlData;

        try
        {
            if (app.getCleanUpService() != null && app.getCleanUpService().getCleanupMode().equals("always"))
            {
                app.getCleanUpService().showDialog(htmlCode);
                throw new Exception();
            }
            if (app.isValidateOnSave())
            {
                app.getHost().runSpellCheck(htmlCode, app.isValidateOnSave());
            }
        }
        catch (Exception e)
        {
            try
            {
                if (app.getCleanUpService() == null || app.getCleanUpService().getCleanupMode().equals("off"))
                {
                    throw new Exception(e.getMessage());
                }
                else
                {
                    String htmlContent = app.getCleanUpService().cleanup(htmlCode, e.getMessage());
                    htmlCode = htmlContent;
                }
            }
            catch (Exception ex)
            { 
                htmlCode = "";
                app.getDialogFactory().showDelayedDialog(app, ex.getMessage());
            }
        }    
        return (htmlCode);
    }

    /**
     * Gets the range of the word which makes the spell check to fail.
     * @return the range of the word which makes the spell check to fail.
     */
    public Point getFailedWordPos()
    {
        return (app.getHost().getWordRange(app.getViewState().getAnchor()));
    }

    /**
     * Gets the suggestion words list for the word which makes the spell check to fail.
     * @return the suggestion words list for the word which makes the spell check to fail.
     */
    public Vector getSuggestionWords(int mode)
    {
        return (app.getHost().getSpellSuggestions(app.getViewState().getAnchor(), mode));
    }

    /**
     * Sets the editor response on drag and drop.
     * @param action - the new drag action
     */
    public void setDragAndDropAction(String action)
    {
        app.getHost().setDragAction(action);
    }

    /**
     * Returns the drag action of the editor.
     * @return the drag action of the editor.
     */
    public String getDragAndDropAction()
    {
        return app.getHost().getDragAction();
    }

    /**
     * Holds the editor view, with its scroll bar on the east and its status bar on the south, and
     * paints a bevelled border. Its constructor registers the status bar with app, which the rest
     * of initializeEditor depends on.
     */
    static class EditorContainer extends Container implements FocusListener
    {

        public EditorContainer(EditorBean _bean)
        {
            bean = _bean;

            EditorScrollBar sb = new EditorScrollBar(bean.app.getView(), 0, 0);

            this.setLayout(new BorderLayout());

            this.add(bean.app.getView(), BorderLayout.CENTER);
            this.add(sb, BorderLayout.EAST);
            EditorStatusBar status = new EditorStatusBar(bean.app.getView(), 0, 0);
            this.add(status, BorderLayout.SOUTH);
            bean.app.setStatusBar(status);
            bean.app.getTabPane().registerScrollBar(sb);
            bean.app.getTabPane().registerStatusBar(status);
        }

        /**
         * The bottom inset is 0 exactly when isConfirmOnExit is true, and paint draws the bottom
         * border lines only when it is false, so the two must change together. After flush, when
         * app is null, all insets are 2.
         */
        public Insets getInsets()
        {
            if (bean.app == null)
            {
                return (new Insets(2, 2, 2, 2));
            }
            else if (!bean.app.isConfirmOnExit())
            {
                return (new Insets(2, 2, 2, 2));
            }
            else
            {
                return (new Insets(2, 2, 0, 2));
            }
        }

        public void requestFocus()
        {
           bean.app.getView().requestFocus();
        }


        public void focusGained(FocusEvent e)
        {
        }


        /**
         * Losing focus lays out the view again.
         */
        public void focusLost(FocusEvent e)
        {
            bean.app.getView().refreshLayout();
        }


        public void refreshEditor()
        {
            bean.app.getView().scrollToCursor();
        }

        /**
         * Draws a two-line bevel. The outer left and top lines use the shadow color and the outer
         * right line the light color. The inner left and top lines use the border color and the
         * inner right line the hover color. For a 100 x 50 container, the outer right line runs at
         * x = 99 and the inner one at x = 98.
         */
        public void paint(Graphics g)
        {
            super.paint(g);
            Dimension dim = this.getSize();
            g.setColor(bean.app.getColorScheme().getShadowColor());

            g.drawLine(0, 0, 0, dim.height - 1);
            g.drawLine(0, 0, dim.width - 1, 0);

            g.setColor(bean.app.getColorScheme().getLightBackground());
            g.drawLine(dim.width - 1, 0, dim.width - 1, dim.height - 1);

            g.setColor(bean.app.getColorScheme().getBorderColor());
            g.drawLine(1, 1, 1, dim.height - 1);
            g.drawLine(1, 1, dim.width - 2, 1);

            g.setColor(bean.app.getColorScheme().getHoverColor());
            g.drawLine(dim.width - 2, 1, dim.width - 2, dim.height - 1);

            if (!bean.app.isConfirmOnExit())
            {
                g.drawLine(0, dim.height - 2, dim.width - 2, dim.height - 2);               
                g.setColor(bean.app.getColorScheme().getLightBackground());
                g.drawLine(0, dim.height - 1, dim.width - 1, dim.height - 1);
            }
        }

        private final EditorBean bean;
    }

    static class AccessibleEditorBean extends JComponent.AccessibleJComponent {

            /**
             * Constructor
             *
             * @param bean The EditorBean to get accessibility information from
             */
            AccessibleEditorBean(EditorBean bean) {
                    // AccessibleJComponent is an inner class of JComponent, so its constructor
                    // needs the enclosing instance supplied by bean.super().
                    bean.super();
                    editorBean = bean;
            }

            /**
             * The EditorBean instance associated with this AccessibleEditorBean
             */
            private final EditorBean editorBean;
    }


    /**
     * Waits for the editor to be ready and locks it if no valid license has been set.
     */
    private static class StartupThread extends Thread
    {

        /**
         * Sleeps for delay milliseconds, then polls every 100 ms until the bean is initialized and
         * the view reports a content size. If no key has been accepted by then (licensed false),
         * or the last key failed (licenseValid false), the editor is forced read-only and locked
         * is set. With the 120000 passed by the constructors, the check comes no earlier than two
         * minutes after construction.
         */
        public void run()
        {

            try
            {
                Thread.sleep(delay);
            }
            catch (InterruptedException e)
            {
            }
            try
            {
                while (!isInterrupted() && (!bean._initialized
                    || bean.app.getView().getContentSize() == null))
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                return;
            }

            // An interrupt that stopped the loop also skips the lock below.
            if (this.isInterrupted())
            {
                return;
            }

            if ((!bean.licensed || !bean.licenseValid) && bean.editor != null)
            {
                bean.editor.setWordWrap(false);
                bean.editor.setReadOnly(true);
                bean.syncDesignView();
                bean.app.getView().scrollToTop();
                // Once locked is set, setReadOnly(false) is ignored and the guarded public methods
                // stop touching the document.
                bean.locked = true;
            }
        }


        StartupThread(EditorBean _bean, int _delay)
        {

            bean = _bean;
            delay = 0;
            delay = _delay;
            // The thread starts as soon as it is created. The constructors therefore create it
            // only outside design time.
            this.start();
        }

        private int delay;
        private final EditorBean bean;
    }

}
