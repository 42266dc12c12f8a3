/*
 * Draws a horizontal row of trapezoid-shaped tabs and keeps the selected one in step with mouse
 * presses. Tabs live in parallel arrays of labels, ids, pixel widths and corner x-coordinates, all
 * indexed by position. addTab, removeTab and renameTab rebuild these arrays and the preferred
 * size, then repaint. paint draws the unselected tabs first and the selected one last, taking its
 * colors from the host settings. A press on another tab changes the selection and passes that
 * tab's id to the registered StateListeners while the host's dispatching flag is set.
 */
package com.dallator.eop.bean.colorpicker;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.editor.util.CssUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

/*************************************************************** 
 *  a row of trapezoid tabs that can be selected with the mouse
 */

public class TabBar extends Component implements MouseListener {
      /**
       * Null until the first tab is added; storeTab grows its width with each tab and renameTab
       * recomputes it.
       */
      Dimension preferredSize = null;

    /**
     * padding is the horizontal run of each slanted side, inset is the gap from the bottom-left
     * corner to the label, and pointCount is the four corners of every tab polygon.
     */
    final int inset = 6, padding = 7, borderWidth = 1, pointCount = 4;
    /**
     * One row per tab holding its corner x-coordinates in the order top-left, bottom-left,
     * bottom-right, top-right, matching yCoords.
     */
    private int [] [] bounds = (int [] []) null;
    /**
     * Shared by all tabs as [0, tabHeight+2, tabHeight+2, 0], so each tab is wider at the top and
     * 15 pixels tall with the default height.
     */
    private int []  yCoords = null;
    private String [] labels = null;
    private int [] widths = null;
    private int [] ids = null;
    private int tabHeight = 0;
    /**
     * selected is a position in the arrays, not an id; -1 means no tab is selected.
     */
    private int count = 0, selected = -1;
    private Vector listeners = null;  // StateListener

    EditorSettings host = null;


    Font font = null;
    FontMetrics metrics = null;


    /**
     * Added to tabHeight to give the preferred height of 18.
     */
    final int labelGap = 5;


    public TabBar(EditorSettings host) {
        addMouseListener(this); 
        this.host = host;
		font = new Font("Helvetica", Font.PLAIN, 10);
        // Metrics come from the toolkit, so label widths can be measured before the component has
        // a Graphics.
        metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
        tabHeight = 13;
	}


	/**
	 * After this call, presses no longer change the selection or fire listeners.
	 */
	public void detachMouse() {
		removeMouseListener(this);
	}

	/**
	 * Expects storeTab to have run for the current count. For one tab it fills the array storeTab
	 * allocated; otherwise it grows bounds by one row, copies the earlier rows and places the new
	 * tab. Each tab starts at the previous tab's bottom-right x, so neighbours overlap by padding
	 * at the top. With widths 42 and 20, tab 0 gets [0,7,49,56] and tab 1 gets [49,56,76,83].
	 */
	private void layoutTabs() {
		if (count == 1) {
	            bounds[0][0] = 0;
		    bounds[0][1] = padding;
		    bounds[0][2] = padding + widths[0];
		    bounds[0][3] = bounds[0][2] + padding;

		    yCoords[0] = 0;
		    yCoords[1] = yCoords[0] + tabHeight + 2;
		    yCoords[2] = yCoords[1];
		    yCoords[3] = 0;
		} else if (count > 1) {
            int [] [] boundsSized = (int [] []) null;
	            boundsSized = new int[count][4];
		    int left = 0, right = 0;

		    for (int i = 0; i < count - 1; i++)
			for (int j = 0; j < 4; j++) 
			    boundsSized[i][j] = bounds[i][j];

		    bounds = boundsSized;

		    int last = count - 1;
		    bounds[last][0] = bounds[last-1][2];
		    bounds[last][1] = bounds[last][0] + padding;
		    bounds[last][2] = bounds[last][1] + widths[last];
		    bounds[last][3] = bounds[last][2] + padding;
		}
	}

	/**
	 * Call only after count has been incremented. A count of 1 discards all existing arrays; a
	 * larger count grows labels, widths and ids by one and appends the new tab. Each width is the
	 * label width plus 2*inset, and preferredSize grows by width+padding+borderWidth: 57 for a
	 * 42-pixel first tab, then 85 after a 20-pixel second tab.
	 */
	public void storeTab(String label, int id) {
		
		if (count == 1) {
			bounds = new int[1][4];
			yCoords = new int[4];
			widths = new int[1];
			labels = new String[1];
			ids = new int[1];
			labels[0] = label;
			widths[0] = metrics.stringWidth(label)+2*inset;
			ids[0] = id;
			preferredSize = new Dimension(padding + widths[0] + padding +borderWidth,
							tabHeight + labelGap);
		} else if (count > 1) {
			String [] labelsSized = null;
			labelsSized = new String[count];
			int [] widthsSized = new int[count];
			int [] idsSized = new int[count];

			for (int i=0;i<count-1;i++) {
				labelsSized[i] = labels[i];
				widthsSized[i] = widths[i];
				idsSized[i] = ids[i];
			}

			widths = widthsSized;
			labels = labelsSized;
			ids = idsSized;

			widths[count-1] = metrics.stringWidth(label)+2*inset;
			preferredSize = new Dimension(preferredSize.width + widths[count-1] + padding + borderWidth,
							tabHeight + labelGap);

			labels[count-1] = label;
			ids[count-1] = id;
		}

	
	}


	/**
	 * The new tab becomes selected, but listeners are not notified.
	 */
	public void addTab(String label, int id) {
		count++;
		selected = count-1;	
		storeTab(label, id);
		layoutTabs();
		repaint();
	}

	public void removeTab(int id) {

		boolean test = false;
		for (int i = 0; i < count; i++)
			if (id == ids[i]) {
				test = true;	
				break;	
			}

			if (test == false) {
				return;
			}


			// Rebuilds from scratch by re-adding every tab whose id differs, so all tabs sharing
			// the id are dropped and bounds and preferredSize are recomputed.
			String [] labelsResized = labels;
			int [] idsResized = ids;
			
			labels = null;
			ids = null;
			widths = null;
			count = 0;

			for (int i=0;i<labelsResized.length;i++) {
				if (id != idsResized[i]) {
					count++;
					storeTab(labelsResized[i], idsResized[i]);
					layoutTabs();
				} else if (i < selected) {
					selected--;
				}
			}	

			// For example, with three tabs and index 2 selected, removing that tab makes count 2,
			// so the selection moves to 1; removing the only tab leaves -1.
			if (selected == count) // dealing with last selected
				selected = count-1;

			validate();
			repaint();
	}

	/**
	 * Only the first tab with the id is renamed. All bounds and the preferred width are then
	 * recomputed, counting each tab as padding+width+padding+borderWidth.
	 */
	public void renameTab(int id, String label) {
		boolean test = false;
		for (int i = 0; i < count; i++)
			if (id == ids[i]) {
				labels[i] = label;
				widths[i] = metrics.stringWidth(label)+2*inset;
				test = true;
				break;
			}

			if (test == false) {
				return;
			}

			int w = padding + widths[0] + padding + borderWidth;
			int h = tabHeight + labelGap;

			// calculate new bounds dimensions
			bounds[0][0] = 0;
			bounds[0][1] = padding;
			bounds[0][2] = padding + widths[0];
			bounds[0][3] = bounds[0][2] + padding;

	        yCoords[0] = 0;
		    yCoords[1] = yCoords[0] + tabHeight + 2;
		    yCoords[2] = yCoords[1];
		    yCoords[3] = 0;

			for (int i = 1; i < count; i++) {
				bounds[i][0] = bounds[i-1][2];
				bounds[i][1] = bounds[i][0] + padding;
				bounds[i][2] = bounds[i][1] + widths[i];
				bounds[i][3] = bounds[i][2] + padding;
				w += padding + widths[i] + padding + borderWidth;
			}

			preferredSize = new Dimension(w, h);
			validate();
			repaint();
	}

	/**
	 * An unknown id leaves the selection unchanged, and listeners are not notified.
	 */
	public void selectTab(int id) {

		if (count == 0) return;

		for (int i = 0; i < count; i++)
			if (ids[i] == id) {
				selected = i;	
				break;	
			}

			repaint();
	}


    /**
     * Unselected tabs are drawn first and the selected one last, so it covers the overlapping
     * edges of its neighbours.
     */
    public void paint (Graphics g) {

    	if (count == 0) return;

        // box ends as the last unselected tab drawn, or the first tab if none was drawn, and
        // positions the closing top line after the loop.
        int [] box = bounds[0];
        g.setFont(font);
		               
		for (int i = 0; i < count; i++) {

			if (labels[i] != null && i != selected) {

			      box = bounds[i];
			      g.setColor(host.getColorScheme().getTabBackground());
			      g.fillPolygon(box, yCoords, pointCount);

			      g.setColor(Color.black);
			      g.drawLine(box[0], yCoords[0],
				box[1], yCoords[1]);

			      g.drawLine(box[2], yCoords[2], 
				box[3], yCoords[3]);

			      // The light color goes on the bottom edge, right edge and top line, and the
			      // shadow just inside the left edge, each offset by borderWidth.
			      g.setColor(host.getColorScheme().getLightBackground());

			      g.drawLine(box[1] + borderWidth, yCoords[1],
				box[2] - borderWidth, 
				yCoords[2]);

			      g.drawLine(box[2] - borderWidth, yCoords[2], 
				box[3] - borderWidth, yCoords[3]);

			      g.drawLine(box[0] + borderWidth, 0, 
				box[3] - borderWidth, 0);

			      g.setColor(host.getColorScheme().getShadowColor()); 

			      g.drawLine(box[0] + borderWidth,
				yCoords[0] + borderWidth,
				box[1] + borderWidth,
				yCoords[1] - borderWidth);

			      g.setColor(host.getColorScheme().getTextForeground());

			      // A baseline at the font ascent plus borderWidth keeps the text just below the
			      // top edge.
			      g.drawString(labels[i], 
					   box[1] + inset,
					   g.getFontMetrics().getAscent() + borderWidth);
			}	 
		}
		g.setColor(Color.black);
		g.drawLine(box[3], 0, box[3] + borderWidth, 0);

		paintSelected(g);
    }

	public void update(Graphics g) {
		paint(g);
	}

    /**
     * Unlike the other tabs, it gets no top line, inner right edge or shadow; it gets only the
     * fill, black sides, light bottom edge and label.
     */
    private void paintSelected(Graphics g) {

		if (selected == -1) return;

		int [] box = bounds[selected];
		g.setColor(host.getColorScheme().getTabSelectedColor());
		g.fillPolygon(box, yCoords, pointCount);

		g.setColor(Color.black);
		g.drawLine(box[0], yCoords[0], 
			box[1], yCoords[1]);

		g.drawLine(box[2], yCoords[2], 
			box[3], yCoords[3]);


		g.setColor(host.getColorScheme().getLightBackground());

		g.drawLine(box[1] + borderWidth, yCoords[1],
			box[2] - borderWidth,
			yCoords[2]);

		g.setColor(host.getColorScheme().getTextForeground());

    	g.drawString(labels[selected], 
		box[1] + inset,
		g.getFontMetrics().getAscent() + borderWidth);
    }

    /**
     * Returns -1 when no tab is selected.
     */
    public int getSelectedId() {
    	if (selected == -1) return (-1);
        return ids[selected];
    }

    public String getSelectedLabel() {
        return labels[selected];
    }


    /**
     * Null until a tab has been added.
     */
    public Dimension getPreferredSize() {
        return preferredSize;
    }



    public void mousePressed(MouseEvent e) {

	if (selected == -1) return;

	// Presses inside the selected tab are checked first and ignored, since that tab is drawn on
	// top of its neighbours; this also stops a repeat press from firing again.
	if(CssUtils.
	   isPointInPolygon(bounds[selected],
		     yCoords, e.getPoint())) 
		return;

	    int i = 0;
	    // Otherwise the lowest-index tab containing the point wins; a press outside every tab
	    // changes nothing.
	    for (i = 0; i < count; i++) {
		if (CssUtils.isPointInPolygon(bounds[i], yCoords, e.getPoint())) {
		    break;
		}
	    }

		if (i < count) {
		    selected = i;
		    repaint();
		    fireTabSelected(ids[selected]);	
		}

	
	}

	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}



        /**
         *  Registers a StateChange listener
         */

        public void addTabListener(StateListener s) {

                // The same listener may be added more than once and is then notified once per
                // registration.
                if(listeners == null) {
                        listeners = new Vector();
                }
                listeners.addElement(s);
        };

        /**
         *  Removes stateChange listener
         */

        public void removeTabListener(StateListener s) {

                // Removes every registration of s, not just the first.
                if(listeners == null || listeners.isEmpty())
                        return;

                while(listeners.removeElement(s)) { };

        };


    
        /**
         *  Notify listeners of a mouse selection
         */

        protected void fireTabSelected(int id) {

            if(listeners == null)
                return;

            if(listeners.isEmpty())
                return;

            // The host's dispatching flag stays true while each listener receives the selected
            // tab's id.
            host.setDispatching(true) ;

            Enumeration e = listeners.elements();
        
            while(e.hasMoreElements()) {
                StateListener s = (StateListener) e.nextElement();
                s.onStateChange(id);
            }
            host.setDispatching(false) ;
        };



  /**
   * paint and fireTabSelected read host, so neither may run after this.
   */
  public void dispose() { 
  	
	try {
	  if (host != null) host = null;	
	} catch (Exception e) { 
		e.printStackTrace(); 
		host = null;
	}
  }
}
