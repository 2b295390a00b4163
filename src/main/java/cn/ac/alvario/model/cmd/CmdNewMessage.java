/*
 * Delivers a new message through a friend slot and a chatroom slot.
 */
package cn.ac.alvario.model.cmd;

import cn.ac.alvario.model.ChatMessage;

public class CmdNewMessage extends Cmd{
    public ChatMessage friendMessage;
    public ChatMessage chatroomMessage;
}
