/*
 * Keeps the hue of the input colour and builds three packed colour ints from it, shifting the
 * second hue by -50 and the third by +60, each with fixed remaining components.
 */
package com.tencent.biz.qui.hct.example;

import com.tencent.biz.qui.hct.Hct;

import java.util.Arrays;
import java.util.List;

public class HctTransformerHelperExampleForQRCode {

    /**
     * 以基础颜色的 Hue 为准，生成主颜色、次级颜色、第三颜色三个颜色值
     */
    public static List<Integer> getColorsFromBaseColor(int logoColor) {
        Hct hct = Hct.fromInt(logoColor);
        double hue = hct.getHue();

        Hct mainColor = Hct.from(hue, 50.0, 75.0);

        // 计算次级颜色
        Hct secondaryColor = Hct.from(hue - 50.0, 50.0, 85.0);

        // 计算第三颜色
        Hct thirdColor = Hct.from(hue + 60.0, 40.0, 80.0);

        // The list order is main, secondary, third, and Arrays.asList returns a fixed-size list,
        // so callers cannot add or remove entries.
        return Arrays.asList(mainColor.toInt(), secondaryColor.toInt(), thirdColor.toInt());
    }

}
