package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A metric event waiting in the database for the batch uploader.
 */
@Entity(tableName = "stored_events")
public class EventEntity {
  /**
   * 0 means not yet stored. The insert lets SQLite assign the id.
   */
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "eventId")
  public int id;

  public String eventName;

  @ColumnInfo(name = "eventProperties")
  public String properties;

  /**
   * Nullable; a missing timestamp is stored as NULL.
   */
  public Long timestamp;
}
