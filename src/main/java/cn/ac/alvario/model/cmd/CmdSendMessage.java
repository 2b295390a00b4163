/*
 * Asks one account to send content to a friend or chatroom, with type codes.
 */
package cn.ac.alvario.model.cmd;

public class CmdSendMessage extends Cmd{
    public long wechatAccountId;
    public long wechatFriendId;
    public long wechatChatroomId;
    public int msgType;
    public int msgSubType;
    public String content;
    public int changeType;
}
