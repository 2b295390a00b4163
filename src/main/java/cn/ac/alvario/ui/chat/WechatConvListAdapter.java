/*
 * Shows chat messages in a RecyclerView, reading the count, items, ids and view types from a
 * ChatListDataController. The adapter registers with the controller while it is attached to a
 * RecyclerView and deregisters on detach. Each holder it creates gets the same controller.
 */
package cn.ac.alvario.ui.chat;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.utils.LogUtils;

public class WechatConvListAdapter extends RecyclerView.Adapter<BaseMessageItemHolder> {
  private ChatListDataController mController;

  public WechatConvListAdapter(ChatListDataController controller) {
    mController = controller;
    // Stable ids come from getItemId, so each message id must be unique in the list.
    setHasStableIds(true);
  }

  @Override public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    mController.attachAdapter(this);
  }

  @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    mController.detachAdapter(this);
  }

  @NonNull @Override
  public BaseMessageItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // viewType is the message's msgType from getItemViewType; unknown types get the factory's
    // empty holder.
    BaseMessageItemHolder viewHolder = MessageItemHolderFactory.createMessageHolder(parent, viewType);
    viewHolder.setDataController(mController);
    return viewHolder;
  }

  @Override public void onBindViewHolder(@NonNull BaseMessageItemHolder holder, int position) {
    ChatMessage chatMessage = mController.getItemByPosition(position);
    LogUtils.LOGE("WechatConvListAdapter onBindViewHolder get message  \n" + chatMessage.toString());
    holder.refreshItem(chatMessage);
  }

  @Override public long getItemId(int position) {
    return mController.getItemByPosition(position).id;
  }

  @Override public int getItemCount() {
    return mController.getItemCount();
  }

  @Override public int getItemViewType(int position) {
    return mController.getItemByPosition(position).msgType;
  }
}
