/*
 * Downloads a JSON cloud-control config over HTTP and saves it to the app's private files, and
 * also stores config bytes that are handed in. The base URL comes from the manifest meta-data key
 * "PERFSIGHT.CC_URL", or from a default decoded by Tools when that key is absent; doGet appends
 * the app id to it. asynFetch starts run() on its own thread. run() calls doGet up to five times
 * and stops once doGet sets isFetchDone after a finished download. storeStandaloneCC is static and
 * separate: it writes given bytes to "apm_standalone_cc_http", the file HTTPCC reads.
 */
package com.tencent.gcloud.gpm.standalonecc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Tools;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CCFetcher implements Runnable {

	/**
	 * Milliseconds, used for both the connect and the read timeout, so one attempt can wait up to
	 * about 10 s for each.
	 */
	private final static int MAX_TIME_OUT = 10000;
	
	private final Context mCtx;
	private final String mAppId;
	/**
	 * Written only by doGet, after the download has been copied and renamed into place; run()
	 * reads it to end its retry loop.
	 */
	private boolean isFetchDone;
	public CCFetcher(Context ctx, String iden)
	{
		mCtx = ctx;
		mAppId = iden;
		isFetchDone = false;
	}
	
	/**
	 * Builds the URL as prefix, an optional "pre_pub_", the app id, then "_new_json"; for prefix P
	 * and id 42 that is "P42_new_json". Returns true only after the whole body is saved and
	 * renamed; an error status, a null stream or any exception gives false and leaves the cached
	 * file as it was.
	 */
	private boolean doGet(String urlPrefix)
	{
		HttpURLConnection http = null;
		InputStream is = null;
		BufferedOutputStream bos = null;
		
		StringBuilder strbuffer = new StringBuilder();
		
		strbuffer.append(urlPrefix);
		
		// A debug marker file switches the request to the pre-publish name.
		if (FileUtil.CheckDebugFile("__apm_cc_pre"))
		{
			GPMLogger.e("Use cdn pre_pub_");
			strbuffer.append("pre_pub_");
		}
		strbuffer.append(mAppId);
		strbuffer.append("_new_json");
		
		GPMLogger.i("Begin to fetch standalone cc: " + strbuffer.toString());
		long starttime = System.currentTimeMillis();
		
		try
		{
			URL url = new URL(strbuffer.toString());
			http = (HttpURLConnection)url.openConnection();
			if (http == null)
				return false;
			
			http.setConnectTimeout(MAX_TIME_OUT);
			http.setReadTimeout(MAX_TIME_OUT);
			http.connect();
			
			int respcode = http.getResponseCode();
			// 503, -1 (no valid HTTP reply) and every code of 400 or above count as failure, so no
			// file is touched.
			if (respcode == HttpURLConnection.HTTP_UNAVAILABLE || 
					respcode == -1 || 
					respcode >= 400) 
			{
				http.disconnect();
				GPMLogger.w("url resp code : " + http.getResponseCode());
				GPMLogger.d("use cached standalone cc");
				return false;
			}
			else
			{
				is = http.getInputStream();
				if (is == null)
				{
					GPMLogger.d("use cached standalone cc, input stream is null");
					return false;
				}
				
				// The download goes to a side file, which replaces the cached config only once whole.
				FileOutputStream fos = mCtx.openFileOutput("apm_standalone_cc_tmp", 0);
				if (fos != null)
					bos = new BufferedOutputStream(fos);
				else
					return false;
				
				// Copies the body in 1 KB chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[1024];
				int readsize = 0;
				while ((readsize = is.read(buffer)) != -1)
				{
					bos.write(buffer, 0, readsize);
				}
				// Flushing first makes sure the buffered bytes are in the temp file before it is
				// renamed; the old file is deleted so the rename can take its name.
				bos.flush();
				mCtx.deleteFile("apm_standalone_cc");
				mCtx.getFileStreamPath("apm_standalone_cc_tmp").renameTo(mCtx.getFileStreamPath("apm_standalone_cc"));
				
				long endtime = System.currentTimeMillis();
				GPMLogger.i("standalone cc file fetch time is : " + (endtime - starttime));
				isFetchDone = true;
				return true;
			}
			
		}
		catch (Exception e)
		{
			GPMLogger.e("Fetch cc file error: " + e.getMessage());
		}
		finally
		{
			// Runs on every path, success included, closing the stream, the connection and the
			// file writer; errors while closing are ignored.
			if (is != null) 
			{
                try 
                {
                        is.close();
                } 
                catch (IOException e) 
                {
                }
			}
			if (http != null) {
				http.disconnect();
			}
			if (bos != null) 
			{
                try 
                {
                        bos.close();
                } 
                catch (IOException e) 
                {
                }
            }
		}
		
		return false;
	}
	
	/**
	 * Returns "NA" when there is no package manager, no meta-data, no such key or no such package.
	 * Otherwise it returns the value with a trailing '/' added if needed.
	 */
	public static String getManifestTargetURL(Context context)
	{
		String rt = "NA";
		
		PackageManager packageMgr = context.getPackageManager();
        if (packageMgr == null) return "NA";
        try 
        {
            ApplicationInfo appInfo = packageMgr.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            
            if (appInfo.metaData != null)
            	rt = appInfo.metaData.getString("PERFSIGHT.CC_URL", "NA");
                                   
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	GPMLogger.d("getManifestTargetURL" + e.getMessage());
        }
        // The slash lets doGet append the file name directly: ".../cc" becomes ".../cc/".
        if (rt != null && !"NA".equals(rt))
        {
        	if (rt.charAt(rt.length() - 1) != '/')
        		rt = rt + '/';
        }
        
		return rt;
	}
			
	@Override
	public void run() {
		int iRetry = 0;
		
		String url = getManifestTargetURL(mCtx);
		// "NA" is the marker for "no manifest URL", which selects the built-in default instead.
		if (url.equals("NA"))
		{
			url = Tools.decodeToString("");
		}
		
		// At most 5 attempts, 100 ms apart; with every attempt failing, the thread ends after
		// about 0.5 s of sleeps plus the network time.
		while (iRetry < 5 && isFetchDone == false)
		{
			
			iRetry++;
			if (doGet(url) == true)
				break;
			
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * The network work runs on a new named thread so the caller is not blocked; nothing waits for
	 * it or reports its result.
	 */
	public void asynFetch()
	{
		Thread temp = new Thread(this);
		temp.setName("APM-STANDALONE-CC");
		temp.start();
	}
	
	/**
	 * Removes any earlier copy, then writes the raw bytes. IO errors are logged and not passed to
	 * the caller.
	 */
	public static void storeStandaloneCC(Context context, byte[] data)
	{
		context.deleteFile("apm_standalone_cc_http");
		FileOutputStream fos = null;
		try
		{
			fos = context.openFileOutput("apm_standalone_cc_http", 0);
			if (fos != null)
				fos.write(data);
		}
		catch (IOException e)
		{
			GPMLogger.e("storeStandaloneCC error: " + e.getMessage());
		}
		finally 
		{
			if(fos != null)
			{
				try 
				{
					fos.close();
				} catch (IOException e) 
				{
					
				}
			}
        }
	}

}
