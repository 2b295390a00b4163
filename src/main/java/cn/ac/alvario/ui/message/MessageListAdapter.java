package cn.ac.alvario.ui.message;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.business.NewMessageBean;
import cn.ac.alvario.db.WechatMessageDao;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.MessageType;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.ui.UserInfoCache;
import cn.ac.alvario.utils.AppHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Session list of one WeChat account: the last message of every friend and chat room chat, with
 * its unread count, newest first. Loaded from the db on a private worker thread and swapped in on
 * the main thread; reloaded on every new message of that account.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.SessionItem>
        implements ChatManager.NewMessageCallback {

    private List<ChatMessage> mSessions = new ArrayList<>();
    private List<Integer> mUnread = new ArrayList<>();
    private volatile long currentWechatAccountId = -1;
    private final HandlerThread thread;
    private final Scheduler worker;
    private final RequestOptions requestOptions;

    public MessageListAdapter() {
        thread = new HandlerThread("message_list_worker");
        thread.start();
        worker = AndroidSchedulers.from(thread.getLooper());
        requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(AppHolder.dp2px(AppHolder.getContext(), 4)));
        ChatManager.getInstance().registerNewMessageCallback(this);
    }

    /**
     * Reloads the list for this account; -1 (no account selected) empties it.
     */
    public void onUserChange(long wechatAccountId) {
        currentWechatAccountId = wechatAccountId;
        worker.scheduleDirect(this::loadSessions);
    }

    public void recycle() {
        ChatManager.getInstance().unregisterNewMessageCallback(this);
        worker.shutdown();
        thread.quitSafely();
    }

    @Override
    public void onNewMessage(NewMessageBean... messages) {
        for (NewMessageBean message : messages) {
            if (message.wechatAccountId == currentWechatAccountId) {
                onUserChange(currentWechatAccountId);
                return;
            }
        }
    }

    private void loadSessions() {
        long wechatAccountId = currentWechatAccountId;
        List<ChatMessage> sessions = new ArrayList<>();
        List<Integer> unread = new ArrayList<>();
        WechatMessageDao dao = ChatManager.getInstance().messageDao();
        if (dao != null && wechatAccountId != -1) {
            sessions.addAll(dao.getShowFriendMessageByUser(wechatAccountId));
            sessions.addAll(dao.getShowChatroomMessageByUser(wechatAccountId));
            Collections.sort(sessions, (o1, o2) -> Long.compare(o2.wechatTime, o1.wechatTime));
            for (ChatMessage message : sessions) {
                int type = message.getType();
                long chatId = type == ChatSession.CHAT_TYPE_FRIEND ? message.wechatFriendId : message.wechatChatroomId;
                unread.add(dao.getUnReadCount(wechatAccountId, chatId, type));
            }
        }
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            // A newer account switch has its own load queued; this result is stale.
            if (wechatAccountId != currentWechatAccountId) {
                return;
            }
            mSessions = sessions;
            mUnread = unread;
            notifyDataSetChanged();
        });
    }

    @NonNull
    @Override
    public SessionItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_message_session, parent, false);
        return new SessionItem(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SessionItem holder, int position) {
        holder.refreshItem(mSessions.get(position), mUnread.get(position));
    }

    @Override
    public int getItemCount() {
        return mSessions.size();
    }

    class SessionItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView ivAvatar;
        private final TextView tvName;
        private final TextView tvContent;
        private final TextView tvTime;
        private final TextView tvUnread;
        private ChatMessage message;
        // Held here because UserInfoCache keeps its callbacks only weakly.
        private final UserInfoCache.UserInfoCallback<WechatFriendInfoModel> friendCallback = this::showFriend;
        private final UserInfoCache.UserInfoCallback<WeChatRoomModel> roomCallback = this::showRoom;

        SessionItem(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_session_avatar);
            tvName = itemView.findViewById(R.id.tv_session_name);
            tvContent = itemView.findViewById(R.id.tv_session_content);
            tvTime = itemView.findViewById(R.id.tv_session_time);
            tvUnread = itemView.findViewById(R.id.tv_session_unread);
            itemView.setOnClickListener(this);
        }

        void refreshItem(ChatMessage message, int unread) {
            this.message = message;
            tvName.setText("");
            ivAvatar.setImageResource(R.mipmap.ac_launcher);
            tvContent.setText(getContentText(message));
            tvTime.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(message.wechatTime)));
            tvUnread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            tvUnread.setText(String.valueOf(unread));
            if (message.getType() == ChatSession.CHAT_TYPE_FRIEND) {
                UserInfoCache.getInstance().getWechatFriendById(message.wechatAccountId, message.wechatFriendId, friendCallback);
            } else {
                UserInfoCache.getInstance().getChatroomById(message.wechatChatroomId, roomCallback);
            }
        }

        private void showFriend(WechatFriendInfoModel friend) {
            // Null comes when the friend is unknown; a recycled row may show another chat by now.
            if (friend == null || message == null || message.getType() != ChatSession.CHAT_TYPE_FRIEND || message.wechatFriendId != friend.id) {
                return;
            }
            tvName.setText(TextUtils.isEmpty(friend.conRemark) ? friend.nickname : friend.conRemark);
            loadAvatar(TextUtils.isEmpty(friend.avatar) ? friend.additionalPicture : friend.avatar);
        }

        private void showRoom(WeChatRoomModel room) {
            if (room == null || message == null || message.getType() != ChatSession.CHAT_TYPE_CHAT_ROOM || message.wechatChatroomId != room.id) {
                return;
            }
            tvName.setText(room.nickname);
            loadAvatar(room.chatroomAvatar);
        }

        private void loadAvatar(String url) {
            Glide.with(ivAvatar)
                    .load(url)
                    .apply(requestOptions)
                    .error(R.mipmap.ac_launcher)
                    .placeholder(R.mipmap.ac_launcher)
                    .into(ivAvatar);
        }

        private String getContentText(ChatMessage message) {
            switch (message.msgType) {
                case MessageType.MESSAGE_TYPE_TEXT:
                case MessageType.MESSAGE_TYPE_TEXT_WITH_AT:
                case MessageType.MESSAGE_TYPE_SYSTEM:
                case MessageType.MESSAGE_TYPE_JX_SYS_TEXT:
                    return message.content;
                case MessageType.MESSAGE_TYPE_IMAGE:
                case MessageType.MESSAGE_TYPE_CUSTOM_EXPRESSION:
                    return itemView.getResources().getString(R.string.session_content_image);
                case MessageType.MESSAGE_TYPE_VOICE:
                    return itemView.getResources().getString(R.string.session_content_voice);
                case MessageType.MESSAGE_TYPE_URL:
                    return itemView.getResources().getString(R.string.session_content_link);
                case MessageType.MESSAGE_TYPE_RED_ENVELOPES:
                    return itemView.getResources().getString(R.string.session_content_red_envelope);
                default:
                    return itemView.getResources().getString(R.string.session_content_other);
            }
        }

        @Override
        public void onClick(View v) {
            if (message == null) {
                return;
            }
            int type = message.getType();
            ChatStarter.startChat(itemView.getContext(), message.wechatAccountId,
                    type == ChatSession.CHAT_TYPE_FRIEND ? message.wechatFriendId : message.wechatChatroomId, type);
        }
    }
}
