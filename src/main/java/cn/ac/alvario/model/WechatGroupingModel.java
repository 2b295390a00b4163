/*
 * Stores a friend or chatroom grouping as a Room table row keyed by id, so grouping data can be
 * cached locally.
 */
package cn.ac.alvario.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

//cached grouping info
@Entity
public class WechatGroupingModel {
    public static final int GROUPING_TYPE_FRIEND = 1;
    public static final int GROUPING_TYPE_CHATROOM = 2;
    @PrimaryKey
    public long id;
    public long tenantId;
    public Date createTime;
    public long departmentId;
    public int groupOwnerType;
    public String groupName;
    public long sortIndex;
    public int groupType;
}
