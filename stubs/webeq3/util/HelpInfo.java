// Stands in for Design Science's WebEQ (webeq3.util.HelpInfo), an outside program that no registry serves;
// only what bean.custom.plugins.MathMLAction uses.
package webeq3.util;

/** Where the editor's help is found; the Help menu opens the URL. */
public class HelpInfo {
	static String helpURL = null;
	static String helpExecutable = null;
	static boolean usingJavaHelp = false;

	public static void setHelpURL(String url) {
		helpURL = url;
	}

	public static String getHelpURL() {
		return helpURL;
	}

	public static void setHelpExecutable(String exe) {
		helpExecutable = exe;
	}

	public static void setUsingJavaHelp(boolean javaHelp) {
		usingJavaHelp = javaHelp;
	}
}
