/*
 * Describes a bean class to JavaBeans introspection and builder tools: its display name, a fixed
 * list of read/write properties, two listener event sets, a set of public methods, and two color
 * icons. Each BeanInfo getter calls a private create method, which looks up accessors and methods
 * by reflection on the class that loadClass resolves by name. Each call rebuilds its descriptors
 * and overwrites the matching static field. Class objects are looked up lazily and kept in the
 * shared cached* fields at the bottom, so each is resolved by name at most once. Icons are also
 * loaded on first request and then reused.
 */
package com.dallator.eop.bean;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

/**
 * This class defines explicit BeanInfo for the com.dallator.eop.bean.EditorBean.
 * @see java.beans.BeanInfo
 */
public class EditorBeanBeanInfo extends SimpleBeanInfo implements BeanInfo {

    /**
     * Static initializers run in textual order and cachedEditorBeanClass, declared near the bottom
     * without an initializer, still holds its default null here. So this line always calls
     * loadClass and stores the result in both fields, and that stored value is not reset later. If
     * the class cannot be found, loadClass throws NoClassDefFoundError and initialization of this
     * BeanInfo class fails.
     */
    private static Class editorBeanClass = EditorBeanBeanInfo.cachedEditorBeanClass == null ? (EditorBeanBeanInfo.cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : EditorBeanBeanInfo.cachedEditorBeanClass;

    /**
     * Each create method below overwrites these four fields on every call. Until a create method
     * has succeeded once, its field stays null.
     */
    private static BeanDescriptor beanDescriptor = null;
    private static PropertyDescriptor[] propertyDescriptors = null;
    private static EventSetDescriptor[] eventSetDescriptors = null;
    private static MethodDescriptor[] methodDescriptors = null;

    /**
     * Icon cache filled lazily by getIcon, one image per icon kind. A null entry means either not
     * requested yet or the load returned nothing, and in both cases the next request tries the
     * load again.
     */
    private static Image icon16 = null;
    private static Image icon32 = null;
    private static Image monoIcon16 = null;
    private static Image extraIcon = null;

    /**
     * Resource paths handed to SimpleBeanInfo.loadImage, which resolves them relative to this
     * class. A null path makes getIcon return null for that kind without trying a load.
     */
    private static String icon16Path = "icons/edit-on-c16.gif";
    private static String icon32Path = "icons/edit-on-c32.gif";
    /**
     * Only the two color sizes have an image. Both mono kinds answer null, because their paths are
     * null.
     */
    private static String monoIcon16Path = null;
    private static String extraIconPath = null;

    /**
     * Under the BeanInfo contract, -1 means there is no default property and no default event, so
     * a builder tool picks none up front.
     */
    private static final int defaultPropertyIndex = -1;
    private static final int defaultEventIndex = -1;

    /**
     * @see java.beans.BeanInfo
     */
    public EditorBeanBeanInfo() {
    }

    /**
     * @see java.beans.BeanInfo
     */
    private static BeanDescriptor createBeanDescriptor() {
        // Uses the class resolved during static initialization, so no lookup by name happens here.
        final Class beanClazz = editorBeanClass;
        beanDescriptor = new BeanDescriptor(beanClazz);
        // Builder tools show this fixed display name in place of the simple class name. A new
        // descriptor is created and stored on every call, so any change made to a previously
        // returned descriptor is not kept.
        beanDescriptor.setDisplayName("edit-on® JavaBean SDK by Example Software");
        return beanDescriptor;
    }

    /**
     * @see java.beans.BeanInfo
     */
    private static PropertyDescriptor[] createPropertyDescriptors() {
        // If any one property lacks a matching accessor, the whole array below is skipped. The
        // method then returns whatever propertyDescriptors held before: null on the first call, or
        // the array from an earlier successful call.
        try {
            final Class beanClazz = editorBeanClass;
            // The two-argument PropertyDescriptor constructor capitalizes the name and looks for
            // an is or get reader plus a set writer. For example, "codeBase" needs isCodeBase or
            // getCodeBase and setCodeBase on the bean class. If either half is missing, it throws
            // IntrospectionException.
            final PropertyDescriptor codeBase = new PropertyDescriptor("codeBase", beanClazz);
            final PropertyDescriptor readOnly = new PropertyDescriptor("readOnly", beanClazz);
            final PropertyDescriptor encoding = new PropertyDescriptor("encoding", beanClazz);
            final PropertyDescriptor bodyOnly = new PropertyDescriptor("bodyOnly", beanClazz);
            final PropertyDescriptor exportAsNumerical = new PropertyDescriptor("exportAsNumerical", beanClazz);
            final PropertyDescriptor tableNbspFill = new PropertyDescriptor("tableNbspFill", beanClazz);
            final PropertyDescriptor imageBase = new PropertyDescriptor("imageBase", beanClazz);
            final PropertyDescriptor base = new PropertyDescriptor("base", beanClazz);
            // Capitalizing "DTDBase" leaves it unchanged, so the accessors looked up are
            // getDTDBase or isDTDBase and setDTDBase. The same holds for "HTMLData" further down.
            final PropertyDescriptor DTDBase = new PropertyDescriptor("DTDBase", beanClazz);
            final PropertyDescriptor nbspFill = new PropertyDescriptor("nbspFill", beanClazz);
            final PropertyDescriptor customColorsOnly = new PropertyDescriptor("customColorsOnly", beanClazz);
            final PropertyDescriptor maxUndoRedoSteps = new PropertyDescriptor("maxUndoRedoSteps", beanClazz);
            final PropertyDescriptor oldFontStyleMode = new PropertyDescriptor("oldFontStyleMode", beanClazz);
            final PropertyDescriptor smartIndent = new PropertyDescriptor("smartIndent", beanClazz);
            final PropertyDescriptor windowFaceColor = new PropertyDescriptor("windowFaceColor", beanClazz);
            final PropertyDescriptor tabPaneInactiveColor = new PropertyDescriptor("tabPaneInactiveColor", beanClazz);
            final PropertyDescriptor tabPaneActiveColor = new PropertyDescriptor("tabPaneActiveColor", beanClazz);
            final PropertyDescriptor innerTextColor = new PropertyDescriptor("innerTextColor", beanClazz);
            final PropertyDescriptor startUpScreenTextColor = new PropertyDescriptor("startUpScreenTextColor", beanClazz);
            final PropertyDescriptor startUpScreenBackGroundColor = new PropertyDescriptor("startUpScreenBackGroundColor", beanClazz);
            final PropertyDescriptor darkEdgeColor = new PropertyDescriptor("darkEdgeColor", beanClazz);
            final PropertyDescriptor lightEdgeColor = new PropertyDescriptor("lightEdgeColor", beanClazz);
            final PropertyDescriptor localeCode = new PropertyDescriptor("localeCode", beanClazz);
            final PropertyDescriptor localeURL = new PropertyDescriptor("localeURL", beanClazz);
            final PropertyDescriptor numRows = new PropertyDescriptor("numRows", beanClazz);
            final PropertyDescriptor numCols = new PropertyDescriptor("numCols", beanClazz);
            final PropertyDescriptor tableWidth = new PropertyDescriptor("tableWidth", beanClazz);
            final PropertyDescriptor rowHeight = new PropertyDescriptor("rowHeight", beanClazz);
            final PropertyDescriptor colWidth = new PropertyDescriptor("colWidth", beanClazz);
            final PropertyDescriptor sourceView = new PropertyDescriptor("sourceView", beanClazz);
            final PropertyDescriptor sourceViewWordWrap = new PropertyDescriptor("sourceViewWordWrap", beanClazz);
            final PropertyDescriptor licenseKey = new PropertyDescriptor("licenseKey", beanClazz);
            final PropertyDescriptor config = new PropertyDescriptor("config", beanClazz);
            final PropertyDescriptor openHTMLDlg = new PropertyDescriptor("openHTMLDlg", beanClazz);
            final PropertyDescriptor insertHTMLDlg = new PropertyDescriptor("insertHTMLDlg", beanClazz);
            final PropertyDescriptor insertImageDlg = new PropertyDescriptor("insertImageDlg", beanClazz);
            final PropertyDescriptor editImagePropertiesDlg = new PropertyDescriptor("editImagePropertiesDlg", beanClazz);
            final PropertyDescriptor insertHrefDlg = new PropertyDescriptor("insertHrefDlg", beanClazz);
            final PropertyDescriptor insertBookmarkDlg = new PropertyDescriptor("insertBookmarkDlg", beanClazz);
            final PropertyDescriptor insertTableDlg = new PropertyDescriptor("insertTableDlg", beanClazz);
            final PropertyDescriptor colorDlg = new PropertyDescriptor("colorDlg", beanClazz);
            final PropertyDescriptor insertSpanDlg = new PropertyDescriptor("insertSpanDlg", beanClazz);
            final PropertyDescriptor insertCustomTagDlg = new PropertyDescriptor("insertCustomTagDlg", beanClazz);
            final PropertyDescriptor cellPropertiesDlg = new PropertyDescriptor("cellPropertiesDlg", beanClazz);
            final PropertyDescriptor rowPropertiesDlg = new PropertyDescriptor("rowPropertiesDlg", beanClazz);
            final PropertyDescriptor columnPropertiesDlg = new PropertyDescriptor("columnPropertiesDlg", beanClazz);
            final PropertyDescriptor editBookmarkPropertiesDlg = new PropertyDescriptor("editBookmarkPropertiesDlg", beanClazz);
            final PropertyDescriptor editHrefPropertiesDlg = new PropertyDescriptor("editHrefPropertiesDlg", beanClazz);
            final PropertyDescriptor editCommentTagPropertiesDlg = new PropertyDescriptor("editCommentTagPropertiesDlg", beanClazz);
            final PropertyDescriptor editTagPropertiesDlg = new PropertyDescriptor("editTagPropertiesDlg", beanClazz);
            final PropertyDescriptor tablePropertiesDlg = new PropertyDescriptor("tablePropertiesDlg", beanClazz);
            final PropertyDescriptor styleSheet = new PropertyDescriptor("styleSheet", beanClazz);
            // The name already starts with a capital, so the accessors sought are getHTMLData or
            // isHTMLData and setHTMLData.
            final PropertyDescriptor HTMLData = new PropertyDescriptor("HTMLData", beanClazz);
            final PropertyDescriptor styleSheetURL = new PropertyDescriptor("styleSheetURL", beanClazz);
            final PropertyDescriptor internalAcceleratorsEnabled = new PropertyDescriptor("internalAcceleratorsEnabled", beanClazz);
            final PropertyDescriptor tabPlacementOnBottom = new PropertyDescriptor("tabPlacementOnBottom", beanClazz);
            final PropertyDescriptor activeSpellChecker = new PropertyDescriptor("activeSpellChecker", beanClazz);

            // The order of this array, not the order of creation above, sets each property's
            // index. DTDBase is created ninth but sits third here. A default property index other
            // than -1 would have to count positions in this array.
            propertyDescriptors = new PropertyDescriptor[] {
                codeBase,
                readOnly,
                DTDBase,
                encoding,
                bodyOnly,
                exportAsNumerical,
                tableNbspFill,
                imageBase,
                base,
                nbspFill,
                customColorsOnly,
                maxUndoRedoSteps,
                oldFontStyleMode,
                smartIndent,
                windowFaceColor,
                tabPaneInactiveColor,
                tabPaneActiveColor,
                innerTextColor,
                startUpScreenTextColor,
                startUpScreenBackGroundColor,
                darkEdgeColor,
                lightEdgeColor,
                localeCode,
                localeURL,
                numRows,
                numCols,
                tableWidth,
                rowHeight,
                colWidth,
                sourceView,
                sourceViewWordWrap,
                licenseKey,
                config,
                openHTMLDlg,
                insertHTMLDlg,
                insertImageDlg,
                editImagePropertiesDlg,
                insertHrefDlg,
                insertBookmarkDlg,
                insertTableDlg,
                colorDlg,
                insertSpanDlg,
                insertCustomTagDlg,
                cellPropertiesDlg,
                rowPropertiesDlg,
                columnPropertiesDlg,
                editBookmarkPropertiesDlg,
                editHrefPropertiesDlg,
                editCommentTagPropertiesDlg,
                editTagPropertiesDlg,
                tablePropertiesDlg,
                styleSheet,
                HTMLData,
                styleSheetURL,
                internalAcceleratorsEnabled,
                tabPlacementOnBottom,
                activeSpellChecker
            };
        } catch (Exception e) {
            // The stack trace is only printed and the exception is not rethrown. Callers therefore
            // cannot tell a failed rebuild apart from a successful one, except when the result is
            // null.
            e.printStackTrace();
        }
        // On success this is the array just built. After a failure it is the previous contents of
        // the static field.
        return propertyDescriptors;
    }

    /**
     * @see java.beans.BeanInfo
     */
    private static EventSetDescriptor[] createEventSetDescriptors() {
        // Builds two event sets in the same way. Each takes the listener interface's single
        // callback method, taking its event class, plus the bean's add and remove registration
        // methods, each taking the listener interface.
        try {
            // Each cached class field is filled on first use by the conditional expression, so the
            // listener and event classes are looked up by name at most once across all the methods
            // that share them.
            Method uiStateChangedMethod = (cachedUIProxyStateListenerClass == null ? (cachedUIProxyStateListenerClass = loadClass("com.dallator.eop.bean.UIProxyStateListener")) : cachedUIProxyStateListenerClass).getMethod("uiStateChanged",
                new Class[] { cachedUIProxyStateEventClass == null ? (cachedUIProxyStateEventClass = loadClass("com.dallator.eop.bean.UIProxyStateEvent")) : cachedUIProxyStateEventClass }
                );
            // getMethod matches only public methods whose parameter types are exactly the ones
            // listed. A registration method declared with a supertype of the listener would not be
            // found.
            Method addUIProxyStateListenerMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("addUIProxyStateListener",
                new Class[] { cachedUIProxyStateListenerClass == null ? (cachedUIProxyStateListenerClass = loadClass("com.dallator.eop.bean.UIProxyStateListener")) : cachedUIProxyStateListenerClass }
                );
            Method removeUIProxyStateListenerMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("removeUIProxyStateListener",
                new Class[] { cachedUIProxyStateListenerClass == null ? (cachedUIProxyStateListenerClass = loadClass("com.dallator.eop.bean.UIProxyStateListener")) : cachedUIProxyStateListenerClass }
                );

            // A listener interface may declare several callbacks. Here each set lists exactly one
            // method descriptor.
            final MethodDescriptor uiStateChangedDesc = new MethodDescriptor(uiStateChangedMethod);
            final MethodDescriptor[] listenerMethodDescs = {
                uiStateChangedDesc
            };
            // The string "uiProxyStateListener" is the event-set name that tools display. The
            // listener type, callback descriptors and add/remove methods together tell tools how
            // to wire a listener to this bean.
            final EventSetDescriptor uiProxyStateListener = new EventSetDescriptor("uiProxyStateListener", cachedUIProxyStateListenerClass == null ? (cachedUIProxyStateListenerClass = loadClass("com.dallator.eop.bean.UIProxyStateListener")) : cachedUIProxyStateListenerClass, listenerMethodDescs, addUIProxyStateListenerMethod, removeUIProxyStateListenerMethod);
            // The same lookup pattern is repeated for the init listener pair: its callback takes
            // the init event class, and the bean's add and remove methods take the listener
            // interface.
            Method beanInitiatedMethod = (cachedInitListenerClass == null ? (cachedInitListenerClass = loadClass("com.dallator.eop.bean.InitListener")) : cachedInitListenerClass).getMethod("beanInitiated",
                new Class[] { cachedInitEventClass == null ? (cachedInitEventClass = loadClass("com.dallator.eop.bean.InitEvent")) : cachedInitEventClass }
                );
            Method addInitListenerMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("addInitListener",
                new Class[] { cachedInitListenerClass == null ? (cachedInitListenerClass = loadClass("com.dallator.eop.bean.InitListener")) : cachedInitListenerClass }
                );
            Method removeInitListenerMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("removeInitListener",
                new Class[] { cachedInitListenerClass == null ? (cachedInitListenerClass = loadClass("com.dallator.eop.bean.InitListener")) : cachedInitListenerClass }
                );

            final MethodDescriptor beanInitiatedDesc = new MethodDescriptor(beanInitiatedMethod);
            final MethodDescriptor[] initListenerMethodDescs = {
                beanInitiatedDesc
            };
            // Both event sets are built before either is stored. A lookup failure for the second
            // set therefore leaves eventSetDescriptors unchanged from its earlier value.
            final EventSetDescriptor initListener = new EventSetDescriptor("initListener", cachedInitListenerClass == null ? (cachedInitListenerClass = loadClass("com.dallator.eop.bean.InitListener")) : cachedInitListenerClass, initListenerMethodDescs, addInitListenerMethod, removeInitListenerMethod);

            // Positions in this array are event indices: 0 for the UI proxy state set and 1 for
            // the init set. defaultEventIndex of -1 selects neither.
            eventSetDescriptors = new EventSetDescriptor[] {
                uiProxyStateListener,
                initListener
            };
        } catch (Exception e) {
            // Unlike the property and method builders, a failure here is rethrown as an Error
            // carrying only the exception's text, so introspection of the bean stops. A
            // NoClassDefFoundError from loadClass is not an Exception and passes through this
            // catch unchanged.
            throw new Error(e.toString());
        }
        // Reached only on success, so the returned array always holds both event sets.
        return eventSetDescriptors;
    }

    /**
     * @see java.beans.BeanInfo
     */
    private static MethodDescriptor[] createMethodDescriptors() {
        // Looks up each exposed public method by name and exact parameter list, then wraps each
        // one in a MethodDescriptor. Only NoSuchMethodException is caught, so an Error from
        // loadClass or a runtime exception from getMethod propagates to the caller.
        try {
            // The String class is also resolved through loadClass and cached in cachedStringClass,
            // so every String parameter slot below reuses one Class object after the first lookup.
            Method addStyleSheetMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("addStyleSheet",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            // An empty Class array selects the no-argument overload.
            Method clearMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("clear",
             new Class[] {
              }
            );
            Method setHTMLDataFromURLMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("setHTMLDataFromURL",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method insertHTMLDataFromURLMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("insertHTMLDataFromURL",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method insertHTMLDataMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("insertHTMLData",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method getSelectedHTMLDataMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getSelectedHTMLData",
             new Class[] {
              }
            );
            Method insertImageMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("insertImage",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            // insertImage is overloaded. This lookup selects the five-String version, while the
            // earlier one selects the single-String version, so both overloads appear as separate
            // method descriptors.
            Method insertImageWithAttributesMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("insertImage",
                new Class[] {
                    cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass,
                    cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass,
                    cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass,
                    cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass,
                    cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
                }
            );
            Method insertCustomTagMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("insertCustomTag",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass,
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass,
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
             }
            );
            Method hasContentChangedMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("hasContentChanged",
             new Class[] {
              }
            );
            Method cleanStyleSheetMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("cleanStyleSheet",
             new Class[] {
              }
            );
            Method getCurrentElementMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getCurrentElement",
             new Class[] {
              }
            );
            Method getCurrentElementContentMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getCurrentElementContent",
             new Class[] {
              }
            );
            Method setCurrentElementContentMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("setCurrentElementContent",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method getHeadElementContentMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getHeadElementContent",
             new Class[] {
              }
            );
            Method setHeadElementContentMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("setHeadElementContent",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method decodeMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("decode",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method encodeMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("encode",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method getCurrentClassMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getCurrentClass",
             new Class[] {
              }
            );
            Method getCurrentClassesMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getCurrentClasses",
             new Class[] {
              }
            );
            // This two-argument lookup matches only a getFileContents that takes two String
            // parameters. A version with other parameter types would throw NoSuchMethodException
            // here.
            Method getFileContentsMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getFileContents",
             new Class[] {
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass,
                 cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass
              }
            );
            Method setCaretAtDocumentStartMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("setCaretAtDocumentStart",
             new Class[] {
              }
            );
            Method setCaretAtDocumentEndMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("setCaretAtDocumentEnd",
             new Class[] {
              }
            );
            Method getVersionMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getVersion",
             new Class[] {
              }
            );
            Method getUIProxyMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getUIProxy",
             new Class[] {
              }
            );
            Method getStatisticsMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getStatistics",
             new Class[] {
              }
            );
            Method getPlainTextMethod = (cachedEditorBeanClass == null ? (cachedEditorBeanClass = loadClass("com.dallator.eop.bean.EditorBean")) : cachedEditorBeanClass).getMethod("getPlainText",
             new Class[] {
              }
            );

            // Every Method is looked up before any descriptor is built. A single missing method
            // therefore skips all of the descriptor construction below.
            final MethodDescriptor addStyleSheetDesc = new MethodDescriptor(addStyleSheetMethod);
            final MethodDescriptor clearDesc = new MethodDescriptor(clearMethod);
            final MethodDescriptor setHTMLDataFromURLDesc = new MethodDescriptor(setHTMLDataFromURLMethod);
            final MethodDescriptor insertHTMLDataFromURLDesc = new MethodDescriptor(insertHTMLDataFromURLMethod);
            final MethodDescriptor insertHTMLDataDesc = new MethodDescriptor(insertHTMLDataMethod);
            final MethodDescriptor getSelectedHTMLDataDesc = new MethodDescriptor(getSelectedHTMLDataMethod);
            final MethodDescriptor insertImageDesc = new MethodDescriptor(insertImageMethod);
            final MethodDescriptor insertImageWithAttributesDesc = new MethodDescriptor(insertImageWithAttributesMethod);
            final MethodDescriptor insertCustomTagDesc = new MethodDescriptor(insertCustomTagMethod);
            final MethodDescriptor hasContentChangedDesc = new MethodDescriptor(hasContentChangedMethod);
            final MethodDescriptor cleanStyleSheetDesc = new MethodDescriptor(cleanStyleSheetMethod);
            final MethodDescriptor getCurrentElementDesc = new MethodDescriptor(getCurrentElementMethod);
            final MethodDescriptor getCurrentElementContentDesc = new MethodDescriptor(getCurrentElementContentMethod);
            final MethodDescriptor setCurrentElementContentDesc = new MethodDescriptor(setCurrentElementContentMethod);
            final MethodDescriptor getHeadElementContentDesc = new MethodDescriptor(getHeadElementContentMethod);
            final MethodDescriptor setHeadElementContentDesc = new MethodDescriptor(setHeadElementContentMethod);
            final MethodDescriptor decodeDesc = new MethodDescriptor(decodeMethod);
            final MethodDescriptor encodeDesc = new MethodDescriptor(encodeMethod);
            final MethodDescriptor getCurrentClassDesc = new MethodDescriptor(getCurrentClassMethod);
            final MethodDescriptor getCurrentClassesDesc = new MethodDescriptor(getCurrentClassesMethod);
            final MethodDescriptor getFileContentsDesc = new MethodDescriptor(getFileContentsMethod);
            final MethodDescriptor setCaretAtDocumentStartDesc = new MethodDescriptor(setCaretAtDocumentStartMethod);
            final MethodDescriptor setCaretAtDocumentEndDesc = new MethodDescriptor(setCaretAtDocumentEndMethod);
            final MethodDescriptor getVersionDesc = new MethodDescriptor(getVersionMethod);
            final MethodDescriptor getUIProxyDesc = new MethodDescriptor(getUIProxyMethod);
            final MethodDescriptor getStatisticsDesc = new MethodDescriptor(getStatisticsMethod);
            final MethodDescriptor getPlainTextDesc = new MethodDescriptor(getPlainTextMethod);

            // The array order follows the lookups above, and each looked-up method appears once,
            // including both insertImage overloads.
            methodDescriptors = new MethodDescriptor[]{
                addStyleSheetDesc,
                clearDesc,
                setHTMLDataFromURLDesc,
                insertHTMLDataFromURLDesc,
                insertHTMLDataDesc,
                getSelectedHTMLDataDesc,
                insertImageDesc,
                insertImageWithAttributesDesc,
                insertCustomTagDesc,
                hasContentChangedDesc,
                cleanStyleSheetDesc,
                getCurrentElementDesc,
                getCurrentElementContentDesc,
                setCurrentElementContentDesc,
                getHeadElementContentDesc,
                setHeadElementContentDesc,
                decodeDesc,
                encodeDesc,
                getCurrentClassDesc,
                getCurrentClassesDesc,
                getFileContentsDesc,
                setCaretAtDocumentStartDesc,
                setCaretAtDocumentEndDesc,
                getVersionDesc,
                getUIProxyDesc,
                getStatisticsDesc,
                getPlainTextDesc
            };
        } catch (NoSuchMethodException e) {
            // As with properties, the failure is only printed. The method then returns the field's
            // earlier value, or null if no call has succeeded yet.
            e.printStackTrace();
        }
        // On success this is the newly built array. Otherwise it is whatever an earlier call left
        // in the field.
        return methodDescriptors;
    }

    /**
     * Each call builds a new descriptor rather than returning the stored one, so callers never
     * share a descriptor instance between calls.
     */
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor();
    }

    /**
     * Delegates on every call, so each call repeats the accessor lookups and, on failure, prints
     * the stack trace again.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        return createPropertyDescriptors();
    }

    /**
     * Any exception during the lookups reaches the caller as an Error, because the builder
     * rethrows it that way.
     */
    public EventSetDescriptor[] getEventSetDescriptors() {
        return createEventSetDescriptors();
    }

    /**
     * May return null if method lookup has never succeeded, since the builder swallows
     * NoSuchMethodException.
     */
    public MethodDescriptor[] getMethodDescriptors() {
        return createMethodDescriptors();
    }

    /**
     * Fixed at -1: no property is preselected, whatever the array above contains.
     */
    public int getDefaultPropertyIndex() {
        return defaultPropertyIndex;
    }

    /**
     * Fixed at -1, so neither of the two event sets is marked as the default.
     */
    public int getDefaultEventIndex() {
        return defaultEventIndex;
    }

    /**
     * @see java.beans.BeanInfo
     */
    public Image getIcon(int iconKind) {
        // The BeanInfo constants pick a kind of icon. Any kind not handled by a case falls through
        // to the final return of null.
        switch (iconKind) {
            case ICON_COLOR_16x16: {
                // The path is checked before the cache, so a kind with no configured path returns
                // null without ever calling loadImage.
                if (icon16Path == null) return null;
                // Loaded only on the first request for this kind. Later calls return the same
                // Image object, unless the load returned null, in which case it is tried again.
                if (icon16 == null) {
                  icon16 = loadImage(icon16Path);
                }
                return icon16;
            }
            case ICON_COLOR_32x32: {
                if (icon32Path == null) return null;
                if (icon32 == null) {
                  icon32 = loadImage(icon32Path);
                }
                return icon32;
            }
            case ICON_MONO_16x16: {
                if (monoIcon16Path == null) return null;
                if (monoIcon16 == null) {
                  monoIcon16 = loadImage(monoIcon16Path);
                }
                return monoIcon16;
            }
            // The 32x32 mono request is served from extraIcon and extraIconPath rather than from a
            // field named for that size. With the path null, it returns null.
            case ICON_MONO_32x32: {
                if (extraIconPath == null) return null;
                if (extraIcon == null) {
                  extraIcon = loadImage(extraIconPath);
                }
                return extraIcon;
            }
       }
       // Reached only for an iconKind value that matches none of the four cases.
       return null;
    }

    // convenience method for loading classes
    static Class loadClass(String className) {
      // Class.forName uses the class loader of this BeanInfo class, so the named classes must be
      // visible to that loader.
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        // A checked ClassNotFoundException becomes an unchecked NoClassDefFoundError with the same
        // message. This lets the lookup sit inside field initializers and conditional expressions.
        // It also means the catch blocks for Exception above do not intercept it.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }


    // cached class objects
    static Class cachedEditorBeanClass;
    /**
     * Like cachedEditorBeanClass, these fields start as null and are set by the first conditional
     * expression that needs them. They are shared by all the create methods and are never cleared.
     */
    static Class cachedUIProxyStateEventClass;
    static Class cachedUIProxyStateListenerClass;
    static Class cachedInitEventClass;
    static Class cachedInitListenerClass;
    /**
     * Holds java.lang.String once it has been resolved by name. It is used for every String
     * parameter in the method lookups.
     */
    static Class cachedStringClass;
}
