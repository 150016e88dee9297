package so.plotline.insights.Database;

import android.database.Cursor;
import android.os.AsyncTask;

import org.json.JSONObject;

import so.plotline.insights.Network.JsonCallback;
import so.plotline.insights.Plotline;

/**
 * Keeps the config of the last init response in init_data (one row) and hands it to the callback
 * on this background thread, the same kind of thread as the cached path of ConfigInitTask.
 */
public class CacheStore extends AsyncTask<Void, Void, Void> {
    public final String oldResponseBody;
    public final JSONObject json;
    public final JsonCallback callback;

    public CacheStore(String oldResponseBody, JSONObject json, JsonCallback callback) {
        this.oldResponseBody = oldResponseBody;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Accepts either a wrapped response {"data": {...}} or the config object itself.
        JSONObject config = json.optJSONObject("data");
        if (config == null) {
            config = json;
        }
        try {
            // A response without a config leaves the one sent as oldResponseBody in use.
            if (!config.has("events") && oldResponseBody != null) {
                // If oldResponseBody does not parse, the catch skips saving and the callback gets
                // the config as it was.
                config = new JSONObject(oldResponseBody);
            }
            // optLong gives 0 when "ttl" is missing or not a number.
            long ttl = config.optLong("ttl");
            String data = config.toString();
            UserDatabase db = Plotline.getInstance().getDb();
            // Delete and insert share one transaction, so readers never see zero or two rows.
            db.runInTransaction(() -> {
                db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM init_data");
                db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO init_data (initData, ttl, lastInitTime) VALUES (?, ?, ?)",
                        new Object[]{data, ttl, System.currentTimeMillis()});
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when saving failed, with whatever config was reached.
        callback.onSuccess(config);
        return null;
    }

    /**
     * The newest init_data row, or null when there is none.
     */
    public static CacheEntry getLatest() {
        // Ordering by id DESC picks the newest should more than one row exist.
        Cursor cursor = Plotline.getInstance().getDb().query("SELECT * FROM init_data ORDER BY id DESC LIMIT 1", null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            CacheEntry entry = new CacheEntry();
            entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            entry.data = cursor.getString(cursor.getColumnIndexOrThrow("initData"));
            int ttlIndex = cursor.getColumnIndexOrThrow("ttl");
            // A NULL column stays null rather than becoming 0.
            entry.ttl = cursor.isNull(ttlIndex) ? null : cursor.getLong(ttlIndex);
            int fetchedAtIndex = cursor.getColumnIndexOrThrow("lastInitTime");
            entry.fetchedAt = cursor.isNull(fetchedAtIndex) ? null : cursor.getLong(fetchedAtIndex);
            return entry;
        } finally {
            cursor.close();
        }
    }
}
