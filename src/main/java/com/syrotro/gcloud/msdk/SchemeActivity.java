/*
 * Forwards an incoming deep link whose scheme starts with SCHEME to the app's own entry activity,
 * then finishes itself. onCreate checks the intent, its data Uri and the scheme, turns the Uri
 * query into a Bundle with CommonTools, and tags the Bundle with FROM_MSDK_SCHEME_ACTIVITY. It
 * then starts either the activity named in the MSDK_GAME_ACTIVITY_CLASS_NAME meta-data or the
 * package's launch intent. The Uri it accepts stays in the static SCHEME_URI until resetUri clears
 * it.
 */
package com.syrotro.gcloud.msdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.pelronix.core.tools.CommonTools;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

public class SchemeActivity extends Activity{
	public static final String SCHEME="tencentmsdk";
	public static final String FROM_MSDK_SCHEME_ACTIVITY = "fromShemeActivity";
	/**
	 * SCHEME_URI is static, so all instances share it. It is set only after a launch intent is
	 * found, so a rejected or unlaunchable link leaves the previous value in place.
	 */
	public static Uri SCHEME_URI = null;
	
	private static final String TAG = "SchemeActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MSDKLog.i("", "SchemeActivity is onStart");
		final Intent intent = getIntent();
		if (intent == null) {
			MSDKLog.e("", "form scheme intent is null");
			finish();
			return;
		}
		final Uri uri = intent.getData();
		if(uri==null){
			finish();
			return;
		}
		String scheme = uri.getScheme();
		MSDKLog.d("", "Uri from scheme is : "+scheme);
		// The check uses startsWith, not equals, so any scheme that begins with SCHEME is
		// accepted. A null or empty scheme is rejected.
		if(TextUtils.isEmpty(scheme) || !scheme.startsWith(SCHEME) ){
			MSDKLog.e("", "scheme fail for Uri : "+scheme+", SCHEME : "+SCHEME);
			finish();
			return ;
		}
		try {
			Bundle uriBundle = CommonTools.parseUriQuery2Bundle(uri);
			// The flag is stored as the string "true", not a boolean, so the receiving activity
			// must read it with getString.
			uriBundle.putString(FROM_MSDK_SCHEME_ACTIVITY, "true");
			MSDKLog.d("", "uri bundle : "+uriBundle.toString());
			Intent LaunchIntent = null;
			// The game may name its own entry activity in the manifest meta-data
			String startActivity = IT.Meta.readFromAppLN(this, "MSDK_GAME_ACTIVITY_CLASS_NAME", "");
			if(!TextUtils.isEmpty(startActivity )){
				MSDKLog.d("", "Use game's startActivity : "+startActivity);
				LaunchIntent= new Intent();
				LaunchIntent.setClassName(this, startActivity);
			}else{
				PackageManager pm = getPackageManager();
				String packageName = getPackageName();
				MSDKLog.d("", "Use packageName : "+packageName);
				LaunchIntent = pm.getLaunchIntentForPackage(packageName);
			}
			// getLaunchIntentForPackage returns null when the package has no launcher activity. In
			// that case nothing is started, but this activity still finishes.
			if(LaunchIntent !=null){
				LaunchIntent.putExtras(uriBundle);
				SCHEME_URI = uri;
				MSDKLog.d("", "SCHEME_URI is : "+uri.toString());
				startActivity(LaunchIntent);
			}
			finish();
		} catch (Exception e) {
			finish();
			MSDKLog.e("", "SchemeActivity get startActivity catch error: "+e.getMessage());
		}
	}
	
	public static void resetUri(){
		SCHEME_URI = null;
	}
	
}
