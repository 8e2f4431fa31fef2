/*
 * Static helpers for the host activity: saving raw image bytes into the shared DCIM gallery,
 * reading the SDK level and free external storage, and checking for or launching another app by
 * package name. SaveImageToDCIM first creates a MediaStore entry, with one insert path for API 29
 * and above and another below it, then streams the bytes into that entry and deletes the entry
 * again if the write fails.
 */
package com.tencent.ngr;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class Utility 
{
	/**
	 * Returns true only when an entry was created and all bytes were written; the bytes are stored
	 * as given under the image/jpeg type, so they must already be JPEG data, and width and height
	 * are recorded only on API 29 and above.
	 */
	public static boolean SaveImageToDCIM( byte[] binaryData,  int nWidth, int nHeigh,
			                               String szDstFileName,String szSubDirectory,
			                               Activity activity) 
	{
	    ContentResolver contentResolver = activity.getContentResolver();
	    Uri insertUri = null;

	    if (Build.VERSION.SDK_INT >= 29) { 
	    	// Android 10+ 使用 MediaStore 分区存储
	        ContentValues contentValues = new ContentValues();
	        // RELATIVE_PATH is plain string joining, so szSubDirectory needs a leading separator,
	        // e.g. "/Game" gives "DCIM/Game".
	        contentValues.put( MediaStore.Images.Media.RELATIVE_PATH,
	        		           Environment.DIRECTORY_DCIM + szSubDirectory );
	        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, szDstFileName);
	        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	        contentValues.put(MediaStore.Images.Media.WIDTH, nWidth);
	        contentValues.put(MediaStore.Images.Media.HEIGHT, nHeigh);
	        insertUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
	    } else { 
	    	// 兼容 Android 9 及以下版本
	        File dcimDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );
	        File targetDir = new File( dcimDir , szSubDirectory );
	        // Below API 29 the file lives at a real path, so its folder must exist first; a
	        // failure to create it is logged as a permission problem.
	        if (!targetDir.exists() && !targetDir.mkdirs()) {
	        	Log.e("NGRUtility", "no permission");  
	            return false;
	        }
	        File imageFile = new File(targetDir, szDstFileName);
	        

	        ContentValues contentValues = new ContentValues();
	        // DATA ties the entry to the absolute file path built above.
	        contentValues.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
	        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
	        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	        try {
	            insertUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
	        } catch (Exception e) {
	            // 插入失败，可能是权限不足
	        	Log.e("NGRUtility", "no permission");  
	            return false;
	        }
	    }

	    // Insert can return null on either path; no entry exists then, so there is nothing to
	    // clean up.
	    if (insertUri == null) 
	    {
	        return false;
	    }

	    // 写入图片数据
	    OutputStream outputStream = null;
	    try {
	        outputStream = contentResolver.openOutputStream(insertUri);
	        if (outputStream == null) {
	            // Deleting the entry keeps a failed save from leaving an empty image in the
	            // gallery.
	            contentResolver.delete(insertUri, null, null);
	            return false;
	        }
	        outputStream.write(binaryData);
	        outputStream.close();
	    } catch (IOException e) {
	        if (outputStream != null) {
	            try {
	                outputStream.close();
	            } catch (IOException ignored) {
	            }
	        }
	        // The same cleanup applies when writing or closing throws.
	        contentResolver.delete(insertUri, null, null);
	        return false;
	    }

	    return true;
	}
	

	
	public static int GetAndroidSDKVersion()
	{
        return Build.VERSION.SDK_INT;	
	}
	
	/**
	 * Free space for the app on primary external storage in whole megabytes, rounded down, e.g.
	 * 1000 blocks of 4096 bytes are 4,096,000 bytes, then /1024 gives 4000 and /1024 gives 3.
	 */
	public static int GetSdCardStorageSizeMB()
	{
		File pathFile = Environment.getExternalStorageDirectory();
		StatFs statfs = new StatFs(pathFile.getPath()); 
		// 获取可供程序使用的扇区数
		long nAvailaBlock = statfs.getAvailableBlocks();
		// 获取每个扇区的大小
		long nBlocSize = statfs.getBlockSize();
		// 计算 SDCard 的可用空间大小
		long nSDFreeSize = nAvailaBlock * nBlocSize/1024/1024;
		return (int) nSDFreeSize;
	}
	
	
	/**
	 * 检查指定packageName的app是否已安装
	 * 
	 * @param activity activity
	 * @param PackageName 需要检查的APP的包名
	 */
	public static boolean IsAppInstalled(Activity activity , String PackageName) 
	{
		// A null or empty name gives false with no lookup.
		if (PackageName == null || PackageName.isEmpty())
		{
		    return false;
		}
	
		try 
		{
		    PackageManager packageManager = activity.getPackageManager();
		    // getPackageInfo throws when the package is absent, so the catch below is the normal
		    // not-installed path and also logs it as an error.
		    packageManager.getPackageInfo(PackageName, 0);
		    return true;
		} 
		catch (Exception e) 
		{
		    Log.e("NGRUtility", "Failed to check app installation: " + PackageName, e);
		    return false;
		}
	}
	
	/**
	 * 启动指定包名的app
	 * 
	 * @param activity activity
	 * @param PackageName 需要启动的APP的包名
	 */
	public static boolean OpenApp(Activity activity , String PackageName) 
	 {
	    try 
	    {
	        // Any exception while looking up the launch intent or starting it is logged and gives
	        // false.
	        Intent DstAppIntent = activity.getPackageManager().getLaunchIntentForPackage(PackageName);
	        activity.startActivity(DstAppIntent);
	    } 
	    catch (Exception e) 
	    {
	    	 Log.e("NGRUtility", "Failed to open app: " + PackageName, e);
	    	return false;
	    }
		return true;
	}

}
