package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.ElementConfig;

/** A flow step as the API sends it, parsed and built the way a flow on screen is. */
@RunWith(RobolectricTestRunner.class)
public class FlowConfigRulesTest {
    /**
     * Written with single quotes, which org.json accepts. The button's style holds a colour string
     * that cannot be parsed, and padding [1,2,3,4] is deliberately asymmetric so each side can be
     * told apart.
     */
    private static final String STEP = "{'id':'step1','type':'MODAL','viewConfig':{'type':'CONTAINER',"
            + "'width':-1,'padding':[1,2,3,4],'style':{'backgroundColor':'#0000ff'},'children':["
            + "{'type':'TEXT','content':'Hi {{name}}','margins':[4,8,12,16],'style':{'textColor':'#00ff00'}},"
            + "{'type':'BUTTON','content':'Go','style':{'textColor':'not a colour'},"
            + "'action':{'id':'a1','type':'REDIRECT','value':'https://example.com','platform':'ANDROID'}}]}}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Expected sizes go through the same dpToPx and are cut to int, so the asserts hold at any
     * test screen density.
     */
    private static int px(float dp) {
        return (int) DimensionUtils.dpToPx(dp);
    }

    @Test
    public void stepConfigBuildsItsTree() throws Exception {
        ElementConfig step = new ElementConfig(new JSONObject(STEP));
        // The value must be set before building, because the token is filled in while the tree is
        // built.
        step.templateVars.put("name", "Ann");
        List<String> clicked = new ArrayList<>();
        MaterialCardView card = (MaterialCardView) FlowViewBuilder.buildRootView(activity, step,
                (trigger, id, type, value, platform, endAll, isEnd) -> clicked.add(trigger + " " + id + " " + type + " " + value + " " + platform));

        // Width -1 is match parent; padding is [top, right, bottom, left] in dp.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card.getLayoutParams().width);
        LinearLayout inner = (LinearLayout) card.getChildAt(0);
        // Left is the last of the four padding entries, so it expects 4 dp, not 1.
        assertEquals(px(4), inner.getPaddingLeft());
        assertEquals(px(1), inner.getPaddingTop());
        assertEquals(px(2), inner.getPaddingRight());
        assertEquals(px(3), inner.getPaddingBottom());

        // The template token is filled from the step's values; margins are [top, right, bottom, left].
        TextView text = (TextView) inner.getChildAt(0);
        assertEquals("Hi Ann", text.getText().toString());
        assertEquals(Color.GREEN, text.getCurrentTextColor());
        LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) text.getLayoutParams();
        // Margins [4,8,12,16] give left 16, the last entry.
        assertEquals(px(16), margins.leftMargin);
        assertEquals(px(4), margins.topMargin);
        assertEquals(px(8), margins.rightMargin);
        assertEquals(px(12), margins.bottomMargin);

        // A colour that does not parse is skipped; the button's action reaches the listener in
        // the id, type, value, platform slots.
        TextView button = (TextView) inner.getChildAt(1);
        assertTrue(button.getCurrentTextColor() != Color.GREEN);
        button.performClick();
        assertEquals("step1 a1 REDIRECT https://example.com ANDROID", clicked.get(0));

        // A token with no value drops the view, and with it the whole tree.
        step.templateVars.clear();
        assertNull(FlowViewBuilder.buildRootView(activity, step, null));
    }
}
