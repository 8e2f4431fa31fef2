/*
 * Checks that plugin results arriving from the native side as JSON text are passed on to script
 * code, and that the cloud-game hooks answer with empty values.
 */
package com.syrotro.gcloud.msdk.pelronix.core.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSDKCloudGamePluginTest {
    @Test
    public void pluginResultsFromNativeReachJsAndCloudHooksAnswerEmpty() throws Exception {
        List<String> toJs = new ArrayList<>();
        MSDKPIXMessageUtils.setJsMessageHandler(toJs::add);
        // Of these three inputs, only the one whose ret is a JSON object produces a message. A ret
        // given as plain text, or an empty string, sends nothing.
        MSDKCloudGamePlugin.onPluginRetCallback("{\"observerID\":3,\"seqID\":\"s\",\"ret\":{\"retCode\":1}}");
        MSDKCloudGamePlugin.onPluginRetCallback("{\"observerID\":3,\"seqID\":\"s\",\"ret\":\"text\"}");
        MSDKCloudGamePlugin.onPluginRetCallback("");
        assertEquals(1, toJs.size());
        JSONObject msg = new JSONObject(toJs.get(0));
        assertEquals("s", msg.getString("seqID"));
        JSONObject data = new JSONObject(msg.getString("data"));
        assertEquals("3", data.getString("observerID"));
        // The ret object is passed on as a JSON string inside data, and observerID arrives as
        // text.
        assertEquals("{\"retCode\":1}", data.getString("ret"));

        // perform, getCgSource and isSupportPush give an empty string or false for these inputs.
        assertEquals("", MSDKCloudGamePlugin.perform("x"));
        assertEquals("", MSDKCloudGamePlugin.getCgSource(1));
        assertFalse(MSDKCloudGamePlugin.isSupportPush("x"));
    }
}
