/*
 * Checks that getToken returns the lowercase SHA-256 hex of path, query, body and key joined in
 * that order and encoded as UTF-8, so non-ASCII body text is hashed by its UTF-8 bytes.
 */
package com.tencent.tga.md5;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class TGASHA256EncryptUtilTest {
    @Test
    public void tokenIsTheSha256HexOfPathQueryBodyAndKey() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("/p?a=1{\"b\":\"é\"}k".getBytes(StandardCharsets.UTF_8));
        // The %064x format keeps leading zero bytes, so the expected hex always has 64 characters.
        assertEquals(String.format("%064x", new BigInteger(1, digest)),
                TGASHA256EncryptUtil.getToken("/p", "?a=1", "{\"b\":\"é\"}", "k"));
    }
}
