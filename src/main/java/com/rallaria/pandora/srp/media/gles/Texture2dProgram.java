/*
 * Builds a GLES 2.0 shader program that draws one texture as a triangle strip, and draws with it.
 * The constructor reads the ProgramType name to choose the sampler target and to add the Y-flip,
 * channel-swap and gamma lines to the shader source, then looks up the attribute and uniform
 * locations once. createTextureObject makes textures for the same target. draw binds one of them,
 * uploads both matrices and the vertex data, draws, and then unbinds everything. Every call needs
 * a current GL context on the calling thread.
 */
package com.rallaria.pandora.srp.media.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A shader program that draws a texture: a 2D or external (SurfaceTexture) sampler, with the
 * variants BGRA (red and blue swapped), YFLIP (rows upside down) and GAMMA_CORRECTION (linear
 * colours turned to sRGB).
 */
public class Texture2dProgram {
    /**
     * The constructor reads each variant from the constant's name by substring: TEXTURE_EXT,
     * YFLIP, BGRA and GAMMA. A new constant only changes the shaders through those words in its
     * name.
     */
    public enum ProgramType {
        TEXTURE_2D, TEXTURE_2D_YFLIP, TEXTURE_2D_GAMMA_CORRECTION, TEXTURE_2D_GAMMA_CORRECTION_YFLIP,
        TEXTURE_2D_BGRA, TEXTURE_2D_BGRA_YFLIP, TEXTURE_2D_BGRA_GAMMA_CORRECTION, TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP,
        TEXTURE_EXT, TEXTURE_EXT_GAMMA_CORRECTION
    }

    /**
     * %s is filled with the final texture coordinate. With YFLIP, a transformed coordinate of
     * (0.2, 0.3) becomes (0.2, 0.7); otherwise tc is used unchanged.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\nuniform mat4 uTexMatrix;\nattribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\nvarying vec2 vTextureCoord;\nvoid main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vec2 tc = (uTexMatrix * aTextureCoord).xy;\n"
                    + "    vTextureCoord = %s;\n}\n";

    private final int mTextureTarget;
    private int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int muTexMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    public Texture2dProgram(ProgramType type) {
        String name = type.name();
        // Both external constants start with this prefix and neither ends in YFLIP, so an external
        // texture is never flipped by this program.
        boolean external = name.startsWith("TEXTURE_EXT");
        mTextureTarget = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        String vertex = String.format(VERTEX_SHADER, name.endsWith("YFLIP") ? "vec2(tc.x, 1.0 - tc.y)" : "tc");
        String color = "texture2D(sTexture, vTextureCoord)";
        // The .bgra swizzle swaps the red and blue channels of each sample before gamma is
        // applied.
        if (name.contains("BGRA")) color += ".bgra";
        // The external sampler needs the OES extension directive at the top of the source. The
        // gamma line raises each colour channel to 1/2.2, so a linear 0.5 comes out near 0.73.
        String fragment = (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\nvarying vec2 vTextureCoord;\n"
                + "uniform " + (external ? "samplerExternalOES" : "sampler2D") + " sTexture;\n"
                + "void main() {\n    vec4 c = " + color + ";\n"
                + (name.contains("GAMMA") ? "    c.rgb = pow(c.rgb, vec3(1.0 / 2.2));\n" : "")
                + "    gl_FragColor = c;\n}\n";
        // The locations below are looked up in the linked program, so they are only valid for this
        // handle.
        mProgramHandle = GlUtil.createProgram(vertex, fragment);
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
    }

    /**
     * Deletes only the program. Textures returned by createTextureObject are not tracked here and
     * stay with their caller.
     */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /** A new texture object for this program's target, with linear filtering. */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(mTextureTarget, textures[0]);
        // Linear filtering with no mipmaps and clamp-to-edge wrapping, which external textures
        // also accept.
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(mTextureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(mTextureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    void draw(float[] mvpMatrix, float[] texMatrix, Drawable2d drawable, int textureId) {
        GLES20.glUseProgram(mProgramHandle);
        // The sTexture uniform is never set, so it keeps its default of unit 0, the unit used
        // here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        enable(maPositionLoc, drawable.vertexArray);
        enable(maTextureCoordLoc, drawable.texCoordArray);
        // Draws vertexCount vertices as a strip, reading one position and one texture coordinate
        // per vertex.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.vertexCount);
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        // Unbinding the texture and program leaves no state behind for other GL code on this
        // thread.
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Each vertex attribute is two floats, 8 bytes apart, read from the buffer's current position.
     */
    private static void enable(int location, FloatBuffer buffer) {
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 8, buffer);
    }
}
