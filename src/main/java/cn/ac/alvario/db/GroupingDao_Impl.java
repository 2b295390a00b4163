/*
 * Implements GroupingDao by binding each WechatGroupingModel into one prepared INSERT OR REPLACE
 * statement and running each batch inside a database transaction. The insertion adapter built in
 * the constructor holds both the SQL and the field-to-column binding, and both insert overloads
 * pass their whole batch to it.
 */
package cn.ac.alvario.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.ac.alvario.model.WechatGroupingModel;

import java.util.List;

public final class GroupingDao_Impl implements GroupingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWechatGroupingModel;

  /**
   * Turns the createTime Date into a nullable Long timestamp before binding.
   */
  private final DateConverter __dateConverter = new DateConverter();

  public GroupingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWechatGroupingModel = new EntityInsertionAdapter<WechatGroupingModel>(__db) {
      @Override
      public String createQuery() {
        // The eight placeholders follow the column list, so bind index 1 is createTime and index 8
        // is tenantId; reordering either side would write values into the wrong columns.
        return "INSERT OR REPLACE INTO `WechatGroupingModel`(`createTime`,`departmentId`,`groupName`,`groupOwnerType`,`groupType`,`id`,`sortIndex`,`tenantId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WechatGroupingModel value) {
        final Long _tmp;
        _tmp = __dateConverter.dateToTimestamp(value.createTime);
        // A null timestamp is stored as SQL NULL, which the nullable createTime column allows.
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        stmt.bindLong(2, value.departmentId);
        // groupName is the other nullable column, so a null name is bound as NULL rather than
        // passed to bindString.
        if (value.groupName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.groupName);
        }
        stmt.bindLong(4, value.groupOwnerType);
        stmt.bindLong(5, value.groupType);
        stmt.bindLong(6, value.id);
        stmt.bindLong(7, value.sortIndex);
        stmt.bindLong(8, value.tenantId);
      }
    };
  }

  @Override
  public void insertAllGrouping(WechatGroupingModel... grouping) {
    // One transaction makes the batch all-or-nothing: if any row throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back the rows already written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWechatGroupingModel.insert(grouping);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAllGrouping(List<WechatGroupingModel> models) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfWechatGroupingModel.insert(models);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
