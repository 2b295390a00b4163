package cn.ac.alvario.model;

import androidx.room.Entity;

@Entity
public class FriendChatMessage extends ChatMessage {

    public static FriendChatMessage getFromChatMessage(ChatMessage message) {
        FriendChatMessage m = new FriendChatMessage();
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
