/*
 * Plays the engine's side of the ngr device jobs on a simulated phone under Robolectric, printing
 * every result. The run first builds the phone state that later calls read: a media provider,
 * shared storage with StatFs figures, and installed packages (a launchable app, Douyin, and a
 * signed Kuaishou). It then saves a picture, reads device facts, and opens the app. A location
 * request is answered by a simulated GPS fix and a geocoder address, and a camera permission
 * request is answered through onRequestPermissionsResult. The saved picture and a web page are
 * shared. Last, a media row shaped like a screenshot is inserted while ScreenShotHelper watches.
 */
package ngr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.epicgames.ue4.GameActivity;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.ngr.LocationService;
import com.tencent.ngr.PermissionService;
import com.tencent.ngr.ScreenShotHelper;
import com.tencent.ngr.Utility;
import com.tencent.ngr.Common.sdk.DouYinAbility;
import com.tencent.ngr.Common.sdk.KuaiShouAbility;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import media.MediaStoreProvider;
import small.ShadowLocationService;
import small.ShadowPermissionService;

/**
 * Does the engine's part for the ngr device jobs, on a phone played by Robolectric (a gallery,
 * Douyin and a genuine Kuaishou installed, a GPS fix): saves a picture into DCIM/Shots, reads the
 * device facts, checks and opens -Dapp (default com.example.other), asks for one location at -Dlat,
 * -Dlon whose address is -Daddress ("province,city,district,adcode"), asks for the camera permission,
 * shares the saved picture to Douyin and Kuaishou and the web page -Dpage (default https://e.x/ngr) to
 * Kuaishou, and watches for a screenshot, printing each result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NgrHost {
    public static void main(String[] args) {
        // Runs the test through JUnitCore so it can start from a plain main; the exit code is 0
        // only on success.
        System.exit(JUnitCore.runClasses(NgrHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String app = System.getProperty("app", "com.example.other");
        double lat = Double.parseDouble(System.getProperty("lat", "39.9288"));
        double lon = Double.parseDouble(System.getProperty("lon", "116.4164"));
        // The -Daddress value must have four comma-separated parts (province, city, district,
        // adcode). With fewer parts, address[3] at the adcode step throws
        // ArrayIndexOutOfBoundsException.
        String[] address = System.getProperty("address", "北京市,北京市,东城区,110101").split(",");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        PackageManager pm = game.getPackageManager();

        // The phone: its gallery, shared storage and installed apps.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // External storage is pointed at the path Robolectric gives for the public storage root,
        // so the StatFs figures and the DCIM save below resolve under one directory.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The stats are registered on the directory set just above, so this must come after it.
        // Robolectric's StatFs uses 4096-byte blocks, so 8,000,000 blocks make 32,768,000,000
        // bytes, half of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8_000_000, 4_000_000, 4_000_000);
        // The target app gets no signature; only Kuaishou is installed with a certificate.
        install(pm, app, "1.0", null);
        ComponentName main = new ComponentName(app, app + ".Main");
        // A main activity with a MAIN/LAUNCHER filter lets the package manager resolve a launch
        // intent for the app, which OpenApp needs to start something.
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        install(pm, DouYinAbility.DOUYIN_PACKAGE_NAME, "30.0", null);
        // KwaiSignature is loaded and called reflectively, and the signature string it returns
        // becomes Kuaishou's certificate. That lets the SDK's signature comparison see a matching
        // value.
        Object kwaiSignature = ReflectionHelpers.callConstructor(Class.forName("com.kwai.opensdk.sdk.utils.KwaiSignature"));
        install(pm, KuaiShouAbility.KUAISHOU_PACKAGE_NAME, "12.0.0",
                ReflectionHelpers.<String>callInstanceMethod(kwaiSignature, "getSignature"));

        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(0, 102, 204));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The 64x64 bitmap is filled with a single colour and compressed losslessly to PNG; those
        // bytes are what SaveImageToDCIM receives along with the size.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The file lands as share.png under the /Shots folder, and the Douyin and Kuaishou shares
        // later refer to it by that same relative path.
        System.out.println("SaveImageToDCIM(share.png, /Shots) = "
                + Utility.SaveImageToDCIM(png.toByteArray(), 64, 64, "share.png", "/Shots", game));
        System.out.println("GetAndroidSDKVersion = " + Utility.GetAndroidSDKVersion()
                + ", GetSdCardStorageSizeMB = " + Utility.GetSdCardStorageSizeMB());
        System.out.println("IsAppInstalled(" + app + ") = " + Utility.IsAppInstalled(game, app)
                + ", OpenApp = " + Utility.OpenApp(game, app)
                + ", started " + shadowOf(game).getNextStartedActivity().getComponent().flattenToShortString());

        // Fine-location permission and privacy consent are both set before queryLocation, so the
        // request can go ahead instead of failing straight away.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationService.setUserAgreePrivacy(true);
        LocationService.queryLocation();
        // The Geocoder inside TencentLocationManager is read reflectively so its shadow can be
        // given the address to return.
        Geocoder geocoder = ReflectionHelpers.getField(TencentLocationManager.getInstance(game), "geocoder");
        Address where = new Address(Locale.CHINA);
        where.setAdminArea(address[0]);
        where.setLocality(address[1]);
        where.setSubLocality(address[2]);
        Bundle extras = new Bundle();
        // The adcode has no Address field, so it travels in the extras bundle under the key
        // "adcode".
        extras.putString("adcode", address[3]);
        where.setExtras(extras);
        // setFromLocation makes the geocoder answer with this one address for any coordinates it
        // is asked about.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(where));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix goes to the system LocationManager as a GPS update, but its listeners run only
        // when the main looper is idled on the next line.
        shadowOf(game.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowLocationService collects the onLocationRsp payloads and onFailed calls, and both
        // are printed to show which path was taken.
        System.out.println("onLocationRsp " + ShadowLocationService.locations + ", onFailed " + ShadowLocationService.failures.size());

        PermissionService.SetActivity(game);
        // This first check runs before the camera permission is granted, so it shows the denied
        // status.
        System.out.println("CheckPermissionStatus(CAMERA) = " + PermissionService.CheckPermissionStatus(Manifest.permission.CAMERA));
        PermissionService.RequestPermission(Manifest.permission.CAMERA);
        // The permission is granted in the application first and then the result callback is
        // delivered, so the later check and the callback agree. The request code is taken from the
        // last request the activity recorded, so it matches what RequestPermission used.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionService.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("nativeRequestPermissionsResult " + ShadowPermissionService.results
                + ", CheckPermissionStatus(CAMERA) = " + PermissionService.CheckPermissionStatus(Manifest.permission.CAMERA));

        DouYinAbility.SetAppActivity(game);
        // The picture path is the relative /Shots/share.png saved earlier; the tag list is wrapped
        // in a mutable ArrayList.
        DouYinAbility.ShareImageToEdit("/Shots/share.png", "ngr", "A shot from the game", new ArrayList<>(Arrays.asList("ngr")), "{}");
        // Each share starts an activity on the game, and each getNextStartedActivity consumes one
        // intent, so the Douyin, Kuaishou and web-page intents are read in the order they were
        // sent.
        Intent douyin = shadowOf(game).getNextStartedActivity();
        System.out.println("Douyin share: " + douyin + " " + douyin.getExtras());
        KuaiShouAbility.SetAppActivity(game);
        KuaiShouAbility.ShareImageToEdit("/Shots/share.png", new ArrayList<>(Arrays.asList("game", "ngr")));
        Intent kuaishou = shadowOf(game).getNextStartedActivity();
        System.out.println("Kuaishou share: " + kuaishou + " " + kuaishou.getExtras());
        KuaiShouAbility.shareMessage("ngr-app", System.getProperty("page", "https://e.x/ngr"), "ngr", "A page from the game");
        Intent page = shadowOf(game).getNextStartedActivity();
        // getByteArrayExtra returns null when the intent has no "thumb" extra, and .length then
        // throws.
        System.out.println("Kuaishou web-page share: " + page.getStringExtra("webpage_url") + ", thumbnail "
                + page.getByteArrayExtra("thumb").length + " bytes");

        // The listener has to be set before start, so a screenshot seen after start reaches it.
        ScreenShotHelper.getInstance().setScreenShotListener(() -> System.out.println("onShot: a screenshot was taken"));
        ScreenShotHelper.getInstance().start(game);
        ContentValues shot = new ContentValues();
        // The row imitates a phone screenshot: it sits in Pictures/Screenshots with a Screenshot_
        // name. DATE_TAKEN comes from Robolectric's system clock, not from the real wall clock.
        shot.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots");
        shot.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_1.png");
        shot.put(MediaStore.Images.Media.DATE_TAKEN, ShadowSystem.currentTimeMillis());
        // The insert goes to the media provider set up at the start, which triggers the content
        // observers watching EXTERNAL_CONTENT_URI.
        game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        // Idling the main looper delivers the observer callback, so "onShot" can print before stop
        // removes the watcher.
        shadowOf(Looper.getMainLooper()).idle();
        ScreenShotHelper.getInstance().stop();
    }

    /**
     * Registers a package with the given name and version name in Robolectric's package manager.
     */
    private static void install(PackageManager pm, String name, String version, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        // A null certificate leaves signatures unset. A non-null one becomes a single Signature
        // built from that string, so the string must be in a form Signature's constructor accepts.
        if (certificate != null) {
            info.signatures = new Signature[]{new Signature(certificate)};
        }
        shadowOf(pm).installPackage(info);
    }
}
