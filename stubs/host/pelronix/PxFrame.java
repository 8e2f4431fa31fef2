package pelronix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the render output of the script UI engine PxEmbedded: one view's frame of draw
 * records as the engine encodes them (a type byte, a little-endian payload length, the payload;
 * numbers little-endian, colors B,G,R,A), each with the identity matrix. Colors are given as ARGB
 * ints, rects as x, y, width, height. ShadowPxEmbedNative.paint hands a frame to the view.
 */
public class PxFrame {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteBuffer body;

    static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private PxFrame begin(int size) {
        body = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        return this;
    }

    private PxFrame end(int type) {
        return record(type, body.array());
    }

    private PxFrame matrix() {
        body.putFloat(1).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0);
        return this;
    }

    private PxFrame rect(float x, float y, float w, float h) {
        body.putFloat(x).putFloat(y).putFloat(w).putFloat(h);
        return this;
    }

    private PxFrame color(int argb) {
        body.put((byte) argb).put((byte) (argb >> 8)).put((byte) (argb >> 16)).put((byte) (argb >>> 24));
        return this;
    }

    private PxFrame radius(float r) {
        for (int i = 0; i < 8; i++) {
            body.putFloat(r);
        }
        return this;
    }

    /** Any record, as its type and payload. */
    public PxFrame record(int type, byte[] payload) {
        out.write(type);
        out.write(le(payload.length), 0, 4);
        out.write(payload, 0, payload.length);
        return this;
    }

    public PxFrame clipPush(float x, float y, float w, float h) {
        return begin(40).matrix().rect(x, y, w, h).end(2);
    }

    public PxFrame clipPop() {
        return record(3, new byte[0]);
    }

    public PxFrame text(int fontId, String text, float x, float y, float w, float h, int argb) {
        byte[] s = text.getBytes(StandardCharsets.UTF_8);
        begin(8 + s.length + 64).body.putInt(fontId).putInt(s.length).put(s);
        return matrix().rect(x, y, w, h).color(argb).end(4);
    }

    public PxFrame border(float x, float y, float w, float h, int width, int argb, float radius) {
        begin(108).matrix().rect(x, y, w, h);
        body.putInt(width).putInt(width).putInt(width).putInt(width).putInt(0);
        return color(argb).color(argb).color(argb).color(argb).radius(radius).end(5);
    }

    /** An image drawn whole into the rect, its color's alpha as opacity, with no slices or repeat. */
    public PxFrame image(int imageId, int imageW, int imageH, float x, float y, float w, float h, int argb) {
        begin(117).body.putInt(imageId);
        return matrix().rect(x, y, w, h).rect(0, 0, imageW, imageH).color(argb).radius(0).end(6);
    }

    public PxFrame fillRect(float x, float y, float w, float h, int argb, float radius) {
        return begin(76).matrix().rect(x, y, w, h).color(argb).radius(radius).end(7);
    }

    public PxFrame line(float x1, float y1, float x2, float y2, int width, int argb) {
        begin(52).matrix().body.putInt(width).putInt(0);
        color(argb);
        body.putFloat(x1).putFloat(y1).putFloat(x2).putFloat(y2);
        return end(8);
    }

    public byte[] bytes() {
        return out.toByteArray();
    }
}
