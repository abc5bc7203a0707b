/*
 * Shared Robolectric base for the rider tests. launch or launchAsIs builds RiderActivity through
 * its full lifecycle and caches the activity, its WebView and that WebView's shadow in fields, so
 * each later helper needs one of them called first. The other helpers act as the page would:
 * calling the RiderAudio bridge, reporting a route change, and building WebView requests.
 * nextStarted reads launched intents while ignoring permission requests.
 */
package cn.callenor.rider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts RiderActivity as Android does and reaches its WebView clients and RiderAudio object. */
@RunWith(RobolectricTestRunner.class)
public abstract class RiderTest {
    /**
     * The local host and path prefix mark bundled pages; LOGIN and HALL are hash routes under its
     * index.html.
     */
    static final String LOCAL = "https://www.shop.example/__rider_apk__/";
    static final String LOGIN = LOCAL + "index.html#/pkg-rider/pages/rider-login/index";
    static final String HALL = LOCAL + "index.html#/pkg-rider/pages/rider-hall/index";

    final Application application = RuntimeEnvironment.getApplication();
    ActivityController<RiderActivity> controller;
    RiderActivity activity;
    WebView web;
    ShadowWebView shadowWeb;

    /** Grants the notification permission, so that the first resume leaves requests to the test. */
    void launch(Intent intent) {
        // Without this grant, the activity's first resume would request the notification
        // permission and add a stray request to the test's started intents.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launchAsIs(intent);
    }

    void launchAsIs(Intent intent) {
        // setup runs the activity through create, start, resume and visible, as a real launch
        // would.
        controller = Robolectric.buildActivity(RiderActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is expected as the only or first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowWeb = shadowOf(web);
    }

    /** Calls RiderAudio as a page's script does. */
    Object bridge(String name, Object... args) throws Exception {
        Object audio = shadowWeb.getJavascriptInterface("RiderAudio");
        // Matches by name alone, so the first declared method with that name is called, and args
        // must suit its parameters after boxing.
        for (Method method : audio.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(audio, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Tells the activity that the page has moved to url. */
    void route(String url) {
        // The activity learns of route changes from doUpdateVisitedHistory, so calling it stands
        // in for the page navigating.
        shadowWeb.getWebViewClient().doUpdateVisitedHistory(web, url, false);
    }

    /** Skips permission requests, which show up as started activities. */
    Intent nextStarted() {
        // Robolectric records permission requests as started activities with this action, so they
        // are skipped until another intent or null appears.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /**
     * Builds a minimal GET request with a gesture and no headers. Only the URL and the main-frame
     * flag vary between tests.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
