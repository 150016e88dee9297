package so.plotline.insights.Database;

/**
 * Whether a campaign is switched on. Nothing on the device switches one off, so every id counts as
 * enabled.
 */
public class CampaignStatus {
    public static boolean isEnabled(String campaignId) {
        // The id is not read; null gets true as well.
        return true;
    }
}
