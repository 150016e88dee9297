/*
 * Polls the current screen on the main thread to show and maintain flows anchored to UI elements,
 * with one task per page name. A scroll listener on the decor view records the last scroll time.
 * When a study is shown or the user scrolled recently, inspectPage checks that the showing step's
 * anchor is still in place. Otherwise it builds search objects for the active step and this page's
 * flows. It then asks the position callback which of them are present, checks eligibility and
 * triggers matching campaigns. Each completed presence check re-posts inspectPage after the search
 * interval, until the task is stopped or the page changes.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewsPresenceListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ElementConfig;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;
import so.plotline.insights.ViewFinder;

public class PageInspectTask {
    public String pageName;
    public boolean stopped = false;
    /**
     * Holds the search ids already shown or resolved on this task, so those flows are not searched
     * for again while the task lives.
     */
    public HashSet<String> shownSearchIds = new HashSet<>();

    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    /**
     * This starts at 0, so the first inspection sees a very large time since the last scroll and
     * takes the search branch.
     */
    public long lastScrollTime = 0L;

    public PageInspectTask(String pageName) {
        this.pageName = pageName;

        // The listener is kept in a field so the same instance can be removed when the task stops.
        this.scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                onPageScrolled();
            }
        };
        // The listener is attached only if an activity is resumed at construction time.
        Activity resumedActivity = Plotline.getInstance().getResumedActivity();
        if (resumedActivity != null) {
            resumedActivity.getWindow().getDecorView().getViewTreeObserver()
                    .addOnScrollChangedListener(scrollListener);
        }
    }

    /**
     * Each call posts exactly one delayed run. Polling continues only if that run schedules the
     * next one.
     */
    public void scheduleInspection(Context context) {
//        Get handler that's tied to the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> inspectPage(context), Plotline.getInstance().getSearchIntervalMillis());
    }


    public void setStopped(boolean val) {
        this.stopped = val;
    }

    public void onPageScrolled() {
        this.lastScrollTime = System.currentTimeMillis();
        DebugHelper.log("Scrolled");
    }

    /**
     * While the SDK is uninitialized this keeps polling. When flows are disabled, or the page,
     * activity or fragments are null, it returns without scheduling, and polling ends.
     */
    public void inspectPage(Context context) {
        if (!Plotline.getInstance().getInitialized()) {
            scheduleInspection(context);
            return;
        }
        if (!Plotline.getInstance().getShouldEnableFlows()) {
            return;
        }
        String currPage = Plotline.getInstance().getCurrentPage();
        Activity resumedActivity = Plotline.getInstance().getResumedActivity();
        List<Fragment> currentFragments = Plotline.getInstance().getCurrentFragments();
        DebugHelper.log("Inspect Page: " + currPage);
        if (currPage == null || resumedActivity == null || currentFragments == null) {
            return;
        }
        // A different current page also ends this chain, as a stop does; the task for that page
        // does its own polling.
        if (!currPage.equals(this.pageName)) {
//            we're on a different page
            this.stopped = true;
        }
        // The listener is removed from the activity that is currently resumed, and no further
        // inspection is scheduled.
        if (this.stopped) {
            try {
                resumedActivity.getWindow().getDecorView().getViewTreeObserver()
                        .removeOnScrollChangedListener(this.scrollListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        FlowStore flowStore = Plotline.getInstance().getFlowStore();
        List<ElementSearchObject> esos = new ArrayList<>();
        // Example: with a scroll interval of 1000 and the last scroll 400 ms ago, this branch runs
        // and no search objects are built.
        if (Plotline.getInstance().getStudyShown() ||
                System.currentTimeMillis() - this.lastScrollTime < Plotline.getInstance().getScrollIntervalMillis()) {

            if (Plotline.getInstance().getStudyShown()) {
                ElementConfig ec = ViewFinder.getInstance().currentFlow;
                // For exact-rect types the step stays only while the view's current rect equals
                // the highlighted rect exactly. Any movement, or a missing position, dismisses it.
                if (ec != null && ElementConfig.EXACT_RECT_TYPES.contains(ec.type)) {
                    PlotlineInternal.getInstance().getPositionCallback().getViewPosition(
                            Plotline.getInstance().getResumedActivity(),
                            ec.fragmentId,
                            ec.elementId,
                            p -> {
                                try {
                                    RectF currentRect = ViewFinder.getInstance().highlightRect;
                                    if (currentRect == null) {
                                        return;
                                    }
                                    RectF r = null;
                                    if (p != null) {
                                        r = p.toRect(ec.viewConfig.offsetX, ec.viewConfig.offsetY);
                                    }

                                    if (r == null || !r.equals(currentRect)) {
                                        DebugHelper.log("FlowStep out of place, dismissing");
                                        if (ViewFinder.getInstance().currentPresentation.isShowing()) {
                                            ViewFinder.getInstance().currentPresentation.onAction(ec.id, null, null, null, null, true, false);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                } else if (ec != null && !ec.elementId.isEmpty()) {
//                    Just a regular element, check if it's present at the basic spot
                    PlotlineInternal.getInstance().getPositionCallback().getViewPosition(
                            Plotline.getInstance().getResumedActivity(),
                            ec.fragmentId,
                            ec.elementId,
                            p -> {
                                try {
                                    RectF r = null;
                                    if (p != null) {
                                        r = p.toRect(ec.viewConfig.offsetX, ec.viewConfig.offsetY);
                                    }
                                    if (r == null ||
                                            !DimensionUtils.isInPlace(Track.findActivity(context), r, ec.positionConfig)) {
                                        DebugHelper.log("FlowStep out of place, dismissing");
                                        if (ViewFinder.getInstance().currentPresentation.isShowing()) {
                                            ViewFinder.getInstance().currentPresentation.onAction(ec.id, null, null, null, null, true, false);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                }
            }
        } else {
//            Otherwise search for the elements of the flows on this page
//            First check the active flow step
            DebugHelper.log("Searching for Elements: " + currPage);
            ElementConfig ec = flowStore.getActiveStep();
            // An active step with no pages and no element is not anchored to anything, so the
            // active flow is updated at once and polling continues.
            if (ec != null && ec.pages.size() == 0 && ec.elementId.isEmpty()) {
                Plotline.getInstance().getFlowStore().updateActiveFlow(context, null, false);
                scheduleInspection(context);
                return;
            }
            // Only an active step that lists this page and has an element becomes a search object.
            // It is flagged so that finding it skips the eligibility checks below.
            if (ec != null && ec.pages.contains(currPage) && !ec.elementId.isEmpty()) {
                ElementSearchObject eso = new ElementSearchObject(ec.flowId, currPage, ec.fragmentId, ec.elementId, ec.positionConfig);
                eso.setActiveFlow(true);
                esos.add(eso);
            }

            Set<String> flowIds = new HashSet<>();
            // The flows registered for this page are searched, skipping any whose search id this
            // task has already recorded.
            if (flowStore.pageFlowIds.containsKey(currPage)) flowIds = flowStore.pageFlowIds.get(currPage);

            if (flowIds != null && flowIds.size() > 0) {
                for (String flowId : flowIds) {
                    Flow f = flowStore.flows.get(flowId);
                    if (f != null && !f.elementId.isEmpty()) {
                        ElementSearchObject eso = new ElementSearchObject(f.id, currPage, f.fragmentId, f.elementId, f.positionConfig);
                        if (!this.shownSearchIds.contains(eso.getSearchId())) {
                            esos.add(eso);
                        }
                    }
                }
            }
        }
//        Check if study is being shown. If so, don't run any inspection

        if (Plotline.getInstance().getStudyShown()) {
//            Continue searching
            scheduleInspection(context);
            return;
        }

        if (esos.size() > 0) {
            JSONArray ids = new JSONArray();
            for (ElementSearchObject eso : esos) {
                ids.put(eso.clientElementId + "," + eso.clientFragmentId);
            }
            DebugHelper.log("Inspect Element:" + ids.toString());
        }
        // The call is made even when esos is empty, since page-triggered candidates below do not
        // depend on any element being found.
        PlotlineInternal.getInstance().getPositionCallback().areViewsPresent(resumedActivity, esos,
                new PlotlineViewsPresenceListener() {
                    @Override
                    public void onViewsPresent(List<ElementSearchObject> viewsPresent) {
                        List candidateCampaigns = new ArrayList<>();
                        for (Map.Entry<String, Flow> entry : flowStore.flows.entrySet()) {
                            Flow campaign = entry.getValue();
                            // Flows triggered by the page itself, with no conditions and a
                            // trigger, are candidates on every poll, whether or not any element is
                            // found.
                            if (campaign != null && campaign.triggerType.equals("PAGE") && campaign.conditions.size() == 0 &&
                                    campaign.trigger != null) {
                                candidateCampaigns.add(campaign);
                            }
                        }
                        boolean skipOtherChecks = false;
                        for (ElementSearchObject eso : viewsPresent) {
                            // A present active step is recorded as shown. It also stops
                            // eligibility checks for the other flows in this round.
                            if (eso.getActiveFlow()) {
                                getShownSearchIds(PageInspectTask.this).add(eso.getSearchId());
//                                Active flow is present, so don't need to check for any other flows
                                skipOtherChecks = true;
                            } else {
                                Flow f = Plotline.getInstance().getFlowStore().flows.get(eso.flowId);
                                if (f != null) {
                                    candidateCampaigns.add(f);
                                }
                            }

                        }
                        if (skipOtherChecks) {
//                            No need to check for eligibility
//                            Search can just be scheduled again after this
                            Plotline.getInstance().getFlowStore().updateActiveFlow(context, null, false);

                        } else if (candidateCampaigns.size() > 0) {

                            DebugHelper.log("Eligibility check start with " + candidateCampaigns.size() + " campaigns");

                            // Eligibility is checked asynchronously. Only eligible FLOW campaigns
                            // whose element was found are recorded as shown, so those searches are
                            // not repeated on this task.
                            Campaign.checkEligibility(candidateCampaigns, (eligibleCampaigns, otherCampaigns) -> {
                                DebugHelper.log("Found Eligible campaigns: " + eligibleCampaigns.size());
                                if (eligibleCampaigns.size() == 0) {
                                    return;
                                }
                                try {
                                    List<String> foundFlowIDs = new ArrayList<>();
                                    for (Campaign campaign : eligibleCampaigns) {
                                        if (campaign.type.equals("FLOW")) {
                                            Flow flow = Plotline.getInstance().getFlowStore().flows.get(campaign.id);
                                            if (flow != null) {
                                                foundFlowIDs.add(flow.id);
                                            }
                                        }
                                    }

                                    for (ElementSearchObject eso : viewsPresent) {
                                        if (foundFlowIDs.contains(eso.flowId)) {
                                            getShownSearchIds(PageInspectTask.this).add(eso.getSearchId());
                                        }

                                    }

                                    Track.triggerCampaigns(eligibleCampaigns, null, null, null, context, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            });
                        }

                        //                    Schedule next search
                        scheduleInspection(context);
                        if (viewsPresent.size() > 0) {
                            JSONArray ids = new JSONArray();
                            for (ElementSearchObject eso : viewsPresent) {
                                ids.put(eso.clientElementId + "," + eso.clientFragmentId);
                            }
                            DebugHelper.log("Elements Found:" + ids.toString());
                        }


                    }
                });
    }

    public static HashSet getShownSearchIds(PageInspectTask task) {
        return task.shownSearchIds;
    }

}
