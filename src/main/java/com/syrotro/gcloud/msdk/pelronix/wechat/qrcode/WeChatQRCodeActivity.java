/*
 * Full-screen window that shows the WeChat QR code and its status. It is driven only by intents
 * from WeChatNativeQRLogin, and it handles each intent the same way in onCreate and onNewIntent.
 * The layout, views, strings and scanned-state drawable are looked up by name at runtime. The
 * cancel button and Back cancel the login and report it. Destruction only releases the login
 * session.
 */
package com.syrotro.gcloud.msdk.pelronix.wechat.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class WeChatQRCodeActivity extends Activity {
	/**
	 * Action strings sent by WeChatNativeQRLogin, matched with equals in handleIntent.
	 */
	public static final String ACTION_ON_QRCODE_READY = "com.syrotro.msdk.weixin.qrcode.QRCODE_READY";
	public static final String ACTION_ON_QRCODE_SCANNED = "com.syrotro.msdk.weixin.qrcode.QRCODE_SCANNED";
	public static final String ACTION_ON_QRCODE_AUTH = "com.syrotro.msdk.weixin.qrcode.HIDE_AUTH";
	
	private Bitmap mBitmap;
	
	private ImageView mQrCode;
	private TextView mQrCodeStatus;
	private TextView mQrCodePrompt;
	private Button mQrCodeButton;
	
	private String mQrCodeStatusReady;
	private String mQrCodeStatusScanned;
	private String mQrCodeStatusScannedPrompt;
	private int mQrCodeStatusScannedImage;
	private String mSeqId;
	
	private static final String TAG = "WeChatQRCodeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();

		Intent intent = getIntent();
		handleIntent(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		handleIntent(intent);
	}

	/**
	 * A missing intent closes the window. An unrecognised action leaves the window as it is.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			finish();
			
			return;
		}
		
		String action = intent.getStringExtra("action");
		// Overwritten on every intent; cancel uses it to fetch the login singleton.
		mSeqId = intent.getStringExtra("mSeqId");
		
		if (ACTION_ON_QRCODE_READY.equals(action)) {
			String qrcodeImgPath = intent.getStringExtra("qrcode_img");
			
			Log.d(TAG, "qrcode ready qrcodeImgPath : " + qrcodeImgPath);
			
			updateView(qrcodeImgPath, mQrCodeStatusReady, null);
		} else if (ACTION_ON_QRCODE_SCANNED.equals(action)) {
			// The scanned intent carries no path, so this is null and updateView shows the scanned
			// drawable instead of the QR image.
			String qrcodeImgPath = intent.getStringExtra("qrcode_img");
			
			Log.d(TAG, "qrcode scanned qrcodeImgPath : " + qrcodeImgPath);
			
			updateView(qrcodeImgPath, mQrCodeStatusScanned, mQrCodeStatusScannedPrompt);
		} else if (ACTION_ON_QRCODE_AUTH.equals(action)) {
			Log.d(TAG, "qrcode authed");
			finish();
		}
	}
	
	private void initView() {
		int qrcodeStatusReadyId = getStringId(this, "msdkpix_wx_qrcode_status_ready");
		int qrcodeStatusScannedId = getStringId(this, "msdkpix_wx_qrcode_status_scanned");
		int qrcodeStatusScannedPromptId = getStringId(this, "msdkpix_wx_qrcode_status_scanned_prompt");
		
		mQrCodeStatusReady = getString(qrcodeStatusReadyId);
		mQrCodeStatusScanned = getString(qrcodeStatusScannedId);
		mQrCodeStatusScannedPrompt = getString(qrcodeStatusScannedPromptId);

		String packgName = getPackageName();
		
		// getIdentifier returns 0 when no resource has this name; updateView checks for 0 before
		// using it.
		mQrCodeStatusScannedImage = getResources().getIdentifier("com_tencent_msdk_wxqrcode_scanned", "drawable", packgName);
		
		int qrcodeWindowId = getLayoutId(this,"com_tencent_msdkpix_qrcode_window");
		
		setContentView(qrcodeWindowId);
		
		int imageViewId = getId(this,"qrcode_iv");
		
		mQrCode = (ImageView) findViewById(imageViewId);
		int textViewId = getId(this,"qrcode_status_tv");
		
		mQrCodeStatus = (TextView) findViewById(textViewId);
		int textViewId2 = getId(this,"qrcode_status_tv_prompt");
		mQrCodePrompt = (TextView) findViewById(textViewId2);
		int buttonId = getId(this,"qrcode_bt");
		mQrCodeButton = (Button) findViewById(buttonId);
		mQrCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish leads to onDestroy, which calls cancel(false) again. The first call has
				// already cleared the listener, so only one cancel result is reported.
				cancel(true);
				WeChatQRCodeActivity.this.finish();
			}
		});
	}

	/**
	 * A null status or prompt leaves the current text as it is.
	 */
	private void updateView(String qrcodeImgPath, String qrcodeStatus, String qrcodePrompt) {

		if (qrcodeImgPath != null) {
			mBitmap = BitmapFactory.decodeFile(qrcodeImgPath);
			mQrCode.setImageBitmap(mBitmap);
		} else {
			if (mQrCodeStatusScannedImage != 0) {
				mQrCode.setImageResource(mQrCodeStatusScannedImage);
			}
		}

		if (qrcodeStatus != null) {
			mQrCodeStatus.setText(qrcodeStatus);
		}
		
		if (qrcodePrompt != null) {
			mQrCodePrompt.setText(qrcodePrompt);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Reports a user cancel before the default Back handling closes the window.
		cancel(true);
		
		super.onBackPressed();
	}

	
	@Override
	public void onDestroy() {
		// Frees the decoded QR image if updateView loaded one.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		
		// Stops the SDK session without sending a failure, because the window may close after a
		// result was already reported.
		cancel(false);
		
		super.onDestroy();
	}

	/**
	 * Passes the sequence id from the last intent; a null or empty id leaves the singleton's
	 * current id unchanged.
	 */
	private void cancel(boolean notify) {
		WeChatNativeQRLogin.getInstance(mSeqId).cancel(notify);
	}
	
	/**
	 * These lookup helpers return 0 for a null context, and getIdentifier also returns 0 when no
	 * resource of that name and type exists.
	 */
	private int getLayoutId(Context context, String resId) {
		if (context == null) {
			return 0;
		}
		
		return context.getResources().getIdentifier(resId, "layout", context.getPackageName());
	}
	
	private int getStringId(Context context, String resId) {
		if (context == null) {
			return 0;
		}
		
		return context.getResources().getIdentifier(resId, "string", context.getPackageName());
	}
	private int getId(Context context,String resId) {
		if (context == null) {
			return 0;
		}
		return  context.getResources().getIdentifier(resId, "id", context.getPackageName());
	}

}
