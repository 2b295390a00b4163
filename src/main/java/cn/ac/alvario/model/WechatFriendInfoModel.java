/*
 * Holds a friend's profile as returned by the server, adding remark, location, labels, avatar,
 * status and timestamp fields to those inherited from WechatContactModel.
 */
package cn.ac.alvario.model;

import java.util.Date;
import java.util.List;

//this is decorated json fetched from server
public class WechatFriendInfoModel extends WechatContactModel{
    public String alias;
    public long accountId;
    public String conRemark;
    public String additionalPicture;
    public String signature;
    public String privince;
    public String city;
    public String country;
    public List<String> labels;
    /**
     * When parsed with the Gson built in HttpHostManager, the Date fields go through
     * DateDeserializer, and an unparseable string leaves them null.
     */
    public Date passTime;
    public boolean isDeleted;
    public String avatar;
    public int gender;
    public long addFrom;
    public String entryptUsername;
    public String phone;
    public Date createTime;
    public Date lastUpdateTime;
    public Date deleteTime;
    public String sourceWechatId;
    public String wechatId;
    public String desc;
    public boolean isPassed;
    public String pyInitial;
    public String region;
}
