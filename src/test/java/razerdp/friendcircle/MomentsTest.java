/*
 * Exercises the moments screen (FriendCircleActivity) under Robolectric against the server run by
 * Harness. The tests open it from the Find tab and from a friend's detail page, then check that a
 * pushed result for another friend is ignored. They also cover opening the photo browser and the
 * video screen from rows, rebinding a link row, and caching video snapshots. Each test logs in and
 * calls Screens.clearStarted first, then waits for started activities through
 * Screens.awaitStarted. The helpers rows and row turn the laid-out RecyclerView into view holders
 * that tests pick by class.
 */
package razerdp.friendcircle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.WechatFriendCircleEntityModel;
import cn.ac.alvario.model.WechatFriendCircleResultModel;
import cn.ac.alvario.model.cmd.CmdFetchMomentResult;
import cn.ac.alvario.ui.DetailActivity;
import cn.ac.alvario.ui.Screens;
import cn.ac.alvario.ui.customview.ItemLayout;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.utils.FileTool;

import com.google.gson.JsonObject;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import razerdp.friendcircle.activity.circledemo.FriendCircleActivity;
import razerdp.friendcircle.activity.circledemo.VideoViewActivity;
import razerdp.friendcircle.activity.photobrowse.PhotoBrowseActivity;
import razerdp.friendcircle.ui.viewholder.CircleBaseViewHolder;
import razerdp.friendcircle.ui.viewholder.MultiImageMomentsVH;
import razerdp.friendcircle.ui.viewholder.MusicMomentsVH;
import razerdp.friendcircle.ui.viewholder.TextOnlyMomentsVH;
import razerdp.friendcircle.ui.viewholder.VideoMomentsVH;
import razerdp.friendcircle.ui.viewholder.WebMomentsVH;

/** Moments against the stand-in server: the account's own from the Find tab, a friend's from the detail page. */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {
    /**
     * Account id used throughout. It is sent in the intent extras and the fetchMoment command, and
     * it appears in the video URL path /moments/201/.
     */
    private static final long ACCOUNT = 201;

    /**
     * Runs before every test, so each one starts logged in and with the started-activity record
     * cleared.
     */
    @Before
    public void setUp() throws Exception {
        Harness.login();
        Screens.clearStarted();
    }

    /** The rows of the moments list, laid out tall enough to hold them all, once count are there. */
    private static List<CircleBaseViewHolder> rows(FriendCircleActivity a, int count) {
        // The list is measured and laid out again on each poll at exactly 1080 by 20000 pixels, so
        // the RecyclerView creates a child for every item, not only those a small viewport would
        // fit.
        RecyclerView rv = a.findViewById(R.id.rv_moments);
        List<CircleBaseViewHolder> rows = new ArrayList<>();
        Screens.until(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 20000);
            // Rows are rebuilt on each round, so a partial list from an earlier round never
            // lingers.
            rows.clear();
            for (int i = 0; i < rv.getChildCount(); i++) {
                rows.add((CircleBaseViewHolder) rv.getChildViewHolder(rv.getChildAt(i)));
            }
            // Polling ends only on an exact match. With more or fewer rows it keeps trying until
            // the 20000 limit, and the assertion below then reports the count.
            return rows.size() == count;
        }, 20000);
        assertEquals("rows shown", count, rows.size());
        return rows;
    }

    /**
     * Returns the first holder of the class in list order. If the type is missing, the test fails
     * with an AssertionError naming the class.
     */
    private static <T> T row(List<CircleBaseViewHolder> rows, Class<T> cls) {
        for (CircleBaseViewHolder h : rows) {
            if (cls.isInstance(h)) return cls.cast(h);
        }
        throw new AssertionError("no " + cls.getSimpleName() + " row");
    }

    /** True when every child of the group (each an ImageView) has an image. */
    private static boolean showImages(ViewGroup group) {
        // An empty group counts as showing its images. A child that isn't an ImageView throws
        // ClassCastException.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((ImageView) group.getChildAt(i)).getDrawable() == null) return false;
        }
        return true;
    }

    private static String text(CircleBaseViewHolder h, int id) {
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    /** The account's own moments, started as the Find tab starts them. */
    private static List<CircleBaseViewHolder> ownMoments() {
        // These are the extras the Find tab is expected to send: the account id and a main id of
        // 0. In these tests, 0 yields the account's own five moments.
        Intent intent = new Intent(Screens.app(), FriendCircleActivity.class)
                .putExtra("intent_key_wechat_account_id", ACCOUNT)
                .putExtra("intent_key_main_id", 0L);
        return rows(Screens.open(intent), 5);
    }

    @Test
    public void findTabOpensTheAccountsMomentsWithEachRowType() {
        // A full MainActivity is built, because the Find tab and its moments entry live there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the online status comes from a poll every 10 s: move the clock a second a round
        assertTrue("account not online", Harness.idleUntil(() -> {
            // Each round advances the main looper's clock by one second, so the periodic status
            // poll runs without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Both conditions must hold: the account is selected and reported online.
            return TokenHolder.getInstance().getCurSelectWechatId() == ACCOUNT
                    && CloudUserManager.getInstance().getWechatUserStatusById(ACCOUNT);
        }, 30000));
        main.findViewById(R.id.tv_tab_find).performClick();
        // Idling lets the Find tab's view settle before its moments entry is clicked.
        Harness.idle();
        main.findViewById(R.id.il_moments).performClick();
        // awaitStarted hands back the started intent, and Screens.open then creates the activity
        // from it, so the test holds the instance.
        Intent intent = Screens.awaitStarted(FriendCircleActivity.class, 5000);
        assertNotNull("moments not started", intent);

        List<CircleBaseViewHolder> rows = rows(Screens.open(intent), 5);
        // newest first, one row per type
        List<Class<?>> types = new ArrayList<>();
        for (CircleBaseViewHolder h : rows) types.add(h.getClass());
        // The order follows the server's data, newest first: multi-image, text-only, link, music,
        // video.
        assertEquals(Arrays.asList(MultiImageMomentsVH.class, TextOnlyMomentsVH.class, WebMomentsVH.class,
                MusicMomentsVH.class, VideoMomentsVH.class), types);
        CircleBaseViewHolder first = rows.get(0);
        assertEquals("Alvario 销售", text(first, R.id.moments_nick));
        assertEquals("新品到货，欢迎咨询", text(first, R.id.moments_text));
        assertEquals("♥ 张伟, 李娜", text(first, R.id.moments_likes));
        assertEquals("张伟: 看起来不错", text(first, R.id.moments_comments));
        // The first moment's grid holds three image views.
        assertEquals(3, ((ViewGroup) first.itemView.findViewById(R.id.circle_image_container)).getChildCount());
        assertTrue(text(row(rows, WebMomentsVH.class), R.id.web_title).startsWith("链接"));
        // The text-only row's likes view is hidden with GONE, not left showing empty text.
        assertEquals(View.GONE, row(rows, TextOnlyMomentsVH.class).itemView.findViewById(R.id.moments_likes).getVisibility());
        // the grid's images come through the object store and show
        ViewGroup grid = first.itemView.findViewById(R.id.circle_image_container);
        // Grid images load asynchronously, so this polls until every child in the grid has a
        // drawable.
        assertTrue("grid images not shown", Screens.until(() -> showImages(grid), 20000));
    }

    @Test
    public void detailPageOpensTheFriendsMomentsThroughTheWebsocket() {
        // A bare Activity hosts the call, so the DetailActivity intent it starts can be taken from
        // its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DetailActivity.showUserDetailByFriendId(host, ACCOUNT, 301);
        DetailActivity detail = Screens.open(shadowOf(host).getNextStartedActivity());
        ViewGroup container = detail.findViewById(R.id.ll_info_item_container);
        View[] button = {null};
        // The detail page fills its container after loading. The last ItemLayout child found is
        // taken as the moments entry.
        assertTrue("no moments entry", Screens.until(() -> {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i) instanceof ItemLayout) button[0] = container.getChildAt(i);
            }
            return button[0] != null;
        }, 10000));
        button[0].performClick();
        Intent intent = Screens.awaitStarted(FriendCircleActivity.class, 5000);
        assertNotNull("moments not started", intent);

        // Friend 301 has two moments: a multi-image one and a text-only one liked by the account.
        List<CircleBaseViewHolder> rows = rows(Screens.open(intent), 2);
        assertTrue(rows.get(0) instanceof MultiImageMomentsVH);
        assertEquals("出差路上", text(rows.get(0), R.id.moments_text));
        assertEquals("张伟", text(rows.get(0), R.id.moments_nick));
        assertTrue(rows.get(1) instanceof TextOnlyMomentsVH);
        assertEquals("♥ Alvario 销售", text(rows.get(1), R.id.moments_likes));
        // The last fetchMoment command must name friend 301 and the account, which ties the rows
        // above to this request.
        List<JsonObject> sent = Harness.server().received("fetchMoment");
        JsonObject cmd = sent.get(sent.size() - 1);
        assertEquals(301, cmd.get("wechatFriendId").getAsLong());
        assertEquals(ACCOUNT, cmd.get("wechatAccountId").getAsLong());
    }

    @Test
    public void anotherFriendsMomentsResultStaysOutOfTheList() {
        // A main id of 301 opens friend 301's moments directly, which hold two rows.
        Intent intent = new Intent(Screens.app(), FriendCircleActivity.class)
                .putExtra("intent_key_wechat_account_id", ACCOUNT)
                .putExtra("intent_key_main_id", 301L);
        FriendCircleActivity a = Screens.open(intent);
        rows(a, 2);
        // This result is addressed to friend 302 of the same account and carries one moment of
        // type 2.
        CmdFetchMomentResult other = new CmdFetchMomentResult();
        other.wechatAccountId = ACCOUNT;
        other.wechatFriendId = 302;
        WechatFriendCircleResultModel moment = new WechatFriendCircleResultModel();
        moment.type = 2;
        other.result = Collections.singletonList(moment);
        // push must report a value above zero before the list is checked.
        assertTrue(Harness.push(other) > 0);
        // The condition never holds, so this simply runs pending work for 1000. If the result had
        // been added, the count below would show it.
        Screens.until(() -> false, 1000);
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.rv_moments)).getAdapter().getItemCount());
    }

    @Test
    public void tappingAGridImageOpensThePhotoBrowserAtThatImage() {
        ViewGroup grid = row(ownMoments(), MultiImageMomentsVH.class).itemView.findViewById(R.id.circle_image_container);
        File cache = FileTool.getIndividualImageCacheDirectory(Screens.app());
        // The test waits until 105-3.png is cached and non-empty before tapping, so the browser
        // opens with the third image's file ready.
        assertTrue("images not downloaded", Screens.until(() -> new File(cache, "105-3.png").length() > 0, 20000));
        // Child index 2 is the third image, so the browser must open at page 2 of 3.
        grid.getChildAt(2).performClick();
        Intent intent = Screens.awaitStarted(PhotoBrowseActivity.class, 5000);
        assertNotNull("photo browser not started", intent);

        PhotoBrowseActivity browser = Screens.open(intent);
        ViewPager pager = browser.findViewById(R.id.moments_photo_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // the pages the pager holds (the current one and its neighbour) show their images
        assertTrue("image not shown", Screens.until(() -> showImages(pager) && pager.getChildCount() == 2, 20000));
    }

    @Test
    public void tappingAVideoOpensTheVideoScreen() {
        // The video row is tapped on its snapshot view.
        row(ownMoments(), VideoMomentsVH.class).itemView.findViewById(R.id.circle_video_snap).performClick();
        Intent intent = Screens.awaitStarted(VideoViewActivity.class, 5000);
        assertNotNull("video screen not started", intent);

        VideoViewActivity video = Screens.open(intent);
        VideoView view = video.findViewById(R.id.moments_video_view);
        String url = intent.getStringExtra("intent_key_video_url");
        // The URL in the extra must end with the account's video path, and the VideoView must be
        // set to that same URI.
        assertTrue(url, url.endsWith("/moments/201/101.mp4"));
        assertEquals(url, shadowOf(view).getVideoURIString());
    }

    @Test
    public void aLinkRowBoundAgainKeepsItsLink() {
        // The link row is bound a second time through its own adapter at its current position. The
        // title must still hold exactly one URLSpan: not zero, and not one per bind.
        WebMomentsVH web = row(ownMoments(), WebMomentsVH.class);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<CircleBaseViewHolder> adapter =
                ((RecyclerView) web.itemView.getParent()).getAdapter();
        adapter.bindViewHolder(web, web.getAdapterPosition());
        Spanned title = (Spanned) ((TextView) web.itemView.findViewById(R.id.web_title)).getText();
        assertEquals(1, title.getSpans(0, title.length(), URLSpan.class).length);
    }

    @Test
    public void aVideoRowRecycledWhileItsSnapshotIsMadeCachesOnlyEachVideosOwnFrame() {
        VideoMomentsVH video = row(ownMoments(), VideoMomentsVH.class);
        String withFrame = "http://objects.alvario.test/moments/201/b.mp4";
        // A frame is registered only for b's URL, so a snapshot of a's URL yields no bitmap.
        ShadowMediaMetadataRetriever.addFrame(withFrame, new Hashtable<>(), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        // the snapshot jobs wait until triggered, so the row is bound again while the first one waits
        TestScheduler jobs = new TestScheduler();
        // Every new-thread scheduler becomes the TestScheduler, so the snapshot work queued by
        // both binds stays pending until triggerActions runs it together.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> jobs);
        try {
            video.onBindData(videoMoment("a", "http://objects.alvario.test/moments/201/a.mp4"), 0, "", null);
            video.onBindData(videoMoment("b", withFrame), 0, "", null);
            jobs.triggerActions();
        } finally {
            // Resetting in finally restores real new-thread schedulers even if a bind throws.
            RxJavaPlugins.setNewThreadSchedulerHandler(null);
        }
        File cache = FileTool.getIndividualImageCacheDirectory(Screens.app());
        // a's video has no frame: no snapshot is kept for it, so a later bind tries again
        assertFalse(new File(cache, "video_snap_a").exists());
        // b's snapshot must exist and be non-empty, showing the frame was written under b's own
        // snsId and not under a's.
        assertTrue(new File(cache, "video_snap_b").length() > 0);
    }

    private static WechatFriendCircleResultModel videoMoment(String snsId, String url) {
        // Builds a minimal moment with only an snsId and one URL. The snsId names the snapshot
        // file, as in video_snap_a and video_snap_b.
        WechatFriendCircleResultModel m = new WechatFriendCircleResultModel();
        m.momentEntity = new WechatFriendCircleEntityModel();
        m.momentEntity.snsId = snsId;
        m.momentEntity.urls = new String[]{url};
        return m;
    }
}
