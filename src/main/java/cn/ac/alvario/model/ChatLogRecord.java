/*
 * Holds list state for one chat, one row per account, chat id and type (0 for friend, 1 for chat
 * room): whether the chat is hidden and how many messages are unread.
 */
package cn.ac.alvario.model;

import androidx.room.Entity;
import androidx.room.Ignore;

@Entity(primaryKeys = {"wechatAccountId", "chatId", "type"})
public class ChatLogRecord {
    public long wechatAccountId;
    public int type;        // 0:friend 1:chatroom
    public long chatId;
    public boolean isNotShow;
    public int unReadCount;
    public ChatLogRecord(){}
    // Room builds rows with the no-argument constructor. This one leaves unReadCount at 0.
    @Ignore
    public ChatLogRecord(long wechatAccountId, long chatId, int type, boolean isNotShow){
        this.wechatAccountId = wechatAccountId;
        this.chatId = chatId;
        this.type = type;
        this.isNotShow = isNotShow;
    }
}
