package com.syrotro.gcloud.msdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A game activity for tests whose assets are the files a test gives (so that a test can have its
 * own MSDKConfig.ini), and whose APK path a test may set.
 */
public class TestGameActivity extends Activity {
    static AssetManager assets;
    public static String codePath;

    /**
     * files: asset name, content, name, content, ...
     */
    public static ActivityController<TestGameActivity> build(Intent intent, String... files) throws Exception {
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + files[i]));
                zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        codePath = null;
        return Robolectric.buildActivity(TestGameActivity.class, intent);
    }

    @Override
    public AssetManager getAssets() {
        return assets;
    }

    @Override
    public String getPackageCodePath() {
        return codePath != null ? codePath : super.getPackageCodePath();
    }
}
