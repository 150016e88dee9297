/*
 * Opens the database at version 6. A new file gets all six tables plus Room's master table with
 * the identity hash. A destructive reset drops the six tables. After migrations, key_value is
 * created again if it is missing, and schema validation accepts any database. The invalidation
 * tracker watches the same six tables, and each DAO is built lazily once, under a lock.
 */
package so.plotline.insights.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * Hand-written in place of Room's generated class, which Room.databaseBuilder loads by name. The
 * tables are those of version 6 as the migrations in Plotline.initializeDb leave them.
 */
public final class UserDatabase_Impl extends UserDatabase {
  /**
   * This value is written into room_master_table and passed to RoomOpenHelper as both the identity
   * and the legacy hash. On open, Room compares the stored value with it, so changing it stops
   * existing databases from opening.
   */
  public static final String IDENTITY_HASH = "5f3a9c1e7b2d4086a1c3e5f7092b4d6e";

  /**
   * key_value is in no migration, so a database upgraded from an older version gets it here.
   */
  public static final String CREATE_KEY_VALUE = "CREATE TABLE IF NOT EXISTS `key_value` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))";

  /**
   * volatile makes the double-checked locking below safe, so other threads only ever see a fully
   * built DAO.
   */
  public volatile StoryViewDao _storyViewDao;

  public volatile WidgetDao _widgetDao;

  public volatile EventDao _eventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 6 must equal the version in UserDatabase's @Database. Upgrades from lower versions go
    // through the migrations in the configuration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Each event name has one row, which TrackEventAction reads and then writes back with
        // INSERT OR REPLACE.
        db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `timestamps` TEXT, `properties` TEXT, PRIMARY KEY(`eventName`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
        // AUTOINCREMENT keeps ids rising across CacheStore's delete and insert, so the highest id
        // is always the newest row for getLatest.
        db.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT, `ttl` INTEGER, `lastInitTime` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
        db.execSQL(CREATE_KEY_VALUE);
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writing the hash when the tables are created means later opens pass the identity check.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // room_master_table is not dropped. createAllTables overwrites its row with INSERT OR
        // REPLACE.
        db.execSQL("DROP TABLE IF EXISTS `events`");
        db.execSQL("DROP TABLE IF EXISTS `widget_data`");
        db.execSQL("DROP TABLE IF EXISTS `init_data`");
        db.execSQL("DROP TABLE IF EXISTS `storyview`");
        db.execSQL("DROP TABLE IF EXISTS `stored_events`");
        db.execSQL("DROP TABLE IF EXISTS `key_value`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // Room's transaction and query methods depend on mDatabase, so it is set before the
        // tracker starts.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
        // CREATE TABLE IF NOT EXISTS leaves a key_value table that already exists, and its rows,
        // untouched.
        db.execSQL(CREATE_KEY_VALUE);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The tables are never compared with the entities, so any file that opens passes.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // config.name is the database file name given to the builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The empty maps mean no views and no shadow tables. Only the listed tables can have
    // observers.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0),
        "events", "widget_data", "init_data", "storyview", "stored_events", "key_value");
  }

  @Override
  public void clearAllTables() {
    // This throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The six tables are emptied in one transaction and room_master_table is kept, so the
      // identity hash stays in place.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `events`");
      _db.execSQL("DELETE FROM `widget_data`");
      _db.execSQL("DELETE FROM `init_data`");
      _db.execSQL("DELETE FROM `storyview`");
      _db.execSQL("DELETE FROM `stored_events`");
      _db.execSQL("DELETE FROM `key_value`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public StoryViewDao storyViewDao() {
    // Double-checked: the lock is only taken on the first call.
    if (_storyViewDao == null) {
      synchronized(this) {
        if (_storyViewDao == null) {
          _storyViewDao = new StoryViewDaoImpl(this);
        }
      }
    }
    return _storyViewDao;
  }

  @Override
  public WidgetDao widgetDao() {
    if (_widgetDao == null) {
      synchronized(this) {
        if (_widgetDao == null) {
          _widgetDao = new WidgetDaoImpl(this);
        }
      }
    }
    return _widgetDao;
  }

  @Override
  public EventDao eventDao() {
    if (_eventDao == null) {
      synchronized(this) {
        if (_eventDao == null) {
          _eventDao = new EventDaoImpl(this);
        }
      }
    }
    return _eventDao;
  }
}
