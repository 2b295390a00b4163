/*
 * Holds the fields shared by contacts, keyed by id. Its nested comparator sorts a contact list by
 * remark or pinyin so friends and other contacts can be mixed in one list.
 */
package cn.ac.alvario.model;

import android.text.TextUtils;

import androidx.room.PrimaryKey;

import java.util.Comparator;

public class WechatContactModel {
    @PrimaryKey
    public long id;
    public String nickname;
    public String quanPin;
    public String alphabet;
    public long groupId;
    public long tenantId;
    public long wechatAccountId;

    public static class WechatContactModelComparetor  implements Comparator<WechatContactModel>{
        @Override
        public int compare(WechatContactModel o1, WechatContactModel o2) {
            String s1 = getCompareString(o1);
            String s2 = getCompareString(o2);
            return s1.compareTo(s2);
        }

        /**
         * A friend with a non-empty conRemark sorts by that remark, and every other contact sorts
         * by quanPin. A null quanPin without a remark makes compare throw NullPointerException.
         * String.compareTo orders by character code, so the remark "Zed" sorts before the quanPin
         * "adam".
         */
        private String getCompareString(WechatContactModel model){
            String remark = "";
            if (model instanceof WechatFriendInfoModel
                    &&((WechatFriendInfoModel) model).conRemark != null) {
                remark = ((WechatFriendInfoModel) model).conRemark;
            }
            return TextUtils.isEmpty(remark) ? model.quanPin : remark ;
        }
    }
}
