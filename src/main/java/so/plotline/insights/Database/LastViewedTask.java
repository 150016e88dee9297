/*
 * Loads, off the main thread, the last viewed slide index of each story in a list and hands a
 * story-id-to-index map to a listener on the main thread. doInBackground collects the story ids,
 * queries the stored views for them and builds the map; onPostExecute delivers it. A null result
 * from the query or any exception yields an empty map instead of an error.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

public class LastViewedTask extends AsyncTask<Void, Void, Map<String, Integer>> {
	public final List<Story> stories;
	public final Listener listener;

	public LastViewedTask(List<Story> stories, Listener listener) {
		this.stories = stories;
		this.listener = listener;
	}

	@Override
	public Map<String,Integer> doInBackground(Void... voids) {
		try {
			List<String> ids = new ArrayList<>();
			for (Story story: stories) {
				ids.add(story.id);
			}
			// Stories with no stored view get no key in the map.
			List<StoryView> storyViews = Plotline.getInstance().getDb().storyViewDao().findByIds(ids);
			if (storyViews==null) {
				return new HashMap<>();
			}
			HashMap<String, Integer> lastViewedIndexes = new HashMap<>();
			for (StoryView storyView: storyViews) {
				// If two rows carried the same storyId, the one read last would win.
				lastViewedIndexes.put(storyView.storyId, storyView.lastViewedSlideIndex);
			}
			return lastViewedIndexes;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new HashMap<>();
	}

	@Override
	public void onPostExecute(Map<String, Integer> lastViewedIndexes) {
		super.onPostExecute(lastViewedIndexes);
		// With a null listener the query still runs but its result is dropped.
		if (listener != null) {
			listener.onLastViewedLoaded(lastViewedIndexes);
		}
	}

	public interface Listener {
		void onLastViewedLoaded(Map<String, Integer> lastViewedIndexes);
	}
}
