/*
 * One row per story id holds the index of its last viewed slide and when that was updated. Both
 * can be null.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The last slide viewed of one story.
 */
@Entity(tableName = "storyview")
public class StoryView {
  @PrimaryKey
  @NonNull
  public String storyId = "";

  @ColumnInfo(name = "last_viewed_slide_index")
  public Integer lastViewedSlideIndex;

  public Long lastUpdated;
}
