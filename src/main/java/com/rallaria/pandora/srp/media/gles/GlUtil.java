/*
 * createProgram compiles both shaders through loadShader, attaches them and links them. Failures
 * at either step are only logged, so the caller gets a handle even for a broken program.
 * createFloatBuffer and createImageTexture build vertex data and textures for a GL context that
 * must already be current. IDENTITY_MATRIX is filled once, in the static block.
 */
package com.rallaria.pandora.srp.media.gles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small OpenGL ES 2 helpers: programs, float buffers and textures.
 */
public class GlUtil {
    private static final String TAG = "PSR GlUtil";
    /**
     * This array is shared and can be written. Callers pass it as a read-only identity, because a
     * write would change the transform of every user.
     */
    public static final float[] IDENTITY_MATRIX = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY_MATRIX, 0);
    }

    /**
     * Needs a GL context current on the calling thread. The shaders stay attached and are not
     * deleted here.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            LogUtil.e(TAG, "link program failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A status of 0 means the compile failed, and the shader handle is still returned.
        if (status[0] == 0) {
            LogUtil.e(TAG, "compile shader " + type + " failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Each float takes four bytes, in native order and in direct memory that GL can read, so
        // eight coordinates take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset to 0 because put leaves it at the end, and GL reads from the
        // current position.
        buffer.put(coords).position(0);
        return buffer;
    }

    /** Uploads the bitmap into a new 2D texture and returns its name. */
    public static int createImageTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Linear filtering without mipmaps keeps the texture complete with only level 0 uploaded.
        // Clamping stops edge texels from wrapping around.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture's format follows the bitmap's config, and the texture is left bound to
        // GL_TEXTURE_2D.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return textures[0];
    }
}
