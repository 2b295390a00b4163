/*
 * Answers a friend request command and carries only the base fields.
 */
package cn.ac.alvario.model.cmd;

public class CmdSendFriendRequestResult extends Cmd {
}
