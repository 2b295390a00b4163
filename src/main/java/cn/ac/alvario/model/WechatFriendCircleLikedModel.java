package cn.ac.alvario.model;

//this is decorated json fetched from server
public class WechatFriendCircleLikedModel {
    /**
     * This is one entry of a moment's like list.
     */
    public String nickName;
    public String wechatId;
}
