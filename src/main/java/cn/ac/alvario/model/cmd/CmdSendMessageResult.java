package cn.ac.alvario.model.cmd;

//result of sending a message
public class CmdSendMessageResult extends Cmd{
    /**
     * This refers to the message ids the send produced.
     */
    public long friendMessageId;
    public long chatroomMessageId;
    public int sendStatus;
    public long wechatTime;
}
