/*
 * Shows a confirmation dialog before an image is forwarded to a friend or chat room, with a
 * preview of the image and the target's name and head icon. The caller fills it through the
 * setters and then calls show(). onCreate inflates the layout and initView reads those values, so
 * values set after that are not applied to the views. For friend and chat room messages, initView
 * asks UserInfoCache for the target and overwrites the name and icon when a model comes back.
 * Cancel and send both go to the one listener from setOnclickListener, which tells them apart by
 * view id.
 */
package cn.ac.alvario.ui.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public class ForwardPreviewDialog extends Dialog {
  ImageView preImg;
  EditText preTxtEt;
  ImageView headIcon;
  TextView forwardToTv;
  private String imgUrl;
  private String iconUrl;
  private String forwardTo;
  /**
   * Centre-crops and then rounds the corners by 4 dp, for the preview and every head icon load;
   * the dp value is converted with the application context when the dialog is constructed.
   */
  private RequestOptions requestOptions =
      new RequestOptions().transforms(new CenterCrop(),
          new RoundedCorners(AppHolder.dp2px(AppHolder.getContext(), 4.0F)));

  /**
   * Must be set before show(), since initView switches on its type; its ids pick the friend or
   * chat room to look up.
   */
  private ChatMessage mMessageModel;

  public ForwardPreviewDialog(@NonNull Context context) {
    super(context);
  }

  public ForwardPreviewDialog(@NonNull Context context, int themeResId) {
    super(context, themeResId);
  }

  protected ForwardPreviewDialog(@NonNull Context context, boolean cancelable,
      @Nullable DialogInterface.OnCancelListener cancelListener) {
    super(context, cancelable, cancelListener);
  }

  public void setImgUrl(String imgLocalPath) {
    this.imgUrl = imgLocalPath;
  }

  public void setHeadIconUrl(String headIconUrl) {
    this.iconUrl = headIconUrl;
  }

  public void setForwardTo(String forwardToTargetName) {
    forwardTo = forwardToTargetName;
  }

  public void setMessageModel(ChatMessage chatMessage) {
    mMessageModel = chatMessage;
  }

  /**
   * Attached to both the cancel and the send button.
   */
  private View.OnClickListener mClickListener;
  public void setOnclickListener(View.OnClickListener onclickListener){
      mClickListener = onclickListener;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_forward_preview);
    // Keeps an outside tap from dismissing the preview, so the choice comes from the cancel or
    // send button.
    setCanceledOnTouchOutside(false);
    initView();
  }

  private void initView() {
    preImg = findViewById(R.id.forward_img);
    preTxtEt = findViewById(R.id.forward_txt);
    headIcon = findViewById(R.id.forward_head_icon);
    forwardToTv = findViewById(R.id.forward_to);
    // Shows the name and head icon passed in first. The friend or room lookup below may replace
    // them with the looked-up ones.
    forwardToTv.setText(forwardTo);
    Glide.with(headIcon)
        .load(iconUrl)
        .error(R.mipmap.ac_launcher)
        .placeholder(R.mipmap.ac_launcher)
        .apply(requestOptions)
        .into(headIcon);
    View cancel = findViewById(R.id.forward_cancel);
    cancel.setOnClickListener(mClickListener);
    View confirm = findViewById(R.id.forward_send);
    confirm.setOnClickListener(mClickListener);
    // 0: friend, 1: chat room
    switch (mMessageModel.getType()) {
      case ChatSession.CHAT_TYPE_FRIEND:
        setFriendInfo(mMessageModel);
        break;
      case ChatSession.CHAT_TYPE_CHAT_ROOM:
        setChatroomInfo(mMessageModel);
        break;
      // Any other type keeps the name and icon set above.
      default:
        break;
    }

    // The launcher image shows while the preview loads and stays if imgUrl cannot be loaded.
    Glide.with(preImg)
        .load(imgUrl)
        .error(R.mipmap.ac_launcher)
        .placeholder(R.mipmap.ac_launcher)
        .apply(requestOptions)
        .into(preImg);
  }

  /**
   * Looks up the friend by account id and friend id. A non-empty remark wins over the nickname,
   * e.g. remark "" and nickname "N" shows "N". A null model leaves the passed-in name and icon.
   */
  private void setFriendInfo(ChatMessage message) {
    UserInfoCache.getInstance()
        .getWechatFriendById(message.wechatAccountId, message.wechatFriendId,
            (WechatFriendInfoModel wechatFriendInfoModel) -> {
              if (wechatFriendInfoModel != null) {
                Glide.with(headIcon)
                    .load(wechatFriendInfoModel.avatar)
                    .error(R.mipmap.ac_launcher)
                    .placeholder(R.mipmap.ac_launcher)
                    .apply(requestOptions)
                    .into(headIcon);
                forwardToTv.setText(TextUtils.isEmpty(wechatFriendInfoModel.conRemark)
                    ? wechatFriendInfoModel.nickname
                    : wechatFriendInfoModel.conRemark);
              }
            });
  }

  /**
   * Looks up the chat room by its id and, on a non-null result, shows the room's avatar and
   * nickname; no remark applies here.
   */
  void setChatroomInfo(ChatMessage message) {
    UserInfoCache.getInstance()
        .getChatroomById(message.wechatChatroomId, (WeChatRoomModel weChatRoomModel) -> {
          if (weChatRoomModel != null) {
            Glide.with(headIcon)
                .load(weChatRoomModel.chatroomAvatar)
                .error(R.mipmap.ac_launcher)
                .placeholder(R.mipmap.ac_launcher)
                .apply(requestOptions)
                .into(headIcon);
            forwardToTv.setText(weChatRoomModel.nickname);
          }
        });
  }
}
