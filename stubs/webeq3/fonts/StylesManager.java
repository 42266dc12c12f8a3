// Stands in for Design Science's WebEQ (webeq3.fonts.StylesManager), an outside program that no registry
// serves; only what bean.custom.plugins.MathMLAction uses.
package webeq3.fonts;

/** WebEQ keeps user math styles in a file; the stand-in has no math styles, so there is nothing to read or write. */
public class StylesManager {
	public static void readStyles() {
	}

	public static void writeStyles() {
	}
}
