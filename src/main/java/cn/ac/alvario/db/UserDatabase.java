/*
 * Declares the Room database of four entity tables at schema version 2, registers DateConverter
 * for Date fields, and exposes one accessor per DAO.
 */
package cn.ac.alvario.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import cn.ac.alvario.model.ChatLogRecord;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;
import cn.ac.alvario.model.WechatGroupingModel;

@Database(entities = {FriendChatMessage.class, ChatroomChatMessage.class, ChatLogRecord.class, WechatGroupingModel.class}, version = 2, exportSchema = true)
@TypeConverters(DateConverter.class)
public abstract class UserDatabase extends RoomDatabase {
  // Upgrade step from schema version 1 to 2; Room runs a Migration only when it is added to the
  // database builder.
  public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
    @Override
    public void migrate(SupportSQLiteDatabase database) {

    }
  };

  public abstract WechatFriendDao friendDao();
  public abstract WechatMessageDao messageDao();
  public abstract WechatChatroomDao chatroomDao();
  public abstract GroupingDao groupingDao();
}
