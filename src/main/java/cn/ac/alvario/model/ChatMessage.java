/*
 * Holds the columns shared by friend and chat-room messages. The subclasses map it to separate
 * Room tables, and the DAO returns it from either table. A message belongs to a chat room when
 * wechatChatroomId is set and to a friend when only wechatFriendId is set.
 */
package cn.ac.alvario.model;

import androidx.room.PrimaryKey;

import cn.ac.alvario.business.ChatSession;

import java.util.Date;

public class ChatMessage {
    public long accountId;
    public String content;
    public Date createTime;
    public Date deleteTime;
    /**
     * The shared id is the primary key of both subclass tables, which the DAO's REPLACE inserts,
     * deletes and id lookups rely on.
     */
    @PrimaryKey
    public long id;
    public boolean isDeleted = false;
    public boolean isSend = false;
    public long msgId;
    public int msgSubType;
    public String msgSvrId;
    public int msgType;
    public int origin;
    public boolean recalled;
    public int sendStatus;

    public long synergyAccountId;
    public long tenantId;
    public long wechatAccountId;
    public long wechatTime;
    public long wechatChatroomId;
    public long wechatFriendId;

    @Override
    public String toString() {
        return "ChatMessage{" +
                "accountId=" + accountId +
                ", content='" + content + '\'' +
                ", createTime=" + createTime +
                ", deleteTime=" + deleteTime +
                ", id=" + id +
                ", isDeleted=" + isDeleted +
                ", isSend=" + isSend +
                ", msgId=" + msgId +
                ", msgSubType=" + msgSubType +
                ", msgSvrId='" + msgSvrId + '\'' +
                ", msgType=" + msgType +
                ", origin=" + origin +
                ", recalled=" + recalled +
                ", sendStatus=" + sendStatus +
                ", synergyAccountId=" + synergyAccountId +
                ", tenantId=" + tenantId +
                ", wechatAccountId=" + wechatAccountId +
                ", wechatTime=" + wechatTime +
                ", wechatChatroomId=" + wechatChatroomId +
                ", wechatFriendId=" + wechatFriendId +
                '}';
    }

    /**
     * Checks the chat-room id first, so a message with both ids non-zero counts as a chat room. If
     * both ids are 0 it throws IllegalArgumentException.
     */
    public int getType() {
        if (wechatChatroomId != 0) {
            return ChatSession.CHAT_TYPE_CHAT_ROOM;
        } else if (wechatFriendId != 0) {
            return ChatSession.CHAT_TYPE_FRIEND;
        } else {
            throw new IllegalArgumentException("ChatMessage has no valid chat type");
        }
    }

    /**
     * A sent message gets the negated wechatTime, for example 1700 gives -1700, so its value
     * cannot clash with a positive id. Received messages always return 0.
     */
    public long getCacheId() {
        if (isSend) {
            return -1 * wechatTime;
        }
        return 0;
    }

    /**
     * Copies every field, id included, onto this instance and overwrites what was there. A null
     * source leaves this instance unchanged.
     */
    public void copyFrom(ChatMessage msg) {
        if (msg == null) return;
        accountId = msg.accountId;
        content = msg.content;
        createTime = msg.createTime;
        deleteTime = msg.deleteTime;
        id = msg.id;
        isDeleted = msg.isDeleted;
        isSend = msg.isSend;
        msgId = msg.msgId;
        msgSubType = msg.msgSubType;
        msgSvrId = msg.msgSvrId;
        msgType = msg.msgType;
        origin = msg.origin;
        recalled = msg.recalled;
        sendStatus = msg.sendStatus;
        synergyAccountId = msg.synergyAccountId;
        tenantId = msg.tenantId;
        wechatAccountId = msg.wechatAccountId;
        wechatTime = msg.wechatTime;
        wechatChatroomId = msg.wechatChatroomId;
        wechatFriendId = msg.wechatFriendId;
    }
}
