package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Journey;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

/**
 * Asks the server again, every intervalSeconds, about the journeys the user has entered, so a
 * journey waiting on time or on a decision hands out its next flow. Started from the config when it
 * has journeys; stopped on logout.
 */
public class DecisionTask {
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public DecisionTask(int intervalSeconds) {
        // The first check waits a full interval, and each later one starts intervalSeconds after
        // the last ends, so checks never overlap. intervalSeconds must be above zero or scheduling
        // throws.
        scheduler.scheduleWithFixedDelay(() -> {
            // An exception escaping a scheduled run would cancel all later runs, so every failure
            // is caught here.
            try {
                checkJourneys();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
    }

    public final void checkJourneys() {
        Plotline plotline = Plotline.getInstance();
        if (!plotline.getInitialized() || plotline.getShouldDisablePlotline()) {
            return;
        }
        List<Campaign> entered = new ArrayList<>();
        // Ids with no stored journey are skipped; an empty list is still passed on.
        for (String journeyId : plotline.getJourneyStore().enteredJourneyIds) {
            Journey journey = plotline.getJourneyStore().journeys.get(journeyId);
            if (journey != null) {
                entered.add(journey);
            }
        }
        Track.triggerCampaigns(entered, null, null, null, null, false);
    }

    /**
     * Also forgets the task, so the next init's config starts a new one.
     */
    public static void shutdown() {
        if (Plotline.getInstance().getDecisionTask() != null) {
            try {
                // A check already running finishes; no new one starts.
                Plotline.getInstance().getDecisionTask().scheduler.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Plotline.getInstance().setDecisionScheduler(null);
        }
    }
}
