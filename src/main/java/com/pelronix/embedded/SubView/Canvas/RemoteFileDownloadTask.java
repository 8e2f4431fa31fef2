/*
 * Downloads one remote font file on a background thread into the font folder of the app cache,
 * then on the main thread loads it as a Typeface and registers it under a family name.
 * doInBackground takes the URL as its first argument and names the file after the URL's last path
 * segment. It streams the file to disk in 1 KB chunks while publishing percent progress.
 * onPostExecute counts the download as a success only if that file exists and loads, and reports
 * the outcome to the listener when one was given.
 */
package com.pelronix.embedded.SubView.Canvas;

import android.graphics.Typeface;
import android.os.AsyncTask;

import com.pelronix.embedded.PxEmbedMgr;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.SubView.IPxRegisterFontListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class RemoteFileDownloadTask extends AsyncTask<String, String, String> {
    //file url
    private String mUrl = "";
    private String mFontName = "";
    private String mFontFamily = "";
    private IPxRegisterFontListener mPxRegisterFontListener = null;

    // 获取字体缓存位置
    public static String GetFontCacheDir() {
        // Ends with a separator, so a file name can be appended directly.
        return PxEmbedMgr.GetCachePath() + File.separator + "font" + File.separator;
    }

    /// 远程文件回调
    public RemoteFileDownloadTask(String inFontFamily, IPxRegisterFontListener pxRegisterFontListener) {
        mFontFamily = inFontFamily;
        mPxRegisterFontListener = pxRegisterFontListener;
    }

    @Override
    //download file
    protected String doInBackground(String... strings) {
        //create URL
        InputStream input = null;
        OutputStream output = null;
        try {
            mUrl = strings[0];
            // String.split drops trailing empty strings, so for a URL ending in a slash the last
            // token is the segment before it.
            String[] tokens = mUrl.split("/");

            URL url = new URL(mUrl);
            URLConnection connection = url.openConnection();
            connection.connect();
            //get file length
            int fileLength = connection.getContentLength();

            //input stream to read file - with 8k buffer
            input = new BufferedInputStream(url.openStream(), 8192);
            // mFontName is set only once execution reaches this point, and onPostExecute builds
            // its path from it.
            mFontName = tokens[tokens.length - 1];
            String strFontCacheDir = GetFontCacheDir();
            File fileFontCacheDir = new File(strFontCacheDir);
            // mkdir creates only the last folder, so the cache path above it must already exist.
            if (!fileFontCacheDir.exists()) {
                fileFontCacheDir.mkdir(); // 创建文件夹
            }

            //Output stream to write file
            output = new FileOutputStream(strFontCacheDir + mFontName);

            byte[] data = new byte[1024];
            long total = 0;
            int count = 0;
            //-1 is end of file so keep reading
            while ((count = input.read(data)) != -1) {
                // total is a long, so total*100 is computed in long arithmetic; 4096 bytes read
                // out of 8192 publishes 50.
                total += count;

                //publishing the progress
                publishProgress("Progress: " + (int) (total * 100 / fileLength));

                //writing data to file
                output.write(data, 0, count);
            }

            //closing streams
            output.flush();
            output.close();
            input.close();

        } catch (Exception e) {
            PxLog.Error(String.format("RemoteFileDownloadTask err: %s", e.getMessage()));
            // Deleting the partial file makes onPostExecute find no file and report failure
            // instead of loading a truncated font.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
                new File(GetFontCacheDir() + mFontName).delete();
            }
        } finally {
            // Closing again after the explicit closes above does no harm, and any error it raises
            // is ignored.
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
        }
        // The result is always null; the outcome travels through the file on disk and mFontName.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // register the downloaded font
        try {

            // Runs on the main thread after doInBackground has returned, so the family is
            // registered on that thread.
            File fileFont = new File(GetFontCacheDir() + mFontName);
            if (fileFont.exists()) {
                Typeface typeface = Typeface.createFromFile(GetFontCacheDir() + mFontName);
                // The family is registered before the listener fires, so a listener that looks it
                // up will find it.
                PxCanvasMgr.AddLoadedFontTypeface(mFontFamily, typeface);
                if (mPxRegisterFontListener != null) {
                    mPxRegisterFontListener.OnRegisterCall(true);
                }
            } else {
                if (mPxRegisterFontListener != null) {
                    mPxRegisterFontListener.OnRegisterCall(false);
                }
            }

        }catch (Exception e)
        {
            // Any error while reading the file, for example a font that cannot be parsed, is
            // reported to the listener as false.
            PxLog.Error(String.format("createFromFile err: %s", e.getMessage()));
            if (mPxRegisterFontListener != null) {
                mPxRegisterFontListener.OnRegisterCall(false);
            }
        }

    }
}
