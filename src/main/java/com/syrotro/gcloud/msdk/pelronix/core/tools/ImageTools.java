/*
 * Saves bitmaps to files, turns batches of Base64 image data into bitmaps or files, and scales
 * bitmaps down to a pixel budget. The three convertBase64ToImage overloads each run on a new
 * thread. Each walks the caller's URI list and hands the next entry of the decoded batch to every
 * URI that Patterns.WEB_URL matches. URIs that do not match are treated as local file paths.
 * Results go back through the matching callback interface, called on that worker thread.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageTools {
    public static void saveBitmap(Bitmap bmp, String path) throws Exception {
        File file = new File(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Picks the format from the path ending alone, case-sensitively: "a.jpg" and "a.jpeg"
            // give JPEG, "a.webp" gives WEBP, and anything else, "a.JPG" included, gives PNG.
            // Quality 100 is passed every time; PNG is lossless and ignores it.
            if (path.endsWith("jpg") || path.endsWith("jpeg")) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } else if (path.endsWith("webp")) {
                bmp.compress(Bitmap.CompressFormat.WEBP, 100, out);
            } else {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            out.flush();
        } catch (Exception e) {
            // Removes the partly written file before rethrowing, so a failed save leaves nothing
            // at the path. A null bmp fails here too, because compress throws.
            File _file = new File(path);
            if (_file.exists()) {
                _file.delete();
            }
            throw e;
        } finally {
            // Closing happens even after a failure. A failed close is only logged, so it never
            // replaces the exception being rethrown.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                MSDKLog.e("", "saveBitmap with error: " + e.getMessage());
            }
        }
    }

    /**
     * 保存bitmap
     * @param bytes base64数据
     * @param paths 保存的路径列表
     */
    private static void saveBitmap(ArrayList<String> bytes, ArrayList<String> paths) throws Exception {

        // bytes and paths are paired by index, and paths needs at least as many entries as bytes.
        // A string that does not decode to an image gives a null bitmap, and the save below then
        // throws.
        for (int i = 0; i < bytes.size(); i++) {
            byte[] decodedString = Base64.decode(bytes.get(i), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            String path = paths.get(i);
            try {
                saveBitmap(bitmap, path);
            } catch (Exception e) {
                // On any failure every path in the list is deleted, including files saved by
                // earlier iterations, so the batch is left on disk either whole or not at all.
                for (String _path : paths) {
                    File file = new File(_path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                throw e;
            }
        }
    }

    /**
     * Base64的 ByteArray 转 bitmap
     *
     * @param base64Arr        base64数据
     * @param paths            生成bitmap的路径
     * @param allUris          所有请求的uris，包括bitmap和url
     * @param getImagePathCallback 传回转换后的路径（本地路径+URL）和bitmap。
     */
    public static void convertBase64ToImage(final ArrayList<String> base64Arr,
                                            final ArrayList<String> paths,
                                            final ArrayList<String> allUris,
                                            final IGetImagePathAndBitmapCallback getImagePathCallback) {
        // The work runs off the caller's thread, and the callback is invoked on this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 保存bitmap至本地路径
                try {
                    saveBitmap(base64Arr, paths);
                } catch (Exception e) {
                    // After onError the run does not stop; it goes on to the mapping loop below.
                    if (getImagePathCallback != null) {
                        getImagePathCallback.onError(e.getMessage());
                    }
                }

                // i counts the web URLs seen so far, so the k-th URL takes paths.get(k). With
                // allUris [urlA, /x.png, urlB] and paths [p0, p1], this gives urlA→p0,
                // /x.png→/x.png and urlB→p1.
                int i = 0;
                HashMap<String, String> allPaths = new HashMap<>();
                HashMap<String, Bitmap> allBitmaps = new HashMap<>();
                // 替换url，返回图片path
                for (int j = 0; j < allUris.size(); j++) {
                    String path = allUris.get(j);
                    if (Patterns.WEB_URL.matcher(path).matches()) {
                        path = paths.get(i++);
                    }
                    allPaths.put(allUris.get(j), path);
                    // Each bitmap is reloaded from disk, whether it was just saved or was a local
                    // path all along. An unreadable file is stored as a null value under its
                    // original URI key.
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    allBitmaps.put(allUris.get(j), bitmap);
                }

                if (getImagePathCallback != null) {
                    getImagePathCallback.onSuccess(allPaths, allBitmaps);
                }

            }
        }).start();
    }

    /**
     * Base64的 ByteArray 转 bitmap
     *
     * @param base64Arr        base64数据
     * @param paths            生成bitmap的路径
     * @param allUris          所有请求的uris，包括bitmap和url
     * @param getImagePathCallback 传回转换后的路径（本地路径+URL）。
     */
    public static void convertBase64ToImage(final ArrayList<String> base64Arr,
                                            final ArrayList<String> paths,
                                            final ArrayList<String> allUris,
                                            final IGetImagePathCallback getImagePathCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 保存bitmap至本地路径
                try {
                    saveBitmap(base64Arr, paths);
                } catch (Exception e) {
                    if (getImagePathCallback != null) {
                        getImagePathCallback.onError(e.getMessage());
                    }
                }

                int i = 0;
                // 替换url，返回图片path
                for (int j = 0; j < allUris.size(); j++) {
                    if (Patterns.WEB_URL.matcher(allUris.get(j)).matches()) {
                        // The caller's allUris list is changed in place, and that same list is
                        // what onSuccess receives.
                        allUris.set(j, paths.get(i++));
                    }
                }

                if (getImagePathCallback != null) {
                    getImagePathCallback.onSuccess(allUris);
                }

            }
        }).start();
    }

    /**
     * Base64的 ByteArray 转 bitmap
     *
     * @param base64Arr        base64数据
     * @param paths            生成bitmap的路径
     * @param allUris          所有请求的uris，包括bitmap和url
     * @param getBitmapCallback 传回bitmap。
     */
    public static void convertBase64ToImage(final ArrayList<String> base64Arr,
                                            final ArrayList<String> paths,
                                            final ArrayList<String> allUris,
                                            final IGetBitmapCallback getBitmapCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This overload writes no files. It decodes the whole Base64 batch into memory,
                // indexed like base64Arr.
                Bitmap[] b = new Bitmap[base64Arr.size()];
                HashMap<String, Bitmap> allBitmaps = new HashMap<>();
                for (int i = 0; i < base64Arr.size(); i++) {
                    byte[] decodedString = Base64.decode(base64Arr.get(i), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    b[i] = bitmap;
                }

                int j = 0;
                for (int i = 0; i < allUris.size(); i++) {
                    String path = allUris.get(i);
                    // Web URLs take decoded bitmaps in order through j, and local paths are
                    // decoded from disk. Keys are the original URI strings, so a repeated URI
                    // keeps only its last bitmap.
                    if (Patterns.WEB_URL.matcher(path).matches()){
                        allBitmaps.put(path, b[j++]);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        allBitmaps.put(path, bitmap);
                    }
                }
                if (getBitmapCallback != null) {
                    getBitmapCallback.onSuccess(allBitmaps);
                }
            }
        }).start();
    }

    /**
     * size is a pixel-area budget, and its square root caps each side. With size 1,000,000 the cap
     * is 1000, so a 2000x500 bitmap gets scale min(0.5, 2.0) = 0.5 and becomes 1000x250. When
     * neither side exceeds the cap, the same instance is returned unscaled.
     */
    public static Bitmap imageCompress(Bitmap bgimage, int size) {
        double targetSize = Math.sqrt(size);
        if (bgimage.getWidth() > targetSize || bgimage.getHeight() > targetSize) {
            Matrix matrix = new Matrix();
            double scaleW = targetSize / bgimage.getWidth();
            double scaleH = targetSize / bgimage.getHeight();
            double scale = Math.min(scaleW, scaleH);
            matrix.postScale((float) scale, (float) scale);
            // The copy is scaled with bilinear filtering, which the final true argument turns on.
            return Bitmap.createBitmap(bgimage, 0, 0, bgimage.getWidth(), bgimage.getHeight(),
                    matrix, true);
        } else {
            return bgimage;
        }
    }

    /**
     * Used by the overload that returns both local paths and reloaded bitmaps, keyed by the
     * requested URI.
     */
    public interface IGetImagePathAndBitmapCallback {
        /**
         * get all paths
         * 1) url+url: => key: url, value: url
         * 2) bitmap+url: => key: bitmap path, value: bitmap path
         * 3) bitmap+url: => key: url, value: bitmap path
         * @param allPathS local paths and urls
         * @param allBitmaps bitmaps
         */
        void onSuccess(HashMap<String, String> allPathS, HashMap<String, Bitmap> allBitmaps);
        /**
         * Receives the message of the exception thrown while saving the decoded batch.
         */
        void onError(String message);
    }

    public interface IGetImagePathCallback {
        /*get all paths
        1) url+url: => url
        2) bitmap+url: => bitmap path
        */
        void onSuccess(ArrayList<String> allPathS);
        void onError(String message);
    }

    public interface IGetBitmapCallback {
        // get all bitmaps
        void onSuccess(HashMap<String, Bitmap> allBitmaps);
        /**
         * onError is never called by the overload that takes this callback.
         */
        void onError(String message);
    }
}
