/*
 * Cleans up HTML for loading, saving and clipboard pastes, either locally through a lazily built
 * CleanUpProcess or by posting the markup to a remote service resolved against the editor's code
 * base. The public entry points lead to cleanUpWithMode, cleanUpClipboard or
 * cleanUpClipboardWithFilter, and each of these picks local or remote cleanup through
 * isLocalCleanUp. Local cleanup reuses one cached process instance and copies the tag lists, drop
 * flags and encoding into it on every call. Remote responses that start with an error marker are
 * rethrown as exceptions, so callers handle local and remote failures the same way.
 */
package com.dallator.eop.bean.action;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CleanUpProcess;
import com.dallator.eop.editor.options.EditorOptions;
import com.dallator.eop.editor.options.ResourceSpec;
import com.dallator.eop.editor.markup.HtmlCleaner;
import com.dallator.eop.editor.util.LangBase;
import com.wutka.dtd.DTD;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class CleanUpService implements EditorOptions {
    /**
     * Fully qualified class name that getCleanUpProcess instantiates by reflection; null or the
     * default CleanUpProcess name builds the plain class directly.
     */
    private String cleanUpProcessClassName = null;
    /**
     * Resolved against the code base in cleanUpRemote; null or empty makes isLocalCleanUp return
     * true.
     */
    private String servicePath = null;
    private EditorSettings settings = null;
    /**
     * Both drop flags are copied into the process on each getCleanUpProcess call and sent as
     * request parameters by cleanUpRemote, so a change made after the process exists still takes
     * effect.
     */
    boolean dropIllegalTags;
    boolean dropIllegalAttributes;
    /**
     * cleanUpWithMode refuses to run in a direction whose mode equals "off".
     */
    String saveCleanUpMode = OFF_MODE;
    String loadCleanUpMode = AUTO_MODE;
    /**
     * Built on first use and reused afterwards; cleared when the class name changes.
     */
    CleanUpProcess cleanUpProcess = null;

    /**Constructor.
     * @param settings an EditorSettings instance
     */
    public CleanUpService(EditorSettings settings) {
        this.settings = settings;
    }
    public void setCleanUpProcessClassName(String className) {
        cleanUpProcessClassName = className;
        // Clearing the cache makes the next getCleanUpProcess build an instance of the new class.
        cleanUpProcess = null;
    }
    /**Returns the instance of the cleanup process.
     * @return a CleanUpProcess instance
     */
    HtmlCleaner getCleanUpProcess(){
        // Stays empty when the host has no map, so the process then gets no custom tags.
        Properties newTags = new Properties();
        Hashtable editable = settings.getHost().getMap();
        if (editable != null) {
            String inlineTags = new String();
            String blockTags = new String();
            String emptyTags = new String();
            Enumeration keys = editable.keys();
            while (keys.hasMoreElements()){
                String tagName = (String)keys.nextElement();
                ResourceSpec spec = (ResourceSpec)editable.get(tagName);
                // A required spec puts its tag in the empty-tag list, an optional one in the block
                // list, and anything else in the inline list; for example, required "x" and plain
                // "y" give new-empty-tags "x," and new-inline-tags "y,".
                if (spec.isRequired()){
                  emptyTags = emptyTags + tagName + ",";
                } else if (spec.isOptional()) {
                  blockTags = blockTags + tagName + ",";
                } else {
                  inlineTags = inlineTags + tagName + ",";
                }
            }
            // Each list ends with a trailing comma, and a list with no tags stays an empty string.
            newTags.put("new-inline-tags", inlineTags);
            newTags.put("new-blocklevel-tags", blockTags);
            newTags.put("new-empty-tags", emptyTags);
        }
        
        // Reflection is used only for a custom class name that is not yet instantiated; otherwise
        // the default class is built if nothing is cached.
        if (cleanUpProcess == null && cleanUpProcessClassName != null
                && !cleanUpProcessClassName.equals("com.dallator.eop.bean.custom.CleanUpProcess")){
            try {
                Class[] cs=null;
                cs = new Class[1];
                // The custom class needs a public constructor that takes exactly one Object
                // parameter, and the editor's API object is passed to it.
                cs[0] = Object.class;
                
                Object s0 = settings.getApiObject();
                Object[] params = new Object[1];
                params[0] = s0;
                
                cleanUpProcess = (CleanUpProcess) Class.forName(cleanUpProcessClassName).getConstructor(cs).newInstance(params);
            } catch (Exception e) {
                // If construction fails, cleanUpProcess stays null, this call returns null, and
                // the next call tries reflection again.
                e.printStackTrace();
            }
        } else {
            if (cleanUpProcess == null){
                try {
                    cleanUpProcess = new CleanUpProcess(settings.getApiObject());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Settings are re-applied on every call, so a cached instance always picks up the current
        // flags and tag lists.
        if (cleanUpProcess!=null){
            cleanUpProcess.setCustomTags(newTags);
            cleanUpProcess.setDropIllegalAttributes(dropIllegalAttributes);
            cleanUpProcess.setDropIllegalTags(dropIllegalTags);
            cleanUpProcess.setDTD((DTD) settings.getHost().isShowToolbar());
            // A null or empty encoding leaves the process's own encoding unchanged.
            if (settings.getEncoding() != null && settings.getEncoding().length() > 0){
                cleanUpProcess.setEncoding(settings.getEncoding());
            }
        }
        return cleanUpProcess;
    }
    
    /**Returns whether client cleanup is enabled.
     * @return true if clean up is enabled, false otherwise
     */
    public boolean isLocalCleanUp() {
        // Without a service path, cleanup is always local; with one, it stays local only if a
        // class name is set. For example, path "/clean" with no class name sends the markup to the
        // remote service.
        if (servicePath == null || servicePath.length() == 0){       
         return true;}
        if (cleanUpProcessClassName == null || cleanUpProcessClassName.length() == 0){
            return false;
        }
        return true;
    }
    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }
    public String getServicePath() {
      return servicePath;
    }
    public void setLoadCleanUpMode(String mode) {
      loadCleanUpMode = mode;
    }
    public String getLoadCleanUpMode() {
      return loadCleanUpMode;
    }
    public String getSaveCleanUpMode() {
        return saveCleanUpMode;
    }
    public String getCleanupMode() {
        return getSaveCleanUpMode();
    }
    public void setSaveCleanUpMode(String mode) {
        saveCleanUpMode = mode;
    }
    public void setDropIllegalAttributes(boolean b) {
        dropIllegalAttributes = b;
    }
    /**Returns whether illegal attributes are dropped.
     * @return dropIllegalAttributes
     */
    public boolean isDropIllegalAttributes() {
        return dropIllegalAttributes;
    }
    public boolean isDropIllegalTags() {
        return dropIllegalTags; 
    }
    
    public void setDropIllegalTags(boolean b) {
        dropIllegalTags = b;
    }
    public LangBase getLangBase() {
        return settings.getLang();
    }
    public String getCodeBase() {
        return settings.getLastPath();
    }

    /**
     * Cleans up the HTML for loading or for saving, either locally or
     * through the remote cleanup service.
     */
    String cleanUpWithMode(String htmlData, String info, boolean onLoad) throws Exception {
        try {
            // For a load call (onLoad true), the second clause is true, so this throws exactly
            // when the load mode is "off"; for a save call, the first clause is true, so it throws
            // when the save mode is "off".
            if ((getLoadCleanUpMode().equals("off") || !onLoad) &&
                    (getSaveCleanUpMode().equals("off") || onLoad))
                throw new Exception(info + "\n" + 
                        settings.getLang().getString("CLNUPD"));
                
	        // Fragments without an html or body tag in upper or lower case are wrapped, so
	        // "<p>x</p>" becomes "<body><p>x</p></body>" before cleanup.
	        if (htmlData.indexOf("<HTML")==-1 && 
	                htmlData.indexOf("<html")==-1 && 
	                htmlData.indexOf("<BODY")==-1 && 
	                htmlData.indexOf("<body")==-1 
	        ) htmlData = "<body>" + htmlData + "</body>";
	        
	        if (isLocalCleanUp()){
                if (onLoad)
                    return (getCleanUpProcess().cleanUpOnLoad(htmlData));
                else
                    return (getCleanUpProcess().cleanUpOnSave(htmlData));
            }else{
                // TYPE tells the service which cleanup to run, and a reply that starts with the
                // error marker becomes an exception carrying the whole reply.
                String html = cleanUpRemote(htmlData, (onLoad)?"cleanUpOnLoad":"cleanUpOnSave");
                if (html.startsWith("<CLEANUPPROCESSERRORS>"))
                {
                    throw new Exception(html);
                }
                return html;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // The message joins info, the localized CLNUEC text, the exception message and the
            // localized INF text.
            throw new Exception (info + "\n" +
                    settings.getLang().getString("CLNUEC")+
                    e.getMessage() + settings.getLang().getString("INF"));
        } catch (Exception e) {
            throw e;
        }
    }

    public String cleanUpOnLoad(String html, String info) throws Exception {
        return cleanUpWithMode(html, info, true);
    }
    public String cleanUpClipboard(String html, String info) throws Exception {
        try {
            if (isLocalCleanUp()){
                return (getCleanUpProcess().cleanUpClipboard(html));
            }else{
                // Same remote path as cleanUpWithMode, with the error-marker reply turned into an
                // exception.
                html = cleanUpRemote(html, "cleanUpClipboard");
                if (html.startsWith("<CLEANUPPROCESSERRORS>"))
                {
                    throw new Exception(html);
                } 
                return html;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new Exception (info + "\n" +
                    settings.getLang().getString("CLNUEC")+
                    e.getMessage() + settings.getLang().getString("INF"));
        } catch (Exception e) {
            throw e;
        }
    }
    public String cleanUpClipboardWithFilter(String html, String info) throws Exception {
        try {
            if (isLocalCleanUp()){
                return (getCleanUpProcess().cleanUpClipboardWithFilter(html));
            }else{
                html = cleanUpRemote(html, "cleanUpClipboardWithFilter");
                if (html.startsWith("<CLEANUPPROCESSERRORS>")){
                    throw new Exception(html);
                } 
                return html;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new Exception (info + "\n" +
                    settings.getLang().getString("CLNUEC")+
                    e.getMessage() + settings.getLang().getString("INF"));
        } catch (Exception e) {
            throw e;
        }
    }

    public String cleanUpOnSave(String html, String info) throws Exception {
        return cleanUpWithMode(html, info, false);
    }
    public String cleanUp(String html, String info) throws Exception {
        return cleanUpOnSave(html, info);
    }
    public String cleanup(String html, String info) throws Exception {
        return cleanUpOnSave(html, info);
    }
    /** Load clean-up, as cleanUpOnLoad. */
    public String repair(String html, String info) throws Exception {
        return cleanUpOnLoad(html, info);
    }
    /**
     * Posts the HTML to the remote cleanup service and returns its response.
     */
    public String cleanUpRemote(String html, String mode) throws Exception {
        // Collects the response text, which is returned only if the whole exchange succeeds.
        StringBuffer buffer = new StringBuffer();
        try {
            URL url = null;
            try {
                url = new URL(getCodeBase());
            } catch (Exception e) {}
            URL cleanUpUrl = new URL(url, getServicePath());
            URLConnection urlConnection = cleanUpUrl.openConnection();
            ByteArrayOutputStream out = new ByteArrayOutputStream(512);
            StringBuffer queryString = new StringBuffer();
            // The single-argument URLEncoder.encode uses the platform default charset.
            queryString.append("HTMLDATA=").append(URLEncoder.encode(html));
            queryString.append("&TYPE=").append(URLEncoder.encode(mode));
            queryString.append("&ENCODING=").append(URLEncoder.encode(
                    ((settings.getEncoding() != null && settings.getEncoding().length() > 0)
                        ?settings.getEncoding():System.getProperty("file.encoding"))));
            queryString.append("&DROPILLEGALTAGS=").append(URLEncoder.encode((dropIllegalTags)?"true":"false"));
            queryString.append("&DROPILLEGALATTRIBUTES=").append(URLEncoder.encode((dropIllegalAttributes)?"true":"false"));
            // The form body is written to memory first so that its byte count can be sent as
            // Content-Length; the writer uses the platform default charset.
            OutputStreamWriter wr = new OutputStreamWriter(out);
            wr.write(queryString.toString());
            wr.flush();
    
            String contentLength = String.valueOf(out.size());
            
            String config = settings.getHost().getConfig();
            if (config != null){
            	// The host's config string is sent as the Cookie header when present.
            	urlConnection.setRequestProperty("Cookie",config);
            }
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length", contentLength);
            
            // These flags must be set before getOutputStream opens the connection.
            urlConnection.setDoOutput(true);
        	urlConnection.setDoInput(true);
        	urlConnection.setUseCaches(false);
        	out.writeTo(urlConnection.getOutputStream()); 
            
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String inputLine = "";
            
            // Non-empty lines get "\r\n" appended and empty lines add nothing; for example, a
            // reply "a", "", "b" yields "a\r\nb\r\n".
            while (inputLine != null) {
                buffer.append(inputLine);
                inputLine = in.readLine();

                if(inputLine!=null && !inputLine.equals(""))
                    inputLine += "\r\n";
            }
            in.close();
           
        } catch (Exception e) {
            // Any failure, including a bad URL or an I/O error, is replaced by the localized
            // SSCLNUD message after the stack trace is printed.
            e.printStackTrace();
            String info = getLangBase().getString("SSCLNUD");
            throw new Exception(info);
        }
        return buffer.toString();
    }

    public void setMode(String mode) {
        try {
            // Exceptions thrown by the host are ignored.
            settings.getHost().setRowHeight(mode);
        } catch (Exception e) {}
    }
    /** Hands the page that "always" sends to the clean-up to the host first (setMode). */
    public void showDialog(String html) {
        setMode(html);
    }
    public void validate(String html) {
        setMode(html);
    }
}
