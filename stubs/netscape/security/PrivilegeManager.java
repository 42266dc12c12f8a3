// Stands in for netscape.security.PrivilegeManager, the applet privilege API of Netscape's Java VM, which no registry
// serves. UIProxy.createImage calls it only on that VM (java.vendor "Netscape Communications Corporation").
package netscape.security;

public class PrivilegeManager {
	/** Grants nothing: outside Netscape's VM there are no privileges to ask for. */
	public static void enablePrivilege(String target) {
	}
}
