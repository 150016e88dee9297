/*
 * Implements StoryView data access over a Room database on the storyview table. It inserts rows,
 * updates a story's last viewed slide index and timestamp, and reads one story or a set of stories
 * by id. Writes run inside a transaction. Reads map each cursor row into a StoryView and turn SQL
 * NULL into a null field. The insert adapter and the update statement are built once in the
 * constructor and reused, with the update statement acquired and released around each call.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class StoryViewDaoImpl implements StoryViewDao {
  /**
   * Database that owns every statement, transaction and cursor used by this class.
   */
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<StoryView> __insertionAdapterOfStoryView;

  /**
   * Shared prepared update; each use must pair acquire with release so the statement can be
   * reused.
   */
  public final SharedSQLiteStatement __preparedStmtOfUpdateLastViewed;

  public StoryViewDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoryView = new EntityInsertionAdapter<StoryView>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes an insert that breaks a table constraint fail instead of replacing the
        // existing row.
        return "INSERT OR ABORT INTO `storyview`(`storyId`,`last_viewed_slide_index`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoryView value) {
        // Positions 1 to 3 follow the column order in the insert query; null fields are stored as
        // SQL NULL.
        if (value.storyId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.storyId);
        }
        if (value.lastViewedSlideIndex == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.lastViewedSlideIndex);
        }
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfUpdateLastViewed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE storyview SET last_viewed_slide_index = ?, lastUpdated = ?  WHERE storyId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final StoryView... storyView) {
    // Fails fast if a suspending transaction is active, since this blocking call can't take part
    // in it.
    __db.assertNotSuspendingTransaction();
    // Every row of one call goes into one transaction; an exception skips
    // setTransactionSuccessful, so the whole batch rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoryView.insert(storyView);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateLastViewed(final String storyId, final Integer slideIdx, final Long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastViewed.acquire();
    // Arguments follow the placeholder order: index, then time, then the storyId of the WHERE
    // clause.
    int _argIndex = 1;
    if (slideIdx == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, slideIdx);
    }
    _argIndex = 2;
    if (time == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, time);
    }
    _argIndex = 3;
    if (storyId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, storyId);
    }
    __db.beginTransaction();
    try {
      // Changes no row when no entry has this storyId, and the affected count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the shared statement even if the update throws.
      __preparedStmtOfUpdateLastViewed.release(_stmt);
    }
  }

  @Override
  public StoryView findById(final String storyId) {
    // LIMIT 1 together with moveToFirst gives the first match, or null when there is none.
    final String _sql = "SELECT * FROM storyview where storyId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (storyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storyId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are found by name, so the column order of SELECT * doesn't matter; a missing
      // column throws.
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final StoryView _result;
      if(_cursor.moveToFirst()) {
        _result = new StoryView();
        _result.storyId = _cursor.getString(_cursorIndexOfStoryId);
        // The isNull check keeps a stored NULL as null rather than letting getInt read it as 0.
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _result.lastViewedSlideIndex = null;
        } else {
          _result.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _result.lastUpdated = null;
        } else {
          _result.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<StoryView> findByIds(final List<String> storyIds) {
    // Builds one placeholder per id, so three ids give IN (?,?,?), then binds the ids in list
    // order starting at index 1.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM storyview where storyId IN (");
    final int _inputSize = storyIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : storyIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "storyId");
      final int _cursorIndexOfLastViewedSlideIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "last_viewed_slide_index");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      // Sized to the row count. With no ORDER BY, rows come in whatever order the database
      // returns, not the order of storyIds.
      final List<StoryView> _result = new ArrayList<StoryView>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoryView _item_1;
        _item_1 = new StoryView();
        _item_1.storyId = _cursor.getString(_cursorIndexOfStoryId);
        if (_cursor.isNull(_cursorIndexOfLastViewedSlideIndex)) {
          _item_1.lastViewedSlideIndex = null;
        } else {
          _item_1.lastViewedSlideIndex = _cursor.getInt(_cursorIndexOfLastViewedSlideIndex);
        }
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _item_1.lastUpdated = null;
        } else {
          _item_1.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
