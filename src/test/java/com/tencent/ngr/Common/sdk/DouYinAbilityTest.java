/*
 * Drives DouYinAbility's share calls against packages installed in the shadow package manager.
 * Each request is read back as the next activity the game activity started. Pictures are given as
 * paths under DCIM, and the share sends them as FileProvider content URIs; setUp writes one such
 * file. The tests expect nothing to be started when a key, a file or a required field is missing.
 * Where no app is installed, they expect only a toast.
 */
package com.tencent.ngr.Common.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
public class DouYinAbilityTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The shares start their activities from this activity, so it is set before any call.
        DouYinAbility.SetAppActivity(game);
        // The device's shared storage, which holds DCIM; FileProvider caches its roots across tests.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Clearing sCache makes FileProvider rebuild its roots from the storage directory set just
        // above.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The file content is arbitrary; the missing-file case only differs by the file not
        // existing.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Shots/a.png");
        shot.getParentFile().mkdirs();
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package lets the ability's installed checks see it.
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    private Intent sent() {
        // Returns and removes the next started activity, or returns null when there is none. This
        // is how the tests assert that nothing was sent.
        return shadowOf(game).getNextStartedActivity();
    }

    private static ArrayList<String> list(String... items) {
        // Wraps the items in an ArrayList so they compare directly with string-array-list extras.
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void aDcimPictureGoesToTheDouyinEditPage() {
        install(DouYinAbility.DOUYIN_PACKAGE_NAME);
        // The path is taken relative to DCIM, so /Shots/a.png becomes dcim/Shots/a.png behind the
        // <package>.fileProvider authority.
        DouYinAbility.ShareImageToEdit("/Shots/a.png", "short", "a description", list("t1", ""), "{\"k\":1}");
        Intent share = sent();
        assertEquals(DouYinAbility.DOUYIN_PACKAGE_NAME, share.getPackage());
        assertEquals(Collections.singletonList("content://" + game.getPackageName() + ".fileProvider/dcim/Shots/a.png"),
                share.getStringArrayListExtra("media_paths"));
        assertEquals("short", share.getStringExtra("short_title"));
        assertEquals("a description", share.getStringExtra("title"));
        // The empty hashtag is dropped, leaving only t1.
        assertEquals(Collections.singletonList("t1"), share.getStringArrayListExtra("hashtags"));
        assertEquals("share_state", share.getStringExtra("state"));
        // The last argument's JSON text is carried unchanged as open_anchor_extra inside the
        // extras bundle.
        assertEquals("{\"k\":1}", share.getBundleExtra("extras").getString("open_anchor_extra"));
        // The default of true makes this fail if the extra is missing, so it must be present and
        // false.
        assertFalse(share.getBooleanExtra("share_to_publish", true));

        // A file that does not exist under DCIM sends nothing.
        DouYinAbility.ShareImageToEdit("/Shots/missing.png", "short", "d", list(), "{}");
        assertNull(sent());
    }

    @Test
    public void withoutDouyinOnlyAToastIsShown() {
        DouYinAbility.ShareImageToEdit("/Shots/a.png", "s", "d", list(), "{}");
        DouYinAbility.ShareImageToFriend("/Shots/a.png");
        // The not-installed toast is posted, so the looper is idled before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("抖音App未安装", ShadowToast.getTextOfLatestToast());
        assertNull(sent());
        assertFalse(DouYinAbility.isAppInstalled());
        // Without the app, contact sharing is unsupported even with a key.
        assertFalse(DouYinAbility.isSupportShareToContacts("key"));
    }

    @Test
    public void aPictureGoesToAFriendThroughTheLiteApp() {
        // Only the lite package is installed, and the friend share goes to it with the
        // contact-share action.
        install(DouYinAbility.DOUYIN_LITE_PACKAGE_NAME);
        DouYinAbility.ShareImageToFriend("/Shots/a.png");
        Intent share = sent();
        assertEquals(DouYinAbility.DOUYIN_LITE_PACKAGE_NAME, share.getPackage());
        assertEquals("com.bytedance.sdk.open.action.SHARE_TO_CONTACT", share.getAction());
        assertEquals(1, share.getStringArrayListExtra("media_paths").size());
        // open_anchor_extra is "{}" even though ShareImageToFriend takes only the path.
        assertEquals("{}", share.getBundleExtra("extras").getString("open_anchor_extra"));
    }

    @Test
    public void videosMixesAndPicturesBuildTheirRequests() {
        install(DouYinAbility.DOUYIN_PACKAGE_NAME);
        // With a key and the main app installed, the video goes to the publish page.
        DouYinAbility.shareVideoToPublisher("key", "v.mp4", list("a", "b"), "Trip", "desc", "st", "{}");
        Intent video = sent();
        assertEquals("video", video.getStringExtra("media_type"));
        // A default of false makes these checks require the extras to be present and true.
        assertTrue(video.getBooleanExtra("share_to_publish", false));
        assertTrue(video.getBooleanExtra("new_share", false));
        assertEquals(list("4:a", "4:b"), video.getStringArrayListExtra("title_markers"));

        // Empty entries in media lists are dropped: two picture paths give one.
        DouYinAbility.shareImagesToEdit("key", list("", "a"), null, "n", "d", "st", "{}");
        assertEquals(list("a"), sent().getStringArrayListExtra("media_paths"));
        // Three video paths give two once the empty entry is dropped.
        DouYinAbility.shareVideosToEdit("key", list("v1", "", "v2"), null, "n", "d", "st", "{}");
        assertEquals(list("v1", "v2"), sent().getStringArrayListExtra("media_paths"));
        DouYinAbility.shareMixItemToEdit("key", list("a", "v"), list("t"), "n", "d", "st", "{}");
        assertEquals("mix", sent().getStringExtra("media_type"));
        DouYinAbility.shareImage("key", "p.png", "st", "{}");
        assertEquals(list("p.png"), sent().getStringArrayListExtra("media_paths"));
        // An empty picture path starts nothing.
        DouYinAbility.shareImage("key", "", "st", "{}");
        // An empty key starts nothing either; one null check covers both calls, since either
        // request would have queued an activity.
        DouYinAbility.shareVideoToPublisher("", "v.mp4", null, "n", "d", "st", "{}");
        assertNull(sent());
    }

    @Test
    public void cardsGoToContactsOnlyWhenComplete() {
        install(DouYinAbility.DOUYIN_PACKAGE_NAME);
        // A card without a title is not sent.
        DouYinAbility.shareH5ToContacts("key", "https://e.x", "", "desc", null, "st", "{}");
        assertNull(sent());
        DouYinAbility.shareH5ToContacts("key", "https://e.x", "title", "desc", "https://e.x/t.png", "st", "{}");
        Intent h5 = sent();
        assertEquals("https://e.x", h5.getStringExtra("html"));
        assertEquals("desc", h5.getStringExtra("html_description"));
        DouYinAbility.shareMiniAppToContacts("key", "app1", "t", "pages/i", "q=1", "");
        // The mini-app fields go into a micro_app bundle, with app_id set from app1 and no
        // image_id in this call.
        Intent card = sent();
        assertEquals("ww", card.getStringExtra("state"));
        assertEquals("app1", card.getBundleExtra("micro_app").getString("app_id"));
        assertNull(card.getBundleExtra("micro_app").getString("image_id"));
    }

    @Test
    public void capabilitiesNeedAKeyAndTheApp() {
        // Without an app, an empty key gives no support; after the main app is installed, an empty
        // key still gives no file-provider support.
        assertFalse(DouYinAbility.isSupportShareToPublish(""));
        // The HOTSOON package counts as installed, but it is neither the main nor the lite app and
        // offers no mixed share.
        install(DouYinAbility.DOUYIN_HOTSOON_PACKAGE_NAME);
        assertTrue(DouYinAbility.isAppInstalled());
        assertFalse(DouYinAbility.isAppInstalledMainLite());
        assertFalse(DouYinAbility.isSupportMixShare("key"));
        install(DouYinAbility.DOUYIN_PACKAGE_NAME);
        assertTrue(DouYinAbility.isSupportShareToPublish("key"));
        assertTrue(DouYinAbility.isSupportMixShare("key"));
        assertTrue(DouYinAbility.isShareSupportFileProvider("key"));
        assertFalse(DouYinAbility.isShareSupportFileProvider(""));
    }
}
