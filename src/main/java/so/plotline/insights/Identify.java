/*
 * A single static entry point for user attributes. The merge with the defaults happens on the
 * calling thread. The database write, monitor callbacks and upload then run in one task on
 * AsyncTask's shared pool, in that order, so monitors see values already stored. Any exception in
 * that task is printed and swallowed, so the caller learns nothing of failures.
 */
package so.plotline.insights;

import android.os.AsyncTask;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Network.ApiRequests;

public class Identify {
    /**
     * Before init the attributes are only buffered; init replays them. After init they are stored
     * with the default attributes as key-value rows (off the main thread), handed to the attribute
     * monitors, and the names the config does not know yet are sent, as Track does for events.
     */
    public static void identify(JSONObject attributes) {
        Plotline plotline = Plotline.getInstance();
        if (!plotline.getInitialized()) {
            plotline.addPreInitAttributes(attributes);
            return;
        }
        JSONObject allAttributes = PlotlineUtils.mergeJson(plotline.getDefaultAttributes().toJson(), attributes);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Map<String, String> values = new HashMap<>();
                JSONArray newKeys = new JSONArray();
                SupportSQLiteDatabase db = plotline.getDb().getOpenHelper().getWritableDatabase();
                // One transaction: if any read or insert throws, endTransaction in finally rolls
                // every row back, and the monitors and upload are skipped.
                db.beginTransaction();
                try {
                    for (Iterator<String> it = allAttributes.keys(); it.hasNext(); ) {
                        String key = it.next();
                        String value = allAttributes.getString(key);
                        values.put(key, value);
                        // INSERT OR REPLACE overwrites the row of a key already stored.
                        db.execSQL("INSERT OR REPLACE INTO `key_value` (`key`,`value`) VALUES (?,?)", new Object[]{key, value});
                        if (!plotline.getAttributes().contains(key)) {
                            newKeys.put(key);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                List<AttributeMonitor> monitors;
                // Copied under the list's lock, then called outside it, so listeners never run
                // while the lock is held.
                synchronized (plotline.getAttributeMonitors()) {
                    monitors = new ArrayList<>(plotline.getAttributeMonitors());
                }
                for (AttributeMonitor monitor : monitors) {
                    Map<String, String> changed = new HashMap<>();
                    // A monitor gets only its own keys: one watching plan and city, given values
                    // {plan: pro, age: 30}, receives {plan: pro}. With no match it is not called.
                    // Callbacks run on the pool thread.
                    for (String key : monitor.keys) {
                        if (values.containsKey(key)) {
                            changed.put(key, values.get(key));
                        }
                    }
                    if (!changed.isEmpty()) {
                        monitor.listener.onAttributesChanged(changed);
                    }
                }

                // Sent only when attribute registration is on and at least one name was new.
                if (plotline.shouldRegisterAttributesEvents() && newKeys.length() > 0) {
                    ApiRequests.sendUserAttributes(newKeys);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
