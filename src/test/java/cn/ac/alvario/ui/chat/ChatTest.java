/*
 * Drives the chat screen end to end under Robolectric. Each test logs in through Harness, opens
 * ChatActivity with an intent from ChatStarter or a hand-built one, acts on its views, and then
 * waits with Harness.idleUntil for the list, the message store or the server to reach the expected
 * state. A row is only inspected after scrolling to its adapter position and forcing a measure and
 * layout, because RecyclerView binds holders only for laid-out positions. Messages are seeded
 * straight into the DAO on a background thread before the screen opens, so the first page load
 * picks them up. tearDown closes every screen, so later tests start without a live chat.
 */
package cn.ac.alvario.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;
import cn.ac.alvario.ui.mine.CommonH5Activity;
import cn.ac.alvario.ui.transfer.TransferAccountActivity;
import cn.ac.alvario.utils.FileTool;

import com.xhsemoticonskeyboard.userdef.SimpleUserdefEmoticonsKeyBoard;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The chat screen against the stand-in server: text, pushed messages, history, rows, emoji, cards, transfer. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Account used by the two-argument openChat; tests that need another account pass it
     * explicitly.
     */
    private static final long ACCOUNT = 201;

    @Before
    public void setUp() {
        Harness.login();
    }

    @After
    public void tearDown() {
        // Closes all screens after each test. closingTheChatEndsItsThreads also calls closeAll
        // mid-test and expects the chat threads to end.
        Harness.closeAll();
    }

    /**
     * Shortcut for chats of the default ACCOUNT.
     */
    private ChatActivity openChat(long chatId, int type) {
        return openChat(ACCOUNT, chatId, type);
    }

    /**
     * Opens a chat the way the app does. ChatStarter is asked to start it from a plain host
     * activity, and the fired intent is taken from the shadow and checked to target ChatActivity.
     * The intent is then launched through Harness so the activity gets a full lifecycle. Type 0 is
     * a friend chat and 1 a chatroom in the tests below.
     */
    private ChatActivity openChat(long account, long chatId, int type) {
        // started, as the lists start it, from a screen
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChatStarter.startChat(host, account, chatId, type);
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not see it.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return Harness.open(ChatActivity.class, intent).get();
    }

    private static int count(ChatActivity a) {
        // Counts every row the adapter holds, not just the laid-out ones.
        return a.mRvChat.getAdapter().getItemCount();
    }

    /** The shown message with this id, laid out (scrolled to), or null. */
    private static BaseMessageItemHolder row(ChatActivity a, long id) {
        // Adapter ids are message ids here. The match is scrolled to and laid out first, because
        // findViewHolderForAdapterPosition returns null for a position without a bound holder.
        // Scrolling to the oldest shown row is also what triggers the history paging that the
        // paging tests rely on.
        RecyclerView.Adapter<?> adapter = a.mRvChat.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == id) {
                a.mRvChat.scrollToPosition(i);
                layout(a.mRvChat);
                return (BaseMessageItemHolder) a.mRvChat.findViewHolderForAdapterPosition(i);
            }
        }
        return null;
    }

    private static void layout(View v) {
        // Fixed 1080 by 1800 EXACTLY specs give the view a size without a window pass, so
        // RecyclerView binds its children.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1800);
    }

    private static <T extends View> T viewWithText(View root, String text, Class<T> type) {
        ArrayList<View> found = new ArrayList<>();
        // Matches content descriptions as well as text, so icon-only keys such as an emoticon
        // ImageView can be found. The first match of the wanted class wins, and a miss fails the
        // test.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) {
            if (type.isInstance(v)) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shows " + text);
    }

    private static FriendChatMessage friendMessage(long id, long account, long friendId, int msgType, String content, long time) {
        // Builds an unsaved friend message with only the fields the DAO and rows use; isSend and
        // sendStatus keep their defaults unless the caller sets them.
        FriendChatMessage m = new FriendChatMessage();
        m.id = id;
        m.wechatAccountId = account;
        m.wechatFriendId = friendId;
        m.msgType = msgType;
        m.content = content;
        m.wechatTime = time;
        return m;
    }

    @Test
    public void sentTextGoesFromSendingToSentWithTheServersId() {
        ChatActivity a = openChat(301, 0);
        // The result is not asserted, so a chat with no history only costs the timeout and starts
        // from a count of 0.
        Harness.idleUntil(() -> count(a) > 0, 5000);
        int before = count(a);
        EditText input = a.ekBar.getEtChat();
        input.setText("请发一下报价");
        // Non-empty text must make the send button visible before it is clicked.
        assertEquals(View.VISIBLE, a.ekBar.getBtnSend().getVisibility());
        // the device's delivery report waits till the test lets it go
        Harness.server().holdDeliveryReports(true);
        ChatMessage sent;
        // try/finally releases held reports even when an assertion fails, so later waits are not
        // stuck behind them.
        try {
            a.ekBar.getBtnSend().performClick();
            // The input clears as soon as the message is queued.
            assertEquals("", input.getText().toString());

            assertTrue(Harness.idleUntil(() -> count(a) == before + 1, 10000));
            // Position 0 is the newest message. The waits below poll fields of this same object,
            // so they rely on the screen updating it in place.
            sent = row(a, a.mRvChat.getAdapter().getItemId(0)).getMessage();
            assertEquals("请发一下报价", sent.content);
            assertTrue(sent.isSend);
            // stored by the server, not yet delivered: still a spinner
            assertTrue(Harness.idleUntil(() -> sent.id > 0, 10000));
            // Status 1 is the in-flight state: the server has assigned a positive id, but the
            // delivery report is still held.
            assertEquals(1, sent.sendStatus);
            ViewGroup spinner = row(a, sent.id).itemView.findViewById(R.id.fl_chat_list_item_end_container);
            // One child in the end container is the progress indicator; a delivered row has none.
            assertEquals(1, spinner.getChildCount());
        } finally {
            Harness.server().holdDeliveryReports(false);
        }
        // Once reports flow again, status 0 marks delivery.
        assertTrue(Harness.idleUntil(() -> sent.sendStatus == 0, 10000));
        assertEquals("请发一下报价", Harness.server().message(sent.id).get("content").getAsString());
        assertEquals(before + 1, count(a));
        BaseMessageItemHolder holder = row(a, sent.id);
        assertEquals("请发一下报价", ((TextView) holder.itemView.findViewById(R.id.tv_chat_list_item_message)).getText().toString());
        ViewGroup status = holder.itemView.findViewById(R.id.fl_chat_list_item_end_container);
        assertEquals(0, status.getChildCount());
        // an own message is mirrored: avatar on the right
        assertEquals(View.LAYOUT_DIRECTION_RTL, holder.itemView.getLayoutDirection());
        // the stored row is the server's, the temporary one is gone
        List<ChatMessage> stored = Harness.background(() ->
                ChatManager.getInstance().messageDao().getChatMessageByFriendId(ACCOUNT, 301, Long.MAX_VALUE, 20));
        assertEquals(sent.id, stored.get(0).id);
        // with the delivery time the device reported
        assertEquals(Harness.server().message(sent.id).get("wechatTime").getAsLong(), stored.get(0).wechatTime);
        // Each remaining row is checked so that a leftover temporary copy with the same text
        // fails. This assumes the chat had no earlier message with that text.
        for (ChatMessage m : stored.subList(1, stored.size())) {
            assertFalse("temporary row left: " + m, "请发一下报价".equals(m.content));
        }
    }

    @Test
    public void messageTheServerPushesAppearsInTheOpenChat() {
        // an own message whose send failed earlier
        FriendChatMessage failed = friendMessage(-1500000000000L, ACCOUNT, 302, 1, "没发出去", 1500000000000L);
        failed.isSend = true;
        failed.sendStatus = 2;
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllFriend(Collections.singletonList(failed)));
        ChatActivity a = openChat(302, 0);
        assertTrue(Harness.idleUntil(() -> row(a, failed.id) != null, 5000));
        // Returns the server id of a message pushed into friend 302's chat while it is open; the
        // content carries an emoticon code.
        long id = Harness.server().pushNewMessage(ACCOUNT, 302, 0, 1, "我到店里了[微笑]");

        // The pushed message must become the newest row, at position 0.
        assertTrue(Harness.idleUntil(() -> count(a) > 0 && a.mRvChat.getAdapter().getItemId(0) == id, 10000));
        // stored and acknowledged; read, as the chat shows it
        assertTrue(Harness.idleUntil(() -> !Harness.server().isUnfetched(id), 5000));
        // An unread count of 0 shows that the open chat marks incoming messages read.
        assertEquals(0, (int) Harness.background(() -> ChatManager.getInstance().messageDao()
                .getUnReadCount(ACCOUNT, 302, ChatSession.CHAT_TYPE_FRIEND)));
        TextView text = row(a, id).itemView.findViewById(R.id.tv_chat_list_item_message);
        assertEquals("我到店里了[微笑]", text.getText().toString());
        // The emoticon code stays in the text but is drawn with exactly one ImageSpan.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
        // rebinding keeps one failure mark on the failed row
        ViewGroup status = row(a, failed.id).itemView.findViewById(R.id.fl_chat_list_item_end_container);
        assertEquals(1, status.getChildCount());
    }

    @Test
    public void scrollingUpLoadsOlderHistory() {
        List<FriendChatMessage> history = new ArrayList<>();
        // There are 45 messages one second apart. The id 770000+i grows with time, so 770045 is
        // the newest.
        for (int i = 1; i <= 45; i++) {
            history.add(friendMessage(770000 + i, ACCOUNT, 303, 1, "历史 " + i, 1600000000000L + i * 1000L));
        }
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllFriend(history));
        ChatActivity a = openChat(303, 0);
        // The first page holds 20 rows.
        assertTrue(Harness.idleUntil(() -> count(a) == 20, 5000));
        assertEquals(770045, a.mRvChat.getAdapter().getItemId(0));

        // Scrolling to position 19, the oldest shown row, requests the next page. The check is at
        // least 39 rows rather than an exact page size.
        row(a, a.mRvChat.getAdapter().getItemId(19));
        assertTrue(Harness.idleUntil(() -> count(a) >= 39, 5000));
        // Scrolling to the new oldest row loads the rest; all 45 end up shown, with 770001 last.
        row(a, a.mRvChat.getAdapter().getItemId(count(a) - 1));
        assertTrue(Harness.idleUntil(() -> count(a) == 45, 5000));
        assertEquals(770001, a.mRvChat.getAdapter().getItemId(44));
    }

    @Test
    public void anotherChatOpenedInTheScreenPagesItsHistoryAfterAOneMessageChat() {
        // Account 202's chat with 305 holds a single message, so its first page is short; that
        // chat is opened first.
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllFriend(Collections.singletonList(
                friendMessage(780001, 202, 305, 1, "只有一条", 1600000000000L))));
        List<FriendChatMessage> history = new ArrayList<>();
        for (int i = 1; i <= 45; i++) {
            history.add(friendMessage(770000 + i, ACCOUNT, 303, 1, "历史 " + i, 1600000000000L + i * 1000L));
        }
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllFriend(history));
        ChatActivity a = openChat(202, 305, 0);
        assertTrue(Harness.idleUntil(() -> row(a, 780001) != null, 5000));
        // The condition never holds, so this is a plain 300 ms wait that lets the one-message chat
        // settle before the switch.
        Harness.idleUntil(() -> false, 300);
        // the screen is single-top: the next chat comes as a new intent
        a.onNewIntent(new Intent(a, ChatActivity.class).putExtra(ChatStarter.INTENT_KEY_WECHAT_ACCOUNT_ID, ACCOUNT)
                .putExtra(ChatStarter.INTENT_KEY_FRIEND_ID, 303L).putExtra(ChatStarter.INTENT_KEY_TYPE, 0));
        // The new chat must load its own first page of 20 and then page further, so no paging
        // state from the short chat may carry over.
        assertTrue(Harness.idleUntil(() -> count(a) == 20, 5000));
        row(a, a.mRvChat.getAdapter().getItemId(19));
        assertTrue(Harness.idleUntil(() -> count(a) >= 39, 5000));
    }

    @Test
    public void closingTheChatEndsItsThreads() {
        // Threads are counted by name, so any that are still alive from other tests are in the
        // baseline.
        int before = chatThreads();
        openChat(301, 0);
        // Opening one chat starts exactly two named threads.
        assertEquals(before + 2, chatThreads());
        Harness.closeAll();
        // After closing, both threads must end within five seconds.
        assertTrue(Harness.idleUntil(() -> chatThreads() == before, 5000));
    }

    private static int chatThreads() {
        int n = 0;
        // Counts live threads named chat-worker or message-sender across the JVM's thread map.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("chat-worker") || t.getName().equals("message-sender")) n++;
        }
        return n;
    }

    @Test
    public void chatroomSystemMessageShowsAsText() {
        ChatroomChatMessage sys = new ChatroomChatMessage();
        sys.id = 990001;
        sys.wechatAccountId = ACCOUNT;
        sys.wechatChatroomId = 401;
        // msgType 90000 is shown as a system notice in tv_sys_content rather than in a message
        // bubble.
        sys.msgType = 90000;
        sys.content = "\"赵磊\"加入了群聊";
        sys.wechatTime = System.currentTimeMillis();
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllChatRoom(Collections.singletonList(sys)));
        // Type 1 opens chatroom 401 rather than a friend chat.
        ChatActivity a = openChat(401, 1);
        assertTrue(Harness.idleUntil(() -> row(a, 990001) != null, 5000));
        TextView text = row(a, 990001).itemView.findViewById(R.id.tv_sys_content);
        assertEquals("\"赵磊\"加入了群聊", text.getText().toString());
    }

    @Test
    public void emoticonIsInsertedAndDeletedAndBigEmoticonIsSentAsImage() {
        ChatActivity a = openChat(301, 0);
        SimpleUserdefEmoticonsKeyBoard kb = a.ekBar;
        EditText input = kb.getEtChat();
        input.setText("好");
        // The cursor goes after the one character, so the emoticon is inserted at the end.
        input.setSelection(1);
        // Opens the emoticon panel by its labelled tab.
        viewWithText(kb, "表情", TextView.class).performClick();
        viewWithText(kb, "[微笑]", ImageView.class).performClick();
        assertEquals("好[微笑]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        // Position 5 is one character plus the four-character code, so the cursor has moved past
        // the inserted code.
        assertEquals(5, input.getSelectionStart());
        // One delete removes the whole code, not just its closing bracket.
        viewWithText(kb, "删除", TextView.class).performClick();
        assertEquals("好", input.getText().toString());

        int before = count(a);
        ViewGroup toolbar = kb.getEmoticonsToolBarView();
        // The set buttons are either the toolbar's only child or its second child. Index 1 within
        // them is the set whose emoticons are sent as images.
        ViewGroup sets = (ViewGroup) toolbar.getChildAt(toolbar.getChildCount() == 1 ? 0 : 1);
        sets.getChildAt(1).performClick();
        // Tapping a big emoticon sends it at once as a new message, not as input text.
        viewWithText(kb, "[赞]", ImageView.class).performClick();
        assertTrue(Harness.idleUntil(() -> count(a) == before + 1, 10000));
        ChatMessage image = row(a, a.mRvChat.getAdapter().getItemId(0)).getMessage();
        // msgType 3 is an image message, the same type the image tests in MediaTest check.
        assertEquals(3, image.msgType);
        // The image is done once its content is an http URL and its status is 0.
        assertTrue(Harness.idleUntil(() -> image.content.startsWith("http") && image.sendStatus == 0, 15000));
    }

    @Test
    public void fileCardDownloadsIntoTheFilesCacheAndLinkCardOpensThePage() throws Exception {
        File upload = new File(RuntimeEnvironment.getApplication().getCacheDir(), "报价单.txt");
        java.nio.file.Files.write(upload.toPath(), "price list".getBytes("UTF-8"));
        String[] url = new String[1];
        // A real upload comes first, so the card points at a URL the download can reach.
        cn.ac.alvario.net.OssService.getInstance().uploadFileBiu("weremote/test/quote.txt", upload.getAbsolutePath(),
                new cn.ac.alvario.net.OssService.StateCallback() {
                    @Override public void onSuccess(String key, String u) { url[0] = u; }
                    // The failure text is not http, so the wait ends and the next assert reports
                    // it.
                    @Override public void onFailure(String msg) { url[0] = "failed " + msg; }
                });
        assertTrue(Harness.idleUntil(() -> url[0] != null, 10000));
        assertTrue(url[0], url[0].startsWith("http"));
        // msgType 49 rows carry a JSON card. A file card gets a download action and a link card an
        // open action.
        List<FriendChatMessage> cards = java.util.Arrays.asList(
                friendMessage(660001, 202, 304, 49, "{\"title\":\"报价单\",\"type\":\"file\",\"url\":\"" + url[0] + "\"}", 1700000000000L),
                friendMessage(660002, 202, 304, 49, "{\"title\":\"使用指南\",\"type\":\"link\",\"url\":\"http://127.0.0.1/pages/guide.html\"}", 1700000001000L));
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllFriend(cards));
        ChatActivity a = openChat(202, 304, 0);
        assertTrue(Harness.idleUntil(() -> row(a, 660001) != null, 5000));

        TextView download = row(a, 660001).itemView.findViewById(R.id.tv_chat_list_item_file_download);
        assertEquals("下载", download.getText().toString());
        download.performClick();
        // The file is named after the last segment of the object key, quote.txt, not the uploaded
        // local file's name, and goes under alvario/files in the app's own cache.
        File expected = new File(FileTool.getOwnCacheDirectory(a, "alvario/files"), "quote.txt");
        // The toast naming the saved path is the signal that the download finished.
        assertTrue(Harness.idleUntil(() -> ("文件下载到:" + expected.getAbsolutePath()).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("price list", new String(java.nio.file.Files.readAllBytes(expected.toPath()), "UTF-8"));

        TextView open = row(a, 660002).itemView.findViewById(R.id.tv_chat_list_item_file_download);
        assertEquals("打开", open.getText().toString());
        open.performClick();
        // The URL is only looked for as text in the extras, so the extra's key does not matter.
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(CommonH5Activity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getExtras().toString().contains("http://127.0.0.1/pages/guide.html"));
    }

    @Test
    public void fileCardRowReboundToUnreadableContentShowsTheErrorAndIgnoresTaps() {
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllFriend(Collections.singletonList(
                friendMessage(660011, 202, 304, 49, "{\"title\":\"报价单\",\"type\":\"file\",\"url\":\"http://127.0.0.1/q.txt\"}", 1700000000000L))));
        ChatActivity a = openChat(202, 304, 0);
        assertTrue(Harness.idleUntil(() -> row(a, 660011) != null, 5000));
        BaseMessageItemHolder holder = row(a, 660011);
        // refreshItem rebinds the same holder to a card message whose content is plain text, not
        // JSON.
        holder.refreshItem(friendMessage(660012, 202, 304, 49, "报价单见附件", 1700000001000L));
        // After the failed parse, the name field shows the error text.
        assertEquals("文件或URL解析出错", ((TextView) holder.itemView.findViewById(R.id.tv_chat_list_item_file_name)).getText().toString());
        holder.itemView.findViewById(R.id.tv_chat_list_item_file_download).performClick();
        // Idling runs any work the tap posted, so an exception from it would surface in this test.
        Harness.idle();
    }

    @Test
    public void transferToAnotherAccountClosesTheChat() {
        ChatActivity a = openChat(202, 305, 0);
        // Opens the more panel, whose visible apps grid holds the actions.
        viewWithText(a.ekBar, "更多", TextView.class).performClick();
        GridView apps = findApps(a.ekBar);
        // Item 2 starts the transfer screen for a result.
        apps.performItemClick(null, 2, 2);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(TransferAccountActivity.class.getName(), started.intent.getComponent().getClassName());

        TransferAccountActivity t = Harness.open(TransferAccountActivity.class, started.intent).get();
        RecyclerView list = t.findViewById(R.id.recycler);
        // committing with nothing picked only asks for a pick
        t.findViewById(R.id.bt_commit).performClick();
        // Still not finishing shows the screen stayed open.
        assertFalse(t.isFinishing());

        // The account list arrives asynchronously.
        assertTrue(Harness.idleUntil(() -> list.getAdapter().getItemCount() > 0, 10000));
        layout(list);
        View pick = viewWithText(list, "kefu02", TextView.class);
        ((View) pick.getParent()).performClick();
        Harness.idle();
        layout(list);
        assertTrue(((View) viewWithText(list, "kefu02", TextView.class).getParent()).isSelected());
        ((EditText) t.findViewById(R.id.et_comment)).setText("请跟进");
        t.findViewById(R.id.bt_commit).performClick();
        assertTrue(Harness.idleUntil(t::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());

        // The server records the allot request with chat 305, the picked account's id 102 and the
        // comment.
        com.google.gson.JsonObject allot = Harness.server().received("allot").get(0);
        assertEquals(305, allot.get("id").getAsLong());
        assertEquals(102, allot.get("toAccountId").getAsLong());
        assertEquals("请跟进", allot.get("comment").getAsString());

        // Handing RESULT_OK back to the chat must make it finish.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    /**
     * Depth-first search for the first visible GridView, so a hidden grid of another panel is
     * skipped.
     */
    private static GridView findApps(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof GridView && v.getVisibility() == View.VISIBLE) {
                return (GridView) v;
            }
            if (v instanceof ViewGroup) {
                GridView g = findApps((ViewGroup) v);
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }
}
