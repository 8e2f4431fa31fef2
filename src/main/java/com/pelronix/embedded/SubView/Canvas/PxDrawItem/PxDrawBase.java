/*
 * Reads a draw item's parameters from a byte buffer with a moving cursor. Reset marks the start
 * index. Each Parse method reads at mOffset and advances it by the bytes it consumed, and
 * GetOffsetLength reports the total since Reset. A subclass must call Reset first, then call the
 * parsers in exactly the order its bytes are laid out.
 */
package com.pelronix.embedded.SubView.Canvas.PxDrawItem;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.pelronix.embedded.SubView.Canvas.PxDrawUtil;

public class PxDrawBase {
    /**
     * mOffset is the read cursor; mStart keeps the index given to Reset so the consumed length can
     * be computed.
     */
    protected int mOffset = 0;
    protected int mStart = 0;

    /// 边框图像
    public class SliceImage {
        public BorderImageRepeatType repeat = BorderImageRepeatType.Repeat; /// 边框图片的平铺模式
        public BorderImageModel model = BorderImageModel.Fill;              /// 填充模式
        public int sliceTopX = 0;
        public int sliceTopY = 0;
        public int sliceBottomX = 0;
        public int sliceBottomY = 0;

        SliceImage() {}
    };

    /// 边框图片平铺类型
    enum BorderImageRepeatType {
        Stretch,    /// 拉伸
        Repeat,     /// 平铺
    };

    /// 边框图片填充模式
    enum BorderImageModel {
        Fill,       /// 填满
        Border      /// 只填充边框
    };

    protected void Reset(int offset) {
        mOffset = offset;
        mStart = offset;
    }

    protected void ParseMatrix(Matrix matrix, byte[] ibs) {
        PxDrawUtil.SetMatrix(matrix, ibs, mOffset);
        // The cursor moves a fixed 24 bytes whatever SetMatrix reads, so the buffer layout must
        // reserve exactly that size.
        mOffset += 24;
    }

    protected void ParseRect(Rect rect, byte[] ibs) {
        PxDrawUtil.SetRect(rect, ibs, mOffset);
        mOffset += 16;
    }

    /**
     * Reads four ints, 16 bytes in all, into the first four slots of the array.
     */
    protected void ParseWidth(int[] color, byte[] ibs) {
        for (int i = 0; i < 4; i++) {
            color[i] = ParseInt(ibs);
        }
    }

    protected void ParseColor(int[] color, byte[] ibs) {
        for (int i = 0; i < 4; i++) {
            color[i] = ParseColor(ibs);
        }
    }

    protected void ParsePoint(float[] point, byte[] ibs) {
        for (int i = 0; i < 2; i++) {
            point[i] = ParseFloat(ibs);
        }
    }

    // Bytes are stored in B, G, R, A order
    protected int ParseColor(byte[] ibs) {
        int offset = mOffset;
        byte B = ibs[offset];
        byte G = ibs[offset + 1];
        byte R = ibs[offset + 2];
        byte A = ibs[offset + 3];
        mOffset += 4;
        // The bytes are reordered for GetColor: buffer bytes 10 20 30 FF (hex) give R=30, G=20,
        // B=10, A=FF.
        return PxDrawUtil.GetColor(R, G, B, A);
    }

    protected int ParseLineType(byte[] ibs) {
        mOffset += 4;
        return 0;
    }

    protected void ParseRadius(float[] radius, byte[] ibs) {
        for (int i = 0; i < 8; i++) {
            radius[i] = ParseFloat(ibs);
        }
    }

    protected float ParseFloat(byte[] ibs) {
        float t = PxDrawUtil.GetFloat(ibs, mOffset);
        mOffset += 4;
        return t;
    }

    protected int ParseInt(byte[] ibs) {
        int i = PxDrawUtil.GetInt(ibs, mOffset);
        mOffset += 4;
        return i;
    }

    protected byte ParseByte(byte[] ibs) {
        int offset = mOffset;
        byte t = ibs[offset];
        mOffset += 1;
        return t;
    }

    /**
     * Reads a 20-byte block: four ints at offsets 0, 4, 8 and 12, a model byte at 16, a repeat
     * byte at 17, then two bytes that are skipped.
     */
    protected void ParseImageSlice(byte[] ibs, SliceImage sliceImage) {
        sliceImage.sliceTopX = PxDrawUtil.GetInt(ibs, mOffset);
        sliceImage.sliceTopY = PxDrawUtil.GetInt(ibs, mOffset + 4);
        sliceImage.sliceBottomX = PxDrawUtil.GetInt(ibs, mOffset + 8);
        sliceImage.sliceBottomY = PxDrawUtil.GetInt(ibs, mOffset + 12);

        mOffset += 16;
        // Enum bytes are used as ordinal indexes: model byte 1 selects Border and repeat byte 0
        // selects Stretch; a byte outside 0 to 1 throws ArrayIndexOutOfBoundsException.
        sliceImage.model = BorderImageModel.values()[ibs[mOffset]];
        mOffset++;
        sliceImage.repeat = BorderImageRepeatType.values()[ibs[mOffset]];

        // Skip the repeat byte and two trailing bytes
        mOffset = mOffset + 1 + 2;
    }

    protected int GetOffsetLength() {
        return mOffset - mStart;
    }
}
