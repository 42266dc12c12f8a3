// Stands in for Design Science's WebEQ (com.dessci.webeq.sdk.common.ConfigurationInfo), an outside program
// that no registry serves; only what bean.custom.plugins.MathMLAction uses.
package com.dessci.webeq.sdk.common;

/** Settings handed to the equation editor frame when it is made. */
public class ConfigurationInfo {
	boolean manageToolbarAvailable = false;

	public void setManageToolbarAvailable(boolean available) {
		manageToolbarAvailable = available;
	}
}
