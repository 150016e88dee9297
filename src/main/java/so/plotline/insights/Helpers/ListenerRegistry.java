package so.plotline.insights.Helpers;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of the views to render again when test-user mode starts. The references are
 * weak, so a registered view can still be collected.
 */
public class ListenerRegistry {
    private static final ListenerRegistry instance = new ListenerRegistry();
    private final List<WeakReference<ViewRefreshListener>> listeners = new ArrayList<>();

    public static ListenerRegistry getInstance() {
        return instance;
    }

    /**
     * Duplicates are kept, so a listener added twice refreshes twice.
     */
    public synchronized void addListener(WeakReference<ViewRefreshListener> listener) {
        listeners.add(listener);
    }

    /**
     * Tells every live listener to refresh, on the main thread, and drops the collected ones.
     */
    public synchronized void reset() {
        listeners.removeIf(ref -> ref.get() == null);
        // Copied under the lock so the later main-thread loop sees this snapshot. Entries may be
        // collected before it runs, hence the second check.
        final List<WeakReference<ViewRefreshListener>> live = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (WeakReference<ViewRefreshListener> ref : live) {
                ViewRefreshListener listener = ref.get();
                if (listener != null) listener.onRefresh();
            }
        });
    }
}
