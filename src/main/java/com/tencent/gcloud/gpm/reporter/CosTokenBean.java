/*
 * Holds the temporary storage credentials and the per-upload target fields as public mutable
 * fields. isValid checks only the six credential fields, and print writes a labelled dump to the
 * debug log.
 */
package com.tencent.gcloud.gpm.reporter;

import com.tencent.gcloud.gpm.utils.GPMLogger;

public class CosTokenBean {

    public String bucket = null;
    public String region = null;
    public String domain = null;
    public String tmpSecretId = null;
    public String tmpSecretKey = null;
    public String sessionToken = null;
    public long serverClientTimeGap = 0;
    public String uploadUrl =  null;
    public String customerKey = null;
    public String customerKeyMd5 = null;
    public String uriPath = null;
    public String storage = null;

    public boolean isEmpty(final String str) {
        // A whitespace-only string such as "  " counts as empty, because trim leaves length 0.
        return str == null || str.trim().length() <= 0;
    }

    /**
     * storage, uriPath, uploadUrl and the customer key fields are not checked, so they may still
     * be null on a bean that passes.
     */
    public boolean isValid() {
        return !isEmpty(bucket)
                && !isEmpty(region)
                && !isEmpty(domain)
                && !isEmpty(tmpSecretId)
                && !isEmpty(tmpSecretKey)
                && !isEmpty(sessionToken);
    }

    // secret values are masked so they never reach the log
    public void print() {
        // Null fields print as the text null, so an unset secret shows null while a set one shows
        // ***.
        GPMLogger.d("OPE_BIN: " + String.format("[attach]CosTokenBean\n" +
                        "bucket:[%s]\n" +
                        "region:[%s]\n" +
                        "domain:[%s]\n" +
                        "tmpSecretId:[%s]\n" +
                        "tmpSecretKey:[%s]\n" +
                        "sessionToken:[%s]\n" +
                        "storage:[%s]\n",
                bucket == null ? "null":bucket,
                region == null ? "null":region,
                domain == null ? "null":domain,
                tmpSecretId == null ? "null":tmpSecretId,
                tmpSecretKey == null ? "null":"***",
                sessionToken == null ? "null":"***",
                storage == null ? "null":storage));
    }
}
