/*
 * Shows the search result list held by SearchListDataController, one row per friend or chat room,
 * each with an avatar and a name. The count, ids and row contents are read from the controller's
 * current list at bind time. So when the controller swaps in a new filter result and notifies, the
 * rows follow it. Attaching to and detaching from a RecyclerView registers and unregisters this
 * adapter with the controller, which accepts one adapter at a time. Tapping a row opens a friend's
 * detail screen or starts a chat-room conversation.
 */
package cn.ac.alvario.ui.search;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatContactModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.model.WechatGroupingModel;
import cn.ac.alvario.ui.DetailActivity;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

public class SearchContactListAdapter extends RecyclerView.Adapter<SearchContactListAdapter.ContactItem>
{
    private SearchListDataController mController;

    public SearchContactListAdapter(SearchListDataController controller)
    {
        this.mController = controller;
        // Stable ids come from the model id via getItemId, which lets RecyclerView match rows
        // across notifyDataSetChanged calls.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // The controller throws IllegalStateException if another adapter is already attached, so
        // one controller feeds only one attached adapter.
        mController.attachAdapter(this);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaching has to pass this same adapter, or the controller throws
        // IllegalArgumentException.
        mController.detachAdapter(this);
    }

    @NonNull
    @Override
    public ContactItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Every row uses the same layout whatever getItemViewType returned; ContactItem decides
        // what to show when it is bound.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_contact_user, parent, false);
        return new ContactItem(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ContactItem holder, int position)
    {
        holder.refreshItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return mController.getItemByPosition(position).id;
    }

    @Override
    public int getItemCount()
    {
        return mController.getItemCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Friends get type 1, and every other model, rooms included, gets type 2.
        WechatContactModel contactModel = mController.getItemByPosition(position);
        if (contactModel instanceof WechatFriendInfoModel)
        {
            return 1;
        }
        return 2;
    }

    class ContactItem extends AbstractExpandableItemViewHolder implements View.OnClickListener
    {
        private final ImageView ivAvatar;
        private final TextView tvName;
        private WechatContactModel contactModel;
        private WechatGroupingModel groupingModel;

        ContactItem(@NonNull View itemView)
        {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_contact_item_user_avatar);
            tvName = itemView.findViewById(R.id.tv_contact_item_user_name);
            itemView.setOnClickListener(this);
        }


        void refreshItem(int position)
        {
            // The model is kept so that a later click acts on this row's bound item without
            // reading the position again.
            contactModel = mController.getItemByPosition(position);
            if (contactModel instanceof WechatFriendInfoModel)
            {
                refreshFriend((WechatFriendInfoModel) contactModel);
            }
            else if (contactModel instanceof WeChatRoomModel)
            {
                refreshChatRoom((WeChatRoomModel) contactModel);
            }
            else
            {
                // Unknown model types get a blank avatar and name, so a recycled row shows no
                // leftover content.
                cleanView();
            }
        }

        @Override
        public void onClick(View v)
        {
            // A row whose model is neither a friend nor a room, or which was never bound, ignores
            // the click.
            if (contactModel instanceof WechatFriendInfoModel)
            {
                final WechatFriendInfoModel friendDetailInfoModel = (WechatFriendInfoModel) contactModel;
                // The cast requires the row's context to be an Activity.
                DetailActivity.showUserDetailByFriendId((Activity) itemView.getContext(), friendDetailInfoModel.wechatAccountId, friendDetailInfoModel.id);
            }
            else if (contactModel instanceof WeChatRoomModel)
            {
                ChatStarter.startChat(itemView.getContext(), contactModel.wechatAccountId, contactModel.id, ChatSession.CHAT_TYPE_CHAT_ROOM);
            }
        }

        private void cleanView()
        {
            ivAvatar.setImageResource(0);
            tvName.setText("");
        }

        private void refreshFriend(WechatFriendInfoModel friendDetailInfoModel)
        {
            // An empty avatar falls back to additionalPicture; the launcher icon shows while
            // loading and if the load fails.
            Glide.with(ivAvatar)
                    .load(TextUtils.isEmpty(friendDetailInfoModel.avatar) ? friendDetailInfoModel.additionalPicture : friendDetailInfoModel.avatar)
                    .error(R.mipmap.ac_launcher)
                    .placeholder(R.mipmap.ac_launcher)
                    .into(ivAvatar);
            String showName = friendDetailInfoModel.nickname;
            // With a remark set, the name is built from the contact_friend_name string, with the
            // remark and the nickname as its two arguments; otherwise the nickname alone is shown.
            if (!TextUtils.isEmpty(friendDetailInfoModel.conRemark))
            {
                showName = tvName.getResources()
                        .getString(R.string.contact_friend_name, friendDetailInfoModel.conRemark, friendDetailInfoModel.nickname);
            }
            tvName.setText(showName);
        }

        private void refreshChatRoom(WeChatRoomModel model)
        {
            Glide.with(ivAvatar)
                    .load(model.chatroomAvatar)
                    .error(R.mipmap.ac_launcher)
                    .placeholder(R.mipmap.ac_launcher)
                    .into(ivAvatar);
            tvName.setText(model.nickname);
        }

    }
}
