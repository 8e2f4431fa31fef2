package com.tencent.scanlib.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.qbar.QBar;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the scan library's picture decoder: decodes image files one at a time on a
 * background thread with zxing, and hands the codes found (none when the picture has no code or
 * cannot be read) to the callback on that thread.
 */
public class FileDecodeQueue {

    public interface FileDecodeCallBack {
        void afterDecode(long session, List<QBar.QBarResult> results);
    }

    private static final FileDecodeQueue INSTANCE = new FileDecodeQueue();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static FileDecodeQueue getInstance() {
        return INSTANCE;
    }

    public void addDecodeTask(Context context, final long session, final String filePath,
                              final FileDecodeCallBack callBack) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                List<QBar.QBarResult> results = new ArrayList<>();
                Bitmap bitmap = null;
                try (FileInputStream in = new FileInputStream(filePath)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // unreadable: no code
                }
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    String text = decode(new RGBLuminanceSource(width, height, pixels));
                    if (text != null) {
                        results.add(new QBar.QBarResult(text));
                    }
                }
                callBack.afterDecode(session, results);
            }
        });
    }

    /**
     * Tries the local-threshold binarizer first and then the global one, which also reads codes
     * drawn in light colours. Returns null when neither finds a code.
     */
    public static String decode(LuminanceSource source) {
        BinaryBitmap[] tries = {
                new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source)),
        };
        for (BinaryBitmap binaryBitmap : tries) {
            try {
                Result result = new QRCodeReader().decode(binaryBitmap);
                return result.getText();
            } catch (Exception e) {
                // not found with this binarizer
            }
        }
        return null;
    }
}
