/*
 * Groups the settings a QR code generator reads: a minimum and maximum version, logo sizing per
 * version, and error correction level.
 */
package com.tencent.moe.qrcode.color

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Defaults give versions 3 to 4 with error correction level Q.
 */
data class GenerateQRParams(
    /*
    排布二维码最小的版本号
     */
    val minVersion: Int = 3,
    /*
    排布二维码最大的版本号
     */
    val maxVersion: Int = 4,
    /*
    排布二维码的版本号对应的logo尺寸参数
     */
    val logoSizeMap: Map<Int, DrawQRCodeParams> = DrawQRCodeParams.defaultVersionLogoMap,
    /*
    二维码容错率
     */
    val errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.Q
)
