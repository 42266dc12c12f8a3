/*
 * Loads the images of image characters in a background thread and puts them into the document as
 * one replace edit. Requests are queued with enqueue before the thread runs. run waits until the
 * settings report the busy flag, locks the editor, and calls loadAll, which starts one
 * LoaderThread per request that has a URL. Each LoaderThread writes its results into the shared
 * arrays at its request's index and counts down pending. run then gives each character either its
 * loaded image or a labelled placeholder, applies one EditRecord, and restores the editor state
 * even after a failure.
 */
package com.dallator.eop.editor.document;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import com.dallator.eop.editor.CaretPainter;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.util.ImageUtils;

public class ImageLoader extends Thread {

    Component component;
    Vector requests;
    EditorSettings context;
    /**
     * Parallel arrays indexed by request position. They are allocated in run just before loadAll
     * and filled by the LoaderThreads.
     */
    Image[] scaledImages;
    Image rawImages[];
    int[] contentLengths;
    /**
     * The number of LoaderThreads still running. It is changed only while holding this object's
     * lock, and it is volatile so the polling loop in loadAll sees each decrement.
     */
    volatile int pending = 0;
    MediaTracker tracker;
    
    public ImageLoader(Component component, EditorSettings context) {
        this.component = component;
        this.context = context;
        setName("IMAGE LOADER");
    }
    
    public void enqueue(final URL url, final ListableElement element, final CharElement target,
                        final int width, final int height) {
        // The request list is created on the first enqueue, so it stays null until something is
        // queued.
        if (requests == null) {
            requests = new Vector();
        }
        requests.addElement(new ImageRequest(url, element, target, width, height));
    }
        
    public void enqueue(final URL url, final ListableElement element, final int elementIndex,
                        final int width, final int height) {
        if (requests == null) {
            requests = new Vector();
        }
        requests.addElement(new ImageRequest(url, element, elementIndex, width, height));
    }
        
    void loadAll(Vector elements) {
    	tracker = new MediaTracker(component);
        Object previousElement = null;
        
    	int id=0;
        for (int i=0; i<requests.size(); i++) {
            ListableElement le = ((ImageRequest)requests.elementAt(i)).element;
            // Every request's element is collected, even when its URL is null and no thread
            // starts. Repeats are skipped by contains, which compares with equals.
            if (!elements.contains(le)) {
                elements.addElement(le);
            }
    	    
    	    try {
    	    	// A null URL leaves this slot with a null image and a length of 0, so run later
    	    	// gives the character a placeholder.
    	    	if (((ImageRequest)requests.elementAt(i)).url==null) {
    	    		continue;
    	    	}
    	        
        		LoaderThread lt = new LoaderThread(this, (ImageRequest)requests.elementAt(i),i);
                // pending is raised before start, so the thread cannot count down first and let
                // the wait loop end early.
                synchronized (this) {
                    pending++;
                }
                lt.start();
    	    }
    	    catch (Exception e) {
        	    e.printStackTrace();
    	    }
    	    
    	    id+=2;
        }
        
        // wait until every loader thread has finished
        while (pending>0) {
            try {
                sleep(200);
            }
            catch (InterruptedException exc) {
                exc.printStackTrace();
            }
        }
    
        try {
            // The threads only register images with the tracker. waitForAll blocks until every
            // registered image has finished, whether it loaded or failed.
            tracker.waitForAll();
        }
        catch (Exception exc) {
            // loading errors are ignored
        }
    }
    
    public void run() {
        boolean flag;
        Vector elements, points;
        int pos;
        CaretPainter cp;
        int ref;

        // ref counts how many times cleanup releases the wait cursor: 1 once the running flag is
        // set, and 2 once a loading pass has begun.
        pending = 0;
        ref = 0;
        try {
            context.setRunningFlag(true);
            ref++;
            flag = true;
            while (flag) {
                // Waits in 200 ms steps until the settings report the busy flag. The work after
                // that runs only once, because flag is cleared straight away.
                if (!context.isBusyFlag()) {
                    try {
                        sleep(200);
                    }
                    catch (InterruptedException exc) {
                    }
                    continue;
                }
                flag = false;
                context.getComponentHost().setEditable(false);
                context.getComponentHost().setWaitCursor(true);
                ref++;
                context.setBusy(true);
                elements = new Vector();
                points = new Vector();
                // Sized to the request count so that LoaderThread i can write slot i directly.
                scaledImages = new Image[requests.size()];
                rawImages = new Image[requests.size()];
                contentLengths = new int[requests.size()];
                loadAll(elements);

                for (int j=0; j<requests.size(); j++) {
                    CharElement e = ((ImageRequest)requests.elementAt(j)).target;
                    // A request queued with an index instead of a character is resolved through
                    // the document source. Each Point records (position, 1) for the edit.
                    if (e==null) {
	                    e = context.getDocumentSource().getCharacter(((ImageRequest)requests.elementAt(j)).elementIndex);
	                    points.addElement(new Point(((ImageRequest)requests.elementAt(j)).elementIndex, 1));
                    }
                    else {
	                    pos = context.getDocumentSource().indexOfItem(e);
	                    points.addElement(new Point(pos, 1));
                    }
                    // Every resolved character must implement ImageStyleAccess; otherwise the cast
                    // throws and the outer catch ends the pass.
                    ImageStyleAccess acc = (ImageStyleAccess)e;
                        
                    // A width above 0 means a usable image arrived. A null URL, a failed load or a
                    // size not yet known all lead to the placeholder branch.
                    if (scaledImages[j]!=null && scaledImages[j].getWidth(null)>0) {

                        acc.setImage(scaledImages[j]);
                        acc.setImageLoaded(true);
                        acc.setOriginalImage(rawImages[j]);
                        acc.setFileSize(contentLengths[j]);

                    } else {
                        int wd = acc.getWidth();
	                    int ht = acc.getHeight();
                        // Missing or zero sizes fall back to 16. Example: a 0x40 character gets a
                        // 16x40 labelled placeholder.
                        wd = wd>0 ? wd : 16;
                        ht = ht>0 ? ht : 16;
                        
                        Image defaultImg = ImageUtils.createLabeledImage(context.getOwnerFrame(),
                                                                         wd, 
                                                                         ht,
                                                                         acc.getLabel());
                        acc.setImage(defaultImg);
                        acc.setOriginalImage((Image)null);
                        acc.setFileSize(0);
                    }
                }
                
                ListableElement[] elementsArray = new ListableElement[elements.size()];
                elements.copyInto(elementsArray);
                Point[] pointsArray = new Point[points.size()];
                points.copyInto(pointsArray);
                // The edit starts at the first collected element's start offset, so at least one
                // request must be queued. REPLACE is passed as the parent.
                EditRecord editRec=new EditRecord(
                    elementsArray[0].getStartOffset(), 
                    pointsArray, 
                    elementsArray,
                    EditRecord.REPLACE
                );
                
                // The same record is applied twice with different flag sets. Caret blinking is
                // stopped only around the second application and restarted after it.
                context.getComponentHost().applyEdit(editRec, true, false, false);
                
                cp = null;
                if (context.getComponentHost().getCaretPainter() != null) {
                    cp = context.getComponentHost().getCaretPainter();
                }
                if (cp!=null) {
                    cp.stopBlink(true);
                }
                
                context.getComponentHost().applyEdit(editRec, false, true, true);
                
                if (cp!=null) {
                    cp.startBlink();
                }
                
                context.getSelectionModel().refresh();
                
                context.setBusy(false);
                flag = false;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // Runs whether the pass succeeded or threw. It clears the busy and running flags and turns
        // editing back on if it was left off.
        try {
            context.setBusy(false);
            context.setRunningFlag(false);
            // Calls setWaitCursor(false) once for each increment of ref.
            while (ref>0) {
                context.getComponentHost().setWaitCursor(false);
            	ref--;
            }
            if (!context.getComponentHost().isEditable()) {
                context.getComponentHost().setEditable(true);
            }
        } catch (Exception exc) {
        }
    }
                               
    /**
     * One queued image. It has either a target character (elementIndex -1) or a document index
     * (target null), plus a requested width and height, where 0 or less means not given.
     */
    class ImageRequest {
    
        URL url;
        ListableElement element;
        CharElement target;
        int width, height;
        int elementIndex;

        public ImageRequest(final URL url, final ListableElement element, final CharElement target,
                            final int width, final int height) {
            this.url = url;
            this.element = element;
            this.target = target;
            this.width = width;
            this.height = height;
            this.elementIndex = -1;
        }
        
        public ImageRequest(final URL url, final ListableElement element, final int elementIndex,
                            final int width, final int height) {
            this.url = url;
            this.element = element;
            this.target = null;
            this.width = width;
            this.height = height;
            this.elementIndex = elementIndex;
        }
        
    }    
    
    /**
     * Fetches one request's image and length in its own thread. It writes only slot index of the
     * loader's arrays and uses tracker ids that no other request uses.
     */
    static class LoaderThread extends Thread {
        
        ImageLoader loader;
        ImageRequest request;
        int index;
        
        LoaderThread(ImageLoader loader, ImageRequest request, int index) {
            super("Loader "+index);
            this.loader = loader;
            this.request = request;
            this.index = index;
        }
        
        public void run() {
            try {
                // Toolkit.getImage returns at once and loads lazily, so the raw image may not know
                // its size yet.
                loader.rawImages[index] = Toolkit.getDefaultToolkit().getImage(request.url);
                // a HEAD request is enough to learn the content length
                URLConnection connection = request.url.openConnection();
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection)connection).setRequestMethod("HEAD");
                }
            	// getContentLength gives -1 when no length is known, and that value reaches
            	// setFileSize unchanged.
            	loader.contentLengths[index] = connection.getContentLength();
                
                int cx =request.width;
                int cy =request.height;
                
                // Scales only when at least one size is given. Example: a 100x0 request keeps cx
                // at 100 and takes cy from the raw height. If that height is not known yet,
                // getHeight returns -1, and getScaledInstance keeps the aspect ratio for a
                // negative size.
                if ((cx>0 || cy>0) && loader.rawImages[index]!=null) {
                    if (cx<=0) {
                        cx = loader.rawImages[index].getWidth(null);
                    }
                    else if (cy<=0) {
                        cy = loader.rawImages[index].getHeight(null);
                    }
                    loader.scaledImages[index] = loader.rawImages[index].getScaledInstance(
                        cx,
                        cy,
                        java.awt.Image.SCALE_DEFAULT
                     );

                    // The scaled image gets id 2*index and the raw image 2*index+1; for example,
                    // request 3 uses 6 and 7.
                    loader.tracker.addImage(loader.scaledImages[index], index*2);
                }
                else {
                    // no scaled image
                    loader.scaledImages[index] = loader.rawImages[index];
                }
                loader.tracker.addImage(loader.rawImages[index], index*2+1);
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
            finally {
                // Counted down in finally so pending reaches 0 even when the load throws. The lock
                // is the same ImageLoader object that the increment in loadAll uses.
                synchronized (loader) {
                    loader.pending--;
                }
            }
        }
        
    }
}
