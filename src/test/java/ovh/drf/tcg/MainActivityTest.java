/*
 * Robolectric tests that launch MainActivity through its full lifecycle and then check what it
 * builds: the bridge's WebView settings, the window flags, the registered plugins, how applied
 * window insets reach the page as CSS safe-area variables, and that resuming hides the system bars
 * again. PluginsTest also uses launch(), so both suites start from the same activity state. Any
 * test class that launches the activity must install the shadow service worker controller through
 * @Config, as this one does.
 */
package ovh.drf.tcg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** The device's part that Robolectric lacks: a service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces the static getInstance so that every caller gets this stub.
         * getServiceWorkerWebSettings answers null and setServiceWorkerClient drops its client, so
         * launch never reaches a real controller.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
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

    /** Launches MainActivity as Android does, on a device with a WebView package. */
    static ActivityController<MainActivity> launch() {
        // A current WebView package is registered before the activity is built, so any lookup of
        // it during onCreate finds one. It must come before setup().
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start, post-create, resume and visible in order, so the bridge and
        // its WebView already exist when get() returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void launchBuildsTheBridgeWithConfiguredWebViewAndPlugins() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(settings.supportZoom());
        // The page may never load http resources into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getUseWideViewPort());
        assertEquals(WebView.OVER_SCROLL_NEVER, webView.getOverScrollMode());
        assertEquals(WebView.LAYER_TYPE_HARDWARE, webView.getLayerType());
        // The flags come from the window's live attributes, so these checks are about the
        // activity's window and not the WebView.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
        assertNotNull(activity.getBridge().getPlugin("ScreenWakeLock"));
        assertNotNull(activity.getBridge().getPlugin("UpdateInstaller"));
        assertNotNull(activity.getBridge().getPlugin("UpdateManager"));
    }

    @Test
    public void appliedInsetsGiveThePageItsSafeAreas() {
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        // Worked case: the status bar is 50 px at the top, the display cutout is 80 px at the top,
        // and the navigation bars are 30 px at the bottom. The page must get a top of 80, the
        // cutout's value rather than the status bar's 50, and a bottom of 30 from the navigation
        // bars.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 50, 0, 0))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 80, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 30))
                .build();
        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        // Idling runs any work posted on the main thread, so the inset script has been evaluated
        // before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("setProperty('--safe-area-inset-top', '80px')"));
        assertTrue(script, script.contains("setProperty('--safe-area-inset-bottom', '30px')"));
    }

    @Test
    public void resumeHidesTheSystemBarsAgain() {
        ActivityController<MainActivity> controller = launch();
        WindowInsetsController insets = controller.get().getWindow().getInsetsController();
        // Both bar types are OR-ed into one mask so that a single check covers them.
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Showing the bars first means the assertion can only pass if resume hides them again, not
        // merely because launch hid them.
        insets.show(bars);
        controller.pause().resume();
        // getRequestedVisibleTypes is not public API, so it is called reflectively. Zero in both
        // bar bits means the bars were requested hidden.
        int visible = ReflectionHelpers.callInstanceMethod(insets, "getRequestedVisibleTypes");
        assertEquals(0, visible & bars);
    }
}
