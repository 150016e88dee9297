package so.plotline.insights.Database;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which campaigns are switched off ("enabled": false in the config). Ids never marked count as
 * enabled.
 */
public class CampaignStatus {
    public static final Set<String> disabledIds = ConcurrentHashMap.newKeySet();

    public static boolean isEnabled(String campaignId) {
        return !disabledIds.contains(campaignId);
    }

    public static void setEnabled(String campaignId, boolean enabled) {
        if (enabled) {
            disabledIds.remove(campaignId);
        } else {
            disabledIds.add(campaignId);
        }
    }
}
