/*
 * Gives JavaScript keepAwake and allowSleep. Each casts the host activity to MainActivity,
 * switches keep-screen-on through keepScreenOn and resolves with no data. Any exception, including
 * a failed cast, rejects the call with the exception attached.
 */
package ovh.drf.tcg;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenWakeLock")
public class ScreenWakeLockPlugin extends Plugin {
    
    @PluginMethod
    public void keepAwake(PluginCall call) {
        try {
            MainActivity activity = (MainActivity) getActivity();
            activity.keepScreenOn(true);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to keep screen awake", e);
        }
    }
    
    @PluginMethod
    public void allowSleep(PluginCall call) {
        try {
            MainActivity activity = (MainActivity) getActivity();
            activity.keepScreenOn(false);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to allow screen sleep", e);
        }
    }
}
