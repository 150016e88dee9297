/*
 * Checks the rules under init and tracking: the config cache's ttl, the buffer of events and
 * attributes tracked before init, and the session limit on campaigns. It reuses the static helpers
 * of CoreJobsTest. restart and initAndWait imitate a second app start, and sent and attributeNames
 * read the requests the server recorded.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.CoreJobsTest.attributeNames;
import static so.plotline.insights.CoreJobsTest.initAndWait;
import static so.plotline.insights.CoreJobsTest.restart;
import static so.plotline.insights.CoreJobsTest.sent;
import static so.plotline.insights.CoreJobsTest.until;

import android.app.Activity;
import android.app.Application;

import com.talvarex.apistub.ApiServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules init and tracking rest on: the config cache's ttl, the buffer of what comes before
 * init, and the session limit on campaigns.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    ApiServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        // Only the Plotline singleton is cleared here, unlike the other test classes, which also
        // clear ViewFinder.
        Plotline.instance = null;
    }

    @After
    public void tearDown() {
        Plotline.logout(app);
        server.stop();
    }

    @Test
    public void configPastItsTtlIsFetchedAgain() throws Exception {
        initAndWait(server, "core");

        // the ttl (60 s) has passed
        Executors.newSingleThreadExecutor().submit(() -> Plotline.getInstance().getDb().getOpenHelper().getWritableDatabase()
                .execSQL("UPDATE init_data SET lastInitTime = ?", new Object[]{System.currentTimeMillis() - 60001})).get();
        restart();
        initAndWait(server, "core");
        // The second init request carries the previous response as a string under oldResponseBody;
        // parsing it shows that the cached config, with its events, was sent along.
        JSONObject refetch = server.await("init", 2).get(1).getJSONObject("body");
        assertTrue(new JSONObject(refetch.getString("oldResponseBody")).has("events"));
    }

    @Test
    public void onlyTheLatestEventsBeforeInitAreKeptAndAttributesMerge() throws Exception {
        // 105 events are tracked before init; the buffer keeps the latest 100, so Early 0 to Early
        // 4 are dropped and Early 5 to Early 104 are replayed.
        for (int i = 0; i < 105; i++) {
            Plotline.track("Early " + i);
        }
        Plotline.identify(new JSONObject().put("a", "1"));
        Plotline.identify(new JSONObject().put("b", "2"));

        initAndWait(server, "core");

        // Waits for 101 sendEvent requests: the 100 kept early events plus one other event.
        List<String> events = sent(server, "sendEvent", "eventName", 101);
        assertFalse(events.contains("Early 4"));
        assertTrue(events.containsAll(Arrays.asList("Early 5", "Early 104")));
        // Two separate identify calls before init must both reach the server, with their
        // attributes merged rather than the second replacing the first.
        until(() -> attributeNames(server).containsAll(Arrays.asList("a", "b")));
    }

    @Test
    public void pastTheSessionLimitOnlyCampaignsThatIgnoreItAreAsked() throws Exception {
        initAndWait(server, "core-campaigns");
        Robolectric.buildActivity(Activity.class).setup();
        Plotline.track("Survey One");
        // The first survey uses up the session limit; the wait ensures the two later events are
        // tracked only once the limit is known to be reached.
        until(() -> Plotline.getInstance().hasExceededFlowsLimit());

        Plotline.track("Survey Two");
        Plotline.track("Survey Three");

        // Exactly two triggerFlows requests, Survey One and then Survey Three: Survey Two offers
        // only campaigns that respect the limit, so it asks nothing.
        until(() -> server.received("triggerFlows").size() >= 2);
        List<JSONObject> asked = server.received("triggerFlows");
        assertEquals(2, asked.size());
        assertEquals("Survey Three", asked.get(1).getJSONObject("body").getString("triggerEvent"));
    }
}
