/*
 * Tests the sessions and contacts tabs, the friend detail screen, contact changes pushed by the
 * server, a cached friend lookup and the divider drawing. Each test logs in and closes its screens
 * afterwards. Lists are found and tapped through row, which first lays the RecyclerView out at
 * 1080 by 4000 px, because the activities have no real window to do it. Server-driven changes go
 * through Harness.push or Harness.server() and are checked by polling the list until the expected
 * row appears. Other helpers read a row's text as empty when its view is hidden, and build
 * contact-change commands for account 201.
 */
package cn.ac.alvario.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.business.NewMessageBean;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.WechatGroupingModel;
import cn.ac.alvario.model.cmd.CmdFriendInfoChanged;
import cn.ac.alvario.ui.chat.ChatActivity;
import cn.ac.alvario.ui.customview.RecycleViewDivider;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.ui.user.ContactFragment;
import cn.ac.alvario.ui.user.ContactListAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** The sessions and contacts tabs and the friend detail against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    /**
     * The account expected to be selected after login; the server's pushes and commands in these
     * tests target it.
     */
    private static final long ACCOUNT = 201;

    @Before
    public void setUp() {
        Harness.login();
    }

    @After
    public void tearDown() {
        Harness.closeAll();
    }

    private ActivityController<MainActivity> openMain() {
        ActivityController<MainActivity> c = Harness.open(MainActivity.class, null);
        // The tabs show data for the selected account, so this waits until account 201 is
        // selected.
        assertTrue("no account selected", Harness.idleUntil(() -> TokenHolder.getInstance().getCurSelectWechatId() == ACCOUNT, 20000));
        return c;
    }

    static void layout(View v) {
        // Exact 1080 by 4000 px specs let a detached view measure itself. The large height keeps
        // more rows attached, and row only sees attached rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** The laid-out row of the list that shows this text, or null. */
    static View row(RecyclerView rv, String text) {
        // Lays out first so that adapter changes made since the last pass appear as child views.
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            ArrayList<View> found = new ArrayList<>();
            // Android matches a TextView when its text contains the searched text, ignoring case.
            // So "王芳" also finds a row whose text holds more than the name.
            child.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return child;
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        TextView tv = row.findViewById(id);
        // A hidden view reads as "", so a hidden unread count compares equal to isEmpty().
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
    }

    private static void tap(RecyclerView rv, View row) {
        // The row's left and top are in the list's coordinates, so the centre point is correct for
        // events sent to the list.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        // The events go through the RecyclerView's touch dispatch, so item touch listeners
        // attached to the list receive them; performClick on the row would bypass those listeners.
        rv.dispatchTouchEvent(down);
        rv.dispatchTouchEvent(up);
        // Obtained MotionEvents come from a pool and are returned to it here.
        down.recycle();
        up.recycle();
    }

    @Test
    public void sessionsTabListsAPushedMessageWithItsUnreadCountAndOpensIt() {
        ActivityController<MainActivity> mainController = openMain();
        MainActivity main = mainController.get();
        RecyclerView rv = main.findViewById(R.id.xrv_list);
        // Pushes one text message for account 201 from friend 303. The row that follows must show
        // the name 王芳 and an unread count of 1.
        Harness.server().pushNewMessage(ACCOUNT, 303, 0, 1, "明天能发货吗");

        assertTrue("no session row for the pushed message", Harness.idleUntil(() -> {
            View r = row(rv, "明天能发货吗");
            return r != null && text(r, R.id.tv_session_name).equals("王芳") && text(r, R.id.tv_session_unread).equals("1");
        }, 20000));
        // newest first
        View first = rv.getChildAt(0);
        // The list is ordered newest first, so the pushed message must be in the first child.
        assertEquals("明天能发货吗", text(first, R.id.tv_session_content));

        first.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ACCOUNT, intent.getLongExtra(ChatStarter.INTENT_KEY_WECHAT_ACCOUNT_ID, 0));
        assertEquals(303, intent.getLongExtra(ChatStarter.INTENT_KEY_FRIEND_ID, 0));
        // Type 0 is what the test expects for a single-friend chat, unlike the 1 sent for the
        // group in the search test.
        assertEquals(0, intent.getIntExtra(ChatStarter.INTENT_KEY_TYPE, -1));

        // the chat marks it read; back on the main screen the count is gone
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // The main screen is stopped, as it would be behind the chat, and idles 500 ms so the chat
        // has time to mark the message read.
        mainController.pause().stop();
        Harness.idleUntil(() -> false, 500);
        chat.pause().stop().destroy();
        // The count is expected to be refreshed when the main screen comes back into the
        // foreground.
        mainController.restart().start().resume();
        assertTrue("unread count stays after reading", Harness.idleUntil(() -> {
            View r = row(rv, "明天能发货吗");
            return r != null && text(r, R.id.tv_session_unread).isEmpty();
        }, 10000));
    }

    @Test
    public void contactsTabExpandsAGroupingAndOpensAFriendsDetail() {
        MainActivity main = openMain().get();
        main.findViewById(R.id.tv_tab_contact).performClick();
        RecyclerView rv = main.findViewById(R.id.rv_list);
        assertTrue("no grouping row", Harness.idleUntil(() -> row(rv, "重要客户 (1)") != null, 20000));
        // A grouping starts collapsed, so its friend's row is not in the list.
        assertNull("collapsed grouping shows its friend", row(rv, "张总(张伟)"));

        // The grouping row is expanded through a real touch on the list, not through performClick.
        tap(rv, row(rv, "重要客户 (1)"));
        // Idles after the tap so the expanded rows are bound before the list is searched.
        Harness.idle();
        View friend = row(rv, "张总(张伟)");
        assertNotNull("expanding shows no friend", friend);

        friend.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Harness.open(DetailActivity.class, intent).get();
        // The detail loads the friend asynchronously, so this polls for the nickname.
        assertTrue("detail shows no friend", Harness.idleUntil(() -> {
            TextView nick = detail.findViewById(R.id.tv_nickname);
            return nick != null && nick.getText().toString().equals("张伟");
        }, 10000));
        assertEquals("地区：浙江 杭州", ((TextView) detail.findViewById(R.id.tv_region)).getText().toString());
    }

    @Test
    public void aFriendTheServerRemovesLeavesAndOneItAddsJoinsTheContacts() {
        MainActivity main = openMain().get();
        main.findViewById(R.id.tv_tab_contact).performClick();
        RecyclerView rv = main.findViewById(R.id.rv_list);
        assertTrue(Harness.idleUntil(() -> row(rv, "未分组好友 (1)") != null, 20000));

        // The test expects change type 3 to remove friend 303, leaving 0 in the ungrouped header.
        Harness.push(friendChanged(303, 3));
        assertTrue("removed friend still listed", Harness.idleUntil(() -> row(rv, "未分组好友 (0)") != null, 10000));

        // The test expects change type 1 to add the friend back, bringing the header to 1.
        Harness.push(friendChanged(303, 1));
        assertTrue("added friend not listed", Harness.idleUntil(() -> row(rv, "未分组好友 (1)") != null, 10000));
        tap(rv, row(rv, "未分组好友 (1)"));
        Harness.idle();
        // The grouping must be expanded before its friend rows are attached.
        assertNotNull(row(rv, "王芳"));
    }

    private static CmdFriendInfoChanged friendChanged(long friendId, int changeType) {
        CmdFriendInfoChanged cmd = new CmdFriendInfoChanged();
        // Every command built here targets account 201 unless the caller changes wechatAccountId.
        cmd.wechatAccountId = ACCOUNT;
        cmd.wechatFriendId = friendId;
        cmd.changeType = changeType;
        return cmd;
    }

    @Test
    public void detailsSendMessageOpensTheChat() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The static entry point starts DetailActivity from any activity, so a bare host is enough
        // to capture the intent.
        DetailActivity.showUserDetailByFriendId(host, ACCOUNT, 302);
        Intent intent = shadowOf(host).getNextStartedActivity();
        DetailActivity detail = Harness.open(DetailActivity.class, intent).get();
        // The send button is added after the friend loads, so this searches the whole window for
        // its text until it appears.
        assertTrue("no send button", Harness.idleUntil(() -> {
            ArrayList<View> found = new ArrayList<>();
            detail.getWindow().getDecorView().findViewsWithText(found, "发消息", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 10000));
        ArrayList<View> found = new ArrayList<>();
        detail.getWindow().getDecorView().findViewsWithText(found, "发消息", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();

        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ACCOUNT, chat.getLongExtra(ChatStarter.INTENT_KEY_WECHAT_ACCOUNT_ID, 0));
        assertEquals(302, chat.getLongExtra(ChatStarter.INTENT_KEY_FRIEND_ID, 0));
        assertEquals(0, chat.getIntExtra(ChatStarter.INTENT_KEY_TYPE, -1));
        // Sending a message also finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aFriendAddedUnderTheOtherAccountStaysOutOfTheContacts() {
        MainActivity main = openMain().get();
        main.findViewById(R.id.tv_tab_contact).performClick();
        RecyclerView rv = main.findViewById(R.id.rv_list);
        assertTrue(Harness.idleUntil(() -> row(rv, "未分组好友 (1)") != null, 20000));
        CmdFriendInfoChanged cmd = friendChanged(305, 1);
        cmd.wechatAccountId = 202;
        Harness.push(cmd);
        // idleUntil must run the full 3 s without the ungrouped count reaching 2, because the
        // friend belongs to account 202 and not to the shown account 201.
        assertFalse("the other account's friend is listed", Harness.idleUntil(() -> row(rv, "未分组好友 (2)") != null, 3000));
    }

    @Test
    public void aMessageOfAnotherChatTypeLeavesTheAppRunning() {
        MainActivity main = openMain().get();
        main.findViewById(R.id.tv_tab_contact).performClick();
        Harness.idle();
        // The contacts fragment is found by its tag main_page_1, so it must already have been
        // added by tapping the contacts tab.
        ContactFragment contacts = (ContactFragment) main.getSupportFragmentManager().findFragmentByTag("main_page_1");
        // Calls the fragment directly with a NewMessageBean, bypassing the server.
        contacts.onNewMessage(new NewMessageBean(ACCOUNT, 2, 1));
        // The shadow records killProcess calls, so any attempt to kill the app during these 2 s
        // fails the test.
        assertFalse(Harness.idleUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 2000));
    }

    @Test
    public void groupingsWithOneSortIndexCompareOneWay() throws Exception {
        ContactListAdapter adapter = new ContactListAdapter();
        // The comparator is private and is reached by reflection.
        Method compare = ContactListAdapter.class.getDeclaredMethod("groupingCompare", WechatGroupingModel.class, WechatGroupingModel.class);
        compare.setAccessible(true);
        // Both groupings keep their default sort index and differ only by id, 601 against 602.
        WechatGroupingModel a = new WechatGroupingModel(), b = new WechatGroupingModel();
        a.id = 601;
        b.id = 602;
        int ab = (int) compare.invoke(adapter, a, b), ba = (int) compare.invoke(adapter, b, a);
        // Releases the adapter before asserting, so a failing assertion does not leave it
        // unreleased.
        adapter.release();
        // The comparator must be antisymmetric: if compare(a, b) is -1, then compare(b, a) must be
        // 1. Two results of 0 also pass.
        assertEquals(-Integer.signum(ab), Integer.signum(ba));
    }

    @Test
    public void aFriendTheServerDoesNotFindIsAnsweredOnTheMainThread() {
        Thread[] answeredOn = {null};
        // Friend 399 is one the server does not find; the callback records the thread it runs on.
        UserInfoCache.getInstance().getWechatFriendById(ACCOUNT, 399, f -> answeredOn[0] = Thread.currentThread());
        assertTrue(Harness.idleUntil(() -> answeredOn[0] != null, 10000));
        // Even a failed lookup must answer on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), answeredOn[0]);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void detailsDividersAreEightDpTall() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DetailActivity.showUserDetailByFriendId(host, ACCOUNT, 302);
        // Opens the detail from a bare host, as the send-message test does, so the test relies
        // only on the intent.
        DetailActivity detail = Harness.open(DetailActivity.class, shadowOf(host).getNextStartedActivity()).get();
        ViewGroup box = detail.findViewById(R.id.ll_info_item_container);
        assertTrue(Harness.idleUntil(() -> box.getChildCount() > 1, 10000));
        // At xhdpi the density is 2, so an 8 dp divider is 16 px tall. The divider is expected as
        // the container's second child.
        assertEquals(16, box.getChildAt(1).getLayoutParams().height);
    }

    @Test
    public void aVerticalListsDividerLiesUnderEachRow() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        // A vertical divider 4 px thick in red, on a list of two rows that are each 100 px tall.
        rv.addItemDecoration(new RecycleViewDivider(host, LinearLayoutManager.VERTICAL, 4, Color.RED));
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(v) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        layout(rv);
        List<RectF> bars = new ArrayList<>();
        // The anonymous Canvas keeps only rectangles drawn with a red paint, so other drawing does
        // not affect the check.
        rv.getItemDecorationAt(0).onDraw(new Canvas() {
            @Override
            public void drawRect(float l, float t, float r, float b, @NonNull Paint paint) {
                if (paint.getColor() == Color.RED) {
                    bars.add(new RectF(l, t, r, b));
                }
            }
        }, rv, new RecyclerView.State());
        // The first row spans 0 to 100 px, so its divider must run from 100 to 104 px across the
        // full 1080 px width.
        assertEquals(new RectF(0, 100, 1080, 104), bars.get(0));
    }
}
