package cn.ac.alvario.model;

//this is decorated json fetched from server
public class WechatFriendCircleEntityModel {
    /**
     * The picture URLs for this moment are kept in urls, with picSize alongside them.
     */
    public String snsId;
    public String content;
    public long createTime;
    public String[] urls;
    public String blob;
    public int picSize;

}
