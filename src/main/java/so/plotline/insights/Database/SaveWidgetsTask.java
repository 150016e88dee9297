/*
 * Takes a JSON array of widget definitions, keeps those that qualify, and groups them by page into
 * one record per page that holds that page's widgets as a JSON string. The records are posted to
 * the main thread, where they are stored on the Plotline instance and passed to any registered
 * listener. They then replace every widget row in the database. A widget that fails to parse is
 * skipped on its own, while a failure after grouping stops the rest of the work.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Plotline;

public class SaveWidgetsTask extends AsyncTask<Void, Void, Void> {
	public final JSONArray widgetsJson;

	public SaveWidgetsTask(JSONArray widgetsJson) {
		this.widgetsJson = widgetsJson;
	}

	@Override
	public Void doInBackground(Void... voids) {
		List<WidgetData> widgetsData = new ArrayList<>();

		Map<String, JSONArray> pageWidgets = new HashMap<>();

		// Group the qualifying widgets by page
		for (int i = 0; i < widgetsJson.length(); i++) {
			try {
				StoriesWidget sw = new StoriesWidget(widgetsJson.getJSONObject(i));
				// Any one of the three conditions is enough: a hidden widget whose properties are
				// enabled still qualifies.
				if ((sw.elementConfig!=null && sw.elementConfig.enabled) || sw.properties.enabled || !sw.hidden) {
					if (!pageWidgets.containsKey(sw.pageId)) {
						pageWidgets.put(sw.pageId, new JSONArray());
					}
					// The original JSON object is stored, not the parsed model, so fields the
					// model ignores are kept.
					pageWidgets.get(sw.pageId).put(widgetsJson.getJSONObject(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// One entry per page
			for (String page : pageWidgets.keySet()) {
				WidgetData wd = new WidgetData();
				wd.pageId = page;
				wd.widgetsJson = pageWidgets.get(page).toString();
				wd.lastUpdated = System.currentTimeMillis();
				widgetsData.add(wd);
			}

			// The main-thread post is queued before the database write, so listeners may receive
			// the data before it is stored.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> {
				try {
					Plotline.getInstance().setWidgetsData(widgetsData);
					if (Plotline.getInstance().getWidgetsDataListener() != null) {
						Plotline.getInstance().getWidgetsDataListener().onWidgetsReady(widgetsData);
					}
				} catch (Exception ignored) {}
			});

			WidgetDao widgetDao = Plotline.getInstance().getDb().widgetDao();

			WidgetData[] widgetDataArr = widgetsData.toArray(new WidgetData[widgetsData.size()]);
			// Deleting first means pages missing from this batch don't stay in the table.
			widgetDao.deleteAll();
			DebugHelper.log("Inserting widgets into DB: " + widgetsData.size());
			widgetDao.insertAll(widgetDataArr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public interface WidgetsCallback {
		void onWidgetsReady(List<WidgetData> data);
	}
}
