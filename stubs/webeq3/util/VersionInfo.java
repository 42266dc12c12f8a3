// Stands in for Design Science's WebEQ (webeq3.util.VersionInfo), an outside program that no registry
// serves; only what bean.custom.plugins.MathMLAction uses.
package webeq3.util;

/** Names the stand-in, not Design Science's product. */
public class VersionInfo {
	public static String getProduct() {
		return "WebEQ stand-in";
	}

	public static String getVersion() {
		return "3";
	}

	public static String getRelease() {
		return "0";
	}
}
