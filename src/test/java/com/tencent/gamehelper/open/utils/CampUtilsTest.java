/*
 * Checks the camp utility helpers. The XXTEA cipher round-trips texts of several lengths under an
 * MD5-derived key and does not give the text back under another key. The MD5 helper returns
 * lowercase hex. UrlUtil.concatParams merges query params using one of three strategies.
 */
package com.tencent.gamehelper.open.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CampUtilsTest {

    @Test
    public void xxteaRoundTripsAnyLengthAndNeedsTheKey() {
        // The key is the hex MD5 string of a word, taken as ASCII bytes.
        byte[] key = CampMd5Util.getMD5("app142").getBytes(StandardCharsets.US_ASCII);
        // One byte, four bytes, and a longer mix of JSON and non-ASCII text cover short input and
        // multi-byte characters.
        for (String text : new String[]{"a", "abcd", "{\"ca_sub1\":\"q\",\"ext\":{\"install_camp\":1}} 营地"}) {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            byte[] cipher = CampXXTEA.encrypt(plain, key);
            // The cipher's leading bytes differ from the plain text, which shows the data was
            // actually transformed.
            assertFalse(Arrays.equals(plain, Arrays.copyOf(cipher, plain.length)));
            assertArrayEquals(plain, CampXXTEA.decrypt(cipher, key));
            byte[] other = CampXXTEA.decrypt(cipher, "wrong-key-wrong-key".getBytes(StandardCharsets.US_ASCII));
            assertFalse(Arrays.equals(plain, other));
        }
        // The known MD5 of "a", in lowercase hex.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", CampMd5Util.getMD5("a"));
    }

    @Test
    public void paramsAreReplacedKeptOrAddedByStrategy() {
        Map<String, Object> params = Collections.singletonMap("x", 2);
        // For an existing x=1: KEEP_NEW replaces it with 2, KEEP_OLD keeps 1, and KEEP_ALL appends
        // a second x. A URL with no query just gains "?x=2", even under KEEP_OLD.
        assertEquals("h://a?x=2&y=3", UrlUtil.concatParams("h://a?x=1&y=3", params, UrlUtil.KEEP_NEW));
        assertEquals("h://a?x=1&y=3", UrlUtil.concatParams("h://a?x=1&y=3", params, UrlUtil.KEEP_OLD));
        assertEquals("h://a?x=1&x=2", UrlUtil.concatParams("h://a?x=1", params, UrlUtil.KEEP_ALL));
        assertEquals("h://a?x=2", UrlUtil.concatParams("h://a", params, UrlUtil.KEEP_OLD));
    }
}
