/*
 * Hosts the app's web content and tunes the window around it. Three native plugins are registered
 * before the bridge loads. Once the activity is created, it adjusts the WebView settings, hides
 * the system bars, sends the safe-area insets to the page as CSS variables and keeps the screen
 * on. onResume hides the bars again, because they can come back while the activity is away.
 * keepScreenOn is the hook that ScreenWakeLockPlugin reaches by casting the activity; it turns the
 * window's keep-screen-on flag on or off on the UI thread.
 */
package ovh.drf.tcg;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    
    /**
     * Registration has to come before super.load(), because that call builds the bridge from the
     * plugins registered up to that point.
     */
    @Override
    protected void load() {
        Log.d("MainActivity", "Registering plugins...");
        registerPlugin(UpdateInstallerPlugin.class);
        registerPlugin(ScreenWakeLockPlugin.class);
        registerPlugin(UpdateManager.class);
        Log.d("MainActivity", "Plugins registered");
        super.load();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the bridge and its WebView exist before getBridge() is used
        // below.
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "Starting MainActivity");
        
        // Configuration de la WebView pour les performances
        try {
            // One try covers all four steps, so an exception in any of them skips the steps after
            // it; the activity still starts, and the failure only shows up in the log.
            WebView webView = getBridge().getWebView();
            configureWebViewPerformance(webView);
            Log.d("MainActivity", "WebView configured successfully");
            
            // Configuration du plein écran
            setupFullScreenMode();
            
            // Configuration des safe areas
            setupSafeAreas(webView);
            
            // Optimisation des performances système
            optimizeSystemPerformance();
        } catch (Exception e) {
            Log.e("MainActivity", "Error configuring WebView", e);
        }
    }
    
    @Override
    public void onResume() {
        // Reapplies the same window state as onCreate. setupFullScreenMode only sets flags, so
        // calling it again on every resume does no harm.
        super.onResume();
        
        // S'assurer que les barres système restent cachées quand l'app reprend le focus
        setupFullScreenMode();
    }
    
    /**
     * Applies the settings once, on the bridge's WebView, before any inset listener is attached.
     */
    private void configureWebViewPerformance(WebView webView) {
        Log.d("MainActivity", "Configuring WebView for maximum performance");
        
        WebSettings settings = webView.getSettings();
        
        // Optimisations de performance critiques
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null); // Accélération matérielle
        // The game runs as a web page, so scripting must be on; new windows still cannot be opened
        // by script.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false); // Sécurité
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // Cache activé
        settings.setDomStorageEnabled(true); // localStorage pour le jeu
        settings.setDatabaseEnabled(true); // Base de données
        
        // Optimisations de rendu
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Lets audio and video start without a tap first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        
        // Optimisations de fichiers et ressources
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        
        // Optimisations de viewport
        settings.setUseWideViewPort(true);
        // With a wide viewport plus overview mode, the page is laid out from its own viewport meta
        // tag and scaled to fit the screen width; the three calls below turn pinch and button zoom
        // off entirely.
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDisplayZoomControls(false);
        
        // Optimisations de scrollbar
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Scrollbars are drawn over the content without taking layout width. The next call turns
        // on remote web debugging only when the FLAG_DEBUGGABLE bit is set in
        // ApplicationInfo.flags, which makes it false for a non-debuggable build.
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        // Débogage de la WebView uniquement pour les builds debuggables
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        
        // Optimisations réseau
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        
        Log.d("MainActivity", "WebView performance configuration completed");
    }
    
    /**
     * Only the two window flags change anything here; the memory figures and the animator scale
     * are read just to be logged. The keep-screen-on flag set here stays on until
     * keepScreenOn(false) clears it.
     */
    private void optimizeSystemPerformance() {
        Log.d("MainActivity", "Optimizing system performance");
        
        try {
            // Informations de performance (pour debug)
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            
            // 1048576 is 1024 × 1024, so this is whole mebibytes with the remainder dropped; for
            // example 3221225472 bytes logs as 3072 MB.
            Log.d("MainActivity", "Available memory: " + (memInfo.availMem / 1048576L) + " MB");
            Log.d("MainActivity", "Low memory threshold: " + (memInfo.threshold / 1048576L) + " MB");
            
            // Empêcher la mise en veille et optimiser l'affichage
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
            // Accélération matérielle pour l'UI
            getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
            
            // Informations sur les animations
            float animatorScale = Settings.Global.getFloat(getContentResolver(), 
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
            // Reads 1.0 when the global setting is absent; the value is only logged and never
            // applied.
            Log.d("MainActivity", "System animator scale: " + animatorScale);
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error optimizing system performance", e);
        }
    }
    
    /**
     * Called from both onCreate and onResume. It lets content draw under the system bars and hides
     * them, with a separate path for API 30 and up and for older releases.
     */
    private void setupFullScreenMode() {
        Log.d("MainActivity", "Setting up full screen mode");
        
        // Le contenu s'étend sous les barres système
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // API 30 and up hide the bars through WindowInsetsController; older releases fall back to
        // the deprecated system UI visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Méthode moderne pour Android 11+
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            
            // When no controller is returned, the bars are left as they were, but the transparent
            // colours above still apply.
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                // Cacher les barres système
                insetsController.hide(WindowInsets.Type.statusBars() | 
                                    WindowInsets.Type.navigationBars());
                
                // Configurer le comportement (les barres se cachent automatiquement)
                insetsController.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } else {
            // Méthode legacy pour Android < 11
            @SuppressWarnings("deprecation")
            int flags = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            // The LAYOUT_ flags keep content laid out under the bars. IMMERSIVE_STICKY lets a
            // swipe show the bars briefly, after which they hide again without any extra call.
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }
    
    /**
     * Each time insets are dispatched to the WebView, this recomputes the top and bottom safe
     * areas and writes them into the page as --safe-area-inset-top and --safe-area-inset-bottom.
     */
    private void setupSafeAreas(View webView) {
        // Écouter les insets système avec compatibilité
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
            Log.d("MainActivity", "Applying window insets");
            
            // Calculer les safe areas avec AndroidX Core
            int topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            int bottomInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            
            // Ajouter les encoches si disponibles
            androidx.core.graphics.Insets displayCutout = windowInsets.getInsets(
                WindowInsetsCompat.Type.displayCutout()
            );
            // Top is the larger of the status bar and the cutout. With the bars hidden the status
            // bar inset can read 0, so a cutout top of 88 would still give 88; the bottom uses
            // only the navigation bar.
            topInset = Math.max(topInset, displayCutout.top);
            
            Log.d("MainActivity", "Top safe area: " + topInset + "px");
            Log.d("MainActivity", "Bottom safe area: " + bottomInset + "px");
            
            // Injecter dans la WebView
            String script = "document.documentElement.style.setProperty('--safe-area-inset-top', '" + topInset + "px');" +
                    "document.documentElement.style.setProperty('--safe-area-inset-bottom', '" + bottomInset + "px');" +
                    "console.log('Safe areas set: top=" + topInset + "px, bottom=" + bottomInset + "px');";
            
            // Exécuté via la file de messages de la vue
            webView.post(() -> {
                // Posting moves the script call out of the inset callback and onto the view's
                // message queue, so it runs on the UI thread after the callback returns.
                getBridge().getWebView().evaluateJavascript(script, null);
            });
            
            // The insets are returned as received, so they stay unconsumed for the view's default
            // handling.
            return windowInsets;
        });
    }
    
    /**
     * Plugin methods can call this from off the UI thread, so each branch posts the window flag
     * change through runOnUiThread.
     */
    public void keepScreenOn(boolean keepOn) {
        if (keepOn) {
            runOnUiThread(() -> {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        } else {
            runOnUiThread(() -> {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
    }
}
