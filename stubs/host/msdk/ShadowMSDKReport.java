package msdk;

import com.syrotro.gcloud.msdk.api.report.MSDKReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the MSDK native reporter: it records each report with all its fields.
 */
@Implements(MSDKReport.class)
public class ShadowMSDKReport {
    public static final List<List<Object>> reports = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void reportNative(String pluginName, String pluginVer, String sdkName, String sdkVersion,
                                       String clzName, String methodName, int lineNum, String seqID, String extra) {
        reports.add(Arrays.asList(pluginName, pluginVer, sdkName, sdkVersion, clzName, methodName, lineNum, seqID, extra));
    }
}
