/*
 * Room entity that keeps chat-room messages in their own table, with the columns inherited from
 * ChatMessage.
 */
package cn.ac.alvario.model;

import androidx.room.Entity;

@Entity
public class ChatroomChatMessage extends ChatMessage {
    /**
     * Builds a new entity field by field from any ChatMessage, such as one read back through the
     * DAO, so it can be written to the chat-room table. The source is left unchanged, and a null
     * source throws NullPointerException.
     */
    public static ChatroomChatMessage getFromChatMessage(ChatMessage message) {
        ChatroomChatMessage m = new ChatroomChatMessage();
        m.accountId = message.accountId;
        m.content = message.content;
        m.createTime = message.createTime;
        m.deleteTime = message.deleteTime;
        m.id = message.id;
        m.isDeleted = message.isDeleted;
        m.isSend = message.isSend;
        m.msgId = message.msgId;
        m.msgSubType = message.msgSubType;
        m.msgSvrId = message.msgSvrId;
        m.msgType = message.msgType;
        m.origin = message.origin;
        m.recalled = message.recalled;
        m.sendStatus = message.sendStatus;
        m.synergyAccountId = message.synergyAccountId;
        m.tenantId = message.tenantId;
        m.wechatAccountId = message.wechatAccountId;
        m.wechatTime = message.wechatTime;
        m.wechatChatroomId = message.wechatChatroomId;
        m.wechatFriendId = message.wechatFriendId;
        return m;
    }
}
