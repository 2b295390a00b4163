/*
 * Shows a red-envelope chat message by parsing its body as JSON into RedEnvelopeModel and
 * displaying the sender title. parseMessageContent strips a member-id prefix from chat-room
 * messages sent by others. refreshContent reads the parsed model into the title view. Tapping the
 * title only shows a fixed toast.
 */
package cn.ac.alvario.ui.chat.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.model.RedEnvelopeModel;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.ToastUtil;

public class RedEnvelopesMessageHolder extends BaseAvatarMessageHolder implements View.OnClickListener {


    private TextView senderTitleView;

    /**
     * 对方发送群聊消息
     */
    private String msg;
    /**
     * Set only for chat-room messages from others; getChatroomMemberWechatId returns it.
     */
    private String memberWechatId;

    private RedEnvelopeModel redEnvelopeModel;

    public RedEnvelopesMessageHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void inflateContentView(ViewGroup contentView) {
        LayoutInflater.from(contentView.getContext()).inflate(R.layout.layout_chat_message_red_envelop,
                contentView, true);
        senderTitleView = contentView.findViewById(R.id.tv_chat_list_item_sendertitle);
        senderTitleView.setOnClickListener(this);

    }

    @Override
    protected void refreshContent() {
        inflateCommonLoadingStatus(LayoutInflater.from(statusContainer.getContext()),
                statusContainer);

        // Stays null when the body is not valid JSON, and the title is then cleared.
        if (redEnvelopeModel != null) {
            senderTitleView.setText(redEnvelopeModel.sendertitle);
        } else {
            senderTitleView.setText(null);
        }
    }

    @Override
    protected void parseMessageContent(String content) {
        if (getChatType() == ChatSession.CHAT_TYPE_CHAT_ROOM && !isSelf()) {
            //群聊加了群成员名片
            String[] chatContent = content.split(":", 2);
            if (chatContent.length >= 2) {
                msg = chatContent[1];
                if (!TextUtils.isEmpty(msg)) {
                    msg = msg.trim();
                }
                memberWechatId = chatContent[0];
            } else {
                msg = content;
                // Without a colon the whole content is treated as the JSON body and no member is
                // attributed.
                memberWechatId = null;
            }
        } else {
            msg = content;
        }

        try {
            // Exceptions from Gson are caught, so a malformed body does not throw out of binding.
            redEnvelopeModel = DefaultGson.getGson().fromJson(msg, RedEnvelopeModel.class);
        } catch (Exception e) {
            redEnvelopeModel = null;
        }
    }

    @Override
    protected String getChatroomMemberWechatId() {
        return memberWechatId;
    }

    @Override
    public void onClick(View v) {
        ToastUtil.showToast("\u63a5\u53d7\u7ea2\u5305");
    }
}
