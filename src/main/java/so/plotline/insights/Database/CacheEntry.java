package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The last config fetched by init, with its ttl and fetch time in milliseconds.
 */
@Entity(tableName = "init_data")
public class CacheEntry {
  @PrimaryKey(autoGenerate = true)
  public int id;

  @ColumnInfo(name = "initData")
  public String data;

  /**
   * Taken from the config's "ttl". It is 0 when the config has none.
   */
  public Long ttl;

  @ColumnInfo(name = "lastInitTime")
  public Long fetchedAt;
}
