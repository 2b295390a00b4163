/*
 * Hosts a page in the main screen whose only action is the moments entry. onCreateView inflates
 * the layout, looks up that item and wires its click handler. The click asks CloudUserManager
 * whether the account from getCurrentWechatUserId is online, then either shows a toast or opens
 * FriendCircleActivity for that account.
 */
package cn.ac.alvario.ui.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.ac.alvario.R;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.ui.customview.ItemLayout;
import cn.ac.alvario.ui.main.MainPageFragment;
import cn.ac.alvario.utils.ToastUtil;

import razerdp.friendcircle.activity.circledemo.FriendCircleActivity;

public class FindFragment extends MainPageFragment
{
    private ItemLayout ilMoments;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.layout_frag_friend, container, false);
        ilMoments = v.findViewById(R.id.il_moments);
        initView();
        return v;
    }

    private void initView()
    {
        // The status and the account id are read at click time, not at setup, so the handler
        // follows account switches even though onWechatUserChange does nothing.
        ilMoments.setOnClickListener(v ->
        {
            boolean userStatus = CloudUserManager.getInstance().getWechatUserStatusById(getCurrentWechatUserId());
            if (!userStatus)
            {
                // An offline account only gets a toast; no screen opens.
                ToastUtil.showToast("当前微信是离线状态");
            }
            else
            {
                Intent intent = new Intent(getActivity(), FriendCircleActivity.class);
                intent.putExtra("intent_key_wechat_account_id", getCurrentWechatUserId());
                // This entry point always passes 0L as the main id extra.
                intent.putExtra("intent_key_main_id", 0L);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onWechatUserChange(long wechatUserId)
    {
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.find);
    }

    @Override
    protected boolean isToolbarVisible()
    {
        return true;
    }
}
