/*
 * Downloads an APK from a URL with the system DownloadManager, saving it as update.apk in the
 * app's external Downloads directory. When the completion broadcast for that download arrives, it
 * starts the package installer on the same file. The plugin call is held in savedCall and settled
 * only from the receiver, while downloadID ties the broadcast to this particular download. Both
 * fields hold just one download, so a second call replaces the first call's call and id.
 */
package ovh.drf.tcg;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "UpdateManager")
public class UpdateManager extends Plugin {
    /**
     * Settled later from the download receiver or from installUpdate, not inside
     * downloadAndInstall.
     */
    private PluginCall savedCall;
    /**
     * Written by startDownload and read by the receiver to match the completion broadcast.
     */
    private long downloadID;

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("URL is required");
            return;
        }

        // The call is stored unresolved; it is settled only when the completion broadcast arrives.
        savedCall = call;
        startDownload(url);
    }

    private void startDownload(String downloadUrl) {
        // Ôter l'ancien update.apk, sinon le téléchargement est enregistré sous un autre nom
        new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").delete();
        // The fixed file name is what lets installUpdate find the file without asking
        // DownloadManager for its path; the notification stays visible while the download runs.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle("Mise à jour de l'application")
                .setDescription("Téléchargement en cours...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "update.apk");

        // Autoriser le téléchargement sur réseau facturé et en itinérance
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);

        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue only queues the job; the system service downloads in the background and signals
        // the end with ACTION_DOWNLOAD_COMPLETE.
        downloadID = downloadManager.enqueue(request);

        // Enregistrer un BroadcastReceiver pour suivre la fin du téléchargement
        BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other downloads from this app fire the same action, so the extra is compared
                // with downloadID; a missing extra reads as -1.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadID == id) {
                    // Vérifier le statut du téléchargement
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadID);
                    Cursor cursor = downloadManager.query(query);

                    // Un téléchargement annulé n'est plus dans la liste
                    int status = DownloadManager.STATUS_FAILED;
                    // status stays STATUS_FAILED when no row comes back or the status column is
                    // absent, so those cases reject.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (columnIndex != -1) {
                            status = cursor.getInt(columnIndex);
                        }
                    }
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        installUpdate();
                    } else if (savedCall != null) {
                        savedCall.reject("Download failed");
                    }
                    cursor.close();
                    // The receiver unregisters after the first matching broadcast, so it handles
                    // one download only.
                    getContext().unregisterReceiver(this);
                }
            }
        };

        // Registration comes after enqueue, so a completion that arrives before this point is not
        // seen.
        getContext().registerReceiver(downloadCompleteReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Always opens a content URI through the app's FileProvider authority. It resolves the saved
     * call once the installer activity has been started; if that fails, it rejects with the
     * exception message.
     */
    private void installUpdate() {
        try {
            File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");

            Uri apkUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // setFlags replaces any flags already set; the read grant is then added so the
            // installer can open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);

            if (savedCall != null) {
                JSObject result = new JSObject();
                result.put("success", true);
                savedCall.resolve(result);
            }
        } catch (Exception e) {
            if (savedCall != null) {
                savedCall.reject("Error installing update: " + e.getMessage());
            }
        }
    }
}
