/*
 * Base for chat list rows. The adapter gives each holder the shared ChatListDataController, then
 * binds a ChatMessage through refreshItem, which stores it and calls the subclass's refreshView.
 * Subclasses read the message, the chat type and the sender side through the protected getters.
 * They can also add a send-status icon with inflateCommonLoadingStatus.
 */
package cn.ac.alvario.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.ui.chat.request.MessageRequest;
import cn.ac.alvario.utils.LogUtils;

public abstract class BaseMessageItemHolder extends RecyclerView.ViewHolder {
    private ChatListDataController controller;
    private ChatMessage mMessage;

    public BaseMessageItemHolder(@NonNull View itemView) {

        super(itemView);
    }


    public void setDataController(ChatListDataController controller) {
        this.controller = controller;
    }

    /**
     * 刷新界面
     */
    public void refreshItem(ChatMessage data) {
        // Binding the last row asks the controller for older messages; the controller keeps the
        // newest message first, so the last row is the oldest one loaded. setDataController must
        // have run before this, or the controller is null here.
        if (getAdapterPosition() == controller.getItemCount() - 1) {
            controller.loadMoreData();
        }
        mMessage = data;
        LogUtils.LOGD(data.toString());
        refreshView();
    }


    public abstract void refreshView();

    protected ChatListDataController getController() {
        return controller;
    }

    protected int getChatType(){
        return controller.getChatType();
    }

    protected ChatMessage getMessage(){
        return mMessage;
    }

    protected boolean isSelf() {
        // True for messages sent by this account, which sendMessage marks with isSend.
        return getMessage().isSend;
    }

    @UiThread
    protected void inflateCommonLoadingStatus(LayoutInflater inflater,ViewGroup container) {
        // The container is emptied on every bind; sendStatus 1 then shows the loading spinner and 2
        // the failure icon.
        int status = getMessage().sendStatus;
        container.removeAllViews();
        // A delivered message leaves the container empty. Any status other than sending or failure
        // keeps the inflated icon with its layout's default image.
        if(status == MessageRequest.MSG_SEND_STATUS_SUCCESS){
            return;
        }
        inflater.inflate(R.layout.layout_chat_item_status,container,true);
        ImageView iv_status = container.findViewById(R.id.iv_chat_list_item_send_status);
        switch (status){
            case MessageRequest.MSG_SEND_STATUS_SENDING:
                iv_status.setImageResource(R.drawable.rotate_send_msg_loading);
                break;
            case MessageRequest.MSG_SEND_STATUS_FAILURE:
                iv_status.setImageResource(R.drawable.icon_send_status_failure);
                break;


        }
    }
}
