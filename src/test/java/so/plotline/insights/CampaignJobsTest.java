/*
 * Drives the campaign features end to end through the static Plotline entry points on a
 * Robolectric activity, then checks the JSON bodies that the local ApiServer recorded. Each test
 * calls a host-facing method such as track, trackPage, notifyScroll, addComposeCoordinates or
 * logout. It then waits, through the polling helpers of CampaignTestBase, for the matching
 * sendEvents, triggerFlows or sendAction request. Some tests tap the text of the shown step, which
 * produces the click actions. The flow, journey and study ids asserted here come from the answers
 * for the "campaigns" api key that the base class initialises with, so they must match that data.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.RectF;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import so.plotline.insights.Modal.StudyModalDialog;
import so.plotline.insights.Tasks.PageInspectTask;

/**
 * S2 Plotline.track and what it sets going (a flow, a journey, a study), S3 trackPage and
 * notifyScroll, and the decision task, as a host app drives them against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest extends CampaignTestBase {

    @Test
    public void trackedEventIsReportedAndItsFlowShownWithStepActions() throws Exception {
        // Passing the activity gives the flow a host to show on; the event is expected both as a
        // sendEvents entry and as the triggerEvent of a triggerFlows request.
        Plotline.track("order_open", new JSONObject().put("orderId", "A-42"), activity);

        // The predicate accepts any body, so the first sendEvents request recorded must already
        // carry this event as its first entry.
        JSONObject sent = body("sendEvents", b -> true).getJSONArray("eventsData").getJSONObject(0);
        assertEquals("order_open", sent.getString("eventName"));
        assertEquals("A-42", sent.getJSONObject("properties").getString("orderId"));
        JSONObject trigger = body("triggerFlows", b -> b.optString("triggerEvent").equals("order_open"));
        // JSONArray.toString renders compact JSON, so this compares the exact ids, their order and
        // their quoting.
        assertEquals("[\"f-order\"]", trigger.getJSONArray("flowIds").toString());

        JSONObject shown = action("show", "f-order");
        assertEquals("s-order", shown.getString("stepId"));
        // A standalone flow's action has no journeyId; the journey flows below carry one, which is
        // what tells the two apart.
        assertFalse(shown.has("journeyId"));
        assertTrue(Plotline.isPlotlineVisible());

        // tap polls until the latest showing dialog holds a TextView with exactly this text, then
        // clicks it.
        tap("Got it");
        JSONObject click = action("click", "f-order");
        assertEquals("ok", click.getString("action"));
        assertTrue(click.getBoolean("isCompleted"));
        assertFalse(Plotline.isPlotlineVisible());
    }

    @Test
    public void journeyHandsOutItsFlowsOneAtATime() throws Exception {
        Plotline.track("shift_start");
        JSONObject entry = body("triggerFlows", b -> b.optString("triggerEvent").equals("shift_start"));
        assertEquals("[\"j-shift\"]", entry.getJSONArray("journeyIds").toString());

        // The journey's next flow waits for its own trigger, then comes with its journey.
        until(() -> Plotline.getInstance().getFlowStore().getFlow("jf-dock"));
        Plotline.track("dock_arrival");
        JSONObject pair = body("triggerFlows", b -> b.optString("triggerEvent").equals("dock_arrival"))
                .getJSONArray("journeyFlowIds").getJSONObject(0);
        assertEquals("j-shift", pair.getString("journeyId"));
        assertEquals("jf-dock", pair.getString("flowId"));
        assertEquals("j-shift", action("show", "jf-dock").getString("journeyId"));

        // Completing it brings the flow after it in the action's answer; that one starts on its
        // entrance event here, without asking the server.
        tap("Done");
        assertEquals("j-shift", action("click", "jf-dock").getString("journeyId"));
        until(() -> Plotline.getInstance().getFlowStore().getFlow("jf-load"));
        // The count taken before the track lets the stream skip every earlier request, so only
        // requests made after load_scan are checked for that event.
        int asked = server.received("triggerFlows").size();
        Plotline.track("load_scan");
        assertEquals("j-shift", action("show", "jf-load").getString("journeyId"));
        assertTrue(server.received("triggerFlows").stream().skip(asked)
                .noneMatch(r -> r.optJSONObject("body").optString("triggerEvent").equals("load_scan")));
    }

    @Test
    public void studyIsShownAfterItsDelay() throws Exception {
        Plotline.track("shift_end");
        JSONObject trigger = body("triggerFlows", b -> b.optString("triggerEvent").equals("shift_end"));
        assertEquals("[\"st-shift\"]", trigger.getJSONArray("studyIds").toString());
        // The clock is read only after the triggerFlows request was seen, so the 900 ms check
        // measures the delay from the server's answer onward.
        long asked = System.currentTimeMillis();

        // The ternary yields the dialog only when it is a StudyModalDialog that is showing; null
        // keeps until polling.
        Dialog study = until(() -> ShadowDialog.getLatestDialog() instanceof StudyModalDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        assertTrue(System.currentTimeMillis() - asked >= 900);
        assertTrue(CampaignTestBase.find(study.getWindow().getDecorView(), "How was your shift?") != null);
        // The result is not used: body serves as a wait that times out unless the study-shown
        // event arrives.
        body("sendEvent", b -> b.optString("eventName").equals("Plotline Study Shown"));
    }

    @Test
    public void trackPageChecksPageFlowsAndStopsThePreviousPagesInspection() throws Exception {
        Plotline.trackPage("Orders", activity);
        // The Orders page's inspection task is kept here because the next trackPage replaces the
        // instance that getElementSearchTask returns.
        PageInspectTask orders = Plotline.getInstance().getElementSearchTask();
        // settled returns only after 500 ms with no new triggerFlows request, so a count of zero
        // shows that the Orders page offered nothing.
        settled("triggerFlows");
        assertEquals(0, server.received("triggerFlows").size());

        Plotline.trackPage("Home", activity);
        assertTrue(orders.stopped);
        JSONObject trigger = body("triggerFlows", b -> true);
        assertEquals("[\"f-home\"]", trigger.getJSONArray("flowIds").toString());
        // A page-triggered request has no triggerEvent, unlike the requests that track sends.
        assertFalse(trigger.has("triggerEvent"));
        action("show", "f-home");

        Plotline.notifyScroll();
        // getElementSearchTask now returns the Home page's task, so the scroll time is checked on
        // the current page's inspection.
        assertTrue(Plotline.getInstance().getElementSearchTask().lastScrollTime > 0);
    }

    @Test
    public void elementFoundOnThePageTriggersItsFlowAndItsStepIsShownThere() throws Exception {
        Plotline.trackPage("Dock", activity);
        // The host reports its composable's place on the page.
        Plotline.addComposeCoordinates("dock_button", new RectF(20, 100, 200, 160));

        // The filter picks the first request whose flowIds list includes f-dock, whatever other
        // ids it carries.
        JSONObject trigger = body("triggerFlows", b -> b.optJSONArray("flowIds").toString().contains("f-dock"));
        assertFalse(trigger.has("triggerEvent"));
        assertEquals("s-dock-tip", action("show", "f-dock").getString("stepId"));
    }

    @Test
    public void decisionTaskAsksAboutEnteredJourneysUntilLogout() throws Exception {
        Plotline.track("shift_start");
        // decisionTaskInterval is 1 s: the entered journey is asked about again, with no event.
        body("triggerFlows", b -> !b.has("triggerEvent") && b.optJSONArray("journeyIds").toString().equals("[\"j-shift\"]"));

        Plotline.logout(activity);
        // logout drops the decision task, so no timer is left to ask about the journey again.
        assertNull(Plotline.getInstance().getDecisionTask());
        // Settle first, then sleep 1.1 s, longer than the 1 s interval; an unchanged count proves
        // no further periodic request was sent.
        int asked = settled("triggerFlows");
        Thread.sleep(1100);
        assertEquals(asked, server.received("triggerFlows").size());
    }

    @Test
    public void controlGroupFlowAndJourneyAreReportedNotShown() throws Exception {
        Plotline.track("gate_pass", activity);
        JSONObject trigger = body("triggerFlows", b -> b.optString("triggerEvent").equals("gate_pass"));
        assertEquals("[\"f-gate\"]", trigger.getJSONArray("flowIds").toString());
        assertEquals("[\"j-gate\"]", trigger.getJSONArray("journeyIds").toString());

        // The flow's assignment goes as a "show" of the flow itself, the journey's as an event.
        JSONObject assigned = action("show", "f-gate");
        // For a control-group flow the assignment reuses the flow id as its stepId, with an empty
        // action and isCompleted false, because no real step is shown.
        assertEquals("f-gate", assigned.getString("stepId"));
        assertEquals("", assigned.getString("action"));
        assertFalse(assigned.getBoolean("isCompleted"));
        JSONObject event = body("sendEvents", b -> b.toString().contains("Plotline Control Group Assigned"))
                .getJSONArray("eventsData").getJSONObject(0);
        assertEquals("j-gate", event.getJSONObject("properties").getString("journeyId"));
        // Exactly one sendAction request, the assignment, arrives once things settle: nothing is
        // shown, so no step's show or click follows.
        assertEquals(1, settled("sendAction"));
        assertFalse(Plotline.isPlotlineVisible());
    }
}
