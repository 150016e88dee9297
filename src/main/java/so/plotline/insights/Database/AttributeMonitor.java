/*
 * Pairs a set of attribute keys with a listener and adds the pair to the monitor list shared
 * through Plotline.
 */
package so.plotline.insights.Database;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Plotline;

/**
 * Watches some user attribute keys: identify hands the listener the values it sets for them.
 */
public class AttributeMonitor {
    public final Collection<String> keys;
    public final Listener listener;

    public AttributeMonitor(Collection<String> keys, Listener listener) {
        this.keys = keys;
        this.listener = listener;
    }

    public static void register(AttributeMonitor monitor) {
        List<AttributeMonitor> monitors = Plotline.getInstance().getAttributeMonitors();
        // The lock is the list object itself, so other code that uses the list has to hold the
        // same lock.
        synchronized (monitors) {
            monitors.add(monitor);
        }
    }

    public interface Listener {
        void onAttributesChanged(Map<String, String> data);
    }
}
