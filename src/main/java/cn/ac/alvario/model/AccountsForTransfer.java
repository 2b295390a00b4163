/*
 * Holds an account's profile and online flag; getTitle formats it as [status]userName(realName),
 * using 在线 when alive and 离线 otherwise.
 */
package cn.ac.alvario.model;

public class AccountsForTransfer {
    public long id;
    public boolean alive;
    public String avatar;
    public String memo;
    public String nickname;
    public String realName;
    public String userName;
    public long departmentId;

    public String getTitle(){
        return "[" + (alive? "在线" : "离线") + "]" + userName + "(" + realName + ")";
    }
}
