/*
 * Keeps one process-wide holder of the current temporary storage token. updateCosToken builds a
 * fresh bean from a string map only when all six credential entries are present, replacing the
 * previous bean. updatePayloadFileName then takes a user id and derives a unique object path, the
 * https upload URL handed to the native side, and a customer key and its MD5 from the file name.
 * All instance methods synchronize on the single instance, so reads never see a half-made update.
 */
package com.tencent.gcloud.gpm.reporter;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.AttachmentUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Utils;

import java.util.Map;
import java.util.UUID;

public class CosTokenManager {

    public static final String HTTP = "https";
    /**
     * 15 * 60 gives 900 seconds.
     */
    public static final int COS_SIGNATURE_EXPIRES = 15 * 60; // 15min
    public static final String UPLOAD_METHOD = "PUT";
    public static final String CUSTOMER_ALGORITHM = "AES256";
    public static final String X_COS_STORAGE_CLASS = "STANDARD_IA";

    private static CosTokenManager sCrashAttachment = null;
    private CosTokenBean tokenBean = null;


    /**
     * Locking the class makes concurrent first calls create exactly one instance.
     */
    public synchronized static CosTokenManager getInstance() {
        if (sCrashAttachment == null) {
            sCrashAttachment = new CosTokenManager();
        }

        return sCrashAttachment;
    }

    public synchronized void updateCosToken(Map<String, String> map) {
        try {
            if (map == null || map.isEmpty()) {
                GPMLogger.d("[OPE_BIN] update token failed: map is empty");
                return;
            }

            // If any required entry is empty, the method returns and the previous bean stays in
            // place rather than being cleared.
            if (Utils.isEmpty(map.get("bucket")) ||
                    Utils.isEmpty(map.get("region")) ||
                    Utils.isEmpty(map.get("domain")) ||
                    Utils.isEmpty(map.get("tmpSecretId")) ||
                    Utils.isEmpty(map.get("tmpSecretKey")) ||
                    Utils.isEmpty(map.get("sessionToken"))) {
                GPMLogger.d("[OPE_BIN]token field is empty");
                return;
            }

            // The new bean drops the uriPath, uploadUrl and customer key set earlier, so
            // updatePayloadFileName must run again after each token update.
            tokenBean = new CosTokenBean();
            tokenBean.bucket = map.get("bucket");
            tokenBean.region = map.get("region");
            tokenBean.domain = map.get("domain");
            tokenBean.tmpSecretId = map.get("tmpSecretId");
            tokenBean.tmpSecretKey = map.get("tmpSecretKey");
            tokenBean.sessionToken = map.get("sessionToken");
            // This entry is optional, and a missing one leaves storage null.
            tokenBean.storage = map.get("xcosStorageClass");
            tokenBean.print();

        } catch (Throwable e) {
            GPMLogger.e("[OPE_BIN]update token failed");
            GPMLogger.e(e.getMessage());
        }
    }

    /**
     * Does nothing until updateCosToken has stored a bean.
     */
    synchronized void updatePayloadFileName(String userId) {
        try {
            if (tokenBean == null)  {
                return;
            }

            UUID id = UUID.randomUUID();
            String payloadFileName = userId + id.toString() + ".zip";
            tokenBean.uriPath = '/' + payloadFileName;
            tokenBean.uploadUrl = HTTP + "://" + tokenBean.domain + tokenBean.uriPath;
            // The native side gets the URL before the key is derived, so a failure below leaves it
            // holding a path whose key fields are stale.
            GPMNativeHelper.setCosFilePath(tokenBean.uploadUrl);

            // AES
            String plainText = Utils.alignString2Len32(payloadFileName);
            // The key and its MD5 both come from the same aligned file name, so they change with
            // every new payload name.
            tokenBean.customerKey = AttachmentUtil.toBase64String(plainText);
            tokenBean.customerKeyMd5 = AttachmentUtil.toMd5ByteToBase64String(plainText);

            GPMLogger.d("OPE_BIN upload url: " + tokenBean.uploadUrl);

        } catch (Exception e) {

        }

    }

    /**
     * Returns the shared live bean, not a copy. Callers see later updatePayloadFileName changes,
     * but not a bean swapped in by updateCosToken.
     */
    public synchronized CosTokenBean getTokenBean() {
        return tokenBean;
    }

}
