/*
 * Parses a QCC JSON stream into per-config rules, then answers device-class queries from them.
 * parseQccFile must run first: it fills mConfigs and turns each config's GPU series into vendor
 * judges whose threshold arrays match that config's class count. judgeDcls only reads that map, so
 * without a successful parse every query returns ERROR_NO_CONFIG. A query tries the exact device,
 * then the SoC, then the GPU renderer, then the SDK renderer. If none of these gives an answer, it
 * returns the config's first class.
 */
package com.tencent.gcloud.gpm.qcc;

import android.util.JsonReader;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Judges the device class from a QCC file, a JSON object:
 * <pre>
 * {"version": 1,
 *  "configs": {"&lt;config name&gt;": {
 *      "classes": [1, 2, 3],                      device classes, lowest first
 *      "devices": {"&lt;brand&gt; &lt;model&gt;": 3},          exact devices, checked first
 *      "socs": {"&lt;soc hardware or platform&gt;": 2},   then the SoC
 *      "gpus": {"adreno": {"600": [640, 650]},    then the GPU: per vendor (adreno, mali, malimc,
 *               "mali": {"g": [52, 76]},              powervr, tegra) its series, each with the least
 *               "powervr": {"ge": [8320, 9000]}}}}}   GPU number of classes 2, 3, ...
 * </pre>
 * Names are matched in lower case. A GPU that no rule knows gets the lowest class.
 */
public class QccJudgerMultiVersion {
    /** A config name that the file does not hold. */
    public static final int ERROR_NO_CONFIG = -1003;
    /** What GpuVendorMaliMc answers when Mali's own series have to judge. */
    private static final int MALI_MC_FALLBACK = -10040;
    /**
     * Order matters. malimc comes before mali and is also chosen by the token "mali", so a Mali
     * renderer reaches GpuVendorMali only after GpuVendorMaliMc has answered MALI_MC_FALLBACK.
     */
    private static final String[] VENDORS = {"adreno", "malimc", "mali", "powervr", "tegra"};

    /**
     * judgeDcls reads only manu, model, socHardware, socPlat, gpuRenderer and sdkGpuRenderer. The
     * file's keys are lower-cased but these values are looked up as given, so they match only when
     * already in lower case.
     */
    public static class QCCParam {
        public String manu;
        public String model;
        public String gpuVendor;
        public String gpuRenderer;
        public String sdkGpuRenderer;
        public String socPlat;
        public String socHardware;
        public int ram;
        public int cpuCore;
        public int cpuFreq;
        public int resolution;

        @Override
        public String toString() {
            return "QCCParam{manu=" + manu + ", model=" + model + ", gpuVendor=" + gpuVendor + ", gpuRenderer="
                    + gpuRenderer + ", sdkGpuRenderer=" + sdkGpuRenderer + ", socPlat=" + socPlat + ", socHardware="
                    + socHardware + ", ram=" + ram + ", cpuCore=" + cpuCore + ", cpuFreq=" + cpuFreq + ", resolution="
                    + resolution + "}";
        }
    }

    /**
     * classes[0] is the answer when no rule matches. The device and SoC keys are lower-cased, and
     * gpus holds at most one judge per known vendor.
     */
    private static class Config {
        int[] classes = new int[0];
        Map<String, Integer> devices = new HashMap<>();
        Map<String, Integer> socs = new HashMap<>();
        Map<String, AbstractGpuVendorBase> gpus = new HashMap<>();
    }

    /**
     * Parsing sets this only when the file has a "version" key, so a file without one keeps the
     * earlier value.
     */
    private int mVersion = 0;
    private final Map<String, Config> mConfigs = new HashMap<>();

    public int getVersion() {
        return mVersion;
    }

    /**
     * Any exception, whether bad JSON, a wrong value type or a config without classes, clears
     * every config and returns false. A failed parse therefore never leaves half a rule set. The
     * stream is not closed here; the caller owns it.
     */
    public boolean parseQccFile(InputStream in) {
        mConfigs.clear();
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("version")) {
                    mVersion = reader.nextInt();
                } else if (name.equals("configs")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Lower-cased so that judgeDcls, which lower-cases its argument, matches
                        // configs regardless of case. If two names collapse to the same key, the
                        // later one wins.
                        String configName = reader.nextName().toLowerCase();
                        mConfigs.put(configName, readConfig(reader));
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // A file with an empty or missing "configs" object parses without error but still
            // returns false.
            return !mConfigs.isEmpty();
        } catch (Exception e) {
            GPMLogger.e("parse qcc failed: " + e.getMessage());
            mConfigs.clear();
            return false;
        }
    }

    private static Config readConfig(JsonReader reader) throws Exception {
        Config config = new Config();
        // Series are gathered raw and turned into judges only after the whole object is read.
        // Their threshold arrays need the class count, and "classes" may come after "gpus" in the
        // JSON.
        Map<String, Map<String, List<Integer>>> gpus = new LinkedHashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("classes")) {
                List<Integer> classes = readInts(reader);
                config.classes = new int[classes.size()];
                for (int i = 0; i < classes.size(); i++) {
                    config.classes[i] = classes.get(i);
                }
            } else if (name.equals("devices") || name.equals("socs")) {
                Map<String, Integer> map = name.equals("devices") ? config.devices : config.socs;
                reader.beginObject();
                while (reader.hasNext()) {
                    map.put(reader.nextName().toLowerCase(), reader.nextInt());
                }
                reader.endObject();
            } else if (name.equals("gpus")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String vendor = reader.nextName().toLowerCase();
                    Map<String, List<Integer>> series = new LinkedHashMap<>();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        series.put(reader.nextName().toLowerCase(), readInts(reader));
                    }
                    reader.endObject();
                    gpus.put(vendor, series);
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // Without classes there would be no fallback class and no threshold length, so the
        // exception aborts the whole parse.
        if (config.classes.length == 0) {
            throw new IllegalArgumentException("a config without classes");
        }
        for (Map.Entry<String, Map<String, List<Integer>>> gpu : gpus.entrySet()) {
            // An unknown vendor yields null and its series are dropped.
            AbstractGpuVendorBase judge = createJudge(gpu.getKey(), config.classes.length);
            if (judge == null) {
                continue;
            }
            for (Map.Entry<String, List<Integer>> series : gpu.getValue().entrySet()) {
                // One threshold per class above the lowest; the walk may read one more, never met.
                int[] thresholds = new int[config.classes.length];
                for (int i = 0; i < thresholds.length; i++) {
                    // Pads or cuts the series to the class count. With classes [1, 2, 3] and
                    // series "600": [640, 650], thresholds become [640, 650, MAX_VALUE]. Extra
                    // values past the class count are ignored; a short list fills the rest with
                    // MAX_VALUE.
                    thresholds[i] = i < series.getValue().size() ? series.getValue().get(i) : Integer.MAX_VALUE;
                }
                judge.addSeries(series.getKey(), thresholds);
            }
            config.gpus.put(gpu.getKey(), judge);
        }
        return config;
    }

    private static AbstractGpuVendorBase createJudge(String vendor, int classNum) {
        switch (vendor) {
            case "adreno":
                return new GpuVendorAdreno(vendor, classNum);
            case "mali":
                return new GpuVendorMali(vendor, classNum);
            case "malimc":
                return new GpuVendorMaliMc(vendor, classNum);
            case "powervr":
                return new GpuVendorPowerVR(vendor, classNum);
            case "tegra":
                return new GpuVendorTegra(vendor, classNum);
            default:
                GPMLogger.w("unknown gpu vendor in qcc: " + vendor);
                return null;
        }
    }

    private static List<Integer> readInts(JsonReader reader) throws Exception {
        List<Integer> values = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            values.add(reader.nextInt());
        }
        reader.endArray();
        return values;
    }

    /**
     * The device class by the config's rules, or ERROR_NO_CONFIG.
     */
    public int judgeDcls(QCCParam param, String configName) {
        // Lower-cased to match the keys stored by parseQccFile.
        Config config = mConfigs.get(configName.toLowerCase());
        if (config == null) {
            GPMLogger.e("qcc has no config " + configName);
            return ERROR_NO_CONFIG;
        }
        // The key is manu and model joined by one space, as in "brand model".
        Integer byDevice = config.devices.get(param.manu + " " + param.model);
        if (byDevice != null) {
            return byDevice;
        }
        // socHardware is tried before socPlat. A null value simply finds nothing, since HashMap
        // accepts a null key in get.
        Integer bySoc = config.socs.get(param.socHardware);
        if (bySoc == null) {
            bySoc = config.socs.get(param.socPlat);
        }
        if (bySoc != null) {
            return bySoc;
        }
        // MALI_MC_FALLBACK means no GPU rule answered, so the SDK-reported renderer gets a second
        // try. If that also fails, classes[0] is returned; with classes [1, 2, 3] the answer is 1.
        int byGpu = judgeByGpu(config, param.gpuRenderer);
        if (byGpu == MALI_MC_FALLBACK) {
            byGpu = judgeByGpu(config, param.sdkGpuRenderer);
        }
        return byGpu == MALI_MC_FALLBACK ? config.classes[0] : byGpu;
    }

    private static int judgeByGpu(Config config, String renderer) {
        if (renderer == null) {
            return MALI_MC_FALLBACK;
        }
        List<String> tokens = new ArrayList<>();
        // Splits on runs of whitespace, hyphens, underscores and parentheses. "Mali-G76 MC16"
        // gives mali, g76, mc16, and "Adreno (TM) 640" gives adreno, tm, 640. A leading separator
        // yields an empty first token, which is dropped.
        for (String token : renderer.toLowerCase().split("[\\s\\-_()]+")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        if (tokens.isEmpty()) {
            return MALI_MC_FALLBACK;
        }
        String[] gpuTokens = tokens.toArray(new String[0]);
        for (String vendor : VENDORS) {
            AbstractGpuVendorBase judge = config.gpus.get(vendor);
            // The vendor must appear as a whole token. "powervr rogue ge8320" matches powervr, but
            // "powervrx" would not.
            if (judge == null || !tokens.contains(vendor.equals("malimc") ? "mali" : vendor)) {
                continue;
            }
            // The judge receives every token, including token 0 as the vendor, along with the
            // config's class table.
            int result = judge.checkDeviceClassByGpu(gpuTokens, config.classes, config.classes.length);
            if (result != MALI_MC_FALLBACK) {
                return result;
            }
        }
        return MALI_MC_FALLBACK;
    }
}
