package msdk;

import com.syrotro.gcloud.msdk.api.pxvm.MSDKPxVM;
import com.syrotro.gcloud.msdk.api.pxvm.MSDKPxVMRet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's receiver of PxEntryLite results: it records each result.
 */
@Implements(MSDKPxVM.class)
public class ShadowMSDKPxVM {
    public static final List<MSDKPxVMRet> results = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static void pxVMCallback(MSDKPxVMRet pxVMRet) {
        results.add(pxVMRet);
    }
}
