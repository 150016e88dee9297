/*
 * Reads on a background thread the user key-value rows for the requested keys and, for each event
 * name, chosen values from that event's stored properties. The results go to the callback on the
 * main thread. doInBackground fills the returned list and the eventAttributes field, and
 * onPostExecute hands both over. eventAttributes is therefore complete only once the task has
 * finished.
 */
package so.plotline.insights.Tasks;

import android.database.Cursor;
import android.os.AsyncTask;

import androidx.room.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import so.plotline.insights.Database.KeyValue;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Plotline;

/**
 * Reads the stored user attributes of the given keys and, for each event name in eventProps, the
 * wanted keys of that event's last properties; both go to the callback on the main thread.
 */
public class EventTask extends AsyncTask<Void, Void, List<KeyValue>> {
    public final List<String> keys;
    public final Map<String, Set<String>> eventProps;
    public final EventTaskCallback callback;
    /**
     * Keyed by property name alone, so when two events ask for the same key only the value read
     * last is kept, following eventProps' iteration order.
     */
    public final HashMap<String, String> eventAttributes = new HashMap<>();

    public EventTask(List<String> keys, Map<String, Set<String>> eventProps, EventTaskCallback callback) {
        this.keys = keys;
        this.eventProps = eventProps;
        this.callback = callback;
    }

    @Override
    public List<KeyValue> doInBackground(Void... voids) {
        List<KeyValue> keyValues = new ArrayList<>();
        try {
            UserDatabase db = Plotline.getInstance().getDb();
            StringBuilder sql = StringUtil.newStringBuilder();
            sql.append("SELECT * FROM key_value WHERE `key` IN (");
            // Adds one placeholder per key, so three keys give IN (?,?,?); the keys are bound as
            // arguments, not written into the SQL.
            StringUtil.appendPlaceholders(sql, keys.size());
            sql.append(")");
            try (Cursor cursor = db.query(sql.toString(), keys.toArray())) {
                while (cursor.moveToNext()) {
                    KeyValue keyValue = new KeyValue();
                    keyValue.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                    keyValue.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    keyValues.add(keyValue);
                }
            }
            if (eventProps != null) {
                for (Map.Entry<String, Set<String>> event : eventProps.entrySet()) {
                    try (Cursor cursor = db.query("SELECT properties FROM events WHERE eventName = ?", new Object[]{event.getKey()})) {
                        // Only the first returned row is read; an event with no row or a null
                        // properties column adds nothing.
                        if (cursor.moveToFirst() && !cursor.isNull(0)) {
                            JSONObject properties = new JSONObject(cursor.getString(0));
                            for (String key : event.getValue()) {
                                // Wanted keys missing from the stored properties are skipped
                                // rather than stored as null.
                                if (properties.has(key)) {
                                    eventAttributes.put(key, properties.getString(key));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as unparseable properties for one event, stops all further
            // reading; rows and attributes gathered before it are still delivered.
            e.printStackTrace();
        }
        return keyValues;
    }

    @Override
    public void onPostExecute(List<KeyValue> keyValues) {
        super.onPostExecute(keyValues);
        // Runs on the main thread and passes the same map instance the background step filled.
        callback.onComplete(keyValues, eventAttributes);
    }
}
