/*
 * Returns the sent message in friend or chatroom message form.
 */
package cn.ac.alvario.model.cmd;

import cn.ac.alvario.model.ChatMessage;

public class CmdSendMessageResp extends Cmd {
    public ChatMessage friendMessage;
    public ChatMessage chatroomMessage;
}
