/*
 * Drives the app's plugins the way the page does: each call posts a raw bridge message, runs the
 * plugin thread and then the main looper, and reads back the JavaScript the bridge last evaluated
 * as its answer. Every test launches a fresh MainActivity. The update tests write small APK files
 * into the app's folders and check the installer intent that follows. The download tests set the
 * status of the request that ShadowDownloadManager recorded and send the completion broadcast
 * themselves, which lets them cover success, failure and a removed download.
 */
package ovh.drf.tcg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The page's plugin calls, sent as the bridge receives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class PluginsTest {
    /**
     * A new activity is created before each test; the helpers read its window, its bridge and the
     * activities it started.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        // FileProvider keeps the roots it read, but each test has other folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = MainActivityTest.launch().get();
    }

    /** Capacitor.Plugins.PLUGIN.METHOD(OPTIONS) from the page; returns what the page is answered. */
    private String call(String plugin, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        // Gets the object the WebView exposes to the page under the name "androidBridge", the same
        // entry point the page's calls go through.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The callbackId is always 7. The options are inserted as raw JSON text, so callers must
        // pass an object literal such as "{}". Plugin and method names are inserted without
        // escaping.
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        idle();
        // If the plugin never answered, this returns whatever script was evaluated before, not
        // null.
        return lastAnswer();
    }

    private String lastAnswer() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    private static void idle() {
        // Plugin methods run on the thread named CapacitorPlugins, so its looper is idled first
        // and the main looper last, which runs the answers those methods posted back. Loopers of
        // threads that are no longer alive are skipped.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive() && looper.getThread().getName().equals("CapacitorPlugins")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Two bytes of content are enough; these tests only need the file to be present.
            out.write(new byte[] { 'P', 'K' });
        }
        return file;
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void assertInstallerStartedFor(String contentUri) {
        // This takes the next started intent off the queue, so each check consumes exactly one
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(contentUri), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The read-grant flag lets the receiving installer open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void screenWakeLockClearsAndSetsKeepScreenOn() {
        // allowSleep is called first because launch has already set keep-screen-on, so only
        // clearing the flag and then setting it again proves that both methods work.
        assertTrue(call("ScreenWakeLock", "allowSleep", "{}").contains("\"success\":true"));
        assertFalse(keepsScreenOn());
        assertTrue(call("ScreenWakeLock", "keepAwake", "{}").contains("\"success\":true"));
        assertTrue(keepsScreenOn());
    }

    @Test
    public void installUpdateStartsTheInstallerForAFileUrl() throws IOException {
        File apk = write(new File(activity.getFilesDir(), "game.apk"));
        String answer = call("UpdateInstaller", "installUpdate", "{\"filePath\":\"file://" + apk.getPath() + "\"}");
        assertInstallerStartedFor("content://ovh.drf.tcg.fileprovider/files/game.apk");
        assertTrue(answer, answer.contains("\"data\":{\"success\":true}"));
    }

    @Test
    public void installUpdateRejectsAMissingPathOrFile() {
        assertTrue(call("UpdateInstaller", "installUpdate", "{}").contains("File path is required"));
        String missing = new File(activity.getFilesDir(), "none.apk").getPath();
        assertTrue(call("UpdateInstaller", "installUpdate", "{\"filePath\":\"" + missing + "\"}").contains("APK file not found"));
        // Neither rejection may start the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private File updateApk() {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
    }

    private void completeDownload(long id, int status) throws IOException {
        write(updateApk());
        // Request 0 is the first enqueued download; its status is what the completion broadcast is
        // checked against.
        shadowOf(shadowOf(downloads()).getRequest(0)).setStatus(status);
        broadcastDownloadComplete(id);
    }

    private void broadcastDownloadComplete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void downloadAndInstallInstallsTheCompletedDownload() throws IOException {
        write(updateApk());
        call("UpdateManager", "downloadAndInstall", "{\"url\":\"https://example.org/game.apk\"}");
        // The stale file must be deleted before enqueueing so that the download lands at exactly
        // this destination.
        assertFalse("a stale update.apk makes the download take another name", updateApk().exists());
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals(Uri.parse("https://example.org/game.apk"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(updateApk()), shadowOf(request).getDestination());
        // The shadow gave the first enqueued download id 0, so this broadcast completes it.
        completeDownload(0, DownloadManager.STATUS_SUCCESSFUL);
        // The app's external files folder appears as "external_files" in the content URI.
        assertInstallerStartedFor("content://ovh.drf.tcg.fileprovider/external_files/Download/update.apk");
        assertTrue(lastAnswer(), lastAnswer().contains("\"data\":{\"success\":true}"));
    }

    @Test
    public void downloadAndInstallInstallsNothingUnlessItsDownloadSucceeded() throws IOException {
        assertTrue(call("UpdateManager", "downloadAndInstall", "{}").contains("URL is required"));
        call("UpdateManager", "downloadAndInstall", "{\"url\":\"https://example.org/game.apk\"}");
        // Id 1 belongs to no pending download, so even though request 0 is marked successful,
        // nothing may install. The next line then fails the real download, id 0.
        completeDownload(1, DownloadManager.STATUS_SUCCESSFUL);
        completeDownload(0, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(lastAnswer().contains("Download failed"));
        // cancelled: the download is gone from the list
        call("UpdateManager", "downloadAndInstall", "{\"url\":\"https://example.org/game.apk\"}");
        downloads().remove(1);
        broadcastDownloadComplete(1);
        assertTrue(lastAnswer().contains("Download failed"));
    }
}
