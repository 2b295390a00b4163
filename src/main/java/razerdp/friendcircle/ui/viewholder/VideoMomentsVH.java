/*
 * Shows a snapshot of a moment's first video and opens VideoViewActivity on a tap. Each bind takes
 * urls[0] and looks in the FileTool cache directory for a snapshot file named from the moment's
 * snsId; if the file exists, Glide loads it. Otherwise a frame is grabbed on a new thread, written
 * to that file as PNG, and shown on the main thread if the holder still holds the same url.
 * videoUrl is shared state: the bind sets it, the async callbacks compare against it, and onClick
 * plays it.
 */
package razerdp.friendcircle.ui.viewholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.model.WechatFriendCircleResultModel;
import cn.ac.alvario.utils.FileTool;

import com.bumptech.glide.Glide;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import razerdp.friendcircle.activity.circledemo.VideoViewActivity;
import razerdp.github.com.ui.base.adapter.LayoutId;

@LayoutId(id = R.layout.moments_multi_video)
public class VideoMomentsVH extends CircleBaseViewHolder implements View.OnClickListener {


    /**
     * The thumbnail view, which is also the click target.
     */
    ImageView videoSnapView;
    /**
     * The url from the latest successful bind. It stays null until a bind reaches urls[0].
     */
    String videoUrl;
    private File cacheDirectory;

    public VideoMomentsVH(View itemView, int contentId) {
        super(itemView, contentId);
    }

    @Override
    public void onFindView(@NonNull View convertView) {
        videoSnapView = convertView.findViewById(R.id.circle_video_snap);
        videoSnapView.setOnClickListener(this);
    }

    @Override
    public void onBindDataToView(@NonNull WechatFriendCircleResultModel item, int position, int contentType) {
        // Resolved on every bind, before the checks that can return early.
        cacheDirectory = FileTool.getIndividualImageCacheDirectory(getContext());

        if (item == null) {
            return;
        }
        if (item.momentEntity == null) {
            return;
        }
        if (item.momentEntity.urls == null) {
            return;
        }
        if (item.momentEntity.urls.length == 0) {
            return;
        }

        // Only the first url is used, and any further urls are ignored.
        videoUrl = item.momentEntity.urls[0];


        // The file name comes from snsId rather than the url, so snsId 42 always maps to
        // "video_snap_42".
        String snapName = "video_snap_" + item.momentEntity.snsId;
        File localFile = new File(cacheDirectory.getAbsolutePath(), snapName);

        // A cached snapshot is shown directly, with no thread or retriever work.
        if (localFile.exists()) {
            Glide.with(videoSnapView)
                    .load(localFile)
                    .into(videoSnapView);
        } else {

            // Build the snapshot off the main thread and cache it on disk. The job keeps this
            // bind's url, as a rebind of the holder changes videoUrl while it runs.
            String url = videoUrl;
            Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                    // MINI_KIND caps the longest side of the frame at 512 pixels.
                    Bitmap videoBitmap = VideoMomentsVH.createVideoThumbnail(url
                            , MediaStore.Images.Thumbnails.MINI_KIND);
                    // The file is written before the bitmap is emitted, so a later bind finds it
                    // even if this holder has moved on.
                    saveBitmap(localFile, videoBitmap);
                    // When the bitmap is null, the RxJava 2 emitter rejects it and the job ends in
                    // onError instead.
                    emitter.onNext(videoBitmap);
                }
            }).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Bitmap value) {

                            // observeOn moves delivery to the main thread, which is required
                            // before touching the ImageView. A holder rebound to another video
                            // keeps its own image.
                            if (url.equals(videoUrl)) {
                                videoSnapView.setImageBitmap(value);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            // No snapshot: drop the image a reused view still shows.
                            if (url.equals(videoUrl)) {
                                videoSnapView.setImageDrawable(null);
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });


        }
    }

    @Override
    public void onClick(View v) {
        // The cast requires an Activity context. The url passed is whatever the latest bind
        // stored, which may still be null.
        VideoViewActivity.startVideoViewActivity((Activity) getContext(), videoUrl);
    }

    /**
     * Writes the bitmap as PNG. PNG is lossless, so the quality argument of 100 has no effect.
     * A null bitmap writes no file, so a later bind tries the video again.
     */
    public void saveBitmap(File f, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        try {
            // The FileOutputStream below also creates or truncates the file, so the result of this
            // call is not checked.
            f.createNewFile();
        } catch (IOException e) {

        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the frame nearest time 0 from a local path or network url, always releases the
     * retriever, and then resizes the frame by kind. It returns null when the frame cannot be
     * read. Any kind other than MINI_KIND or MICRO_KIND returns the frame at full size.
     */
    public static Bitmap createVideoThumbnail(String url, int kind) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();


        try {
            // Network schemes go through the overload that takes a header map, here an empty one.
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("widevine://"))
                retriever.setDataSource(url, new Hashtable<String, String>());
            else
                retriever.setDataSource(url);

            // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the start of the
            // video.
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Release runs in finally so the retriever is freed on both paths. IOException is
                // caught because newer platform versions declare it on release.
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                ex.printStackTrace();
            }
        }
        if (bitmap == null) return null;

        if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
            // Scale down the bitmap if it's too large.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = Math.max(width, height);
            if (max > 512) {
                // For example, a 1920x1080 frame gives scale 512/1920 ≈ 0.267, which resizes it to
                // 512x288 with the aspect ratio kept.
                float scale = 512f / max;
                int w = Math.round(scale * width);
                int h = Math.round(scale * height);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
        } else if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
            // Produces a centred 96x96 crop and recycles the full-size frame.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, 96, 96,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }
}
