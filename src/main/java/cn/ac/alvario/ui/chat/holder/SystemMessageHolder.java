/*
 * Shows a system notice by putting the bound message's content text into the tv_sys_content view.
 * The view is looked up once in the constructor. If no message is bound, refreshView leaves the
 * previous text in place.
 */
package cn.ac.alvario.ui.chat.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.ui.chat.BaseMessageItemHolder;

public class SystemMessageHolder extends BaseMessageItemHolder {
    private final TextView mSysMsgText;

    public SystemMessageHolder(@NonNull View itemView) {
        super(itemView);
        mSysMsgText = itemView.findViewById(R.id.tv_sys_content);
    }

    @Override
    public void refreshView() {
        ChatMessage message = getMessage();
        if (message == null) {
            return;
        }
        mSysMsgText.setText(message.content);
    }
}
