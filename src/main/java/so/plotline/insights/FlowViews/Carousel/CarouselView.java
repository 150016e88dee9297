/*
 * Stacks every page in one frame and shows one at a time, with a row of dots below that marks the
 * current page. The constructor builds the frame and dots from the children and opens page 0.
 * showPage is the only place that moves the current index, and it updates pages and dots together.
 * Flings, fed in from dispatchTouchEvent, call it with the next or previous index.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.ViewConfig;
import so.plotline.insights.R;

/**
 * Shows the built children one page at a time, in order; a horizontal swipe moves between pages.
 */
public class CarouselView extends LinearLayout {
    /**
     * This is the same list as handed in, and index i of pages matches index i of dots.
     */
    public ArrayList<View> pages;
    public ArrayList<ImageView> dots = new ArrayList<>();
    public int current = 0;
    public GestureDetector gestureDetector;

    public CarouselView(Context context, ViewConfig carouselNode, ArrayList<View> children) {
        super(context);
        this.pages = children;
        setOrientation(VERTICAL);
        FrameLayout pageFrame = new FrameLayout(context);
        // Height 0 with weight 1 gives the page frame all the height that the indicator row
        // leaves.
        addView(pageFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout indicator = new LinearLayout(context);
        indicator.setGravity(Gravity.CENTER);
        indicator.setBackgroundResource(R.drawable.plotline_carousel_indicator);
        addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int dotSize = (int) DimensionUtils.dpToPx(8);
        for (int i = 0; i < children.size(); i++) {
            View child = children.get(i);
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            pageFrame.addView(child, new FrameLayout.LayoutParams(childParams.width, childParams.height, Gravity.CENTER));
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            // With 8 dp at density 2, a dot is 16 px, with 8 px on either side and 16 px above and
            // below.
            dotParams.setMargins(dotSize / 2, dotSize, dotSize / 2, dotSize);
            indicator.addView(dot, dotParams);
            dots.add(dot);
        }
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A mostly vertical fling is not a page turn. A leftward fling (negative velocity)
                // goes to the next page and a rightward one to the previous page, and showPage
                // ignores an index past either end.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                showPage(velocityX < 0 ? current + 1 : current - 1);
                return true;
            }
        });
        showPage(0);
    }

    public void showPage(int page) {
        if (page < 0 || page >= pages.size()) return;
        current = page;
        for (int i = 0; i < pages.size(); i++) {
            // INVISIBLE rather than GONE keeps the hidden pages in the frame's measurement.
            pages.get(i).setVisibility(i == page ? View.VISIBLE : View.INVISIBLE);
            dots.get(i).setImageResource(i == page ? R.drawable.plotline_circle_filled : R.drawable.plotline_circle);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees every event first, and the normal dispatch still runs, so the pages
        // keep their own touches.
        gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
