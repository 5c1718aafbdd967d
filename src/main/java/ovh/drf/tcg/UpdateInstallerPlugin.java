/*
 * Takes an APK path from JavaScript and checks that the file exists. It then opens the file with
 * the system package installer through an ACTION_VIEW intent. The call resolves with success true
 * once the installer activity has been started, not once installation finishes. The "install"
 * alias declares REQUEST_INSTALL_PACKAGES, but this method never requests it itself.
 */
package ovh.drf.tcg;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;

@CapacitorPlugin(
    name = "UpdateInstaller",
    permissions = {
        @Permission(
            alias = "install",
            strings = { "android.permission.REQUEST_INSTALL_PACKAGES" }
        )
    }
)
public class UpdateInstallerPlugin extends Plugin {
    
    @PluginMethod
    public void installUpdate(PluginCall call) {
        String filePath = call.getString("filePath");
        
        // Nettoyer le chemin si il commence par file://
        if (filePath != null && filePath.startsWith("file://")) {
            filePath = filePath.substring(7);
        }
        
        android.util.Log.d("UpdateInstaller", "Installing update from path: " + filePath);
        
        // The check runs after the prefix step, which already skips null, so a missing filePath is
        // rejected here.
        if (filePath == null) {
            android.util.Log.e("UpdateInstaller", "File path is null");
            call.reject("File path is required");
            return;
        }
        
        try {
            File apkFile = new File(filePath);
            android.util.Log.d("UpdateInstaller", "File exists: " + apkFile.exists());
            android.util.Log.d("UpdateInstaller", "File path: " + apkFile.getAbsolutePath());
            
            if (!apkFile.exists()) {
                android.util.Log.e("UpdateInstaller", "APK file not found at path: " + filePath);
                call.reject("APK file not found");
                return;
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            
            // Utiliser la bonne autorité pour FileProvider
            String authority = getContext().getPackageName() + ".fileprovider";
            android.util.Log.d("UpdateInstaller", "FileProvider authority: " + authority);
            
            Uri apkUri;
            // From API 24 a file URI handed to another app throws, so a FileProvider content URI
            // with a read grant is used instead. The authority must match a provider declared for
            // the app, and the file must lie in one of its configured paths; otherwise
            // getUriForFile throws, and the catch below rejects the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(
                    getContext(), 
                    authority, 
                    apkFile
                );
                android.util.Log.d("UpdateInstaller", "Generated URI (N+): " + apkUri.toString());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkFile);
                android.util.Log.d("UpdateInstaller", "Generated URI (old): " + apkUri.toString());
            }
            
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from the plugin context rather
            // than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            getContext().startActivity(intent);
            
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
            
        } catch (Exception e) {
            android.util.Log.e("UpdateInstaller", "Error installing update", e);
            // Any exception from URI building or from startActivity, for example when no app
            // handles the intent, ends up here as a rejection carrying its message.
            call.reject("Error installing update: " + e.getMessage());
        }
    }
}
