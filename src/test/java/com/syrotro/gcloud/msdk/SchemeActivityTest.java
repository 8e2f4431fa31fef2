/*
 * Checks that SchemeActivity forwards a custom-scheme deep link to the game activity with its
 * query as extras, keeps the link in SCHEME_URI and finishes, and that a link of another scheme
 * starts nothing.
 */
package com.syrotro.gcloud.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {
    @Test
    public void deepLinkOpensTheGameActivityWithItsQuery() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tencentmsdk1://open?a=1&b=2"));
        SchemeActivity activity = Robolectric.buildActivity(SchemeActivity.class, link).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.epicgames.ue4.GameActivity", started.getComponent().getClassName());
        // Each query pair becomes a string extra; only a is checked here.
        assertEquals("1", started.getStringExtra("a"));
        assertEquals("true", started.getStringExtra(SchemeActivity.FROM_MSDK_SCHEME_ACTIVITY));
        assertEquals(link.getData(), SchemeActivity.SCHEME_URI);
        assertTrue(activity.isFinishing());

        // SCHEME_URI is static, so it is cleared first to show that the https link leaves it
        // unset.
        SchemeActivity.resetUri();
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open?a=1"));
        activity = Robolectric.buildActivity(SchemeActivity.class, other).create().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(SchemeActivity.SCHEME_URI);
        // The activity finishes whether or not it forwarded.
        assertTrue(activity.isFinishing());
    }
}
