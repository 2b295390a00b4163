/*
 * Holds the fields of a push registration request. mipush is a boxed Boolean, so it can stay null
 * when unset, unlike a primitive boolean.
 */
package cn.ac.alvario.model;

public class PushRegistParams {
    /**
     * 客户端推送token
     */
    public String PushToken;

    /**
     * 操作系统：android/ios
     */
    public String OS;

    /**
     * 客户端版本
     */
    public String AppVersion;
    /**
     * 小米设备
     */
    public Boolean mipush;
    /**
     * 需要在小米上唤起的 activity名称
     */
    public String mi_activity;
}
