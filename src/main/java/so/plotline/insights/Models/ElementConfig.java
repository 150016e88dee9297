package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One flow step or widget config: where it shows (page, fragment, element), how (type, style,
 * close button, audio) and the view tree it renders. Parsed from a step object whose keys are the
 * field names; strings default to "" and collections to empty, since callers read them unchecked.
 */
public class ElementConfig {
    /** Types placed against an element's position by ViewPositionHandler. */
    public static final Set<String> VIEW_ANCHORED_TYPES = new HashSet<>(Arrays.asList("COACHMARK", "TOOLTIP", "SPOTLIGHT", "BANNER", "BADGE"));
    /** Types drawn at a fixed rect; the badge is left out because it moves with its view. */
    public static final Set<String> EXACT_RECT_TYPES = new HashSet<>(Arrays.asList("COACHMARK", "TOOLTIP", "SPOTLIGHT", "BANNER"));

    public String id = "";
    public String type = "";
    public String flowId = "";
    public String elementId = "";
    public String fragmentId = "";
    public List<String> pages = new ArrayList<>();
    /**
     * Null when the key is absent, unlike the other collections, which default to empty.
     */
    public JSONArray positionConfig;
    public ViewConfig viewConfig = new ViewConfig();
    public Style style = new Style();
    public long triggerDelay;
    public long displayDuration;
    public boolean isPersistent;
    public boolean enabled;
    public String reward = "";
    public String audioUrl = "";
    public boolean muteAudio;
    public boolean loopAudio;
    public boolean showCloseButton;
    public String closeButtonColor = "";
    public float closeButtonSize;
    public float closeButtonPadding;
    public boolean closeButtonOnRight;
    public int visibility;
    public String mediaUrl = "";
    /**
     * requiresDownload, templateVars and storedKeys are not read from JSON; they keep these
     * initial values unless set elsewhere.
     */
    public Boolean requiresDownload = Boolean.TRUE;
    public Map<String, String> templateVars = new HashMap<>();
    public List<String> storedKeys = new ArrayList<>();

    public ElementConfig() {
    }

    public ElementConfig(JSONObject json) {
        // Each fallback is the field's own initial "", so an absent key keeps "".
        id = json.optString("id", id);
        type = json.optString("type", type);
        flowId = json.optString("flowId", flowId);
        elementId = json.optString("elementId", elementId);
        fragmentId = json.optString("fragmentId", fragmentId);
        pages = ViewConfig.stringList(json.optJSONArray("pages"));
        positionConfig = json.optJSONArray("positionConfig");
        viewConfig = new ViewConfig(ViewConfig.object(json, "viewConfig"));
        style = new Style(ViewConfig.object(json, "style"));
        triggerDelay = json.optLong("triggerDelay");
        displayDuration = json.optLong("displayDuration");
        isPersistent = json.optBoolean("isPersistent");
        enabled = json.optBoolean("enabled");
        reward = json.optString("reward", reward);
        audioUrl = json.optString("audioUrl", audioUrl);
        muteAudio = json.optBoolean("muteAudio");
        loopAudio = json.optBoolean("loopAudio");
        showCloseButton = json.optBoolean("showCloseButton");
        closeButtonColor = json.optString("closeButtonColor", closeButtonColor);
        // The 24 and 4 defaults apply when the key is missing or not a number; closeButtonOnRight
        // defaults to false.
        closeButtonSize = (float) json.optDouble("closeButtonSize", 24);
        closeButtonPadding = (float) json.optDouble("closeButtonPadding", 4);
        closeButtonOnRight = json.optBoolean("closeButtonOnRight");
        // 0 when the key is absent.
        visibility = json.optInt("visibility");
        mediaUrl = json.optString("mediaUrl", mediaUrl);
    }

    /** Frame style of the flow types that draw their own window (modal, bottom sheet, badge). */
    public static class Style {
        public Colors dialog;
        public Colors colors;
        public float maxWidth;
        public float horizontalOffset;
        public float verticalOffset;
        public String badgeNumber;

        /**
         * Parses an empty object, so a default style gets "" colors and zero sizes, offsets and
         * radius.
         */
        public Style() {
            this(new JSONObject());
        }

        public Style(JSONObject json) {
            dialog = new Colors(ViewConfig.object(json, "dialog"));
            colors = new Colors(ViewConfig.object(json, "colors"));
            maxWidth = (float) json.optDouble("maxWidth", 0);
            horizontalOffset = (float) json.optDouble("horizontalOffset", 0);
            verticalOffset = (float) json.optDouble("verticalOffset", 0);
            badgeNumber = json.optString("badgeNumber", "");
        }
    }

    /**
     * Colors of one part of the frame; "" colors and radius 0 when a key is absent.
     */
    public static class Colors {
        public String backgroundColor;
        public String textColor;
        public float cornerRadius;

        public Colors(JSONObject json) {
            backgroundColor = json.optString("backgroundColor", "");
            textColor = json.optString("textColor", "");
            cornerRadius = (float) json.optDouble("cornerRadius", 0);
        }
    }
}
