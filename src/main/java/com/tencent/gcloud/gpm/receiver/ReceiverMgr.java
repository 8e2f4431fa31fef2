/*
 * Listens for battery-change and connectivity broadcasts and forwards their data to the native
 * layer while the foreground flag is set. The flag starts true and is flipped by the
 * activity-status callbacks, and onDestroy detaches the listener. registerStatusReceiver attaches
 * the single listener to the application context. unregisterStatusReceiver detaches it and drops
 * the listener object.
 */
package com.tencent.gcloud.gpm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.tencent.gcloud.gpm.apm.ActivityStatusChangedInterface;
import com.tencent.gcloud.gpm.apm.ApmInfoMgr;
import com.tencent.gcloud.gpm.apm.ApmLocalStrategy;
import com.tencent.gcloud.gpm.apm.NetworkUtil;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

public class ReceiverMgr implements ActivityStatusChangedInterface {

    /**
     * A single listener handles both actions. While in the background, each intent is logged and
     * ignored. Any exception during handling is caught and logged.
     */
    private BroadcastReceiver sBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (mIsForeground) {
                    if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                        // The local collection strategy also gates battery data, so a foreground
                        // broadcast can still be dropped.
                        if(ApmLocalStrategy.getInstance().CollectPower()) {
                            // Each extra defaults to 0 when it is absent, and that 0 is forwarded
                            // unchanged.
                            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                            // set status for upload
                            ApmInfoMgr.getInstance().setStatus(plugged);
                            ApmInfoMgr.getInstance().setVoltage(voltage);
                            ApmInfoMgr.getInstance().setBatteryTemp(temperature);
                            // 1 marks a broadcast update
                            GPMNativeHelper.postBatteryInfo(1, status, health,
                                    level, scale, plugged, voltage, temperature);

                            GPMLogger.d(String.format("Receivce Battery msg: %d %d %d %d %d %d %d", status,
                                    health, level, scale, plugged, voltage, temperature).toString());
                        }
                    } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
                        if(context == null) {
                            GPMLogger.e("Context is null, network type changed");
                            return;
                        }
                        // The pair's left Integer and right Boolean go to postNetworkState in that
                        // order.
                        Pair<Integer, Boolean> netInfo = NetworkUtil.getNetworkState(context);
                        GPMNativeHelper.postNetworkState(netInfo.getLeft(), netInfo.getRight());
                    }
                }else{
                    GPMLogger.d("receive intent, but background");
                }
            } catch (Exception e) {
                GPMLogger.e("Broadcast error: " + e.getMessage());
            }
        }
    };


    public void registerStatusReceiver(Context pcontext)
    {
        if(pcontext == null)
        {
            return;
        }

        try
        {
            // Blocks a second registration of the same listener: the first call registers it, and
            // later calls only log.
            if (!mIsRegistered)
            {
                IntentFilter intentFilter = new IntentFilter();
                // The battery-change broadcast is sticky, so registering usually delivers the
                // current battery state at once.
                intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                // The application context is stored so that the registration is not tied to the
                // caller's activity and can be used later to unregister.
                mContext = pcontext.getApplicationContext();
                if(mContext != null) {
                    mContext.registerReceiver(sBroadcastReceiver, intentFilter);
                }
                mIsRegistered = true;

                GPMLogger.i("register receiver");
            }else{
                GPMLogger.e("receiver already registered");
            }
        }catch (Exception e){
            GPMLogger.e("Register status receiver failed: " + e.getMessage());
        }
    }

    public void unregisterStatusReceiver() {
        // Returns without doing anything if registration never stored a context or an earlier
        // unregister already dropped the listener.
        if(mContext == null || sBroadcastReceiver == null){
            return;
        }
        try{
            if(mIsRegistered) {
                mContext.unregisterReceiver(sBroadcastReceiver);
                mIsRegistered = false;
                // Clearing the field makes any later unregister call return at the null check
                // above.
                sBroadcastReceiver = null;
            }
        }catch(Exception e){
            GPMLogger.e("unregister error: " + e.getMessage());
        }
    }

    /**
     * Only clears the flag. The listener stays registered and ignores broadcasts until foreground
     * is called.
     */
    @Override
    public void backgroud() {
        mIsForeground = false;
    }

    @Override
    public void foreground() {
        mIsForeground = true;
    }

    @Override
    public void onDestroy() {
        unregisterStatusReceiver();
    }

    /**
     * Both flags are volatile because lifecycle callbacks write them and onReceive reads them,
     * possibly on another thread.
     */
    private volatile boolean mIsRegistered = false;
    /**
     * Starts true, so broadcasts are forwarded before any lifecycle callback arrives.
     */
    private volatile boolean mIsForeground = true;
    private Context mContext = null;
}
