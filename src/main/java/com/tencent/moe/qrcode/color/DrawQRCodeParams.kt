package com.tencent.moe.qrcode.color

/**
 * 绘制参数：中心留空的点阵边长、logo 边长（均以模块计）、logo 圆角与点间距（像素）
 */
data class DrawQRCodeParams(
    val logoAreaCutDotSize: Int,
    val logoColorfulBgSize: Int,
    val logoCornerRadius: Float,
    val dotSpace: Float
) {
    companion object {
        /**
         * Keys are the versions GenerateQRParams allows by default (3 and 4).
         */
        val defaultVersionLogoMap: Map<Int, DrawQRCodeParams> = mapOf(
            3 to DrawQRCodeParams(9, 7, 32f, 0f),
            4 to DrawQRCodeParams(9, 7, 32f, 0f)
        )
    }
}
