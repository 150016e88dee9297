/*
 * Shows each kind of flow step that ViewFinder puts on screen and checks what the user can do with
 * it and what gets reported. The kinds are modal, bottom sheet, full page, activity, floater, pip
 * video, coachmark, badge and tooltip. It also covers the JavaScript bridge of a WebView, page
 * capture for test users, and the placement rules of anchored and timed steps. setUp clears the
 * static singletons, registers a fake audio source, and puts a 200×100 button tagged
 * "target_button" at the centre of a visible activity window. Each test then initialises Plotline
 * for a named api key and waits on the main looper. reported() sums up the sendAction requests of
 * one step as a sorted string, and shownDialog and find locate what ended up on screen.
 */
package so.plotline.insights;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static so.plotline.insights.CampaignTestBase.until;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvarex.apistub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.FlowViews.BadgeView.BadgeViewController;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetModal;
import so.plotline.insights.FlowViews.Carousel.CarouselView;
import so.plotline.insights.FlowViews.CoachmarkViews.CoachmarkView;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialogView;
import so.plotline.insights.FlowViews.ModalView.ModalDialog;
import so.plotline.insights.FlowViews.PipVideoView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.TooltipViews.TooltipBuilder;
import so.plotline.insights.FlowViews.VideoContainer;
import so.plotline.insights.FlowViews.WebView.WebFlowView;
import so.plotline.insights.Helpers.RewardCallbackRegistry;
import so.plotline.insights.Helpers.WebBridge;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Models.ViewPosition;

/** S5 flows on screen from ViewFinder, S9 the web view bridge, S10 page capture, compose coordinates. */
@RunWith(RobolectricTestRunner.class)
public class FlowViewJobsTest {
    ApiServer server;
    FragmentActivity activity;
    Button target;
    /**
     * Every MediaPlayer the SDK creates is recorded here through the create listener, so a step's
     * audio can be checked.
     */
    List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Plotline.instance = null;
        ViewFinder.instance = null;
        // The static focus listener, the web bridge, the internal helper and the floating button
        // are also cleared, so no earlier test's page or dialog leaks in.
        ViewFinder.focusListener = null;
        WebBridge.instance = null;
        PlotlineInternal.instance = null;
        FloatingButtonDialog.instance = null;
        server = ApiServer.start();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Registering media info for this file lets the shadow player prepare and start it, with a
        // 5000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:///sdcard/chime.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        target = new Button(activity);
        // The tag is what page capture later registers as the element's clientElementId.
        target.setTag("target_button");
        target.setText("Dispatch");
        // Centred at 200×100, so the target's centre is its window location plus (100, 50); the
        // coachmark test relies on this.
        content.addView(target, new FrameLayout.LayoutParams(200, 100, Gravity.CENTER));
        activity.setContentView(content);
        // Robolectric adds the activity window as hidden (isVisibleToUser false); show it as a device does.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Initialises with the given api key and user, then polls until getInitialized is true, so
     * each test starts with the config in place.
     */
    void init(String apiKey, String user) throws InterruptedException {
        Plotline.init(activity, apiKey, user, server.url());
        until(() -> Plotline.getInstance().getInitialized());
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T shownDialog(Class<T> type) throws InterruptedException {
        // Returns the latest dialog only once it has the requested type and is showing, waiting
        // for up to 10 s.
        return until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing() ? (T) ShadowDialog.getLatestDialog() : null);
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> type, String text) {
        // A null text matches any view of the type; otherwise the view must also be a TextView
        // whose text is equal to it.
        if (type.isInstance(v) && (text == null || (v instanceof TextView && ((TextView) v).getText().toString().equals(text)))) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    View decor() {
        return activity.getWindow().getDecorView();
    }

    /** The reports of one step, sorted: "show:" and "click:<action id>", "!" when it completes the step. */
    String reported(String stepId) {
        List<String> out = new ArrayList<>();
        for (JSONObject r : server.received("sendAction")) {
            JSONObject body = r.optJSONObject("body");
            if (stepId.equals(body.optString("stepId"))) out.add(body.optString("actionType") + ":" + body.optString("action") + (body.optBoolean("isCompleted") ? "!" : ""));
        }
        // Sorting makes the string independent of the order in which the requests arrived.
        Collections.sort(out);
        return String.join(" ", out);
    }

    @Test
    public void modalShowsItsElementsAndReportsTheButtonAction() throws Exception {
        init("views-flows", "driver-1");
        Plotline.track("open_modal");
        ModalDialog modal = shownDialog(ModalDialog.class);
        View root = modal.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "Shift report"));
        CarouselView carousel = find(root, CarouselView.class, null);
        // Only the carousel's first page is visible; the second stays INVISIBLE until the user
        // moves to it.
        assertEquals(View.INVISIBLE, find(carousel, TextView.class, "Page two").getVisibility());
        assertNotNull(find(root, TextView.class, "C"));
        WebFlowView web = find(root, WebFlowView.class, null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Route map"));
        until(() -> reported("s-modal").equals("show:"));
        // The first player created is the step's audio; it must be playing while the modal is
        // shown and be back to IDLE once the modal closes.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());   // the step's audio

        find(root, TextView.class, "Open report").performClick();
        until(() -> server.received("sendEvent").toString().contains("modal_cta"));
        until(() -> reported("s-modal").equals("click:b-cta show:"));
        assertFalse(modal.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
        assertEquals(ShadowMediaPlayer.State.IDLE, players.get(0).getState());
    }

    @Test
    public void bottomSheetThenFullPageStepsAndStickyContent() throws Exception {
        init("views-flows", "driver-1");
        Plotline.track("open_sheet");
        BottomSheetModal sheet = shownDialog(BottomSheetModal.class);
        assertNotNull(find(sheet.getWindow().getDecorView(), TextView.class, "Sheet body"));
        sheet.cancel();   // ends the step through its default action; the flow's next step follows
        FullPageDialogView full = shownDialog(FullPageDialogView.class);
        assertNotNull(find(full.getWindow().getDecorView(), TextView.class, "Full page"));
        // Cancelling the sheet reports no click for s-sheet; only its show is recorded before the
        // next step appears.
        assertEquals("show:", reported("s-sheet"));
        until(() -> reported("s-full").equals("show:"));

        full.cancel();
        Plotline.track("open_content");
        // The new dialog must differ from the cancelled full page, or the same old dialog could
        // satisfy the check.
        FullPageDialogView content = until(() -> ShadowDialog.getLatestDialog() != full && ShadowDialog.getLatestDialog() instanceof FullPageDialogView ? (FullPageDialogView) ShadowDialog.getLatestDialog() : null);
        assertNotNull(find(content.contentView, TextView.class, "Main content"));
        // The sticky view sits at the bottom end of its FrameLayout.
        assertEquals(Gravity.END | Gravity.BOTTOM, ((FrameLayout.LayoutParams) content.stickyView.getLayoutParams()).gravity);
    }

    @Test
    public void activityFlowRunsInFlowActivityAndRedirects() throws Exception {
        init("views-flows", "driver-1");
        List<String> urls = new ArrayList<>();
        Plotline.setPlotlineRedirectUrlListener(urls::add);
        Plotline.track("open_activity");
        Intent started = until(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(FlowActivity.class.getName(), started.getComponent().getClassName());
        // Two activities are built from the same intent; setting up the second finishes the first,
        // and destroying the older one must not make isShowing false.
        ActivityController<FlowActivity> older = Robolectric.buildActivity(FlowActivity.class, started).setup();
        FlowActivity flowActivity = Robolectric.buildActivity(FlowActivity.class, started).setup().get();   // finishes the older one
        older.destroy();
        assertTrue(FlowActivity.isShowing());
        assertNotNull(find(flowActivity.getWindow().getDecorView(), TextView.class, "Activity flow"));

        find(flowActivity.getWindow().getDecorView(), TextView.class, "Go").performClick();
        // Go redirects through the URL listener, finishes the flow activity and reports a click
        // that completes s-activity.
        assertEquals(Collections.singletonList("https://example.com/route"), urls);
        assertTrue(flowActivity.isFinishing());
        until(() -> reported("s-activity").equals("click:b-go! show:"));
    }

    @Test
    public void floaterAndPipVideoLeaveTheAppUsable() throws Exception {
        init("views-flows", "driver-1");
        Plotline.track("open_floater");
        until(() -> find(decor(), TextView.class, "Floating tip"));
        // The floater is added as the last child of the activity's decor view rather than in a
        // dialog, which is why no dialog exists.
        View floater = ((ViewGroup) decor()).getChildAt(((ViewGroup) decor()).getChildCount() - 1);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) floater.getLayoutParams()).gravity);
        assertNull(ShadowDialog.getLatestDialog());
        ((ViewGroup) floater).getChildAt(1).performClick();   // the close button
        assertNull(find(decor(), TextView.class, "Floating tip"));

        Plotline.track("open_pip");
        PipVideoView pip = shownDialog(PipVideoView.class);
        assertNotNull(find(pip.getWindow().getDecorView(), VideoContainer.class, null));
        assertNotNull(find(pip.getWindow().getDecorView(), TextView.class, "Live"));
        // FLAG_NOT_TOUCH_MODAL lets touches outside the pip window reach the app behind it.
        assertNotEquals(0, pip.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        pip.cancel();
        until(() -> reported("s-pip").equals("show:"));
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void coachmarkThenBadgeAnchorToTheViewFoundOnThePage() throws Exception {
        init("views-flows", "driver-1");
        Plotline.trackPage("Anchor", activity);
        CoachmarkView coachmark = until(() -> find(decor(), CoachmarkView.class, null));
        assertEquals("New button", coachmark.builder.title.toString());
        assertEquals("Tap it to dispatch", coachmark.builder.body.toString());
        assertEquals(22f, coachmark.builder.titleSize, 0);                   // the title's text size
        assertEquals(128 / 255f, coachmark.builder.titleTextAlpha, 0.001);      // the alpha of its #80FFFFFF colour
        assertEquals(0xFF00FF00, (int) coachmark.builder.getRingColor(activity));   // the frame's accent
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        // With the 200 px wide button, the target rect's centre lies 100 px right of its window
        // location.
        assertEquals(loc[0] + 100, coachmark.builder.getTargetRect().centerX());
        assertEquals(100, coachmark.builder.circleRadius);   // half the target's width in px, at density 2

        // An ACTION_UP at the target's centre (x + 100, y + 50) ends the coachmark, and the flow
        // moves on to its badge step.
        coachmark.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, loc[0] + 100, loc[1] + 50, 0));
        assertNull(coachmark.getParent());
        BadgeViewController badge = until(() -> ViewFinder.getInstance().currentPresentation instanceof BadgeViewController
                && ViewFinder.getInstance().currentPresentation.isShowing() ? (BadgeViewController) ViewFinder.getInstance().currentPresentation : null);
        // The badge is anchored to the very button the page inspection found, with the number 3
        // from its step.
        assertSame(target, badge.anchorView);
        assertEquals(3, badge.badgeDrawable.getNumber());
        until(() -> reported("s-badge").equals("show:"));
    }

    @Test
    public void tooltipIsPlacedUnderAComposeElement() throws Exception {
        init("views-flows", "driver-1");
        Plotline.trackPage("Compose", activity);
        Plotline.addComposeCoordinates("compose_cta", new RectF(40, 100, 240, 160));
        TooltipBuilder tooltip = until(() -> ViewFinder.getInstance().currentPresentation instanceof TooltipBuilder
                && ViewFinder.getInstance().currentPresentation.isShowing() ? (TooltipBuilder) ViewFinder.getInstance().currentPresentation : null);
        assertNotNull(find(tooltip.overlay, TextView.class, "Compose tip"));
        // The bubble is placed at y 160, the bottom of the reported compose rect.
        until(() -> tooltip.bubble.getY() == 160f);
        // The highlight rect equals the coordinates the host passed in.
        assertEquals(new RectF(40, 100, 240, 160), ViewFinder.getInstance().highlightRect);

        tooltip.overlay.performClick();   // a tap outside the bubble ends the flow
        assertFalse(tooltip.isShowing());
    }

    @Test
    public void stepActionsAreCarriedOutAndReported() throws Exception {
        init("views-flows", "driver-1");
        List<String> urls = new ArrayList<>();
        Map<String, String> callback = new HashMap<>();
        List<Boolean> rewards = new ArrayList<>();
        Plotline.setPlotlineRedirectUrlListener(urls::add);
        Plotline.setPlotlineRedirectListener(callback::putAll);
        RewardCallbackRegistry.getInstance().register("gift-1", this, rewards::add);
        Plotline.track("open_modal");
        ModalDialog modal = shownDialog(ModalDialog.class);
        // currentPresentation is the controller of the shown step; calling onAction on it directly
        // imitates each button type without tapping anything.
        ViewFinder.OverlayController step = ViewFinder.getInstance().currentPresentation;

        step.onAction("s-modal", "a0", "REWARD", "{\"gift\":\"1\"}", "ANDROID", false, false);
        assertEquals(Collections.singletonList(true), rewards);
        assertTrue(Plotline.getInstance().getStudyShown());   // a reward keeps the flow on screen
        step.onAction("s-modal", "a1", "REDIRECT", "https://example.com/jobs", "ANDROID", false, false);
        step.onAction("s-modal", "a2", "CALLBACK", "{\"screen\":\"jobs\"}", "ANDROID", false, false);
        step.onAction("s-modal", "a3", "TRACK_EVENT", "{\"eventName\":\"act_event\",\"properties\":{\"k\":\"v\"}}", "ANDROID", false, false);
        step.onAction("s-modal", "a4", "IDENTIFY_USER", "{\"plan\":\"pro\"}", "ANDROID", false, false);
        step.onAction("s-modal", "a5", "COPY_TEXT", "{\"copyText\":\"RT-42\",\"copyToast\":\"Copied\"}", "ANDROID", false, false);
        step.onAction("s-modal", "a6", "REQUEST_PUSH_PERMISSION", "{}", "ANDROID", false, false);
        step.onAction("s-modal", "a7", "REDIRECT_TO_SETTINGS", "{}", "ANDROID", false, false);
        // Passing true, true with END is how a completing action is made here; a10 below uses the
        // same arguments.
        step.onAction("other-flow", "a8", "END", null, "ANDROID", true, true);   // another flow's step is dropped

        assertEquals(Collections.singletonList("https://example.com/jobs"), urls);
        assertEquals("jobs", callback.get("screen"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("RT-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // Each getNextStartedActivity call consumes one recorded intent; the order checked is the
        // notification-settings intent and then PlotlinePushActivity.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(PlotlinePushActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        until(() -> server.received("sendEvent").toString().contains("act_event"));
        until(() -> server.received("sendUserAttributes").toString().contains("plan"));
        // Nine reports are expected: clicks a0 to a7 and the show, with nothing from a8.
        until(() -> reported("s-modal").split(" ").length == 9);
        assertEquals("click:a0 click:a1 click:a2 click:a3 click:a4 click:a5 click:a6 click:a7 show:", reported("s-modal"));

        // The web view element's page reports through its JavaScript interface.
        ((WebFlowView) shadowOf(find(modal.getWindow().getDecorView(), WebFlowView.class, null)).getJavascriptInterface("Plotline"))
                .onAction("a9", "TRACK_EVENT", "{\"eventName\":\"web_cta\"}", "ANDROID", false, false);
        until(() -> server.received("sendEvent").toString().contains("web_cta") && reported("s-modal").contains("click:a9"));

        step.onAction("s-modal", "a10", "END", null, "ANDROID", true, true);
        assertFalse(step.isShowing());
        // a10 ends the step, and its report carries "!" because it completes it.
        until(() -> reported("s-modal").contains("click:a10!"));
    }

    @Test
    public void webViewBridgeTracksIdentifiesAndAnswersElementSearches() throws Exception {
        init("views-flows", "driver-1");
        WebView web = new WebView(activity);
        activity.setContentView(web, new ViewGroup.LayoutParams(300, 400));
        // setWebView registers a JsBridge under the name "Plotline", through which the page calls
        // track, identify and the search answers.
        Plotline.setWebView(web, activity);
        WebBridge.JsBridge js = (WebBridge.JsBridge) shadowOf(web).getJavascriptInterface("Plotline");
        js.track("web_event", "{\"source\":\"web\"}");
        js.identify("{\"depot\":\"north\"}");
        until(() -> server.received("sendEvent").toString().contains("web_event"));
        until(() -> server.received("sendUserAttributes").toString().contains("depot"));
        // No flow is on screen, so the bridge reports Plotline as not visible.
        assertFalse(js.isPlotlineVisible());

        Plotline.trackPage(activity.getLocalClassName(), activity);
        ViewPosition[] position = new ViewPosition[1];
        // The position request is answered asynchronously; the callback stores the result in the
        // one-element array.
        PlotlineInternal.getInstance().getPositionCallback().getViewPosition(activity, "depot.example", "eta", p -> position[0] = p);
        // The pending callback's key is the request id the page must echo back; the next wait
        // checks that the JavaScript sent to the page names the "eta" element.
        String request = until(() -> WebBridge.getInstance().pendingCallbacks.isEmpty() ? null : WebBridge.getInstance().pendingCallbacks.keySet().iterator().next());
        until(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("\"eta\""));
        js.viewPosition(request, "{\"x\":10,\"y\":20,\"width\":30,\"height\":40}");
        until(() -> position[0]);
        int[] loc = new int[2];
        web.getLocationOnScreen(loc);
        float density = activity.getResources().getDisplayMetrics().density;
        // The page's rect is in CSS px and is scaled by density, then offset by the web view's
        // screen location. At density 1 that is left +10, top +20, right +40 and bottom +60.
        assertEquals(new RectF(loc[0] + 10 * density, loc[1] + 20 * density, loc[0] + 40 * density, loc[1] + 60 * density), position[0].getRect(0, 0));

        List<ElementSearchObject> present = new ArrayList<>();
        // The element search also goes through the page: its answer, passed back with the pending
        // key, reaches the callback as the list of elements present.
        PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(activity,
                Collections.singletonList(new ElementSearchObject("f-web", "a:x", "depot.example", "eta", null)), present::addAll);
        String search = until(() -> WebBridge.getInstance().pendingCallbacks.isEmpty() ? null : WebBridge.getInstance().pendingCallbacks.keySet().iterator().next());
        js.areViewsPresentJS(search, "[" + new ElementSearchObject("f-web", "a:x", "depot.example", "eta", null).toJSON() + "]");
        assertEquals("eta", present.get(0).clientElementId);
    }

    @Test
    public void testUserCapturesThePageAndRegistersIt() throws Exception {
        ViewGroup panel = (ViewGroup) target.getParent();
        panel.setTag("depot_panel");
        // The tagged panel gets a second, untagged child, so the capture holds more than the
        // target.
        panel.addView(new TextView(activity), new FrameLayout.LayoutParams(100, 50));
        init("views-capture", "tester-1");
        Plotline.trackPage("Depot", activity);
        FloatingButtonDialog button = shownDialog(FloatingButtonDialog.class);
        assertTrue(Plotline.getInstance().getIsTestUser());
        // A test user gets the floating capture button, which shows the current page name.
        assertEquals("Depot", ((TextView) button.findViewById(R.id.plotlinefloatingbutton_screen_name)).getText().toString());

        button.captureButton.performClick();
        JSONObject page = until(() -> server.received("registerPage").isEmpty() ? null : server.received("registerPage").get(0).optJSONObject("body"));
        assertEquals("a:Depot", page.optString("clientPageId"));
        assertTrue(page.optJSONArray("pageElements").toString().contains("\"clientElementId\":\"target_button\""));
        // Splitting on "depot_panel" gives two pieces only if the tag occurs exactly once, so the
        // parent is listed once although it has two children.
        assertEquals(2, page.optJSONArray("pageElements").toString().split("\"depot_panel\"").length);   // the parent once
        assertEquals(1, server.received("getUploadUrl").size());
        // The button is shown again once the capture has been uploaded.
        until(() -> button.isShowing());

        button.findViewById(R.id.plotlinefloatingbutton_cancel_button).performClick();
        // Cancelling removes the user from page capture on the server and ends test-user mode.
        until(() -> server.received("removePageCaptureUser").size() == 1);
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertFalse(button.isShowing());
    }
    // Rules the anchored and timed flows rest on.

    @Test
    public void anchoredStepWaitsUntilItsElementIsInsideItsMargins() throws Exception {
        init("views-flows", "driver-1");
        Plotline.trackPage("Margin", activity);   // the step keeps 300 dp off the top; the button is at 185 px (density 1)
        until(() -> server.received("triggerFlows").size() == 1);
        // Idling 2.5 s of looper time shows that the step stays hidden while the button is inside
        // the 300 dp margin.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertNull(find(decor(), TextView.class, "In view"));

        // 185 + 140 puts the button at 325 px, past the 300 px margin at density 1, so the tooltip
        // can now show.
        target.setTranslationY(140);
        TooltipBuilder tooltip = until(() -> ViewFinder.getInstance().currentPresentation instanceof TooltipBuilder
                && ViewFinder.getInstance().currentPresentation.isShowing() ? (TooltipBuilder) ViewFinder.getInstance().currentPresentation : null);
        assertNotNull(find(tooltip.overlay, TextView.class, "In view"));
    }

    @Test
    public void anchoredStepIsDismissedWhenItsElementMoves() throws Exception {
        init("views-flows", "driver-1");
        Plotline.trackPage("Moving", activity);
        CoachmarkView coachmark = until(() -> find(decor(), CoachmarkView.class, null));
        // 1.5 s of looper time lets the page inspection run while the element stays put; the
        // coachmark must survive it.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertTrue(coachmark.isDisplayed());   // still in place after an inspection

        target.setTranslationY(40);
        // Moving the target by 40 px makes the next inspection dismiss the coachmark and free the
        // screen.
        until(() -> !coachmark.isDisplayed());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void timedStepEndsByItselfWithItsDefaultAction() throws Exception {
        init("views-flows", "driver-1");
        Plotline.track("open_timed");
        ModalDialog modal = shownDialog(ModalDialog.class);
        // The timed modal closes without any input, and the screen is then free for another flow.
        until(() -> !modal.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
        until(() -> reported("s-timed").equals("show:"));
    }

    @Test
    public void aStepOfAnUnknownTypeLeavesTheScreenToTheNextFlow() throws Exception {
        init("views-flows", "driver-1");
        Plotline.track("open_unknown");
        // currentFlow holds the step with the unknown type; waiting for getStudyShown to turn
        // false shows that it gave up the screen before the modal is tracked.
        until(() -> ViewFinder.getInstance().currentFlow != null && ViewFinder.getInstance().currentFlow.id.equals("s-unknown"));
        until(() -> !Plotline.getInstance().getStudyShown());
        Plotline.track("open_modal");
        shownDialog(ModalDialog.class);
    }

    @Test
    public void aPageLeftForAnotherDropsItsScrollListener() throws Exception {
        init("views-flows", "driver-1");
        Plotline.trackPage("First", activity);
        // The decor's ViewTreeObserver list of scroll listeners is read by reflection; an
        // unchanged size after switching pages means the first page's listener was removed when
        // the second page added its own.
        Object listeners = ReflectionHelpers.getField(decor().getViewTreeObserver(), "mOnScrollChangedListeners");
        int one = ReflectionHelpers.callInstanceMethod(listeners, "size");
        Plotline.trackPage("Second", activity);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);   // the first page's task runs once more
        assertEquals(one, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));
    }
}
