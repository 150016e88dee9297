package so.plotline.insights.Models;

/**
 * The drawable resource ID of the push notification's small icon; PlotlinePush stores it and
 * treats 0 as not set.
 */
public class PlotlineNotificationConfig {
    public int smallIcon;

    /**
     * No check is made here, so 0 is accepted and later reads as no icon set.
     */
    public PlotlineNotificationConfig(int smallIcon) {
        this.smallIcon = smallIcon;
    }
}
