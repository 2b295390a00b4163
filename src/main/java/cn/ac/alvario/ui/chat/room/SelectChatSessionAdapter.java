package cn.ac.alvario.ui.chat.room;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.ui.UserInfoCache;
import cn.ac.alvario.utils.AppHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * The conversations a photo can be forwarded to, one row per message of the list (the last
 * message of each conversation), with the friend's or room's avatar and name.
 */
public class SelectChatSessionAdapter extends BaseAdapter {
    private final ArrayList<ChatMessage> mList;
    private final RequestOptions requestOptions =
            new RequestOptions().transforms(new CenterCrop(),
                    new RoundedCorners(AppHolder.dp2px(AppHolder.getContext(), 4.0F)));

    public SelectChatSessionAdapter(ArrayList<ChatMessage> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_chat_session, parent, false);
            holder = new Holder();
            holder.avatar = convertView.findViewById(R.id.iv_session_avatar);
            holder.name = convertView.findViewById(R.id.tv_session_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return convertView;
    }

    private class Holder {
        ImageView avatar;
        TextView name;
        ChatMessage message;
        // UserInfoCache holds its callbacks weakly: the row keeps the pending one alive.
        UserInfoCache.UserInfoCallback<WechatFriendInfoModel> friendCallback;
        UserInfoCache.UserInfoCallback<WeChatRoomModel> roomCallback;

        void bind(ChatMessage msg) {
            message = msg;
            name.setText("");
            avatar.setImageResource(R.mipmap.ac_launcher);
            // 0: friend, 1: chat room
            if (msg.getType() == ChatSession.CHAT_TYPE_FRIEND) {
                friendCallback = model -> {
                    if (model == null || message != msg) {
                        return;
                    }
                    loadAvatar(model.avatar);
                    name.setText(TextUtils.isEmpty(model.conRemark) ? model.nickname : model.conRemark);
                };
                UserInfoCache.getInstance().getWechatFriendById(msg.wechatAccountId, msg.wechatFriendId, friendCallback);
            } else {
                roomCallback = model -> {
                    if (model == null || message != msg) {
                        return;
                    }
                    loadAvatar(model.chatroomAvatar);
                    name.setText(model.nickname);
                };
                UserInfoCache.getInstance().getChatroomById(msg.wechatChatroomId, roomCallback);
            }
        }

        void loadAvatar(String url) {
            Glide.with(avatar)
                    .load(url)
                    .error(R.mipmap.ac_launcher)
                    .placeholder(R.mipmap.ac_launcher)
                    .apply(requestOptions)
                    .into(avatar);
        }
    }
}
