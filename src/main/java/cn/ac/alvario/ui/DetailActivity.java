/*
 * Shows one contact's profile, looked up either by account and friend id or by wechat id. The
 * choice depends on the "type" extra written by the two static launchers. initData reads the
 * extras and either fetches the contact asynchronously through UserInfoCache, with updateModel as
 * the callback, or looks up a chat room member synchronously in CloudUserManager; any other type
 * finishes the screen. updateView rebuilds the container from friendInfo, and only contacts with
 * isPassed set get the moments and send-message buttons.
 */
package cn.ac.alvario.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.ui.customview.ItemLayout;
import cn.ac.alvario.utils.AppHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import razerdp.friendcircle.activity.circledemo.FriendCircleActivity;

public class DetailActivity extends BaseActivity {

    private static final String SHOW_BY_TYPE = "type";

    /**
     * Values of the "type" extra. 0, the default when the extra is missing, falls to the default
     * branch and finishes.
     */
    private static final int SHOW_TYPE_FRIEND_ID = 1;
    private static final int SHOW_TYPE_WECHAT_ID = 2;

    private long wechatAccountId;

    private String wechatId;

    private long friendId;

    private WechatFriendInfoModel friendInfo;

    private LinearLayout mContainer;

    private RequestOptions requestOptions;

    private long curWechatAccountId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        updateToolbar();
        initToolbar();
        // Avatars are center-cropped and then given 4dp rounded corners.
        requestOptions = new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners(AppHolder.dp2px(AppHolder.getContext(), 4)));
        initView();
        initData();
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
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void initView() {
        mContainer = findViewById(R.id.ll_info_item_container);

    }


    private void initData() {
        // wechatAccountId and curWechatAccountId read the same extra. The wechat-id launcher puts
        // neither this extra nor the friend id, so both default to 0 on that path.
        wechatAccountId = getIntent().getLongExtra("intent_key_wechat_account_id", 0);
        wechatId = getIntent().getStringExtra("intent_key_wechat_id");
        friendId = getIntent().getLongExtra("intent_key_main_id", 0);
        curWechatAccountId = getIntent().getLongExtra("intent_key_wechat_account_id", 0);
        int type = getIntent().getIntExtra(SHOW_BY_TYPE, 0);
        switch (type) {
            case SHOW_TYPE_FRIEND_ID:
                UserInfoCache.getInstance().getWechatFriendById(wechatAccountId, friendId, this::updateModel);
                break;
            case SHOW_TYPE_WECHAT_ID:
                friendInfo = CloudUserManager.getInstance().getChatRoomMemberByWechatId(wechatId);
                updateView();
                break;
            default:
                finish();
        }
    }

    private void updateChatRoomModel(WechatFriendInfoModel model) {
    }

    /**
     * A null result closes the screen instead of showing an empty profile.
     */
    private void updateModel(WechatFriendInfoModel info) {
        if (info == null) {
            finish();
            return;
        }
        friendInfo = info;
        updateView();
    }

    private void updateView() {
        if (friendInfo == null) {
            return;
        }
        // Clearing first matters: with attachToRoot true, inflate returns mContainer itself. The
        // findViewById calls below therefore search the whole container and would find older views
        // if any remained.
        mContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContainer.getContext());
        View itemView = inflater.inflate(R.layout.layout_item_info_user, mContainer, true);
        ImageView avatarIv = itemView.findViewById(R.id.iv_avatar);
        TextView nicknameTv = itemView.findViewById(R.id.tv_nickname);
        TextView remarkTv = itemView.findViewById(R.id.tv_con_remark);
        TextView regionTv = itemView.findViewById(R.id.tv_region);
        Glide.with(avatarIv).load(friendInfo.avatar).apply(requestOptions).into(avatarIv);
        nicknameTv.setText(friendInfo.nickname);
        // The remark and region strings are format resources that take the value as their
        // argument.
        remarkTv.setText(getString(R.string.user_info_conmark, friendInfo.conRemark));
        regionTv.setText(getString(R.string.user_info_region, friendInfo.region));
        // Contacts without isPassed stop after the info block, so they get no moments or chat
        // button.
        if (!friendInfo.isPassed) {
            return;
        }
        // Plain 8dp, full-width views act as gaps between the blocks.
        View line = new View(mContainer.getContext());
        ViewGroup.LayoutParams lineLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.d_8dp));
        mContainer.addView(line, lineLp);
        ItemLayout momentButton = (ItemLayout) inflater.inflate(R.layout.layout_info_button_moments, mContainer, false);
        momentButton.setOnClickListener(this::viewMoments);
        mContainer.addView(momentButton);
        View line2 = new View(mContainer.getContext());
        ViewGroup.LayoutParams lineLp2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.d_8dp));
        mContainer.addView(line2, lineLp2);
        TextView startChatBt = (TextView) inflater.inflate(R.layout.layout_info_button, mContainer, false);
        startChatBt.setText(R.string.text_send_message);
        startChatBt.setTextColor(getResources().getColor(R.color.color_send_msg));
        Drawable sendIcon = getResources().getDrawable(R.drawable.icon_send_msg);
        // the drawable has no bounds yet, so use its intrinsic size
        startChatBt.setCompoundDrawablesWithIntrinsicBounds(sendIcon, null, null, null);
        startChatBt.setOnClickListener(this::onStartChatClick);
        mContainer.addView(startChatBt);
    }

    private void viewMoments(View view) {
        Intent intent = new Intent(this, FriendCircleActivity.class);
        // The account id comes from the loaded friendInfo, but the friend id comes from the
        // intent, and it stays 0 when the screen was opened by wechat id.
        intent.putExtra("intent_key_wechat_account_id", friendInfo.wechatAccountId);
        intent.putExtra("intent_key_main_id", friendId);

        startActivity(intent);

    }

    private void onStartChatClick(View view) {
        // Disabled at once so a second tap cannot start another chat before finish takes effect.
        view.setEnabled(false);
        ChatStarter.startChat(this, friendInfo.wechatAccountId, friendInfo.id, ChatSession.CHAT_TYPE_FRIEND);
        finish();
    }

    /**
     * Opens the profile by account and friend id; the contact is then loaded through
     * UserInfoCache.
     */
    public static void showUserDetailByFriendId(Activity activity, long wechatAccountId, long friendId) {
        Intent infoIntent = new Intent(activity, DetailActivity.class);
        infoIntent.putExtra("intent_key_wechat_account_id", wechatAccountId);
        infoIntent.putExtra("intent_key_main_id", friendId);
        infoIntent.putExtra(SHOW_BY_TYPE, SHOW_TYPE_FRIEND_ID);
        activity.startActivity(infoIntent);
    }

    /**
     * Opens the profile by wechat id only, resolved against chat room members.
     */
    public static void showUserDetailByWechatId(Activity activity, String wechatId) {
        Intent infoIntent = new Intent(activity, DetailActivity.class);
        infoIntent.putExtra("intent_key_wechat_id", wechatId);
        infoIntent.putExtra(SHOW_BY_TYPE, SHOW_TYPE_WECHAT_ID);
        activity.startActivity(infoIntent);
    }

}
