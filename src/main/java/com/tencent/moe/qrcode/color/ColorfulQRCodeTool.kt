/*
 * Renders text as a square, gradient-coloured QR bitmap. encodeQRCode creates a
 * QRCodeMatrixGenerator, which checks the text and then tries QR versions from the lowest allowed
 * upward until ZXing can encode it. The callback runs synchronously, so encodeResult fires before
 * encodeQRCode returns. On success the bitmap is painted white, a diagonal gradient derived from
 * the main colour becomes the shader of the shared paint, and drawQRCode draws the modules, then
 * the finder patterns, then the logo. paint, gradientColorfulBg and totalDegree live on the
 * object, so each call replaces the shader left by the previous one.
 */
package com.tencent.moe.qrcode.color

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextUtils

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.tencent.moe.qrcode.QRCodeLoggerTool
import com.tencent.moe.qrcode.R

import java.util.HashMap

object ColorfulQRCodeTool {

    private const val TAG = "MoeQRCodeHelper_Colorful"

    private const val DEFAULT_MAIN_COLOR = "#ff0066CC"

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG) // 颗粒
    private var gradientColorfulBg: LinearGradient? = null // 渐变色背景
    /**
     * Rotation in degrees applied to the gradient in drawQRCode; nothing here changes it from 0.
     */
    private var totalDegree = 0f
    private const val xGravity = 3.8f
    private const val yGravity = 3.8f

    /**
     * Keeps the last encoded text, its version and its module matrix. The version stays -1 and the
     * matrix null until an encode succeeds.
     */
    class QRCodeMatrixGenerator {

        private var mBitMatrix: BitMatrix? = null
        private var mVersion = -1
        private var mGenerateQRParams: GenerateQRParams = GenerateQRParams()
        private var mContent = ""

        fun getVersion(): Int {
            return mVersion
        }

        fun getBitMatrix(): BitMatrix? {
            return mBitMatrix
        }

        fun setTargetGenerateQRCodeParams(generateQRParams: GenerateQRParams) {
            mGenerateQRParams = generateQRParams
        }

        fun getTargetVersionDrawingParam(version: Int): DrawQRCodeParams? {
            return mGenerateQRParams.logoSizeMap[version]
        }

        fun refreshContent(content: String, callback: (errorCode:Int, curMatrixVersion:Int) -> Unit) {
            if (checkContentInvalid(content, callback))
                return
            mContent = content
            generateBitMatrix(callback)
        }

        /**
         * Returns true after reporting an error: -11 for empty text, -12 for text equal to the
         * last encoded text, and -13 when a version between minVersion and maxVersion has no
         * logoSizeMap entry. If minVersion exceeds maxVersion the range is empty, so all() passes
         * and the encode loop then fails with -10.
         */
        private fun checkContentInvalid(content: String, callback: (errorCode:Int, curMatrixVersion:Int) -> Unit): Boolean {
            if (TextUtils.isEmpty(content)) {
                callback.invoke(-11, 0)
                return true
            } else if (mContent == content) {
                callback.invoke(-12, 0)
                return true
            } else {
                val minVersion = mGenerateQRParams.minVersion
                val maxVersion = mGenerateQRParams.maxVersion
                // 每个版本都必须配置了对应的绘制参数
                val containAllVersion = (minVersion..maxVersion).all {  mGenerateQRParams.logoSizeMap.containsKey(it) }
                if (!containAllVersion) {
                    callback.invoke(-13, 0)
                    return true
                }
            }
            return false
        }

        /**
         * Forces each version in turn. ZXing throws WriterException when the text does not fit
         * that version, so the first version that fits is used. A zero width and height give one
         * matrix cell per module, e.g. 29×29 for version 3.
         */
        fun generateBitMatrix(callback: (errorCode:Int, curMatrixVersion:Int) -> Unit) {
            val minVersion = mGenerateQRParams.minVersion
            val maxVersion = mGenerateQRParams.maxVersion
            var curVersion = minVersion
            // 从最小版本开始尝试，直到编码成功
            while (curVersion in minVersion..maxVersion) {
                val qrCodeWriter = QRCodeWriter()
                val hintMap = HashMap<EncodeHintType, Any>()
                hintMap[EncodeHintType.MARGIN] = 0
                hintMap[EncodeHintType.CHARACTER_SET] = Charsets.UTF_8.name()
                hintMap[EncodeHintType.ERROR_CORRECTION] = mGenerateQRParams.errorCorrectionLevel
                hintMap[EncodeHintType.QR_VERSION] = curVersion
                try {
                    mVersion = curVersion
                    mBitMatrix = qrCodeWriter.encode(mContent, BarcodeFormat.QR_CODE, 0, 0, hintMap)
                    callback.invoke(0, curVersion)
                    return
                } catch (e: WriterException) {
                    e.printStackTrace()
                    curVersion++
                }
            }
            mVersion = -1
            mBitMatrix = null
            callback.invoke(-10, -1)
        }

    }

    interface QREncodeCallback {
        fun encodeResult(errorCode:Int, finalBitmap:Bitmap?)
    }


    /**
     * @param width 最终返回的二维码图片 宽
     * @param height 最终返回的二维码图 高
     */
    fun encodeQRCode(context: Context, content: String, width: Int, height: Int, edgeWidth: Int, mainColorString: String, callback: QREncodeCallback) {

        val timeStart = System.currentTimeMillis()

        val qRCodeMatrixGenerator = QRCodeMatrixGenerator()

        // Each call builds a new generator, so the -12 duplicate check cannot fire here. Any
        // nonzero code is passed on with a null bitmap.
        qRCodeMatrixGenerator.refreshContent(content) { errCode, version ->
            QRCodeLoggerTool.i(TAG, "qRCodeMatrixGenerator.refreshContent errCode = $errCode")
            if (errCode != 0) {
                callback.encodeResult(errCode, null)
                return@refreshContent
            }
            val matrix = qRCodeMatrixGenerator.getBitMatrix()
            // Only width sets the drawing scale, so the code fills a width×width square from the
            // top-left. height only sizes the bitmap and the gradient.
            val size = width

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            val mCanvas = Canvas(bitmap)
            mCanvas.drawColor(Color.WHITE)
            val colorChange = ChangeColorParams.ofDefault() // 设置渐变色使用的颜色
            // Spreads the stops evenly from 0 to 1, so three colours give 0, 0.5 and 1.
            val colorPositionList = if (colorChange.hctChangeList.size > 1) {
                colorChange.hctChangeList.mapIndexed { index, _ ->
                    (index.toFloat() / (colorChange.hctChangeList.size - 1)).coerceAtLeast(0f).coerceAtMost(1f)
                }
            } else listOf(1f)
            // Stays 0 for empty or unparsable text and then takes the default colour. A parsed
            // fully transparent black also equals 0 and falls back as well.
            var mainColorInt = 0
            if (!TextUtils.isEmpty(mainColorString)) {
                try {
                    mainColorInt = Color.parseColor(mainColorString)
                } catch (e: Exception) {
                    QRCodeLoggerTool.e(TAG, "encodeQRCode parseColor exception", e)
                }
            }
            if (mainColorInt == 0) {
                mainColorInt = Color.parseColor(DEFAULT_MAIN_COLOR)
            }

            val gradientColorfulBg = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(),
                colorChange.getColors(mainColorInt).toIntArray(),
                colorPositionList.toFloatArray(),
                Shader.TileMode.CLAMP)

            this.gradientColorfulBg = gradientColorfulBg

            // Modules and finder patterns take their colour from this diagonal gradient, according
            // to where they sit.
            paint.setShader((gradientColorfulBg))
            paint.setColor(Color.WHITE)

            val drawQRCodeParams = DrawQRCodeParams(9, 7, 32f, 0f)
            if (matrix != null && size != 0 && this.gradientColorfulBg != null) {
                drawQRCode(context, mCanvas, matrix, size, drawQRCodeParams)
                QRCodeLoggerTool.i(TAG, "encodeQRCode finish, costTime = ${System.currentTimeMillis()- timeStart}")
                callback.encodeResult(0, bitmap)
            } else {
                QRCodeLoggerTool.e(TAG, "onDraw bitMatrixNull:" + (matrix == null) + " size:" + size + " paint.shader:" + paint.shader + " drawQRCodeParams:" + drawQRCodeParams)
                callback.encodeResult(-10, null)
            }
        }
    }

    private fun drawQRCode(context: Context, canvas: Canvas, bitMatrix: BitMatrix, size: Int, drawQRCodeParams: DrawQRCodeParams) {
        var matrix = Matrix()
        matrix.setRotate(totalDegree, (size / 2).toFloat(), (size / 2).toFloat())
        gradientColorfulBg?.setLocalMatrix(matrix)
        // Modules are drawn first, then the finder patterns, and the logo last so that it lies
        // over the empty centre.
        drawInnerLittleDot(canvas, bitMatrix, size, drawQRCodeParams)
        drawOuterDetectPositionBigDot(canvas, bitMatrix, size)
        drawCenterTransArea(context, canvas, bitMatrix, size, drawQRCodeParams)
    }

    @SuppressLint("ResourceType")
    private fun drawInnerLittleDot(canvas: Canvas,bitMatrix: BitMatrix,size: Int, drawQRCodeParams: DrawQRCodeParams) {
        val matrixSize = bitMatrix.width
        // Gives the pixels per module, e.g. 580 px over 29 modules is 20.
        val dotSize = size.toFloat() / matrixSize
        val perDotRadius = dotSize / 2
        // Adds 0.5 px to the half side: with dotSpace 0 and 20 px modules each square is 21 px
        // wide, so neighbours overlap by one pixel. A larger dotSpace opens gaps between them.
        val halfRealDotSize = (dotSize - drawQRCodeParams.dotSpace) / 2 + 0.5f

        for (i in 0 until matrixSize) {
            for (j in 0 until matrixSize) {
                // Skips the three 7×7 finder corners, which drawOuterDetectPositionBigDot draws
                // instead; i is the column and j the row.
                if (bitMatrix.get(i,j) && // 如果是定位点，长宽高必须都不能大于7，不用管定位点忽略掉
                    (i > 6 || j > 6) && (i > 6 || j < matrixSize - 7) && (i < matrixSize - 7 || j > 6)
                ) {
                    // |2i − n + 1| is twice a module's offset from the centre, so a module is
                    // skipped only when both offsets fall inside the logo window. With 29 modules
                    // and logoAreaCutDotSize 9, columns and rows 10 to 18 stay empty, leaving a
                    // 9×9 hole.
                    if (Math.abs(i * 2 - matrixSize + 1) > drawQRCodeParams.logoAreaCutDotSize -1 || Math.abs(j * 2 - matrixSize + 1) > drawQRCodeParams.logoAreaCutDotSize -1) {
                        val curDotCenterX = i * dotSize + perDotRadius
                        val curDotCenterY = j * dotSize + perDotRadius
                        canvas.drawRect(
                            curDotCenterX - halfRealDotSize,
                            curDotCenterY - halfRealDotSize,
                            curDotCenterX + halfRealDotSize,
                            curDotCenterY + halfRealDotSize,
                            paint
                        )
                    }
                }
            }
        }
    }

    @SuppressLint("ResourceType")
    private fun drawCenterTransArea(
        context: Context,
        canvas: Canvas,
        bitMatrix: BitMatrix,
        size: Int,
        drawQRCodeParams: DrawQRCodeParams
    ) {
        val matrixSize = bitMatrix.getWidth()
        val dotSize = size / matrixSize.toFloat()
        val perDotRadius = dotSize / 2
        // Makes the logo logoColorfulBgSize modules wide and centres it: 7 modules of 20 px give a
        // 140 px square.
        val betweenLogoRadius = perDotRadius * drawQRCodeParams.logoColorfulBgSize
        val centerAreaCenterPosition: Float = size / 2f
        // The resource is decoded on every draw, and the null source rect scales the whole bitmap
        // into the centre square.
        val drawableBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.icon_qrcode)
        canvas.drawBitmap(drawableBitmap, null,  Rect(
            (centerAreaCenterPosition - betweenLogoRadius).toInt(),
            (centerAreaCenterPosition - betweenLogoRadius).toInt(),
            (centerAreaCenterPosition + betweenLogoRadius).toInt(),
            (centerAreaCenterPosition + betweenLogoRadius).toInt()), paint);
        QRCodeLoggerTool.e(TAG, "refreshLogoSize == " + (betweenLogoRadius + betweenLogoRadius))
    }

    private fun drawOuterDetectPositionBigDot(canvas: Canvas, bitMatrix: BitMatrix, size: Int) {
        val perDotSize = size / bitMatrix.width.toFloat()
        // Each finder centre lies 3.5 modules in from its two edges: 70 px with 20 px modules, and
        // 510 px from the far side of a 580 px square.
        val half2DetectPositionRadius = 7 * perDotSize / 2
        val half2DetectPositionSize = size - half2DetectPositionRadius
        drawOneDetectPositionDotImpl(canvas, half2DetectPositionRadius, half2DetectPositionRadius, perDotSize)
        // These centres are the bottom-left and top-right corners, matching the corners skipped in
        // drawInnerLittleDot.
        drawOneDetectPositionDotImpl(canvas, half2DetectPositionRadius, half2DetectPositionSize,   perDotSize)
        drawOneDetectPositionDotImpl(canvas, half2DetectPositionSize,   half2DetectPositionRadius, perDotSize)
    }

    /**
     * Draws a one-module stroked ring and a filled 3×3 core, with white background showing between
     * them. The paint's style and stroke width are restored between the two shapes, so the core is
     * drawn with the paint's previous fill style.
     */
    private fun drawOneDetectPositionDotImpl(canvas: Canvas, dotCenterX: Float, dotCentY: Float, perDotSize: Float) {
        val prevPaintStyle = paint.getStyle()
        val prevStrokeWidth = paint.strokeWidth
        paint.setStrokeWidth(perDotSize)
        paint.setStyle(Paint.Style.STROKE)
        // The stroke is centred 3 modules from the centre, so it covers 2.5 to 3.5 modules out,
        // the outer ring of a 7-module finder. The 22 px corner radius does not scale with module
        // size.
        val bigCircleRadius = 6 * perDotSize / 2
        val bigCircleRoundRadius = 22F
        canvas.drawRoundRect(
            RectF(
                dotCenterX - bigCircleRadius,
                dotCentY - bigCircleRadius,
                dotCenterX + bigCircleRadius,
                dotCentY + bigCircleRadius
            ), bigCircleRoundRadius, bigCircleRoundRadius, paint
        )
        paint.setStyle(prevPaintStyle)
        paint.setStrokeWidth(prevStrokeWidth)
        // The core reaches 1.5 modules out, leaving one module of white before the ring's inner
        // edge at 2.5.
        val smallCircleRadius = 3 * perDotSize / 2
        val smallCircleRoundRadius = 11F
        canvas.drawRoundRect(
            RectF(
                dotCenterX - smallCircleRadius,
                dotCentY - smallCircleRadius,
                dotCenterX + smallCircleRadius,
                dotCentY + smallCircleRadius
            ), smallCircleRoundRadius , smallCircleRoundRadius , paint
        )
    }
}
