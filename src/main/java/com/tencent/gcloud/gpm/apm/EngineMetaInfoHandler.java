/*
 * Keeps one shared record of the game engine's rendering setup and works out the GPU vendor,
 * renderer and version string. The engine side pushes its settings through setEngineMetaInfo,
 * which overwrites the singleton's fields. getGpuInfo then returns GPU details in this order: from
 * memory, from the apm_cfg SharedPreferences cache, or by querying OpenGL ES or the native Vulkan
 * helper, after which it writes the result back to the cache. A GpuInfo counts as usable only when
 * none of its three strings is null or "NA".
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class EngineMetaInfoHandler {

    public enum EngineType {
        Unity,
        Unreal,
        UnKnow
    }

    // GFX card info
    public static class GpuInfo {
        private String mVendor = "NA";
        private String mRender = "NA";
        private String mVersion = "NA";

        /**
         * setGpuDevice replaces all three strings in place, so every holder of this object sees
         * the change.
         */
        public GpuInfo(String vendor, String render, String version) {
            setGpuDevice(vendor, render, version);
        }

        public void setGpuDevice(String vendor, String render, String version) {
            this.mVendor = vendor;
            this.mRender = render;
            this.mVersion = version;
        }

        public String getVendor() {
            return this.mVendor;
        }

        public String getRender() {
            return this.mRender;
        }

        public String getVersion() {
            return this.mVersion;
        }

        public boolean isValid() {
            boolean result = true;
            if (mVendor == null || mRender == null || mVersion == null) {
                // null means never get valid
                result = false;
            } else if (mVendor.equals("NA") || mRender.equals("NA") || mVersion.equals("NA")) {
                // NA means failed to get valid, and return default value
                result = false;
            }
            return result;
        }
    }

    private EngineType mEngineType = EngineType.UnKnow;
    private GpuInfo mGpuInfo;
    private String mEngineVersion;
    private int mGraphicApi = 0;
    private int mGraphicMemSz = 0;
    private boolean mGraphicMT = false;
    private int mSupportRenderTargetCount = 0;
    private boolean mIsOpenGLES = false;
    private int mBuildType = 0;

    /**
     * The singleton starts with every GPU string set to "NA", so isValid fails until real data
     * arrives from the engine or the GPU queries.
     */
    private static EngineMetaInfoHandler sMetaInfoSingleton = new EngineMetaInfoHandler(EngineType.UnKnow, "NA", 0, "NA", "NA", "NA", 0, 0, 0, 0);

    /**
     * isMT and isOpenGLES are true only for exactly 1, and mBuildType is left at 0 here.
     */
    private EngineMetaInfoHandler(EngineType type, String engineVersion, int api, String vendor, String render, String version, int graphicMemSz, int isMT, int supportRTCount, int isOpenGLES) {
        this.mGpuInfo = new GpuInfo(vendor, render, version);
        this.mEngineType = type;
        this.mEngineVersion = engineVersion;
        this.mGraphicApi = api;
        this.mGraphicMemSz = graphicMemSz;
        this.mGraphicMT = isMT == 1;
        this.mSupportRenderTargetCount = supportRTCount;
        this.mIsOpenGLES = isOpenGLES == 1;
    }

    public static EngineMetaInfoHandler getEngineMetaInfo() {
        return sMetaInfoSingleton;
    }

    /**
     * Replaces the GpuInfo with a new object rather than mutating the old one, so a GpuInfo
     * returned earlier keeps its old values.
     */
    public static void setEngineMetaInfo(EngineType type, String engineVersion, int api, String vendor, String render, String version, int graphicMemSz, int isMT, int supportRTCount, int isOpenGLES, int isDebugBuild) {
        sMetaInfoSingleton.mGpuInfo = new GpuInfo(vendor, render, version);
        sMetaInfoSingleton.mEngineType = type;
        sMetaInfoSingleton.mEngineVersion = engineVersion;
        sMetaInfoSingleton.mGraphicApi = api;
        sMetaInfoSingleton.mGraphicMemSz = graphicMemSz;
        sMetaInfoSingleton.mGraphicMT = isMT == 1;
        sMetaInfoSingleton.mSupportRenderTargetCount = supportRTCount;
        sMetaInfoSingleton.mIsOpenGLES = isOpenGLES == 1;
        sMetaInfoSingleton.mBuildType = isDebugBuild;

        GPMLogger.d(String.format("GPU: %s %s %s\n EngineType: %d\n GraphicsApi: %d\nGraphicMemInfo: %d\n GraphicMT: %d\n SupportRenderTargetCount: %d\n OpenGLES: %d\n debugBuild: %d", vendor, render, version, type.ordinal(), api, graphicMemSz, isMT, supportRTCount, isOpenGLES, isDebugBuild));
    }

    public String getEngineVersion() {
        return this.mEngineVersion;
    }

    public int getGraphicApi() {
        return this.mGraphicApi;
    }

    public int getGraphicMemInfo() {
        return this.mGraphicMemSz;
    }

    public boolean isGraphicMT() {
        return this.mGraphicMT;
    }

    public int getSupportRenderTargetCount() {
        return this.mSupportRenderTargetCount;
    }

    public boolean isOpenGLES() {
        return this.mIsOpenGLES;
    }

    public int getBuildType() {
        return this.mBuildType;
    }

    /**
     * For Unity the method returns whatever the engine last supplied, with no cache or API lookup.
     * With clearCache set, the cached value is returned as read, even if it is invalid, and it is
     * neither adopted nor refreshed. Any exception is printed and the current in-memory GpuInfo is
     * returned.
     */
    public static synchronized GpuInfo getGpuInfo(Context context, boolean clearCache) {
        try {
            if (sMetaInfoSingleton.mEngineType == EngineType.Unity) {
                GPMLogger.d("Unity Engine");
                GPMLogger.d("Unity engine return gpu info");
            } else {
                if (sMetaInfoSingleton.mGpuInfo.isValid()) {
                    GPMLogger.d("ue engine, check gpu valid true");
                    return sMetaInfoSingleton.mGpuInfo;
                }
                GpuInfo gpuCacheInfo = readGpuInfoByCache(context);
                if (clearCache) {
                    return gpuCacheInfo;
                }
                boolean checkValid = gpuCacheInfo.isValid();
                if (checkValid) {
                    GPMLogger.d("ue engine, gpu cached valid, return");
                    sMetaInfoSingleton.mGpuInfo = gpuCacheInfo;
                    return gpuCacheInfo;
                }
                GPMLogger.v("Gfx info read by apis");
                // glGetString returns null when no GL context is current on the calling thread;
                // each field then gets a second try through GLES30, and "NA" if that also fails.
                if (sMetaInfoSingleton.mIsOpenGLES) {
                    GPMLogger.d("UE OpenGLES");
                    String render = GLES20.glGetString(GLES20.GL_RENDERER);
                    String version = GLES20.glGetString(GLES20.GL_VERSION);
                    String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                    if (render == null) {
                        render = GLES30.glGetString(GLES20.GL_RENDERER);
                        if (render == null) {
                            render = "NA";
                        }
                    }
                    if (version == null) {
                        version = GLES30.glGetString(GLES20.GL_VERSION);
                        if (version == null) {
                            version = "NA";
                        }
                    }
                    if (vendor == null) {
                        vendor = GLES30.glGetString(GLES20.GL_VENDOR);
                        if (vendor == null) {
                            vendor = "NA";
                        }
                    }
                    // Mutates the existing GpuInfo, so an "NA" field left here keeps isValid false
                    // on the next call.
                    sMetaInfoSingleton.mGpuInfo.setGpuDevice(vendor, render, version);
                    GPMLogger.d("ue engine glse, write gpu info ");
                } else {
                    GPMLogger.d("UE Vulkan");
                    // The native helper supplies a whole new GpuInfo object.
                    sMetaInfoSingleton.mGpuInfo = GPMNativeHelper.getGpuInfoByVulkan();
                    GPMLogger.d("ue engine vulkan, write gpu info ");
                }
                // The result is cached even when some fields are "NA"; the next call then reads an
                // invalid cache and queries the APIs again.
                writeGpuInfoInCache(context, sMetaInfoSingleton.mGpuInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sMetaInfoSingleton.mGpuInfo;
    }

    /**
     * Falls back to "NA" for a null context or a missing key, so an empty cache always reads as
     * invalid.
     */
    private static synchronized GpuInfo readGpuInfoByCache(Context context) {
        String vendor = "NA";
        String render = "NA";
        String version = "NA";
        if (context == null) {
            return new GpuInfo(vendor, render, version);
        }
        SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (sp != null) {
            vendor = sp.getString("gpuvendor", "NA");
            render = sp.getString("gpurender", "NA");
            version = sp.getString("gpuversion", "NA");
        }
        return new GpuInfo(vendor, render, version);
    }

    private static synchronized void writeGpuInfoInCache(Context context, GpuInfo gpuInfo) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor edit = sp.edit();
            if (edit == null) {
                return;
            }
            edit.putString("gpuvendor", gpuInfo.getVendor());
            edit.putString("gpurender", gpuInfo.getRender());
            edit.putString("gpuversion", gpuInfo.getVersion());
            // commit writes synchronously, so the values are on disk before this method returns.
            edit.commit();
            GPMLogger.v("WriteGfxInfoInCache");
        } else {
            GPMLogger.e("WriteGpuInfoInCache error");
        }
    }
}
