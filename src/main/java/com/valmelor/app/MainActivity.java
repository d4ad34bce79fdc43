package com.valmelor.app;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;
import com.google.firebase.FirebaseApp;

public class MainActivity extends BridgeActivity {

    /**
     * Volatile so the write from the WebView callback is seen by the keep-on-screen check,
     * whichever thread runs it.
     */
    private volatile boolean contentReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, as the androidx splash API requires installation before
        // the activity's own setup.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // Mantiene la splash visible hasta que el WebView haya
        // comprometido al menos un 'frame' visible.
        splashScreen.setKeepOnScreenCondition(() -> !contentReady);
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Never reset, so later reloads do not bring the splash back.
                contentReady = true;
            }
        });

        // Expone API para que la web consulte estado del APK.
        // Permite:
        //   - SenteApp.reload()           → recarga la web.
        //   - SenteApp.isFirebaseReady()  → true cuando la app
        //                                   inicializó Firebase.
        bridge.getWebView().addJavascriptInterface(new SenteAppBridge(bridge), "SenteApp");
    }

    /**
     * Bridge JS expuesta como window.SenteApp.
     *
     * Solo los métodos con @JavascriptInterface son visibles desde JS.
     */
    private static final class SenteAppBridge {
        private final Bridge bridge;

        SenteAppBridge(Bridge bridge) {
            this.bridge = bridge;
        }

        @JavascriptInterface
        public void reload() {
            bridge.reload();
        }

        /**
         * Any Throwable gives false, so JS gets a plain answer instead of an error.
         */
        @JavascriptInterface
        public boolean isFirebaseReady() {
            try {
                return !FirebaseApp
                        .getApps(bridge.getContext()).isEmpty();
            } catch (Throwable t) {
                return false;
            }
        }
    }

    @Override
    public void onPause() {
        // Flushing here keeps session cookies if the process is killed while backgrounded.
        super.onPause();
        // Persiste las cookies a disco.
        CookieManager.getInstance().flush();
    }
}
