/*
 * Carries the WeChat account id, chat type and message id of a new message, set by the
 * constructor.
 */
package cn.ac.alvario.business;

public class NewMessageBean {
    public long wechatAccountId;
    public int chatType;
    public long messageId;

    public NewMessageBean(long wechatAccountId, int chatType, long messageId) {
        this.wechatAccountId = wechatAccountId;
        this.chatType = chatType;
        this.messageId = messageId;
    }
}
