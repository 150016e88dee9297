/*
 * Builds the screen for one survey step by choosing a view class from the type string of the node
 * at `index`. The constructor passes its arguments unchanged to the matching `LinearLayout`
 * subclass and stores the result in `view`, which `getView` returns. Six type strings are handled.
 * Any other type, a null `nodes` list or a null node at `index` leaves `view` null.
 */
package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.List;

import so.plotline.insights.Listeners.RatingListener;
import so.plotline.insights.Models.AnchorNode;

public class ModalBuilder {
    public LinearLayout view;

    /**
     * Leaves `view` null; only the five-argument constructor below assigns it.
     */
    public ModalBuilder() {}

    public LinearLayout getView() {
        return view;
    }


    /**
     * `index` must be a valid position in `nodes`, because `get` runs before any other check; for
     * example, index 3 in a three-node list throws `IndexOutOfBoundsException` instead of falling
     * through to a null `view`.
     */
    public ModalBuilder(Context context, Integer index, List<AnchorNode> nodes, RatingListener outsideListener, Boolean hideBranding) {
        if (nodes != null && nodes.get(index) != null) {
            switch (nodes.get(index).type) {
                case "SCALE_NPS":
                    view = new RatingModalView(context, index, nodes, outsideListener, hideBranding);
                    break;
                case "SMILEY_RATING":
                    view = new SmileyRatingView(context, index, nodes, outsideListener, hideBranding);
                    break;
                case "MCQ_MULTIPLE_CHOICE":
                    view = new MultiChoiceModal(context, index, nodes, outsideListener, hideBranding);
                    break;
                case "MCQ_SINGLE_CHOICE":
                    view = new SingleChoiceModal(context, index, nodes, outsideListener, hideBranding);
                    break;
                case "TEXT":
                    view = new OpenTextModal(context, index, nodes, outsideListener, hideBranding);
                    break;
                case "PROMPT":
                    view = new PromptModal(context, index, nodes, outsideListener, hideBranding);
                    break;
                default:
                    break;
            }
        }
    }
}
