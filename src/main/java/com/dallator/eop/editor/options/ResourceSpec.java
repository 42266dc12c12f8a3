/*
 * Records a resource name with required and optional flags, all fixed at construction and read
 * through getters; tracker stays null, owner is never set in this class, and dispose has an empty
 * body.
 */
package com.dallator.eop.editor.options;

import com.dallator.eop.editor.EditorSettings;

import java.awt.MediaTracker;

    public class ResourceSpec {
        
        private String name;
        private boolean required;
        private boolean optional;
        private MediaTracker tracker = null;
        private EditorSettings owner;
        
        public ResourceSpec(String name, boolean required, boolean optional) {
            this.name = name;
            this.required = required;
            this.optional = optional;
        }
        
        public String getName() {
            return name;
        }
        
        public boolean isRequired() {
            return required;
        }
        
        public boolean isOptional() {
            return optional;
        }
        
        public void dispose() {
        }
        
    }
