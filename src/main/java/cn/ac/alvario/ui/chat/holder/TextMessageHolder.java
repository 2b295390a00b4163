/*
 * Shows a plain text chat message with emoticons rendered inline. parseMessageContent keeps the
 * text in msg, stripping the member-id prefix from chat-room messages sent by others.
 * refreshContent picks the bubble background by sender and converts msg through DefEmoticons into
 * a SpannableString.
 */
package cn.ac.alvario.ui.chat.holder;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.utils.LogUtils;

import com.sj.emoji.DefEmoticons;

public class TextMessageHolder extends BaseAvatarMessageHolder {

    private TextView msgView;

    /**
     * 对方发送群聊消息
     */
    private String msg;
    /**
     * Filled only from chat-room messages by others that carry a colon prefix;
     * getChatroomMemberWechatId returns it.
     */
    private String memberWechatId;

    public TextMessageHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void inflateContentView(ViewGroup contentView) {
        LayoutInflater.from(contentView.getContext()).inflate(R.layout.layout_chat_message_text,
                contentView, true);
        msgView = contentView.findViewById(R.id.tv_chat_list_item_message);
    }

    @Override
    protected void refreshContent() {
        // The background marks the sender side: one drawable for own messages, another for the
        // friend's.
        msgView.setBackgroundResource(isSelf() ? R.drawable.message_background_self : R.drawable.message_background_friend);
        inflateCommonLoadingStatus(LayoutInflater.from(statusContainer.getContext()),
                statusContainer);
        SpannableString spannableString = DefEmoticons.getInstance().getEmotionContent(this.contentView.getContext(), msgView, msg);
        msgView.setText(spannableString);
    }

    @Override
    protected void parseMessageContent(String content) {
        // Empty content returns early, so msg keeps whatever the previous bind set.
        if (TextUtils.isEmpty(content)) {
            LogUtils.LOGE("content is null");
            return;
        }

        if (getChatType() == ChatSession.CHAT_TYPE_CHAT_ROOM && !isSelf()) {
            //群聊加了群成员名片
            String[] chatContent = content.split(":", 2);
            if (chatContent.length >= 2) {
                msg = chatContent[1];
                if (!TextUtils.isEmpty(msg)) {
                    msg = msg.trim();
                }
                memberWechatId = chatContent[0];
            }
        } else {
            msg = content;
        }
    }

    @Override
    protected String getChatroomMemberWechatId() {
        return memberWechatId;
    }
}
