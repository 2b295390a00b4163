package cn.ac.alvario.model.cmd;

//fetch moments of a friend
public class CmdFetchMoment extends Cmd {
    public String prevSnsId;
    /**
     * The name marks this value as seconds.
     */
    public long createTimeSec;
    public int count;
    public long wechatFriendId;
    public long wechatAccountId;
}
