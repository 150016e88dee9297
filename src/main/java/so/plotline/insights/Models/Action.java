package so.plotline.insights.Models;

/**
 * An action attached to a view: its id, its type (END, REDIRECT, CALLBACK, ...), its value (a URL or
 * a JSON string) and the platform it applies to ("ANDROID" for redirects, callbacks and rewards).
 */
public class Action {
    /**
     * No defaults: every field stays null until assigned.
     */
    public String id;
    public String type;
    public String value;
    public String platform;
}
