/*
 * Receives a message from another process through its launch Intent, passes the type, observer id,
 * sequence id and JSON text to the static callback in WebViewUtils, then closes at once. A type of
 * 21 also clears WebViewUtils.isRunning after the message is passed on.
 */
package com.syrotro.gcloud.msdk.pelronix.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

public class WebViewIPCActivity extends Activity{

	private int msgType = 0;
	private String seqId = "";
	private int observerId = -1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MSDKLog.d( "", "onCreate invoked" );


		Intent intent = getIntent();
		// With no Intent nothing is forwarded and isRunning is left unchanged.
		if( intent == null ){
			MSDKLog.d( "", "Intent to WebViewIpcActivity is null" );
			finish();
			return;
		}

		msgType = intent.getIntExtra( "ipc_webview_msg_type", 0 );
		observerId = intent.getIntExtra( "webview_key_observer_id", -1 );
		seqId = intent.getStringExtra( "webview_key_seq_id" );
		String ipcMsg = intent.getStringExtra( "ipc_webview_msg" );

		/*
		 * 进程间通信传输为String 通过jsonl里面还有结构化key-value数据
		 */
		handlerIPCMsg( msgType, ipcMsg);

		// 通知WebViewUtils webview activity已经退出去
		if( msgType == 21 ){
			WebViewUtils.isRunning = false;
		}

		// The activity lives only long enough to forward one message.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MSDKLog.d( "", "onActivityResult invoked" );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MSDKLog.d( "", "onDestroy invoked" );
	}

	private void handlerIPCMsg( int msgType, String ipcJsonMsg ){
		MSDKLog.d("", "msgType = " + msgType + ", ipcJsonMsg = " + ipcJsonMsg);

		// 通知给WebViewUtils
        if (null != WebViewUtils.callback) {
			String wptrId = "";
			// A missing seqId reaches the callback as an empty string, never null, while a missing
			// observerId stays -1.
			if (null != seqId) {
				wptrId = seqId;
			}

			WebViewUtils.callback.handlerIPCMsg( msgType, observerId, ipcJsonMsg, wptrId);
        }
	}

}
