/*
 * Exercises WechatMessageDao on a real Room database built from the app's UserDatabase with its
 * migration: inserts, paging by time, replace on the same id, unread counts kept in ChatLogRecord
 * rows, the shown-chats lists and send-state updates. Messages are built with msg, which fills the
 * shared columns, and every DAO call runs through io on one worker thread; the database is opened
 * before and closed after each test.
 */
package cn.ac.alvario.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import cn.ac.alvario.model.ChatLogRecord;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;
import cn.ac.alvario.utils.AppHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * WechatMessageDao_Impl through a UserDatabase opened as TokenHolder opens it (no main-thread
 * queries, so the calls run on a worker thread).
 */
@RunWith(RobolectricTestRunner.class)
public class WechatMessageDaoTest {
    /**
     * The wechat account id msg gives every message; the queries below filter on it.
     */
    private static final long ACC = 7;
    /**
     * A single thread runs the DAO calls in the order they are submitted, and never on the main
     * thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private UserDatabase db;
    private WechatMessageDao dao;

    @Before
    public void open() {
        // Built as the app builds a user database, with MIGRATION_1_2 registered.
        db = Room.databaseBuilder(AppHolder.getContext(), UserDatabase.class, "db_user_42.db")
                .addMigrations(UserDatabase.MIGRATION_1_2)
                .build();
        dao = db.messageDao();
    }

    @After
    public void close() {
        db.close();
        worker.shutdown();
    }

    private <T> T io(Callable<T> c) throws Exception {
        // get blocks until the call ends and rethrows its failure wrapped in an
        // ExecutionException, so a DAO error fails the test.
        return worker.submit(c).get();
    }

    /**
     * Fills the columns the queries use: content is "m" plus the id and createTime is wechatTime
     * in seconds, so id 3 at time 1003 gives "m3" and 1003000 ms. Returns the same object with its
     * own type so it can go straight into an insert.
     */
    private static <M extends ChatMessage> M msg(M m, long id, long friendId, long roomId, long time) {
        m.id = id;
        m.wechatAccountId = ACC;
        m.wechatFriendId = friendId;
        m.wechatChatroomId = roomId;
        m.wechatTime = time;
        m.content = "m" + id;
        m.createTime = new Date(time * 1000);
        return m;
    }

    /**
     * Message ids in list order, for comparing a page with Arrays.equals.
     */
    private static long[] ids(List<ChatMessage> list) {
        long[] r = new long[list.size()];
        for (int i = 0; i < r.length; i++) r[i] = list.get(i).id;
        return r;
    }

    @Test
    public void insertAndPageByTime() throws Exception {
        List<FriendChatMessage> friendMsgs = new ArrayList<>();
        // Messages 1 to 25 of friend 100 at times 1001 to 1025.
        for (int i = 1; i <= 25; i++) {
            friendMsgs.add(msg(new FriendChatMessage(), i, 100, 0, 1000 + i));
        }
        FriendChatMessage deleted = msg(new FriendChatMessage(), 26, 100, 0, 2000);
        deleted.isDeleted = true;
        FriendChatMessage other = msg(new FriendChatMessage(), 27, 101, 0, 1500);
        long[] rowIds = io(() -> {
            dao.insertAllFriend(friendMsgs);
            // The varargs insert returns one row id per message, hence the length of 2 below.
            return dao.insertFriend(deleted, other);
        });
        assertEquals(2, rowIds.length);

        // first page: the 20 newest of friend 100, newest first, the deleted row skipped
        List<ChatMessage> page1 = io(() -> dao.getChatMessageByFriendId(ACC, 100, Long.MAX_VALUE, 20));
        assertEquals(20, page1.size());
        assertEquals(25, page1.get(0).id);
        // Twenty rows run from 25 down to 6; message 26 at time 2000 would come first if deleted
        // rows were not skipped.
        assertEquals(6, page1.get(19).id);
        // the next page starts at the last time shown, inclusive
        List<ChatMessage> page2 = io(() -> dao.getChatMessageByFriendId(ACC, 100, page1.get(19).wechatTime, 20));
        assertTrue(Arrays.equals(new long[]{6, 5, 4, 3, 2, 1}, ids(page2)));

        // columns come back as stored
        ChatMessage read = io(() -> dao.getFriendMsgByMessageId(3));
        assertEquals("m3", read.content);
        assertEquals(new Date(1003 * 1000L), read.createTime);
        assertFalse(read.isDeleted);
        // Id 3 exists only in the friend table, so the chat room lookup finds nothing.
        assertNull(io(() -> dao.getChatroomMsgByMessageId(3)));
        // Both 26 and 27 come back although 26 is deleted, and 999 is simply absent: this lookup
        // does not skip deleted rows.
        assertEquals(2, io(() -> dao.getFriendMsgInMessageId(26, 27, 999)).size());

        // a replace on the same id overwrites
        FriendChatMessage replaced = msg(new FriendChatMessage(), 3, 100, 0, 1003);
        replaced.content = "edited";
        io(() -> dao.insertFriend(replaced));
        assertEquals("edited", io(() -> dao.getFriendMsgByMessageId(3)).content);

        // chat rooms page in their own table
        io(() -> {
            // Chat room ids 1 and 2 also exist as friend messages; the separate table keeps them
            // apart.
            dao.insertChatRoom(msg(new ChatroomChatMessage(), 1, 0, 300, 900), msg(new ChatroomChatMessage(), 2, 0, 300, 950));
            return null;
        });
        assertTrue(Arrays.equals(new long[]{2, 1}, ids(io(() -> dao.getChatMessageByChatroomId(ACC, 300, 950, 20)))));
        // Bound 950 still includes message 2 at time 950; 949 leaves only message 1.
        assertTrue(Arrays.equals(new long[]{1}, ids(io(() -> dao.getChatMessageByChatroomId(ACC, 300, 949, 20)))));

        io(() -> {
            dao.deleteFriendById(27);
            return null;
        });
        assertNull(io(() -> dao.getFriendMsgByMessageId(27)));
    }

    @Test
    public void unreadCountAndShownChats() throws Exception {
        io(() -> {
            dao.insertFriend(msg(new FriendChatMessage(), 1, 100, 0, 1000), msg(new FriendChatMessage(), 2, 101, 0, 1100));
            return null;
        });
        // There is no record yet, so the count is 0 although the chat has a message: unread counts
        // come from ChatLogRecord rows, not from message rows.
        assertEquals(0, (int) io(() -> dao.getUnReadCount(ACC, 100, 0)));

        // The third argument is the chat type as in getUnReadCount; true in the last one, as for
        // chat 101 below, takes a chat out of the shown list.
        ChatLogRecord record = new ChatLogRecord(ACC, 100, 0, false);
        record.unReadCount = 3;
        io(() -> {
            dao.updateRecordShow(record);
            return null;
        });
        assertEquals(3, (int) io(() -> dao.getUnReadCount(ACC, 100, 0)));
        // same chat id as a chat room is another record
        assertEquals(0, (int) io(() -> dao.getUnReadCount(ACC, 100, 1)));
        List<ChatLogRecord> unread = io(() -> dao.getAllUnreadRecord());
        assertEquals(1, unread.size());
        assertEquals(100, unread.get(0).chatId);

        // both chats shown, newest first; a hidden one drops out
        assertTrue(Arrays.equals(new long[]{2, 1}, ids(io(() -> dao.getShowFriendMessageByUser(ACC)))));
        io(() -> {
            dao.updateRecordShow(Arrays.asList(new ChatLogRecord(ACC, 101, 0, true)));
            return null;
        });
        assertTrue(Arrays.equals(new long[]{1}, ids(io(() -> dao.getShowFriendMessageByUser(ACC)))));

        io(() -> {
            // Marking chat 100 read sets its count to 0, which also takes it out of
            // getAllUnreadRecord.
            dao.setMessageReaded(ACC, 100, 0);
            return null;
        });
        assertEquals(0, (int) io(() -> dao.getUnReadCount(ACC, 100, 0)));
        assertTrue(io(() -> dao.getAllUnreadRecord()).isEmpty());
    }

    @Test
    public void sendStateUpdate() throws Exception {
        io(() -> {
            dao.insertFriend(msg(new FriendChatMessage(), 5, 100, 0, 1000), msg(new FriendChatMessage(), 6, 100, 0, 1001));
            dao.insertChatRoom(msg(new ChatroomChatMessage(), 5, 0, 300, 1000));
            // Sets send status 2 and wechatTime 1234567 on friend message 5 only; content stays
            // "m5".
            dao.updateFriendMsgSendStateById(5, 2, 1234567);
            return null;
        });
        ChatMessage updated = io(() -> dao.getFriendMsgByMessageId(5));
        assertEquals(2, updated.sendStatus);
        assertEquals(1234567, updated.wechatTime);
        assertEquals("m5", updated.content);
        // only that row of that table
        assertEquals(0, io(() -> dao.getFriendMsgByMessageId(6)).sendStatus);
        ChatMessage room = io(() -> dao.getChatroomMsgByMessageId(5));
        assertNotNull(room);
        // The chat room row with the same id 5 keeps status 0, so the friend update touches one
        // table only.
        assertEquals(0, room.sendStatus);
        io(() -> {
            dao.updateChatroomMsgSendStateById(5, 3, 99);
            return null;
        });
        assertEquals(3, io(() -> dao.getChatroomMsgByMessageId(5)).sendStatus);
    }

    @Test
    public void shownChatsTakeTheNewestMessageOfTheirOwnRecord() throws Exception {
        // Newer than ACC's messages, but under account ACC + 1, so it must not show for ACC; the
        // same holds for the room row below.
        FriendChatMessage otherAcc = msg(new FriendChatMessage(), 4, 100, 0, 3000);
        otherAcc.wechatAccountId = ACC + 1;
        ChatroomChatMessage roomOtherAcc = msg(new ChatroomChatMessage(), 4, 0, 100, 3000);
        roomOtherAcc.wechatAccountId = ACC + 1;
        io(() -> {
            dao.insertFriend(msg(new FriendChatMessage(), 1, 100, 0, 1000), msg(new FriendChatMessage(), 2, 100, 0, 1200),
                    msg(new FriendChatMessage(), 3, 100, 0, 1100), otherAcc);
            dao.insertChatRoom(msg(new ChatroomChatMessage(), 1, 0, 100, 1000), msg(new ChatroomChatMessage(), 2, 0, 100, 1200),
                    msg(new ChatroomChatMessage(), 3, 0, 100, 1100), roomOtherAcc);
            return null;
        });
        // One row per chat: the newest of ACC's three, id 2 at time 1200, not message 4 of the
        // other account.
        assertTrue(Arrays.equals(new long[]{2}, ids(io(() -> dao.getShowFriendMessageByUser(ACC)))));
        assertTrue(Arrays.equals(new long[]{2}, ids(io(() -> dao.getShowChatroomMessageByUser(ACC)))));

        // a shown record of the chat room with the friend's id does not take the friend's place, nor the other way
        io(() -> {
            // A shown record for chat room 100 (type 1) must not change the friend list.
            dao.updateRecordShow(new ChatLogRecord(ACC, 100, 1, false));
            return null;
        });
        assertTrue(Arrays.equals(new long[]{2}, ids(io(() -> dao.getShowFriendMessageByUser(ACC)))));
        io(() -> {
            // Read-marking the room record and storing a friend record must not change the chat
            // room list.
            dao.setMessageReaded(ACC, 100, 1);
            dao.updateRecordShow(new ChatLogRecord(ACC, 100, 0, false));
            return null;
        });
        assertTrue(Arrays.equals(new long[]{2}, ids(io(() -> dao.getShowChatroomMessageByUser(ACC)))));
    }
}
