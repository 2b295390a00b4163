/*
 * Pages a moments list into a RecyclerView from one of two sources, chosen once in onCreate by the
 * friend id. The account's own moments come from a reactive HTTP call; a friend's come from a
 * websocket request whose reply reaches a registered handler that filters by account and friend.
 * Both paths end in onMomentsLoaded, which clears the loading flag, stops paging after a short
 * page and appends rows. The loading and hasMore flags gate loadNextPage, and the last moment
 * shown supplies the cursor for the next request. The poster's name and avatar arrive separately
 * from UserInfoCache and rebind every row.
 */
package razerdp.friendcircle.activity.circledemo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.AbstACWebSocketMessageHandler;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.WechatFriendCircleResultModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.model.WechatUserInfoModel;
import cn.ac.alvario.model.cmd.CmdFetchMoment;
import cn.ac.alvario.model.cmd.CmdFetchMomentResult;
import cn.ac.alvario.net.WS;
import cn.ac.alvario.net.WebSocketManager;
import cn.ac.alvario.net.api.MomentsLoader;
import cn.ac.alvario.ui.UserInfoCache;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import razerdp.friendcircle.ui.viewholder.CircleBaseViewHolder;
import razerdp.friendcircle.ui.viewholder.MultiImageMomentsVH;
import razerdp.friendcircle.ui.viewholder.MusicMomentsVH;
import razerdp.friendcircle.ui.viewholder.TextOnlyMomentsVH;
import razerdp.friendcircle.ui.viewholder.VideoMomentsVH;
import razerdp.friendcircle.ui.viewholder.WebMomentsVH;
import razerdp.github.com.ui.base.adapter.LayoutId;

/**
 * Moments of a chat account: intent_key_main_id 0 shows the account's own (fetched over http),
 * any other id the moments of that friend (fetched over the websocket). Scrolling to the end
 * fetches the next page, older than the last moment shown.
 */
public class FriendCircleActivity extends BaseActivity {

    public static final String INTENT_KEY_WECHAT_ACCOUNT_ID = "intent_key_wechat_account_id";
    public static final String INTENT_KEY_MAIN_ID = "intent_key_main_id";

    // moment types as the server sends them
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_WEB = 3;
    public static final int TYPE_MUSIC = 4;
    /**
     * The codes are not contiguous; any code not listed here falls through to the text-only row in
     * holderClass.
     */
    public static final int TYPE_VIDEO = 15;

    /**
     * Page size sent with each request; a reply holding fewer moments than this is taken as the
     * last page.
     */
    private static final int PAGE_COUNT = 10;

    private long wechatAccountId;
    private long friendId;
    private CircleAdapter adapter;
    /**
     * Set from the moment a page request goes out until its result arrives or the HTTP call fails,
     * so repeated scroll events at the bottom send one request, not many.
     */
    private boolean loading;
    /**
     * Cleared once a page comes back short or null; nothing sets it back, so paging ends for the
     * life of the screen.
     */
    private boolean hasMore = true;
    /**
     * Only the HTTP path sets this; it is disposed in onDestroy so no result is delivered to a
     * destroyed screen.
     */
    private Disposable selfMomentsDisposable;

    /**
     * Used only for the account's own moments; a null account leaves the poster name and avatar
     * unset.
     */
    private final UserInfoCache.UserInfoCallback<WechatUserInfoModel> accountCallback = account -> {
        if (account != null) {
            adapter.setPoster(account.nickname, account.avatar);
        }
    };
    private final UserInfoCache.UserInfoCallback<WechatFriendInfoModel> friendCallback = friend -> {
        if (friend != null) {
            adapter.setPoster(friend.nickname, friend.avatar);
        }
    };

    /**
     * Registered with the websocket manager only while a friend's moments are shown, and
     * unregistered in onDestroy.
     */
    private final AbstACWebSocketMessageHandler<CmdFetchMomentResult> momentHandler = new AbstACWebSocketMessageHandler<CmdFetchMomentResult>() {
        @NonNull
        @Override
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdFetchMomentResult cmd) {
            // Replies for any other account and friend pair are ignored, since the handler sees
            // every CmdFetchMomentResult.
            if (cmd.wechatAccountId != wechatAccountId || cmd.wechatFriendId != friendId) {
                return;
            }
            // The result is handed to the UI thread, where adapter changes must happen.
            runOnUiThread(() -> onMomentsLoaded(cmd.result));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_circle);
        updateToolbar();
        initToolbar();
        wechatAccountId = getIntent().getLongExtra(INTENT_KEY_WECHAT_ACCOUNT_ID, 0);
        // A missing main id reads as 0, which selects the account's own moments.
        friendId = getIntent().getLongExtra(INTENT_KEY_MAIN_ID, 0);

        RecyclerView recyclerView = findViewById(R.id.rv_moments);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CircleAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // dy > 0 limits this to downward scrolls, and canScrollVertically(1) being false
                // means the bottom is reached; extra events there are absorbed by the loading
                // flag.
                if (dy > 0 && !rv.canScrollVertically(1)) {
                    loadNextPage();
                }
            }
        });

        if (friendId == 0) {
            UserInfoCache.getInstance().getWechatAccountInfoByWechatAccountId(wechatAccountId, accountCallback);
        } else {
            // The handler is registered before the first loadNextPage, so the reply to that first
            // request has a listener waiting.
            WebSocketManager.getInstance().registerHandler(momentHandler);
            UserInfoCache.getInstance().getWechatFriendById(wechatAccountId, friendId, friendCallback);
        }
        // First page: the adapter is empty, so the cursor is a null snsId and time 0.
        loadNextPage();
    }

    private void initToolbar() {
        setTitle(R.string.text_moments);
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    private void loadNextPage() {
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        // Cursor for the next page: with ten rows shown, row ten's snsId and createTime are sent,
        // asking for moments older than it.
        WechatFriendCircleResultModel last = adapter.getLast();
        String prevSnsId = last == null ? null : last.snsId;
        long createTimeSec = last == null ? 0 : last.createTime;
        if (friendId == 0) {
            selfMomentsDisposable = new MomentsLoader()
                    .getSelfMoments(TokenHolder.getInstance().getAccessToken(), wechatAccountId, createTimeSec, PAGE_COUNT, prevSnsId)
                    .subscribe(json -> onMomentsLoaded(DefaultGson.getGson().fromJson(json,
                            new TypeToken<List<WechatFriendCircleResultModel>>() {
                            }.getType())), e -> {
                        // On error only the flag is reset and hasMore stays true, so the next
                        // scroll to the bottom retries with the same cursor.
                        LogUtils.LOGE("fetch moments failed " + e);
                        loading = false;
                    });
        } else {
            // No reply is returned here; it comes back through momentHandler, and loading stays
            // true until then.
            WS.send(createFetchMomentCmd(prevSnsId, createTimeSec));
        }
    }

    private CmdFetchMoment createFetchMomentCmd(String prevSnsId, long createTimeSec) {
        CmdFetchMoment cmd = new CmdFetchMoment();
        cmd.wechatAccountId = wechatAccountId;
        cmd.wechatFriendId = friendId;
        cmd.prevSnsId = prevSnsId;
        cmd.createTimeSec = createTimeSec;
        cmd.count = PAGE_COUNT;
        return cmd;
    }

    private void onMomentsLoaded(List<WechatFriendCircleResultModel> moments) {
        loading = false;
        // Example with PAGE_COUNT 10: a page of 10 keeps paging on, while a page of 7 is still
        // appended but ends paging; a null reply ends paging and appends nothing.
        if (moments == null || moments.size() < PAGE_COUNT) {
            hasMore = false;
        }
        if (moments != null) {
            adapter.add(moments);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches onCreate, which registers the handler only when a friend id is set.
        if (friendId != 0) {
            WebSocketManager.getInstance().unregisterHandler(momentHandler);
        }
        if (selfMomentsDisposable != null) {
            selfMomentsDisposable.dispose();
        }
    }

    /**
     * One row per moment, its view type the moment's type; each holder class names its layout
     * with @LayoutId.
     */
    private static class CircleAdapter extends RecyclerView.Adapter<CircleBaseViewHolder> {

        /**
         * Rows in fetch order; each new page is appended at the end, so the last element is always
         * the paging cursor.
         */
        private final List<WechatFriendCircleResultModel> datas = new ArrayList<>();
        private String posterName;
        private String posterAvatar;

        void setPoster(String name, String avatar) {
            posterName = name;
            posterAvatar = avatar;
            // The poster is shown on every row, so all rows are rebound.
            notifyDataSetChanged();
        }

        void add(List<WechatFriendCircleResultModel> moments) {
            int start = datas.size();
            datas.addAll(moments);
            // Only the appended range is announced: 10 rows plus a page of 10 inserts positions 10
            // to 19.
            notifyItemRangeInserted(start, moments.size());
        }

        WechatFriendCircleResultModel getLast() {
            return datas.isEmpty() ? null : datas.get(datas.size() - 1);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the moment's own type code, mapped to a holder class in
            // holderClass.
            return datas.get(position).getItemType();
        }

        private static Class<? extends CircleBaseViewHolder> holderClass(int viewType) {
            switch (viewType) {
                case TYPE_IMAGE:
                    return MultiImageMomentsVH.class;
                case TYPE_WEB:
                    return WebMomentsVH.class;
                case TYPE_MUSIC:
                    return MusicMomentsVH.class;
                case TYPE_VIDEO:
                    return VideoMomentsVH.class;
                case TYPE_TEXT:
                default:
                    // Type 2 and any unknown code both get the text-only holder.
                    return TextOnlyMomentsVH.class;
            }
        }

        @NonNull
        @Override
        public CircleBaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Class<? extends CircleBaseViewHolder> clazz = holderClass(viewType);
            // Every holder class must carry @LayoutId; without it getAnnotation returns null and
            // this line throws.
            int contentId = clazz.getAnnotation(LayoutId.class).id();
            // Each row starts from the shared base layout; the holder's constructor inflates
            // contentId into its content area.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_item_base, parent, false);
            try {
                // Each holder needs a public (View, int) constructor; any reflection failure
                // becomes an IllegalStateException.
                Constructor<? extends CircleBaseViewHolder> constructor = clazz.getConstructor(View.class, int.class);
                return constructor.newInstance(itemView, contentId);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull CircleBaseViewHolder holder, int position) {
            holder.onBindData(datas.get(position), position, posterName, posterAvatar);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }
}
