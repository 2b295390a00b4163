package cn.ac.alvario.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import cn.ac.alvario.model.ChatLogRecord;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Room implementation of WechatMessageDao: the two message tables and ChatLogRecord, with the
 * DAO's SQL. Writes run in their own transaction; column order in the inserts fixes the bind
 * indexes.
 */
public final class WechatMessageDao_Impl implements WechatMessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FriendChatMessage> __insertionAdapterOfFriendChatMessage;

  private final DateConverter __dateConverter = new DateConverter();

  private final EntityInsertionAdapter<ChatroomChatMessage> __insertionAdapterOfChatroomChatMessage;

  private final EntityInsertionAdapter<ChatLogRecord> __insertionAdapterOfChatLogRecord;

  private final EntityDeletionOrUpdateAdapter<FriendChatMessage> __deletionAdapterOfFriendChatMessage;

  private final EntityDeletionOrUpdateAdapter<ChatroomChatMessage> __deletionAdapterOfChatroomChatMessage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFriendById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteChatRoomById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFriendMsgSendStateById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateChatroomMsgSendStateById;

  private final SharedSQLiteStatement __preparedStmtOfSetMessageReaded;

  public WechatMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFriendChatMessage = new EntityInsertionAdapter<FriendChatMessage>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `FriendChatMessage`(`accountId`,`content`,`createTime`,`deleteTime`,`id`,`isDeleted`,`isSend`,`msgId`,`msgSubType`,`msgSvrId`,`msgType`,`origin`,`recalled`,`sendStatus`,`synergyAccountId`,`tenantId`,`wechatAccountId`,`wechatTime`,`wechatChatroomId`,`wechatFriendId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FriendChatMessage value) {
        __bindChatMessage(stmt, value);
      }
    };
    this.__insertionAdapterOfChatroomChatMessage = new EntityInsertionAdapter<ChatroomChatMessage>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ChatroomChatMessage`(`accountId`,`content`,`createTime`,`deleteTime`,`id`,`isDeleted`,`isSend`,`msgId`,`msgSubType`,`msgSvrId`,`msgType`,`origin`,`recalled`,`sendStatus`,`synergyAccountId`,`tenantId`,`wechatAccountId`,`wechatTime`,`wechatChatroomId`,`wechatFriendId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatroomChatMessage value) {
        __bindChatMessage(stmt, value);
      }
    };
    this.__insertionAdapterOfChatLogRecord = new EntityInsertionAdapter<ChatLogRecord>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ChatLogRecord`(`wechatAccountId`,`chatId`,`type`,`isNotShow`,`unReadCount`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatLogRecord value) {
        stmt.bindLong(1, value.wechatAccountId);
        stmt.bindLong(2, value.chatId);
        stmt.bindLong(3, value.type);
        final int _tmpIsNotShow;
        _tmpIsNotShow = value.isNotShow ? 1 : 0;
        stmt.bindLong(4, _tmpIsNotShow);
        stmt.bindLong(5, value.unReadCount);
      }
    };
    this.__deletionAdapterOfFriendChatMessage = new EntityDeletionOrUpdateAdapter<FriendChatMessage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `FriendChatMessage` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FriendChatMessage value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__deletionAdapterOfChatroomChatMessage = new EntityDeletionOrUpdateAdapter<ChatroomChatMessage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ChatroomChatMessage` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatroomChatMessage value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteFriendById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM FriendChatMessage WHERE FriendChatMessage.id = (?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteChatRoomById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ChatroomChatMessage WHERE ChatroomChatMessage.id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFriendMsgSendStateById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE FriendChatMessage SET sendStatus = ? , wechatTime = ? WHERE FriendChatMessage.id = ?  ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateChatroomMsgSendStateById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ChatroomChatMessage SET sendStatus = ? , wechatTime = ? WHERE ChatroomChatMessage.id = ?  ";
        return _query;
      }
    };
    this.__preparedStmtOfSetMessageReaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ChatLogRecord WHERE ChatLogRecord.wechatAccountId = ? AND ChatLogRecord.chatId = ? AND ChatLogRecord.type = ? ";
        return _query;
      }
    };
  }

  @Override
  public long[] insertFriend(final FriendChatMessage... message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfFriendChatMessage.insertAndReturnIdsArray(message);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long[] insertAllFriend(final Collection<FriendChatMessage> messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfFriendChatMessage.insertAndReturnIdsArray(messages);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertChatRoom(final ChatroomChatMessage... messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatroomChatMessage.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAllChatRoom(final List<ChatroomChatMessage> messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatroomChatMessage.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRecordShow(final ChatLogRecord... record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatLogRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRecordShow(final Collection<ChatLogRecord> record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatLogRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFriend(final FriendChatMessage message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFriendChatMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteChatRoom(final ChatroomChatMessage message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfChatroomChatMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFriendById(final long messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFriendById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, messageId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFriendById.release(_stmt);
    }
  }

  @Override
  public void deleteChatRoomById(final long messageId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteChatRoomById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, messageId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteChatRoomById.release(_stmt);
    }
  }

  @Override
  public void updateFriendMsgSendStateById(final long msgid, final int status, final long wechatDatetime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFriendMsgSendStateById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, wechatDatetime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, msgid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFriendMsgSendStateById.release(_stmt);
    }
  }

  @Override
  public void updateChatroomMsgSendStateById(final long msgid, final int status, final long wechatDatetime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateChatroomMsgSendStateById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, wechatDatetime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, msgid);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateChatroomMsgSendStateById.release(_stmt);
    }
  }

  @Override
  public void setMessageReaded(final long wechatAccountId, final long descId, final int type) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetMessageReaded.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, wechatAccountId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, descId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetMessageReaded.release(_stmt);
    }
  }

  @Override
  public ChatMessage getFriendMsgByMessageId(final long messageId) {
    final String _sql = "SELECT * FROM FriendChatMessage WHERE FriendChatMessage.id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final ChatMessage _result;
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_cnAcAlvarioModelChatMessage(_cursor);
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
  public ChatMessage getChatroomMsgByMessageId(final long messageId) {
    final String _sql = "SELECT * FROM ChatroomChatMessage WHERE ChatroomChatMessage.id = ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final ChatMessage _result;
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_cnAcAlvarioModelChatMessage(_cursor);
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
  public List<ChatMessage> getFriendMsgInMessageId(final long... messageIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM FriendChatMessage WHERE FriendChatMessage.id IN (");
    final int _inputSize = messageIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(" )");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : messageIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    return __queryMessages(_statement);
  }

  @Override
  public List<ChatMessage> getChatroomMsgInMessageId(final long... messageIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ChatroomChatMessage WHERE ChatroomChatMessage.id IN (");
    final int _inputSize = messageIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(" )");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (long _item : messageIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    return __queryMessages(_statement);
  }

  @Override
  public List<ChatMessage> getChatMessageByFriendId(final long wechatAccountId, final long wechatFriendId, final long timeStamp,
      final int size) {
    final String _sql = "SELECT * FROM FriendChatMessage WHERE FriendChatMessage.wechatAccountId = ? AND FriendChatMessage.wechatFriendId = ? AND  FriendChatMessage.isDeleted = 0 AND FriendChatMessage.wechatTime <= (?) ORDER BY FriendChatMessage.wechatTime DESC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, wechatAccountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, wechatFriendId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, timeStamp);
    _argIndex = 4;
    _statement.bindLong(_argIndex, size);
    return __queryMessages(_statement);
  }

  @Override
  public List<ChatMessage> getChatMessageByChatroomId(final long wechatAccountId, final long chatroomId, final long timeStamp,
      final int size) {
    final String _sql = "SELECT * FROM ChatroomChatMessage WHERE ChatroomChatMessage.wechatAccountId = ? AND ChatroomChatMessage.wechatChatroomId = ? AND  ChatroomChatMessage.isDeleted = 0 AND ChatroomChatMessage.wechatTime <= (?) ORDER BY ChatroomChatMessage.wechatTime DESC LIMIT ? ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, wechatAccountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, chatroomId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, timeStamp);
    _argIndex = 4;
    _statement.bindLong(_argIndex, size);
    return __queryMessages(_statement);
  }

  @Override
  public List<ChatMessage> getShowFriendMessageByUser(final long wechatAccountId) {
    final String _sql = "SELECT msg.* FROM   (SELECT *, MAX(wechatTime)  FROM FriendChatMessage  GROUP BY wechatAccountId, wechatFriendId) AS msg LEFT OUTER JOIN  ChatLogRecord AS log ON  msg.wechatFriendId = log.chatId AND msg.wechatAccountId = log.wechatAccountId AND log.type = 0  WHERE ((log.type == 0 AND log.isNotShow == 0) OR (log.type IS NULL AND log.isNotShow IS NULL)) AND msg.wechatAccountId = ?  ORDER BY msg.wechatTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, wechatAccountId);
    return __queryMessages(_statement);
  }

  @Override
  public List<ChatMessage> getShowChatroomMessageByUser(final long wechatAccountId) {
    final String _sql = "SELECT msg.* FROM   (SELECT *, MAX(wechatTime)  FROM ChatroomChatMessage  GROUP BY wechatAccountId, wechatChatroomId) AS msg LEFT OUTER JOIN  ChatLogRecord AS log ON  msg.wechatChatroomId = log.chatId AND msg.wechatAccountId = log.wechatAccountId AND log.type = 1  WHERE ((log.type == 1 AND log.isNotShow == 0) OR (log.type IS NULL AND log.isNotShow IS NULL)) AND msg.wechatAccountId = ?  ORDER BY msg.wechatTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, wechatAccountId);
    return __queryMessages(_statement);
  }

  @Override
  public int getUnReadCount(final long wechatAccountId, final long chatId, final int type) {
    final String _sql = "SELECT ChatLogRecord.unReadCount FROM ChatLogRecord WHERE ChatLogRecord.wechatAccountId = (?) AND ChatLogRecord.chatId = (?) AND ChatLogRecord.type = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, wechatAccountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, chatId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, type);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ChatLogRecord> getAllUnreadRecord() {
    final String _sql = "SELECT ChatLogRecord.* FROM ChatLogRecord WHERE ChatLogRecord.unReadCount > 0 ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWechatAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "wechatAccountId");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfChatId = CursorUtil.getColumnIndexOrThrow(_cursor, "chatId");
      final int _cursorIndexOfIsNotShow = CursorUtil.getColumnIndexOrThrow(_cursor, "isNotShow");
      final int _cursorIndexOfUnReadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unReadCount");
      final List<ChatLogRecord> _result = new ArrayList<ChatLogRecord>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChatLogRecord _item;
        _item = new ChatLogRecord();
        _item.wechatAccountId = _cursor.getLong(_cursorIndexOfWechatAccountId);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.chatId = _cursor.getLong(_cursorIndexOfChatId);
        final int _tmpIsNotShow;
        _tmpIsNotShow = _cursor.getInt(_cursorIndexOfIsNotShow);
        _item.isNotShow = _tmpIsNotShow != 0;
        _item.unReadCount = _cursor.getInt(_cursorIndexOfUnReadCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private List<ChatMessage> __queryMessages(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ChatMessage _item;
        _item = __entityCursorConverter_cnAcAlvarioModelChatMessage(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  private void __bindChatMessage(SupportSQLiteStatement stmt, ChatMessage value) {
    stmt.bindLong(1, value.accountId);
    if (value.content == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.content);
    }
    final Long _tmpCreateTime;
    _tmpCreateTime = __dateConverter.dateToTimestamp(value.createTime);
    if (_tmpCreateTime == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, _tmpCreateTime);
    }
    final Long _tmpDeleteTime;
    _tmpDeleteTime = __dateConverter.dateToTimestamp(value.deleteTime);
    if (_tmpDeleteTime == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, _tmpDeleteTime);
    }
    stmt.bindLong(5, value.id);
    final int _tmpIsDeleted;
    _tmpIsDeleted = value.isDeleted ? 1 : 0;
    stmt.bindLong(6, _tmpIsDeleted);
    final int _tmpIsSend;
    _tmpIsSend = value.isSend ? 1 : 0;
    stmt.bindLong(7, _tmpIsSend);
    stmt.bindLong(8, value.msgId);
    stmt.bindLong(9, value.msgSubType);
    if (value.msgSvrId == null) {
      stmt.bindNull(10);
    } else {
      stmt.bindString(10, value.msgSvrId);
    }
    stmt.bindLong(11, value.msgType);
    stmt.bindLong(12, value.origin);
    final int _tmpRecalled;
    _tmpRecalled = value.recalled ? 1 : 0;
    stmt.bindLong(13, _tmpRecalled);
    stmt.bindLong(14, value.sendStatus);
    stmt.bindLong(15, value.synergyAccountId);
    stmt.bindLong(16, value.tenantId);
    stmt.bindLong(17, value.wechatAccountId);
    stmt.bindLong(18, value.wechatTime);
    stmt.bindLong(19, value.wechatChatroomId);
    stmt.bindLong(20, value.wechatFriendId);
  }

  private ChatMessage __entityCursorConverter_cnAcAlvarioModelChatMessage(Cursor cursor) {
    final ChatMessage _entity;
    final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "accountId");
    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(cursor, "content");
    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(cursor, "createTime");
    final int _cursorIndexOfDeleteTime = CursorUtil.getColumnIndexOrThrow(cursor, "deleteTime");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(cursor, "isDeleted");
    final int _cursorIndexOfIsSend = CursorUtil.getColumnIndexOrThrow(cursor, "isSend");
    final int _cursorIndexOfMsgId = CursorUtil.getColumnIndexOrThrow(cursor, "msgId");
    final int _cursorIndexOfMsgSubType = CursorUtil.getColumnIndexOrThrow(cursor, "msgSubType");
    final int _cursorIndexOfMsgSvrId = CursorUtil.getColumnIndexOrThrow(cursor, "msgSvrId");
    final int _cursorIndexOfMsgType = CursorUtil.getColumnIndexOrThrow(cursor, "msgType");
    final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
    final int _cursorIndexOfRecalled = CursorUtil.getColumnIndexOrThrow(cursor, "recalled");
    final int _cursorIndexOfSendStatus = CursorUtil.getColumnIndexOrThrow(cursor, "sendStatus");
    final int _cursorIndexOfSynergyAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "synergyAccountId");
    final int _cursorIndexOfTenantId = CursorUtil.getColumnIndexOrThrow(cursor, "tenantId");
    final int _cursorIndexOfWechatAccountId = CursorUtil.getColumnIndexOrThrow(cursor, "wechatAccountId");
    final int _cursorIndexOfWechatTime = CursorUtil.getColumnIndexOrThrow(cursor, "wechatTime");
    final int _cursorIndexOfWechatChatroomId = CursorUtil.getColumnIndexOrThrow(cursor, "wechatChatroomId");
    final int _cursorIndexOfWechatFriendId = CursorUtil.getColumnIndexOrThrow(cursor, "wechatFriendId");
    _entity = new ChatMessage();
    _entity.accountId = cursor.getLong(_cursorIndexOfAccountId);
    _entity.content = cursor.getString(_cursorIndexOfContent);
    final Long _tmpCreateTime;
    if (cursor.isNull(_cursorIndexOfCreateTime)) {
      _tmpCreateTime = null;
    } else {
      _tmpCreateTime = cursor.getLong(_cursorIndexOfCreateTime);
    }
    _entity.createTime = __dateConverter.fromTimestamp(_tmpCreateTime);
    final Long _tmpDeleteTime;
    if (cursor.isNull(_cursorIndexOfDeleteTime)) {
      _tmpDeleteTime = null;
    } else {
      _tmpDeleteTime = cursor.getLong(_cursorIndexOfDeleteTime);
    }
    _entity.deleteTime = __dateConverter.fromTimestamp(_tmpDeleteTime);
    _entity.id = cursor.getLong(_cursorIndexOfId);
    final int _tmpIsDeleted;
    _tmpIsDeleted = cursor.getInt(_cursorIndexOfIsDeleted);
    _entity.isDeleted = _tmpIsDeleted != 0;
    final int _tmpIsSend;
    _tmpIsSend = cursor.getInt(_cursorIndexOfIsSend);
    _entity.isSend = _tmpIsSend != 0;
    _entity.msgId = cursor.getLong(_cursorIndexOfMsgId);
    _entity.msgSubType = cursor.getInt(_cursorIndexOfMsgSubType);
    _entity.msgSvrId = cursor.getString(_cursorIndexOfMsgSvrId);
    _entity.msgType = cursor.getInt(_cursorIndexOfMsgType);
    _entity.origin = cursor.getInt(_cursorIndexOfOrigin);
    final int _tmpRecalled;
    _tmpRecalled = cursor.getInt(_cursorIndexOfRecalled);
    _entity.recalled = _tmpRecalled != 0;
    _entity.sendStatus = cursor.getInt(_cursorIndexOfSendStatus);
    _entity.synergyAccountId = cursor.getLong(_cursorIndexOfSynergyAccountId);
    _entity.tenantId = cursor.getLong(_cursorIndexOfTenantId);
    _entity.wechatAccountId = cursor.getLong(_cursorIndexOfWechatAccountId);
    _entity.wechatTime = cursor.getLong(_cursorIndexOfWechatTime);
    _entity.wechatChatroomId = cursor.getLong(_cursorIndexOfWechatChatroomId);
    _entity.wechatFriendId = cursor.getLong(_cursorIndexOfWechatFriendId);
    return _entity;
  }
}
