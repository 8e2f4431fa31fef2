package com.rallaria.pandora.srp.media.gles;

import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a shape drawn as a triangle strip.
 */
public class Drawable2d {
    public enum Prefab {
        RECTANGLE
    }

    /** A unit square centred at the origin, for sprites. */
    private static final float[] RECTANGLE_COORDS = {-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    /** The whole clip space, for full-frame blits. */
    static final float[] FULL_RECTANGLE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    final FloatBuffer vertexArray;
    final FloatBuffer texCoordArray;
    final int vertexCount = 4;

    public Drawable2d(Prefab shape) {
        this(RECTANGLE_COORDS);
    }

    Drawable2d(float[] coords) {
        vertexArray = GlUtil.createFloatBuffer(coords);
        texCoordArray = GlUtil.createFloatBuffer(TEX_COORDS);
    }
}
