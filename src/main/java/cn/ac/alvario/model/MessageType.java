/*
 * Integer constants for message kinds, such as 1 for text and 3 for image, compared against a
 * message's type number. Values are spread widely and include negatives, so each must stay unique.
 */
package cn.ac.alvario.model;

public class MessageType {
    /**
     * This value differs from every other code here, so a divider entry never matches a real
     * message kind.
     */
    public static final int MESSAGE_TYPE_TIME_DIVIDER = -12346789;
    public static final int MESSAGE_TYPE_TEXT = 1;
    public static final int MESSAGE_TYPE_IMAGE = 3;
    public static final int MESSAGE_TYPE_VOICE = 34;
    public static final int MESSAGE_TYPE_SHARE_CARD = 42;
    public static final int MESSAGE_TYPE_VIDEO = 43;
    public static final int MESSAGE_TYPE_CUSTOM_EXPRESSION = 47; // 自定义表情
    public static final int MESSAGE_TYPE_LOCATION = 48;
    public static final int MESSAGE_TYPE_URL = 49;
    public static final int MESSAGE_TYPE_CALLING = 50;  //音视频通话消息
    public static final int MESSAGE_TYPE_CHATROOM_CALLING = 64;  //群聊音视频通话消息
    public static final int MESSAGE_TYPE_REAL_TIME_POSITION = 1879048186; //实时位置共享
    public static final int MESSAGE_TYPE_MEMBER_CHANGE = 570425393; //群成员变更
    public static final int MESSAGE_TYPE_RED_ENVELOPES = 436207665;   //红包
    public static final int MESSAGE_TYPE_ACCOUNT_TRANSFER = 419430449;   //微信转账
    public static final int MESSAGE_TYPE_SYSTEM = 10000;
    public static final int MESSAGE_TYPE_JX_SYS_TEXT = 90000;
    public static final int MESSAGE_TYPE_TEXT_WITH_AT = 90001;  //@消息类型
    public static final int MESSAGE_TYPE_SYSTEM_MONEY = -10001;   //微信转账系统消息
}
