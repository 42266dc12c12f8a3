/*
 * Stores four border flags and reports from them whether a table cell may be merged in each
 * direction.
 */
package com.dallator.eop.editor.options;

    /**
     * Flags for the four borders.
     */
    public class BorderStyle {
        
        boolean topBorder;
        boolean rightBorder;
        boolean bottomBorder;
        boolean leftBorder;
        
        /**
         * The parameters come in the order bottom, right, left, top, which differs from the order
         * of the fields.
         */
        public BorderStyle(boolean bottomBorder,
                boolean rightBorder,
                boolean leftBorder,
                boolean topBorder) {
            this.topBorder = topBorder;
            this.rightBorder = rightBorder;
            this.bottomBorder = bottomBorder;
            this.leftBorder = leftBorder;
        }
        
        /**
         * Each check reads one flag: below reads top, right reads left, above reads right, and
         * left reads bottom.
         */
        public boolean canMergeBelow() {
            return topBorder;
        };
        
        public boolean canMergeRight() {
            return leftBorder;
        };
        
        public boolean canMergeAbove() {
            return rightBorder;
        };
        
        public boolean canMergeLeft() {
            return bottomBorder;
        };
        
    }
