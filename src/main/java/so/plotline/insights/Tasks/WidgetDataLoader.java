/*
 * Searches cached stories widgets on a background thread for the story with a given client id, and
 * resolves its position in the widget. It parses each item's widget JSON and skips widgets that
 * are disabled, whose cache is older than their cacheDuration, or whose campaign is not enabled.
 * It then drops disabled stories and records the matching widget's story list and config, the
 * story's index and, when an element id is given, the index of the matching slide. onPostExecute
 * passes these values to the listener on the main thread; if no story matched, results and meta
 * are null and both indexes are 0.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Database.CampaignStatus;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoriesWidget;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryConfig;

public class WidgetDataLoader extends AsyncTask<Void, Void, Void> {
    public final List<WidgetData> items;
    public String clientId;
    public StoryConfig meta;
    public List<Story> results;
    public String elementId;
    /**
     * Both indexes default to 0, which is what the listener receives when no story or slide
     * matches.
     */
    public int elementIndex = 0;
    public int storyIndex = 0;
    /**
     * May be null, in which case the results are computed and then discarded.
     */
    public final WidgetDataListener listener;

    public WidgetDataLoader(String clientId, String elementId, List<WidgetData> items, WidgetDataListener listener) {
        this.clientId = clientId;
        this.elementId = elementId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Any exception, such as malformed JSON, silently ends the whole search; values found
        // before it are still delivered.
        try {
            for (WidgetData widgetData : items) {
                JSONArray widgets = new JSONArray(widgetData.widgetsJson);
                for (int i = 0; i < widgets.length(); i++) {
                    StoriesWidget currentWidget = new StoriesWidget(widgets.getJSONObject(i));
                    if (currentWidget.storiesData.enabled) {
                        // Check that widget cache is not expired, and widget is enabled
                        if (System.currentTimeMillis() - widgetData.lastUpdated > currentWidget.cacheDuration) {
                            DebugHelper.log("Widget Data Expired; Not used");
                        } else if (CampaignStatus.isEnabled(currentWidget.widgetId) && currentWidget.storiesData.enabled) {
                            // If the widget campaign and individual stories are enabled
                            // Remove stories that are disabled
                            List<Story> validStories = new ArrayList<>();
                            for (Story story : currentWidget.storiesData.stories) {
                                if (CampaignStatus.isEnabled(story.storyId)) {
                                    validStories.add(story);
                                }
                            }
                            // The story list is changed in place, so storyIndex refers to the
                            // filtered list.
                            currentWidget.storiesData.stories.clear();
                            currentWidget.storiesData.stories.addAll(validStories);

                            if (currentWidget.storiesData.stories.size() != 0) {
                                // The loop does not stop at a match, so a later story or widget
                                // with the same client id overwrites the results, and the last
                                // match wins.
                                for (Story currentStory : currentWidget.storiesData.stories) {
                                    if (currentStory.clientId.equals(clientId)) {
                                        results = currentWidget.storiesData.stories;
                                        meta = currentWidget.storiesData.config;
                                        storyIndex = results.indexOf(currentStory);
                                        if (elementId != null) {
                                            for (Slide slide : currentStory.slides) {
                                                if (slide.clientId.equals(elementId)) {
                                                    // Slide matching likewise keeps the last slide with
                                                    // this client id; with a null elementId, the slide
                                                    // index stays 0.
                                                    elementIndex = currentStory.slides.indexOf(slide);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {}
        return null;
    }

    @Override
    public void onPostExecute(Void ignored) {
        super.onPostExecute(ignored);
        if (listener != null) {
            // Runs on the main thread with the last values set in doInBackground.
            listener.onDataReady(results, meta, storyIndex, elementIndex);
        }
    }

    public interface WidgetDataListener {
        void onDataReady(List<Story> results, StoryConfig meta, int storyIndex, int elementIndex);
    }
}
