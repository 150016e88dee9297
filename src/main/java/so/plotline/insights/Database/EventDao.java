package so.plotline.insights.Database;

import androidx.room.Dao;

import java.util.List;

@Dao
public interface EventDao {
  /**
   * An entity with id 0 gets a new eventId from the database.
   */
  void insert(EventEntity... events);

  /**
   * The oldest events first, at most limit of them.
   */
  List<EventEntity> fetchBatch(int limit);

  void deleteByIds(List<Integer> ids);
}
