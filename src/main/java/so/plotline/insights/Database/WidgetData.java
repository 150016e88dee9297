package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The widgets of one page: a JSON array of the raw widget objects from the config.
 */
@Entity(tableName = "widget_data")
public class WidgetData {
  /**
   * One row per page: the page id is the primary key, stored in the clientElementId column.
   */
  @PrimaryKey
  @NonNull
  @ColumnInfo(name = "clientElementId")
  public String pageId = "";

  @ColumnInfo(name = "widgetData")
  public String widgetsJson;

  /**
   * Time of the last save in milliseconds; WidgetFetchTask subtracts it from the current time and
   * compares the result with each widget's cacheDuration.
   */
  public Long lastUpdated;
}
