/*
 * Checks RiderActivity's WebView handling under Robolectric. It covers the start page and status
 * bar, bundled pages served from assets, which links load in place and which go to other apps, and
 * back handling decided by the page. It also covers photo capture or picking, geolocation prompts,
 * map-app navigation through the RiderAudio bridge, and native location fixes. Each test launches
 * through RiderTest, then calls the client objects the activity installed on the WebView. It reads
 * outcomes from the shadows: the last loaded URL, started intents, toasts and location listeners.
 */
package cn.callenor.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The FileChooserHost shadow supplies parseResult, so picker results can reach the page's callback
 * under Robolectric.
 */
@Config(shadows = FileChooserHost.class)
public class RiderActivityTest extends RiderTest {

    @Test public void launchLoadsLoginWithYellowStatusBarAndHallOnAlert() {
        launch(new Intent());
        assertEquals(LOGIN, shadowWeb.getLastLoadedUrl());
        assertEquals(0xFFFFCF00, activity.getWindow().getStatusBarColor());
        // The login page also needs the light-status-bar flag, so that dark icons show on the
        // coloured bar.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // A new intent with the "hall" alert extra moves a running activity to the hall page, and
        // a fresh launch with the same extra opens the hall directly.
        controller.newIntent(new Intent().putExtra("rider-alert", "hall"));
        assertEquals(HALL, shadowWeb.getLastLoadedUrl());

        launch(new Intent().putExtra("rider-alert", "hall"));
        assertEquals(HALL, shadowWeb.getLastLoadedUrl());
    }

    @Test public void bundledPagesAreServedFromAssets() throws Exception {
        launch(new Intent());
        WebViewClient client = shadowWeb.getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, request(LOCAL + "index.html", true));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        // A missing asset and a path that climbs out of the bundled folder both get a 404 response
        // rather than null.
        assertEquals(404, client.shouldInterceptRequest(web, request(LOCAL + "none.js", true)).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, request(LOCAL + "../AndroidManifest.xml", true)).getStatusCode());
        // The same path on another host returns null, so only the bundled prefix on the local host
        // is served from assets.
        assertNull(client.shouldInterceptRequest(web, request("https://api.shop.example/__rider_apk__/index.html", true)));
    }

    @Test public void linksLoadInPlaceOrGoToOtherApps() {
        launch(new Intent());
        WebViewClient client = shadowWeb.getWebViewClient();
        // A main-frame link to a bundled page returns false, so the WebView loads it itself and no
        // intent is sent.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HALL, true)));
        assertNull(nextStarted());
        // Each of these (an external web page, a dial URI and two map schemes) returns true and
        // goes out as an ACTION_VIEW intent with the unchanged URI.
        for (String url : new String[]{"https://help.example/a", "tel:10086",
                "amapuri://route/plan", "androidamap://navi"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
            Intent sent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(Uri.parse(url), sent.getData());
        }
        // This scheme and a sub-frame request for a bundled page are both handled (true), yet the
        // single check below shows neither started anything.
        assertTrue(client.shouldOverrideUrlLoading(web, request("weixin://dl/chat", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request(HALL, false)));
        assertNull(nextStarted());
    }

    @Test public void leavingLoginRestoresStatusBar() {
        launch(new Intent());
        route(HALL);
        assertNotEquals(0xFFFFCF00, activity.getWindow().getStatusBarColor());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test public void backGoesBackUnlessPageCancels() {
        launch(new Intent());
        // With history available, back first asks the page through a script containing
        // "nd-rider-back", and the page's answer decides the outcome.
        shadowWeb.setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("nd-rider-back"));
        // The same callback is answered three times: "false" leaves history alone, "true" goes
        // back once, and "true" with no history finishes the activity.
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(0, shadowWeb.getGoBackInvocations());
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWeb.setCanGoBack(false);
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(activity.isFinishing());
    }

    @Test public void photosComeFromCameraOrPicker() {
        launch(new Intent());
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;

        // With capture enabled, the chooser starts a camera intent whose EXTRA_OUTPUT is a
        // chat-photo content URI granted for both read and write.
        assertTrue(chrome.onShowFileChooser(web, page, params(true)));
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(photo.toString().startsWith("content://cn.callenor.rider.chatphoto/photo-"));
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                camera.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        // The camera returns no data on success, so the page is expected to receive the
        // EXTRA_OUTPUT URI itself.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // The output file already exists once the camera intent is built; a cancelled shot answers
        // the page with null and deletes that file.
        chrome.onShowFileChooser(web, page, params(true));
        camera = nextStarted();
        File file = new File(activity.getCacheDir(), "chat-photo/" + camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getLastPathSegment());
        assertTrue(file.exists());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        assertFalse(file.exists());

        // Without capture, the chooser starts the params' picker intent, and the picked URI passes
        // through the FileChooserHost shadow to the page.
        chrome.onShowFileChooser(web, page, params(false));
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(2));

        // Once the WebView holds a page from another site, the chooser returns false and starts
        // nothing.
        web.loadUrl("https://other.example/");
        assertFalse(chrome.onShowFileChooser(web, page, params(true)));
        assertNull(nextStarted());
    }

    @Test public void geolocationOnlyForOriginAndAskedOnce() {
        launch(new Intent());
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(origin + allow + retain);

        // Each answer is recorded as origin plus allow plus retain. The foreign origin is refused
        // at once, and the local origin triggers a permission request with code 1.
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", page);
        chrome.onGeolocationPermissionsShowPrompt("https://www.shop.example", page);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        chrome.onGeolocationPermissionsShowPrompt("https://www.shop.example", page);
        // Of the two local-origin prompts made before the permission result, only one has been
        // answered, with false.
        assertEquals(List.of("https://other.examplefalsefalse", "https://www.shop.examplefalsefalse"), answers);

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, the result answers one held callback with true, and the next prompt is
        // also allowed; retain is false every time.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://www.shop.example", page);
        assertEquals(List.of("https://other.examplefalsefalse", "https://www.shop.examplefalsefalse",
                "https://www.shop.exampletruefalse", "https://www.shop.exampletruefalse"), answers);
    }

    @Test public void mapAppsAreListedAndOpened() throws Exception {
        // The third package is installed disabled, and the listing below leaves it out.
        install("com.autonavi.minimap", true);
        install("com.baidu.BaiduMap", true);
        install("com.tencent.map", false);
        launch(new Intent());
        // The list is a JSON array string of map keys, in the order shown.
        assertEquals("[\"amap\",\"baidu\"]", bridge("getNavigationApps"));

        // The disabled app still opens when asked for by key. It receives the coordinates as
        // "lat,lng" in tocoord, since a non-blank key is passed.
        bridge("openNavigation", "tencent", 30.5, 114.25, "店", "rider-key");
        Intent sent = nextStarted();
        assertEquals("com.tencent.map", sent.getPackage());
        assertEquals("30.5,114.25", sent.getData().getQueryParameter("tocoord"));
        bridge("openNavigation", "amap", 30.5, 114.25, "店", "");
        sent = nextStarted();
        assertEquals("com.autonavi.minimap", sent.getPackage());
        assertEquals("30.5", sent.getData().getQueryParameter("dlat"));
        assertEquals("114.25", sent.getData().getQueryParameter("dlon"));
        assertEquals("店", sent.getData().getQueryParameter("dname"));
        // The last app packs the destination as "latlng:lat,lng|name:name" in one destination
        // parameter, while the one before it uses separate dlat, dlon and dname.
        bridge("openNavigation", "baidu", 30.5, 114.25, "店", "");
        sent = nextStarted();
        assertEquals("com.baidu.BaiduMap", sent.getPackage());
        assertEquals("latlng:30.5,114.25|name:店", sent.getData().getQueryParameter("destination"));

        // A blank key for the app that needs one shows a toast instead of opening, and a latitude
        // of 91 is out of range, so nothing starts.
        bridge("openNavigation", "tencent", 30.5, 114.25, "店", " ");
        assertEquals("腾讯地图导航尚未配置，请选择其他地图", ShadowToast.getTextOfLatestToast());
        bridge("openNavigation", "amap", 91.0, 114.25, "店", "");
        assertNull(nextStarted());

        // With checkActivities on, Robolectric fails starts that no activity resolves, so the
        // failed launch must surface as a toast.
        shadowOf(application).checkActivities(true);
        bridge("openNavigation", "amap", 30.5, 114.25, "店", "");
        assertEquals("地图无法打开，请检查安装情况或选择其他地图", ShadowToast.getTextOfLatestToast());
    }

    @Test public void nativeLocationReadsFreshFixOnly() throws Exception {
        launch(new Intent());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS enabled and the permission granted, a location request registers exactly one
        // update listener.
        bridge("requestLocation");
        assertEquals(1, locations.getLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        // The fix is stamped with the current elapsed-realtime clock, so readLocation treats it as
        // fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);
        // Idling the main looper delivers the simulated fix. After it, readLocation returns
        // "lat,lng" and the listener is already removed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30.5,114.25", bridge("readLocation"));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // Without the permission the stored fix is not returned, and 31 seconds later the same fix
        // is too old, so both reads give an empty string.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("", bridge("readLocation"));
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals("", bridge("readLocation"));

        bridge("requestLocation");
        assertEquals(1, locations.getLocationUpdateListeners().size());
        // Pausing the activity must unregister a pending location listener.
        controller.pause();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Installs a package with a chosen enabled flag, so the map listing can be checked against
     * installed and enabled apps.
     */
    private void install(String name, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = enabled;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    /**
     * Builds image-only chooser params. The capture flag picks between the camera path and the
     * picker, and createIntent supplies the GET_CONTENT picker intent.
     */
    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
    }
}
