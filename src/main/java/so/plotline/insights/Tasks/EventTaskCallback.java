/*
 * Receives EventTask's matching user key-values and event property values when it finishes.
 */
package so.plotline.insights.Tasks;

import java.util.HashMap;
import java.util.List;

import so.plotline.insights.Database.KeyValue;

public interface EventTaskCallback {
    void onComplete(List<KeyValue> filteredUserKVs, HashMap<String, String> filteredEventAttributes);
}
