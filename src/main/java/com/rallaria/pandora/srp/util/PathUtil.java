/*
 * Builds file paths for recordings and their images under the app's external files folder
 * GameJoyRecorder. Each numeric video type maps to a subfolder, with an optional TMP subfolder.
 * getVideoPathDir is the shared step: it creates missing folders as a side effect, and the video
 * and image path builders and the cleanup routine all go through it. File names come from a
 * second-resolution timestamp. Other helpers split paths, decode bitmaps from assets or files, and
 * empty folders.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil {
    private static final String AR_FILE_NAME = "ArRecord";
    private static final String COMMON_DATE = "yyyyMMddHHmmss";
    private static final String MOMENT_FILE_NAME = "ScreenRecord";
    private static final String MANUAL_FILE_NAME = "ManualScreenRecord";
    private static final String IMAGE_FILE_NAME = "ScreenRecordImg";
    private static final String IMAGE_FILE_NAME_OLD = "ScreenRcordImg";
    private static final String CUT_MERGE_FILE_NAME = "CutMerge";
    private final static String JUDGEMENT_FILE_NAME = "JudgementScreenRecord"; // 判罚

    private static final String SCREEN_RECORD_ROOT = "GameJoyRecorder";

    private static String TAG = "PSR PathUtil";
    public static final String SUFFIX_MP4 = ".mp4";
    public static final String SUFFIX_TMP_MP4 = "_tmp" + SUFFIX_MP4;
    public static final String SUFFIX_TMP = ".tmp";
    public static final String DEFAULT_TMP = "TMP";

    /**
     * filePath is appended to the external storage path as given, so it needs its own leading
     * separator; "/rec" gives "<external>/rec/". When external storage is not mounted or not
     * writable, the internal files folder is used and filePath is ignored. Both results end in
     * "/".
     */
    public static String getStorePath(Context context, String filePath) {
        String filesAbsolutePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().canWrite()) {
            File EM = new File(Environment.getExternalStorageDirectory().getPath() + filePath);
            if (!EM.exists()) {
                EM.mkdirs();
            }
            filesAbsolutePath = EM.getAbsolutePath();
            if (!filesAbsolutePath.endsWith("/")) {
                filesAbsolutePath += "/";
            }
            return filesAbsolutePath;
        } else {
            filesAbsolutePath = context.getFilesDir().getAbsolutePath();
            if (!filesAbsolutePath.endsWith("/")) {
                filesAbsolutePath += "/";
            }
            return filesAbsolutePath;
        }
    }

    public static String getQTVideoRootPath() {
        String RootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File RootFile = new File(RootPath + File.separator + "tencent");
        String tencentName = "Tencent";
        // Picks the lowercase folder name when that folder already exists, otherwise the
        // capitalised one; a failed mkdirs is only logged and the path is still returned.
        if (RootFile.exists()) {
            tencentName = "tencent";
        }
        String videoRootPath = RootPath + File.separator + tencentName + File.separator;
        final File VideoRootFile = new File(videoRootPath);
        if (!VideoRootFile.exists()) {
            if (!VideoRootFile.mkdirs()) {
                LogUtil.e(TAG, "create video root path failed :" + videoRootPath);
            }
        }
        return videoRootPath;
    }

    /**
     * 获取视频存储根目录
     */
    public static String getVideoRootPath() {
        Context context = SRCommon.getContext();
        File filesDir = context.getExternalFilesDir(SCREEN_RECORD_ROOT);
        return filesDir.getAbsolutePath() + File.separator;
    }

    /**
     * 获取视频存储目录
     *
     * @param tmp 是否在临时目录
     * @return 视频存储目录
     */
    public static String getVideoPathDir(int videoType, boolean tmp) {
        StringBuilder videoPath = new StringBuilder(PathUtil.getVideoRootPath());
        // Type 1 maps to ScreenRecord, 2 to ManualScreenRecord, 3 to JudgementScreenRecord, 4 to
        // ArRecord, 5 to CutMerge and 7 to ScreenRecordImg; any other value, 6 included, gives a
        // folder named "6". For example, type 1 with tmp true gives root/ScreenRecord/TMP/.
        switch (videoType) {
            case 1:
                videoPath.append(MOMENT_FILE_NAME);
                break;
            case 2:
                videoPath.append(MANUAL_FILE_NAME);
                break;
            case 3:
                videoPath.append(JUDGEMENT_FILE_NAME);
                break;
            case 4:
                videoPath.append(AR_FILE_NAME);
                break;
            case 5:
                videoPath.append(CUT_MERGE_FILE_NAME);
                break;
            case 7:
                videoPath.append(IMAGE_FILE_NAME);
                break;
            default:
                videoPath.append(6);
                break;
        }

        videoPath.append(File.separator);
        if (tmp) {
            videoPath.append(DEFAULT_TMP).append(File.separator);
        }

        final File createVideoPathFile = new File(videoPath.toString());
        if (!createVideoPathFile.exists()) {
            // A failed mkdirs is only logged; callers still receive the path.
            if (!createVideoPathFile.mkdirs()) {
                LogUtil.e(TAG, "create source video file path fail : " + videoPath);
            }
        }

        return videoPath.toString();
    }

    /**
     * Deletes the regular files throughout the tree but leaves every directory, dirFile included.
     * A non-directory or an unreadable listing returns without doing anything.
     */
    public static void deleteFile(File dirFile) {
        if (!dirFile.isDirectory()) {
            return;
        }

        File files[] = dirFile.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            } else if (dirFile.isDirectory()) {
                // Entries that aren't regular files are passed to the recursive call, which
                // returns at once unless they are directories.
                deleteFile(file);
            }
        }
    }

    /**
     * 创建视频文件路径
     *
     * @param videoType 视频类型
     * @param tmp       是否临时文件
     * @return 完整视频路径
     */
    public static String createVideoFilePath(int videoType, boolean tmp) {
        //生成视频文件名称后缀并返回
        SimpleDateFormat sDateFormat = new SimpleDateFormat(COMMON_DATE);
        // The timestamp has fourteen digits, from year down to second, so two calls for the same
        // type and tmp flag within one second give the same path.
        String timeStr = sDateFormat.format(new Date(System.currentTimeMillis()));

        String videoPath = getVideoPathDir(videoType, tmp);
        return videoPath + timeStr + SUFFIX_MP4;
    }

    public static String createVideoFilePathTmp(int videoType) {
        return createVideoFilePath(videoType, true);
    }

    public static String createVideoFilePath(int i, int videoType) {
        String videoPath = createVideoFilePath(videoType, false);
        int num = videoPath.lastIndexOf(".");
        // Inserts "_i" before the extension; "dir/stamp.mp4" with i 3 becomes "dir/stamp_3.mp4".
        String res = videoPath.substring(0, num) + "_" + i + SUFFIX_MP4;
        return res;
    }

    public static String createImgPathFromVideoFile(String videoPath, int w, int h) {
        if (videoPath == null)
            return null;

        String imgPath = null;
        String videoName = getFileName(videoPath);
        if (videoName != null) {
            // "dir/clip.mp4" at 320 by 180 gives the name "clip-320x180.png" in
            // "dir/ScreenRecordImg". A file name without a dot makes lastIndexOf return -1, and
            // substring then throws.
            String imgName = videoName.substring(0, videoName.lastIndexOf(".")) + "-" + w + "x" + h + ".png";
            String imgRoot = videoPath.substring(0, videoPath.lastIndexOf(File.separator)) + File.separator + IMAGE_FILE_NAME;
            try {
                File FImg = new File(imgRoot);
                FImg.mkdir();
            } catch (Exception e) {
                // The type-7 folder is used only when creating the File or calling mkdir throws;
                // mkdir returning false does not switch folders.
                imgRoot = getVideoPathDir(7, false);
            }
            final File FImg = new File(imgRoot);
            FImg.mkdir();
            imgPath = imgRoot + File.separator + imgName;
        }
        return imgPath;
    }

    /**
     * 生成图片路径
     */
    public static String createImgPath(int w, int h) {
        //生成图片文件名称
        SimpleDateFormat sDateFormat = new SimpleDateFormat(COMMON_DATE);
        long time = System.currentTimeMillis();
        // The millisecond remainder is appended without padding, so 7 ms adds "7" and 123 ms adds
        // "123".
        String timeStr = sDateFormat.format(new Date(time)) + time % 1000;

        String videoPath = getVideoPathDir(7, false);
        return videoPath + timeStr + "-" + w + "x" + h + ".png";
    }

    public static String getFileName(String path) {
        if (path != null) {
            File file = new File(path);
            // An existing file gives File.getName; otherwise the text after the last separator is
            // returned, and a missing name with no separator gives null.
            if (file.exists()) {
                return file.getName();
            } else if (path.contains(File.separator)) {
                return path.substring(path.lastIndexOf(File.separator) + 1);
            }
        }
        return null;
    }

    public static String getFileDir(String path) {
        if (path != null) {
            File file = new File(path);
            // Returns the parent only for a file that exists; a missing file and a null path both
            // give null.
            if (file.exists()) {
                return file.getParent();
            }
            return null;
        } else {
            return path;
        }
    }

    public final static Bitmap getImageFromAsset(Context context, String fileName) {
        Bitmap iconBitmap = null;
        InputStream istr = null;
        try {
            AssetManager am = context.getResources().getAssets();
            istr = am.open(fileName);
            // Any exception is swallowed and null is returned; decodeStream also gives null for
            // data it cannot decode. The finally block closes the stream.
            iconBitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception ignored) {
        } finally {
            try {
                if (istr != null) {
                    istr.close();
                }
            } catch (Exception ignored) {
            }
        }
        return iconBitmap;
    }

    public final static Bitmap getImageFromExtStorage(Context context, String fileAbsPath) {
        Bitmap iconBitmap = null;
        InputStream istr = null;
        File f = new File(fileAbsPath);
        try {
            // A missing file skips decoding and returns null.
            if (f.exists()) {
                istr = new FileInputStream(f);
                iconBitmap = BitmapFactory.decodeStream(istr);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (istr != null) {
                    istr.close();
                }
            } catch (Exception ignored) {
            }
        }
        return iconBitmap;
    }

    /**
     * 清理工作区
     */
    public static void cleanWorkFolders(int flag) {
        try {
            // Calling getVideoPathDir here also creates these folders before they are emptied; the
            // judgement (3) and AR (4) folders are not in the list.
            String[] cleanupFileDirs = new String[]{
                    getVideoPathDir(2, false),   // ManualScreenRecord
                    getVideoPathDir(1, false),   // ScreenRecord
                    getVideoPathDir(5, false),   // CutMerge
                    getVideoPathDir(7, false),   // ScreenRecordImg
            };

            for (String path : cleanupFileDirs) {
                FileUtil.delete(new File(path), true);
            }
        } catch (Exception e) {
            // Any failure, including one from folder creation, is only logged, so cleanup can stop
            // partway.
            LogUtil.e(TAG, "cleanWorkFolders failed: " + e.getMessage());
        }
    }

}
