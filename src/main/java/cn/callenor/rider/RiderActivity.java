/*
 * Hosts a WebView whose app pages are served from the APK's "web" assets under a fixed HTTPS
 * origin and path prefix, and links those pages to native features. The WebViewClient answers
 * local URLs from assets, keeps subframes and unknown schemes from navigating, and hands a few
 * schemes to other apps. The WebChromeClient sends file choosing to a picker or to the camera
 * through ChatPhotoProvider, and grants geolocation only to the origin. A JavaScript object named
 * RiderAudio lets the page drive RiderAlerts, open map apps and read a native location fix.
 * Permission requests and activity results are paired by request code, and location updates stop
 * when the activity leaves the foreground.
 */
package cn.callenor.rider;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;

import org.json.JSONArray;

public final class RiderActivity extends Activity {
    private static final String ORIGIN = "https://www.shop.example";
    private static final String PREFIX = "/__rider_apk__/";
    /**
     * The default entry route is the login page of the hash router. onCreate loads the hall route
     * instead when the launch intent carries "hall".
     */
    private static final String START = ORIGIN + PREFIX + "index.html#/pkg-rider/pages/rider-login/index";

    private WebView web;
    private MediaPlayer player;
    private LocationManager locations;
    private LocationListener locationListener;
    private GeolocationPermissions.Callback locationCallback;
    /**
     * The pending file-chooser callback. It is answered with null before being replaced, and it is
     * cleared once finishFileSelection delivers a result.
     */
    private ValueCallback<Uri[]> selectedImages;
    /**
     * Non-null only while a camera capture is pending; on success the same URI becomes the chosen
     * image.
     */
    private Uri cameraImage;
    /**
     * Written by the location listener on the main thread and read by readLocation on the
     * JavaScript bridge thread, hence volatile.
     */
    private volatile Location lastFix;
    /**
     * True while the current URL passes isLocal; every bridge action that changes alerts checks it
     * and does nothing when it is false.
     */
    private volatile boolean localPage;
    /**
     * Saved before any change so updateStatusBar can restore the original color and flags.
     */
    private int defaultStatusColor;
    private int defaultSystemUi;
    /**
     * True between onResume and onPause; startNativeLocation refuses to start while it is false.
     */
    private boolean foreground;
    /**
     * Set the first time and never reset, so startNativeLocation asks for location permission at
     * most once per activity instance.
     */
    private boolean requestedNativePermission;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // From API 33, back gestures arrive through OnBackInvokedDispatcher. They are routed to
        // the same onBackPressed that older versions call.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        defaultStatusColor = getWindow().getStatusBarColor();
        defaultSystemUi = getWindow().getDecorView().getSystemUiVisibility();
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setGeolocationEnabled(true);
        // File and content URLs are disabled; app pages reach the WebView only through
        // shouldInterceptRequest.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new AudioBridge(), "RiderAudio");
        web.setWebViewClient(new WebViewClient() {
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Runs on each history update, so localPage and the status bar follow the current
                // URL, including route changes inside the page.
                localPage = url != null && isLocal(Uri.parse(url));
                updateStatusBar(url);
            }

            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning null lets the WebView load non-local URLs normally.
                if (!isLocal(uri)) return null;
                // isLocal guarantees the path starts with PREFIX, so the substring is in range.
                // For example, path "/__rider_apk__/js/app.js" gives name "js/app.js" and asset
                // "web/js/app.js", and a bare prefix gives "index.html".
                String name = uri.getPath().substring(PREFIX.length());
                if (name.isEmpty()) name = "index.html";
                // Names containing ".." or a backslash get a 404 instead of an asset lookup.
                if (name.contains("..") || name.contains("\\")) return missing();
                try {
                    String type;
                    // JS and CSS are typed explicitly. Other names use URLConnection's guess, and
                    // fall back to application/octet-stream when that returns null.
                    if (name.endsWith(".js")) type = "application/javascript";
                    else if (name.endsWith(".css")) type = "text/css";
                    else type = URLConnection.guessContentTypeFromName(name);
                    return new WebResourceResponse(type != null ? type : "application/octet-stream",
                            "UTF-8", getAssets().open("web/" + name));
                } catch (IOException exception) {
                    // An asset that does not exist makes open throw, and the request is answered
                    // with a 404.
                    return missing();
                }
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // All subframe navigations are cancelled.
                if (!request.isForMainFrame()) return true;
                if (isLocal(uri)) return false;
                String scheme = uri.getScheme();
                // Only these schemes are passed to another app with ACTION_VIEW; every other
                // non-local URL is cancelled. If no app handles the URI, the exception is
                // swallowed and nothing happens.
                if ("https".equals(scheme) || "tel".equals(scheme)
                        || "amapuri".equals(scheme) || "androidamap".equals(scheme)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ignored) {}
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // File choosing works only on local pages. Returning false tells the WebView that
                // no chooser will be shown.
                if (!isLocal(Uri.parse(view.getUrl()))) return false;
                // An earlier unanswered request receives null so it is released before the new
                // callback replaces it.
                if (selectedImages != null) selectedImages.onReceiveValue(null);
                selectedImages = callback;
                cameraImage = null;
                try {
                    Intent intent = params.createIntent();
                    // A capture request swaps the chooser intent for a camera intent that writes
                    // to a fresh provider URI. ClipData plus the grant flags give the camera app
                    // read and write access to that URI.
                    if (params.isCaptureEnabled()) {
                        cameraImage = ChatPhotoProvider.newPhoto(RiderActivity.this);
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImage);
                        intent.setClipData(ClipData.newRawUri("photo", cameraImage));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // Request code 3 is matched in onActivityResult.
                    startActivityForResult(intent, 3);
                } catch (IOException | ActivityNotFoundException | SecurityException ignored) {
                    // On failure the callback receives null, and any photo file already created is
                    // deleted through the provider.
                    finishFileSelection(null);
                    Toast.makeText(RiderActivity.this, "无法打开相机或相册", Toast.LENGTH_SHORT)
                            .show();
                }
                // Returning true commits to answering the callback, which finishFileSelection does
                // on every path.
                return true;
            }

            @Override public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                // Other origins are refused. Passing retain as false means the WebView does not
                // remember the decision.
                if (!ORIGIN.equals(origin)) {
                    callback.invoke(origin, false, false);
                } else if (hasLocation()) {
                    callback.invoke(origin, true, false);
                } else if (locationCallback == null) {
                    locationCallback = callback;
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 1);
                } else {
                    callback.invoke(origin, false, false);
                }
            }
        });
        setContentView(web);
        updateStatusBar(START);
        // The "hall" extra opens the hall route instead of login; the status bar follows through
        // doUpdateVisitedHistory.
        web.loadUrl("hall".equals(getIntent().getStringExtra("rider-alert"))
                ? ORIGIN + PREFIX + "index.html#/pkg-rider/pages/rider-hall/index"
                : START);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 3) return;
        // A successful capture returns the provider URI. Otherwise parseResult reads the picker's
        // selection from data and returns null on cancel.
        Uri[] images = result == RESULT_OK && cameraImage != null
                ? new Uri[]{cameraImage}
                : WebChromeClient.FileChooserParams.parseResult(result, data);
        finishFileSelection(images);
    }

    private void finishFileSelection(Uri[] images) {
        if (cameraImage != null) {
            // Takes back the grant given to the camera app. When there is no result, the temp file
            // is deleted through ChatPhotoProvider.delete.
            revokeUriPermission(cameraImage, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (images == null) getContentResolver().delete(cameraImage, null, null);
        }
        cameraImage = null;
        // The field is cleared before the callback runs, so a chooser opened from inside the
        // callback is not answered with null by onShowFileChooser.
        ValueCallback<Uri[]> callback = selectedImages;
        selectedImages = null;
        if (callback != null) callback.onReceiveValue(images);
    }

    private void updateStatusBar(String url) {
        // Only the login fragment gets the fixed color and the light-status-bar flag, which draws
        // dark icons; any other URL restores the saved defaults. For
        // ".../index.html#/pkg-rider/pages/rider-login/index", the fragment is
        // "/pkg-rider/pages/rider-login/index".
        boolean light = url != null && "/pkg-rider/pages/rider-login/index".equals(
                Uri.parse(url).getFragment());
        getWindow().setStatusBarColor(light ? 0xFFFFCF00 : defaultStatusColor);
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(light
                ? defaultSystemUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : defaultSystemUi);
    }

    private static boolean isLocal(Uri uri) {
        return "https".equals(uri.getScheme()) && ORIGIN.substring(8).equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getPath() != null && uri.getPath().startsWith(PREFIX);
    }

    /**
     * Builds a 404 response with an empty body, used for rejected or missing assets.
     */
    private static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private boolean hasLocation() {
        // Either a fine or a coarse grant counts as having location.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Answers the geolocation prompt stored in onGeolocationPermissionsShowPrompt with the
        // current grant state, then clears it so a new prompt can wait.
        if (request == 1 && locationCallback != null) {
            locationCallback.invoke(ORIGIN, hasLocation(), false);
            locationCallback = null;
        }
        // Code 2 comes from startNativeLocation, which is retried once permission is granted.
        if (request == 2 && hasLocation()) startNativeLocation();
        if (request == 54) RiderAlerts.start(this);
    }

    private void stopNativeLocation() {
        // Does nothing without a listener, so onPause, onDestroy, the timeout and the listener
        // itself can each call it.
        if (locationListener == null) return;
        locations.removeUpdates(locationListener);
        locationListener = null;
    }

    private void startNativeLocation() {
        // Starts only in the foreground and only when no request is already running.
        if (!foreground || locations == null || locationListener != null) return;
        if (!hasLocation()) {
            // After the single permission request, later calls return without asking again.
            if (requestedNativePermission) return;
            requestedNativePermission = true;
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 2);
            return;
        }
        // The listener is single-shot: the first live fix is stored and all updates stop.
        LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                lastFix = location;
                stopNativeLocation();
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };
        locationListener = listener;
        boolean active = false;
        // The GPS and network providers share one listener, so the first fix from either stops
        // both.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!locations.isProviderEnabled(provider)) continue;
                Location cached = locations.getLastKnownLocation(provider);
                // A cached fix less than 30 s old is taken when it is newer than lastFix, so
                // readLocation may answer before any live update arrives.
                if (isFresh(cached) && (lastFix == null || cached.getElapsedRealtimeNanos()
                        > lastFix.getElapsedRealtimeNanos())) {
                    lastFix = cached;
                }
                // Asks for updates at least 1000 ms apart with no minimum distance.
                locations.requestLocationUpdates(provider, 1000L, 0F, listener);
                active = true;
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        // When no provider could be registered, the listener is cleared so a later call can try
        // again.
        if (!active) {
            locationListener = null;
            return;
        }
        // Give up on this request if no fix arrives in time
        web.postDelayed(() -> {
            // The identity check makes the 14,000 ms timeout stop only the request it was posted
            // for, not a newer one started after it.
            if (locationListener == listener) stopNativeLocation();
        }, 14_000L);
    }

    private static boolean isFresh(Location location) {
        // 30,000,000,000 ns is 30 s, measured on the elapsed-realtime clock, so changes to the
        // wall clock do not affect freshness.
        return location != null
                && SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
                < 30_000_000_000L;
    }

    private void releasePlayer() {
        if (player == null) return;
        player.release();
        player = null;
    }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        web.onResume();
        RiderAlerts.start(this);
        if ("settings".equals(getIntent().getStringExtra("rider-alert"))) {
            // The extra is removed so the settings screen opens once, not on every resume.
            getIntent().removeExtra("rider-alert");
            RiderAlerts.settings(this);
        }
    }

    @Override protected void onPause() {
        // foreground is cleared before stopping, so startNativeLocation cannot start again while
        // paused.
        foreground = false;
        stopNativeLocation();
        web.onPause();
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets onResume see the new intent's extras, such as "settings".
        setIntent(intent);
        if ("hall".equals(intent.getStringExtra("rider-alert"))) {
            web.loadUrl(ORIGIN + PREFIX + "index.html#/pkg-rider/pages/rider-hall/index");
        }
    }

    @Override protected void onDestroy() {
        releasePlayer();
        stopNativeLocation();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (web == null) return;
        // The page may cancel the event to handle back navigation itself
        web.evaluateJavascript(
                "window.dispatchEvent(new Event('nd-rider-back',{cancelable:true}))",
                value -> {
                    // value is the JSON result of dispatchEvent. It is "false" only when the page
                    // cancelled the event. With no history left, back leaves the app.
                    if ("false".equals(value)) return;
                    if (web.canGoBack()) web.goBack(); else finish();
                });
    }

    private final class AudioBridge {
        @JavascriptInterface public void playNewOrder() {
            runOnUiThread(() -> { if (localPage) RiderAlerts.start(RiderActivity.this); });
        }
        @JavascriptInterface public void configureOrderAlerts(
                String ringtone, String repeatMode, boolean vibrate) {
            runOnUiThread(() -> {
                if (localPage)
                    RiderAlerts.configure(RiderActivity.this, ringtone, repeatMode, vibrate);
            });
        }
        @JavascriptInterface public void notifyNewOrders(String orderNos) {
            runOnUiThread(() -> { if (localPage) RiderAlerts.submit(RiderActivity.this, orderNos); });
        }
        @JavascriptInterface public void stopOrderAlerts() {
            runOnUiThread(() -> { if (localPage) RiderAlerts.logout(RiderActivity.this); });
        }
        @JavascriptInterface public void showAlertSettings() {
            runOnUiThread(() -> { if (localPage) RiderAlerts.settings(RiderActivity.this); });
        }
        /**
         * Returns a JSON array string of the keys in names whose package is installed and enabled,
         * in array order. Missing packages are skipped, so with none installed the result is "[]".
         */
        @JavascriptInterface public String getNavigationApps() {
            JSONArray values = new JSONArray();
            String[] names = {"tencent", "amap", "baidu"};
            String[] packages = {
                    "com.tencent.map", "com.autonavi.minimap", "com.baidu.BaiduMap"
            };
            for (int i = 0; i < names.length; i++) {
                try {
                    if (getPackageManager().getApplicationInfo(packages[i], 0).enabled) {
                        values.put(names[i]);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
            return values.toString();
        }
        @JavascriptInterface public void openNavigation(
                String app, double lat, double lng, String name, String refererValue) {
            // NaN, infinite or out-of-range coordinates return before anything is built; for
            // example, lat 91 does nothing.
            if (Double.isNaN(lat) || Double.isInfinite(lat) || Math.abs(lat) > 90
                    || Double.isNaN(lng) || Double.isInfinite(lng) || Math.abs(lng) > 180) return;
            runOnUiThread(() -> {
                // For example, lat 31.2 and lng 121.5 give "31.2,121.5".
                String coord = lat + "," + lng;
                Uri.Builder builder;
                String pkg;
                if ("tencent".equals(app)) {
                    // The first map key needs a non-blank referer; without one, a toast is shown
                    // and nothing opens.
                    if (refererValue == null || refererValue.trim().isEmpty()) {
                        Toast.makeText(RiderActivity.this,
                                "腾讯地图导航尚未配置，请选择其他地图", Toast.LENGTH_LONG).show();
                        return;
                    }
                    builder = new Uri.Builder().scheme("qqmap").authority("map")
                            .path("/routeplan")
                            .appendQueryParameter("type", "bike")
                            .appendQueryParameter("fromcoord", "CurrentLocation")
                            .appendQueryParameter("to", name)
                            .appendQueryParameter("tocoord", coord)
                            .appendQueryParameter("referer", refererValue);
                    pkg = "com.tencent.map";
                } else if ("amap".equals(app)) {
                    builder = new Uri.Builder().scheme("amapuri").authority("route")
                            .path("/plan/").appendQueryParameter("sourceApplication", "示例骑手")
                            .appendQueryParameter("dlat", String.valueOf(lat))
                            .appendQueryParameter("dlon", String.valueOf(lng))
                            .appendQueryParameter("dname", name)
                            .appendQueryParameter("dev", "0")
                            .appendQueryParameter("t", "3");
                    pkg = "com.autonavi.minimap";
                } else if ("baidu".equals(app)) {
                    builder = new Uri.Builder().scheme("baidumap").authority("map")
                            .path("/direction").appendQueryParameter("origin", "我的位置")
                            .appendQueryParameter("destination", "latlng:" + coord + "|name:" + name)
                            .appendQueryParameter("coord_type", "gcj02").appendQueryParameter("mode", "riding")
                            .appendQueryParameter("src", "andr.cn.callenor.rider");
                    pkg = "com.baidu.BaiduMap";
                } else return;
                try {
                    // setPackage sends the URI only to the chosen app. If that app is missing or
                    // refuses, a toast is shown.
                    startActivity(new Intent(Intent.ACTION_VIEW, builder.build())
                            .setPackage(pkg));
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    Toast.makeText(RiderActivity.this, "地图无法打开，请检查安装情况或选择其他地图", Toast.LENGTH_LONG).show();
                }
            });
        }
        @JavascriptInterface public void requestLocation() {
            // The result is not pushed to the page; it lands in lastFix for readLocation.
            runOnUiThread(() -> startNativeLocation());
        }
        @JavascriptInterface public String readLocation() {
            Location value = lastFix;
            // Returns "lat,lng" only when permission is held and the fix is under 30 s old;
            // otherwise it returns an empty string.
            return hasLocation() && isFresh(value)
                    ? value.getLatitude() + "," + value.getLongitude() : "";
        }
    }
}
