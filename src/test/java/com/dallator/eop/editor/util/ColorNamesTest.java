package com.dallator.eop.editor.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import org.junit.Test;

public class ColorNamesTest {

    @Test
    public void threeDigitHexColorDoublesItsDigits() {
        assertEquals(Color.white, ColorNames.parseColor("#fff"));
        // Each digit is doubled: #123 gives 0x11, 0x22, 0x33.
        assertEquals(new Color(0x11, 0x22, 0x33), ColorNames.parseColor("#123"));
    }
}
