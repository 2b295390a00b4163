package cn.ac.alvario.ui.main;

import androidx.fragment.app.Fragment;

import cn.ac.alvario.business.TokenHolder;

/**
 * A tab of MainActivity. The host tells it when the selected chat account changes and reads its
 * title and whether the toolbar shows while it is the visible tab.
 */
public abstract class MainPageFragment extends Fragment {

    public abstract void onWechatUserChange(long wechatUserId);

    protected abstract String getTitle();

    protected abstract boolean isToolbarVisible();

    /**
     * The chat account selected in the drawer.
     */
    public long getCurrentWechatUserId() {
        return TokenHolder.getInstance().getCurSelectWechatId();
    }
}
