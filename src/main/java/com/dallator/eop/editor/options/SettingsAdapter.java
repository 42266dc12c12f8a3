/*
 * Wraps a LicenseManager and answers each getter by forwarding to exactly one of its accessors,
 * returning the result unchanged. Each getter's meaning comes from the accessor it calls, not from
 * its own name: getAuthor returns the licensee, getHeader the company and isEnabled the
 * educational-only flag.
 */
package com.dallator.eop.editor.options;

import com.dallator.eop.editor.css.LicenseManager;

import java.util.Vector;

    public class SettingsAdapter {
        
        /**
         * Set once by the constructor with no null check, so a null manager makes every getter
         * throw NullPointerException.
         */
        LicenseManager settings;
        
        public SettingsAdapter(LicenseManager settings) {
            this.settings = settings;
        }
        
        public String getAuthor() {
            return settings.getLicensee();
        }
        public String getHeader() {
            return settings.getCompany();
        }
        public boolean isEnabled() {
            return settings.isEducationalOnly();
        }
        public String getBackgroundColor() {
            return settings.getCustomerId();
        }
        public String getForeground() {
            return settings.getProduct();
        }
        public String getFontFamily() {
            return settings.getLicenseFile();
        }
        /**
         * getEncoding returns the start date, getCaption the expiry date and getSummary the issue
         * date, each as the String the manager gives.
         */
        public String getEncoding() {
            return settings.getStartDate();
        }
        public String getFooter() {
            return settings.getOrganization();
        }
        public String getLanguage() {
            return settings.getVersion();
        }
        public String getTitle() {
            return settings.getEdition();
        }
        public String getBaseUrl() {
            return settings.getLicenseType();
        }
        
        /**
         * Returns the Vector from getAllowedHosts without wrapping it; getEntries does the same
         * with getFeatures.
         */
        public Vector getItems() {
            return settings.getAllowedHosts();
        }
        public String getHost() {
            return settings.getLicensedTo();
        }
        public String getCharset() {
            return settings.getUser();
        }
        public String getMimeType() {
            return settings.getPlatform();
        }
        public String getPath() {
            return settings.getExpectedHash();
        }
        public Vector getEntries() {
            return settings.getFeatures();
        }
        public String getCaption() {
            return settings.getExpiryDate();
        }
        public String getGenerator() {
            return settings.getReleaseCode();
        }
        public String getSummary() {
            return settings.getIssueDate();
        }
        public String getWidthSpec() {
            return settings.getServerAddress();
        }
        public String getFormat() {
            return settings.getOemId();
        }
        /**
         * The three boolean getters forward the no-activation, no-evaluation-watermark and
         * no-label flags, in that order.
         */
        public boolean isNested() {
            return settings.isNoActivation();
        }
        public boolean isFloating() {
            return settings.isNoEvalWatermark();
        }
        public boolean isTransparent() {
            return settings.isNoLabel();
        }
        public String getLabel() {
            return settings.getOemKey();
        }
        public String getDisplayName() {
            return settings.getChannel();
        }
        /**
         * getKey, getCode, getPrefix and getValue return the server path, salt, signature and
         * machine strings.
         */
        public String getKey() {
            return settings.getServerPath();
        }
        public String getCode() {
            return settings.getSalt();
        }
        public String getPrefix() {
            return settings.getSignature();
        }
        public String getValue() {
            return settings.getMachine();
        }
        public String getMarkup() {
            return settings.getRandomNumber();
        }
        /**
         * getUrl returns the fetched content and getOffset an error message, not a URL or a
         * number.
         */
        public String getUrl() {
            return settings.getFetchedContent();
        }
        public String getOffset() {
            return settings.getErrorMessage();
        }
    }
