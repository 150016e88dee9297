package so.plotline.insights.Helpers;

import android.util.Log;

import so.plotline.insights.Plotline;

public class DebugHelper {
    /**
     * Logs only while debugging is turned on through Plotline.debug(true).
     */
    public static void log(String message) {
        if (Plotline.getInstance().getShouldEnableDebug()) {
            // Logged at debug level under the tag "Plotline".
            Log.d("Plotline", message);
        }
    }
}
