/*
 * Shows one StoriesAdapter, built from the widget's stories data, as a horizontal list in normal
 * order. The list fills its parent's width and wraps its height, and the adapter starts sorting
 * the stories as soon as it is created.
 */
package so.plotline.insights.FlowViews.Stories;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import so.plotline.insights.Models.StoriesWidget;

public class StoriesRecyclerView extends RecyclerView {
    public StoriesRecyclerView(Context context, StoriesWidget storiesWidget) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);

        StoriesAdapter adapter = new StoriesAdapter(storiesWidget.storiesData);
        setAdapter(adapter);
    }

}
