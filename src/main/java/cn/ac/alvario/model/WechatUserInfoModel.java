/*
 * Holds a WeChat account's profile, bound contacts and bookkeeping ids as parsed from server JSON,
 * with a toString that prints every field.
 */
package cn.ac.alvario.model;

import java.util.Date;
import java.util.List;

//this is decorated json fetched from server
public class WechatUserInfoModel {

    public String alias;
    public String avatar;
    public String bindEmail;
    public String bindMobile;
    public String bindQQ;
    public Date createTime;
    public long currentDeviceId;
    public Date deleteTime;
    public int gender;
    public long groupId;
    public long id;
    public boolean isDeleted;
    public List<String> labels;
    public String nickname;
    public String region;
    public String signature;
    public long tenantId;
    public String wechatId;
    public String wechatVersion;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the others are not, so a null string
        // shows as alias='null'. Dates print through Date.toString in the default time zone, and
        // labels through the list's own format, such as labels=[a, b].
        return "WechatUserInfoModel{" +
                "alias='" + alias + '\'' +
                ", avatar='" + avatar + '\'' +
                ", bindEmail='" + bindEmail + '\'' +
                ", bindMobile='" + bindMobile + '\'' +
                ", bindQQ='" + bindQQ + '\'' +
                ", createTime=" + createTime +
                ", currentDeviceId=" + currentDeviceId +
                ", deleteTime=" + deleteTime +
                ", gender=" + gender +
                ", groupId=" + groupId +
                ", id=" + id +
                ", isDeleted=" + isDeleted +
                ", labels=" + labels +
                ", nickname='" + nickname + '\'' +
                ", region='" + region + '\'' +
                ", signature='" + signature + '\'' +
                ", tenantId=" + tenantId +
                ", wechatId='" + wechatId + '\'' +
                ", wechatVersion='" + wechatVersion + '\'' +
                '}';
    }
}
