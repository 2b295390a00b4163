/*
 * Shows one chat conversation and sends text, emoticon, image, file and voice messages into it.
 * The message list comes from a ChatListDataController bound to a ChatSession picked from the
 * launching intent's account id, chat id and type, and newChat rebinds it only when a later intent
 * names a different session. Text, image and file requests are built on a dedicated sender thread
 * and handed to the controller. Voice messages come from AudioHandler recordings driven by the
 * voice button's touch gesture through one MessageRecordListener per press. Attachments return
 * through onActivityResult from the image picker, camera and file selection, and friend or room
 * removals reported by CloudUserManager close the screen.
 */
package cn.ac.alvario.ui.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.ui.UserInfoCache;
import cn.ac.alvario.ui.chat.request.AudioMessageRequest;
import cn.ac.alvario.ui.chat.request.FileMessageRequest;
import cn.ac.alvario.ui.chat.request.ImageMessageRequest;
import cn.ac.alvario.ui.chat.request.MessageRequest;
import cn.ac.alvario.ui.chat.request.TextMessageRequest;
import cn.ac.alvario.ui.transfer.TransferAccountActivity;
import cn.ac.alvario.ui.widget.AudioPopup;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.AudioHandler;
import cn.ac.alvario.utils.AudioPlayQueue;
import cn.ac.alvario.utils.FileTool;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ToastUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.lcw.library.imagepicker.ImagePicker;
import com.lcw.library.imagepicker.provider.ImagePickerProvider;
import com.lcw.library.imagepicker.utils.ImageLoader;
import com.lcw.library.imagepicker.utils.PermissionUtil;
import com.sj.emoji.DefEmoticons;
import com.sj.emoji.MchatEmojiBean;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.xhsemoticonskeyboard.common.Constants;
import com.xhsemoticonskeyboard.common.SimpleCommonUtils;
import com.xhsemoticonskeyboard.userdef.SimpleUserDefAppsGridView;
import com.xhsemoticonskeyboard.userdef.SimpleUserdefEmoticonsKeyBoard;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import sj.keyboard.data.EmoticonEntity;
import sj.keyboard.interfaces.EmoticonClickListener;
import sj.keyboard.widget.FuncLayout;

/**
 * Listens to the emoticon keyboard so an opened function panel rescrolls the list, and observes
 * CloudUserManager from onCreate until onDestroy so the screen can close once its friend or room
 * is gone.
 */
public class ChatActivity extends BaseActivity implements FuncLayout.OnFuncKeyBoardListener, CloudUserManager.WechatFriendObserver {
    /**
     * Request codes handed to startActivityForResult and matched in onActivityResult;
     * REQUEST_PERMISSION_CAMERA_CODE is matched in onRequestPermissionsResult instead.
     */
    private static final int REQUEST_SELECT_FILE_CODE = 2;
    private static final int REQUEST_CODE_CAPTURE = 2;
    private static final int REQUEST_PERMISSION_CAMERA_CODE = 3;
    private static final int REQUEST_TRANSFER_CODE = 4;


    private static final int REQUEST_SELECT_IMAGES_CODE = 1;


    @BindView(R.id.lv_chat)
    RecyclerView mRvChat;
    private Button btnVoice;
    private Unbinder bind;
    private ChatListDataController mController;
    private AudioHandler audioHandler;

    /**
     * Holds the listener of the press currently recording; null means no press is tracked, so a
     * new ACTION_DOWN may start one. Cleared on release and in onStop.
     */
    private volatile MessageRecordListener mCurrentListener;
    private Scheduler sender;
    /**
     * Identity of the open chat, read from the intent extras by newChat; each is -1 when its extra
     * is missing.
     */
    long wechatAccountId;
    long chatId;
    int type;
    /**
     * Destination of the camera photo, set in showCamera and read back when the capture result
     * arrives; it is only held in memory.
     */
    private String mFilePath;

    @BindView(R.id.ek_bar)
    SimpleUserdefEmoticonsKeyBoard ekBar;
    private RxPermissions permissions;

    private View.OnClickListener voiceBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = new RxPermissions(this);
        setContentView(R.layout.activity_chat);
        updateToolbar();

        HandlerThread sendThread = new HandlerThread("message-sender");
        sendThread.start();

        // All sends go through this one looper, so messages are built and sent off the UI thread
        // in the order they were queued. Its looper is quit in onDestroy, after the sends queued
        // before.
        sender = AndroidSchedulers.from(sendThread.getLooper());

        // Binding must come before initView, which touches mRvChat and ekBar, and initView must
        // run before newChat because newChat reads mController.
        bind = ButterKnife.bind(this);
        audioHandler = AudioHandler.createHandler(AudioHandler.Frequency.F_8000);
        initView();
        newChat(getIntent());

        initPermission();
        CloudUserManager.getInstance().registerWechatFriendObservers(this);
        // An image path passed in the intent is sent at once; this has to follow newChat so the
        // controller already holds the session.
        String img = getIntent().getStringExtra("imgUrl");
        if (!TextUtils.isEmpty(img)) {
            sendImage(img);
        }
    }


    /**
     * Asks early for recording and storage access; the answers are ignored here, and the
     * voice-mode listener asks again and shows a toast when recording is refused.
     */
    private void initPermission() {
        if (!permissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
            permissions.request(Manifest.permission.RECORD_AUDIO).subscribe(aBoolean -> {

            });
        }
        if (!permissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(aBoolean -> {

            });
        }
    }

    @SuppressLint("DefaultLocale")
    private void newChat(Intent intent) {
        wechatAccountId = intent.getLongExtra("intent_key_wechat_account_id", -1);
        chatId = intent.getLongExtra("intent_key_main_id", -1);
        type = intent.getIntExtra("intent_key_type", -1);

        // Leaving early when the session key matches means an onNewIntent for the chat already on
        // screen keeps the loaded list instead of reloading it. Example: open account 5, chat 9 as
        // a friend chat, then receive the same three extras again, and nothing is rebuilt.
        ChatSession session = mController.getCurrentSession();
        if (session != null && TextUtils.equals(session.getSessionKey(), ChatSession.createSessionsKey(wechatAccountId, chatId, type))) {
            return;
        }
        session = ChatManager.getInstance().createChatSession(wechatAccountId, chatId, type);
        mController.updateSession(session);
        mController.refreshAllData();
        // Only friend and chat room types set a title; any other type leaves the toolbar as it
        // was.
        switch (type) {
            case ChatSession.CHAT_TYPE_FRIEND:
                UserInfoCache.getInstance().getWechatFriendById(wechatAccountId, chatId, model -> {
                    LogUtils.LOGE("ChatActivity get friend info");
                    if (model != null) {
                        // A non-empty remark wins over the nickname as the title.
                        refreshToolbarInfo(TextUtils.isEmpty(model.conRemark) ? model.nickname : model.conRemark);
                    }
                });
                break;
            case ChatSession.CHAT_TYPE_CHAT_ROOM:
                UserInfoCache.getInstance().getChatroomById(chatId, model -> {
                    LogUtils.LOGE("ChatActivity get chat room info");
                    if (model == null) {
                        return;
                    }
                    String title = model.nickname;
                    // A room named Team with 3 members is titled Team (3); with no members the
                    // nickname stands alone.
                    int size = model.members.size();
                    if (size > 0) {
                        title += String.format(" (%d)", size);
                    }
                    refreshToolbarInfo(title);
                });
                break;
        }
    }

    private void refreshToolbarInfo(String title) {
        // runOnUiThread runs at once on the main thread and posts otherwise, so the cache
        // callbacks may call this from any thread.
        runOnUiThread(() -> {
            LogUtils.LOGE("refreshToolbarInfo " + title);
            Toolbar toolbar = getToolbar();
            if (toolbar == null) {
                return;
            }
            toolbar.setTitleTextColor(getResources().getColor(R.color.c_181818));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                LogUtils.LOGE("refreshToolbarInfo set title " + title);
                actionBar.setTitle(title);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newChat(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        initController();
        initEmoticonsKeyBoardBar();
        // Touching the list folds the keyboard panel; returning false lets the list still handle
        // the touch and scroll.
        mRvChat.setOnTouchListener((v, event) -> {
            ekBar.onBackPress();
            return false;
        });

        // set on click back
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.icon_back);
            toolbar.setNavigationOnClickListener(this::onNavigateClick);
        }
    }

    private void onNavigateClick(View v) {
        finish();
    }

    private void initController() {
        mController = new ChatListDataController();
        WechatConvListAdapter adapter = new WechatConvListAdapter(mController);
        // With reverse layout, position 0 is drawn at the bottom, which is why scrollToBottom
        // targets position 0.
        LinearLayoutManager layout = new LinearLayoutManager(this, RecyclerView.VERTICAL, true);
        mRvChat.setLayoutManager(layout);
        mRvChat.setAdapter(adapter);
        mRvChat.setItemAnimator(null);
    }

    /**
     * Finishes the screen once the open friend or room can no longer be found in CloudUserManager;
     * the friend is looked up by chat id alone, and other chat types are left open.
     */
    private void checkModelStatus() {
        if (type == ChatSession.CHAT_TYPE_FRIEND) {
            WechatFriendInfoModel friend = CloudUserManager.getInstance().getWechatFriendByFriendId(chatId);
            if (friend == null) {
                finish();
            }
        } else if (ChatSession.CHAT_TYPE_CHAT_ROOM == type) {
            WeChatRoomModel room = CloudUserManager.getInstance().getChatRoomById(chatId);
            if (room == null) {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Queued audio playback is active only while the screen is visible, between onStart and
        // onStop.
        AudioPlayQueue.getInstance().activeQueue();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioPlayQueue.getInstance().inactiveQueue();
        // Leaving the screen stops any recording and drops the tracked press, so the next
        // ACTION_DOWN after returning can start a new one.
        audioHandler.stopRecord();
        mCurrentListener = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results send nothing; a cancelled capture leaves mFilePath set but
        // unused.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_CAPTURE) {
            // Asks the media scanner to index the new photo so it shows up in other apps.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mFilePath)));
            ArrayList<String> imagesPath = new ArrayList<>();
            imagesPath.add(mFilePath);
            sendImageRequest(imagesPath);
        } else if (requestCode == REQUEST_SELECT_FILE_CODE) {
            // File selection returns its paths under the paths extra; the image picker below uses
            // selectItems.
            ArrayList<String> paths = data.getStringArrayListExtra("paths");
            LogUtils.LOGD("first select:" + paths.get(0));
            sendFileRequest(paths);
        } else if (requestCode == REQUEST_SELECT_IMAGES_CODE) {
            ArrayList<String> paths = data.getStringArrayListExtra("selectItems");
            sendImageRequest(paths);

            // Only builds a debug log line listing the chosen paths; sending has already been
            // queued above.
            StringBuffer sb = new StringBuffer();
            sb.append("当前选中图片路径：");
            for (int i = 0; i < paths.size(); i++) {
                sb.append(paths.get(i) + "\n");
            }
            LogUtils.LOGD(sb.toString());
        } else if (requestCode == REQUEST_TRANSFER_CODE) {
            // A completed transfer closes the chat as well.
            finish();
        }
    }


    /**
     * Each path is queued as its own image message in list order; nothing is sent without a
     * session.
     */
    private void sendImageRequest(ArrayList<String> paths) {
        if (paths == null || paths.size() == 0) {
            return;
        }
        if (mController.getCurrentSession() == null) {
            return;
        }
        for (String path : paths) {
            sendImage(path);
        }
    }

    private void sendFileRequest(ArrayList<String> paths) {
        if (paths == null || paths.size() == 0) {
            return;
        }
        if (mController.getCurrentSession() == null) {
            return;
        }
        for (String path : paths) {
            sendFile(path);
        }
    }


    private void initEmoticonsKeyBoardBar() {
        btnVoice = ekBar.getBtnVoice();

        // Only mode 2 reacts. Recording access is asked for again when missing, and a toast
        // explains a refusal.
        ekBar.setInputModeChangeListener(mode -> {
            if (mode != 2) {
                return;
            }
            // click VoiceButton
            if (permissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
                // had granted
                return;
            }
            permissions.request(Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
                if (!granted) {
                    ToastUtil.showToast(R.string.audio_permission_miss_noti);
                }
            });
        });
        // init emoticon widget
        ekBar.setAdapter(SimpleCommonUtils.getCommonAdapter(this, FileTool.getCacheDirectory(this), emoticonClickListener));
        ekBar.addOnFuncKeyBoardListener(this);
        ekBar.addFuncView(new SimpleUserDefAppsGridView(this, new OnFuncViewItemClickListener()));
        // When the input field changes size, the list is rescrolled so the newest messages stay in
        // view.
        ekBar.getEtChat().setOnSizeChangedListener((w, h, oldw, oldh) -> scrollToBottom());
        // The text is read before the field is cleared; sendText ignores an empty string, so
        // pressing send on an empty field only clears it.
        ekBar.getBtnSend().setOnClickListener(v -> {
            sendText(ekBar.getEtChat().getText().toString());
            ekBar.getEtChat().setText("");
        });
        ekBar.getEmoticonsToolBarView().addFixedToolItemView(false, R.mipmap.icon_add, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ChatActivity.this, "ADD", Toast.LENGTH_SHORT).show();
            }
        });
        ekBar.getEmoticonsToolBarView().addToolItemView(R.mipmap.icon_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ChatActivity.this, "SETTING", Toast.LENGTH_SHORT).show();
            }
        });
        // audio button
        btnVoice.setOnTouchListener((v, event) -> voiceButtonEvent(v, event));
    }

    /**
     * Returns true for handled events so the button keeps getting the rest of the gesture. A false
     * return on ACTION_DOWN, when a press is already tracked, means Android delivers no further
     * events of that gesture to this view.
     */
    private boolean voiceButtonEvent(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (mCurrentListener != null) {
                    return false;
                }
                mCurrentListener = new MessageRecordListener();
                audioHandler.startRecord(mCurrentListener);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mCurrentListener == null) {
                    return false;
                }
                // Each move event re-evaluates the position, so sliding out cancels and sliding
                // back in resumes; setCancel only redraws the popup when the flag actually flips.
                if (isCancelled(v, event)) {
                    mCurrentListener.setCancel(true);
                } else {
                    mCurrentListener.setCancel(false);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A cancelled gesture ends as a release does. Recording is stopped before the null
                // check so it ends even when no listener is tracked. Clearing the field lets the
                // next press start fresh, while the old listener keeps its own file and popup for
                // its onStop.
                audioHandler.stopRecord();
                if (mCurrentListener == null) {
                    return false;
                }
                mCurrentListener = null;
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * State of one press: a fresh UUID file name in the per-audio cache directory, a popup, the
     * cancel flag and a 10-step countdown. AudioHandler calls back into it while recording and
     * once more in onStop, where the file is sent, dropped or reported too short.
     */
    private class MessageRecordListener implements AudioHandler.RecordListener {
        /**
         * Lengths in bytes, compared against the recorded file's size: a file under 16000 bytes
         * counts as too short to send.
         */
        private static final int MIN_LENGTH = 8000 * 2;
        private static final int MAX_LENGTH = 8000 * 240;
        private final File cacheDirectory;
        private final String fileName;
        private boolean isCancel;

        public MessageRecordListener() {
            this.cacheDirectory = FileTool.getIndividualAudioCacheDirectory(ChatActivity.this);
            this.fileName = UUID.randomUUID().toString();
            this.popup = new AudioPopup(ChatActivity.this);
        }

        private AudioPopup popup;

        /**
         * Repeated move events with the same state post nothing; a change posts one redraw to the
         * main thread.
         */
        private void setCancel(boolean cancel) {
            boolean oldCancel = this.isCancel;
            this.isCancel = cancel;
            if (isCancel != oldCancel) {
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    if (isCancel) {
                        popup.setCancelTipView();
                    } else {
                        popup.setRecordingTipView();
                    }
                });
            }
        }

        @Override
        public void onStart() {
            LogUtils.LOGE("MessageRecordListener onStart on start record");
            // The countdown task first runs 50 s after recording starts; from then on it ticks
            // every second until countDown reaches 0 and the recording is stopped.
            popup.postDelayed(countDownTask, 50000);
            popup.post(() -> {
                popup.setRecordingTipView();
            });
        }

        private int countDown = 10;
        // one shared instance so that onStop can remove the pending countdown
        private final Runnable countDownTask = this::countDown;

        /**
         * Posts the current value to the popup, decrementing it inside the posted task, then stops
         * the recording at zero or schedules the next tick a second later.
         */
        private void countDown() {
            LogUtils.LOGE("MessageRecordListener countDown " + countDown);
            popup.post(() -> {
                popup.setTimeoutTipView(countDown--);
            });
            if (countDown <= 0) {
                audioHandler.stopRecord();
                return;
            }
            popup.postDelayed(countDownTask, 1000);
        }

        @Override
        public String getFilePath() {
            // The name is fixed for the listener's life, so every call returns the same file and
            // each press records into its own file.
            return new File(cacheDirectory, fileName).getAbsolutePath();
        }

        @Override
        public void onVolume(double volume) {
            popup.post(() -> {
                popup.onVolume((int) volume);
            });
        }

        @Override
        public void onStop(File file) {
            LogUtils.LOGE("MessageRecordListener onStop " + file);
            LogUtils.LOGE("MessageRecordListener isCancel " + isCancel);
            // Removing the pending countdown keeps it from later calling stopRecord on a recording
            // that has already ended.
            popup.removeCallback(countDownTask);
            // A cancelled press sends nothing. A kept one is sent only when the file reaches
            // MIN_LENGTH; otherwise the popup shows the too-short tip.
            if (!isCancel) {
                if (MIN_LENGTH > file.length()) {
                    popup.post(() -> popup.setAudioShortTipView());
                    LogUtils.LOGE("MessageRecordListener record to short ");
                } else {
                    AudioMessageRequest request =
                            new AudioMessageRequest.Builder().path(file.getAbsolutePath()).type(MessageRequest.MESSAGE_TYPE_VOICE).build();
                    mController.sendMessage(request);
                }
            }
            // Whatever the outcome, the popup is torn down on the main thread and the list scrolls
            // to the newest message.
            runOnUiThread(() -> {
                popup.destroyTipView();
                scrollToBottom();
            });
        }

        @Override
        public void onError(int errorId) {
            LogUtils.LOGE("MessageRecordListener onError " + errorId);
            popup.destroyTipView();
        }
    }

    /**
     * Counts as cancelled when the finger leaves the button sideways or rises more than 200 dp
     * above its top edge; moving below the button does not cancel. Example: a button spanning x
     * 100 to 300 with its top at y 1500 on a 2x screen (offset 400 px) cancels at rawX 99 or rawY
     * 1099, but not at rawY 1100.
     */
    private boolean isCancelled(View view, MotionEvent event) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int offset = AppHolder.dp2px(this, 200f);
        return event.getRawX() < location[0] || event.getRawX() > location[0] + view.getWidth()
                || event.getRawY() < location[1] - offset;
    }

    @Override
    public void onWechatFriendAdd(long wxAccountId, long friendId) {
        checkModelStatus();
    }

    @Override
    public void onWechatFriendRemove(long wxAccountId, long friendId) {
        checkModelStatus();
    }

    @Override
    public void onWechatFriendListChange(long wxAccountId) {
        checkModelStatus();
    }

    /**
     * Additions and list changes for rooms need no check here, since a room appearing cannot make
     * the open chat disappear.
     */
    @Override
    public void onChatRoomAdd(long wxAccountId, long chatRoomId) {

    }

    @Override
    public void onChatRoomRemove(long wxAccountId, long chatRoomId) {
        checkModelStatus();
    }

    @Override
    public void onChatRoomListChange(long wxAccountId) {

    }

    @Override
    public void onWechatGroupingChange() {

    }

    @Override
    public void onBackPressed() {
        // An open keyboard panel consumes back first; only when it reports nothing to close does
        // the activity go back.
        if (!ekBar.onBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CloudUserManager.getInstance().unregisterWechatFriendObservers(this);
        audioHandler.release();
        bind.unbind();
        // The quit is queued on the sender looper behind any pending sends; Looper.myLooper()
        // inside the task is the sender thread's own looper, so that thread ends once earlier work
        // has run.
        sender.shutdown();
        sender.scheduleDirect(() -> Looper.myLooper().quit());
        mController.recycle();
    }

    /**
     * Blank input is ignored. The request is built and sent on the sender thread, while the scroll
     * is requested at once on the caller's thread without waiting for the send.
     */
    private void sendText(final String content) {
        if (!TextUtils.isEmpty(content)) {
            sender.scheduleDirect(() -> {
                TextMessageRequest request = new TextMessageRequest.Builder().text(content).build();
                mController.sendMessage(request);
            });
            scrollToBottom();
        }
    }

    /**
     * Shared by the picker, camera, big emoticons and the imgUrl extra; unlike sendText it does
     * not scroll.
     */
    private void sendImage(final String path) {
        if (!TextUtils.isEmpty(path)) {
            sender.scheduleDirect(() -> {
                ImageMessageRequest request = new ImageMessageRequest.Builder().path(path).type(MessageRequest.MESSAGE_TYPE_IMAGE).build();
                mController.sendMessage(request);
            });
        }
    }

    private void sendFile(final String path) {
        if (!TextUtils.isEmpty(path)) {
            sender.scheduleDirect(() -> {
                FileMessageRequest request = new FileMessageRequest.Builder().path(path).type(MessageRequest.MESSAGE_TYPE_IMAGE).build();
                mController.sendMessage(request);
            });
        }
    }

    private void scrollToBottom() {
        // The scroll is posted so it runs after the layout requested here, when the new item count
        // is known.
        mRvChat.requestLayout();
        mRvChat.post(() -> mRvChat.smoothScrollToPosition(0));
    }

    /**
     * The delete key removes text through delClick; big-image emoticons are sent as image messages
     * from their icon URI; any other emoticon is inserted as text at the cursor, after which the
     * whole field is re-rendered through DefEmoticons.
     */
    EmoticonClickListener emoticonClickListener = new EmoticonClickListener() {
        @Override
        public void onEmoticonClick(Object o, int actionType, boolean isDelBtn) {
            if (isDelBtn) {
                SimpleCommonUtils.delClick(ekBar.getEtChat());
            } else {
                if (o == null) {
                    return;
                }
                if (actionType == Constants.EMOTICON_CLICK_BIGIMAGE) {
                    if (o instanceof EmoticonEntity) {
                        sendImage(((EmoticonEntity) o).getIconUri());
                    }
                } else {
                    String content = null;
                    if (o instanceof MchatEmojiBean) {
                        content = ((MchatEmojiBean) o).emojiNameCh;
                    } else if (o instanceof EmoticonEntity) {
                        content = ((EmoticonEntity) o).getContent();
                    }

                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    // Insertion is at the selection start, and the cursor is placed right after
                    // the inserted text. Example: abc with the cursor at 1 plus XY gives aXYbc
                    // with the cursor at 3.
                    int index = ekBar.getEtChat().getSelectionStart();
                    Editable editable = ekBar.getEtChat().getText();
                    editable.insert(index, content);
                    SpannableString spannableString = DefEmoticons.getInstance().getEmotionContent(ekBar.getEtChat().getContext(), ekBar.getEtChat(), editable.toString());
                    ekBar.getEtChat().setText(spannableString);
                    ekBar.getEtChat().setSelection(index + content.length());
                }
            }
        }
    };

    @Override
    public void OnFuncPop(int i) {
        LogUtils.LOGE("ChatActivity on function pop");
        scrollToBottom();
    }

    @Override
    public void OnFuncClose() {
        LogUtils.LOGE("ChatActivity on function close");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Folds the keyboard and its panels whenever the screen is paused.
        ekBar.reset();
    }

    /**
     * Handles the function panel grid: position 0 opens the image picker for up to 9 images, 1
     * opens the camera once camera and storage access are held, 2 starts a transfer for the
     * current chat id and whether it is a friend chat; other positions do nothing.
     */
    private class OnFuncViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.LOGD("on item clicked position:" + position);
            if (position == 0) {
                ImagePicker.getInstance()
                        .setTitle("所有图片")//设置标题
                        .showCamera(false)//设置是否显示拍照按钮
                        .showImage(true)//设置是否展示图片
                        .showVideo(false)//设置是否展示视频
                        .setMaxCount(9)//设置最大选择图片数目
                        .setImageLoader(new GlideLoader())//设置自定义图片加载器
                        .start(ChatActivity.this, REQUEST_SELECT_IMAGES_CODE);
            } else if (position == 1) {
                if (!PermissionUtil.checkPermission(ChatActivity.this)) {
                    ActivityCompat.requestPermissions(ChatActivity.this, new
                            String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA_CODE);
                } else {
                    showCamera();
                }
            } else if (position == 2) {
                TransferAccountActivity.startActivityForResult(ChatActivity.this, REQUEST_TRANSFER_CODE,
                        mController.getCurrentSession().getChatId(), (mController.getCurrentSession().getChatType() == ChatSession.CHAT_TYPE_FRIEND));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA_CODE) {//摄像头权限申请
            if (grantResults.length >= 1) {
                int cameraResult = grantResults[0];//摄像头权限
                int storageResult = grantResults[1];//存储读取权限
                boolean cameraGranted = cameraResult == PackageManager.PERMISSION_GRANTED;
                boolean storageGranted = storageResult == PackageManager.PERMISSION_GRANTED;
                if (cameraGranted && storageGranted) {
                    showCamera();
                } else {
                    ToastUtil.showToast(getString(R.string.permission_tip));
                }
            }
        }
    }

    /**
     * Image loader that the picker uses to draw its grid and previews through Glide: thumbnails
     * are center-cropped and decoded as RGB_565 with a placeholder, and previews skip the memory
     * cache. Both show icon_del when loading fails.
     */
    private class GlideLoader implements ImageLoader {
        private RequestOptions mOptions = new RequestOptions()
                .centerCrop()
                .dontAnimate()
                .format(DecodeFormat.PREFER_RGB_565)
                .placeholder(R.mipmap.ac_launcher)
                .error(R.mipmap.icon_del);

        private RequestOptions mPreOptions = new RequestOptions()
                .skipMemoryCache(true)
                .error(R.mipmap.icon_del);

        private String processPath(String path) {
            if (TextUtils.isEmpty(path)) {
                return path;
            }
            if (path.startsWith("/")) {
                return "file://" + path;
            }
            return path;
        }

        @Override
        public void loadImage(ImageView imageView, String imagePath) {
            imagePath = processPath(imagePath);
            Glide.with(imageView.getContext())
                    .load(imagePath)
                    .apply(mOptions)
                    .into(imageView);
        }

        @Override
        public void loadPreImage(ImageView imageView, String imagePath) {
            imagePath = processPath(imagePath);
            Glide.with(imageView.getContext())
                    .load(imagePath)
                    .apply(mPreOptions)
                    .into(imageView);
        }

        @Override
        public void clearMemoryCache() {
            // Uses the application context, so the whole Glide memory cache of the app is cleared.
            Glide.get(getApplicationContext()).clearMemory();
        }
    }

    /**
     * 拍照
     */
    private void showCamera() {
        // Photos go to a Pictures folder at the root of external storage; mkdir creates only that
        // last level.
        File path = new File(Environment.getExternalStorageDirectory(), "Pictures");
        if (!path.exists()) {
            path.mkdir();
        }
        // The name is built from the current time in milliseconds, for example
        // IMG_1700000000000.jpg, so successive captures get separate files.
        mFilePath = path.getAbsolutePath() + "/IMG_" + System.currentTimeMillis() + ".jpg";

        // 拍照Action
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 输出到文件Extra
        Uri imageUri = null;
        // From Android N on, a file URI passed to another app raises FileUriExposedException, so a
        // FileProvider content URI is used there and a plain file URI only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(
                    this,
                    ImagePickerProvider.getFileProviderName(this),
                    new File(mFilePath));
        } else {
            imageUri = Uri.fromFile(new File(mFilePath));
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(captureIntent, REQUEST_CODE_CAPTURE);
    }
}
