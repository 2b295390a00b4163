/*
 * Base of chat rows with an avatar, a name and a content area. The constructor finds the shared
 * views and lets the subclass inflate its body into contentView. refreshView then parses the
 * message, mirrors the row for own messages, fills in avatar and name, and refreshes the content,
 * in that order. Avatars come from UserInfoCache callbacks and load through Glide with center crop
 * and rounded corners. The friend and chat room callbacks drop results whose id no longer matches
 * the bound message.
 */
package cn.ac.alvario.ui.chat.holder;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.ui.DetailActivity;
import cn.ac.alvario.ui.UserInfoCache;
import cn.ac.alvario.ui.chat.BaseMessageItemHolder;
import cn.ac.alvario.utils.AppHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public abstract class BaseAvatarMessageHolder extends BaseMessageItemHolder {

    public static final int LAYOUT_RES = R.layout.layout_chat_item_avatar_base;
    private final View wrapper;
    protected ViewGroup contentView;
    protected ViewGroup statusContainer;
    private ViewGroup mContainer;
    private ImageView mAvatar;
    private TextView mName;
    private RequestOptions requestOptions;


    public BaseAvatarMessageHolder(@NonNull View itemView) {
        super(itemView);

        mContainer = itemView.findViewById(R.id.chat_list_item_container);
        mAvatar = mContainer.findViewById(R.id.iv_chat_list_item_avatar);
        wrapper = mContainer.findViewById(R.id.rl_chat_item_wrapper);
        mName = mContainer.findViewById(R.id.tv_chat_list_item_name);
        contentView = mContainer.findViewById(R.id.fl_chat_list_item_content);
        statusContainer = mContainer.findViewById(R.id.fl_chat_list_item_end_container);

        // Runs inside the super constructor chain, before a subclass constructor body or its field
        // initializers, so implementations can rely only on the base views found above.
        inflateContentView(contentView);

        requestOptions = new RequestOptions().transforms(
                new CenterCrop(),
                new RoundedCorners(AppHolder.dp2px(AppHolder.getContext(), 4.0F))
        );
    }


    @Override
    public void refreshView() {
        // Parsing comes first: refreshUserInfo reads the chat room member id that parsing sets,
        // and refreshContent reads the parsed fields.
        parseMessageContent(getMessage().content);
        mContainer.setLayoutDirection(isSelf() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        refreshUserInfo();
        refreshContent();
    }

    private void refreshUserInfo() {
        if (mAvatar == null) {
            return;
        }
        // Only others' avatars get a click action, and for chat room messages it does nothing; the
        // container's context must be an Activity for the cast.
        if (!isSelf()) {
            mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMessage message = getMessage();
                    // 群聊成员不跳转详情
                    if (getChatType() != ChatSession.CHAT_TYPE_CHAT_ROOM) {
                        DetailActivity.showUserDetailByFriendId((Activity) mContainer.getContext(),
                                message.wechatAccountId, message.wechatFriendId);
                    }
                }
            });
        }

        // 自己的消息：隐藏名字，显示账号头像
        if (isSelf()) {
            // A listener from an earlier binding to a friend's message is removed.
            mAvatar.setOnClickListener(null);
            if (mName != null) {
                mName.setVisibility(View.GONE);
            }
            // With a null account model the avatar keeps the image it already had.
            UserInfoCache.getInstance().getWechatAccountInfoByWechatAccountId(getMessage().wechatAccountId, (wechatAccountInfoModel -> {
                if (wechatAccountInfoModel != null) {
                    Glide.with(mAvatar).load(wechatAccountInfoModel.avatar)
                            .error(R.drawable.ic_logo)
                            .placeholder(R.drawable.ic_logo)
                            .apply(requestOptions)
                            .into(mAvatar);
                }
            }));
            return;
        }

        // Chat types other than these two leave the avatar and name as they were.
        switch (getChatType()) {
            case ChatSession.CHAT_TYPE_FRIEND:
                setFriendInfo();
                break;
            case ChatSession.CHAT_TYPE_CHAT_ROOM:
                setChatroomInfo();
                break;
        }
    }

    protected String getLocalFileNameFromUrl(String url) {
        if (!url.startsWith("http")) {
            return null;
        }
        int lastPathIndex = url.lastIndexOf("/");

        if (lastPathIndex < 0 || lastPathIndex >= url.length()) {
            return null;
        }
        String lastPathFileName = url.substring(lastPathIndex + 1);
        if (TextUtils.isEmpty(lastPathFileName)) {
            String realUrl = url.substring(0, lastPathIndex);
            if (!TextUtils.isEmpty(realUrl)) {
                lastPathFileName = realUrl.substring(realUrl.lastIndexOf("/") + 1);
            }
        }
        if (TextUtils.isEmpty(lastPathFileName)) {
            lastPathFileName = url.replace("/", "").replace(":", "");
        }
        return lastPathFileName;
    }


    /**
     * Friend names are hidden; the avatar loads only if the returned friend id matches the bound
     * message's wechatFriendId.
     */
    private void setFriendInfo() {

        if (mName != null) {
            mName.setVisibility(View.GONE);
        }
        UserInfoCache.getInstance().getWechatFriendById(getMessage().wechatAccountId, getMessage().wechatFriendId, (friendModel -> {
            if (friendModel != null) {
                if (friendModel.id != getMessage().wechatFriendId) return;
                Glide.with(mAvatar).load(friendModel.avatar).apply(requestOptions).into(mAvatar);
            }
        }));
    }

    /**
     * Called once, from the base constructor, with contentView.
     */
    protected abstract void inflateContentView(ViewGroup container);

    /**
     * Called last in refreshView, after parsing and the user info.
     */
    protected abstract void refreshContent();

    /**
     * Receives the raw content of the bound message on every refreshView.
     */
    protected abstract void parseMessageContent(String content);

    private void setChatroomInfo() {
        UserInfoCache.getInstance()
                .getChatRoomMemberByWechatId(getChatroomMemberWechatId(), chatroomMemberModel -> {
                    if (chatroomMemberModel != null) {
                        // A result for a member other than the one now bound is dropped.
                        if (!TextUtils.equals(chatroomMemberModel.wechatId, getChatroomMemberWechatId())) return;
                        Glide.with(mAvatar).load(chatroomMemberModel.avatar).apply(requestOptions).into(mAvatar);
                        // The name is hidden when isSend is false; otherwise it is shown only
                        // while the controller's isShowNickName holds, with the member's nickname.
                        if (!getMessage().isSend) {
                            if (mName != null) {
                                mName.setVisibility(View.GONE);
                            }
                            return;
                        }
                        if (mName != null) {
                            mName.setVisibility(getController().isShowNickName() ? View.VISIBLE : View.GONE);
                            mName.setText(chatroomMemberModel.nickname);
                        }
                    }
                });
    }

    /**
     * Read by the chat room avatar lookup after parseMessageContent has run.
     */
    protected abstract String getChatroomMemberWechatId();

}
