/*
 * Implements EventDao over stored_events with Room's low-level helpers. Inserts go through a
 * reusable insertion adapter inside a transaction. fetchBatch reads rows in ascending eventId
 * order up to a limit, and deleteByIds removes exactly the ids it is given. Used together, a batch
 * can be read and then deleted by the ids it returned.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the stored_events table, written in the same way as StoryViewDaoImpl.
 */
public final class EventDaoImpl implements EventDao {
  public final RoomDatabase __db;

  /**
   * The INSERT statement is compiled once and reused for every event passed to insert.
   */
  public final EntityInsertionAdapter<EventEntity> __insertionAdapterOfEventEntity;

  public EventDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEventEntity = new EntityInsertionAdapter<EventEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an unset id (0) into NULL, so SQLite assigns the next eventId.
        return "INSERT OR ABORT INTO `stored_events`(`eventId`,`eventName`,`eventProperties`,`timestamp`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EventEntity value) {
        // A new EventEntity has id 0, which the statement turns into NULL. A nonzero id is written
        // as given, and if that id already exists, OR ABORT makes the insert fail.
        stmt.bindLong(1, value.id);
        if (value.eventName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.eventName);
        }
        if (value.properties == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.properties);
        }
        // A null timestamp is stored as SQL NULL, and fetchBatch reads it back as null.
        if (value.timestamp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.timestamp);
        }
      }
    };
  }

  @Override
  public void insert(final EventEntity... events) {
    __db.assertNotSuspendingTransaction();
    // Every event in the call shares one transaction. If any row fails, the exception leaves
    // before setTransactionSuccessful and all of them roll back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEventEntity.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EventEntity> fetchBatch(final int limit) {
    // Autoincrement ids only grow, so ascending eventId gives the oldest rows first.
    final String _sql = "SELECT * FROM stored_events ORDER BY eventId ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A limit of 0 returns an empty list. In SQLite a negative limit means no limit at all.
    _statement.bindLong(1, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
      final int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
      final int _cursorIndexOfProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "eventProperties");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<EventEntity> _result = new ArrayList<EventEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EventEntity _item = new EventEntity();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.eventName = _cursor.getString(_cursorIndexOfEventName);
        _item.properties = _cursor.getString(_cursorIndexOfProperties);
        if (_cursor.isNull(_cursorIndexOfTimestamp)) {
          _item.timestamp = null;
        } else {
          _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes before the query goes back to Room's pool, on both success and failure.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM stored_events WHERE eventId IN (");
    // One placeholder per id: ids [4, 7, 9] build "IN (?,?,?)". Because the count changes between
    // calls, the statement is compiled on each call.
    StringUtil.appendPlaceholders(_stringBuilder, ids.size());
    _stringBuilder.append(")");
    final SupportSQLiteStatement _stmt = __db.compileStatement(_stringBuilder.toString());
    int _argIndex = 1;
    for (Integer _item : ids) {
      // Each Integer is unboxed here, so a null element throws NullPointerException.
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
