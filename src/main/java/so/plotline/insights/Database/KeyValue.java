package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One user attribute set through identify, its value kept as a string.
 */
@Entity(tableName = "key_value")
public class KeyValue {
  /**
   * The primary key, so there is one row per attribute.
   */
  @PrimaryKey
  @NonNull
  public String key = "";

  public String value;
}
