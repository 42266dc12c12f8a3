package com.dallator.eop.editor.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Static image loaders, scaled variants of ResourceImages.
 * Not the same as document.ImageLoader, the thread that loads a document's images.
 */
public class ImageLoader extends ResourceImages {

    /**
     * Loads a classpath resource, else path relative to codeBase, scaled to width x height
     * (unscaled if either is not positive).
     */
    public static Image loadScaledImageFromResourceOrUrl(Component component, String path, int width, int height,
                                                         String codeBase) {
        URL base = null;
        try {
            if (codeBase != null)
                base = new URL(codeBase);
        } catch (MalformedURLException e) {
        }
        Image image = loadImageFromResourceOrUrl(component, path, base);
        if (image == null || width <= 0 || height <= 0)
            return image;
        return waitFor(component, image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
    }

    public static Image loadImage(Component component, String path, int width, int height, String lastPath) {
        return loadScaledImageFromResourceOrUrl(component, path, width, height, lastPath);
    }

    /**
     * @return the original image, the image scaled to width x height (a missing side keeps the
     *         original's; the original if both are missing) and the content length as an Integer
     */
    public static List loadImagesFromUrl(URL url, Component component, int width, int height) {
        Image raw = waitFor(component, Toolkit.getDefaultToolkit().getImage(url));
        int contentLength = 0;
        try {
            // a HEAD request is enough to learn the content length
            URLConnection connection = url.openConnection();
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).setRequestMethod("HEAD");
            contentLength = connection.getContentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Image scaled = raw;
        if (width > 0 || height > 0)
            scaled = waitFor(component, raw.getScaledInstance(width > 0 ? width : raw.getWidth(null),
                                                              height > 0 ? height : raw.getHeight(null),
                                                              Image.SCALE_DEFAULT));
        List images = new ArrayList();
        images.add(raw);
        images.add(scaled);
        images.add(Integer.valueOf(contentLength));
        return images;
    }
}
