/*
 * Lets the user send a friend request from the account whose id arrives in the "curSelWechatUid"
 * extra. A tap on the add button reads the text field and builds a CmdSendFriendRequest, then
 * sends it through WS.send. The target goes into phone when the text matches REGEX_MOBILE and into
 * targetWechatId otherwise. A handler for "CmdSendFriendRequestResult" messages is registered with
 * the WebSocketManager singleton in onCreate. It must be unregistered in onDestroy, alongside the
 * ButterKnife unbind, so the singleton holds no reference to a destroyed activity.
 */
package cn.ac.alvario.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.model.cmd.CmdSendFriendRequest;
import cn.ac.alvario.model.cmd.CmdSendFriendRequestResult;
import cn.ac.alvario.net.WS;
import cn.ac.alvario.net.WebSocketManager;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okio.ByteString;

public class AddFriendActivity extends BaseActivity {

    /**
     * Anchored at both ends, so it only matches an eleven-character string: a leading 1, a
     * two-character group from the listed alternatives, then eight digits. For example 13812345678
     * matches through the [3][0-9] branch, with 38 followed by 12345678.
     */
    public static final String REGEX_MOBILE = "^[1](([3][0-9])|([4][5,7,9])|([5][^4,6,9])|([6][6])|([7][3,5,6,7,8])|([8][0-9])|([9][8,9]))[0-9]{8}$";

    private Unbinder bind;

    //当前操作微信id;
    long wechatAccountId;

    private WebSocketManager.WebSocketMessageHandler addFriendHandler;

    @BindView(R.id.et_add_friend_input)
    EditText inputId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        updateToolbar();
        initToolbar();
        // Binding must follow setContentView, because the generated binder looks views up in the
        // window's decor view; the returned Unbinder is kept for onDestroy.
        bind = ButterKnife.bind(this);
        // Defaults to -1 when the launching intent carries no "curSelWechatUid" extra; the value
        // is copied into every request built by createFriendRequestCmd.
        wechatAccountId = getIntent().getLongExtra("curSelWechatUid", -1);
        // Incoming socket messages reach this handler by the command type string returned from
        // getCmdType; the parsed result is only logged by its id.
        addFriendHandler = new WebSocketManager.WebSocketMessageHandler() {
            @Override
            public void onMessage(long id, String message) {
                CmdSendFriendRequestResult cmdSendFriendRequestResult = DefaultGson.getGson().fromJson(message, CmdSendFriendRequestResult.class);
                LogUtils.LOGD("onGotAddFriendResult Message:" + id);
            }

            @Override
            public String getCmdType() {
                return "CmdSendFriendRequestResult";
            }
        };
        WebSocketManager.getInstance().registerHandler(addFriendHandler);
    }

    private void initToolbar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        ab.setTitle("");
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(this::onNavigateClick);
    }

    private void onNavigateClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same handler instance registered in onCreate; bind.unbind then clears
        // the bound input field and the button's click listener.
        WebSocketManager.getInstance().unregisterHandler(addFriendHandler);
        bind.unbind();
    }

    @OnClick(R.id.btn_add_friend_action)
    void onAddFriend(View view) {
        String input = inputId.getText().toString();
        // Rejects empty and whitespace-only input. The untrimmed text is what goes on to
        // createFriendRequestCmd, so surrounding spaces keep the anchored phone pattern from
        // matching.
        if (TextUtils.isEmpty(input) || TextUtils.isEmpty(input.trim())) {

            return;
        }
        CmdSendFriendRequest cmdSendFriendRequest = createFriendRequestCmd(input, "message");
        if (cmdSendFriendRequest == null) {
            return;
        }
        // The callback only logs; the toast below appears as soon as send returns, not when a
        // reply arrives.
        WS.send(cmdSendFriendRequest, new WS.DisposableMessageCallBack() {
            @Override
            public void onMessage(long id, String message) {
                LogUtils.LOGD("onMessage()");
            }

            @Override
            public void onMessage(long id, ByteString bytes) {
                LogUtils.LOGD("onMessage()");
            }

            @Override
            public void onError(long id) {
                LogUtils.LOGD("onError()");
            }
        });

        ToastUtil.showToast("请求已发送");
    }

    private CmdSendFriendRequest createFriendRequestCmd(String identifier, String message) {
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }
        // A text that fails the pattern, such as "wxid_abc", is assigned to targetWechatId instead
        // of phone; only one of those two fields is assigned on each request.
        Pattern pattern = Pattern.compile(REGEX_MOBILE);
        Matcher matcher = pattern.matcher(identifier);
        boolean isMobile = matcher.matches();
        CmdSendFriendRequest request = new CmdSendFriendRequest();
        request.wechatAccountId = wechatAccountId;
        if (isMobile) {//手机号
            request.phone = identifier;
        } else {
            request.targetWechatId = identifier;
        }
        request.message = message;
        return request;
    }
}
