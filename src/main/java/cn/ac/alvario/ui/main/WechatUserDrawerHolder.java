/*
 * Shows a navigation drawer that lists the chat accounts and keeps track of which one is selected,
 * saving that choice separately for each logged-in user name. The constructor sets up the toolbar
 * toggle and the list, and onCreate then registers this object as an observer, attaches the toggle
 * and starts the first load. Loads run on io threads: refreshAllData and onWechatUserStateChange
 * fill the shared id-keyed map under this object's lock, and initSelected then restores the saved
 * choice. updateSelectedAction then posts to the main thread, where it saves the choice, tells the
 * host, redraws the list, closes the drawer and puts the chosen avatar on the toolbar button. Item
 * clicks reach the same path through updateSelected, and onDestroy unregisters the observer.
 */
package cn.ac.alvario.ui.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.WechatUserInfoModel;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.LogUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class WechatUserDrawerHolder implements CloudUserManager.WechatUserObserver {

    private final Activity host;
    /**
     * -1 means no selection yet. It is volatile because io threads (initSelected,
     * onWechatUserStateChange) and the main thread (updateSelected) write it, and the toolbar and
     * list code read it without always taking the lock.
     */
    private volatile long mSelectedId = -1;
    private final Toolbar toolbar;
    private final DrawerLayout mDrawer;
    private final View drawerContainer;
    private final RecyclerView mRvUserList;
    /**
     * Center crop followed by 4dp rounded corners, shared by the toolbar avatar and every list row
     * avatar.
     */
    private RequestOptions requestOptions;
    /**
     * Preferences opened for mCurrentUserName. initSelected sets it back to null when the
     * logged-in name changes, which forces a reopen and drops the old selection.
     */
    private SharedPreferences sp;
    /**
     * Keyed by user id. LongSparseArray keeps keys ascending, so list position i holds the i-th
     * smallest id. Entries are only added or replaced, never removed. Written on io threads and
     * read on the main thread, always while holding this holder's lock.
     */
    private LongSparseArray<WechatUserInfoModel> wechatUsers = new LongSparseArray<>();
    private final WechatUserListAdapter mAdapter;
    final ActionBarDrawerToggle toggle;
    private String mCurrentUserName;

    /**
     * The views are looked up through host.findViewById, so the activity's layout with
     * drawer_container and rv_user must already be inflated. Because the drawer indicator is
     * disabled, the toggle shows the home-as-up drawable (the default avatar until a selection
     * loads), and the click listener has to open the drawer itself.
     */
    WechatUserDrawerHolder(Activity host, Toolbar toolbar, DrawerLayout drawer) {
        this.toolbar = toolbar;
        toolbar.setTitle("");
        this.mDrawer = drawer;
        this.host = host;
        toggle = new ActionBarDrawerToggle(
                host, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setHomeAsUpIndicator(R.drawable.list_current_user_default);
        toolbar.setTitleTextColor(host.getResources().getColor(R.color.c_181818));
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setDrawerSlideAnimationEnabled(false);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(Gravity.START);
            }
        });
        drawerContainer = host.findViewById(R.id.drawer_container);
        mRvUserList = drawerContainer.findViewById(R.id.rv_user);
        mRvUserList.setLayoutManager(new LinearLayoutManager(host, RecyclerView.VERTICAL, false));
        mAdapter = new WechatUserListAdapter();
        // Stable ids come from getItemId, which returns the map key, so each row's id is its user
        // id.
        mAdapter.setHasStableIds(true);
        mRvUserList.setAdapter(mAdapter);
        requestOptions = new RequestOptions()
                .transforms(new CenterCrop(), new RoundedCorners(AppHolder.dp2px(AppHolder.getContext(), 4)));
    }

    public void onCreate() {
        CloudUserManager.getInstance().registerWechatUserObserver(this);
        mDrawer.addDrawerListener(toggle);
        toggle.syncState();
        refreshAllData();
    }

    /**
     * Fetches every account on an io thread and merges them by id: entries already in the map are
     * replaced, and ids missing from the new list are kept. The adapter is notified on the main
     * thread afterwards.
     */
    public void refreshAllData() {
        Schedulers.io().scheduleDirect(() -> {
            List<WechatUserInfoModel> allWechatUser = CloudUserManager.getInstance().getAllWechatUser();
            LogUtils.LOGE("on drawer holder refresh all data get wechat user size " + allWechatUser.size());
            synchronized (this) {
                for (WechatUserInfoModel wechatUserInfoModel : allWechatUser) {
                    this.wechatUsers.put(wechatUserInfoModel.id, wechatUserInfoModel);
                }
            }
            // Runs outside the block above because initSelected takes the same lock itself.
            initSelected();
            AndroidSchedulers.mainThread().scheduleDirect(mAdapter::notifyDataSetChanged);
        });
    }

    /**
     * 只能在非主线程执行
     */
    synchronized private void initSelected() {
        // With an empty map, or no entry at the first (smallest) id, nothing is selected yet.
        // Later loads or state changes call this again.
        if (wechatUsers.size() <= 0) {
            return;
        }
        WechatUserInfoModel firstInfo = wechatUsers.valueAt(0);
        if (firstInfo == null) {
            return;
        }
        //这里判断一下用户切换了没
        String currentUserName = TokenHolder.getInstance().getCurrentUserName();
        // A blank login name leaves the selection as it is, because there is no name to key the
        // preferences file on.
        if (TextUtils.isEmpty(currentUserName.trim())) {
            return;
        }
        // When the name changes, for example from "a" to "b", the selection is reset to -1 and
        // "cloud_user_b" is opened, so the id saved for "b" is read below.
        if (!TextUtils.equals(mCurrentUserName, currentUserName)) {
            sp = null;
        }
        if (sp == null) {
            mSelectedId = -1;
            mCurrentUserName = currentUserName;
            sp = AppHolder.getSP("cloud_user_" + mCurrentUserName);
        }
        // The first pick after a reset comes from the saved "selected_user" value. If none was
        // saved, the smallest id is used: with ids 3 and 9 and nothing saved, the choice is 3.
        if (mSelectedId == -1) {
            mSelectedId = sp.getLong("selected_user", firstInfo.id);
            TokenHolder.getInstance().setCurSelectWechatId(mSelectedId);
        }
        // This runs even when the selection did not change, so every load saves it again, calls
        // the host callback, redraws the list and closes the drawer.
        updateSelectedAction();
    }

    public void onDestroy() {
        CloudUserManager.getInstance().unregisterWechatUserObserver(this);
        LogUtils.LOGE("on drawer holder destroy");
    }

    @Override
    public void onWechatUserStateChange(long userId) {
        LogUtils.LOGE("WechatUserDrawerHolder.onWechatUserStateChange " + userId);
        Schedulers.io().scheduleDirect(() -> {
            LogUtils.LOGE("on drawer holder refresh user data " + userId);
            // The looked-up model replaces the entry for this id, and the list redraw shows any
            // change.
            WechatUserInfoModel wechatUserById = CloudUserManager.getInstance().getWechatUserById(userId);
            synchronized (this) {
                wechatUsers.put(userId, wechatUserById);
                // When nothing is selected yet, the smallest id is chosen. initSelected still
                // discards this choice and reads the saved one if the preferences are not open yet
                // or the login name changed.
                if (mSelectedId == -1 && wechatUsers.size() > 0) {
                    mSelectedId = wechatUsers.keyAt(0);
                }
            }
            initSelected();
            AndroidSchedulers.mainThread().scheduleDirect(mAdapter::notifyDataSetChanged);
        });
    }

    /**
     * Returns -1 until a selection has been made.
     */
    public long getCurrentSelectedWechatUserId() {
        return mSelectedId;
    }

    /**
     * All of this runs on the main thread and reads mSelectedId when it runs, not when it is
     * scheduled, so several calls queued together all use the latest value. The drawer closes
     * before the model check, so it closes even when the selected id has no entry.
     */
    private void updateSelectedAction() {
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (sp != null) {
                sp.edit().putLong("selected_user", mSelectedId).apply();
            }
            if (host instanceof UserSelectCallback) {
                ((UserSelectCallback) host).onUserSelected(mSelectedId);
            }
            mAdapter.notifyDataSetChanged();
            WechatUserInfoModel wechatUserInfoModel;
            synchronized (this) {
                wechatUserInfoModel = wechatUsers.get(mSelectedId);
            }
            int drawerLockMode = mDrawer.getDrawerLockMode(Gravity.START);
            if (mDrawer.isDrawerVisible(Gravity.START) && drawerLockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                mDrawer.closeDrawer(Gravity.START);
            }
            if (wechatUserInfoModel == null) {
                return;
            }
            if (TextUtils.isEmpty(wechatUserInfoModel.avatar)) {
                toggle.setHomeAsUpIndicator(R.drawable.list_current_user_default);
            } else {
                // No load starts for an activity that is finishing.
                if (host.isFinishing()) {
                    return;
                }
                // The loaded and rounded avatar replaces the toggle's indicator drawable once it
                // is ready.
                Glide.with(host)
                        .asDrawable()
                        .load(wechatUserInfoModel.avatar)
                        .apply(requestOptions)
                        .into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                toggle.setHomeAsUpIndicator(resource);
                            }
                        });
            }
        });
    }

    /**
     * Called from a row click on the main thread. The id is written without the lock, and other
     * threads see it because the field is volatile.
     */
    private void updateSelected(long selectedId) {
        this.mSelectedId = selectedId;
        updateSelectedAction();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    public void setToolbarVisible(boolean visible) {
    }

    /**
     * Position i maps to the i-th smallest id. The count and the ids are read under the holder's
     * lock because io threads write the map.
     */
    private class WechatUserListAdapter extends RecyclerView.Adapter<WechatUserListAdapter.WechatUserItemHolder> {

        @NonNull
        @Override
        public WechatUserItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new WechatUserItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_wechat_user, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull WechatUserItemHolder holder, int position) {
            holder.refreshItem();
        }

        @Override
        public int getItemCount() {
            synchronized (WechatUserDrawerHolder.this) {
                return wechatUsers.size();
            }
        }

        @Override
        public long getItemId(int position) {
            synchronized (WechatUserDrawerHolder.this) {
                return wechatUsers.keyAt(position);
            }
        }

        class WechatUserItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final ImageView mAvatar;
            private final ImageView mStatus;
            private final TextView mUsername;

            public WechatUserItemHolder(@NonNull View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                mAvatar = itemView.findViewById(R.id.iv_wechat_avatar);
                mStatus = itemView.findViewById(R.id.iv_wechat_online_status);
                mUsername = itemView.findViewById(R.id.tv_wechat_user_name);
            }

            /**
             * The row looks up its data by its stable id rather than by position. If that id maps
             * to no model, the avatar, name and status are cleared.
             */
            public void refreshItem() {
                long itemId = getItemId();
                WechatUserInfoModel wechatUserInfoModel;
                synchronized (WechatUserDrawerHolder.this) {
                    wechatUserInfoModel = wechatUsers.get(itemId);
                }
                if (wechatUserInfoModel == null) {
                    mAvatar.setImageResource(0);
                    mUsername.setText("");
                    mStatus.setSelected(false);
                    return;
                }
                // The row is highlighted when its id equals the current selection.
                itemView.setSelected(itemId == mSelectedId);
                mUsername.setText(wechatUserInfoModel.nickname);
                mStatus.setSelected(CloudUserManager.getInstance().getWechatUserStatusById(wechatUserInfoModel.id));
                // The launcher placeholder shows while the avatar loads, and the error drawable
                // shows if the load fails.
                Glide.with(host)
                        .load(wechatUserInfoModel.avatar)
                        .error(R.mipmap.ac_launcher)
                        .placeholder(R.mipmap.ic_launcher)
                        .apply(requestOptions)
                        .into(mAvatar);
            }

            @Override
            public void onClick(View v) {
                updateSelected(getItemId());
            }
        }
    }

    /**
     * A host activity that implements this is called on the main thread after every
     * updateSelectedAction, including repeated calls with the same id.
     */
    public interface UserSelectCallback {
        public void onUserSelected(long wechatUserID);
    }
}
