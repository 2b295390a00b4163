/*
 * Holds a cloud user's full profile. getCompactInfo copies every field except secret into a new
 * CompactCloudInfo.
 */
package cn.ac.alvario.model;

public class CloudAccountInfo {
    public String avatar;
    public long id;
    public String memo;
    public String nickname;
    public String realName;
    public String secret;
    public String userName;

    public CompactCloudInfo getCompactInfo() {
        return new CompactCloudInfo(avatar, id, memo, nickname, realName, userName);
    }
}
