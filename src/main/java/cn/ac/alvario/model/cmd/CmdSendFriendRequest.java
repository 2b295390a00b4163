/*
 * Asks one account to send a friend request to a target WeChat id.
 */
package cn.ac.alvario.model.cmd;

public class CmdSendFriendRequest extends Cmd {
    public long wechatAccountId;
    public String targetWechatId;
    public String remark;
    public String message;
    public String labels;
    public String phone;
}
