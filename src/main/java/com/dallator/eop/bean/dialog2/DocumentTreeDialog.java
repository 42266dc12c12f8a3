/*
 * Shows a modal dialog that lists the host document's HTML elements as a tree beside an attribute
 * editor panel, so the user can browse elements, edit attributes and pick one to jump to. isReady
 * builds a TreeDialogWindow, whose constructor fills the outer object's appContext, document,
 * valuePanel and escapeListener fields from the property store before the nested classes use them.
 * SelectionSyncListener pushes each tree selection into the panel and repaints the edited node
 * when the panel's table changes. Every close path goes through dispose, which writes the panel's
 * snapshots back to the store, and the Goto button and Enter key also store "SelectedNode".
 */
package com.dallator.eop.bean.dialog2;

import com.dallator.eop.bean.context.EditorSettings;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.custom.PropertyStore;
import com.dallator.eop.bean.colorpicker.AttributeEditorPanel;
import com.dallator.eop.bean.colorpicker.SeparatorPanel;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DocumentTreeDialog extends PropertyStore {

    EditorSettings appContext = null;

    HtmlElement document = null;
    boolean confirmed = true;

    boolean dirty = false;
    AttributeEditorPanel valuePanel;
    EscapeKeyListener escapeListener;

	/**
	 * The dialog is modal, so setVisible blocks until it is disposed; by the time this returns,
	 * dispose has already written the snapshot values into the store.
	 */
	public boolean isReady() {
        Frame frame = (Frame) getValue("frame");
        TreeDialogWindow dlg = new TreeDialogWindow(this, frame, localize("TREEDLGTITLE"));

        dlg.pack();
        CustomDialogUtil.centerOnComponent(frame, dlg);
        dlg.setVisible(true);
        return confirmed;
	}

	/**
	 * Looks up a UI string through the LangBase stored under "langbase"; the key must be present
	 * in the store before any dialog text is built.
	 */
	String localize(String key) {
		return ((LangBase)getValue("langbase")).getString(key);
	}


	class DocumentTreeModel extends DefaultTreeModel {
		public DocumentTreeModel(HtmlElement root) {
		      super(root);
		    }

		    public boolean isLeaf(Object node) {
		    	appContext.getToolbar().refresh();
		        // Anchor elements are shown as leaves when the host asks for it
		        if (((HtmlElement) node).getTagName().equalsIgnoreCase("a") &&appContext.getHost().isAnchorLeafMode()) {
		            return true;
		        }
		        else {
		            return super.isLeaf(node);
		        }
		    }

	}

	/**
	 * Closes the dialog on Escape through dispose, so the attribute snapshots are still saved, but
	 * without stopEditing or storing "SelectedNode".
	 */
	static class EscapeKeyListener extends KeyAdapter{
		TreeDialogWindow dialog;
		EscapeKeyListener(TreeDialogWindow td){
			dialog=td;
		}

		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
				dialog.dispose();
			}
		}
	}
	/**
	 * Keeps the attribute panel and the tree in step; selectedNode starts as the host's current
	 * element and then follows the tree selection, so a table change refreshes whichever node is
	 * being edited.
	 */
	class SelectionSyncListener implements TreeSelectionListener, TableModelListener {
		NodeTree tree;
		HtmlElement selectedNode;

		public SelectionSyncListener(NodeTree t, HtmlElement selectedNode) {
			this.tree = t;
			this.selectedNode = selectedNode;
		}

		public void valueChanged(TreeSelectionEvent evt) {
			selectedNode = (HtmlElement) evt.getPath().getLastPathComponent();
			valuePanel.setElement(selectedNode);

		}

		public void tableChanged(TableModelEvent evt) {
			// The refresh is deferred so it runs after the table model has finished dispatching
			// its change, and the node text reflects the new attribute values.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					tree.refreshNode(selectedNode);
				}
			});

		}
	}

    class NodeTree extends JTree {
        DefaultTreeCellRenderer cellRenderer;

        public NodeTree(HtmlElement root) {
        	super();
            setModel(new DocumentTreeModel(root));
            setRootVisible(true);
            setShowsRootHandles(true);

            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            cellRenderer = new DefaultTreeCellRenderer();
            cellRenderer.setLeafIcon(null);
            cellRenderer.setOpenIcon(null);
            cellRenderer.setClosedIcon(null);

            cellRenderer.setTextNonSelectionColor(Color.blue);
            cellRenderer.setTextSelectionColor(Color.red);
            setCellRenderer(cellRenderer);
        }

        /**
         * Walks up through getParent2 and inserts each ancestor at the front, so the array runs
         * from root to element as TreePath needs; for a body element whose parent is html, whose
         * parent is null, the result is [html, body].
         */
        public Object[] pathTo(HtmlElement editorElement) {
            ArrayList path = new ArrayList();
            while (editorElement != null) {
                path.add(0, editorElement);
                editorElement = (HtmlElement) editorElement.getParent2();
            }
            return path.toArray();
        }


		public int getVisibleRowCount(){
			new Exception().printStackTrace();
			return super.getVisibleRowCount();
		}
		public Dimension getPreferredScrollableViewportSize(){
			new Exception().printStackTrace();
			return super.getPreferredScrollableViewportSize();
		}

        /**
         * Tree rows show each element's formatted opening tag rather than toString; any value that
         * is not an HtmlElement yields null.
         */
        public String convertValueToText(Object value,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {
            if (!(value instanceof HtmlElement)) {
                return null;
            }
            return (value!=null)?((HtmlElement) value).formatOpenTag():"";
        }
        /**
         * Repaints just this node's row; for a read-only area it also sets "updateNode" to true in
         * the store.
         */
        void refreshNode(HtmlElement node){
            	((DefaultTreeModel)getModel()).nodeChanged(node);
            	if(node.isReadOnlyArea())
	            	DocumentTreeDialog.this.setValue("updateNode", new Boolean(true));
        }

    }
    
    public static class TreeDialogWindow extends JDialog implements KeyListener {
    	NodeTree tree;
    	JScrollPane scrollPane;
    	final DocumentTreeDialog owner;

    	/**
    	 * The order matters here: appContext must be set before the NodeTree is built, because
    	 * DocumentTreeModel.isLeaf reads it while the tree lays out rows.
    	 */
    	public TreeDialogWindow(DocumentTreeDialog dlg,Frame frame, String title) {
            super(frame, title, true);
            this.owner=dlg;
            owner.escapeListener=new EscapeKeyListener(this);

            owner.appContext = (EditorSettings) owner.getValue("application");
            owner.document = owner.appContext.getHost().getRootElement();
            tree = owner.new NodeTree(owner.document);
            addKeyListener(this);
            tree.addKeyListener(this);

            HtmlElement selectedNode= owner.appContext.getHost().getCurrentElement();
            TreePath initialPath = new TreePath(tree.pathTo(selectedNode));

            tree.setScrollsOnExpand(true);
            // The initial selection is set before the sync listener is attached, so it fires no
            // event; the panel is given the element directly further down instead.
            tree.setSelectionPath(initialPath);
            SelectionSyncListener sync = owner. new SelectionSyncListener(tree, selectedNode);


            owner.valuePanel= new AttributeEditorPanel(owner.appContext);

            owner.valuePanel.addModelListener(sync);
            owner.valuePanel.setElement(selectedNode);
            owner.valuePanel.setPreferredSize(new Dimension(50, 100));
            scrollPane = new JScrollPane(tree);
            scrollPane.setPreferredSize(new Dimension(300, 200));
            getContentPane().setLayout(new BorderLayout());
            // Scrolls the tree so the host's current element is in view when the dialog opens.
            int row =tree.getRowForPath(initialPath);
            tree.scrollRowToVisible(row);
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, owner.valuePanel);
            splitPane.setDividerSize(5);
            splitPane.setContinuousLayout(true);
            scrollPane.addKeyListener(this);
            getContentPane().add(splitPane, BorderLayout.CENTER);
            tree.addTreeSelectionListener(sync);
            JPanel buttonPanel=new JPanel();
            buttonPanel.setLayout(new BorderLayout());
            JPanel p1=new JPanel();
            p1.setLayout(new FlowLayout());
            buttonPanel.add(new SeparatorPanel(),BorderLayout.NORTH);
            buttonPanel.add(p1,BorderLayout.CENTER);

            JButton gotoButton= new JButton(owner.localize("BTN_GOTO"));
            p1.add(gotoButton);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            gotoButton.addActionListener(new ActionListener(){
            	public void actionPerformed(ActionEvent e){
            		owner.valuePanel.stopEditing();
            		// stopEditing runs first so any cell still being edited is committed before
            		// dispose takes the snapshots.
            		owner.setValue("SelectedNode", tree.getLastSelectedPathComponent());
            		dispose();
            	}
            });
            gotoButton.addKeyListener(this);
            addWindowListener(new WindowAdapter(){
            	// Closing via the window frame commits edits and saves snapshots but leaves
            	// "SelectedNode" unset, so the caller can tell it from a Goto.
            	public void windowClosing(WindowEvent e){
            		owner.valuePanel.stopEditing();
            		dispose();
            	}
            });
            scrollPane.setFocusCycleRoot(false);

//---- register handler for ESCAPE KEY
            gotoButton.addKeyListener(owner.escapeListener);
            p1.addKeyListener(owner.escapeListener);
            scrollPane.addKeyListener(owner.escapeListener);
            tree.addKeyListener(owner.escapeListener);
            owner.valuePanel.addKeyListener(owner.escapeListener);
            splitPane.addKeyListener(owner.escapeListener);
            scrollPane.addKeyListener(owner.escapeListener);
            splitPane.addKeyListener(owner.escapeListener);


            enableEvents(ComponentEvent.COMPONENT_RESIZED);
    	}

        /**
         * Every close route (Goto, Enter, Escape, window close) ends here, so the before, after
         * and pending values always reach the store before the modal call in isReady returns.
         */
        public void dispose(){
    	   owner.setValue("oldValues",owner.valuePanel.getBeforeSnapshots());
         owner.setValue("newValues",owner.valuePanel.getAfterSnapshots());
         owner.setValue("posValues",owner.valuePanel.getPendingLists());

         super.dispose();
        }

    	/**
    	 * Enter behaves like the Goto button; Escape closes without committing the current cell
    	 * edit or choosing a node.
    	 */
    	public void keyPressed(KeyEvent e) {
			int keyCode=e.getKeyCode();
			if(KeyEvent.VK_ENTER==keyCode ){
			          owner.valuePanel.stopEditing();
				owner.setValue("SelectedNode", tree.getLastSelectedPathComponent());
				dispose();
			}
			else if(KeyEvent.VK_ESCAPE==keyCode){
				dispose();
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}
		// keeps the dialog from being resized below a minimum size
		protected void processComponentEvent(ComponentEvent e){
            if(e.getID()==ComponentEvent.COMPONENT_RESIZED){
        	// Width and height are clamped separately: a width of 200 becomes 250 and a height of
        	// 180 becomes 220, while a 300 by 400 window is left as it is.
        	int x=e.getComponent().getWidth(), y=e.getComponent().getHeight();
        	if(x<220)x=250;
        	if(y<220)y=220;
        	e.getComponent().setSize(x,y);
            }
        }
    }
}
