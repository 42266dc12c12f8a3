package com.dallator.eop.editor.css;

public interface LicenseSource {
	void loadLicense(String licenseText) throws MarkupException;
	String getLicenseText();

	boolean isActive();
	boolean isExpired();

	void registerKey(String key, String value) throws MarkupException;
	String getFeature(String feature);
	int indexOfFeature(String feature);
	int getFeatureCount();
	boolean hasFeature(String feature);
	void removeFeature(String feature);
	void reset();
	String toString();
}
