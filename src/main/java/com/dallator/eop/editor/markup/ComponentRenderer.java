package com.dallator.eop.editor.markup;

import java.awt.Image;
import java.util.Hashtable;

public interface ComponentRenderer {
	// returns an Image that represents the component
	Image getRepresentationImage(String readableTitle, Hashtable attributes);

	/**
	 * Baseline position that goes with the image from getRepresentationImage.
	 */
	int getBaseline();

}
