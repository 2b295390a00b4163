/*
 * Lets the user pick a chat from ChatManager's work message list as the target for an image path.
 * Tapping a row opens ForwardPreviewDialog. Its send button starts a chat through ChatStarter with
 * the stored selected account id, the friend or room id and the image path, then returns RESULT_OK
 * and closes; cancel only closes the dialog. The screen closes at once if it has no intent, no
 * current user name or no stored selected account.
 */
package cn.ac.alvario.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.ui.chat.room.SelectChatSessionAdapter;
import cn.ac.alvario.utils.AppHolder;

import java.util.ArrayList;

public class SelectChatSessionActivity extends BaseActivity
    implements AdapterView.OnItemClickListener, View.OnClickListener {
  private final Object _lock = new Object();
  @BindView(R.id.lv_chat_session) ListView lvChatList;
  private String mCurrentUserName;
  /**
   * Read from the per-user preferences key "selected_user"; it is -1 when absent, which closes the
   * screen.
   */
  private volatile long mSelectedId;
  SharedPreferences sp;
  ArrayList<ChatMessage> mChatList;
  String localImgFilePath=null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_select_chat_session);
    updateToolbar();
    ButterKnife.bind(this);
    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }
    String currentUserName = TokenHolder.getInstance().getCurrentUserName();
    if (TextUtils.isEmpty(currentUserName.trim())) {
      finish();
      return;
    }
    if (sp == null) {
      mCurrentUserName = currentUserName;
      // Preferences are kept per user, e.g. user "u1" reads "cloud_user_u1".
      sp = AppHolder.getSP("cloud_user_" + mCurrentUserName);
      mSelectedId = sp.getLong("selected_user", -1L);
    }
    if (mSelectedId < 0) {
      finish();
      return;
    }
    localImgFilePath=intent.getStringExtra("imgLocalPath");
    mChatList=ChatManager.getInstance().getWorkMsgList();
    lvChatList.setAdapter(new SelectChatSessionAdapter(mChatList));
    lvChatList.setOnItemClickListener(this);
  }
  public static void startAutoCloseToActivity(Activity activity, String imgPath) {
    Intent intent = new Intent(activity, SelectChatSessionActivity.class);
    intent.putExtra("imgLocalPath",imgPath);
    // Request code 1; the caller learns of a sent forward through RESULT_OK.
    activity.startActivityForResult(intent, 1);
  }

  ChatMessage forwardToChatMessage;
  ForwardPreviewDialog dialog;
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Kept for onClick, which needs the tapped row's type and ids once send is pressed.
    forwardToChatMessage=mChatList.get(position);
    dialog=new ForwardPreviewDialog(this);
    dialog.setTitle("afdadf");
    // This activity handles both dialog buttons in onClick.
    dialog.setOnclickListener(this);
    dialog.setMessageModel(forwardToChatMessage);
    dialog.setImgUrl(localImgFilePath);
    dialog.show();
  }

  @Override
  public void onClick(View v) {
    switch(v.getId()){
      case R.id.forward_send:
        if(forwardToChatMessage==null){
          return;
        }
        dialog.dismiss();
        // Stays -1 for a type that is neither friend nor chat room, and is still passed on.
        long target=-1;
        int type=forwardToChatMessage.getType();
        // 0: friend, 1: chat room
        switch (type){
          case ChatSession.CHAT_TYPE_FRIEND:
            target=forwardToChatMessage.wechatFriendId;
            break;
          case ChatSession.CHAT_TYPE_CHAT_ROOM:
            target=forwardToChatMessage.wechatChatroomId;
            break;
          default:
            break;
        }
        ChatStarter.startChat(this,mSelectedId,target,type,localImgFilePath);
        // RESULT_OK lets the image browser that started this screen close as well.
        setResult(RESULT_OK);
        finish();
        break;
      case R.id.forward_cancel:
        dialog.dismiss();
        break;
    }
  }
}
