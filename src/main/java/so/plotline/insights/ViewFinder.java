/*
 * Turns an ElementConfig into an on-screen flow and holds the state shared while it runs. showFlow
 * rejects a second flow while one is marked shown, waits triggerDelay, prefetches story assets and
 * calls displayFlow. displayFlow builds an AudioPlayer, a FlowTracker and an ActionListener
 * delegate that handles every step action. View-anchored types go to ViewPositionHandler and the
 * rest to createFlowView; both end by passing an OverlayController, or null, to a
 * FlowViewCreatedCallback. The singleton's currentFlow, currentPresentation and pendingTask are
 * shared with FlowStartCallback, FlowStartRunnable and the delegate. It also drives the floating
 * capture button for test users.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.AudioPlayer;
import so.plotline.insights.FlowViews.BottomSheetViews.BottomSheetModal;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.FloaterView;
import so.plotline.insights.FlowViews.FlowTracker;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialogView;
import so.plotline.insights.FlowViews.ModalView.ModalDialog;
import so.plotline.insights.FlowViews.PipVideoView;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCallback;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ListenerRegistry;
import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Helpers.RewardCallbackRegistry;
import so.plotline.insights.Helpers.StoryMediaLoader;
import so.plotline.insights.Models.Action;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Modal.FloatingButtonDialog;
import so.plotline.insights.Network.ApiRequests;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.ScreenshotTask;
import so.plotline.insights.Tasks.TaskRunner;

public class ViewFinder {
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    public static ViewFinder instance = null;
    /**
     * The flow view on screen. FlowStartCallback sets it before showing, FlowStartRunnable clears
     * it when show throws, and both the display-duration task and the delegate act on it.
     */
    public OverlayController currentPresentation = null;
    /**
     * Timer that ends the flow after displayDuration. The delegate cancels it on the first step it
     * accepts, so any step, not only an end, stops the automatic end.
     */
    public DelayedTask pendingTask = null;
    /**
     * Element of the latest displayFlow call. getCurrentFlowId reads its id, and the delegate
     * compares incoming step ids against it.
     */
    public ElementConfig currentFlow = null;
    /**
     * Static so that a later attachFocusListener call can find and remove the listener it
     * replaces. It is null until the first test-user attach.
     */
    public static ViewTreeObserver.OnWindowFocusChangeListener focusListener = null;

    public static ViewFinder getInstance() {
        if (instance == null) {
            instance = new ViewFinder();
        }
        return instance;
    }

    /**
     * Reset to null by showFlow, and set by ViewPositionHandler to the overlay rect of a
     * view-anchored flow.
     */
    public RectF highlightRect = null;
    public float elementX = 0;
    public float elementY = 0;

    /**
     * Called from the focus listener on each window focus change. It re-runs the whole setup,
     * including the click handler and the page-name listener.
     */
    public static void refreshFloatingButton(Activity activity) {
        showFloatingButton(activity);
    }

    /**
     * Shows the floating button that captures a screenshot of the current screen together with
     * the positions of its elements.
     */
    public static void showFloatingButton(Activity activity) {
        try {
            // Read first, so the layout chosen below matches the test-user flag at the time of
            // this call.
            boolean isTestUser = FloatingButtonDialog.isTestUser();

            final FloatingButtonDialog modal = FloatingButtonDialog.getInstance(activity);
            // The isShowing check keeps show from being called on a dialog that is already on
            // screen, which happens when focus changes refresh the button.
            if (!modal.isShowing()) {
                modal.show();
            }
            if (isTestUser) {
                modal.showTestUserLayout();
            } else {
                modal.showDefaultLayout();
            }

            // setOnClickListener replaces any earlier handler, so repeated calls leave a single
            // capture handler on the button.
            modal.captureButton.setOnClickListener((View v) -> {
                if (modal.isShowing()) {
                    // The dialog is dismissed before the capture runs. The ScreenshotTask is given
                    // a runnable that calls modal.show, so it can show the dialog again.
                    modal.dismiss();
                }

                // Capture chain: after a delay of 1, the screenshot callback yields a bitmap. The
                // position callback then yields a JSON array of element positions, and both go to
                // a ScreenshotTask for this activity.
                TaskRunner.execute(new DelayedTask(() -> {
                    PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(activity, (Bitmap screenshot) -> {
                        PlotlineInternal.getInstance().getPositionCallback().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                            @Override
                            public void onPositionsReady(JSONArray elements) {
                                new ScreenshotTask(activity, () -> modal.show(), screenshot, elements).execute();
                            }
                        });
                    });
                }, 1));

            });

            final TextView pageLabel = modal.findViewById(R.id.plotlinefloatingbutton_screen_name);
            // Shows the page name without its "a:" prefix; a null page name shows as an empty
            // label.
            pageLabel.setText(stripFlowPrefix(Plotline.getInstance().getCurrentPage()));

            // Keeps the label in step with later page changes, again stripping the prefix.
            Plotline.getInstance().setCurrentPageListener((String pageName) -> {
                pageLabel.setText(stripFlowPrefix(pageName));
            });

        } catch (Exception e) {
            // Any failure, such as a missing label view, is printed and stops the setup at that
            // step, so the parts set before it stay in place.
            e.printStackTrace();
        }
    }
    
    /**
     * Never returns null. With no current flow, or a flow without an id, it returns an empty
     * string, so the delegate's equals check gets a non-null argument.
     */
    public static String getCurrentFlowId() {
        String result = "";
        ElementConfig currentFlow = ViewFinder.getInstance().currentFlow;
        if (currentFlow != null && currentFlow.id != null) {
            result = currentFlow.id;
        }

        return result;
    }

    public interface ScreenNameListener {
        public void onResult(String screenName);
    }

    /**
     * Looks up pageId in the page-capture users JSON. Only a present value that unboxes to true
     * turns the test user on and attaches the focus listener to the resumed activity. A false or
     * missing entry changes nothing and never turns the flag off.
     */
    public static void enableTestUserForPage(String pageId) {
        try {
            JSONObject testUsers = Plotline.getInstance().getPageCaptureUsers();
            if ((testUsers != null) && testUsers.has(pageId)) {
                // A value that is not a boolean makes this cast throw ClassCastException, which
                // the catch below prints.
                boolean canCapture = (boolean) testUsers.get(pageId);
                if (canCapture) {
                    Plotline.getInstance().setIsTestUser(true);
                    ViewFinder.attachFocusListener(Plotline.getInstance().getResumedActivity());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param str String which may start with the "a:" prefix
     * @return A string without the a: prefix, or an empty string if the provided string was null
     */
    public static String stripFlowPrefix(String str) {
        // Example: null gives "", "a:Home" gives "Home", "Home" stays as is, and "a:a:Home" gives
        // "a:Home", since only one prefix is removed.
        if (str == null) {
            return "";
        }
        if (str.startsWith("a:")) {
            return str.substring(2);
        }

        return str;
    }

    /**
     * For test users, shows the floating button and shows it again whenever the window focus changes.
     */
    public static void attachFocusListener(Activity activity) {
        // Does nothing for users who are not test users.
        if (Plotline.getInstance().getIsTestUser()) {
            ListenerRegistry.getInstance().reset();
            // Only the first attach shows the button at once. Later attaches leave the refresh to
            // the next focus change seen by the new listener.
            if (focusListener == null) {
                showFloatingButton(activity);
            } else {
                // The earlier listener gives way to this one, so only one refreshes the button.
                activity.findViewById(android.R.id.content).getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
            }
            // Captures this activity, so refreshes go to the activity of the latest attach. The
            // test-user check is repeated at event time, so turning the flag off stops the
            // refreshes.
            focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (Plotline.getInstance().getIsTestUser()) {
                        refreshFloatingButton(activity);
                    }
                }
            };
            activity.findViewById(android.R.id.content).getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        }
    }

    /**
     * Finds the view with the given id, looking only inside the given fragment when one is specified.
     *
     * @param activity:   Activity to search in
     * @param fragmentId: simple class name of the fragment that the view is part of, or an empty string
     * @param viewId:     `id` of the view to find
     * @return the found view, else `null`
     */
    public static View findElementInActivity(Activity activity, String fragmentId, String viewId) {
        // fragmentId must be non-null, since equals is called on it below.
        DebugHelper.log("Finding Element Id: " + viewId + "with FragmentId: " + fragmentId + "in function getElementInActivity");
        if (activity == null) {
            return null;
        }

        boolean isInDialog = false;

        View result = null;
        // The fragment search runs only for a non-empty fragmentId under the NATIVE framework;
        // otherwise the whole content view is searched.
        if (!fragmentId.equals("") && Plotline.getInstance().getFramework().equals("NATIVE")) {
            try {
                // We only want to search the currently visible containers if a fragment is specified
                for (Fragment fragment : PlotlineUtils.getAllFragments()) {
                    // A NavHostFragment is replaced by its primary navigation child, so the class
                    // name compared is the destination's, while asking for "NavHostFragment" keeps
                    // the host. Example: fragmentId "HomeFragment" matches a NavHostFragment whose
                    // current destination is HomeFragment.
                    if (fragment instanceof NavHostFragment && !fragmentId.equals("NavHostFragment")) {
                        NavHostFragment navHostFragment = (NavHostFragment) fragment;
                        fragment = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    }

                    // The loop does not stop at a match. When several visible fragments share the
                    // class name, the last one searched sets result, even when it finds nothing.
                    if (fragment != null && fragment.getClass().getSimpleName().equals(fragmentId) && fragment.isVisible() && fragment.getView() != null) {
                        result = PlotlineUtils.findPlotlineView(activity, fragment.getView(), viewId);
                    }
                }

                // The active dialog fragment is tried only when the fragment search found nothing,
                // and its class name must also match fragmentId.
                if (result == null) {
                    // Try to look for the view in the currently active dialog, if any
                    DialogFragment dialogFragment = PlotlineInternal.findActiveDialogFragment();
                    if (dialogFragment != null && dialogFragment.getClass().getSimpleName().equals(fragmentId)) {
                        result = PlotlineUtils.findPlotlineView(activity, dialogFragment.getView(), viewId);
                        // Set whether or not the view was found, but it matters only when result
                        // is non-null.
                        isInDialog = true;
                    }
                }
            } catch (Exception e) {
                // An exception ends the search and keeps whatever result was found before it.
                e.printStackTrace();
            }
        } else {
            result = PlotlineUtils.findPlotlineView(activity, activity.findViewById(android.R.id.content), viewId);
        }

        // A view found in a dialog skips the overlap test, as does any view when overlap detection
        // is off.
        if (result != null && !isInDialog && Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            // Do not show element if there is another Fragment / DialogFragment on top of our current fragment
            if (PlotlineUtils.isOverlapped(result, fragmentId, PlotlineUtils.getVisibleFragmentRects())) {
                // An overlapped view is reported as not found, so the caller treats it as absent.
                return null;
            }
        }

        return result;
    }

    /**
     * Host-side callbacks about a flow's outcome. Every caller in this code checks for a null
     * listener, so passing none is allowed.
     */
    public interface FlowActionListener {
        /**
         * @param elementConfigTriggerId The id of the flow that was completed.
         */
        void onFlowDone(String elementConfigTriggerId);

        /**
         * @param elementConfigTriggerId The id of the flow that was skipped.
         * @param skipReason             The value of the skip action.
         */
        void onFlowSkip(String elementConfigTriggerId, String skipReason);

        /**
         * Called once the flow has been shown.
         *
         * @param elementConfigTriggerId The id of the flow.
         */
        void onFlowShown(String elementConfigTriggerId);
    }

    /**
     * Step callback that the flow views call. onAction forwards to onFlowStep with the same
     * arguments, so only onFlowStep has to be implemented.
     */
    public interface ActionListener {
        /**
         * Called when an action of a flow step is performed or the flow ends.
         */
        void onFlowStep(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd);

        default void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
            onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
        }
    }

    public static void showFlow(Activity activity,
                                ElementConfig element,
                                FlowActionListener actionListener) {
        // One flow at a time: while the study is marked shown, further calls return at once.
        if (Plotline.getInstance().getStudyShown()) {
            return;
        }
        // Set before the delay and the prefetch, so a second call made during triggerDelay is
        // already rejected. FlowStartCallback clears the flag when no view gets created.
        Plotline.getInstance().setStudyShown(true);

        ViewFinder finder = ViewFinder.getInstance();
        // Clears the rect left by a previous view-anchored flow.
        finder.highlightRect = null;

        // element.triggerDelay is the delay given to DelayedTask, the same task type that times
        // displayDuration.
        TaskRunner.execute(new DelayedTask(
            () -> {
                // The flow is built only in the completion callback, after the story assets are
                // prefetched.
                StoryMediaLoader.prefetchStoryAssets(activity, element, () -> {
                    Activity effectiveActivity = activity;
                    // Use the resumed activity if this one hasn't resumed yet
                    if (activity instanceof FragmentActivity) {
                        FragmentActivity fragmentActivity = (FragmentActivity) activity;
                        // The passed activity is swapped for the resumed one only when it is a
                        // FragmentActivity that has not resumed, the framework is NATIVE and a
                        // resumed activity exists. Otherwise the passed activity is used.
                        if (fragmentActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED
                                && Plotline.getInstance().getFramework().equals("NATIVE")
                                && Plotline.getInstance().getResumedActivity() != null) {
                            effectiveActivity = Plotline.getInstance().getResumedActivity();
                        }
                    }

                    // The callback keeps the host listener and the element, so it can report
                    // onFlowShown and schedule the display-duration end.
                    FlowStartCallback callback = new FlowStartCallback(actionListener, element);
                    displayFlow(effectiveActivity, element, actionListener, callback);
                });
            },
            element.triggerDelay
        ));
    }

    /**
     * Receives null when the flow cannot be shown, and FlowStartCallback then clears the
     * study-shown flag.
     */
    public interface FlowViewCreatedCallback {
        void onViewCreated(OverlayController controller, AudioPlayer player, FlowTracker tracker);
    }

    /**
     * Common wrapper for every flow view type. show presents the view, and onAction forwards a
     * step to the action delegate.
     */
    public interface OverlayController {
        void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd);

        boolean isShowing();

        void show();

        void dismiss();
    }

    public static void displayFlow(Activity activity,
                                ElementConfig element,
                                FlowActionListener actionListener,
                                FlowViewCreatedCallback viewCreatedCallback) {
        // One player and one tracker per display. The delegate below stops them when a step ends
        // the flow.
        final AudioPlayer audioPlayer = new AudioPlayer(activity, element);
        final FlowTracker flowTracker = new FlowTracker(activity, element);
        final ActionListener actionDelegate = new ActionListener() {

            // Handles each step action from the flow's view. It drops steps from stale flows,
            // tears down the view, audio and tracking as the end flags say, runs the action's side
            // effect, updates the study-shown flag and reports the click.
            @Override
            public void onFlowStep(
                String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform,
                boolean endAllFlows, boolean isEnd
            ) {
                // elementConfigTriggerId must be non-null. Example: if flow A's view sends a step
                // after flow B became current, the ids differ, and A's step is dropped unless A is
                // persistent.
                if (!elementConfigTriggerId.equals(ViewFinder.getCurrentFlowId())) {
                    if (!element.isPersistent) {
                        // Ignore actions of another flow unless this flow is persistent
                        return;
                    }
                }

                // Cancel any pending tasks for this current flow
                if (ViewFinder.getInstance().pendingTask != null) {
                    // cancel(true) also runs for steps that do not end the flow, so the
                    // display-duration end no longer fires once any accepted step arrives.
                    ViewFinder.getInstance().pendingTask.cancel(true);
                }

                // Remove the overlay window.
                if (ViewFinder.getInstance().currentPresentation != null && endAllFlows) {
                    try {
                        // Only endAllFlows dismisses the view here; isEnd alone leaves it on
                        // screen. A dismiss failure is printed and the remaining steps still run.
                        ViewFinder.getInstance().currentPresentation.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Stop audio
                if ((isEnd || endAllFlows) && audioPlayer.isPlaying) {
                    // Audio stops on either end flag, and only while the player reports that it is
                    // playing.
                    audioPlayer.stop();
                }

                // Stop tracking
                if (isEnd || endAllFlows) {
                    // Tracking stops on either end flag, before the action's side effect runs.
                    flowTracker.stopTracking();
                }

                // Read from the flow store at step time, so the report below uses the ids current
                // when the step arrives.
                final String activeFlowId = Plotline.getInstance().getFlowStore().flowId;
                final String flowStepId = element.id;

                // The action type as received decides whether the click is reported
                final String clickedActionType = actionType;

                // An end without an action type runs the element's default action instead, so
                // viewConfig.defaultAction must then be non-null. Example: a coachmark overlay
                // click sends a null type with isEnd true. The default action runs, but
                // clickedActionType stays null, so no click is reported.
                if (actionType == null && isEnd) {
                    Action defaultAction = element.viewConfig.defaultAction;
                    actionType = defaultAction.type;
                    actionValue = defaultAction.value;
                    actionPlatform = defaultAction.platform;
                }
                String journeyId = Plotline.getInstance().getFlowStore().journeyId;

                // Every branch but REWARD sets actionValue to null, so the reported value is
                // non-null only for a REWARD that has a value on the ANDROID platform. Example: a
                // REDIRECT reports a null value, not its URL.
                if (actionType == null) {
                    actionValue = null;
                } else if (actionType.equals("END")) {
                    // END only notifies the host that the flow is done; the teardown above depends
                    // on the end flags.
                    if (actionListener != null) {
                        actionListener.onFlowDone(element.id);
                    }
                    actionValue = null;
                } else if (actionType.equals("IDENTIFY_USER")) {
                    if (actionValue != null) {
                        try {
                            // The value must be a JSON object. A parse failure is printed and no
                            // identify call is made.
                            Plotline.identify(new JSONObject(actionValue));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("REWARD")) {
                    // actionPlatform must be non-null whenever the value is, since equals is
                    // called on it. The registry gets element.reward, not the action value.
                    if (actionValue != null && actionPlatform.equals("ANDROID")) {
                        RewardCallbackRegistry.getInstance().invoke(element.reward);
                    } else {
                        actionValue = null;
                    }
                } else if (actionType.equals("REDIRECTANDEND")) {
                    // The host hears onFlowDone before the redirect is tried.
                    if (actionListener != null) {
                        actionListener.onFlowDone(element.id);
                    }
                    if (actionValue != null && actionPlatform.equals("ANDROID")) {
                        try {
                            // A host redirect listener takes precedence. Without one, the URL
                            // opens through an ACTION_VIEW intent, and failures such as no app
                            // handling the URL are printed.
                            if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                // Redirect handling callback is provided, call that with the URL
                                Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(actionValue);
                            } else {
                                // Fallback to simply opening it in the browser
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(actionValue));
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    actionValue = null;
                } else if (actionType.equals("REDIRECT")) {
                    // Same redirect handling as REDIRECTANDEND, without the onFlowDone call.
                    if (actionValue != null && actionPlatform.equals("ANDROID")) {
                        try {
                            if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                // Redirect handling callback is provided, call that with the URL
                                Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(actionValue);
                            } else {
                                // Fallback to simply opening it in the browser
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(actionValue));
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    actionValue = null;
                } else if (actionType.equals("SKIP")) {
                    // Only a non-empty skip reason reaches onFlowSkip; a null or empty reason
                    // reports nothing to the host.
                    if (actionValue != null && !actionValue.equals("")) {
                        if (actionListener != null) {
                            actionListener.onFlowSkip(element.id, actionValue);
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("CALLBACK")) {
                    // The value is a JSON object whose entries become a string map for the host's
                    // redirect listener. Example: {"screen":"home"} yields screen=home. Without a
                    // listener, the value is parsed and then dropped.
                    if (actionValue != null && actionPlatform.equals("ANDROID")) {
                        try {
                            JSONObject actionData = new JSONObject(actionValue);
                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                Iterator<String> keys = actionData.keys();
                                while (keys.hasNext()) {
                                    String keyStr = keys.next();
                                    map.put(keyStr, actionData.getString(keyStr));
                                }
                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("CALLBACKANDEND")) {
                    // Notifies onFlowDone, then handles the value the same way as CALLBACK.
                    if (actionListener != null) {
                        actionListener.onFlowDone(element.id);
                    }
                    if (actionValue != null && actionPlatform.equals("ANDROID")) {
                        try {
                            JSONObject actionData = new JSONObject(actionValue);
                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                HashMap<String, String> map = new HashMap<String, String>();
                                Iterator<String> keys = actionData.keys();
                                while (keys.hasNext()) {
                                    String keyStr = keys.next();
                                    map.put(keyStr, actionData.getString(keyStr));
                                }
                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(map);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("COPY_TEXT")) {
                    if (actionValue != null) {
                        try {
                            final JSONObject actionData = new JSONObject(actionValue);
                            // The value needs both copyText and copyToast. A missing copyText
                            // throws before anything is copied. A missing copyToast throws after
                            // the copy, so the text is copied but no toast is shown.
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Plotline", actionData.getString("copyText"));
                            clipboard.setPrimaryClip(clip);
                            Toast toast = Toast.makeText(activity, actionData.getString("copyToast"), Toast.LENGTH_LONG);
                            toast.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("REQUEST_PUSH_PERMISSION")) {
                    // The value only has to be non-null; its content is not read.
                    if (actionValue != null) {
                        try {
                            PlotlinePush.requestPushPermission(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("REDIRECT_TO_SETTINGS")) {
                    // As with the push-permission case, the value's content is not read.
                    if (actionValue != null) {
                        try {
                            PlotlinePush.redirectToSettings(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("TRACK_EVENT")) {
                    if (actionValue != null) {
                        try {
                            final JSONObject actionData = new JSONObject(actionValue);
                            // eventName is required, and a missing one throws into the catch.
                            // properties is optional and defaults to an empty object.
                            String eventName = actionData.getString("eventName");
                            JSONObject props = new JSONObject();
                            if (actionData.has("properties")) {
                                props = actionData.getJSONObject("properties");
                            }
                            Plotline.track(eventName, props);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else if (actionType.equals("LAUNCH_CAMPAIGN")) {
                    if (actionValue != null) {
                        try {
                            final JSONObject actionData = new JSONObject(actionValue);
                            // flowId is required. An empty flowId, or one the flow store does not
                            // know, launches nothing. A userRewardId, when present, is passed in
                            // the props.
                            String flowId = actionData.getString("flowId");
                            String userRewardId = null;
                            if (actionData.has("userRewardId")) {
                                userRewardId = actionData.getString("userRewardId");
                            }
                            if (!flowId.isEmpty()) {
                                Flow flow = Plotline.getInstance().getFlowStore().getFlow(flowId);
                                JSONObject props = new JSONObject();
                                if (userRewardId != null) {
                                    props.put("userRewardId", userRewardId);
                                }
                                if (flow != null) {
                                    Track.triggerCampaigns(Arrays.asList(new Campaign[]{flow}), null, null, props, Plotline.getInstance().getResumedActivity(), true);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    actionValue = null;
                } else {
                    // Unknown action types only clear the value and go on to the flag update and
                    // the click report.
                    actionValue = null;
                }

                /*
                 * For a REWARD action or a persistent flow, the study stays marked as shown.
                 */
                if ((actionType == null || !actionType.equals("REWARD")) && !element.isPersistent) {
                    // The check uses the type after the default action is substituted, so a
                    // default REWARD action also keeps the flag set. It runs on every accepted
                    // step, ending or not, so a mid-flow step of a non-persistent flow also clears
                    // the flag.
                    Plotline.getInstance().setStudyShown(false);
                }
                
                if (clickedActionType != null) {
                    // Reported only when the caller supplied a type. The end argument is true for
                    // END, REDIRECTANDEND and CALLBACKANDEND, judged by the caller's type, and id
                    // is the action id that was passed in.
                    ApiRequests.sendFlowStepActionWithReward(activeFlowId, flowStepId, journeyId, "click", id, clickedActionType.equals("END") || clickedActionType.equals("REDIRECTANDEND") || clickedActionType.equals("CALLBACKANDEND"), actionValue, element.reward);
                }
            }
        };

        // Set the active element
        ViewFinder.getInstance().currentFlow = element;

        // currentFlow was set just above, so the delegate's id check accepts this element's steps.
        // For view-anchored types, ViewPositionHandler builds the view once the anchor position is
        // known.
        if (ElementConfig.VIEW_ANCHORED_TYPES.contains(element.type)) {
            PlotlineViewPositionCallback callback = PlotlineInternal.getInstance().getPositionCallback();
            ViewPositionHandler viewPositionHandler = new ViewPositionHandler(
                viewCreatedCallback,
                audioPlayer,
                flowTracker,
                element,
                activity,
                actionListener,
                actionDelegate
            );
            callback.getViewPosition(activity, element.fragmentId, element.elementId, viewPositionHandler);
        } else {
            // No element to position against
            if (element.elementId.isEmpty()) {
                // An empty elementId means there is no anchor, so the view is built directly;
                // elementId must be non-null.
                createFlowView(element, activity, actionDelegate, viewCreatedCallback, audioPlayer, flowTracker);
            } else {
                // The flow is positioned against an element, so that element must be on screen
                PlotlineViewPositionCallback callback = PlotlineInternal.getInstance().getPositionCallback();
                // Here the anchor only decides whether the flow is shown: its rect is checked, but
                // createFlowView receives no position.
                callback.getViewPosition(activity, element.fragmentId, element.elementId, new PlotlineViewPositionCompleteListener() {
                    @Override
                    public void onViewReady(ViewPosition viewPosition) {
                        if (viewPosition == null) {
                            viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
                            return;
                        }

                        RectF overlayRect = viewPosition.getRect(element.viewConfig.offsetX, element.viewConfig.offsetY);
                        RectF highlightRect = viewPosition.getRect(element.viewConfig.offsetX, element.viewConfig.offsetY);
                        // An anchor outside the allowed bounds ends the flow for the host through
                        // onFlowDone and passes null, so the study-shown flag is cleared.
                        if (!DimensionUtils.isWithinBounds(activity, overlayRect, element.positionConfig)) {
                            // Dimension validation has failed, so don't show overlay
                            if (actionListener != null) {
                                actionListener.onFlowDone(element.id);
                            }
                            viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
                            return;
                        }

                        if (highlightRect == null || overlayRect == null) {
                            viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
                        } else {
                            createFlowView(element, activity, actionDelegate, viewCreatedCallback, audioPlayer, flowTracker);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each case either passes a null controller when the view factory returns null, or wraps the
     * view in an OverlayController. An unmatched type passes a null controller.
     */
    public static void createFlowView(
        ElementConfig element,
        Activity activity,
        ActionListener actionListener,
        FlowViewCreatedCallback viewCreatedCallback,
        AudioPlayer audioPlayer,
        FlowTracker flowTracker
    ) {
        // element.type must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch(element.type) {
            case "PIPVIDEO":
                final PipVideoView pipVideo = PipVideoView.create(activity, actionListener, element);
                if (pipVideo == null) {
                    // A factory that returns null also passes null for the player and tracker,
                    // unlike the default case. FlowStartCallback returns before it uses them.
                    viewCreatedCallback.onViewCreated(null, null, null);
                    return;
                }
                viewCreatedCallback.onViewCreated(new OverlayController() {
                    @Override
                    public boolean isShowing() {
                        return pipVideo != null && pipVideo.isShowing();
                    }

                    @Override
                    public void show() {
                        pipVideo.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            pipVideo.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
                        if (actionListener != null) {
                            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
                        }
                    }
                }, audioPlayer, flowTracker);
                break;
            case "ACTIVITY":
                // The element and delegate are given to FlowActivity statically before launch,
                // because the Intent carries neither.
                Intent intent = new Intent(activity, FlowActivity.class);
                FlowActivity.setFlowStepAndActionListener(element, actionListener);
                viewCreatedCallback.onViewCreated(new OverlayController() {
                    @Override
                    public boolean isShowing() {
                        return FlowActivity.isShowing();
                    }

                    @Override
                    public void show() {
                        activity.startActivity(intent);
                        // The study-shown flag is cleared right after launching, so another flow
                        // can start while this activity is up. The other types leave the flag set
                        // here.
                        Plotline.getInstance().setStudyShown(false);
                    }

                    @Override
                    public void dismiss() {
                        FlowActivity.dismissActivity();
                    }

                    @Override
                    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
                        if (actionListener != null) {
                            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
                        }
                    }
                }, audioPlayer, flowTracker);
                break;
            case "MODAL":
                final ModalDialog modalDialog = ModalDialog.create(activity, element, actionListener);
                if (modalDialog == null) {
                    viewCreatedCallback.onViewCreated(null, null, null);
                    return;
                }
                viewCreatedCallback.onViewCreated(new OverlayController() {
                    @Override
                    public boolean isShowing() {
                        return modalDialog != null && modalDialog.isShowing();
                    }

                    @Override
                    public void show() {
                        // Only the modal's show is wrapped, so a failure here is printed and does
                        // not reach FlowStartRunnable's catch, which clears the flow state.
                        try {
                            modalDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void dismiss() {
                        try {
                            modalDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
                        if (actionListener != null) {
                            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
                        }
                    }
                }, audioPlayer, flowTracker);
                break;
            case "BOTTOMSHEET":
                final BottomSheetModal bottomSheet = BottomSheetModal.create(activity, element, actionListener);
                if (bottomSheet == null) {
                    viewCreatedCallback.onViewCreated(null, null, null);
                    return;
                }
                viewCreatedCallback.onViewCreated(new OverlayController() {
                    @Override
                    public boolean isShowing() {
                        return bottomSheet != null && bottomSheet.isShowing();
                    }

                    @Override
                    public void show() {
                        bottomSheet.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            bottomSheet.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
                        if (actionListener != null) {
                            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
                        }
                    }
                }, audioPlayer, flowTracker);
                break;
            // FULLPAGECONTENT falls through and gets the same full-page dialog as FULLPAGEMODAL.
            case "FULLPAGECONTENT":
                
            case "FULLPAGEMODAL":
                final FullPageDialogView fullPageDialog = FullPageDialogView.create(activity, element, actionListener);
                if (fullPageDialog == null) {
                    viewCreatedCallback.onViewCreated(null, null, null);
                    return;
                }
                viewCreatedCallback.onViewCreated(new OverlayController() {
                    @Override
                    public boolean isShowing() {
                        return fullPageDialog != null && fullPageDialog.isShowing();
                    }

                    @Override
                    public void show() {
                        fullPageDialog.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            fullPageDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
                        if (actionListener != null) {
                            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
                        }
                    }
                }, audioPlayer, flowTracker);
                break;
            case "FLOATER":
                final FloaterView floater = FloaterView.create(activity, element, actionListener);
                if (floater == null) {
                    viewCreatedCallback.onViewCreated(null, null, null);
                    return;
                }
                viewCreatedCallback.onViewCreated(new OverlayController() {
                    @Override
                    public boolean isShowing() {
                        // No null check is needed here, because a null floater already returned
                        // above.
                        return floater.isShowing();
                    }

                    @Override
                    public void show() {
                        floater.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            floater.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAction(String elementConfigTriggerId, String id, String actionType, String actionValue, String actionPlatform, boolean endAllFlows, boolean isEnd) {
                        if (actionListener != null) {
                            actionListener.onFlowStep(elementConfigTriggerId, id, actionType, actionValue, actionPlatform, endAllFlows, isEnd);
                        }
                    }
                }, audioPlayer, flowTracker);
                break;
            default:
                // Unknown types pass the real player and tracker, but the null controller still
                // makes FlowStartCallback stop.
                viewCreatedCallback.onViewCreated(null, audioPlayer, flowTracker);
        }
    }
}
