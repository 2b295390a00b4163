/*
 * Carries one comment on a friend-circle post as parsed from server JSON, and serves it to the
 * comment widget through IComment: the nickname as creator, the content as text, and the model
 * itself as data.
 */
package cn.ac.alvario.model;

import razerdp.github.com.ui.widget.commentwidget.IComment;

//this is decorated json fetched from server
public class WechatFriendCircleCommentModel implements IComment{
    public long commentId1;
    public String content;
    public long commentId2;
    public long commentTime;
    public long commentArg;
    public String nickName;
    public String wechatId;

    @Override
    public String getCommentCreatorName() {
        return this.nickName;
    }

    @Override
    public String getCommentContent() {
        return this.content;
    }

    @Override
    public Object getData() {
        return this;
    }

    @Override
    public String getReplyerName() {
        return "";
    }
}
