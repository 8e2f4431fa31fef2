/*
 * Checks the HCT colour model: known values for sRGB red, the gamut and hue-wrapping rules of
 * Hct.from, and the three-colour palette derived from a logo colour.
 */
package com.tencent.biz.qui.hct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.biz.qui.hct.example.HctTransformerHelperExampleForQRCode;

import org.junit.Test;

import java.util.List;

public class HctTest {

    @Test
    public void paletteKeepsTheLogoHueWithFixedTones() {
        int logo = 0xFF0066CC;
        double hue = Hct.fromInt(logo).getHue();
        List<Integer> colors = HctTransformerHelperExampleForQRCode.getColorsFromBaseColor(logo);
        // The expected palette has tones 75, 85 and 80, with hues at the logo hue, 50 below it and
        // 60 above it.
        double[] tones = {75, 85, 80};
        double[] hues = {hue, hue - 50, hue + 60};
        for (int i = 0; i < 3; i++) {
            Hct color = Hct.fromInt(colors.get(i));
            assertEquals(tones[i], color.getTone(), 1.0);
            // Adding 360 before the modulo wraps negative hues, so a logo hue of 30 expects 340
            // for the second colour.
            assertEquals((hues[i] + 360) % 360, color.getHue(), 2.0);
        }
    }

    @Test
    public void srgbRedHasItsKnownHueChromaAndTone() {
        Hct red = Hct.fromInt(0xFFFF0000);
        assertEquals(27.41, red.getHue(), 0.05);
        assertEquals(113.36, red.getChroma(), 0.05);
        assertEquals(53.23, red.getTone(), 0.05);
    }

    @Test
    public void chromaBeyondTheGamutIsReducedAndHueWraps() {
        // Chroma 200 is more than this hue and tone can show, so it is cut while tone and hue
        // hold.
        Hct vivid = Hct.from(120, 200, 50);
        assertTrue(vivid.getChroma() < 200);
        assertEquals(50, vivid.getTone(), 0.5);
        assertEquals(120, vivid.getHue(), 1.0);
        assertEquals(Hct.from(310, 50, 85).toInt(), Hct.from(-50, 50, 85).toInt());
        // At tone 100 the colour comes out opaque white even with chroma 50.
        assertEquals(0xFFFFFFFF, Hct.from(40, 50, 100).toInt());
    }
}
