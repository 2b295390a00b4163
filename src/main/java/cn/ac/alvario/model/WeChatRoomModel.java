/*
 * Describes a chat-room contact. It adds owner, avatar, remark, deletion and time fields to the
 * shared contact fields, plus the member list as friend models.
 */
package cn.ac.alvario.model;

import java.util.Date;
import java.util.List;

public class WeChatRoomModel extends WechatContactModel{
    public long accountId;
    public String chatroomId;
    public String chatroomOwner;
    public String pyInitial;
    public String chatroomAvatar;
    public boolean isDeleted;
    public Date createTime;
    public Date lastUpdateTime;
    public Date deleteTime;
    public String conRemark;

    public List<WechatFriendInfoModel> members;
}
