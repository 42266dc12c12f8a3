// Stands in for Design Science's WebEQ (webeq3.util.BoxUtilities), an outside program that no registry
// serves; only what bean.custom.plugins.MathMLAction uses.
package webeq3.util;

public class BoxUtilities {
	/** The stand-in lays equations out at screen resolution, so internal and screen DPI are the same. */
	public static int screenToInternalDPI(int dpi) {
		return dpi;
	}
}
