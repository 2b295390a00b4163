/*
 * Implements UserDatabase for Room. It builds the SQLite open helper, whose callback creates,
 * drops and checks the four entity tables. It also sets up invalidation tracking on those tables,
 * empties them all on request, and creates one DAO instance per accessor on first use. When the
 * file opens, RoomOpenHelper compares the stored identity hash with the expected one. On a version
 * change it runs migrations and then validateMigration, which throws if any table's actual layout
 * differs from the expected one. Every DAO receives this same database object, so their
 * transactions share its connection.
 */
package cn.ac.alvario.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserDatabase_Impl extends UserDatabase {
  /**
   * Volatile, so the double-checked locking in groupingDao() publishes a fully constructed
   * instance to other threads; the other three DAO fields follow the same rule.
   */
  private volatile GroupingDao _groupingDao;

  private volatile WechatChatroomDao _wechatChatroomDao;

  private volatile WechatFriendDao _wechatFriendDao;

  private volatile WechatMessageDao _wechatMessageDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed here must match the @Database version, or Room treats the file as needing
    // migration.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // FriendChatMessage and ChatroomChatMessage have identical layouts, each keyed only by id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FriendChatMessage` (`accountId` INTEGER NOT NULL, `content` TEXT, `createTime` INTEGER, `deleteTime` INTEGER, `id` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `isSend` INTEGER NOT NULL, `msgId` INTEGER NOT NULL, `msgSubType` INTEGER NOT NULL, `msgSvrId` TEXT, `msgType` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `recalled` INTEGER NOT NULL, `sendStatus` INTEGER NOT NULL, `synergyAccountId` INTEGER NOT NULL, `tenantId` INTEGER NOT NULL, `wechatAccountId` INTEGER NOT NULL, `wechatTime` INTEGER NOT NULL, `wechatChatroomId` INTEGER NOT NULL, `wechatFriendId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatroomChatMessage` (`accountId` INTEGER NOT NULL, `content` TEXT, `createTime` INTEGER, `deleteTime` INTEGER, `id` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `isSend` INTEGER NOT NULL, `msgId` INTEGER NOT NULL, `msgSubType` INTEGER NOT NULL, `msgSvrId` TEXT, `msgType` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `recalled` INTEGER NOT NULL, `sendStatus` INTEGER NOT NULL, `synergyAccountId` INTEGER NOT NULL, `tenantId` INTEGER NOT NULL, `wechatAccountId` INTEGER NOT NULL, `wechatTime` INTEGER NOT NULL, `wechatChatroomId` INTEGER NOT NULL, `wechatFriendId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Composite key, so a row is unique per (wechatAccountId, chatId, type) and the same
        // chatId may appear once per type.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChatLogRecord` (`wechatAccountId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `isNotShow` INTEGER NOT NULL, `unReadCount` INTEGER NOT NULL, PRIMARY KEY(`wechatAccountId`, `chatId`, `type`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WechatGroupingModel` (`createTime` INTEGER, `departmentId` INTEGER NOT NULL, `groupName` TEXT, `groupOwnerType` INTEGER NOT NULL, `groupType` INTEGER NOT NULL, `id` INTEGER NOT NULL, `sortIndex` INTEGER NOT NULL, `tenantId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Room's bookkeeping table, which holds the identity hash used to detect schema changes.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one row, overwriting any earlier
        // hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"36ccba66f633a1176f2524e01d31ca16\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `FriendChatMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatroomChatMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `ChatLogRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `WechatGroupingModel`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds the callbacks added on the builder and is null when none were added,
        // hence the check before the loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the tracker is initialized, so the tracker and later queries use
        // this open connection.
        mDatabase = _db;
        // Prepares invalidation tracking on this connection so observers of the four tracked
        // tables can be told of changes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations run, so migrations can alter
        // tables without those triggers firing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFriendChatMessage = new HashMap<String, TableInfo.Column>(20);
        // Column arguments are name, SQL type, NOT NULL flag and primary-key position; 0 means the
        // column is not part of the key.
        _columnsFriendChatMessage.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("content", new TableInfo.Column("content", "TEXT", false, 0));
        _columnsFriendChatMessage.put("createTime", new TableInfo.Column("createTime", "INTEGER", false, 0));
        _columnsFriendChatMessage.put("deleteTime", new TableInfo.Column("deleteTime", "INTEGER", false, 0));
        // Position 1 with no other non-zero positions makes id the only primary-key column,
        // matching PRIMARY KEY(`id`).
        _columnsFriendChatMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFriendChatMessage.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("isSend", new TableInfo.Column("isSend", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("msgId", new TableInfo.Column("msgId", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("msgSubType", new TableInfo.Column("msgSubType", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("msgSvrId", new TableInfo.Column("msgSvrId", "TEXT", false, 0));
        _columnsFriendChatMessage.put("msgType", new TableInfo.Column("msgType", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("origin", new TableInfo.Column("origin", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("recalled", new TableInfo.Column("recalled", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("sendStatus", new TableInfo.Column("sendStatus", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("synergyAccountId", new TableInfo.Column("synergyAccountId", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("tenantId", new TableInfo.Column("tenantId", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("wechatAccountId", new TableInfo.Column("wechatAccountId", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("wechatTime", new TableInfo.Column("wechatTime", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("wechatChatroomId", new TableInfo.Column("wechatChatroomId", "INTEGER", true, 0));
        _columnsFriendChatMessage.put("wechatFriendId", new TableInfo.Column("wechatFriendId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFriendChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFriendChatMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFriendChatMessage = new TableInfo("FriendChatMessage", _columnsFriendChatMessage, _foreignKeysFriendChatMessage, _indicesFriendChatMessage);
        // Reads the table's real columns, foreign keys and indices from the file.
        final TableInfo _existingFriendChatMessage = TableInfo.read(_db, "FriendChatMessage");
        // TableInfo.equals compares name, columns, foreign keys and indices; the exception text
        // prints both layouts so the differing column can be found.
        if (!_infoFriendChatMessage.equals(_existingFriendChatMessage)) {
          throw new IllegalStateException("Migration didn't properly handle FriendChatMessage(cn.ac.alvario.model.FriendChatMessage).\n"
                  + " Expected:\n" + _infoFriendChatMessage + "\n"
                  + " Found:\n" + _existingFriendChatMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsChatroomChatMessage = new HashMap<String, TableInfo.Column>(20);
        _columnsChatroomChatMessage.put("accountId", new TableInfo.Column("accountId", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("content", new TableInfo.Column("content", "TEXT", false, 0));
        _columnsChatroomChatMessage.put("createTime", new TableInfo.Column("createTime", "INTEGER", false, 0));
        _columnsChatroomChatMessage.put("deleteTime", new TableInfo.Column("deleteTime", "INTEGER", false, 0));
        _columnsChatroomChatMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsChatroomChatMessage.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("isSend", new TableInfo.Column("isSend", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("msgId", new TableInfo.Column("msgId", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("msgSubType", new TableInfo.Column("msgSubType", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("msgSvrId", new TableInfo.Column("msgSvrId", "TEXT", false, 0));
        _columnsChatroomChatMessage.put("msgType", new TableInfo.Column("msgType", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("origin", new TableInfo.Column("origin", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("recalled", new TableInfo.Column("recalled", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("sendStatus", new TableInfo.Column("sendStatus", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("synergyAccountId", new TableInfo.Column("synergyAccountId", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("tenantId", new TableInfo.Column("tenantId", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("wechatAccountId", new TableInfo.Column("wechatAccountId", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("wechatTime", new TableInfo.Column("wechatTime", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("wechatChatroomId", new TableInfo.Column("wechatChatroomId", "INTEGER", true, 0));
        _columnsChatroomChatMessage.put("wechatFriendId", new TableInfo.Column("wechatFriendId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatroomChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatroomChatMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatroomChatMessage = new TableInfo("ChatroomChatMessage", _columnsChatroomChatMessage, _foreignKeysChatroomChatMessage, _indicesChatroomChatMessage);
        final TableInfo _existingChatroomChatMessage = TableInfo.read(_db, "ChatroomChatMessage");
        if (!_infoChatroomChatMessage.equals(_existingChatroomChatMessage)) {
          throw new IllegalStateException("Migration didn't properly handle ChatroomChatMessage(cn.ac.alvario.model.ChatroomChatMessage).\n"
                  + " Expected:\n" + _infoChatroomChatMessage + "\n"
                  + " Found:\n" + _existingChatroomChatMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsChatLogRecord = new HashMap<String, TableInfo.Column>(5);
        // Positions 1, 2 and 3 give the key order wechatAccountId, chatId, type, matching the
        // PRIMARY KEY clause in createAllTables.
        _columnsChatLogRecord.put("wechatAccountId", new TableInfo.Column("wechatAccountId", "INTEGER", true, 1));
        _columnsChatLogRecord.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 2));
        _columnsChatLogRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 3));
        // isNotShow and unReadCount carry position 0, so they are plain NOT NULL columns outside
        // the key.
        _columnsChatLogRecord.put("isNotShow", new TableInfo.Column("isNotShow", "INTEGER", true, 0));
        _columnsChatLogRecord.put("unReadCount", new TableInfo.Column("unReadCount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatLogRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatLogRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatLogRecord = new TableInfo("ChatLogRecord", _columnsChatLogRecord, _foreignKeysChatLogRecord, _indicesChatLogRecord);
        final TableInfo _existingChatLogRecord = TableInfo.read(_db, "ChatLogRecord");
        if (!_infoChatLogRecord.equals(_existingChatLogRecord)) {
          throw new IllegalStateException("Migration didn't properly handle ChatLogRecord(cn.ac.alvario.model.ChatLogRecord).\n"
                  + " Expected:\n" + _infoChatLogRecord + "\n"
                  + " Found:\n" + _existingChatLogRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsWechatGroupingModel = new HashMap<String, TableInfo.Column>(8);
        // createTime is expected nullable here, which matches the NULL that GroupingDao_Impl binds
        // for a missing date.
        _columnsWechatGroupingModel.put("createTime", new TableInfo.Column("createTime", "INTEGER", false, 0));
        _columnsWechatGroupingModel.put("departmentId", new TableInfo.Column("departmentId", "INTEGER", true, 0));
        _columnsWechatGroupingModel.put("groupName", new TableInfo.Column("groupName", "TEXT", false, 0));
        _columnsWechatGroupingModel.put("groupOwnerType", new TableInfo.Column("groupOwnerType", "INTEGER", true, 0));
        _columnsWechatGroupingModel.put("groupType", new TableInfo.Column("groupType", "INTEGER", true, 0));
        _columnsWechatGroupingModel.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsWechatGroupingModel.put("sortIndex", new TableInfo.Column("sortIndex", "INTEGER", true, 0));
        _columnsWechatGroupingModel.put("tenantId", new TableInfo.Column("tenantId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWechatGroupingModel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWechatGroupingModel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWechatGroupingModel = new TableInfo("WechatGroupingModel", _columnsWechatGroupingModel, _foreignKeysWechatGroupingModel, _indicesWechatGroupingModel);
        final TableInfo _existingWechatGroupingModel = TableInfo.read(_db, "WechatGroupingModel");
        if (!_infoWechatGroupingModel.equals(_existingWechatGroupingModel)) {
          throw new IllegalStateException("Migration didn't properly handle WechatGroupingModel(cn.ac.alvario.model.WechatGroupingModel).\n"
                  + " Expected:\n" + _infoWechatGroupingModel + "\n"
                  + " Found:\n" + _existingWechatGroupingModel);
        }
      }
    }, "36ccba66f633a1176f2524e01d31ca16", "bf1d298a605d687cde4d7ebbe845d561");
    // configuration.name selects the database file; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder configuration; the file is opened only when a readable or
    // writable database is first requested.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no full-text-search shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these four tables are watched, so writes to any other table never trigger observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FriendChatMessage","ChatroomChatMessage","ChatLogRecord","WechatGroupingModel");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so either every table ends up empty or, on
      // failure, none is changed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `FriendChatMessage`");
      _db.execSQL("DELETE FROM `ChatroomChatMessage`");
      _db.execSQL("DELETE FROM `ChatLogRecord`");
      _db.execSQL("DELETE FROM `WechatGroupingModel`");
      super.setTransactionSuccessful();
    } finally {
      // Ending the transaction in finally releases it even when a DELETE throws; on failure it
      // rolls back.
      super.endTransaction();
      // A full checkpoint copies write-ahead-log pages into the main file so the following VACUUM
      // can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WechatFriendDao friendDao() {
    // Fast path without locking once the DAO exists. Otherwise the lock on this and the second
    // null check ensure two racing threads build only one instance, for example when both first
    // see null.
    if (_wechatFriendDao != null) {
      return _wechatFriendDao;
    } else {
      synchronized(this) {
        if(_wechatFriendDao == null) {
          _wechatFriendDao = new WechatFriendDao_Impl(this);
        }
        return _wechatFriendDao;
      }
    }
  }

  @Override
  public WechatMessageDao messageDao() {
    // Same double-checked creation as friendDao(), for the message DAO.
    if (_wechatMessageDao != null) {
      return _wechatMessageDao;
    } else {
      synchronized(this) {
        if(_wechatMessageDao == null) {
          _wechatMessageDao = new WechatMessageDao_Impl(this);
        }
        return _wechatMessageDao;
      }
    }
  }

  @Override
  public WechatChatroomDao chatroomDao() {
    // Same double-checked creation, for the chatroom DAO.
    if (_wechatChatroomDao != null) {
      return _wechatChatroomDao;
    } else {
      synchronized(this) {
        if(_wechatChatroomDao == null) {
          _wechatChatroomDao = new WechatChatroomDao_Impl(this);
        }
        return _wechatChatroomDao;
      }
    }
  }

  @Override
  public GroupingDao groupingDao() {
    // Same double-checked creation; the GroupingDao_Impl built here sets up its insertion adapter
    // on this database.
    if (_groupingDao != null) {
      return _groupingDao;
    } else {
      synchronized(this) {
        if(_groupingDao == null) {
          _groupingDao = new GroupingDao_Impl(this);
        }
        return _groupingDao;
      }
    }
  }
}
