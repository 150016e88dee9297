/*
 * Room access to stored widget pages: delete all, insert or replace, and read all.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;

import java.util.List;

@Dao
public interface WidgetDao {
  void deleteAll();

  void insertAll(WidgetData... widgetData);

  List<WidgetData> getAll();
}
