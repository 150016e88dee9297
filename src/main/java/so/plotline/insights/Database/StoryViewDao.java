/*
 * Room access to story view rows: insert, update one row's last slide and time, and look rows up
 * by id.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;

import java.util.List;

@Dao
public interface StoryViewDao {
  void insertAll(StoryView... storyView);

  void updateLastViewed(String storyId, Integer slideIdx, Long time);

  StoryView findById(String storyId);

  List<StoryView> findByIds(List<String> storyIds);
}
