package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches the composite events defined on a tracked event against its properties. A composite is
 * {"codeEventName", "eventName", "conditions": [{"key", "operator", "value"}]}; it matches when every
 * condition holds, and a property the event lacks fails its condition.
 */
public class CompositeEventMatcher {
    /**
     * @return the names of the matching composites, empty when none match
     */
    public static Set<String> match(ArrayList<JSONObject> compositeEvents, JSONObject eventProperties) {
        Set<String> matched = new HashSet<>();
        for (JSONObject composite : compositeEvents) {
            // A missing or empty conditions array leaves all true, so such a composite always
            // matches.
            JSONArray conditions = composite.optJSONArray("conditions");
            boolean all = true;
            // Stops at the first failing condition; an entry that is not an object fails the
            // composite.
            for (int i = 0; conditions != null && i < conditions.length() && all; i++) {
                JSONObject condition = conditions.optJSONObject(i);
                all = condition != null && holds(eventProperties.opt(condition.optString("key")), condition.optString("operator"), condition.opt("value"));
            }
            if (all) {
                // Matches are kept by eventName in a set, so two composites sharing a name give
                // one entry.
                matched.add(composite.optString("eventName"));
            }
        }
        return matched;
    }

    /**
     * Operators: EQUALS and NOT_EQUALS (as text), GREATER_THAN and LESS_THAN (as numbers), CONTAINS
     * (text containing the value).
     */
    static boolean holds(Object actual, String operator, Object expected) {
        // A property the event lacks fails every operator, NOT_EQUALS included.
        if (actual == null || expected == null) {
            return false;
        }
        String text = String.valueOf(actual);
        switch (operator) {
            case "EQUALS":
                // Compared as text: 5 EQUALS "5" holds, but 5.0 and 5 differ ("5.0" against "5").
                return text.equals(String.valueOf(expected));
            case "NOT_EQUALS":
                return !text.equals(String.valueOf(expected));
            case "CONTAINS":
                return text.contains(String.valueOf(expected));
            case "GREATER_THAN":
            case "LESS_THAN":
                try {
                    // Compared as numbers: 10 GREATER_THAN 9 holds, though "10" sorts before "9"
                    // as text. A side that is not a number fails.
                    int cmp = Double.compare(Double.parseDouble(text), Double.parseDouble(String.valueOf(expected)));
                    return operator.equals("GREATER_THAN") ? cmp > 0 : cmp < 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                return false;
        }
    }
}
