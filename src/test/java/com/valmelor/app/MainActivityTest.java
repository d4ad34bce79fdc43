/*
 * Robolectric tests that build MainActivity fresh for each test, after setting the WebView
 * package, and check the WebView its bridge exposes. They cover the first URL loaded, the pre-draw
 * gate around page callbacks, the SenteApp JavaScript interface's reload and isFirebaseReady
 * methods, and cookie flushing on pause. Two shadows replace platform singletons, and one keeps a
 * static counter that tests must reset themselves.
 */
package com.valmelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.*;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ServiceWorkers.class, MainActivityTest.Cookies.class})
public class MainActivityTest {

    /** Host's part: Robolectric has no ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller whose settings getter yields null and whose
            // client setter drops its argument.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }
                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Host's part: counts flushes, as Robolectric's flush does nothing. */
    @Implements(CookieManager.class)
    public static class Cookies {
        /**
         * Static, so it carries over between tests unless a test zeroes it first.
         */
        static int flushes;

        @Implementation
        protected static CookieManager getInstance() {
            // Every call returns a new manager, so flushes are counted through the static field
            // rather than per instance.
            return new RoboCookieManager() {
                @Override
                public void flush() {
                    flushes++;
                }
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private WebView webView;
    private String appUrl;

    @Before
    public void start() {
        var webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "140";
        // Set before setup so the activity sees this package during creation.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs the activity through create, start and resume, so a later pause() is a
        // legal transition.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        appUrl = controller.get().getBridge().getAppUrl();
    }

    // Finds a public no-argument method by name on the object registered as SenteApp; a missing
    // method throws and fails the test.
    private Object senteApp(String method) throws Exception {
        Object api = shadowOf(webView).getJavascriptInterface("SenteApp");
        return api.getClass().getMethod(method).invoke(api);
    }

    @Test
    public void startLoadsTheAppUrl() {
        assertEquals(appUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void splashStaysUntilThePageCommits() {
        var observer = controller.get().findViewById(android.R.id.content).getViewTreeObserver();
        assertTrue(observer.dispatchOnPreDraw());
        var client = shadowOf(webView).getWebViewClient();
        client.onPageCommitVisible(webView, appUrl);
        client.onPageStarted(webView, appUrl, null);
        // After onPageCommitVisible then onPageStarted for the app URL, a pre-draw listener now
        // cancels the draw.
        assertFalse(observer.dispatchOnPreDraw());
    }

    @Test
    public void reloadLoadsTheAppUrlAgain() throws Exception {
        webView.loadUrl("about:blank");
        senteApp("reload");
        // Runs work posted to the main looper, so a reload delivered there reaches loadUrl before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(appUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void firebaseIsReadyOnceItsProviderStarts() throws Exception {
        assertFalse((Boolean) senteApp("isFirebaseReady"));
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        assertTrue((Boolean) senteApp("isFirebaseReady"));
    }

    @Test
    public void pauseFlushesTheCookies() {
        // Zeroed here because earlier tests may have paused and left a count behind.
        Cookies.flushes = 0;
        controller.pause();
        assertEquals(1, Cookies.flushes);
    }
}
