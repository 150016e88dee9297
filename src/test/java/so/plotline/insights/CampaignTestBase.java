/*
 * Shared fixture and polling helpers for the campaign tests. setUp clears the Plotline and
 * ViewFinder singletons, starts an ApiServer, builds a FragmentActivity, initialises Plotline with
 * api key "campaigns" and user "driver-7", and waits until initialisation completes; tearDown logs
 * out and then stops the server. The helpers (until, body, action, settled, tap, find) poll while
 * idling the Robolectric main looper, so work the SDK posts to the main thread keeps running
 * during every wait.
 */
package so.plotline.insights;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvarex.apistub.ApiServer;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A host activity and the SDK initialised against the API stand-in with stubs/apidata/campaigns.json. */
public abstract class CampaignTestBase {
    ApiServer server;
    ActivityController<FragmentActivity> controller;
    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instances makes getInstance build a fresh Plotline and ViewFinder,
        // so state from an earlier test in the same JVM does not carry over.
        Plotline.instance = null;
        ViewFinder.instance = null;
        server = ApiServer.start();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        Plotline.init(activity, "campaigns", "driver-7", server.url());
        // getInitialized returns a Boolean; until treats FALSE like null and keeps waiting.
        until(() -> Plotline.getInstance().getInitialized());
    }

    @After
    public void tearDown() {
        // logout runs before the server stops, so the tasks it stops are no longer sending
        // requests while the server shuts down.
        Plotline.logout(activity);
        server.stop();
    }

    /**
     * Polls for up to 10 s: each pass idles the main looper for 50 ms so that posted work runs,
     * reads the supplier, and returns any value that is neither null nor Boolean.FALSE. Otherwise
     * it sleeps 20 ms and tries again, and it throws an AssertionError at the deadline. A supplier
     * that gives FALSE, FALSE and then TRUE returns TRUE on the third pass.
     */
    static <T> T until(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The body of the first request of this call that matches, waiting for it. */
    JSONObject body(String call, Predicate<JSONObject> match) throws InterruptedException {
        // Requests are searched in the order they were received; requests without a body are
        // skipped, and a miss gives null so that until polls again.
        return until(() -> server.received(call).stream().map(r -> r.optJSONObject("body"))
                .filter(b -> b != null && match.test(b)).findFirst().orElse(null));
    }

    JSONObject action(String type, String flowId) throws InterruptedException {
        // Matches a sendAction body on both actionType (for example "show" or "click") and flowId,
        // giving the first such action.
        return body("sendAction", b -> b.optString("actionType").equals(type) && b.optString("flowId").equals(flowId));
    }

    /** Waits until nothing more arrives, then the number of requests of this call. */
    int settled(String call) throws InterruptedException {
        // Takes the count, runs the looper through a 500 ms window and repeats while the count
        // changed during the window; the result is the count from the first quiet window. Counts
        // of 2 and then 3 lead to another round, and 3 followed by 3 returns 3.
        int n;
        do {
            n = server.received(call).size();
            long end = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } while (n != server.received(call).size());
        return n;
    }

    /** Taps the text in the dialog on screen. */
    static void tap(String text) throws InterruptedException {
        // Only the latest dialog is searched and only while it is showing, so text in an earlier
        // or dismissed dialog is never tapped.
        View view = until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        });
        view.performClick();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; the loop's
     * condition stops at once for views that are not groups. Returns the first match in child
     * order, or null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
