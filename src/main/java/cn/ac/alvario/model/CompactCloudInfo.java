/*
 * Holds an immutable copy of a cloud user's profile without the secret, built by
 * CloudAccountInfo.getCompactInfo.
 */
package cn.ac.alvario.model;

public class CompactCloudInfo {
    public final String avatar;
    public final long id;
    public final String memo;
    public final String nickname;
    public final String realName;
    /**
     * Private with no getter, so code outside this class cannot read userName.
     */
    private final String userName;

    public CompactCloudInfo(String avatar, long id, String memo, String nickname, String realName, String userName) {
        this.avatar = avatar;
        this.id = id;
        this.memo = memo;
        this.nickname = nickname;
        this.realName = realName;
        this.userName = userName;
    }
}
