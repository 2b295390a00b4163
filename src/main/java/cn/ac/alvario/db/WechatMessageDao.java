/*
 * Room data access for chat messages kept in two tables, FriendChatMessage and
 * ChatroomChatMessage, which share the ChatMessage columns, plus ChatLogRecord rows keyed by
 * account, chat id and type. Inserts replace any row with the same key, and reads return the
 * shared ChatMessage type whichever table they hit. The paging and chat-list queries skip deleted
 * messages and hidden chats. A ChatLogRecord decides whether a chat appears in the list and holds
 * its unread count, so deleting one marks the chat read and also makes it visible again.
 */
package cn.ac.alvario.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import cn.ac.alvario.model.ChatLogRecord;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;

import java.util.Collection;
import java.util.List;

@Dao
public interface WechatMessageDao {

    /**
     * Replaces any row with the same primary key id and returns one row id per message, in
     * argument order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertFriend(FriendChatMessage... message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertAllFriend(Collection<FriendChatMessage> messages);

    /**
     * Chat-room inserts also replace by id but return nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertChatRoom(ChatroomChatMessage... messages);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllChatRoom(List<ChatroomChatMessage> messages);

    /**
     * Room matches the row by the entity's primary key id, so only id needs to be correct on the
     * argument.
     */
    @Delete
    void deleteFriend(FriendChatMessage message);

    @Query("DELETE FROM FriendChatMessage WHERE FriendChatMessage.id = (:messageId)")
    void deleteFriendById(long messageId);

    @Delete
    void deleteChatRoom(ChatroomChatMessage message);
    @Query("DELETE FROM ChatroomChatMessage WHERE ChatroomChatMessage.id = :messageId")
    void deleteChatRoomById(long messageId);

    @Query("SELECT * FROM FriendChatMessage WHERE FriendChatMessage.id = :messageId ")
    ChatMessage getFriendMsgByMessageId(long messageId);
    @Query("SELECT * FROM ChatroomChatMessage WHERE ChatroomChatMessage.id = :messageId ")
    ChatMessage getChatroomMsgByMessageId(long messageId);
    /**
     * Room expands the varargs into one bound value per id. The query has no ORDER BY, so callers
     * must not rely on rows following the argument order.
     */
    @Query("SELECT * FROM FriendChatMessage WHERE FriendChatMessage.id IN (:messageIds )")
    List<ChatMessage> getFriendMsgInMessageId(long... messageIds);
    @Query("SELECT * FROM ChatroomChatMessage WHERE ChatroomChatMessage.id IN (:messageIds )")
    List<ChatMessage> getChatroomMsgInMessageId(long... messageIds);
    /**
     * Sets sendStatus and wechatTime together, so a send result also moves the message in the
     * time-ordered queries. An id with no row updates nothing.
     */
    @Query("UPDATE FriendChatMessage SET sendStatus = :status , wechatTime = :wechatDatetime "
            + "WHERE FriendChatMessage.id = :msgid  ")
    void updateFriendMsgSendStateById(long msgid, int status, long wechatDatetime);
    @Query("UPDATE ChatroomChatMessage SET sendStatus = :status , wechatTime = :wechatDatetime "
            + "WHERE ChatroomChatMessage.id = :msgid  ")
    void updateChatroomMsgSendStateById(long msgid, int status, long wechatDatetime);
    /**
     * Returns one page of a friend chat, newest first, counting back from timeStamp. For example,
     * with timeStamp 5000 and size 20, it returns the 20 newest undeleted messages with wechatTime
     * up to 5000. Because the bound uses <=, a message exactly at 5000 is included again if 5000
     * was the oldest time on the previous page.
     */
    @Query("SELECT * FROM FriendChatMessage WHERE FriendChatMessage.wechatAccountId = :wechatAccountId "
            + "AND FriendChatMessage.wechatFriendId = :wechatFriendId "
            + "AND  FriendChatMessage.isDeleted = 0 "
            + "AND FriendChatMessage.wechatTime <= (:timeStamp) "
            + "ORDER BY FriendChatMessage.wechatTime "
            + "DESC LIMIT :size ")
    List<ChatMessage> getChatMessageByFriendId(long wechatAccountId, long wechatFriendId, long timeStamp, int size);

    @Query("SELECT * FROM ChatroomChatMessage WHERE ChatroomChatMessage.wechatAccountId = :wechatAccountId "
            + "AND ChatroomChatMessage.wechatChatroomId = :chatroomId "
            + "AND  ChatroomChatMessage.isDeleted = 0 "
            + "AND ChatroomChatMessage.wechatTime <= (:timeStamp) "
            + "ORDER BY ChatroomChatMessage.wechatTime "
            + "DESC LIMIT :size ")
    List<ChatMessage> getChatMessageByChatroomId(long wechatAccountId, long chatroomId, long timeStamp, int size);

    /**
     * This is an insert with REPLACE on the (wechatAccountId, chatId, type) key, so it overwrites
     * the whole record, including unReadCount, with the fields of the passed object.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void updateRecordShow(ChatLogRecord ...record);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void updateRecordShow(Collection<ChatLogRecord> record);

    /**
     * Deletes the chat's record rather than zeroing it. The show queries then treat the chat as
     * having no record, so it is listed.
     */
    @Query("DELETE FROM ChatLogRecord WHERE ChatLogRecord.wechatAccountId = :wechatAccountId AND ChatLogRecord.chatId = :descId AND ChatLogRecord.type = :type ")
    void setMessageReaded(long wechatAccountId, long descId, int type);

    /**
     * Builds the chat list for one account, one row per friend (its newest message), newest first.
     * A friend with no ChatLogRecord is shown. One with a record is shown only when isNotShow is 0.
     * The join also matches wechatAccountId and type 0, so another account's record, or a chat
     * room's with the same id, never hides this chat.
     */
    @Query("SELECT msg.* FROM  "
            +" (SELECT *, MAX(wechatTime)  FROM FriendChatMessage  GROUP BY wechatAccountId, wechatFriendId) AS msg "
            +"LEFT OUTER JOIN  "
            +"ChatLogRecord AS log ON  "
            +"msg.wechatFriendId = log.chatId AND msg.wechatAccountId = log.wechatAccountId AND log.type = 0  "
            +"WHERE ((log.type == 0 AND log.isNotShow == 0) OR "
            +"(log.type IS NULL AND log.isNotShow IS NULL)) AND "
            +"msg.wechatAccountId = :wechatAccountId  "
            +"ORDER BY msg.wechatTime DESC")
    List<ChatMessage> getShowFriendMessageByUser(long wechatAccountId);
    /**
     * Chat-room counterpart of the query above, joining records of type 1 on wechatChatroomId. The
     * inner SELECT relies on SQLite taking the bare columns of SELECT * from the row that holds
     * MAX(wechatTime), so each group yields its newest message.
     */
    @Query("SELECT msg.* FROM  "
            +" (SELECT *, MAX(wechatTime)  FROM ChatroomChatMessage  GROUP BY wechatAccountId, wechatChatroomId) AS msg "
            +"LEFT OUTER JOIN  "
            +"ChatLogRecord AS log ON  "
            +"msg.wechatChatroomId = log.chatId AND msg.wechatAccountId = log.wechatAccountId AND log.type = 1  "
            +"WHERE ((log.type == 1 AND log.isNotShow == 0) OR "
            +"(log.type IS NULL AND log.isNotShow IS NULL)) AND "
            +"msg.wechatAccountId = :wechatAccountId  "
            +"ORDER BY msg.wechatTime DESC")
    List<ChatMessage> getShowChatroomMessageByUser(long wechatAccountId);
    /**
     * Reads the single record for the key; type uses the ChatLogRecord convention of 0 for friend
     * and 1 for chat room.
     */
    @Query("SELECT ChatLogRecord.unReadCount FROM ChatLogRecord WHERE ChatLogRecord.wechatAccountId = (:wechatAccountId) " +
            "AND ChatLogRecord.chatId = (:chatId) " +
            "AND ChatLogRecord.type = (:type)")
    int getUnReadCount(long wechatAccountId, long chatId, int type);
    /**
     * Spans every account and both types, returning only records whose count is above zero.
     */
    @Query("SELECT ChatLogRecord.* FROM ChatLogRecord WHERE ChatLogRecord.unReadCount > 0 ")
    List<ChatLogRecord> getAllUnreadRecord();
}
