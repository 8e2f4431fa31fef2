package com.syrotro.gcloud.msdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the channel "Test" plugins (com.syrotro.gcloud.msdk.pelronix.*.Test*) were called with.
 */
public class TestPlugins {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
}
