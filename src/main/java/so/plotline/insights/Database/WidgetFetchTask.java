package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Plotline;

/**
 * Finds the saved widget of one element, in memory or else in the database, and hands it (or
 * null) to the callback on the main thread. Expired and disabled widgets are skipped, as in
 * WidgetDataLoader.
 */
public class WidgetFetchTask extends AsyncTask<Void, Void, StoriesWidget> {
    public final Context context;
    public final String elementId;
    public final Callback callback;

    public WidgetFetchTask(Context context, String elementId, Callback callback) {
        // The application context, so the running task holds no activity.
        this.context = context.getApplicationContext();
        this.elementId = elementId;
        this.callback = callback;
    }

    @Override
    public StoriesWidget doInBackground(Void... voids) {
        try {
            // A widget can be laid out before init has opened the database.
            Plotline.getInstance().initializeDb(context);
            // The in-memory copy is used first, and the database is read only when memory holds no
            // rows.
            List<WidgetData> rows = Plotline.getInstance().getWidgetsData();
            if (rows.isEmpty()) {
                rows = Plotline.getInstance().getDb().widgetDao().getAll();
            }
            // Returns the first match in row order, then array order. A match has the same element
            // id, was saved no more than cacheDuration ms ago, and is enabled.
            for (WidgetData row : rows) {
                JSONArray widgets = new JSONArray(row.widgetsJson);
                for (int i = 0; i < widgets.length(); i++) {
                    StoriesWidget widget = new StoriesWidget(widgets.getJSONObject(i));
                    if (elementId.equals(widget.elementId)
                            && System.currentTimeMillis() - row.lastUpdated <= widget.cacheDuration
                            && CampaignStatus.isEnabled(widget.widgetId)) {
                        return widget;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON, ends the search and the callback gets null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(StoriesWidget widget) {
        super.onPostExecute(widget);
        // Runs on the main thread. The widget is null when nothing matched.
        callback.onWidgetFetched(widget);
    }

    public interface Callback {
        void onWidgetFetched(StoriesWidget widget);
    }
}
