/*
 * Drives KuaiShouAbility's shares against packages installed in the shadow package manager with a
 * version and a signing certificate. Each request is read back as the next activity started by the
 * game activity. Requests are expected only for a package signed with the certificate taken from
 * the SDK's KwaiSignature class. For shareMessage, 11.7.30 is turned away and 11.7.31 accepted.
 * Media lists drop empty entries, and without the app only a toast is shown.
 */
package com.tencent.ngr.Common.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KuaiShouAbilityTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The shares start their activities from this activity, so it is set before any call.
        KuaiShouAbility.SetAppActivity(game);
        // The device's shared storage, which holds DCIM; FileProvider caches its roots across tests.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Clearing sCache makes FileProvider rebuild its roots from the storage directory set just
        // above.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shots/a.png");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
    }

    /** Installs a Kuaishou app of this version, signed with the certificate the SDK expects (or not). */
    private void install(String packageName, String version, boolean genuine) throws Exception {
        // The expected certificate is read from the SDK's KwaiSignature class by reflection, so a
        // genuine install matches whatever that class returns.
        Object kwaiSignature = ReflectionHelpers.callConstructor(Class.forName("com.kwai.opensdk.sdk.utils.KwaiSignature"));
        String certificate = ReflectionHelpers.callInstanceMethod(kwaiSignature, "getSignature");
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        // A non-genuine install gets a certificate that differs from the SDK's.
        info.signatures = new Signature[]{new Signature(genuine ? certificate : "3082")};
        // Installing a package name again replaces its earlier info, which
        // onlyAGenuineRecentAppTakesTheRequest relies on.
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    private Intent sent() {
        return shadowOf(game).getNextStartedActivity();
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void aDcimPictureGoesToTheKuaishouEditPageWithItsTags() throws Exception {
        install(KuaiShouAbility.KUAISHOU_PACKAGE_NAME, "11.8.0", true);
        KuaiShouAbility.ShareImageToEdit("/Shots/a.png", list("game", "ngr"));
        Intent share = sent();
        assertEquals(KuaiShouAbility.KUAISHOU_PACKAGE_NAME, share.getPackage());
        // The request kind appears both as the data URI's authority and as its transaction
        // parameter.
        assertEquals("SinglePicturePublish", share.getData().getAuthority());
        assertEquals("SinglePicturePublish", share.getData().getQueryParameter("transaction"));
        assertEquals(Collections.singletonList("content://" + game.getPackageName() + ".fileProvider/dcim/Shots/a.png"),
                share.getStringArrayListExtra("media_assets"));
        // Each tag gets a leading # and they are joined, so game and ngr give #game#ngr.
        assertEquals("#game#ngr", share.getStringExtra("tag"));
        assertTrue((share.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void withoutKuaishouOnlyAToastIsShown() {
        KuaiShouAbility.ShareImageToEdit("/Shots/a.png", list("t"));
        // The not-installed toast is posted, so the main looper runs before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("快手App未安装", ShadowToast.getTextOfLatestToast());
        assertNull(sent());
    }

    @Test
    public void onlyAGenuineRecentAppTakesTheRequest() throws Exception {
        // Version 11.7.30 is turned away even with the right certificate.
        install(KuaiShouAbility.KUAISHOU_PACKAGE_NAME, "11.7.30", true);
        KuaiShouAbility.shareMessage("key", "https://e.x", "t", "d");
        assertNull(sent());
        // The lite app at 11.7.31 with a foreign certificate is turned away too, while the main
        // package stays installed at 11.7.30.
        install(KuaiShouAbility.KUAISHOU_LITE_PACKAGE_NAME, "11.7.31", false);
        KuaiShouAbility.shareMessage("key", "https://e.x", "t", "d");
        assertNull(sent());
        // Reinstalling the lite package with the SDK's certificate replaces its earlier info, and
        // the request now goes to it.
        install(KuaiShouAbility.KUAISHOU_LITE_PACKAGE_NAME, "11.7.31", true);
        KuaiShouAbility.shareMessage("key", "https://e.x", "title", "desc");
        Intent share = sent();
        assertEquals(KuaiShouAbility.KUAISHOU_LITE_PACKAGE_NAME, share.getPackage());
        assertEquals("https://e.x", share.getStringExtra("webpage_url"));
        assertEquals("title", share.getStringExtra("title"));
        assertEquals("sharemessage", share.getData().getQueryParameter("transaction"));
        // The thumb extra must hold encoded image bytes that BitmapFactory can decode.
        byte[] thumb = share.getByteArrayExtra("thumb");
        assertNotNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
    }

    @Test
    public void videosGoSingleWithTheirCoverOrClippedTogether() throws Exception {
        install(KuaiShouAbility.KUAISHOU_PACKAGE_NAME, "12.0", true);
        // One video with a cover goes to SingleVideoPublish, with the cover path as an extra.
        KuaiShouAbility.publishVideo("key", list("v.mp4"), "c.png", list("a"));
        Intent single = sent();
        assertEquals("SingleVideoPublish", single.getData().getAuthority());
        assertEquals("c.png", single.getStringExtra("cover"));
        // Several videos, with the empty entry dropped, go to MultiMediaClip instead.
        KuaiShouAbility.publishVideo("key", list("v1.mp4", "", "v2.mp4"), "c.png", list());
        Intent clip = sent();
        assertEquals("MultiMediaClip", clip.getData().getAuthority());
        assertEquals(list("v1.mp4", "v2.mp4"), clip.getStringArrayListExtra("media_assets"));
        // An empty key sends nothing.
        KuaiShouAbility.publishPicture("", list("p.png"), list());
        assertNull(sent());
    }
}
