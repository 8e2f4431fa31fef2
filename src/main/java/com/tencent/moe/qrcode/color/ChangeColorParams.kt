/*
 * Turns one base colour into the colour stops of a gradient. Each HCTModel entry adds its hue to
 * the base hue and supplies its own chroma and tone, and the two factories hold fixed three-entry
 * presets.
 */
package com.tencent.moe.qrcode.color

import com.tencent.biz.qui.hct.Hct

/**
 * 绘制二维码使用的颜色参数
 *
 */
open class ChangeColorParams(
    val hctChangeList: List<HCTModel> = listOf()
) {

    /**
     * Returns one colour per entry, in list order, and an empty list for an empty list. The base
     * colour's own chroma and tone are dropped: with ofDefault and a base hue of 250, the
     * requested hues are 200, 250 and 310.
     */
    open fun getColors(color: Int): List<Int> {
        return hctChangeList.map {
            Hct.fromInt(color).let { hctColor ->
                Hct.from(hctColor.hue + it.hue, it.chroma, it.tone).toInt()
            }
        }
    }

    companion object {

        /**
         * 用兜底色生成的二维码背景参数
         */

        fun ofDefault(): ChangeColorParams {
            return ChangeColorParams(
                listOf(
                    HCTModel(hue = -50.toDouble(), chroma = 50.0, tone = 85.0),
                    HCTModel(hue = 0.0, chroma = 50.0, tone = 75.0),
                    HCTModel(hue = 60.toDouble(), chroma = 40.0, tone = 80.0)
                )
            )
        }

        /**
         * 频道兜底背景色
         *
        */
        @JvmStatic
 fun ofGuild(): ChangeColorParams {
            // Uses the same offsets and chroma as ofDefault, with every tone 5 lower.
            return ChangeColorParams(
                listOf(
                    HCTModel(hue = -50.toDouble(), chroma = 50.0, tone = 80.0),
                    HCTModel(hue = 0.0, chroma = 50.0, tone = 70.0),
                    HCTModel(hue = 60.toDouble(), chroma = 40.0, tone = 75.0)
                )
            )
        }
    }
}
