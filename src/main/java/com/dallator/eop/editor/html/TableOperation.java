/*
 * Lists the six merge and split actions on table cells as fixed instances of a class whose private
 * constructor allows no others; the label is stored but not exposed, so callers tell operations
 * apart by identity.
 */
package com.dallator.eop.editor.html;

    /**
     * The table cell merge and split operation enumeration
     */
    public class TableOperation {
		private String label = null ;
		public static final TableOperation MERGE_LEFT = new TableOperation("merge left");
		public static final TableOperation MERGE_RIGHT = new TableOperation("merge right");
		public static final TableOperation MERGE_ABOVE = new TableOperation("merge above");
		public static final TableOperation MERGE_BELOW = new TableOperation("merge below");
		public static final TableOperation SPLIT_ROW = new TableOperation("split row");
		public static final TableOperation SPLIT_COLUMN = new TableOperation("split column");

		private TableOperation(String label) {
			this.label = label;
		}
	}
