/*
 * Keeps an in-process Clipboard for selections copied in the editor beside the system clipboard
 * and serves pastes from them. copySelection writes the selection to both, falling back to plain
 * text on the system side. readClipboard prefers the private copy, returning its HTML; otherwise
 * it reads the system clipboard as HTML passed through the editor's clean-up service, as a
 * JwDocumentSelection or as plain text. lostOwnership empties the private copy, so once other
 * content replaces the system clipboard, reads fall through to it. ownsClipboard tells whether the
 * last read used the private copy.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.JwDocumentSelection;

import java.awt.datatransfer.DataFlavor;

/**
 * Manages a private clipboard alongside the system clipboard.
 */
public final class ClipboardManager implements java.awt.datatransfer.ClipboardOwner
{

	
	
    private boolean ownsClipboard = false;
	
    private EditorSettings editor;
    private java.awt.datatransfer.Clipboard privateClipboard = null;
    private java.awt.datatransfer.Clipboard systemClipboard = null;
    
    private com.dallator.eop.editor.document.JwDocumentSelection pendingSelection = null;

	    
	
    /**
     * @param textPane 
     */
    public ClipboardManager(EditorSettings textPane)
    {
        
        this.editor = textPane;

        // When the toolkit refuses access, the exception is printed and systemClipboard stays
        // null; readClipboard and copySelection test it before use.
        try
        {
          systemClipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        }
        catch (SecurityException e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {    
          e.printStackTrace();
        }
          
        privateClipboard = new java.awt.datatransfer.Clipboard("Private");
    }
    
    
    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, 
                            java.awt.datatransfer.Transferable transferable) 
    {
        // Called through ClipboardOwner when other content replaces what this object set; clearing
        // pendingSelection and the private copy keeps that older selection from being pasted.
        pendingSelection = null;
        privateClipboard.setContents(null, this);
        ownsClipboard = false;

    }
    
    
    /**
     * Reads the current clipboard content
     * 
     * @return null if no usable content could be found
     */
     
    public Object readClipboard(boolean bool, boolean full) throws Exception
    {
       
        Object result = null;        
        
        
        try
        {
        	     // Content copied within the editor takes precedence
			 if (privateClipboard.getContents(this) != null)
			 {
			    // Apart from the null set by lostOwnership, only copySelection writes the private
			    // clipboard, always with a JwDocumentSelection, so the cast holds.
			    JwDocumentSelection sel = (JwDocumentSelection) privateClipboard.getContents(this).getTransferData(JwDocumentSelection.DATA_FLAVOR);
			    result = sel.getHTMLContent();
	            ownsClipboard = true;
	            return result;
	        	
	        } 
        
            if(result == null && systemClipboard != null)  
            {     	
       	
        		DataFlavor htmlFlavor =
        			new DataFlavor("text/html; class=java.lang.String; charset=Unicode", "text/html");

        		String input = null;
        	    ownsClipboard = false;


                // HTML is used only when the content offers the text/html String flavour and bool
                // is true; otherwise the else branch tries the editor's own flavour and then plain
                // text.
                if (systemClipboard.getContents(this).isDataFlavorSupported(htmlFlavor) && bool)
                {
                    input = (String) systemClipboard.getContents(this).getTransferData(htmlFlavor);

                    // Empty or null HTML is returned unchanged, skipping clean-up.
                    if (input == null || input.equals(""))
                    {
                        return input;
                    }

                    else
                    {
                        String content = input;
                        editor.getComponentHost().setRefreshing(false);
                        try
                        {
		                   // full picks the filtering clean-up; both variants get an empty second
		                   // argument.
		                   if(full)
		                        return editor.getCleanUpService().cleanUpClipboardWithFilter(content,"");
		                    else
		                        return editor.getCleanUpService().cleanUpClipboard(content,"");
		               } 			            	
		               catch (Exception e) 
		               {
		               	  // If clean-up fails, the same content is returned through the plain
		               	  // string flavour instead.
		               	  e.printStackTrace();
		               	  // We fall back to plain string conversion
		               	  return (String) systemClipboard.getContents(this).getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor);				
		               }
            	     }
            	}
            	else
            	{
                   try
                   {
                   	// Succeeds when the system content supports JwDocumentSelection.DATA_FLAVOR;
                   	// the selection object itself is returned, not its HTML.
                   	return (JwDocumentSelection) systemClipboard.getContents(this).getTransferData(JwDocumentSelection.DATA_FLAVOR);
                       
            	   }
            	   catch (Exception e)
            	   {
                	  // Content from another application
                	  if(systemClipboard.getContents(this).getTransferDataFlavors().length != 0)
                	  {
                        // Other content with at least one flavour is read as plain text; with no
                        // flavours the method ends with null.
                        return (String) systemClipboard.getContents(this).getTransferData(DataFlavor.stringFlavor);
                      }	
        		   }
            	}
       
        
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Exceptions that reach here are printed and rethrown, so a null result means only
			// that nothing usable was found.
			throw e;
			
		}
		
        return null;
    }
    

    public void copySelection(com.dallator.eop.editor.document.JwDocumentSelection sel, boolean save)
      {
        //Save latest pending selection
        pendingSelection = sel;

        String javaVendor = System.getProperty("java.vendor");
        String javaVersion = System.getProperty("java.version");
        try
        {
            // A failure on the private clipboard is ignored and the system copy is still
            // attempted.
            privateClipboard.setContents(sel, this);
        }
        catch (Exception e)
        {

        }

        try
        {
            if(systemClipboard != null)
            {
          	    
                // The selection object itself goes to the system clipboard except on VMs whose
                // java.vendor contains either of the two checked names (for the second only when
                // java.version starts with 1.3); those get a StringSelection of sel.toString().
                if(javaVendor.indexOf("Microsoft") < 0 && ((javaVendor.indexOf("Apple") < 0) || !javaVersion.startsWith("1.3")))
            	{
                    systemClipboard.setContents(pendingSelection, this);
            		
            	}
            	else
            	{
                    systemClipboard.setContents(new java.awt.datatransfer.StringSelection(sel.toString()), this);		
            	}
            	
        	}
        }
        catch (Exception e)
        {
          // If storing the selection object fails, a plain text copy is stored instead; an
          // exception from this call leaves copySelection.
          systemClipboard.setContents(new java.awt.datatransfer.StringSelection(sel.toString()), this);	          		
          e.printStackTrace();
        }
    }

    /**
     * @return the system clipboard, or null if it could not be obtained
     */

     public java.awt.datatransfer.Clipboard getSystemClipboard2()
     {
            return this.systemClipboard;
     }
    
      public boolean isOwned()
      {
        return this.ownsClipboard;
      }
    
}
