package com.dallator.eop.editor;

import java.util.EventListener;

/**
 This utility interface denotes classes capable of reacting on changes
 in pressed modifier keys and mouse buttons.
*/

public interface ModifierListener extends EventListener {
	
	/**
	 * Each mask is a single bit, so states combine with OR: shift plus ctrl is 3. Test one with
	 * AND, as in (modifier & ALT_MASK) != 0.
	 */
	public final static int SHIFT_MASK = 						1;
	public final static int CTRL_MASK = 						2;
	public final static int ALT_MASK = 							4;
	
	public final static int BUTTON4_MASK = 					128;
	public final static int BUTTON3_MASK = 					64;
	
	public final static int BUTTON6_MASK = 					512;
	public final static int BUTTON5_MASK = 					256;
	
	public final static int META_MASK = 						8;
	public final static int BUTTON1_MASK = 					16;
	public final static int BUTTON2_MASK = 					32;

	/*-------------------------------------------------------------------------------*/
	/**
		 Must be implemented to react on modifier state changes.
		 
		 @param modifier The state of the modifier keys.
	*/
	
	public void modifiersChanged (int modifier);

	/*-------------------------------------------------------------------------------*/
	
}
