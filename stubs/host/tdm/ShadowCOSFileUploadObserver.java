package tdm;

import com.minomex.tdm.bridge.COSFileUploadObserver;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the TDM native library's side of COS file uploads: finishUpload queues the result
 * of an upload the library made, and the observer's poll takes the results in order as JSON.
 */
@Implements(COSFileUploadObserver.class)
public class ShadowCOSFileUploadObserver {
    private static final ConcurrentLinkedQueue<String> results = new ConcurrentLinkedQueue<>();

    public static void finishUpload(int srcID, String eventName, String fileName, int result) throws Exception {
        results.add(new JSONObject().put("tdm_srcID", srcID).put("tdm_result", result)
                .put("tdm_eventName", eventName).put("tdm_fileName", fileName).toString());
    }

    @Implementation
    protected String TDMGetUploadFileByCOSResult() {
        return results.poll();
    }
}
