package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The SDK's database ("event-db-4", opened by Plotline.initializeDb). UserDatabase_Impl is written
 * by hand, so the schema lives there. The events table (one row per event name with its
 * timestamps and last properties) and key_value (user attributes) are reached with plain SQL.
 */
@Database(entities = {EventEntity.class, WidgetData.class, CacheEntry.class, StoryView.class, KeyValue.class}, version = 6, exportSchema = false)
public abstract class UserDatabase extends RoomDatabase {
  // The version 6 in @Database must match Delegate(6) in UserDatabase_Impl, whose SQL is what
  // builds the tables.
  public abstract StoryViewDao storyViewDao();

  public abstract WidgetDao widgetDao();

  public abstract EventDao eventDao();
}
