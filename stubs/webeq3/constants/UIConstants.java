// Stands in for Design Science's WebEQ (webeq3.constants.UIConstants), an outside program that no registry
// serves; only what bean.custom.plugins.MathMLAction uses.
package webeq3.constants;

import java.awt.Font;

public class UIConstants {
	public static final Font MENU_FONT = new Font("Dialog", Font.PLAIN, 12);
}
