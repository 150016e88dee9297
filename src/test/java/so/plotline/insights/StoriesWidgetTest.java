/*
 * Drives the library end to end against a local API server that each test starts and stops,
 * recording every request it receives. Each test clears the `Plotline` singleton, runs `init` and
 * waits for the widgets config before showing stories or attaching a `PlotlineWidget`. Player
 * state is read from the latest shown `StoryDialog`, and story reports are read back from the
 * server's `sendAction` bodies. The last test works on the story video folder directly, with no
 * init.
 */
package so.plotline.insights;

import static org.junit.Assert.*;
import static so.plotline.insights.StudyModalTest.until;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talvarex.apistub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.Stories.StoryDialog;
import so.plotline.insights.Helpers.StoryMediaLoader;

/** S7 stories and S8 inline widgets, from the widgets of the init config. */
@RunWith(RobolectricTestRunner.class)
public class StoriesWidgetTest {
    ApiServer server;
    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Without this reset, `init` could keep the instance from an earlier test, still pointing
        // at that test's stopped server.
        Plotline.instance = null;
        server = ApiServer.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void init(String userId) throws InterruptedException {
        Plotline.init(activity, "stories", userId, server.url());
        // Init fetches its config off the test thread, so stories and widgets have no data until
        // the widgets list is filled.
        until(() -> !Plotline.getInstance().getWidgetsData().isEmpty());
    }

    StoryDialog player() throws InterruptedException {
        // Yields null while no `StoryDialog` is both latest and showing, so the wait continues
        // until the player is actually open.
        return until(() -> ShadowDialog.getLatestDialog() instanceof StoryDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (StoryDialog) ShadowDialog.getLatestDialog() : null);
    }

    List<String> storyActions() {
        List<String> actions = new ArrayList<>();
        // Only bodies carrying a `storyId` are kept, which leaves widget reports out. For example,
        // storyId `s-welcome`, slideId `sl-tour`, actionType `show` and isCompleted true gives
        // `s-welcome/sl-tour show end`.
        for (JSONObject r : server.received("sendAction")) {
            JSONObject b = r.optJSONObject("body");
            if (b.has("storyId")) actions.add(b.optString("storyId") + "/" + b.optString("slideId") + " " + b.optString("actionType") + (b.optBoolean("isCompleted") ? " end" : ""));
        }
        return actions;
    }

    PlotlineWidget widget(String elementId) {
        PlotlineWidget w = new PlotlineWidget(activity, elementId);
        // The widget is placed in the activity so it is attached and can render into its children.
        activity.setContentView(w);
        return w;
    }

    @Test
    public void showStoryOpensPlayerAtSlide() throws Exception {
        init("driver-7");
        Plotline.showStory(activity, "welcome", "tour");
        StoryDialog d = player();
        assertEquals("Welcome", ((TextView) d.findViewById(R.id.tv_story_title)).getText().toString());
        until(() -> storyActions().contains("s-welcome/sl-tour show end"));
        // One report means only the requested slide was shown, not the story's opening slide.
        assertEquals(1, storyActions().size());          // slide 0 was never shown
    }

    @Test
    public void storiesWidgetSortsPinnedUnseenSeenAndOpensPlayer() throws Exception {
        init("driver-7");
        Plotline.showStory(activity, "news", "news2");  // the last slide of News: News is seen
        player().dismiss();
        Plotline.showStory(activity, "welcome", "hello"); // Welcome seen up to its first slide
        player().dismiss();
        // Both story views must be stored before the strip is built, since the strip's order
        // depends on them. The query runs on a background pool and is joined.
        until(() -> CompletableFuture.supplyAsync(() -> Plotline.getInstance().getDb().storyViewDao().findByIds(Arrays.asList("s-news", "s-welcome")).size() == 2).join());

        PlotlineWidget w = widget("home_stories");
        // Waits for the final order, not just three items. Offers was never opened, Welcome was
        // seen up to its first slide, and News was seen to its last slide.
        RecyclerView strip = until(() -> w.getChildCount() > 0 && ((RecyclerView) w.getChildAt(0)).getChildCount() == 3
                && titles((RecyclerView) w.getChildAt(0)).get(0).equals("Offers") ? (RecyclerView) w.getChildAt(0) : null);
        assertEquals(Arrays.asList("Offers", "Welcome", "News"), titles(strip));

        // The second item is Welcome.
        strip.getChildAt(1).performClick();
        StoryDialog d = player();
        assertEquals("s-welcome", d.story.id);
        assertEquals(1, d.slideIndex);                   // resumes after the last viewed slide
        until(() -> storyActions().contains("s-welcome/sl-tour show end"));
    }

    /**
     * Titles come back in the strip's current child order.
     */
    static List<String> titles(RecyclerView strip) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i).findViewById(R.id.story_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void defaultWidgetRendersReportsShowOnceRunsActionAndRerenders() throws Exception {
        init("driver-7");
        Plotline.identify(new JSONObject().put("plan", "silver"));
        // The attribute must reach the server before the widget is built, so the rendered text can
        // use `plan`.
        until(() -> server.received("sendUserAttributes").size() >= 1);
        PlotlineWidget w = widget("home_banner");
        until(() -> findText(w, "Plan: silver"));
        // This first report is the widget's show.
        until(() -> server.received("sendAction").size() >= 1);

        // The button's action is expected to send both a custom event and a `click` report.
        findText(w, "See plans").performClick();
        until(() -> server.received("sendEvent").toString().contains("banner_plans"));
        until(() -> server.received("sendAction").toString().contains("\"actionType\":\"click\""));

        Plotline.identify(new JSONObject().put("plan", "gold"));
        until(() -> findText(w, "Plan: gold"));
        // After the widget re-renders for the gold plan, there is still exactly one `show`, so
        // re-rendering does not report again.
        long shows = server.received("sendAction").stream().filter(r -> r.optJSONObject("body").optString("actionType").equals("show")).count();
        assertEquals(1, shows);
    }

    static TextView findText(View v, String text) {
        // Depth-first search that returns the first TextView with exactly this text, or null if
        // none matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void testUserSeesPlaceholder() throws Exception {
        init("tester-1");
        // This user id is marked as a test user by the server config, which makes the widget show
        // a placeholder with its element id instead of content.
        until(() -> Plotline.getInstance().getIsTestUser());
        PlotlineWidget w = widget("home_banner");
        assertEquals("Plotline Widget: home_banner", ((TextView) w.getChildAt(0)).getText().toString());
    }

    /** Story rules: an expired widget's stories are not used; the player moves on across stories. */
    @Test
    public void expiredWidgetIgnoredAndPlayerMovesAcrossStories() throws Exception {
        init("driver-7");
        Plotline.showStory(activity, "old", null);      // widget with cacheDuration 0
        Plotline.showStory(activity, "welcome", "hello");
        StoryDialog d = player();
        // Starting at `hello`, the second step leaves Welcome and opens the next story in the same
        // player.
        d.next();
        d.next();                                        // past Welcome's last slide
        assertEquals("s-offers", d.story.id);
        d.previous();
        assertEquals("s-welcome", d.story.id);
        d.next();
        d.next();
        d.next();                                        // past the last story
        assertFalse(d.isShowing());
        until(() -> storyActions().contains("s-offers/sl-offer show end"));
        // Sleeping and then draining the main looper runs any delayed work. Exactly one dialog
        // shown means the `old` request opened nothing, and moving across stories kept the same
        // dialog.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(storyActions().toString().contains("s-old"));
    }

    /** The story video cache keeps the newest files, and nothing of a failed download. */
    @Test
    public void videoCacheTrimDeletesOldest() throws Exception {
        File dir = new File(activity.getFilesDir(), "storyVideos");
        dir.mkdirs();
        // There are 17 files with rising modified times, so v0 is the oldest.
        for (int i = 0; i < 17; i++) {
            File f = new File(dir, "v" + i + ".mp4");
            f.createNewFile();
            f.setLastModified(1_000_000L + i * 1000L);
        }
        // Keeping 15 means 17 − 15 = 2 files are deleted, and these are the oldest two, v0 and v1.
        new StoryMediaLoader.VideoCacheTask(activity, "http://localhost/v.mp4", null).trimCache();
        assertFalse(new File(dir, "v0.mp4").exists());
        assertFalse(new File(dir, "v1.mp4").exists());
        assertTrue(new File(dir, "v2.mp4").exists());
        assertTrue(new File(dir, "v16.mp4").exists());
        assertEquals(15, dir.list().length);

        String missing = server.url() + "v.mp4";   // the stand-in answers 404
        // The download runs synchronously here. After the failed request, no file may remain at
        // the path the cache derives from the URL.
        new StoryMediaLoader.VideoCacheTask(activity, missing, null).doInBackground();
        assertFalse(new File(DimensionUtils.getStoryVideoPath(activity, missing)).exists());
    }
}
