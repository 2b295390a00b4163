/*
 * Shows one account's contacts as an expandable list, with groupings as headers and friends and
 * chat rooms as children. refreshCurrentUser schedules a full rebuild on a private worker thread.
 * The rebuild reads groupings, rooms and friends from CloudUserManager and puts each contact in
 * the bucket named by its groupId, or in one of two built-in "ungrouped" buckets. It sorts
 * everything, then swaps the new structures in on the main thread and notifies the list. As an
 * observer of CloudUserManager, the adapter applies single adds and removes in place once a first
 * load exists, and does a full load before that; release unregisters it and stops the worker.
 */
package cn.ac.alvario.ui.user;

import android.app.Activity;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatContactModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.model.WechatGroupingModel;
import cn.ac.alvario.ui.DetailActivity;
import cn.ac.alvario.utils.AppHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Group rows are CategoryItem holders and child rows are ContactItem holders; positions resolve
 * through mGroupingList and then mGrouping.
 */
public class ContactListAdapter extends AbstractExpandableItemAdapter<ContactListAdapter.CategoryItem, ContactListAdapter.ContactItem> implements CloudUserManager.WechatFriendObserver {

    /**
     * Ids of the two built-in buckets; getGroupId reports them as stable group ids and they order
     * ties in groupingCompare.
     */
    private static final long UNGROUPING_FRIEND_GROUPING_ID = -1;
    private static final long UNGROUPING_CHATROOM_GROUPING_ID = -2;
    /**
     * Built-in bucket for rooms whose groupId matches no loaded grouping; sortIndex
     * Integer.MAX_VALUE places it after other room groupings that have a lower sortIndex.
     */
    private final WechatGroupingModel chatRoomUnGrouping;
    private final WechatGroupingModel friendUnGrouping;
    /**
     * Grouping to its sorted contacts, keyed in groupingCompare order; null until the first
     * rebuild is swapped in and again after release, and the observer callbacks test it to tell
     * whether a first load exists.
     */
    private TreeMap<WechatGroupingModel, List<WechatContactModel>> mGrouping;
    /**
     * Grouping id to grouping, used to resolve a contact's groupId to its bucket key.
     */
    private LongSparseArray<WechatGroupingModel> mGroupDic;
    /**
     * The same groupings as the keys of mGrouping, sorted with the same comparator, so group
     * position i names the i-th bucket.
     */
    private List<WechatGroupingModel> mGroupingList;
    /**
     * Room id to room, so a removal by id can find the exact instance stored in its bucket.
     */
    private LongSparseArray<WeChatRoomModel> mChatRoomItem;
    /**
     * Friend id to friend, used the same way as mChatRoomItem.
     */
    private LongSparseArray<WechatFriendInfoModel> mFriendItem;
    private Comparator<WechatGroupingModel> groupingComparator;
    private WechatContactModel.WechatContactModelComparetor contactComparator;
    /**
     * Account whose contacts are shown; it starts at 0, and -1 makes refreshAllData return without
     * loading.
     */
    private long currentWechatAccountId;
    private final RequestOptions requestOptions;
    /**
     * Scheduler on the worker thread's looper, so full rebuilds and single-item fetches run one at
     * a time in submission order.
     */
    private Scheduler worker;
    private HandlerThread thread;
    /**
     * Handle of the most recently scheduled full rebuild, or null once one has been swapped in or
     * has failed; volatile because the worker, the main thread and refreshCurrentUser all read it.
     */
    private volatile Disposable disposableRefreshAll;


    /**
     * Sets up the two built-in buckets, the comparators and the image options, starts the worker,
     * subscribes to changes and schedules a first load; mGrouping is still null here, so that load
     * is always scheduled, for account 0.
     */
    public ContactListAdapter() {
        this.chatRoomUnGrouping = new WechatGroupingModel();
        this.chatRoomUnGrouping.groupType = WechatGroupingModel.GROUPING_TYPE_CHATROOM;
        this.chatRoomUnGrouping.groupName = AppHolder.getResource().getString(R.string.ungrouping_room);
        this.chatRoomUnGrouping.sortIndex = Integer.MAX_VALUE;
        this.chatRoomUnGrouping.id = UNGROUPING_CHATROOM_GROUPING_ID;
        this.friendUnGrouping = new WechatGroupingModel();
        this.friendUnGrouping.groupType = WechatGroupingModel.GROUPING_TYPE_FRIEND;
        this.friendUnGrouping.groupName = AppHolder.getResource().getString(R.string.ungrouping_friend);
        this.friendUnGrouping.sortIndex = Integer.MAX_VALUE;
        this.friendUnGrouping.id = UNGROUPING_FRIEND_GROUPING_ID;
        this.groupingComparator = this::groupingCompare;
        this.contactComparator = new WechatContactModel.WechatContactModelComparetor();
        // Row ids come from getGroupId and getChildId, which return grouping and contact ids.
        setHasStableIds(true);
        // Avatars are center-cropped and then given 4dp rounded corners.
        requestOptions = new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(AppHolder.dp2px(AppHolder.getContext(), 4)));
        thread = new HandlerThread("contact_list_data_worker");
        thread.start();
        worker = AndroidSchedulers.from(thread.getLooper());
        CloudUserManager.getInstance().registerWechatFriendObservers(this);
        if (mGrouping == null) {
            refreshCurrentUser(currentWechatAccountId);
        }

    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Unregistering first stops new callbacks from posting to a worker that is being shut down;
     * quitSafely lets the looper finish messages already due before it exits. Clearing the fields
     * afterwards makes getGroupCount return 0.
     */
    public void release() {
        CloudUserManager.getInstance().unregisterWechatFriendObservers(this);
        worker.shutdown();
        thread.quitSafely();
        if (mGrouping != null) {
            mGrouping.clear();
            mGrouping = null;
        }
        if (mGroupingList != null) {
            mGroupingList.clear();
            mGroupingList = null;
        }
        if (mGroupDic != null) {
            mGroupDic.clear();
            mGroupDic = null;
        }
        if (mChatRoomItem != null) {
            mChatRoomItem.clear();
            mChatRoomItem = null;
        }
        if (mFriendItem != null) {
            mFriendItem.clear();
            mFriendItem = null;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Header row showing a grouping's name and how many contacts it holds.
     */
    class CategoryItem extends AbstractExpandableItemViewHolder {
        private final TextView tvTitle;
        private final ImageView arrow;
        private WechatGroupingModel mGroupingModel;

        public CategoryItem(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_item_contact_category);
            arrow = itemView.findViewById(R.id.iv_item_contact_arrow);

        }

        /**
         * The title is formatted from the grouping name and the size of its bucket; a missing
         * bucket counts as 0 and a null grouping shows an empty title.
         */
        public void refreshItem(int groupPosition) {
            mGroupingModel = mGroupingList.get(groupPosition);
            if (mGroupingModel == null) {
                tvTitle.setText("");
                return;
            }
            List<WechatContactModel> wechatContactModels = mGrouping.get(mGroupingModel);
            String s = tvTitle.getResources().getString(R.string.contact_grouping_title, mGroupingModel.groupName, wechatContactModels == null ? 0 : wechatContactModels.size());
            tvTitle.setText(s);
        }
    }

    /**
     * Child row for one friend or room; it keeps the bound model so a click can act on it.
     */
    class ContactItem extends AbstractExpandableItemViewHolder implements View.OnClickListener {

        private final ImageView ivAvatar;
        private final TextView tvName;
        private WechatContactModel contactModel;
        private WechatGroupingModel groupingModel;

        ContactItem(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_contact_item_user_avatar);
            tvName = itemView.findViewById(R.id.tv_contact_item_user_name);
            itemView.setOnClickListener(this);
        }

        /**
         * Resolves the contact by position, draws it by its concrete type, and clears the row when
         * the contact is null or of another type.
         */
        void refreshItem(int groupPosition, int childPosition) {
            contactModel = getChildById(groupPosition, childPosition);
            if (contactModel == null) {
                cleanView();
                return;
            }
            groupingModel = mGroupingList.get(groupPosition);
            if (contactModel instanceof WechatFriendInfoModel) {
                refreshFriend((WechatFriendInfoModel) contactModel);
            } else if (contactModel instanceof WeChatRoomModel) {
                refreshChatRoom((WeChatRoomModel) contactModel);
            } else {
                cleanView();
            }

        }

        /**
         * Loads the room avatar with the launcher icon as both placeholder and error image.
         */
        private void refreshChatRoom(WeChatRoomModel contactModel) {
            Glide.with(ivAvatar)
                    .load(contactModel.chatroomAvatar)
                    .apply(requestOptions)
                    .error(R.mipmap.ac_launcher)
                    .placeholder(R.mipmap.ac_launcher)
                    .into(ivAvatar);
            tvName.setText(contactModel.nickname);

        }

        /**
         * The avatar falls back to additionalPicture when avatar is empty. The shown name is the
         * nickname alone, or the remark and nickname combined by the contact_friend_name format
         * when a remark exists.
         */
        private void refreshFriend(WechatFriendInfoModel contactModel) {
            Glide.with(ivAvatar)
                    .load(TextUtils.isEmpty(contactModel.avatar) ? contactModel.additionalPicture : contactModel.avatar)
                    .error(R.mipmap.ac_launcher)
                    .placeholder(R.mipmap.ac_launcher)
                    .apply(requestOptions)
                    .into(ivAvatar);
            String showName = contactModel.nickname;
            if (!TextUtils.isEmpty(contactModel.conRemark)) {
                showName = tvName.getResources()
                        .getString(R.string.contact_friend_name, contactModel.conRemark, contactModel.nickname);
            }
            tvName.setText(showName);

        }

        /**
         * A friend opens the detail screen; this casts the view's context to Activity, so the list
         * must sit in an Activity. A room starts a chat of the room type. A null model does
         * nothing.
         */
        @Override
        public void onClick(View v) {
            if (contactModel instanceof WechatFriendInfoModel) {
                WechatFriendInfoModel friendInfoModel = (WechatFriendInfoModel) this.contactModel;
                DetailActivity.showUserDetailByFriendId(((Activity) itemView.getContext()),
                        friendInfoModel.wechatAccountId,
                        friendInfoModel.id);
            } else if (contactModel instanceof WeChatRoomModel) {
                ChatStarter.startChat(itemView.getContext(), contactModel.wechatAccountId, contactModel.id,
                        ChatSession.CHAT_TYPE_CHAT_ROOM);
            }

        }

        /**
         * Resource id 0 removes the current image from the view.
         */
        private void cleanView() {
            ivAvatar.setImageResource(0);
            tvName.setText("");
        }
    }

    /**
     * Also serves as the TreeMap key order. The id check must come first so a lookup with the same
     * grouping finds its entry. Different ids never compare equal: with equal groupType and
     * sortIndex, the lower id sorts first. Nulls sort first.
     */
    private int groupingCompare(WechatGroupingModel o1, WechatGroupingModel o2) {
        if (o1 == null) {
            return -1;
        }
        if (o2 == null) {
            return 1;
        }
        if (o1.id == o2.id) {
            return 0;
        }

        // The higher groupType comes first: when o1's type is one greater than o2's, result is -1
        // and o1 sorts before o2.
        int result = o2.groupType - o1.groupType;
        if (result == 0) {
            // Within one type, the lower sortIndex comes first. Example: the built-in friend
            // bucket (id -1, sortIndex MAX) against another friend grouping with sortIndex MAX and
            // id 5 gives Long.compare(-1, 5) = -1, so the built-in bucket sorts first.
            long r = o1.sortIndex - o2.sortIndex;
            if (r < 0) {
                return -1;
            }
            if (r == 0) {
                return Long.compare(o1.id, o2.id);
            }
            return 1;
        }

        return result;
    }

    /**
     * Runs on the worker and builds entirely new collections, so the main thread keeps reading the
     * old ones until the swap. It reads currentWechatAccountId when it runs, not when it was
     * scheduled.
     */
    @WorkerThread
    private void refreshAllData() {
        try {
            if (this.currentWechatAccountId==-1) {
                return;
            }
            List<WechatGroupingModel> groupingModels = CloudUserManager.getInstance().getWechatGrouping();
            // The built-in buckets are added on every rebuild so unmatched contacts always have a
            // place.
            groupingModels.add(this.chatRoomUnGrouping);
            groupingModels.add(this.friendUnGrouping);
            // Sorting the list with the TreeMap's comparator keeps list positions in step with the
            // map's key order.
            Collections.sort(groupingModels, this.groupingComparator);
            TreeMap<WechatGroupingModel, List<WechatContactModel>> newMGrouping = new TreeMap<>(this.groupingComparator);
            LongSparseArray<WechatGroupingModel> newMGroupDic = new LongSparseArray<>();
            for (WechatGroupingModel groupingModel : groupingModels) {
                // Every grouping gets a list, even an empty one, so empty groupings still show a
                // header with count 0.
                newMGrouping.put(groupingModel, new ArrayList<>());
                newMGroupDic.put(groupingModel.id, groupingModel);
            }
            LongSparseArray<WeChatRoomModel> newmChatRoomItem = new LongSparseArray<>();
            List<WeChatRoomModel> chatRoomModels =
                    CloudUserManager.getInstance().getAllChatRoomByWechatId(currentWechatAccountId);
            for (WeChatRoomModel chatRoomModel : chatRoomModels) {
                newmChatRoomItem.put(chatRoomModel.id, chatRoomModel);
                // A room whose groupId is missing from the loaded groupings goes to the built-in
                // room bucket; for example, groupId 42 with no grouping 42 lands in
                // chatRoomUnGrouping.
                WechatGroupingModel model = newMGroupDic.get(chatRoomModel.groupId, this.chatRoomUnGrouping);
                List<WechatContactModel> wechatContactModels = newMGrouping.get(model);
                if (wechatContactModels != null) {
                    wechatContactModels.add(chatRoomModel);

                }
            }
            LongSparseArray<WechatFriendInfoModel> newmFriendItem = new LongSparseArray<>();
            List<WechatFriendInfoModel> friendItems =
                    CloudUserManager.getInstance().getWechatContactByWechatAccountId(currentWechatAccountId);
            for (WechatFriendInfoModel friendItem : friendItems) {
                newmFriendItem.put(friendItem.id, friendItem);
                // Unmatched friends fall back to the built-in friend bucket in the same way.
                WechatGroupingModel model = newMGroupDic.get(friendItem.groupId, this.friendUnGrouping);
                List<WechatContactModel> wechatContactModels = newMGrouping.get(model);
                if (wechatContactModels != null) {
                    wechatContactModels.add(friendItem);

                }
            }


            // Each bucket is ordered by the contact comparator, the same order the incremental
            // adds keep by re-sorting.
            for (List<WechatContactModel> contactModels : newMGrouping.values()) {
                Collections.sort(contactModels, this.contactComparator);
            }

            // 成功之后注意释放旧数据
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                try {
                    // The old references are kept only so their collections can be emptied once
                    // the new ones are in place.
                    TreeMap<WechatGroupingModel, List<WechatContactModel>> oldMGrouping= this.mGrouping;
                    LongSparseArray<WechatGroupingModel> oldMGroupDic= this.mGroupDic;
                    List<WechatGroupingModel> oldMGroupingList= this.mGroupingList;
                    LongSparseArray<WeChatRoomModel> oldMChatRoomItem= this.mChatRoomItem;
                    LongSparseArray<WechatFriendInfoModel> oldMFriendItem= this.mFriendItem;
                    this.mGrouping = newMGrouping;
                    this.mGroupingList = groupingModels;
                    this.mGroupDic = newMGroupDic;
                    this.mChatRoomItem = newmChatRoomItem;
                    this.mFriendItem = newmFriendItem;
                    if(oldMGrouping!=null){
                        oldMGrouping.clear();
                    }
                    if(oldMGroupDic!=null){
                        oldMGroupDic.clear();
                    }
                    if(oldMGroupingList!=null){
                        oldMGroupingList.clear();
                    }
                    if(oldMChatRoomItem!=null){
                        oldMChatRoomItem.clear();
                    }
                    if(oldMFriendItem!=null){
                        oldMFriendItem.clear();
                    }
                    // Notifying after the swap makes the list re-read counts and ids from the new
                    // structures.
                    notifyDataSetChanged();
                    // No rebuild is now pending, so the next refreshCurrentUser finds nothing to
                    // cancel.
                    disposableRefreshAll = null;

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    Disposable pending = disposableRefreshAll;
                    if (pending != null) {
                        pending.dispose();
                    }
                    disposableRefreshAll = null;
                }
            });
        } catch (Throwable err) {
            // On a failed build the fields keep the old data, and the recorded handle is disposed
            // and cleared.
            err.printStackTrace();
            Disposable pending = disposableRefreshAll;
            if (pending != null) {
                pending.dispose();
            }
            disposableRefreshAll = null;
        }

    }


    @Override
    public int getGroupCount() {
        // Returns 0 before the first load and after release.
        return mGroupingList == null ? 0 : mGroupingList.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        if (mGroupingList == null) {
            return 0;
        }
        WechatGroupingModel groupingModel = mGroupingList.get(groupPosition);
        if (groupingModel == null) {
            return 0;
        }
        List<WechatContactModel> wechatContactModels = mGrouping.get(groupingModel);
        return wechatContactModels != null ? wechatContactModels.size() : 0;
    }

    /**
     * Gives the grouping id as the stable group id, -1 and -2 for the built-in buckets, and 0 when
     * no data is loaded.
     */
    @Override
    public long getGroupId(int groupPosition) {
        if (mGroupingList == null) {
            return 0;
        }
        WechatGroupingModel groupingModel = mGroupingList.get(groupPosition);
        return groupingModel != null ? groupingModel.id : 0;
    }

    /**
     * Gives the contact id as the stable child id, or 0 when the group or its bucket cannot be
     * resolved.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        if (mGroupingList == null) {
            return 0;
        }
        WechatGroupingModel groupingModel = mGroupingList.get(groupPosition);
        if (groupingModel == null) {
            return 0;
        }
        List<WechatContactModel> wechatContactModels = mGrouping.get(groupingModel);
        if (wechatContactModels == null) {
            return 0;
        }
        WechatContactModel contactModel = wechatContactModels.get(childPosition);
        return contactModel != null ? contactModel.id : 0;
    }

    /**
     * Same lookup path as getChildId but returns the model. It does not check mGroupingList for
     * null, so it relies on being called only while data is loaded, as during binding.
     */
    private WechatContactModel getChildById(int groupPosition, int childPosition) {
        WechatGroupingModel groupingModel = mGroupingList.get(groupPosition);
        if (groupingModel == null) {
            return null;
        }
        List<WechatContactModel> wechatContactModels = mGrouping.get(groupingModel);
        if (wechatContactModels == null) {
            return null;
        }
        return wechatContactModels.get(childPosition);
    }

    @NonNull
    @Override
    public CategoryItem onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_contact_category, parent, false);
        return new CategoryItem(v);
    }

    @NonNull
    @Override
    public ContactItem onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_contact_user, parent, false);
        return new ContactItem(v);

    }

    @Override
    public void onBindGroupViewHolder(@NonNull CategoryItem holder, int groupPosition, int viewType) {
        holder.refreshItem(groupPosition);
    }

    @Override
    public void onBindChildViewHolder(@NonNull ContactItem holder, int groupPosition, int childPosition, int viewType) {
        holder.refreshItem(groupPosition, childPosition);

    }

    @Override
    public void onWechatFriendAdd(long wechatAccountId, long wechatFriendId) {
        // Before the first load has finished, any change triggers a full load of the current
        // account instead of an incremental update.
        if (mGrouping == null) {
            refreshCurrentUser(currentWechatAccountId);
            return;
        }
        // The friend is fetched on the worker. Its bucket is located, and the list mutated and
        // sorted, on the main thread, which owns the maps. Another account's friend is skipped.
        worker.scheduleDirect(() -> {
            // A friend the manager cannot find is ignored.
            WechatFriendInfoModel friendInfo = CloudUserManager.getInstance().getWechatFriendById(wechatAccountId, wechatFriendId);
            if (friendInfo == null) {
                return;
            }
            AndroidSchedulers.mainThread()
                    .scheduleDirect(() -> {
                        // Between the fetch and this point the data may have been released or the
                        // account switched, so both are checked again.
                        if (mGrouping == null || wechatAccountId != currentWechatAccountId) {
                            return;
                        }
                        WechatGroupingModel groupingModel = mGroupDic.get(friendInfo.groupId, friendUnGrouping);
                        List<WechatContactModel> contacts = mGrouping.get(groupingModel);
                        if (contacts == null) {
                            return;
                        }
                        mFriendItem.put(wechatFriendId, friendInfo);
                        contacts.add(friendInfo);
                        // Re-sorting puts the new friend where a full rebuild would have placed
                        // it.
                        Collections.sort(contacts, contactComparator);
                        notifyDataSetChanged();
                    });

        });


    }

    @Override
    public void onWechatFriendRemove(long wechatAccountId, long wechatFriendId) {
        if (mGrouping == null) {
            refreshCurrentUser(currentWechatAccountId);
            return;
        }
        // Looked up and removed on the main thread, which owns the maps.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (mGrouping == null) {
                return;
            }
            // The stored instance is used so List.remove, which matches by equals, finds the same
            // object that sits in the bucket.
            WechatFriendInfoModel friendInfo = mFriendItem.get(wechatFriendId);
            if (friendInfo == null) {
                return;
            }
            // The same fallback to the built-in bucket as at load time locates the bucket the
            // friend was put in.
            WechatGroupingModel groupingModel = mGroupDic.get(friendInfo.groupId);
            if (groupingModel == null) {
                groupingModel = friendUnGrouping;
            }
            List<WechatContactModel> contacts = mGrouping.get(groupingModel);
            if (contacts == null) {
                return;
            }
            mFriendItem.remove(wechatFriendId);
            contacts.remove(friendInfo);
            notifyDataSetChanged();
        });
    }

    @Override
    public void onWechatFriendListChange(long wechatAccountId) {
        if (mGrouping == null) {
            refreshCurrentUser(currentWechatAccountId);
        }
    }


    @Override
    public void onWechatGroupingChange() {
        // Rebuilds the buckets from the new groupings, also once data is loaded.
        refreshCurrentUser(currentWechatAccountId);
    }

    @Override
    public void onChatRoomAdd(long wechatAccountId, long chatRoomId) {
        if (mGrouping == null) {
            refreshCurrentUser(currentWechatAccountId);
            return;
        }
        // Room id 0 is ignored.
        if (chatRoomId == 0) {
            return;
        }
        // As for friends: fetched on the worker, placed on the main thread, another account's
        // room skipped.
        worker.scheduleDirect(() -> {
            WeChatRoomModel chatRoomModel = CloudUserManager.getInstance().getChatRoomById(wechatAccountId, chatRoomId);
            if (chatRoomModel == null) {
                return;
            }
            AndroidSchedulers.mainThread()
                    .scheduleDirect(() -> {
                        // Rechecked for the same reasons as the friend add.
                        if (mGrouping == null || wechatAccountId != currentWechatAccountId) {
                            return;
                        }
                        WechatGroupingModel groupingModel = mGroupDic.get(chatRoomModel.groupId, chatRoomUnGrouping);
                        List<WechatContactModel> contacts = mGrouping.get(groupingModel);
                        if (contacts == null) {
                            return;
                        }
                        mChatRoomItem.put(chatRoomId, chatRoomModel);
                        contacts.add(chatRoomModel);
                        Collections.sort(contacts, contactComparator);
                        notifyDataSetChanged();
                    });

        });
    }

    @Override
    public void onChatRoomRemove(long wechatAccountId, long chatRoomId) {
        if (mGrouping == null) {
            refreshCurrentUser(currentWechatAccountId);
            return;
        }
        // Looked up and removed on the main thread, which owns the maps.
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            if (mGrouping == null) {
                return;
            }
            // The stored instance is removed by reference, as for friends.
            WeChatRoomModel chatRoomModel = mChatRoomItem.get(chatRoomId);
            if (chatRoomModel == null) {
                return;
            }
            WechatGroupingModel groupingModel = mGroupDic.get(chatRoomModel.groupId);
            if (groupingModel == null) {
                groupingModel = chatRoomUnGrouping;
            }
            List<WechatContactModel> contacts = mGrouping.get(groupingModel);
            if (contacts == null) {
                return;
            }
            mChatRoomItem.remove(chatRoomId);
            contacts.remove(chatRoomModel);
            notifyDataSetChanged();
        });
    }

    @Override
    public void onChatRoomListChange(long wechatAccountId) {
        if (wechatAccountId == currentWechatAccountId) {
            refreshCurrentUser(wechatAccountId);
        }
    }

    /**
     * Synchronized so the check and replacement of disposableRefreshAll and currentWechatAccountId
     * happen together. Switching accounts cancels the pending rebuild first; for example, one
     * pending for account 7 followed by a call for 9 cancels 7's and schedules 9's. For the same
     * account the pending rebuild is kept, and another is queued behind it.
     */
    public synchronized void refreshCurrentUser(long currentWechatAccountId) {
        if (this.disposableRefreshAll == null) {
            this.currentWechatAccountId = currentWechatAccountId;
            this.disposableRefreshAll = worker.scheduleDirect(() -> refreshAllData());
        } else {
            if (this.currentWechatAccountId != currentWechatAccountId) {
                this.disposableRefreshAll.dispose();
            }
            this.currentWechatAccountId = currentWechatAccountId;
            this.disposableRefreshAll = worker.scheduleDirect(() -> refreshAllData());

        }
    }

    /**
     * Every group may be expanded or collapsed by a tap.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(@NonNull CategoryItem holder, int groupPosition, int x, int y, boolean expand) {
        return true;
    }
}
