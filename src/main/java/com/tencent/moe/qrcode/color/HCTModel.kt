package com.tencent.moe.qrcode.color

/**
 * No range checks: hue, chroma and tone are stored as given.
 */
data class HCTModel(
    val hue: Double,        // 色相
    val chroma: Double,     // 色度
    val tone: Double        // 色调
)
