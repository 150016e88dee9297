/*
 * Keeps one reward callback per reward id in a single shared map, holding each target object only
 * through a weak reference. Callers register an id with a target and a callback, and invoke later
 * looks the id up: it calls the callback with true while the target is still reachable, and
 * otherwise logs and drops the entry.
 */
package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RewardCallbackRegistry {
    public static class CallbackEntry {
        public WeakReference<Object> target;
        public RewardCallback callback;

        public CallbackEntry(Object target, RewardCallback callback) {
            this.target = new WeakReference<>(target);
            this.callback = callback;
        }

        public RewardCallback getCallback() {
            return this.callback;
        }

        public WeakReference<Object> getTarget() {
            return this.target;
        }
    }

    public interface RewardCallback {
        void onResult(boolean didClaimReward);
    }

    public static RewardCallbackRegistry instance = new RewardCallbackRegistry();
    public Map<String, CallbackEntry> callbacks;

    public RewardCallbackRegistry() {
        callbacks = new HashMap<>();
    }

    public static RewardCallbackRegistry getInstance() {
        return instance;
    }

    /**
     * Registering the same rewardId again replaces the earlier entry. The callback is held
     * strongly; only the target is weak.
     */
    public void register(String rewardId, Object target, RewardCallback callback) {
        callbacks.put(rewardId, new CallbackEntry(target, callback));
    }

    public void invoke(String rewardId) {
        if (rewardId == null) {
            return;
        }

        CallbackEntry entry = callbacks.get(rewardId);

        // A missing entry and a collected target both end here; for a missing entry the remove
        // changes nothing.
        if (entry == null || entry.getTarget().get() == null) {
            DebugHelper.log("No callback registered or callback target has been garbage " +
                    "collected for rewardId " + rewardId);
            callbacks.remove(rewardId);
            return;
        }

        // The entry is kept after a successful call, so a later invoke for the same id fires the
        // callback again.
        entry.getCallback().onResult(true);
    }
}
