/*
 * Runs a WeChat QR-code login through the WeChat OpenSDK "diffdev" OAuth flow and turns its
 * callbacks into JSON results for a WeChatNativeQRCodeListener. A caller gets the shared instance,
 * then calls showQRCode, which starts auth with this object as the OAuthListener. The SDK then
 * calls back in order: QR image ready, code scanned, auth finished. Each callback starts
 * WeChatQRCodeActivity with an action extra so it can show the image, show the scanned state, or
 * close. The sequence id is static, so every instance and callback shares it.
 */
package com.syrotro.gcloud.msdk.pelronix.wechat.qrcode;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.ConfigManager;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.wechat.WeChatConst;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatNativeQRLogin implements OAuthListener{
	private IDiffDevOAuth wxOAuth;
	private volatile static WeChatNativeQRLogin instance = null;
	private WeChatNativeQRCodeListener listener;
	private static String mSeqId="";
	final static private String TAG = "QRLogin";
	
	private WeChatNativeQRLogin(){
		wxOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
	}

	/**
	 * Lazy singleton using double-checked locking; the volatile field keeps other threads from
	 * seeing a half-built instance. The shared sequence id is replaced only by a non-empty seqId,
	 * so getInstance(null) keeps the previous one.
	 */
	public static WeChatNativeQRLogin getInstance(String seqId)
	{
		if (instance == null) {
			synchronized (WeChatNativeQRLogin.class) {
				if (instance == null) {
					instance = new WeChatNativeQRLogin();
				}
			}
		}
		if(null!=seqId&&!seqId.isEmpty()){
			mSeqId =seqId;
		}
		return instance;
	}
	
	public void showQRCode(Context context, String nonceStr, String timeStamp, String signature, String extraScope, WeChatNativeQRCodeListener listener)
	{
		//Free resource & set null
		MSDKLog.d(mSeqId, "showQRCode invoked");
		// Stops any earlier auth session and drops its listeners before starting a new one, so
		// stale callbacks cannot reach the new listener.
		wxOAuth.stopAuth();
		wxOAuth.removeAllListeners();
		this.listener = listener;
		String scopes;
		// The four base scopes are always requested and extraScope is appended after a comma, e.g.
		// "x" gives "snsapi_login,snsapi_userinfo,snsapi_friend,snsapi_message,x".
		if (extraScope != null && !extraScope.isEmpty()) {
			scopes = "snsapi_login,snsapi_userinfo,snsapi_friend,snsapi_message," + extraScope;
		} else {
			scopes = "snsapi_login,snsapi_userinfo,snsapi_friend,snsapi_message";
		}
		Log.d(TAG, "qrlogin scope : " + scopes);

		ConfigManager config = ConfigManager.getInstance(context);
		String appId = config.readProperties(WeChatConst.MSDK_WECHAT_CONFIG_SECTION, WeChatConst.MSDK_WECHAT_APP_ID);
		boolean ret = wxOAuth.auth(appId, scopes, nonceStr, timeStamp, signature, this);

		// A false return from auth means the SDK refused to start, so no callbacks will arrive and
		// failure code 3 is reported at once.
		if(!ret)
		{
			notifyLoginFail(3,"weixin qr code login, sdk auth fail");
		}
	}

	public void cancel(boolean notify)
	{
		// 取消时释放资源
		Log.d(TAG, "cancel scan code login");
		wxOAuth.stopAuth();
		wxOAuth.removeAllListeners();
		wxOAuth.detach();
		// The listener is cleared only after this notification, so the cancel result still reaches
		// it. Later failure reports are then dropped.
		if (notify) {
			notifyLoginFail(2, "weixin qc code login, user cancel");
		}

		listener = null;
	}
	
	/**
	 * Builds {"code", "thirdCode": -1, "msg", "seqId"} and sends it only if a listener is set.
	 * Callers here use code 2 for user cancel and 3 for other failures.
	 */
	private void notifyLoginFail(int errorType,String msg){
		MSDKLog.e(mSeqId, "code : "+errorType+", msg : "+msg);
		if (listener != null) {
			JSONObject jsonBack = new JSONObject();
			try {
				jsonBack.put("code", errorType);
				jsonBack.put("thirdCode", -1);
				jsonBack.put("msg", msg);
				jsonBack.put("seqId", mSeqId);
			} catch (JSONException e) {
				MSDKLog.e(mSeqId, "notifyLoginFail with error: "+e.getMessage());
			}
			
			listener.notifyLoginFail(jsonBack.toString());
		}
	}
	
	final static private String QRCODE_KEY = "qrcode_img";
	
	@Override
	public void onAuthGotQrcode(String qrcodeImgPath, byte[] imgBuf) {
		Bitmap bmp = null;
		Log.d(TAG, "[ "+mSeqId+"] qrcodeImgPath : " + qrcodeImgPath);
		// The SDK supplies either a file path or raw image bytes. Bytes are decoded and saved as
		// PNG in the app-private "msdk" directory, because the activity only receives a path.
		if(qrcodeImgPath!=null){
			bmp = BitmapFactory.decodeFile(qrcodeImgPath);
		}else if(imgBuf!=null){
			bmp = BitmapFactory.decodeByteArray(imgBuf,0,imgBuf.length);
			if(bmp!=null){
				ContextWrapper cw = new ContextWrapper(MSDKPlatform.getActivity());
				File directory = cw.getDir("msdk", Context.MODE_PRIVATE);
				File path =new File(directory,"qrcodeImg.png");
				FileOutputStream fos = null;
				try{
					fos = new FileOutputStream(path);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					qrcodeImgPath = path.getAbsolutePath();
				}catch(Exception e){
					Log.e(TAG, "onAuthGotQrcode fail, message : "+e.getMessage());
				}finally{
					try {
						if(fos!=null){
							fos.close();
						}
					} catch (Exception e) {
						Log.e(TAG, "io exception, message : "+e.getMessage());
					}
				}
			}
		}else{
			Log.e(TAG, "[ "+mSeqId+" ] qrcodeImgPath and imgBuf are both null");
		}
		
		// The bitmap was only needed for decoding or re-encoding, so its memory is released here.
		if (bmp != null)
		{
			bmp.recycle();
		}
		
		// The path stays null if both inputs were null, the bytes did not decode, or the PNG write
		// threw.
		if (qrcodeImgPath == null) {
			notifyLoginFail(3, "weixin qr code login, get qr code image error!");
		} else {
			updateQrCodeImgActivity(WeChatQRCodeActivity.ACTION_ON_QRCODE_READY, qrcodeImgPath);
		}
	}

	@Override
	public void onQrcodeScanned() {
		Log.d(TAG, "[ "+mSeqId+" ] onQrcodeScanned");
		updateQrCodeImgActivity(WeChatQRCodeActivity.ACTION_ON_QRCODE_SCANNED, null);
	}

	@Override
	public void onAuthFinish(OAuthErrCode errCode, String code) {
		Log.d(TAG, "[ "+mSeqId+" ] onAuthFinish, errCode : " + errCode);
		
		// Sent before the result so the QR window closes whatever the outcome.
		updateQrCodeImgActivity(WeChatQRCodeActivity.ACTION_ON_QRCODE_AUTH, null);
		
		switch (errCode) {
			case WechatAuth_Err_OK:
				//认证成功
				notifyLoginSuccess(code);
				break;

			case WechatAuth_Err_Cancel:
				//用户取消
				notifyLoginFail(2, "onAuthFinish errCode : " + errCode + ", user cancel");
				break;

			default:
				notifyLoginFail(3, "onAuthFinish errCode : " + errCode);
		}
	}

	/**
	 * pluginData is stored as a JSON string nested inside the outer object, e.g.
	 * {"channel":"WeChat","channelID":1,"pluginData":"{\"code\":\"abc\"}"}.
	 */
	private void notifyLoginSuccess(String code){
		Log.e(TAG, "[ "+mSeqId+" ] login success");
		if (listener != null) {
			
			JSONObject jsonRet = new JSONObject();
			try {
				jsonRet.put("channel", "WeChat");
				jsonRet.put("channelID", 1);
				String pluginData = "";
				JSONObject pluginDataJson = new JSONObject();
				
				pluginDataJson.put("code", code);
				
				pluginData = pluginDataJson.toString();
				jsonRet.put("pluginData", pluginData);
				
			} catch (JSONException e) {
				MSDKLog.e(mSeqId, "notifyLoginSuccess with error: "+e.getMessage());
			}                                                     
			listener.notifyLoginSuccess(jsonRet.toString());
			
		}
	}
	
	/**
	 * WeChatQRCodeActivity reads the extras "action", "mSeqId" and, under QRCODE_KEY,
	 * "qrcode_img". These keys must match those literals.
	 */
	private void updateQrCodeImgActivity(String action, String qrcodeImgPath) {
		Intent intent = new Intent(MSDKPlatform.getActivity(), WeChatQRCodeActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("mSeqId", mSeqId);
		if (qrcodeImgPath != null) {
			intent.putExtra(QRCODE_KEY, qrcodeImgPath);
		}
		
		MSDKPlatform.getActivity().startActivity(intent);
	}

	
}
