/*
 * Loads standalone cloud-control settings from a JSON file and passes each resulting key and value
 * to native code. initNativeCCStrategyByStandalone reads the cached user id, then picks a local
 * test file if one exists, otherwise the app's private "apm_standalone_cc" file. It parses that
 * file as an array of strategy objects. Each strategy has filters (random gray share, user id, SDK
 * version, app version, brand, model, OS level), a priority, and "config" objects that map names
 * to ints. A strategy whose filters all pass merges its values into mRemoteCCMap, where a higher
 * priority replaces a lower one. After a successful parse, every entry is posted through
 * GPMNativeHelper.postRemoteValue.
 */
package com.tencent.gcloud.gpm.standalonecc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.JsonReader;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CC {

    // standalone cc format: gray is [0 ~ 9999]
    public static final int MAX_SEED_VALUE = 10000;


    /***************** remote cc manager ************************/

    //remote cc map
    private HashMap<String,CCInfo> mRemoteCCMap=null;

    //device info used to match strategy filters
    private DeviceInfoHelper deviceInfoHelper=null;

    //cached user id
    private String defaultUserId=null;
    /**
     * Falls back to "APM_HN" when the preference is missing. A strategy with a non-empty openid
     * list is then kept only if it lists that exact string.
     */
    private void getCacheUserId(Context context){

        SharedPreferences sets = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);

        if (sets != null)
            defaultUserId = sets.getString("apm_user_name", "APM_HN");
    }

    public CC(DeviceInfoHelper deviceInfoHelper){
        mRemoteCCMap = new HashMap<String, CCInfo>();
        this.deviceInfoHelper = deviceInfoHelper;
    }

    //////////////////////////////////////
    ///  parse cc from file
    /////////////////////////////////////
    //read array value to set, like [1,2,3] to HashSet(1,2,3)
    private static Set<Integer> readIntSet(JsonReader reader) throws IOException {
        Set<Integer> set = new HashSet<Integer>();
        StringBuffer output = new StringBuffer();
        output.append("int array: ");
        reader.beginArray();
        while (reader.hasNext()) {
            int t = reader.nextInt();
            output.append(String.valueOf(t) + "|");
            set.add(t);
        }
        reader.endArray();
        GPMLogger.d(output.toString());

        return set;
    }

    //read all config from file
    private  void readConfig(JsonReader reader, int priority) throws IOException{

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            int value = reader.nextInt();

            GPMLogger.d("cc value: " + name + " " + value);
            CCInfo oldCCConfig = mRemoteCCMap.get(name);
            if(null != oldCCConfig
                    && (oldCCConfig.mPriority < priority)){
                oldCCConfig.mPriority = priority;
                oldCCConfig.mValue = value;
            }else if(null == oldCCConfig){
                oldCCConfig = new CCInfo(value,priority);
                mRemoteCCMap.put(name, oldCCConfig);
            }
        }
        reader.endObject();
    }

    /**
     * Returns null instead of throwing when the private file is missing, and the caller treats
     * that as having no settings.
     */
    private FileInputStream getCCFile(Context context) throws FileNotFoundException {
        File file = context.getFileStreamPath("apm_standalone_cc");
        if (file == null || !file.exists()) {
            return null;
        }

        return context.openFileInput("apm_standalone_cc");
    }

    /**
     * Lower-casing lets entries match the lower-cased brand and model. openid lists pass false and
     * keep their case.
     */
    private static Set<String> readStringSet(JsonReader reader, boolean toLower) throws IOException {
        Set<String> set = new HashSet<String>();
        StringBuffer output = new StringBuffer();
        output.append("str array: ");
        reader.beginArray();
        while (reader.hasNext()) {
            String t = reader.nextString();
            if(toLower){
                t = t.toLowerCase();
            }
            set.add(t);
            output.append(t + "|");
        }
        reader.endArray();
        GPMLogger.d(output.toString());
        return set;
    }

    private static Set<String> readStringSet(JsonReader reader) throws IOException {
        return readStringSet(reader, true);
    }

    /**
     * Math.random returns a value in [0, 1), so the cast yields 0..9999 and never MAX_SEED_VALUE
     * itself.
     */
    private static int generateSeed(){
        double d = Math.random();
        return (int)(d*MAX_SEED_VALUE);
    }


    /**
     * Each filter key is checked as it is read. The first failing filter sets isForceQuit, which
     * ends the loop and discards the whole strategy, including config already read. This works
     * because config goes into pendingConfig and reaches mRemoteCCMap only after all keys pass.
     * "priority" must come before "config" in the object for it to apply, because readConfig uses
     * the priority seen so far, which defaults to 0.
     */
    private void readStrategy(JsonReader reader) throws IOException {
        int priority = 0;

        boolean isForceQuit = false;
        HashMap<String, CCInfo> pendingConfig = null;
        reader.beginObject();

        //search all key
        while (reader.hasNext() && !isForceQuit) {
            String name = reader.nextName();

            GPMLogger.d("====cc begin===== " + name);
            if (name.equals("priority")) {
                priority = reader.nextInt();
            } else if (name.equals("gray")) {
                int grayPercent = reader.nextInt();
                // A fresh seed is drawn for each strategy, so two strategies with the same gray
                // value pass or fail independently.
                if(generateSeed() >= grayPercent){
                    isForceQuit = true;
                    GPMLogger.d("current strategy disable by gray , current gray: " + grayPercent);
                    continue;
                }
            } else if (name.equals("openid")) {
                Set<String> currentOpenIDSet = readStringSet(reader,false);
                GPMLogger.d("cc current openid " + defaultUserId);

                // An empty list sets no restriction, and the same holds for every list filter
                // below.
                if (!currentOpenIDSet.isEmpty() && !currentOpenIDSet.contains(defaultUserId)) {
                    isForceQuit = true;
                    GPMLogger.d("current strategy disable by openid");
                    continue;
                }
            } else if(name.equals("sdk_version")){
                GPMLogger.d("cc sdkVersion begin");
                Set<Integer> sdkVersionSet =  readIntSet(reader);
                // A non-empty list lets the strategy through only if it contains 839.
                if(!sdkVersionSet.isEmpty() && !sdkVersionSet.contains(839)){
                    isForceQuit =true;
                    GPMLogger.d("current strategy disable by sdk version");
                    continue;
                }
            } else if (name.startsWith("app_version")
                    && (name.endsWith("_blacklist") || name.endsWith("_whitelist"))) {
                String appVersion = deviceInfoHelper.mAppDistVersion + "." + deviceInfoHelper.mAppBuildVersion;
                GPMLogger.d("cc current appVersion " + appVersion);

                Set<String> versionSet = readStringSet(reader);

                boolean isWhiteList = name.endsWith("_whitelist");

                // The XOR handles both list kinds. A blacklist (isWhiteList false) quits when the
                // version is listed, and a whitelist quits when it is not. For example, dist "2.1"
                // and build "300" give "2.1.300", and a whitelist ["2.1.300"] gives true ^ true =
                // false, so the strategy stays. List entries are lower-cased but this version
                // string is not.
                if (!versionSet.isEmpty() && (versionSet.contains(appVersion) ^ isWhiteList)) {
                    isForceQuit = true;
                    GPMLogger.d("current strategy disable by app version");
                    continue;
                }
            } else if (name.startsWith("manu")
                    && (name.endsWith("_blacklist") || name.endsWith("_whitelist"))) {

                Set<String> manuSet = readStringSet(reader);
                // Lower-cased so it can match the lower-cased list entries.
                String brand =deviceInfoHelper.mBrand.toLowerCase();
                GPMLogger.d("cc current manu " + brand);
                boolean isWhiteList = name.endsWith("_whitelist");
                if (!manuSet.isEmpty() && (manuSet.contains(brand) ^ isWhiteList)) {
                    isForceQuit = true;
                    GPMLogger.d("current strategy disable by manu");
                    continue;
                }
            } else if (name.startsWith("model")
                    && (name.endsWith("_blacklist") || name.endsWith("_whitelist"))) {
                Set<String> modelSet = readStringSet(reader);


                String model = deviceInfoHelper.mModel.toLowerCase();
                GPMLogger.d("cc current model " + model);

                boolean isWhiteList = name.endsWith("_whitelist");
                if (!modelSet.isEmpty() && (modelSet.contains(model) ^ isWhiteList)) {
                    isForceQuit = true;
                    GPMLogger.d("current strategy disable by model");
                    continue;
                }
            } else if (name.startsWith("os_version")
                    && (name.endsWith("_blacklist") || name.endsWith("_whitelist"))) {

                Set<Integer> versionSet = readIntSet(reader);

                //check os version, get os version , should be int
                GPMLogger.d("cc current model " + deviceInfoHelper.mOsSDKLevel);
                boolean isWhiteList = name.endsWith("_whitelist");
                // The list holds ints and is checked against mOsSDKLevel with the same XOR rule as
                // the other lists.
                if (!versionSet.isEmpty() && (versionSet.contains(deviceInfoHelper.mOsSDKLevel) ^ isWhiteList)) {
                    isForceQuit = true;
                    GPMLogger.d("current strategy disable by os version");
                    continue;
                }

            } else if (name.equals("config")) {
                // readConfig writes into mRemoteCCMap, so the field is pointed at the pending map
                // for the call and restored in finally, even on an exception. Several "config"
                // objects in one strategy therefore accumulate in one pending map, each under the
                // priority current when it is read.
                HashMap<String, CCInfo> savedMap = mRemoteCCMap;
                mRemoteCCMap = (pendingConfig != null) ? pendingConfig : new HashMap<String, CCInfo>();
                try {
                    readConfig(reader, priority);
                    pendingConfig = mRemoteCCMap;
                } finally {
                    mRemoteCCMap = savedMap;
                }
            } else {
                reader.skipValue();
                GPMLogger.w("skip value : " + name);
            }
            GPMLogger.d("====cc end ====" + name);
        }

        // Applies readConfig's merge rule per entry, using the priority stored in pendingConfig.
        if (!isForceQuit && pendingConfig != null) {
            for (Map.Entry<String, CCInfo> entry : pendingConfig.entrySet()) {
                CCInfo oldCCConfig = mRemoteCCMap.get(entry.getKey());
                if (null == oldCCConfig) {
                    mRemoteCCMap.put(entry.getKey(), entry.getValue());
                } else if (oldCCConfig.mPriority < entry.getValue().mPriority) {
                    oldCCConfig.mPriority = entry.getValue().mPriority;
                    oldCCConfig.mValue = entry.getValue().mValue;
                }
            }
        }

        // After an early quit, the remaining members are still consumed so that endObject succeeds
        // and the next strategy in the array can be read.
        while (reader.hasNext() ) {
            reader.nextName();
            reader.skipValue();
        }

        reader.endObject();
    }

    /**
     * Expects a top-level JSON array of strategy objects, and lenient mode also accepts some
     * malformed JSON. Returns false on an IOException or a failed close. Other runtime exceptions
     * from JsonReader pass up to the caller, which catches Exception. Values merged before a
     * failure remain in mRemoteCCMap.
     */
    private boolean parseCCJson(InputStream in) {

        JsonReader reader = null;
        try{
            reader = new JsonReader(new InputStreamReader(in, "utf-8"));
            reader.setLenient(true);
        }catch(UnsupportedEncodingException ex){

            GPMLogger.e("utf-8 reader failed " + ex.getMessage());
            return false;
        }

        try {
            reader.beginArray();
            while (reader.hasNext()) {
                readStrategy(reader);
            }
           reader.endArray();
        } catch (IOException e) {
            GPMLogger.e("standalone cc, Exception occured: " + e.getMessage());
            return false;

        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                return false;
            }
        }

        GPMLogger.v("standalone cc parse finished");

        return true;
    }


    /**
     * 获取 "/data/local/tmp" 或者 SDCard根目录 /__apm_cc_local 同时存在的情况下, 以前者为准
     */
    private File getLocalTestFile() {
        File localTmp = null;
        File sdCard = null;

        localTmp = new File("/data/local/tmp/__apm_cc_local");
        if (localTmp.exists()) {
            GPMLogger.w("CC Test File Get 1");
            return localTmp;
        }

        try {
            sdCard = Environment.getExternalStorageDirectory();
            if (sdCard != null) {
                localTmp = new File(sdCard, "__apm_cc_local");
                if (localTmp.exists()) {
                    GPMLogger.w("CC Test File Get 2");
                    return localTmp;
                }
            }

        } catch (Exception ex) {
            GPMLogger.e("getLocalTestFile error: " + ex.getMessage());
        }

        return null;
    }

    /**
     * 以下是单机cc方案
     */
    public void initNativeCCStrategyByStandalone(Context context){
        //read user id
        getCacheUserId(context);
        FileInputStream stream = null;
        File file =null;
        try {
            file = getLocalTestFile();
            // Found test files under /data/local/tmp or the external storage root take the place
            // of the app's private file.
            if (file != null) {
                //load local file
                stream = new FileInputStream(file);
                GPMLogger.e("LOCAL TEST CC!!");
            } else {
                stream = getCCFile(context);
            }

            // Returning here means nothing is posted to native code when no file exists or parsing
            // fails.
            if (stream == null) {
                GPMLogger.w("standalone cc stream is null");
                return;
            }


            if (!parseCCJson(stream)) {
                GPMLogger.e("failed to parse standalone cc json");
                return;
            }

        } catch (Exception ex) {
            GPMLogger.e("standalone cc, Exception occured: " + ex.getMessage());
            return;
        }finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (Exception ex) {
            }
        }

        //notify to C++
        Set<String> keys = mRemoteCCMap.keySet();
        // Runs only after a complete, successful parse, and posts each key once with its winning
        // value.
        for(String key : keys){
            CCInfo cc = mRemoteCCMap.get(key);
            if(null != cc){
                GPMNativeHelper.postRemoteValue(key,cc.mValue);
                GPMLogger.d("standalone cc " + key + " " + cc.mValue);
            }

        }
    }


    /**
     * Mutable pair that is updated in place when a higher-priority value arrives, so map entries
     * are added but never replaced.
     */
    static class CCInfo{
        private int mValue =0;
        private int mPriority= 0;

         public  CCInfo(int value,int priority){
                mValue = value;
                mPriority = priority;
         }
    }

}
