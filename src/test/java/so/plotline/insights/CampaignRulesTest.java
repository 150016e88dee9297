/*
 * Checks the rules that decide which campaigns a tracked event offers to the server and when a
 * shown step ends, using the fixture of CampaignTestBase. Each test tracks events or pages through
 * Plotline, waits for the requests it expects and uses the counts from settled() to prove that a
 * request was never made. The ids and event names asserted here come from the "campaigns" data
 * that the base class initialises with.
 */
package so.plotline.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that decide which campaigns a tracked event offers to the server, and when a shown step ends. */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest extends CampaignTestBase {

    @Test
    public void campaignsOfferedFollowCompositeEventsShownFlowsAndTheSessionLimit() throws Exception {
        // A limit of 1 means that once f-order has been shown the session is full, and later
        // events offer only flows that ignore the limit.
        Plotline.getInstance().setSessionLimit(1);

        // A composite event whose condition fails adds nothing.
        Plotline.track("purchase", new JSONObject().put("amount", 20));
        Plotline.track("order_open");
        JSONObject first = body("triggerFlows", b -> true);
        assertEquals("order_open", first.getString("triggerEvent"));
        assertEquals("[\"f-order\"]", first.getJSONArray("flowIds").toString());
        action("show", "f-order");
        tap("Got it");
        action("click", "f-order");
        // The first body matched any triggerFlows request yet was the order_open one, and the
        // settled count is 1, so the purchase with amount 20 sent nothing.
        assertEquals(1, settled("triggerFlows"));

        // Shown already: not offered again.
        Plotline.track("order_open");
        // Still 1 after a second order_open: the flow that has already been shown is not offered
        // again.
        assertEquals(1, settled("triggerFlows"));

        // The matching composite event triggers its flows; past the session limit only the one
        // that ignores it is offered.
        Plotline.track("purchase", new JSONObject().put("amount", 250));
        JSONObject second = body("triggerFlows", b -> b.optString("triggerEvent").equals("purchase"));
        // Only f-vip is listed: with the session limit used up, the other flows of the purchase
        // event are left out.
        assertEquals("[\"f-vip\"]", second.getJSONArray("flowIds").toString());
    }

    @Test
    public void pageFlowWithConditionsGoesWithThePageEventOthersOnlyOnTheirOwnPage() throws Exception {
        Plotline.trackPage("Settings", activity);
        JSONObject trigger = body("triggerFlows", b -> true);
        // A page with conditional flows is sent with the triggerEvent "a:" followed by the page
        // name; settled proves there is no second request.
        assertEquals("a:Settings", trigger.getString("triggerEvent"));
        assertEquals("[\"f-settings\"]", trigger.getJSONArray("flowIds").toString());
        assertEquals(1, settled("triggerFlows"));
    }

    @Test
    public void autoEndRunsTheDefaultActionUnlessTheUserActedFirst() throws Exception {
        Plotline.track("break_start", activity);
        action("show", "f-break");
        tap("Skip");
        action("click", "f-break");
        // The one-second sleep gives the auto-end timer time to fire; because the user chose Skip
        // first, break_timeout must not appear.
        Thread.sleep(1000);
        settled("sendEvent");
        assertTrue(server.received("sendEvent").stream().noneMatch(r -> r.optJSONObject("body").optString("eventName").equals("break_timeout")));

        Plotline.track("break_end", activity);
        action("show", "f-break-end");
        // f-break-end is never tapped, so break_timeout can only come from its auto-end running
        // the default action, which also removes the step.
        body("sendEvent", b -> b.optString("eventName").equals("break_timeout"));
        assertFalse(Plotline.isPlotlineVisible());
    }

    @Test
    public void stepIsEndedWhenItsActivityIsDestroyed() throws Exception {
        Plotline.track("order_open", activity);
        action("show", "f-order");
        assertTrue(Plotline.isPlotlineVisible());

        // The lifecycle must pass through pause and stop before destroy; destroying the host
        // activity is what ends the visible step.
        controller.pause().stop().destroy();
        assertFalse(Plotline.isPlotlineVisible());
    }
}
