package com.dorlevo.nettool.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * A listener for application life cycle events.
 */
public class NetToolAppLifecycleListener {
  /**
   * @see android.app.Activity#onCreate(Bundle)
   * @param savedInstanceState the activity's previously frozen state, if there was one.
   */
  public void onCreate(Bundle savedInstanceState) {
  }

  /**
   * @see android.app.Activity#onCreate(Bundle)
   * @param savedInstanceState the activity's previously frozen state, if there was one.
   * @param activity the activity being created
   */
  public void onCreate(Activity activity, Bundle savedInstanceState){
    Log.i("NetTool", "onCreate activity");
    // This overload and onCreate(Context) both reach nativeOnCreate, so a caller invoking both
    // runs native creation twice; onCreate(Bundle) never reaches it.
    nativeOnCreate();
  }

  public void onCreate(Context context){
    Log.i("NetTool", "onCreate context");
    nativeOnCreate();
  }
  /**
   * @see android.app.Activity#onStart()
   */
  public void onStart(){
    Log.i("NetTool", "onStart");

  }

  /**
   * @see android.app.Activity#onStop()
   */
  public void onStop(){
    Log.i("NetTool", "onStop");

  }

  /**
   * @see android.app.Activity#onNewIntent(Intent)
   * @param intent the new intent that was started for the activity.
   */
  public void onNewIntent(final Intent intent){
    Log.i("NetTool", "onNewIntent");

  }

  /**
   * @see android.app.Activity#onPause()
   */
  public void onPause(){
    Log.i("NetTool", "onPause");
    // Only pause, resume and destroy are forwarded to native code; start, stop, restart, new
    // intents and activity results are only logged.
    nativeOnPause();
  }

  /**
   * @see android.app.Activity#onResume()
   */
  public void onResume(){
    Log.i("NetTool", "onResume");
    nativeOnResume();
  }

  /**
   * @see android.app.Activity#onDestroy()
   */
  public void onDestroy(){
    Log.i("NetTool", "onDestroy");
    nativeOnDestroy();
  }

  /**
   * @see android.app.Activity#onRestart()
   */
  public void onRestart(){
    Log.i("NetTool", "onRestart");

  }

  /**
   * @see android.app.Activity#onActivityResult(int, int, Intent)
   */
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    Log.i("NetTool", "onActivityResult");
  }

  /**
   * @see android.app.Activity#onRequestPermissionsResult(int, String[], int[])
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the request code is logged; the permissions and grant results are not passed on.
    Log.i("NetTool", "onRequestPermissionsResult: "+requestCode);

  }

  /**
   * Each native method throws UnsatisfiedLinkError if it is called before a library providing its
   * implementation is loaded; this class loads none.
   */
  public native void nativeOnCreate();

  public native void nativeOnPause();

  public native void nativeOnResume();

  public native void nativeOnDestroy();
}
