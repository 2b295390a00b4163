/*
 * Runs the "me" tab: the current WeChat user's avatar and name, an online/offline status icon,
 * links to feedback and the update log, a search entry behind the avatar, and logout. The status
 * icon reads from CloudUserManager when the view is built, when the user changes and when the tab
 * is shown or hidden. Tapping the icon opens a popup whose online and offline items set the icon
 * at once and send a CmdSwitchKefuStatus over WS. Opening the popup dims the window through an
 * animated alpha, and closing it brightens the window again, with bright recording which way the
 * next run goes. Logout asks for confirmation, calls signout, then clears local state whatever the
 * result.
 */
package cn.ac.alvario.ui.mine;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.ac.alvario.R;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.WechatUserInfoModel;
import cn.ac.alvario.model.cmd.CmdSwitchKefuStatus;
import cn.ac.alvario.net.WS;
import cn.ac.alvario.net.api.LogoutLoader;
import cn.ac.alvario.ui.TestActivity;
import cn.ac.alvario.ui.customview.ItemLayout;
import cn.ac.alvario.ui.main.MainPageFragment;
import cn.ac.alvario.ui.search.SearchActivity;
import cn.ac.alvario.ui.widget.CommomDialog;
import cn.ac.alvario.utils.AnimUtil;
import cn.ac.alvario.utils.LogUtils;

import com.bumptech.glide.Glide;

import io.reactivex.android.schedulers.AndroidSchedulers;

import okio.ByteString;

public class MeFragment extends MainPageFragment implements View.OnClickListener {
    /**
     * The dim animation runs for 500 ms between alpha 0.7 and 1.
     */
    private static final long DURATION = 500;
    private static final float START_ALPHA = 0.7f;
    private static final float END_ALPHA = 1f;
    private static final String TAG = "MeFragment";

    private ImageView ivHead;
    private ItemLayout ilFeedBack;
    private ItemLayout ilUpdateBlog;
    private TextView tvLoginOut;
    private TextView tvUsername;

    private PopupWindow mPopupWindow;
    private TextView tvOnline;
    private TextView tvOutline;
    private ImageView ivLoginStatus;
    /**
     * Counts taps on the user name. The sixth tap in a row opens TestActivity and resets the count
     * to 0, and hiding or showing the tab also resets it.
     */
    private int clickTimes = 0;

    private float bgAlpha = 1f;
    /**
     * False means the next toggleBright dims the window, and true means it brightens it. The end
     * listener flips it after each run.
     */
    private boolean bright = false;
    private AnimUtil animUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.layout_frag_mine, container, false);
        ivHead = inflate.findViewById(R.id.iv_header);
        ilFeedBack = inflate.findViewById(R.id.il_feedback);
        ilUpdateBlog = inflate.findViewById(R.id.il_update_blog);
        tvLoginOut = inflate.findViewById(R.id.tv_login_out);
        tvUsername = inflate.findViewById(R.id.iv_username);
        tvUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickTimes++;
                // Example: taps 1 to 5 only increase the count, and the sixth passes this check.
                if (clickTimes < 6) return;
                clickTimes = 0;
                TestActivity.startTestActivity(getActivity());
            }
        });
        ivLoginStatus = inflate.findViewById(R.id.iv_login_status);
        initView();
        return inflate;
    }

    private void initView() {
        // One PopupWindow is reused; showPop gives it fresh content each time it opens.
        mPopupWindow = new PopupWindow(getActivity());
        animUtil = new AnimUtil();
        // Draws the avatar, name and status right away instead of waiting for a user-change
        // callback.
        onWechatUserChange(getCurrentWechatUserId());

        ilFeedBack.setOnClickListener(v -> startActivity(new Intent(getActivity(), FeedBackActivity.class)));
        ilUpdateBlog.setOnClickListener(v -> startActivity(new Intent(getActivity(), UpdateLogActivity.class)));
        tvLoginOut.setOnClickListener(this);
        ivLoginStatus.setOnClickListener(this);
        ivHead.setOnClickListener(v -> startActivity(new Intent(getActivity(), SearchActivity.class)));

        refreshStatus();
    }

    /**
     * Tab switches arrive here as hide and show, so the status is read again each time and any
     * half-finished tap sequence is dropped.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        clickTimes = 0;
        refreshStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWechatUserChange(long wechatUserId) {
        // Looks up the record for getCurrentWechatUserId(), not for the argument. With no record,
        // the avatar and name stay as they are and only the status refreshes.
        WechatUserInfoModel wechatUserInfoModel = CloudUserManager.getInstance()
                .getWechatUserById(getCurrentWechatUserId());
        if (wechatUserInfoModel != null) {
            if (!TextUtils.isEmpty(wechatUserInfoModel.avatar)) {
                Glide.with(this).load(wechatUserInfoModel.avatar).into(ivHead);
            } else {
                ivHead.setImageResource(R.drawable.list_current_user_default);
            }
            // Displays as "nickname(account name)", for example "Amy(agent01)".
            tvUsername.setText(wechatUserInfoModel.nickname + "(" + TokenHolder.getInstance().getCurrentUserName() + ")");
        }
        refreshStatus();
    }

    private void refreshStatus() {
        // The icon comes from CloudUserManager's stored status, so it can replace an icon set
        // locally by the popup.
        boolean wechatUserStatusById = CloudUserManager.getInstance().getWechatUserStatusById(getCurrentWechatUserId());
        ivLoginStatus.setBackgroundResource(wechatUserStatusById ? R.drawable.icon_selected_online : R.drawable.icon_default_outline);
    }

    @Override
    protected boolean isToolbarVisible() {
        return false;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.me);
    }

    private void showPop() {
        // The popup's content is inflated again on every open, so tvOnline and tvOutline point at
        // the newest views.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_add, null);
        mPopupWindow.setContentView(contentView);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup gets a fully transparent background drawable, and together with
        // setOutsideTouchable this lets a tap outside dismiss it.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setAnimationStyle(R.style.pop_add);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAsDropDown(ivLoginStatus, 0, 0);
        // Any dismissal, whether an outside tap, back or an option chosen in onClick, runs
        // toggleBright once more to undo the dimming.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                toggleBright();
            }
        });
        tvOnline = mPopupWindow.getContentView().findViewById(R.id.tv_online);
        tvOutline = mPopupWindow.getContentView().findViewById(R.id.tv_outline);
        tvOnline.setOnClickListener(this);
        tvOutline.setOnClickListener(this);
    }

    private void toggleBright() {
        // 三个参数分别为：起始值 结束值 时长，那么整个动画回调过来的值就是从0.7f--1f的
        animUtil.setValueAnimator(START_ALPHA, END_ALPHA, DURATION);
        animUtil.addUpdateListener(new AnimUtil.UpdateListener() {
            @Override
            public void progress(float progress) {
                // 此处系统会根据上述三个值，计算每次回调的值是多少，我们根据这个值来改变透明度
                bgAlpha = bright ? progress : (START_ALPHA + END_ALPHA - progress);
                backgroundAlpha(bgAlpha);
            }
        });
        animUtil.addEndListener(new AnimUtil.EndListener() {
            @Override
            public void endUpdate(Animator animator) {
                // 在一次动画结束的时候，翻转状态
                bright = !bright;
            }
        });
        animUtil.startAnimator();
    }

    /**
     * 此方法用于改变背景的透明度，从而达到“变暗”的效果
     */
    private void backgroundAlpha(float bgAlpha) {
        // Needs an attached fragment, because getActivity() is used without a null check.
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        window.setAttributes(lp);
        // Sets the dim-behind flag on every call, and nothing here clears it again.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void showExitDialog() {
        new CommomDialog(getActivity(), R.style.dialog,
                getString(R.string.logout_tip), new CommomDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                dialog.dismiss();
                // The dialog closes either way, and only a confirmation goes on to logout.
                if (confirm) {
                    logoutConfirmed();
                }
            }
        }).setTitle(getString(R.string.kicked_out_tip))
                .setPositiveButton(getString(R.string.sure))
                .setNegativeButton(getString(R.string.cancel))
                .show();
    }

    private void logoutConfirmed() {
        // Local logout and finish run on both success and failure, so the user leaves even if the
        // server call fails. A fragment detached meanwhile has no activity left to finish.
        new LogoutLoader().signout(TokenHolder.getInstance().getAccessToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // These callbacks run on the main thread because of observeOn, so finishing
                    // the activity here is a UI-thread call.
                    CloudUserManager.getInstance().onLogout();
                    TokenHolder.getInstance().logout(TokenHolder.LOGIN_REASON_USER_LOGOUT);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }, throwable -> {
                    CloudUserManager.getInstance().onLogout();
                    TokenHolder.getInstance().logout(TokenHolder.LOGIN_REASON_USER_LOGOUT);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                });
    }

    /**
     * Sends the chosen state over WS. Its callbacks only log, so a failed send leaves the icon
     * already set in onClick unchanged.
     */
    private void sendOnLineOffLine(boolean online) {
        CmdSwitchKefuStatus cmdSwitchKefuStatus = new CmdSwitchKefuStatus();
        cmdSwitchKefuStatus.online = online;
        WS.send(cmdSwitchKefuStatus, new WS.DisposableMessageCallBack() {
            @Override
            public void onMessage(long seqKey, String msg) {
                LogUtils.LOGD("onMessage()");
            }

            @Override
            public void onMessage(long seqKey, ByteString msg) {
                LogUtils.LOGD("onMessage()");
            }

            @Override
            public void onError(long seqKey) {
                LogUtils.LOGD("onError()");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Handles the logout text and status icon (registered in initView) as well as the popup's
        // online and offline items (registered in each showPop).
        switch (v.getId()) {
            case R.id.tv_login_out:
                showExitDialog();
                break;
            case R.id.iv_login_status:
                showPop();
                // Dims the window right after the popup opens; the popup's dismiss listener
                // reverses it.
                toggleBright();
                break;
            case R.id.tv_online:
                //在线的逻辑
                mPopupWindow.dismiss();
                // The icon changes before any reply arrives; refreshStatus may later set it from
                // CloudUserManager's stored state.
                ivLoginStatus.setBackgroundResource(R.drawable.icon_selected_online);
                sendOnLineOffLine(true);
                break;
            case R.id.tv_outline:
                //离线的逻辑
                mPopupWindow.dismiss();
                ivLoginStatus.setBackgroundResource(R.drawable.icon_default_outline);
                sendOnLineOffLine(false);
                break;
            default:
                break;
        }
    }

}
