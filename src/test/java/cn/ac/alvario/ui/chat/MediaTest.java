/*
 * Exercises image and voice messages through the chat screen and the screens around it: picking,
 * capturing, receiving, saving and forwarding images, and recording, sending and playing voice.
 * Files are made on external storage with ImageIO or raw bytes, uploaded through OssService when a
 * server URL is needed, and fetched back over HTTP to compare bytes. Sends are checked in the
 * message database through messages and awaitMessage, which poll on a background thread; rows are
 * read from the list only where a row's view is the subject. Voice input replaces the
 * ShadowAudioRecord source so that a press yields an exact byte count, which fixes the recorded
 * duration. setUp grants permissions and selects ACCOUNT before any screen opens, and closeScreens
 * ends every screen after a test.
 */
package cn.ac.alvario.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.Harness;
import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.ChatStarter;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.FriendChatMessage;
import cn.ac.alvario.net.OssService;
import cn.ac.alvario.ui.chat.holder.AudioMessageHolder;
import cn.ac.alvario.ui.chat.holder.ImageMessageHolder;
import cn.ac.alvario.ui.chat.request.AudioMessageRequest;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.AudioPlayQueue;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.FileTool;

import com.lcw.library.imagepicker.activity.ImagePickerActivity;
import com.xhsemoticonskeyboard.userdef.SimpleUserDefAppsGridView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** J11 images (pick and send, receive, save, forward) and J12 voice (record and send, play). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * ACCOUNT owns every chat here. FRIEND and FRIEND2 are friend chats and ROOM is a chatroom.
     */
    private static final long ACCOUNT = 201, FRIEND = 301, ROOM = 401, FRIEND2 = 302;
    /**
     * Names built with RUN differ between runs, so cache files or uploaded objects from earlier
     * runs cannot satisfy the checks.
     */
    private static final long RUN = System.currentTimeMillis(); // keeps file names apart from earlier runs

    @Before
    public void setUp() {
        // Grants microphone, camera and storage permissions up front, so no permission prompt
        // interrupts the screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Harness.login();
        // The account is selected both in TokenHolder and in the per-user preferences under
        // selected_user, before any screen opens.
        TokenHolder.getInstance().setCurSelectWechatId(ACCOUNT);
        AppHolder.getSP("cloud_user_" + Harness.USER).edit().putLong("selected_user", ACCOUNT).commit();
    }

    @Test
    public void twoPickedImagesAreUploadedAndSentWithTheirUrls() throws Exception {
        // The two files have different sizes, so their contents differ.
        File a = png("pick_a.png", 40, 30), b = png("pick_b.png", 30, 40);
        ChatActivity chat = openChat(FRIEND2, 0);
        // Item 0 of the apps grid opens the image picker for a result.
        find(chat.getWindow().getDecorView(), SimpleUserDefAppsGridView.class).performItemClick(null, 0, 0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ImagePickerActivity picker = start(ImagePickerActivity.class, pick);
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        // The picker lists storage asynchronously, so the test waits until both files appear.
        assertTrue(Harness.idleUntil(() -> indexOf(grid, a) >= 0 && indexOf(grid, b) >= 0, 10000));
        grid.performItemClick(null, indexOf(grid, a), 0);
        grid.performItemClick(null, indexOf(grid, b), 0);
        // The first Button found in the picker confirms the picks; the result code is checked
        // right after.
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result intent is handed back to the chat as the answer to its pick request.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Each image is sent as its own message. Its URL ends with the local file's name, so each
        // message can be matched to its file.
        for (File f : new File[]{a, b}) {
            ChatMessage sent = awaitMessage(FRIEND2, 0, m -> m.msgType == 3 && m.sendStatus == 0
                    && m.content.startsWith("http") && m.content.endsWith("/" + f.getName()));
            assertTrue("server id", sent.id > 0);
            // The bytes behind the URL must equal the local file.
            assertArrayEquals(Files.readAllBytes(f.toPath()), fetch(sent.content));
        }
    }

    @Test
    public void cameraPhotoIsTakenThroughTheFileProviderAndSent() throws Exception {
        ChatActivity chat = openChat(FRIEND2, 0);
        // Item 1 starts image capture with a FileProvider uri as the output.
        find(chat.getWindow().getDecorView(), SimpleUserDefAppsGridView.class).performItemClick(null, 1, 1);
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.ac.alvario.provider", output.getAuthority());
        // the camera app writes the photo where the uri points (file_paths: Pictures on the storage)
        File photo = new File(new File(Environment.getExternalStorageDirectory(), "Pictures"), output.getLastPathSegment());
        // Writes a JPEG at that path in place of the camera, then reports RESULT_OK with no data,
        // as capture with EXTRA_OUTPUT does.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);

        ChatMessage sent = awaitMessage(FRIEND2, 0, m -> m.msgType == 3 && m.sendStatus == 0
                && m.content.endsWith("/" + photo.getName()));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(sent.content));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the row decodes the file as the app's host does
    public void incomingImageIsDownloadedAndShown() throws Exception {
        // The RUN suffix keeps a cached copy from an earlier run from passing the exists check.
        File img = png("incoming_" + RUN + ".png", 120, 80);
        String url = upload(img);
        // The local file is deleted, so the row can only get the image by downloading it.
        img.delete();
        ChatActivity chat = openChat(FRIEND, 0);
        long id = pushMessage(FRIEND, 3, url);

        File cached = new File(FileTool.getIndividualImageCacheDirectory(chat), img.getName());
        AtomicReference<ImageView> shown = new AtomicReference<>();
        // Polls the laid-out row until the cached file exists and the image view was sized to the
        // image's 120-pixel width; the 80-pixel height is checked after.
        assertTrue(Harness.idleUntil(() -> {
            ImageView v = holderView(chat, id, ImageMessageHolder.class, R.id.iv_chat_list_item_message);
            shown.set(v);
            return cached.exists() && v != null && v.getLayoutParams().width == 120;
        }, 15000));
        assertEquals(80, shown.get().getLayoutParams().height);
        // The cached file must be byte-identical to the server's copy.
        assertArrayEquals(fetch(url), Files.readAllBytes(cached.toPath()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageRowReboundToALocalImageKeepsItWhenTheEarlierDownloadEnds() throws Exception {
        File local = png("local_" + RUN + ".png", 90, 70), remote = png("remote_" + RUN + ".png", 120, 80);
        String url = upload(remote);
        remote.delete();
        FriendChatMessage own = new FriendChatMessage(), other = new FriendChatMessage();
        own.id = 880001;
        other.id = 880002;
        own.wechatAccountId = other.wechatAccountId = ACCOUNT;
        own.wechatFriendId = other.wechatFriendId = FRIEND;
        own.msgType = other.msgType = 3;
        own.isSend = true;
        own.wechatTime = other.wechatTime = System.currentTimeMillis();
        // The LOCAL: prefix with a JSON path points the row at a file on the device instead of a
        // URL.
        own.content = "LOCAL:{\"path\":\"" + local.getAbsolutePath() + "\"}";
        other.content = url;
        // Only own is stored. other is never in the list and is used only to rebind the holder.
        Harness.background(() -> ChatManager.getInstance().messageDao().insertAllFriend(Collections.singletonList(own)));
        ChatActivity chat = openChat(FRIEND, 0);
        AtomicReference<ImageView> shown = new AtomicReference<>();
        assertTrue(Harness.idleUntil(() -> {
            shown.set(holderView(chat, own.id, ImageMessageHolder.class, R.id.iv_chat_list_item_message));
            return shown.get() != null && shown.get().getLayoutParams().width == 90;
        }, 15000));
        BaseMessageItemHolder holder = (BaseMessageItemHolder) chat.mRvChat.findContainingViewHolder(shown.get());
        // recycled for the friend's image (its download starts), then for the local one again
        holder.refreshItem(other);
        holder.refreshItem(own);
        File cached = new File(FileTool.getIndividualImageCacheDirectory(chat), remote.getName());
        // The remote file appearing in the cache shows that the earlier download ended.
        assertTrue(Harness.idleUntil(cached::exists, 15000));
        // A further one-second wait lets any callback of that download run before the check.
        Harness.idleUntil(() -> false, 1000);
        // The view must keep the local image's width of 90, not the remote image's 120.
        assertEquals(90, shown.get().getLayoutParams().width);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore.insertImage decodes the copy as on a device
    public void photoViewSavesTheImageIntoTheImagesFolder() throws Exception {
        File img = png("browse.png", 50, 50);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoBrowseActivity.class)
                .putExtra("localImgFilePath", img.getAbsolutePath());
        // The screen shows the local file given in localImgFilePath.
        PhotoBrowseActivity browse = start(PhotoBrowseActivity.class, intent);
        // A long press must be handled and open menuWindow.
        assertTrue(browse.findViewById(R.id.imageView).performLongClick());
        PopupWindow menu = browse.menuWindow;
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.btn_save_photo).performClick();

        // String.valueOf turns a missing toast into text, so the wait keeps polling.
        assertTrue(Harness.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存成功:"), 10000));
        // The toast text after the prefix is the saved path.
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("保存成功:".length()));
        // The copy lands in alvario/images in the app's own cache, byte-identical to the source.
        assertEquals(FileTool.getOwnCacheDirectory(browse, "alvario/images"), saved.getParentFile());
        assertArrayEquals(Files.readAllBytes(img.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void imageIsForwardedIntoTheChosenChat() throws Exception {
        File img = png("forward.png", 60, 40);
        // The session list must be loaded before the selection screen is built from it.
        assertTrue(Harness.idleUntil(() -> !ChatManager.getInstance().getWorkMsgList().isEmpty(), 10000));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectChatSessionActivity.class)
                .putExtra("imgLocalPath", img.getAbsolutePath());
        SelectChatSessionActivity select = start(SelectChatSessionActivity.class, intent);
        int row = -1;
        // Finds the chatroom's position by its id; if the id occurred twice, the last match would
        // win.
        for (int i = 0; i < select.mChatList.size(); i++) {
            if (select.mChatList.get(i).wechatChatroomId == ROOM) row = i;
        }
        assertTrue("the room is offered", row >= 0);
        // The row view is built through the adapter so its name field can be polled while it fills
        // in asynchronously.
        View rowView = select.lvChatList.getAdapter().getView(row, null, select.lvChatList);
        TextView name = rowView.findViewById(R.id.tv_session_name);
        assertTrue(Harness.idleUntil(() -> "产品交流群".equals(name.getText().toString()), 10000));

        // Clicking the row opens a confirm dialog; its send button sets RESULT_OK and starts the
        // chat.
        select.lvChatList.performItemClick(rowView, row, row);
        Harness.idle();
        select.dialog.findViewById(R.id.forward_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent toChat = shadowOf(select).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), toChat.getComponent().getClassName());
        // Starting the chat from that intent is what sends the forwarded image.
        start(ChatActivity.class, toChat);

        ChatMessage sent = awaitMessage(ROOM, 1, m -> m.msgType == 3 && m.sendStatus == 0
                && m.content.startsWith("http") && m.content.endsWith("/forward.png"));
        assertArrayEquals(Files.readAllBytes(img.toPath()), fetch(sent.content));
    }

    @Test
    public void recordingIsSentWithItsDurationAndATooShortOneIsRefused() throws Exception {
        ChatActivity chat = openChat(FRIEND, 0);
        Button voice = chat.ekBar.getBtnVoice();

        // 2 s of 8 kHz 16-bit audio: the WAV has 32000 data bytes and 44 header bytes
        record(voice, 32000, false);
        // A voice message is msgType 34 with JSON content that holds url and durationMs.
        ChatMessage sent = awaitMessage(FRIEND, 0, m -> m.msgType == 34 && m.sendStatus == 0 && m.content.startsWith("{"));
        AudioMessageRequest.AudioContent content = DefaultGson.getGson().fromJson(sent.content, AudioMessageRequest.AudioContent.class);
        // The duration comes from the file size at 16 bytes per millisecond, header included:
        // (32000 + 44) / 16 = 2002 ms.
        assertEquals((32000 + 44) / 16, content.durationMs);
        byte[] wav = fetch(content.url);
        // The uploaded file is the full 32044-byte WAV.
        assertEquals(32044, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));

        // half a second is too short: the tip says so and nothing is sent
        int before = messages(FRIEND, 0).size();
        record(voice, 8000, false);
        // 8000 bytes is 500 ms, and the latest popup must show the too-short tip.
        assertTrue(Harness.idleUntil(() -> {
            PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            TextView text = tip == null ? null : tip.getContentView().findViewById(R.id.tv_audio_tip);
            return text != null && tip.isShowing() && chat.getString(R.string.audio_tip_short).equals(text.getText().toString());
        }, 10000));
        // The plain 1.5-second wait gives any send time to reach the database before the count is
        // compared.
        Harness.idleUntil(() -> false, 1500);
        assertEquals(before, messages(FRIEND, 0).size());

        // sliding far up cancels a long enough recording: the tip says so and nothing is sent
        record(voice, 32000, true);
        // The cancel tip is read at once, before it hides.
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(chat.getString(R.string.audio_tip_cancel),
                ((TextView) tip.getContentView().findViewById(R.id.tv_audio_tip)).getText().toString());
        assertTrue(Harness.idleUntil(() -> !tip.isShowing(), 5000));
        Harness.idleUntil(() -> false, 1500);
        assertEquals(before, messages(FRIEND, 0).size());
    }

    @Test
    public void voiceButtonRecordsAgainAfterACancelledPressAndAfterTheScreenStopped() throws Exception {
        // Opened through Harness directly to keep the controller for the lifecycle steps below.
        ActivityController<ChatActivity> c = Harness.open(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatStarter.INTENT_KEY_WECHAT_ACCOUNT_ID, ACCOUNT).putExtra(ChatStarter.INTENT_KEY_FRIEND_ID, FRIEND)
                .putExtra(ChatStarter.INTENT_KEY_TYPE, 0));
        Harness.idle();
        Button voice = c.get().ekBar.getBtnVoice();
        // the system takes the touch away after 1 s: that recording ends there and the next press records 2.5 s
        press(voice, 16000);
        // ACTION_CANCEL ends the first press after 16000 bytes, which is 1 s.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        record(voice, 40000, false);
        // (40000 + 44) / 16 = 2502 ms picks out the second press's message, proving the cancelled
        // press did not block recording.
        awaitMessage(FRIEND, 0, m -> voiceMs(m) == (40000 + 44) / 16);
        // the screen stops while a press records; back on it, the next press records 1.5 s
        press(voice, 0);
        // Stops and resumes the screen while the zero-byte press is held down.
        c.pause().stop().restart().resume();
        record(voice, 24000, false);
        // (24000 + 44) / 16 = 1502 ms picks out the press made after the screen came back.
        awaitMessage(FRIEND, 0, m -> voiceMs(m) == (24000 + 44) / 16);
    }

    private static long voiceMs(ChatMessage m) {
        // Returns the duration from a voice message's JSON, or -1 for any other message, so
        // awaitMessage predicates can compare it directly.
        return m.msgType == 34 && m.content.startsWith("{")
                ? DefaultGson.getGson().fromJson(m.content, AudioMessageRequest.AudioContent.class).durationMs : -1;
    }

    @Test
    public void voiceRowIsDownloadedAndPlayed() throws Exception {
        File wav = new File(Environment.getExternalStorageDirectory(), "voice_" + RUN + ".wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // 16044 zero bytes: 44 for the header length plus 16000 data bytes, which is 1 s at 16
            // bytes per ms.
            out.write(new byte[16044]);
        }
        String url = upload(wav);
        // MediaPlayer shadows report 1000 ms for any source, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ChatActivity chat = openChat(FRIEND, 0);
        long id = pushMessage(FRIEND, 34, "{\"url\":\"" + url + "\",\"durationMs\":1000}");

        AtomicReference<TextView> row = new AtomicReference<>();
        assertTrue(Harness.idleUntil(() -> {
            row.set(holderView(chat, id, AudioMessageHolder.class, R.id.tv_chat_list_item_message));
            return row.get() != null;
        }, 15000));
        // Tapping the row downloads the file into the audio cache and plays it.
        row.get().performClick();
        File cached = new File(FileTool.getIndividualAudioCacheDirectory(chat), wav.getName());
        assertTrue(Harness.idleUntil(() -> cached.exists()
                && AudioPlayQueue.getInstance().isCurrentPlaying(cached.getAbsolutePath()), 15000));
        // the row shows the animated voice icon (Robolectric does not run vector animations)
        assertTrue(row.get().getCompoundDrawablesRelative()[0] instanceof Animatable);
        // The cached file must be complete.
        assertEquals(16044, cached.length());
    }

    // ---- helpers

    /** Screens of a test close after it, so chats of earlier tests do not take its messages. */
    @After
    public void closeScreens() {
        // The condition never holds, so this is a plain 300 ms wait that lets pending work finish
        // before the screens close.
        Harness.idleUntil(() -> false, 300);
        Harness.closeAll();
    }

    private static <A extends Activity> A start(Class<A> type, Intent intent) {
        return Harness.open(type, intent).get();
    }

    private static ChatActivity openChat(long chatId, int type) {
        // Builds the intent by hand, without ChatStarter, and idles once so the first load runs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatStarter.INTENT_KEY_WECHAT_ACCOUNT_ID, ACCOUNT)
                .putExtra(ChatStarter.INTENT_KEY_FRIEND_ID, chatId)
                .putExtra(ChatStarter.INTENT_KEY_TYPE, type);
        ChatActivity chat = start(ChatActivity.class, intent);
        Harness.idle();
        return chat;
    }

    /** Presses the voice button until the microphone gave `bytes` bytes (sliding far up if cancel), then lets go. */
    private static void record(Button voice, int bytes, boolean cancel) {
        // A cancelling press moves the pointer 5000 pixels up and lifts there; otherwise the
        // finger lifts where it went down.
        press(voice, bytes);
        if (cancel) {
            voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, -5000, 0));
            Harness.idle();
        }
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, cancel ? -5000 : 1, 0));
    }

    /** Presses the voice button until the microphone gave `bytes` bytes. */
    private static void press(Button voice, int bytes) {
        AtomicInteger left = new AtomicInteger(bytes);
        // Each read hands out up to size bytes of a fixed pattern until left reaches zero. After
        // that, reads sleep 5 ms and return 0, so the recording thread does not spin.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = Math.min(size, left.get());
                if (n == 0) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return 0;
                }
                for (int i = 0; i < n; i++) data[offset + i] = (byte) (i * 7);
                left.addAndGet(-n);
                return n;
            }
        });
        // Only the down event is sent here; the caller decides how the press ends.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(Harness.idleUntil(() -> left.get() == 0, 10000));
        // After the last bytes are read, 100 ms more lets the recorder take them in before the
        // caller releases.
        Harness.idleUntil(() -> false, 100);
    }

    /** The chat's messages in the db (read off the main thread, as Room demands). */
    private static List<ChatMessage> messages(long chatId, int type) {
        // Type 0 reads the friend chat and any other type the chatroom; 100 rows covers these
        // tests.
        return Harness.background(() -> type == 0
                ? ChatManager.getInstance().messageDao().getChatMessageByFriendId(ACCOUNT, chatId, Long.MAX_VALUE, 100)
                : ChatManager.getInstance().messageDao().getChatMessageByChatroomId(ACCOUNT, chatId, Long.MAX_VALUE, 100));
    }

    private static ChatMessage awaitMessage(long chatId, int type, Predicate<ChatMessage> p) {
        AtomicReference<ChatMessage> found = new AtomicReference<>();
        // Polls the database for up to 20 s for the first message that passes p. Rows with null
        // content are skipped so p can call methods on content. On failure, the assertion lists
        // the chat's messages.
        boolean ok = Harness.idleUntil(() -> {
            for (ChatMessage m : messages(chatId, type)) {
                if (m.content != null && p.test(m)) {
                    found.set(m);
                    return true;
                }
            }
            return false;
        }, 20000);
        assertTrue("message in chat " + chatId + ": " + messages(chatId, type), ok);
        return found.get();
    }

    /** The server stores and pushes a friend's new message; returns its id. */
    private static long pushMessage(long friendId, int msgType, String content) {
        return Harness.server().pushNewMessage(ACCOUNT, friendId, 0, msgType, content);
    }

    /** The view `id` in the shown row of message `msgId`, if that row is of holderType. */
    private static <T extends View> T holderView(ChatActivity chat, long msgId, Class<?> holderType, int id) {
        // Only attached children are checked, so a row that is scrolled out returns null and
        // callers retry inside idleUntil.
        RecyclerView list = chat.mRvChat;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            if (holderType.isInstance(h) && ((BaseMessageItemHolder) h).getMessage().id == msgId) {
                return h.itemView.findViewById(id);
            }
        }
        return null;
    }

    /** Uploads through the app's OssService; returns the object's URL. */
    private static String upload(File f) {
        AtomicReference<String> url = new AtomicReference<>();
        OssService.getInstance().uploadFileBiu("weremote/test/" + f.getName(), f.getAbsolutePath(), new OssService.StateCallback() {
            @Override
            public void onSuccess(String key, String imgUrl) {
                url.set(imgUrl);
            }

            @Override
            public void onFailure(String key) {
                // An empty URL ends the wait, and the startsWith check then fails on it.
                url.set("");
            }
        });
        assertTrue(Harness.idleUntil(() -> url.get() != null, 15000));
        assertTrue(url.get().startsWith("http"));
        return url.get();
    }

    private static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static File png(String name, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Each pixel's red and green follow x and y, so images of different sizes have different
        // bytes.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) image.setRGB(x, y, new Color(x * 4 % 256, y * 4 % 256, 90).getRGB());
        File f = new File(Environment.getExternalStorageDirectory(), name);
        ImageIO.write(image, "png", f);
        return f;
    }

    private static int indexOf(GridView grid, File f) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The grid's items are file paths, compared with the file's absolute path.
            if (f.getAbsolutePath().equals(grid.getAdapter().getItem(i))) return i;
        }
        return -1;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first: returns the root itself if it matches, otherwise the first match in child
        // order, or null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aVoiceFileQueuedWhileNothingPlaysIsPlayed() throws Exception {
        File wav = new File(Environment.getExternalStorageDirectory(), "queued_" + RUN + ".wav");
        Files.write(wav.toPath(), new byte[16044]);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayQueue queue = AudioPlayQueue.getInstance();
        // The queue is activated before adding and deactivated in finally, so it never stays
        // active after this test.
        queue.activeQueue();
        try {
            queue.add2Queue(wav.getAbsolutePath());
            // A file added while nothing plays must start playing.
            assertTrue(Harness.idleUntil(() -> queue.isCurrentPlaying(wav.getAbsolutePath()), 5000));
        } finally {
            queue.inactiveQueue();
        }
    }
}
