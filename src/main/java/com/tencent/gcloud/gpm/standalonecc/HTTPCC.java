/*
 * Loads a cloud-control JSON file and passes its strategy values to native code.
 * initNativeCCStrategyByStandalone prefers a local test file found by getLocalTestFile and
 * otherwise opens "apm_standalone_cc_http" through getCCFile. parseCCJson reads the "strategyMap"
 * object into mRemoteCCMap. The caller then posts each entry to GPMNativeHelper. Values are posted
 * only when a file was found and parsed without error.
 */
package com.tencent.gcloud.gpm.standalonecc;

import android.content.Context;
import android.os.Environment;
import android.util.JsonReader;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.reporter.RequestImp;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

public class HTTPCC {

	/**
	 * Field name mapped to its integer value. Filled by parseCCJson and read afterwards; nothing
	 * here clears it, so a second call keeps the earlier entries.
	 */
	private HashMap<String,Integer> mRemoteCCMap = null;
	
	public HTTPCC()
	{
		mRemoteCCMap = new HashMap<String, Integer>();
	}
	/**
	 * Returns null rather than throwing when the file does not exist.
	 */
	private FileInputStream getCCFile(Context context) throws FileNotFoundException
	{
		File ccConfigFile = context.getFileStreamPath("apm_standalone_cc_http");
		if (ccConfigFile != null && ccConfigFile.exists()) {
			return context.openFileInput("apm_standalone_cc_http");
		}
		else
			return null;
	}
	
	/**
	 * Only the top-level "strategyMap" object is read and other top-level keys are skipped; within
	 * it, only names accepted by RequestImp.IsCloudControlField are kept, and a repeated name
	 * keeps its last value. On malformed JSON it returns false, but entries read before the error
	 * stay in the map.
	 */
	private boolean parseCCJson(InputStream in)
	{
		JsonReader reader = null;
		try 
		{
			reader = new JsonReader(new InputStreamReader(in, "utf-8"));
			reader.setLenient(true);
		} 
		catch (UnsupportedEncodingException e1) 
		{
			GPMLogger.e("utf-8 reader failed " + e1.getMessage());
			return false;
		}
		try 
		{
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("strategyMap"))
				{
					reader.beginObject();
					while (reader.hasNext())
					{
						String strategyName = reader.nextName();
						// nextString also accepts a JSON number and returns its text, so both 3
						// and "3" read as "3".
						String strategyValue = reader.nextString();
						if (RequestImp.IsCloudControlField(strategyName))
						{
							GPMLogger.d("get last http cc: " + strategyName + " " + strategyValue);
							
							// A value that is not an integer is stored as 0, e.g. "1.5" or "on"
							// becomes 0.
							int value = 0;
							try {
								value = Integer.parseInt(strategyValue);
							} catch (Exception e) {
								GPMLogger.w("parseCCJson " + e.getMessage());
							}
							mRemoteCCMap.put(strategyName, value);
						}
					}
					
					reader.endObject();
					
				}
				else
				{
					reader.skipValue();
				}
			}
			reader.endObject();
		} 
		catch (IOException e) 
		{
			GPMLogger.e("standalone http cc, Exception occured: " + e.getMessage());
			return false;
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (IOException e) 
			{
				
			}
			
		}
		
		GPMLogger.v("standalone http cc parse finished");
		return true;
	}
	
	/**
	 * Debug override: /data/local/tmp is checked before the external storage root, and the first
	 * existing file wins; otherwise it returns null.
	 */
	private File getLocalTestFile()
	{
		File localfile = new File("/data/local/tmp/__apm_cc_local");
		if (localfile.exists() == true)
		{
			GPMLogger.w("HTTP CC Test File Get 1");
			return localfile;
		}
		try
		{
			File sd = Environment.getExternalStorageDirectory();
			if (sd == null)
				return null;
			localfile = new File(sd, "__apm_cc_local");
			if (localfile.exists() == true)
			{
				GPMLogger.w("HTTP CC Test File Get 2");
				return localfile;
			}
		}
		catch(Exception e)
		{
			GPMLogger.e("getLocalTestFile error: " + e.getMessage());
		}
		return null;
	}
	public void initNativeCCStrategyByStandalone(Context context)
	{
		// With no context it returns at once; the same happens, with nothing posted, when no file
		// is found, parsing fails or an exception occurs.
		if (context == null)
			return;

		FileInputStream cc_stream = null;
		try {
			
			File testfile = getLocalTestFile();
			if (testfile != null)
			{
				cc_stream = new FileInputStream(testfile);
				GPMLogger.e("LOCAL TEST HTTP CC!!");
			}
			else
			{
				cc_stream = getCCFile(context);
			}
			if (cc_stream != null)
			{
				if (parseCCJson(cc_stream) == false)
				{
					GPMLogger.e("failed to parse standalone http cc json");
					return;
				}
			}
			else
			{
				GPMLogger.w("standalone http cc stream is null");
				return;
			}
		}catch(Exception e)
		{
			GPMLogger.e("standalone http cc, Exception occured: " + e.getMessage());
			return;
		}
		finally
		{
			if (cc_stream != null)
			{
				try
				{
					cc_stream.close();
				}
				catch(Exception e)
				{
			
				}
			}
		}
		
		// Sends every parsed field and its value to the native side one at a time.
		Set<String> strategySet = mRemoteCCMap.keySet();
		for(String item : strategySet)
		{
			int itemValue = mRemoteCCMap.get(item);
			GPMNativeHelper.postRemoteValue(item, itemValue);
			GPMLogger.d("standalone http cc " + item + " " + itemValue);
		}
		
		
	}

}
