package com.syrotro.gcloud.msdk.pelronix.core.vm;

import com.pelronix.embedded.PxVm;

/**
 * The script VM that runs the msdkpix modules.
 */
public class MSDKPxVmWrapper extends PxVm {
}
