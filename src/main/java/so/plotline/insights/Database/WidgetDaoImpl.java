/*
 * Implements WidgetDao with Room's helpers. A reusable insertion adapter writes rows keyed by
 * clientElementId. A shared prepared statement does the delete-all and is acquired and released on
 * every call. getAll reads every row into WidgetData, putting clientElementId into pageId and
 * widgetData into widgetsJson.
 */
package so.plotline.insights.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the widget_data table, written in the same way as StoryViewDaoImpl. One
 * row a page: inserting a page already stored replaces its row.
 */
public final class WidgetDaoImpl implements WidgetDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<WidgetData> __insertionAdapterOfWidgetData;

  /**
   * The DELETE is compiled once. acquire hands out the statement and release gives it back for the
   * next call.
   */
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WidgetDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWidgetData = new EntityInsertionAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `widget_data`(`clientElementId`,`widgetData`,`lastUpdated`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        // A null pageId binds NULL. The NOT NULL key column rejects it, the insert throws, and the
        // transaction rolls back.
        if (value.pageId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.pageId);
        }
        if (value.widgetsJson == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.widgetsJson);
        }
        // A null lastUpdated is stored as SQL NULL, and getAll keeps it as null.
        if (value.lastUpdated == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.lastUpdated);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM widget_data";
      }
    };
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    // Only the rows committed before this transaction are deleted. The statement is released in
    // finally, so it goes back even when the delete throws.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insertAll(final WidgetData... widgetData) {
    __db.assertNotSuspendingTransaction();
    // All pages in one call share a transaction, so one failing row leaves none of them written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWidgetData.insert(widgetData);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WidgetData> getAll() {
    // The query has no parameters, so it takes zero bind arguments. Rows come back in no
    // guaranteed order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM widget_data", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientElementId");
      final int _cursorIndexOfWidgetsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetData");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final List<WidgetData> _result = new ArrayList<WidgetData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WidgetData _item = new WidgetData();
        _item.pageId = _cursor.getString(_cursorIndexOfPageId);
        _item.widgetsJson = _cursor.getString(_cursorIndexOfWidgetsJson);
        if (_cursor.isNull(_cursorIndexOfLastUpdated)) {
          _item.lastUpdated = null;
        } else {
          _item.lastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes, then the query goes back to Room's pool, on every path.
      _cursor.close();
      _statement.release();
    }
  }
}
