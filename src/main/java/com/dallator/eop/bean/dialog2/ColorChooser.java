/*
 * Shows a modal color picker and reports the chosen color through this store's values. isReady
 * reads its inputs from named values such as "frame", "application", "langbase", "standardcolors",
 * "customcolors" and "location". It builds the nested ColorDialog on the first call and reuses it
 * on later calls. It then blocks while the dialog is open, and on acceptance writes "color" back
 * and saves the custom colors as a comma-separated string of RGB integers. Inside the dialog,
 * every swatch, key and chooser listener reports back through the owner's shared color and
 * accepted fields and closes the dialog by hiding it.
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.colorpicker.ColorButton;
import com.dallator.eop.bean.colorpicker.ColorSwatch;
import com.dallator.eop.bean.colorpicker.PaddingPanel;
import com.dallator.eop.bean.colorpicker.SeparatorPanel;
import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class ColorChooser extends PropertyStore
{


   //ATTRIBUTES
   // -----------------------------------------------------------------------------------------------------------------
   protected ColorDialog dialog         = null;
   /**
    * Taken from the "application" value on the first isReady call. It supplies the properties
    * table, the language strings, the color descriptions and the preference saving.
    */
   EditorSettings application           = null;
   
   /**
    * These colors fill the upper grid at seven per row. When customColorsOnly is true, this holds
    * the "customcolors" list instead.
    */
   Vector standardColors                = null;
   /**
    * The ColorDialog constructor sizes the custom grid from this list. collectCustomColors later
    * clears and refills this same Vector object in place.
    */
   Vector customColors                  = null;
   
   /**
    * Holds the selection that the listeners set before they hide the dialog. It can be null when
    * the Automatic swatch is picked.
    */
   Color color                          = Color.black;
   /**
    * Must be non-null before ColorDialog is built, because the constructor unboxes it. When true,
    * it adds one extra uncolored Automatic slot after the standard colors.
    */
   Boolean automaticColorEnabled        = null;
   Boolean showCustomColors             = null;                               // whether to display custom color panel
   /**
    * A null value is treated as false everywhere it is tested.
    */
   Boolean customColorsOnly             = null;
   
   /**
    * Created only when the custom section is shown, so it stays null otherwise. The dialog's
    * keyPressed compares event sources against it.
    */
   JButton automaticButton              = null;
   JButton moreButton                   = null;

   boolean accepted                     = false;                              // whether the color selection was accepted
   boolean dismissed                    = false;

   // panel holding the custom color swatches
   JPanel customPanel                   = new PaddingPanel(0,0,0,0);
   
   // the key under which the custom colors are stored in the properties
   String propertyKey                   = "colordlg";
   
   /**
    * Formats the given colors as their integer RGB values,
    * delimited by commas, in a single string value
    */
   public String formatColors( Vector colors )
   {
      // A null list yields null, so no property text is produced for it. Each color's getRGB value
      // includes its alpha byte.
      if( colors == null )
         return null;
      String result = "";
      
      for (Iterator iterator = colors.iterator(); iterator.hasNext();) 
      {
         Color color = (Color) iterator.next();
         result += Integer.toString(color.getRGB()) + ","; 
      }
      // Cuts the string at the last comma. For black and white the loop builds "-16777216,-1," and
      // this returns "-16777216,-1".
      return result.substring(0, result.lastIndexOf(","));
   }
   
   /**
    * Sets the property key (in the Properties table)
    * under which the custom colors are stored.
    * "colordlg" is the default; the custom colors are only saved
    * for "colordlg" and "highlighttextbgcolor"
    * @see #getPropertyKey()
    */
   public void setPropertyKey(String key)
   {
      // isReady reads this key when it first builds the dialog, and writes it back after an
      // accepted selection.
      propertyKey = key;
   }
   
   /**
    * Returns the current property key
    * @see #setPropertyKey(String)
    */
   public String getPropertyKey()
   {
      return propertyKey;
   }

   // STATE PROCESSING
   // -----------------------------------------------------------------------------------------------------------------
   public boolean isReady()
   {
      // Everything in this branch runs only once per instance. Later calls take the else branch,
      // which only moves the dialog and preloads the current "color".
      if (dialog == null)
      {
         Frame  frame = (Frame)  getValue("frame"      );
         application  = (EditorSettings)  getValue("application"); 
         langBase     = (LangBase)   getValue("langbase"     );
         customColorsOnly = (Boolean)getValue("customcolorsonly");
         
         
         // the custom colors replace the standard colors
         if( customColorsOnly != null && customColorsOnly.booleanValue() == true )
         {
            standardColors = (Vector) getValue("customcolors");
         }
         else
         {
            // check if we have saved custom colors in the properties first
            standardColors  = (Vector) getValue("standardcolors" );
            // A saved property string takes precedence over the "customcolors" value.
            if( application.getProperties().getProperty(getPropertyKey()) != null )
            {
               // read custom colors from the properties
               customColors = new Vector();
               // Each piece is trimmed and parsed as a signed integer, and Color(int) keeps only
               // its low 24 bits, so "-16777216" becomes opaque black. A piece that is not a
               // number throws NumberFormatException out of isReady.
               String[] rgbs = application.getProperties().getProperty(getPropertyKey()).split(",");
               
               for (int i = 0; i < rgbs.length; i++) {
                  customColors.add( new Color( Integer.parseInt(rgbs[i].trim())));
               }
            }
            else
            {
               customColors = (Vector) getValue("customcolors");
            }
         }
         
         // This must be read before the constructor call below, which unboxes it.
         automaticColorEnabled = (Boolean)getValue("automaticcolorenabled");
         // The custom section is shown exactly when customColorsOnly is not true.
         showCustomColors = (customColorsOnly != null && customColorsOnly.booleanValue() == true ) ? Boolean.FALSE : Boolean.TRUE;

         // Create the color chooser dialog
         if (dialog == null)
            dialog = new ColorDialog(this, frame, langBase.getString("COLOR"));

         // The dialog is placed at the "location" value after it passes through the inherited
         // clampToScreen.
         Point location = clampToScreen((Point)getValue("location"), dialog);
         dialog.setLocation(location.x, location.y);

         // Copies the loaded colors into the swatches. This also sets customColorCount, which
         // bounds what collectCustomColors later reads.
         if (showCustomColors && customColors != null)
            dialog.setCustomColors(customColors);
      }

      else
      {
         Point location = clampToScreen((Point)getValue("location"), dialog);
         dialog.setLocation(location.x, location.y);
         // On reuse, the dialog shows the current "color" value. Setting the hex text fires the
         // document listener, which refreshes and enables the preview.
         color = (Color)getValue("color");
         dialog.setSelectedColor(color);
      }

      
      
      
      //--- Modal execution ---
      accepted = false;
      // Resetting accepted first keeps a true value from an earlier run from counting. Because the
      // dialog is modal, this call blocks until a listener hides it.
      dialog.setVisible(true);
      //--- Modal execution ---
      

      // clean up code
         if (accepted)
         {
            // The stored value is null when the Automatic swatch was chosen.
            setValue("color", color);
            // save the custom colors to the properties,
            // but only for the "colordlg" and "highlighttextbgcolor" keys
            if( getPropertyKey().equals("colordlg" ) || getPropertyKey().equals("highlighttextbgcolor" ) )
            {
               try { 
                  // Any exception from formatting, storing or saving is swallowed, so the accepted
                  // color is still returned.
                  application.getProperties().setProperty(getPropertyKey(), formatColors(dialog.collectCustomColors()));
                  application.saveUserPreferences();
 
               } catch (Exception e) {
               }
            }
         }

         // This runs whether or not the selection was accepted. Colors added during the session
         // are therefore published in "customcolors" even after Escape.
         if (showCustomColors && customColors != null)
            setValue("customcolors", dialog.collectCustomColors());

      return accepted;
   }








   // COLOR CHOOSER DIALOG
   // -----------------------------------------------------------------------------------------------------------------
   static class ColorDialog extends JDialog implements KeyListener
   {

      // Attributes
      static final int SWATCHES_PER_ROW = 6;                                  // swatches in a custom color row
      /**
       * Used as the lower bound on custom rows, in the constructor, in setCustomColors and in
       * initSwatch. Three rows of six make at least 18 slots.
       */
      static final int DEFAULT_ROWS     = 3;                                  // minimum number of custom color rows

      /**
       * Used only through getClass().isInstance, which is true exactly when an object is a
       * non-null Color.
       */
      Color colorTemplate;
      JTextField hexField;
      String hexText;
      /**
       * Holds the most recent standard swatch built by the constructor loop.
       */
      ColorButton swatch;                                                     // temporary color button
      /**
       * After the constructor loop ends, this holds the last custom swatch. Its preferred size
       * sets the scroll pane's size.
       */
      ColorButton customSwatch;                                               // temporary custom color button
      /**
       * Starts disabled, and addCurrentColor refuses to add anything while it is disabled.
       * updateFromHex enables it on the first edit of the hex text.
       */
      ColorButton previewSwatch;                                              // color preview swatch next to the hex field
      ColorSwatch   swatchHandler;
      


      /**
       * Counts the leading entries of swatches that hold real custom colors. collectCustomColors
       * and the duplicate check in addCurrentColor scan only these.
       */
      int customColorCount;                                                   // number of custom colors/swatches
      int customSlotCount;

      /**
       * Holds every custom swatch in grid order, so a color's position in the list equals its slot
       * id. Rows added by initSwatch are appended here.
       */
      Vector        swatches;
      /**
       * Maps each swatch enabled by the constructor to its slot id, for the tooltip's description
       * lookup. Swatches added later by initSwatch are not in this map.
       */
      Hashtable     swatchIndexes;
      /**
       * One constraints object is shared by every component added. setGridSpan resets it before
       * each add.
       */
      GridBagConstraints constraints;
      private final ColorChooser owner;
      JDialog moreDialog;
      JColorChooser chooser;


      // Constructors

      ColorDialog(ColorChooser owner, Frame frame, String title)
      {
         // The dialog is modal, so showing it blocks the caller in isReady.
         super(frame, title, true);
         this.owner = owner;
         colorTemplate = new Color(0x00FFFFFF);
         hexField = new JTextField();
         hexText = new String();
         customColorCount = 0;
         customSlotCount  = 6;
         addKeyListener(this);

         JPanel    root     = new PaddingPanel(5, 5, 5, 5);

         int standardOffset = 0;
         int standardSlotCount = 0;
         int standardBaseCount =  owner.standardColors != null ? owner.standardColors.size() : 0; // number of standard colors

         // Automatic adds one slot. For example, 40 standard colors plus Automatic gives 41
         // swatches.
         int standardCount = owner.automaticColorEnabled.booleanValue() ? standardBaseCount + 1 : standardBaseCount ; // actual number of swatches (accounting for extra automatic of +1)

         boolean standardColorsPresent = false;

         if (owner.standardColors != null && standardCount != 0)
         {
            standardColorsPresent = true;
            // The row count is the number of rows of seven, rounded up. For 41 swatches that is 5
            // + 1 = 6 rows, and standardOffset becomes 7, which counts the label row too.
            standardSlotCount = standardCount/7 + ((standardCount % 7) == 0 ? 0 : 1);
            standardOffset = 1 + standardSlotCount;
         }


         // The slot count is at least one row of six. With no custom list it is 6.
         customSlotCount  =   ((owner.customColors != null) ? owner.customColors.size() : SWATCHES_PER_ROW);
         customSlotCount  =   (customSlotCount < SWATCHES_PER_ROW) ? SWATCHES_PER_ROW : customSlotCount;
         int    customCountDefault =  customSlotCount / SWATCHES_PER_ROW + ((customSlotCount % SWATCHES_PER_ROW) == 0 ? 0 : 1);
         // The row count is rounded up and never falls below three. For 20 colors, 20/6 = 3 plus a
         // remainder row gives 4 rows, or 24 buttons. For none, it gives 3 rows, or 18.
         // setCustomColors computes the same slot count, and it indexes swatches up to that
         // number.
         int    customCount      =    (customCountDefault < DEFAULT_ROWS) ? DEFAULT_ROWS : customCountDefault;

         int maxRows         = 2 +
            // rows for the standard colors label and swatches
            (standardColorsPresent ? standardOffset                        :0)+
         
         // rows for the custom color section
            (owner.showCustomColors ? 3        :0);


         GridBagLayout layout = new GridBagLayout();
            constraints = new GridBagConstraints();
            root.setLayout(layout);



         // Add the standard colors:
         if (standardColorsPresent)
         {

            JLabel      standardLabel;

            standardLabel  = new JLabel(owner.application.getLang().getString("STDCLR"));
            // A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the label fills its own
            // row.
            setGridSpan(0, 1);
            layout.setConstraints(standardLabel, constraints);
            root.add(standardLabel);

            for (int i = 0; i < standardSlotCount; i++)
            {
               for (int j = 0; j < 7; j++)
               {
                  int index = (i*7) + j;

                  // The last slot is the Automatic swatch and gets no setColor. The swatch
                  // listeners treat its color, which is not a Color, as the Automatic choice.
                  if (index == standardCount - 1 && owner.automaticColorEnabled)
                  {
                     // Color button without a color for the "Automatic" color
                     swatch = new ColorButton(owner.application);
                     swatch.addMouseListener(new SwatchMouseListener(this, swatch));
                     swatch.addKeyListener(new SwatchKeyListener(this, swatch));
                  }
                  else if (standardCount > index)
                  {
                     // Create the case with a color for a current standard slot
                     swatch = new ColorButton(owner.application);
                     swatch.setColor((Color)owner.standardColors.elementAt(index));
                     swatch.addMouseListener(new SwatchMouseListener(this, swatch));
                     swatch.addKeyListener(new SwatchKeyListener(this, swatch));
                  }
                  else
                  {
                     // Create the case for an empty standard color slot
                     swatch = new ColorButton(owner.application);
                     swatch.setColor(Color.black);
                     swatch.setEnabled(false);
                  }

                  // The seventh swatch is given REMAINDER so that it ends the row.
                  if (j == 6)
                  {
                     setGridSpan(0, 1);
                  }
                  else
                  {
                     setGridSpan(1, 1);
                  }

                  layout.setConstraints(swatch, constraints);
                  root.add(swatch);

               } // end for j
            } // end for i
         } // end if
         
         // Make the custom region:
         JLabel         customLabel;
         JScrollPane customScrollPane;

         // These are created even when the custom section is hidden. In that case customColorCount
         // stays 0, and collecting yields an empty list.
         swatches = new Vector();
         swatchIndexes = new Hashtable();
         
         
         if( owner.showCustomColors )
         {
            SeparatorPanel separator = new SeparatorPanel();
            separator.setSize(6,7);
            setGridSpan(0, 1);
            // Insets and fill are set after setGridSpan, because setGridSpan would reset them.
            constraints.insets = new Insets(3, 0, 3, 0);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            layout.setConstraints(separator, constraints);
            root.add(separator);

            customLabel = new JLabel(owner.application.getLang().getString("CUSTCLR"));
            setGridSpan(0, 1);
            layout.setConstraints(customLabel, constraints);
            root.add(customLabel);

            GridBagLayout  lay = new GridBagLayout();
            

            owner.customPanel.setLayout(lay);

            for (int i = 0, id = 0; i < customCount; i++)
            {
               for (int j = 0; j < SWATCHES_PER_ROW; j++, id++)
               {
                  customSwatch = new ColorButton(owner.application);
                  customSwatch.setColor(Color.black);
                  // Only the first customColors.size() slots are enabled and given listeners. All
                  // slots start black, and setCustomColors later paints the real colors from
                  // isReady.
                  customSwatch.setEnabled(owner.customColors != null && owner.customColors.size() - id > 0);

                  if (owner.customColors != null && owner.customColors.size() - id > 0)
                  {

                     customSwatch.addMouseListener(new SwatchMouseListener(this, customSwatch));
                     customSwatch.addKeyListener(new SwatchKeyListener(this, customSwatch));
                     // The id lets the tooltip look up the application's description for this
                     // slot.
                     swatchIndexes.put(customSwatch, new Integer(id));

                  }
                  
                  swatches.add(customSwatch);
                  if (j == SWATCHES_PER_ROW - 1)
                  {
                     setGridSpan(0, 1);
                  }
                  else
                  {
                     setGridSpan(1, 1);
                  }

                  lay.setConstraints(customSwatch, constraints);
                  owner.customPanel.add(customSwatch);

               } // end for j
            } // end for i

            setGridSpan(0, 1);
            
   
            customScrollPane = new JScrollPane(owner.customPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                                                 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            customScrollPane.setBorder(BorderFactory.createEmptyBorder());
            // The viewport is seven swatches wide and three rows high, so a custom grid with more
            // than three rows scrolls vertically.
            customScrollPane.setPreferredSize(new Dimension( (int)customSwatch.getPreferredSize().getWidth()*7,(int)customSwatch.getPreferredSize().getHeight()*DEFAULT_ROWS));
            layout.setConstraints(customScrollPane, constraints);
            root.add(customScrollPane);

            separator = new SeparatorPanel();
            setGridSpan(0, 1);
            constraints.insets = new Insets(3, 0, 3, 0);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            separator.setSize(6,7);
            layout.setConstraints(separator, constraints);
            root.add(separator);


            customLabel = new JLabel("Hex:  #");

            // Across the row, the label spans two cells, the hex field four, and the preview takes
            // the rest.
            setGridSpan(2, 1);
            layout.setConstraints(customLabel, constraints);
            root.add(customLabel);

            // The key listener filters and handles keys, while the document listener refreshes the
            // preview after every text change.
            hexField.addKeyListener(new HexKeyListener());
            hexField.getDocument().addDocumentListener(new HexDocumentListener());
            setGridSpan(4, 1);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(0, 0, 0, 2);

            layout.setConstraints(hexField, constraints);
            root.add(hexField);
            
            
            previewSwatch = new ColorButton(owner.application);
            // The preview starts dark gray and disabled. Until the hex text changes, it can be
            // neither clicked nor added.
            previewSwatch.setColor(Color.darkGray);
            previewSwatch.setEnabled(false);
   
            setGridSpan(0, 1);
            layout.setConstraints(previewSwatch, constraints);
            root.add(previewSwatch);
   
            // This button's mouse press calls addCurrentColor, and so does Enter through this
            // dialog's keyPressed. Both copy the preview color into the custom grid.
            owner.automaticButton = new JButton(owner.application.getLang().getString("ATCCLR"));
            owner.automaticButton.addMouseListener(new AutomaticColorMouseListener(this));
            owner.automaticButton.addKeyListener(this);

            setGridSpan(0, 1);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(5, 0, 0, 0);
            layout.setConstraints(owner.automaticButton, constraints);
            root.add(owner.automaticButton);
   
            owner.moreButton = new JButton(owner.application.getLang().getString("MORE_CLRS"));
            owner.moreButton.addMouseListener(new MoreColorsMouseListener(this));
            owner.moreButton.addKeyListener(this);
   
            setGridSpan(0, 1);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(5, 0, 0, 0);
            layout.setConstraints(owner.moreButton, constraints);
            root.add(owner.moreButton);
         }
         // finish container pane:
         getContentPane().add(root);
         
         // The layout is packed once and resizing is disabled. Rows added later are laid out again
         // by validate in addCurrentColor.
         pack();
         setResizable(false);
         requestFocus();
      }   //end constructor


      // Private methods
      private void setGridSpan(int x, int y)
      {
         // Every field is reset so that fill or insets from the previous component do not carry
         // over. Callers that need other values set them after this call.
         constraints.ipadx = 0;
         constraints.ipady = 0;
         constraints.anchor = GridBagConstraints.WEST;
         constraints.fill = GridBagConstraints.NONE;
         constraints.insets = new Insets(0, 0, 0, 0);
         constraints.gridwidth = x;
         constraints.gridheight = y;
      }



      // PUBLIC METHODS

      // Set the selected color
      public void setSelectedColor(Color color)
      {
         // A null selection, including the Automatic choice, is shown as black.
         if (color == null)
         {
            color = Color.black;
         }

         if( owner.showCustomColors )
            hexField.setText(ColorNames.toHexString(color).substring(1).toUpperCase());

         if (previewSwatch != null)
         {
            previewSwatch.setColor(color);
         }

      }  //end setSelectedColor



      // Collect the true custom colors that were selected
      public Vector collectCustomColors()
      {
        // if the custom colors vector is not defined yet,
        // create a new one and use it
         if( owner.customColors == null )
         {
            owner.customColors = new Vector();
         }
         // The list is cleared and refilled in place, so anyone holding the owner's Vector sees
         // the new contents. With customColorCount at 0, it comes back empty.
         owner.customColors.removeAllElements();

         for (int i = 0; i < customColorCount; i++)
         {
            owner.customColors.addElement(((ColorButton)swatches.elementAt(i)).getColor());
           
         }

         return owner.customColors;
      }  //end collectCustomColors

      /**
       * The slot count is the larger of the color count and 18, rounded up to a multiple of six.
       * For 20 colors that is 20, then 24: slots 0–19 are enabled and colored, and 20–23 are
       * disabled. For 5 colors it is 18 slots with 5 enabled. swatches must already hold that many
       * buttons.
       */
      public void setCustomColors(Vector customColors)
      {
         customColorCount = 0;
         if (customColors != null)
         {
            int customColorCnt = customColors.size();
            int customSlotCnt  = customColorCnt > DEFAULT_ROWS*SWATCHES_PER_ROW ?  customColorCnt : DEFAULT_ROWS*SWATCHES_PER_ROW;

            if( customSlotCnt % SWATCHES_PER_ROW != 0 )
            {
               customSlotCnt = SWATCHES_PER_ROW * (customSlotCnt / SWATCHES_PER_ROW) + SWATCHES_PER_ROW;
            }

            for (int i = 0; i < customSlotCnt; i++)
            {
               if (i < customColorCnt )
               {
                  ((ColorButton)swatches.elementAt(i)).setEnabled(true);
                  ((ColorButton)swatches.elementAt(i)).setColor((Color)customColors.elementAt(i));
                  customColorCount++;
               }
               else
               {
                  ((ColorButton)swatches.elementAt(i)).setEnabled(false);
               }
            }
         }
      }  //end setCustomColors


   // KEYBOARD HANDLER
   // --------------------------------------------------------------------------------------------------------------------
   public void keyPressed(KeyEvent e)
   {
      // Escape hides the dialog without setting accepted, so isReady returns false. This listener
      // is attached to the dialog and to both buttons.
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      {
         setVisible(false);
      }
      else if (e.getSource() == owner.automaticButton && e.getKeyCode() == KeyEvent.VK_ENTER)
      {
         addCurrentColor();
      }

      else if (e.getSource() == owner.moreButton &&  (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE))
      {
         showMoreColors();
      }
   }
   public void keyReleased(KeyEvent e) {}
   public void keyTyped   (KeyEvent e) {}


   /**
    * The chooser dialog is modal and placed at the same clamped location. One listener serves as
    * both its OK and cancel handler and tells them apart by action command.
    */
   void showMoreColors()
   {
      chooser = new JColorChooser();
      ColorChooserActionListener listener = new ColorChooserActionListener();

      moreDialog = JColorChooser.createDialog(this, owner.application.getLang().getString("MORE_CLRS"), true, chooser, listener, listener); 
      Point location = PropertyStore.clampToScreen((Point)owner.getValue("location"), this);
      moreDialog.setLocation(location);
      moreDialog.show();

   }

   /**
    * The offset is the index of the next free custom slot. When every slot of a grid of at least
    * three rows is full, for example at offset 18 of 18, a new row of six is appended. Its first
    * swatch gets the preview color and listeners, and the other five are disabled black
    * placeholders. Otherwise, the existing slot at the offset is enabled, recolored and rewired.
    */
   void initSwatch( int offset )
   {
      ColorButton swatch;

      if( offset % SWATCHES_PER_ROW == 0 && offset >= DEFAULT_ROWS*SWATCHES_PER_ROW )
      {
         // add a row
         for (int i = 0; i < SWATCHES_PER_ROW; i++)
         {
            swatch = new ColorButton(owner.application);
            if (i == 0)
            {
               swatch.setColor((Color)previewSwatch.getColor());
               swatch.addMouseListener(new SwatchMouseListener(this, swatch));
               swatch.addKeyListener(new SwatchKeyListener(this, swatch));
            }
            else
            {
               swatch.setColor(Color.black);
               swatch.setEnabled(false);
            }

            swatches.add(swatch);
            if  (i == SWATCHES_PER_ROW - 1)
              setGridSpan(0, 1);
            else
               setGridSpan(1, 1);

            ((GridBagLayout) owner.customPanel.getLayout()).setConstraints(swatch, constraints);
            owner.customPanel.add(swatch);
         }
      }  //end if
      else
      {
         swatch = (ColorButton)swatches.elementAt(offset);

         swatch.setEnabled(true);

         MouseListener[] mls = swatch.getMouseListeners();
         KeyListener[] kls   = swatch.getKeyListeners();

         // Any earlier swatch listeners are removed first, so the slot never ends up with two
         // handlers.
         for (int i = 0; i < mls.length; i++)
         {
            if (mls[i] instanceof SwatchMouseListener)
               swatch.removeMouseListener(mls[i]);
         }  //end for

         for (int i = 0; i < kls.length; i++)
         {
            if (kls[i] instanceof SwatchKeyListener)
               swatch.removeKeyListener(kls[i]);
         }  //end for

         swatch.addMouseListener(new SwatchMouseListener(this, swatch));
         swatch.addKeyListener(new SwatchKeyListener(this, swatch));
         swatch.setColor((Color)previewSwatch.getColor());
      }  //end else
   }  //end initSwatch



   /**
    * The preview color is added as a new custom swatch unless it is disabled, already among the
    * current custom colors, or one of the standard colors. Vector.contains compares with equals.
    */
   void addCurrentColor()
   {
    // do not allow adding blank swatches
    if( previewSwatch.isEnabled() == false )
    {
       return;
    }


    Color           swatch;
    boolean         addSwatch           = true;

    swatch = (Color)previewSwatch.getColor();
    for (int i = 0; i < customColorCount; i++)
    {
       if ( ((Color)(((ColorButton)swatches.elementAt(i)).getColor())).equals(swatch))
       {
          addSwatch = false;
          break;
       } // end if
    } // end for

    if ( addSwatch == true && (owner.standardColors == null || !owner.standardColors.contains(swatch)) )
    {
       // Counting the enabled swatches gives the next free slot index. With 20 colors loaded, the
       // count is 20 and slot 20 is filled.
       int enabledCount = 0;
      for (int i = 0; i < swatches.size(); i++)
      {
         if (((ColorButton)swatches.elementAt(i)).isEnabled())
         {
            enabledCount++;
         } // end if
      } // end for

      initSwatch(enabledCount);
      // The new color must be counted before collectCustomColors can return it. validate lays out
      // any row that initSwatch appended.
      customColorCount++;
      owner.dialog.validate();
    } // end if
  }   // end addCurrentColor




   // Event handlers
   static protected class DialogWindowListener extends WindowAdapter
   {
      private final ColorDialog dialog;

      protected DialogWindowListener(ColorDialog dialog)
      {
         this.dialog = dialog;
      }
      /**
       * Closing the window only hides it, so the dialog can be reused.
       */
      public void windowClosing(WindowEvent e)
      {
         dialog.setVisible(false);
      }

      public void windowActivated(WindowEvent e)
      {
         // On activation, any earlier acceptance is cleared.
         dialog.owner.accepted = false;
      }

      public void windowDeactivated(WindowEvent e)
      {
      }
   }

   /**
    * This listener is installed on the hex field only. Enter accepts the preview color, Escape
    * cancels, and typed input is limited to hexadecimal digits.
    */
   protected class HexKeyListener implements KeyListener
   {
      public void keyPressed (KeyEvent e)
      {
         Object      obj          = null;
         int         keyCode      = e.getKeyCode();

         if (keyCode == KeyEvent.VK_TAB)
         {
            return;
         }
         if (keyCode == KeyEvent.VK_ENTER)
         {
            obj = previewSwatch.getColor();
            // The isInstance test stores null when the preview holds no Color.
            owner.color = (colorTemplate.getClass().isInstance(obj) ? (Color)obj : null);
            owner.accepted = true;
            owner.dialog.setVisible(false);
            return;
         } // end if ( enter )

         else if (keyCode == KeyEvent.VK_ESCAPE)
         {
            owner.dialog.setVisible(false);

            return;
         } // end elseif ( esc )

         else if (keyCode == KeyEvent.VK_BACK_SPACE)
         {
            JTextField textField   = (JTextField)e.getSource();
            Document   doc         = textField.getDocument();

            // An empty field needs no deletion. A field with a selection is left to the default
            // handling, which removes the selection.
            if (doc.getLength() == 0 || textField.getSelectedText() != null)
               return;

            // Consuming the event stops the default backspace from deleting a second character. At
            // caret 0 the offset is -1, so remove throws, the exception is swallowed, and nothing
            // is deleted.
            e.consume();

            try
            {
               doc.remove(textField.getCaretPosition() - 1, 1);
            }
            catch (Exception shouldntHappen)
            {
            }
         } // end elseif ( backspace )
      }

      public void keyReleased(KeyEvent e) {}

      public void keyTyped   (KeyEvent e)
      {
         char keychar = e.getKeyChar();

         // Once six characters are present, further typing is rejected unless a non-empty
         // selection is being replaced. A selection equal to "" counts as no selection.
         if (hexField.getText().length()  >= 6 && (hexField.getSelectedText() == null
          || (hexField.getSelectedText() != null && hexField.getSelectedText().equalsIgnoreCase(""))))
            e.consume();
         // Any character outside 0–9, a–f and A–F is consumed, whatever the length.
         if (! ((keychar >= '0' && keychar <= '9') || (keychar >= 'a' && keychar <= 'f')
                                                                 || (keychar >= 'A' && keychar <= 'F')))
            e.consume();
      } // end keyTyped
   }

   // updates the preview swatch from the hexadecimal color value in the hex field

   protected class HexDocumentListener implements DocumentListener
   {
      /**
       * Holds the color most recently parsed from the field.
       */
      Color hexColor;

      public void insertUpdate (DocumentEvent e)
      {
         updateFromHex();
      }

      public void removeUpdate (DocumentEvent e)
      {
         updateFromHex();
      }

      /**
       * A plain text field has no attribute changes to track.
       */
      public void changedUpdate(DocumentEvent e)
      { }

      /**
       * Empty text and text that parseHexColor rejects both show black. Enabling the preview makes
       * it clickable, and Enter or Space on it selects it. It also lets addCurrentColor add its
       * color.
       */
      void updateFromHex()
      {

         // check if we have any hex text in the field
         if (hexField.getText().length() == 0)
         {
            hexColor = Color.black;
         }
         else
         {
            hexColor = ColorNames.parseHexColor(hexField.getText());
            hexColor = (hexColor != null ? hexColor : Color.black );
         }

         previewSwatch.setColor(hexColor);
         previewSwatch.addMouseListener(new SwatchMouseListener(ColorDialog.this, previewSwatch));
         previewSwatch.addKeyListener(new SwatchKeyListener(ColorDialog.this, previewSwatch));
         previewSwatch.setEnabled(true);
      }
   }

   /**
    * The chooser opens when the mouse button is released.
    */
   static protected class MoreColorsMouseListener extends MouseAdapter
   {
      private final ColorDialog dialog;


      protected MoreColorsMouseListener(ColorDialog dialog)
      {
         this.dialog = dialog;
      }
      public void mouseReleased(MouseEvent e)
      {
         dialog.showMoreColors();
      }
   }

   /**
    * The preview color is added as soon as the button is pressed.
    */
   static protected class AutomaticColorMouseListener extends MouseAdapter
   {
      private final ColorDialog dialog;

      protected AutomaticColorMouseListener(ColorDialog dialog)
      {
         this.dialog = dialog;
      }
      public void mousePressed(MouseEvent e)
      {
         dialog.addCurrentColor();
      }
   }

   protected class ColorChooserActionListener implements ActionListener
   {
      /**
       * OK takes the chooser's color and marks it accepted, and cancel clears accepted. Either
       * way, the hex field and preview are refreshed from owner.color, which keeps its previous
       * value on cancel. Focus returns to the hex field so that Enter can accept.
       */
      public void actionPerformed(ActionEvent e)
      {
         if (e.getActionCommand().equalsIgnoreCase("OK"))
         {
            owner.color = chooser.getColor();
            owner.accepted = true;
         }

         else if (e.getActionCommand().equalsIgnoreCase("cancel"))
         {
            owner.accepted = false;
         }

         owner.dialog.setSelectedColor(owner.color);
         owner.dialog.setVisible(true);
         hexField.requestFocusInWindow();
      }
   }

   static protected class SwatchMouseListener extends MouseAdapter
   {
      ColorButton   swatch;

      String         tooltipText;
      Object        swatchColor;
      String         colorName;

      // Constructors
      public SwatchMouseListener(ColorDialog dialog, ColorButton swatch)
      {
         this.dialog = dialog;
         tooltipText = null;
         swatchColor = null;
         colorName = null;
         this.swatch = swatch;
      }

      // Handlers
      public void mouseEntered(MouseEvent e)
      {

         // The swatch color is captured on entry and used to build the title text.
         swatchColor = swatch.getColor();

         if (dialog.colorTemplate.getClass().isInstance(swatchColor))
         {
            tooltipText = null;
            // try to use custom color names from the list first
            if (dialog.swatchIndexes.get(e.getSource()) != null )
            {
               // A custom slot recorded in swatchIndexes first asks the application for a
               // description of its id. A null answer falls through to the localized name.
               tooltipText = dialog.owner.application.getColorDescriptionAt(((Integer)dialog.swatchIndexes.get(e.getSource())).intValue());
            }
            // if custom (or user) color name is not found, use default localized name 
            if( tooltipText == null )
               tooltipText = ColorNames.localizedColorName((Color) swatchColor, dialog.owner.application.getLang());
            
            // A name that does not start with "#" is combined with the uppercased hex string in
            // the form "hex (name)". A name that is already a hex string is only uppercased.
            if( !tooltipText.startsWith("#") )
            {
               colorName = ColorNames.toHexString((Color)swatchColor).toUpperCase();
               tooltipText = colorName + " (" + tooltipText + ")";
            }
            else
            {
               tooltipText = tooltipText.toUpperCase();
            }  //end else
         }  //end if
         else
         {
            // A swatch without a Color, namely the Automatic slot, shows the localized Automatic
            // label.
            tooltipText = dialog.owner.application.getLang().getString("COLOR_AUTOMATIC");
         }  //end else

         dialog.setTitle(tooltipText);
      }

      /**
       * Leaving a swatch restores the generic title.
       */
      public void mouseExited(MouseEvent e)
      {
         dialog.setTitle(dialog.owner.application.getLang().getString("COLORS"));
      }

      /**
       * Releasing over a swatch selects its color, which is null for Automatic, and accepts it.
       * Hiding the dialog returns control to isReady.
       */
      public void mouseReleased(MouseEvent e)
      {
         if (swatch.getColor() == null)
         {
            dialog.owner.color = null;
         } // end if
         else
         {
            dialog.owner.color = (Color)swatch.getColor();
         } // end else

         dialog.owner.accepted = true;
         dialog.setVisible(false);
      }

      private final ColorDialog dialog;
   } // end inner class SwatchMouseListener

   static protected class SwatchKeyListener extends KeyAdapter
   {
      ColorButton   swatch;

      // Constructors
      public SwatchKeyListener(ColorDialog dialog, ColorButton swatch)
      {
         this.dialog = dialog;
         this.swatch = swatch;
      }

      // Handlers
      public void keyPressed(KeyEvent e)
      {
         // Enter or Space on a focused swatch does the same as clicking it.
         if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE)
         {
            if (swatch.getColor() == null)
            {
               dialog.owner.color = null;
            } // end if ( null color )
            else
            {
               dialog.owner.color = (Color)swatch.getColor();
            } // end else ( defined color )

            dialog.owner.accepted = true;
            dialog.setVisible(false);
         }
      }

      private final ColorDialog dialog;
   } // end inner class SwatchKeyListener

}
}
