/*
 * Reports that a friend of a WeChat account changed, with a change type flag.
 */
package cn.ac.alvario.model.cmd;

public class CmdFriendInfoChanged extends Cmd{
    public static final int CHANGE_TYPE_TO_ME = 0x01;
    public static final int CHANGE_TYPE_TO_OTHER = 0x03;
    public long wechatAccountId;
    public long wechatFriendId;
    public int changeType;
}
