/*
 * Returns the fetched friend-circle entries for one friend of one account.
 */
package cn.ac.alvario.model.cmd;

import cn.ac.alvario.model.WechatFriendCircleResultModel;

import java.util.List;

public class CmdFetchMomentResult extends Cmd {
    public long wechatFriendId;
    public long wechatAccountId;

    public List<WechatFriendCircleResultModel> result;
}
