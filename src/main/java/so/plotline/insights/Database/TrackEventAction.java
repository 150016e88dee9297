package so.plotline.insights.Database;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.sqlite.db.SupportSQLiteDatabase;

import so.plotline.insights.Plotline;

/**
 * Records one tracked event in the events table: every name in the set (the raw event and the
 * composite events it matched) gets the time appended to its timestamps; the properties are kept
 * only for the raw event, as with the upload.
 */
public class TrackEventAction extends AsyncTask<Void, Void, Void> {
    public final String eventName;
    public final Set<String> events;
    public final JSONObject eventProperties;

    public TrackEventAction(String eventName, Set<String> events, JSONObject eventProperties) {
        this.eventName = eventName;
        this.events = events;
        this.eventProperties = eventProperties;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            SupportSQLiteDatabase db = Plotline.getInstance().getDb().getOpenHelper().getWritableDatabase();
            long now = System.currentTimeMillis();
            // events is keyed by eventName, so each name has at most one row.
            for (String name : events) {
                JSONArray timestamps = new JSONArray();
                String properties = null;
                try (Cursor cursor = db.query("SELECT timestamps, properties FROM events WHERE eventName = ?", new Object[]{name})) {
                    if (cursor.moveToFirst()) {
                        // A row with NULL timestamps starts a fresh array.
                        if (cursor.getString(0) != null) {
                            timestamps = new JSONArray(cursor.getString(0));
                        }
                        properties = cursor.getString(1);
                    }
                }
                // For example, [1000, 2000] becomes [1000, 2000, now]. Nothing here trims the
                // array.
                timestamps.put(now);
                // Composite names keep their stored properties. The raw event's properties are
                // replaced only when new ones are given.
                if (eventProperties != null && name.equals(eventName)) {
                    properties = eventProperties.toString();
                }
                // REPLACE rewrites the whole row for that name.
                db.execSQL("INSERT OR REPLACE INTO events (eventName, timestamps, properties) VALUES (?, ?, ?)",
                        new Object[]{name, timestamps.toString(), properties});
            }
        } catch (Exception e) {
            // A failure ends the loop, so the names after it are not recorded.
            e.printStackTrace();
        }
        return null;
    }
}
