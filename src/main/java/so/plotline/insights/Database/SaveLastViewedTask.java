/*
 * Records on a background thread how far a story has been viewed. It inserts a new row for a story
 * that has none, and otherwise moves the stored slide index forward only. Nothing happens when the
 * database is not available, and errors are printed and dropped.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Plotline;

public class SaveLastViewedTask extends AsyncTask<Void, Void, Void> {
	public String storyId;
	public Integer lastViewedSlideIndex;

	public SaveLastViewedTask(String id, Integer idx) {
		super();
		this.storyId = id;
		this.lastViewedSlideIndex = idx;
	}

	@Override
	public Void doInBackground(Void... voids) {
		Plotline plotline = Plotline.getInstance();
		if (plotline.getDb()==null) return null;
		try {
			StoryViewDao storyViewDao = plotline.getDb().storyViewDao();
			StoryView dbEntry = storyViewDao.findById(storyId);
			if (dbEntry == null) {
				StoryView storyView = new StoryView();
				storyView.storyId = storyId;
				storyView.lastViewedSlideIndex = lastViewedSlideIndex;
				storyView.lastUpdated = System.currentTimeMillis();
				storyViewDao.insertAll(storyView);
			} else {
				// An existing row changes only when both indexes are known and the new one is
				// larger: stored 3 with new 2 keeps 3, while new 5 stores 5 with a fresh
				// timestamp.
				if (lastViewedSlideIndex == null) return null;
				if (dbEntry.lastViewedSlideIndex == null) return null;
				if (lastViewedSlideIndex > dbEntry.lastViewedSlideIndex) {
					storyViewDao.updateLastViewed(storyId, lastViewedSlideIndex, System.currentTimeMillis());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
