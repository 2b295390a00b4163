/*
 * Shows one chat image message. The content is either a file the user is sending (prefixed
 * "LOCAL:" with a JSON path) or a remote image URL. parseMessageContent turns the content into
 * isLocal, imgUrl, fileName and localPath. refreshContent then shows the local file, or a copy
 * already in the FileTool image cache directory, or a placeholder while OssService downloads the
 * file into that directory. showLocalImage reads the image bounds on an IO thread, then on the
 * main thread sizes the view and hands the path to Glide. cacheDirectory is set in
 * inflateContentView, so parseMessageContent and refreshContent need that to have run first.
 */
package cn.ac.alvario.ui.chat.holder;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.net.OssService;
import cn.ac.alvario.ui.chat.PhotoBrowseActivity;
import cn.ac.alvario.ui.chat.request.MessageRequest;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.FileTool;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ToastUtil;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

import razerdp.github.com.ui.util.UIHelper;

public class ImageMessageHolder extends BaseAvatarMessageHolder implements View.OnClickListener {

    private static final String TAG = "ImageMessageHolder";
    private int dip50Px;
    private int dip200Px; //宽高最大显示
    private File cacheDirectory;

    /**
     * 对方发送的图片消息
     */
    private String chatroomMemberId;
    /**
     * Remote URL with any chat-room member prefix removed; refreshContent trims it before use.
     */
    private String imgUrl;
    /**
     * Cache file name derived from imgUrl, or empty for local messages. The callbacks also check
     * paths against it, so a late result is dropped once the holder shows another image.
     */
    private String fileName;

    private File imgPath;
    /**
     * Path handed to showLocalImage and to the photo browser: the JSON path for local messages,
     * otherwise cacheDirectory plus fileName.
     */
    private String localPath;


    private boolean isLocal = false;

    private AppCompatImageView msgView;
    private BitmapFactory.Options options = new BitmapFactory.Options();


    public ImageMessageHolder(@NonNull View itemView) {
        super(itemView);
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; this one
        // options object is reused on every showLocalImage call, by one decode at a time.
        options.inJustDecodeBounds = true;
    }

    @Override
    protected void inflateContentView(ViewGroup contentView) {
        cacheDirectory = FileTool.getIndividualImageCacheDirectory(itemView.getContext());

        LayoutInflater.from(this.contentView.getContext())
                .inflate(R.layout.layout_chat_message_image, this.contentView, true);
        msgView = this.contentView.findViewById(R.id.iv_chat_list_item_message);

        contentView.setOnClickListener(this);

        dip50Px = UIHelper.dipToPx(50);
        dip200Px = UIHelper.dipToPx(200);
    }

    @Override
    protected void refreshContent() {
        if (imgPath != null) {
            LogUtils.LOGE("ImageMessageHolder onClick file exist " + imgPath.exists());
        }

        if (isLocal) {
            showLocalImage(localPath);
        } else {
            if (TextUtils.isEmpty(imgUrl)) {
                return;
            }

            String finalUrl = imgUrl.trim();

            // This local name shadows the field: it decides the cache lookup, while the download
            // below is named by the field fileName.
            String fileName = getLocalFileNameFromUrl(finalUrl);
            if (TextUtils.isEmpty(fileName)) {
                return;
            }

            File imgFile = new File(cacheDirectory.getAbsolutePath(), fileName);
            // A hit skips the download; a miss shows the logo placeholder until the download
            // callback hands the file to showLocalImage.
            if (imgFile.exists()) {
                showLocalImage(imgFile.getAbsolutePath());
            } else {
                msgView.setImageResource(R.drawable.ic_logo);
                OssService.getInstance().downloadFile(finalUrl, this.fileName,
                        cacheDirectory.getAbsolutePath(),
                        new OssService.DownloadFileCallback() {
                            @Override
                            public void onSuccess(String filePath) {
                                // The holder may have been rebound to another message while the
                                // download ran, so the file is shown only if its path still
                                // contains the current fileName.
                                if (!TextUtils.isEmpty(ImageMessageHolder.this.fileName)
                                        && filePath.contains(ImageMessageHolder.this.fileName)) {
                                    showLocalImage(filePath);
                                } else {
                                    Log.d("", "==");
                                }

                            }

                            @Override
                            public void onFailure() {
                                ToastUtil.showToast(R.string.img_file_error);
                                // Marks whatever message is bound to this holder at callback time
                                // as failed.
                                getMessage().sendStatus = MessageRequest.MSG_SEND_STATUS_FAILURE;
                            }
                        });
            }
        }

        inflateCommonLoadingStatus(LayoutInflater.from(statusContainer.getContext()),
                statusContainer);
    }

    private void showLocalImage(String path) {
        // Resets the view to the logo first, so the previous message's image is replaced while the
        // bounds are read off the main thread.
        msgView.setImageResource(R.drawable.ic_logo);
        Observable.<ImageLayoutInfo>create(emitter -> {
            ImageLayoutInfo layoutInfo;
            // only the bounds are decoded, to size the view
            synchronized (options) {
                // If the file can't be decoded, BitmapFactory sets outWidth and outHeight to -1,
                // and ImageLayoutInfo then clamps them to 50.
                BitmapFactory.decodeFile(path, options);

                // Reading outWidth and outHeight inside the same lock as the decode keeps an
                // overlapping call on this holder from overwriting them in between.
                layoutInfo = new ImageLayoutInfo(options.outWidth, options.outHeight, path);
            }
            emitter.onNext(layoutInfo);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ImageLayoutInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ImageLayoutInfo layoutInfo) {
                        // Drops stale results, since the holder can be rebound before this runs on
                        // the main thread. The path must still equal localPath, or, for a remote
                        // image, contain the current fileName.
                        if (layoutInfo.path.equals(localPath)  || (!TextUtils.isEmpty(fileName) && layoutInfo.path.contains(fileName))) {
                            // The cast assumes the image view's parent in the inflated layout is a
                            // FrameLayout.
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) msgView.getLayoutParams();
                            layoutParams.width = layoutInfo.width;
                            layoutParams.height = layoutInfo.height;

                            msgView.setLayoutParams(layoutParams);

                            Glide.with(msgView).load(layoutInfo.path).into(msgView);
                        }
                    }

                    // An error from the emitter is ignored, so the logo placeholder stays.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }


    @Override
    protected void parseMessageContent(String content) {
        LogUtils.LOGE("ImageMessageHolder parseMessageContent content " + content);
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // Example: LOCAL:{"path":"/sdcard/a.jpg"} gives localPath /sdcard/a.jpg. fileName is
        // cleared so the cache-path step at the end is skipped.
        if (content.startsWith("LOCAL:")) {
            isLocal = true;
            fileName = "";

            content = content.replaceFirst("LOCAL:", "");
            Map<String, String> contentMap = DefaultGson.getGson().fromJson(content, new TypeToken<Map<String, String>>() {
            }.getType());
            localPath = contentMap.get("path");
        } else {
            isLocal = false;

            if (getChatType() == ChatSession.CHAT_TYPE_CHAT_ROOM && !isSelf()) {
                //群聊加了群成员名片
                String[] chatContent = content.split(":", 2);
                if (chatContent.length == 2) {
                    chatroomMemberId = chatContent[0];
                    imgUrl = chatContent[1];
                } else {
                    chatroomMemberId = null;
                    imgUrl = content;
                }
            } else {
                imgUrl = content;
            }
            if (TextUtils.isEmpty(imgUrl)) {
                return;
            }
            // Without any slash the method returns before fileName or localPath are updated.
            int lastIndex = imgUrl.lastIndexOf("/");

            if (lastIndex < 0 || lastIndex >= imgUrl.length()) {
                return;
            }
            //这里补1是要去掉"/"
            fileName = imgUrl.substring(lastIndex + 1);

            if (TextUtils.isEmpty(fileName)) {
                String parentPath = imgUrl.substring(0, lastIndex);
                if (!TextUtils.isEmpty(parentPath)) {
                    fileName = parentPath.substring(parentPath.lastIndexOf("/") + 1);
                }
            }

            // Last resort: the whole URL with slashes and colons stripped, so the name holds no
            // path separator.
            if (TextUtils.isEmpty(fileName)) {
                fileName = imgUrl.replace("/", "");
                fileName = fileName.replace(":", "");
            }

        }

        // Remote images resolve localPath to their cache file, which the photo browser opens and
        // showLocalImage compares against.
        if (!TextUtils.isEmpty(fileName)) {
            imgPath = new File(cacheDirectory, fileName);
            localPath = imgPath.getAbsolutePath();
        } else {
            LogUtils.LOGD("img localPath is empty");
        }
    }

    @Override
    protected String getChatroomMemberWechatId() {
        return chatroomMemberId;
    }

    @Override
    public void onClick(View v) {
        // Opens the full-screen viewer on localPath. For a remote image that is the cache file,
        // which may not exist until the download finishes.
        Intent intent = new Intent(v.getContext(), PhotoBrowseActivity.class);
        intent.putExtra("localImgFilePath", localPath);
        // FLAG_ACTIVITY_NEW_TASK lets the start work when the view's context is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        v.getContext().startActivity(intent);
    }

    /**
     * Target size for the image view. Each side is clamped on its own between 50 pixels and
     * dip200Px, so the aspect ratio is not kept. At density 2, dip200Px is 400, so a 1080x720
     * image gets 400x400 and a 30x30 one gets 50x50.
     */
    class ImageLayoutInfo {
        public ImageLayoutInfo(int outWidth, int outHeight, String filePath) {
            this.width = Math.max(50, Math.min(ImageMessageHolder.this.dip200Px, outWidth));
            this.height = Math.max(50, Math.min(ImageMessageHolder.this.dip200Px, outHeight));
            this.path = filePath;
        }

        public int width;
        public int height;
        public String path;
    }
}
