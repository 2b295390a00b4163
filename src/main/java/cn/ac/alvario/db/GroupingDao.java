/*
 * Declares the Room data-access interface that bulk-inserts WechatGroupingModel rows, from either
 * an array or a list.
 */
package cn.ac.alvario.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import cn.ac.alvario.model.WechatGroupingModel;

import java.util.List;

@Dao
public interface GroupingDao {

  /**
   * REPLACE means a row whose primary key id already exists is deleted and rewritten instead of
   * failing with a conflict.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insertAllGrouping(WechatGroupingModel ... grouping);

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  void insertAllGrouping(List<WechatGroupingModel> models);

}
