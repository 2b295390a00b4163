/*
 * Shows a voice message in a chat row. Message content is parsed into a duration and a file name
 * under the individual audio cache directory. The row shows the length in seconds beside an
 * animated voice icon. A tap plays the file through the shared AudioPlayQueue, and when the cache
 * has no copy it first downloads the file from remotePath through OssService. The base refreshView
 * calls parseMessageContent before refreshContent, so onClick and refreshContent read the fields
 * parsing set. The holder observes the queue task for localPath, and the queue's start, finish and
 * error calls start or stop the icon animation.
 */
package cn.ac.alvario.ui.chat.holder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.net.OssService;
import cn.ac.alvario.ui.chat.request.AudioMessageRequest;
import cn.ac.alvario.utils.AudioPlayQueue;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.FileTool;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ToastUtil;

import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.Map;

public class AudioMessageHolder extends BaseAvatarMessageHolder
        implements View.OnClickListener, AudioPlayQueue.PlayCallback {
    private AppCompatTextView msgView;
    /**
     * Absolute path of fileName inside cacheDirectory once parsing completes; it is the key passed
     * to the AudioPlayQueue calls.
     */
    private String localPath;
    private File voicePath;
    /**
     * Set in inflateContentView, which the base constructor calls, so it is ready before the first
     * parse builds voicePath.
     */
    private File cacheDirectory;
    private long duration;
    private String fileName;
    private String remotePath;
    private String chatroomMemberId;
    AnimatedVectorDrawableCompat playDrawable;

    public AudioMessageHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void inflateContentView(ViewGroup container) {

        cacheDirectory = FileTool.getIndividualAudioCacheDirectory(itemView.getContext());
        LayoutInflater inflater = LayoutInflater.from(contentView.getContext());
        inflater.inflate(R.layout.layout_chat_message_text, contentView, true);
        msgView = contentView.findViewById(R.id.tv_chat_list_item_message);
        msgView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        LogUtils.LOGE("AudioMessageHolder onClick file exist " + voicePath.exists());
        if (voicePath.exists()) {
            togglePlay();
        } else {
            // The file is saved under fileName in cacheDirectory, where voicePath points, so the
            // togglePlay posted through itemView to the main thread finds it by localPath; the
            // path handed to onSuccess is not used.
            OssService.getInstance().downloadFile(remotePath, fileName,
                    cacheDirectory.getAbsolutePath(), new OssService.DownloadFileCallback() {
                @Override
                public void onSuccess(String localPath) {
                    itemView.post(()->{
                        togglePlay();
                    });
                }

                @Override
                public void onFailure() {
                    ToastUtil.showToast(R.string.audio_file_error);
                }
            });
        }
    }

    private void togglePlay() {
        synchronized (this) {
            // A tap on the message that is playing stops it; any other tap starts this file at
            // once, clears what was queued, and observes it so the icon animates.
            if (AudioPlayQueue.getInstance().isCurrentPlaying(localPath)) {
                AudioPlayQueue.getInstance().stopPlay();
            } else {
                AudioPlayQueue.getInstance().playTaskNowAndCleanQueue(localPath);
                AudioPlayQueue.getInstance().observeTask(localPath, this);
            }
        }
    }


    @Override
    protected void refreshContent() {
        LogUtils.LOGE("AudioMessageHolder  isSelf() " + isSelf());
        contentView.setBackgroundResource(isSelf()
                ? R.drawable.message_background_self
                : R.drawable.message_background_friend);

        msgView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // A new drawable per binding, so callbacks registered during an earlier binding stay on
        // the old instance.
        playDrawable = AnimatedVectorDrawableCompat.create(msgView.getContext(), R.drawable.anim_ic_voice_2);

        msgView.setCompoundDrawablesRelativeWithIntrinsicBounds(playDrawable, null, null, null);
        // Rounded to whole seconds, so 2900 ms gives 2.9 + 0.5 = 3.4, which shows as 3.
        msgView.setText(msgView.getResources().getString(R.string.audio_msg_length, (int) (duration / 1000F + 0.5F)));
        // Observing here, not only on tap, lets queue events for this file reach a rebound holder.
        AudioPlayQueue.getInstance().observeTask(localPath, this);
        inflateCommonLoadingStatus(LayoutInflater.from(statusContainer.getContext()), statusContainer);
    }

    @Override
    protected void parseMessageContent(String content) {

        // A non-empty fileName means the holder was bound before: the old icon animation is
        // stopped and the holder stops observing before the fields are overwritten.
        if (!TextUtils.isEmpty(fileName)) {
            onFinish(localPath);
            AudioPlayQueue.getInstance().unObserveTask(this);
        }

        LogUtils.LOGE("AudioMessageHolder parseMessageContent content " + content);
        if (TextUtils.isEmpty(content)) return;
        // Locally recorded messages carry a JSON map after the prefix, e.g.
        // LOCAL:{"path":"/r/a.amr","duration":"2900"} gives fileName a.amr and duration 2900; only
        // the name is kept, since localPath is rebuilt under cacheDirectory below.
        if (content.startsWith("LOCAL:")) {
            String realContent = content.replaceFirst("LOCAL:", "");
            Map<String, String> map =
                    DefaultGson.getGson().fromJson(realContent, new TypeToken<Map<String, String>>() {
                    }.getType());
            localPath = map.get("path");
            fileName = new File(localPath).getName();
            String durationStr = map.get("duration");
            if (durationStr != null) {
                duration = Long.parseLong(durationStr);
            }
        } else {
            AudioMessageRequest.AudioContent audioContent =
                    DefaultGson.getGson().fromJson(content, AudioMessageRequest.AudioContent.class);
            duration = audioContent.durationMs;
            // 群聊的url形如 "成员wechatId:地址"
            if (getChatType() == ChatSession.CHAT_TYPE_CHAT_ROOM) {
                String[] urlSplitArray = audioContent.url.split(":", 2);
                if (urlSplitArray.length == 2) {
                    this.chatroomMemberId = urlSplitArray[0];
                    this.remotePath = urlSplitArray[1];
                } else {
                    this.chatroomMemberId = null;
                    this.remotePath = audioContent.url;
                }
            } else {
                this.remotePath = audioContent.url;
            }
            if (TextUtils.isEmpty(remotePath)) return;

            // The file name is the text after the last slash, a.amr in the example above; a url
            // with no slash ends parsing with fileName and voicePath unchanged.
            int beginIndex = remotePath.lastIndexOf("/");
            if (beginIndex < 0 || beginIndex >= remotePath.length()) return;
            this.fileName = remotePath.substring(beginIndex + 1);
        }
        // Both branches end here, so playback and downloads use the cache copy named fileName.
        voicePath = new File(cacheDirectory, fileName);
        localPath = voicePath.getAbsolutePath();
        LogUtils.LOGE("parseMessageContent get file name " + fileName);
    }

    @Override
    protected String getChatroomMemberWechatId() {
        return chatroomMemberId;
    }

    @Override
    public String getPath() {
        return new File(FileTool.getIndividualAudioCacheDirectory(itemView.getContext()), fileName).getAbsolutePath();
    }

    @Override
    public void onError(String path) {
        // The drawable is touched only on the main thread, whichever thread the queue reports
        // from.
        AndroidSchedulers.mainThread().scheduleDirect(()->{
            if(playDrawable != null){
                // As in onFinish, the restart-on-end callback is cleared before stop().
                playDrawable.clearAnimationCallbacks();
                playDrawable.stop();
                LogUtils.LOGE("voice play stop");
            }
        });
    }

    @Override
    public void onStart(String path) {
        AndroidSchedulers.mainThread().scheduleDirect(()->{
            if(playDrawable != null){
                // 动画结束后重新开始，实现循环播放
                playDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        playDrawable.start();
                    }
                });
                playDrawable.start();
                LogUtils.LOGE("voice play start");
            }
        });
    }

    @Override
    public void onFinish(String path) {
        AndroidSchedulers.mainThread().scheduleDirect(()->{
            if(playDrawable != null){
                // Clearing drops the looping callback, including copies added by repeated onStart
                // calls, so it cannot start the animation again once stopped.
                playDrawable.clearAnimationCallbacks();
                playDrawable.stop();
                LogUtils.LOGE("voice play stop");
            }
        });
    }
}
