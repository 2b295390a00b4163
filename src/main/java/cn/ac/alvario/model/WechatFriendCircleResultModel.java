/*
 * Holds one friend-circle entry from the server, with its id, time, likes, comments and post body;
 * as a MultiType it hands the server's type value to the list adapter.
 */
package cn.ac.alvario.model;

import java.util.List;

import razerdp.github.com.ui.base.adapter.MultiType;

//this is decorated json fetched from server
public class WechatFriendCircleResultModel implements MultiType{

    public String snsId;
    public long createTime;
    public int type;
    public List<WechatFriendCircleLikedModel> likeList;
    public List<WechatFriendCircleCommentModel> commentList;
    public WechatFriendCircleEntityModel momentEntity;

    @Override
    public int getItemType() {
        return type;
    }
}
