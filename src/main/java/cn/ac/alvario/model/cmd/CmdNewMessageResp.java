/*
 * Acknowledges a new message by its friend or chatroom message id.
 */
package cn.ac.alvario.model.cmd;

public class CmdNewMessageResp extends Cmd{
    public long friendMessageId;
    public long chatroomMessageId;
}
