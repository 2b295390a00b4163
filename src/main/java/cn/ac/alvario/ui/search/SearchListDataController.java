package cn.ac.alvario.ui.search;

import android.os.HandlerThread;

import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatContactModel;
import cn.ac.alvario.model.WechatFriendInfoModel;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the search list plus one background looper thread for refresh work.
 */
public class SearchListDataController
{
    private final Scheduler worker;
    private final HandlerThread handlerThread;
    private final Object refreshLock = new Object();
    private RecyclerView.Adapter mAdapter;
    private AtomicBoolean hasMore = new AtomicBoolean(true);
    private ArrayList<WechatContactModel> shownList = new ArrayList<>();
    private final ArrayList<WechatContactModel> allList = new ArrayList<>();
    private AtomicBoolean isLoadingMore = new AtomicBoolean(false);

    SearchListDataController(List<WechatContactModel> array)
    {
        // Each controller starts its own named looper thread, and tasks passed to worker run on it
        // one at a time in order. release() ends it.
        handlerThread = new HandlerThread("search-worker");
        handlerThread.start();
        worker = AndroidSchedulers.from(handlerThread.getLooper());
        shownList.addAll(array);
        allList.addAll(array);
    }

    /**
     * Only one adapter may be attached at a time. Attaching another throws until the first is
     * detached.
     */
    synchronized void attachAdapter(RecyclerView.Adapter adapter)
    {
        if (mAdapter != null)
            throw new IllegalStateException("this controller has been attach by another adapter ");
        mAdapter = adapter;
    }

    synchronized void detachAdapter(RecyclerView.Adapter adapter)
    {
        // Detaching with any adapter other than the attached one throws and leaves the current
        // adapter in place.
        if (mAdapter != adapter)
            throw new IllegalArgumentException("error adapter to detached adapter ");
        mAdapter = null;
    }

    /**
     * Filters the whole list by name (nickname, remark or its pinyin) on the worker, then swaps the
     * result in on the main thread.
     * An empty keyword brings back the whole list.
     */
    public void refreshAllData(String keyword)
    {
        worker.scheduleDirect(() ->
        {
            String key = keyword.toLowerCase();
            ArrayList<WechatContactModel> result = new ArrayList<>();
            for (WechatContactModel model : allList)
            {
                if (key.isEmpty() || contains(model.nickname, key) || contains(model.quanPin, key)
                        || (model instanceof WechatFriendInfoModel && contains(((WechatFriendInfoModel) model).conRemark, key))
                        || (model instanceof WeChatRoomModel && contains(((WeChatRoomModel) model).conRemark, key)))
                {
                    result.add(model);
                }
            }
            AndroidSchedulers.mainThread().scheduleDirect(() ->
            {
                synchronized (refreshLock)
                {
                    shownList = result;
                }
                synchronized (this)
                {
                    if (mAdapter != null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        });
    }

    /**
     * Stops the worker and quits its looper thread; called when the screen is destroyed.
     */
    void release()
    {
        worker.shutdown();
        handlerThread.quitSafely();
    }

    private static boolean contains(String name, String key)
    {
        return name != null && name.toLowerCase().contains(key);
    }


    public WechatContactModel getItemByPosition(int position)
    {
        // Throws IndexOutOfBoundsException for positions outside 0 to size-1.
        return shownList.get(position);
    }

    public int getItemCount()
    {
        return shownList == null ? 0 : shownList.size();
    }
}
