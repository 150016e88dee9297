package so.plotline.insights.Models;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.PlotlineUtils;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.TaskRunner;

/**
 * A flow, study or journey as the config defines it. The server makes the final trigger decision;
 * checkEligibility is only the local pre-filter before it is asked.
 */
public abstract class Campaign {
    public String id;
    public String type;
    public boolean ignoreSessionLimit;
    /** User attribute keys sent with a trigger request. */
    public Collection<String> eventPropertyKeys = new ArrayList<>();
    /** Event name -> the property keys of that event sent with a trigger request. */
    public JSONObject platformEventProperties = new JSONObject();

    public Campaign(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public Campaign(String type, String idKey, JSONObject json) throws JSONException {
        // idKey names the field that holds the id ("flowId" for flows); a missing id throws.
        this(type, json.getString(idKey));
        ignoreSessionLimit = json.optBoolean("ignoreSessionLimit");
        eventPropertyKeys = PlotlineUtils.toStringList(json.optJSONArray("eventPropertyKeys"));
        // Keeps the empty default object when the key is missing or not an object.
        if (json.optJSONObject("platformEventProperties") != null) {
            platformEventProperties = json.getJSONObject("platformEventProperties");
        }
    }

    public interface EligibilityCallback {
        void onResult(List<Campaign> eligible, List<Campaign> ineligible);
    }

    /**
     * Filters on a background thread and calls back once on the main thread, also when nothing is
     * eligible. Dropped: flows already shown or whose triggered steps are still
     * waiting, and page flows whose page is not the current one.
     */
    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback cb) {
        TaskRunner.execute(new AsyncTask<Void, Void, Void>() {
            final List<Campaign> eligible = new ArrayList<>();
            final List<Campaign> ineligible = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... voids) {
                // The current page is read once per check, so every flow is compared against the
                // same page.
                String page = Plotline.getInstance().getCurrentPage();
                for (Campaign campaign : campaigns) {
                    boolean ok = true;
                    // Campaigns that are not flows are always eligible here.
                    if (campaign instanceof Flow) {
                        Flow flow = (Flow) campaign;
                        // A triggered flow with steps left is ineligible, and becomes eligible
                        // again once its steps run out. A PAGE flow also needs its trigger to
                        // equal the current page.
                        ok = !flow.shown && !(flow.triggered && !flow.steps.isEmpty())
                                && (!flow.triggerType.equals("PAGE") || page.equals(flow.trigger));
                    }
                    (ok ? eligible : ineligible).add(campaign);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                cb.onResult(eligible, ineligible);
            }
        });
    }
}
