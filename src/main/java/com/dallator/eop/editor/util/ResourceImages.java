package com.dallator.eop.editor.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads images from the classpath or, failing that, from a URL relative to a base.
 */
public class ResourceImages {

    /**
     * @param component the component the image is loaded for
     * @param path a classpath resource, else a URL relative to base
     * @return the loaded image, or null if path is neither
     */
    public static Image loadImageFromResourceOrUrl(Component component, String path, URL base) {
        URL url = ResourceImages.class.getClassLoader().getResource(path);
        try {
            if (url == null)
                url = new URL(base, path);
        } catch (MalformedURLException e) {
            return null;
        }
        return waitFor(component, Toolkit.getDefaultToolkit().getImage(url));
    }

    static Image waitFor(Component component, Image image) {
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(image, 0);
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) {
        }
        return image;
    }
}
