/*
 * Sends a plain text message without any network step: executeRequest puts the builder's text into
 * the content and reports success to the callback immediately, inside startSendAction.
 */
package cn.ac.alvario.ui.chat.request;

import cn.ac.alvario.model.ChatMessage;

/**
 * Description
 * 同步 msg 并不维护 请求列表，只是简单存储好参数
 * <p>
 */
public class TextMessageRequest extends MessageRequest {
    private String text;

    /**
     * Private, so instances come only from Builder.build, which makes the constructor accessible
     * by reflection.
     */
    private TextMessageRequest(Builder builder) {
        super(builder);
        this.text = builder.text;
    }

    @Override
    protected void executeRequest(ChatMessage msg) {
        msg.content = text;
        requestResult(true, text);
    }

    @Override
    public int getMessageType() {
        return MESSAGE_TYPE_TEXT;
    }


    public static class Builder extends MessageRequest.Builder<TextMessageRequest> {

        private String text;

        public Builder text(String text) {
            this.text = text;
            return this;
        }
    }
}
