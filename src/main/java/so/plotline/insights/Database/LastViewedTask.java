package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

/**
 * Loads the saved slide index for each given story off the main thread and hands an id-to-index
 * map to the listener.
 */
public class LastViewedTask extends AsyncTask<Void, Void, Map<String, Integer>> {
	public final List<Story> stories;
	public final Callback2 listener;

	public LastViewedTask(List<Story> stories, Callback2 listener) {
		this.stories = stories;
		this.listener = listener;
	}

	@Override
	public Map<String,Integer> doInBackground(Void... voids) {
		try {
			List<String> ids = new ArrayList<>();
			for (Story s: stories) {
				ids.add(s.id);
			}
			// This throws when the database is missing, and the catch below then yields an empty
			// map.
			List<StoryView> storyViews = Plotline.getInstance().getDb().storyViewDao().findByIds(ids);
			if (storyViews==null) {
				return new HashMap<>();
			}
			HashMap<String, Integer> idx = new HashMap<>();
			for (StoryView s: storyViews) {
				// Stories with no stored row are absent from the map, and a stored null index
				// shows up as a null value.
				idx.put(s.storyId, s.lastViewedSlideIndex);
			}
			return idx;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every failure leads to an empty map, so the listener never receives null from this
		// method.
		return new HashMap<>();
	}

	@Override
	public void onPostExecute(Map<String, Integer> counts) {
		super.onPostExecute(counts);
		if (listener != null) {
			listener.onCountsLoaded(counts);
		}
	}

	public interface Callback2 {
		void onCountsLoaded(Map<String, Integer> counts);
	}
}
