/*
 * Holds the listener that receives the name of a changed page.
 */
package so.plotline.insights;

public class PlotlineCallbacks {
    public interface PageListener {
        void onPageChanged(String page);
    }
}
