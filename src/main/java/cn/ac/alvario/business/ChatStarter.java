/*
 * Opens ChatActivity for one chat through an explicit intent limited to this app's package. The
 * intent carries the account id, the chat id and the session type under the key constants, and the
 * second overload also adds an image URL under "imgUrl".
 */
package cn.ac.alvario.business;

import android.content.Context;
import android.content.Intent;

import cn.ac.alvario.ui.chat.ChatActivity;
import cn.ac.alvario.utils.AppHolder;

public class ChatStarter {

    public static final String INTENT_KEY_WECHAT_ACCOUNT_ID = "intent_key_wechat_account_id";
    public static final String INTENT_KEY_FRIEND_ID = "intent_key_main_id";
    public static final String INTENT_KEY_TYPE = "intent_key_type";
    public static final String INTENT_KEY_WECHAT_ID = "intent_key_wechat_id";

    private ChatStarter() {

    }

    /**
     * id is the account id and friendId the friend or chatroom id, as type decides.
     */
    public static void startChat(Context context, long id, long friendId, @ChatSession.ChatType  int type) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setPackage(AppHolder.getContext().getPackageName());
        intent.putExtra(INTENT_KEY_WECHAT_ACCOUNT_ID, id);
        intent.putExtra(INTENT_KEY_FRIEND_ID, friendId);
        intent.putExtra(INTENT_KEY_TYPE, type);
        // setFlags replaces rather than adds, so this is the only flag the intent carries.
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        context.startActivity(intent);
    }

    public static void startChat(Context context, long id, long friendId, @ChatSession.ChatType int type,String imgUrl) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.setPackage(AppHolder.getContext().getPackageName());
        intent.putExtra(INTENT_KEY_WECHAT_ACCOUNT_ID, id);
        intent.putExtra(INTENT_KEY_FRIEND_ID, friendId);
        intent.putExtra(INTENT_KEY_TYPE, type);
        intent.putExtra("imgUrl",imgUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        context.startActivity(intent);
    }
}
