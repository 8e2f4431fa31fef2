/*
 * Binds DaemonService and ResidentService to keep them running, but only when the cloud-control
 * strategy enables the PROCESS_ALIVE_MONITOR feature. A single connection object serves both
 * bindings and ignores its callbacks, because only holding the bindings matters.
 */
package com.tencent.gcloud.gpm.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class ServiceAgent {

    //no need do anything, just ensure daemon and residentservice alive
    private ServiceConnection serviceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Returns early when the feature flag is off, binding nothing. Otherwise it binds both
     * services with BIND_AUTO_CREATE, so each is created if it is not already running and stays
     * alive while the binding lasts. BIND_IMPORTANT asks the system to treat the service as
     * important as this client.
     */
    public void init(Context context, APMCCStrategy apmccStrategy){
        GPMLogger.i("process alive monitor msg");
        if(apmccStrategy.isFeatureEnabled("PROCESS_ALIVE_MONITOR")){
            GPMLogger.e("process alive monitor enabled");
        }else{
            GPMLogger.w("disabled process alive monitor");
            return;
        }

        GPMLogger.v("enabled process alive monitor");
        Intent intent = new Intent(context, DaemonService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);

        intent = new Intent(context, ResidentService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);

        GPMLogger.v("end process alive monitor init");
    }

}
