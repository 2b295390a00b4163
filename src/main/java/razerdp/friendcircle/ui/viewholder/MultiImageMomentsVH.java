/*
 * Shows a moment's image urls as a grid of thumbnails and opens a photo browser when one is
 * tapped. onBindDataToView rebuilds the photos list from the entity's urls and hands it to one
 * inner adapter per holder, which is created on the first bind and refreshed with updateData after
 * that. For each cell the adapter loads a file from the FileTool cache directory if one named
 * after the url exists. Otherwise it downloads the image into that directory through OssService
 * and then shows it with Glide. A tap passes the adapter's urls, the container's drawable rects
 * and the tapped index to the browse activity.
 */
package razerdp.friendcircle.ui.viewholder;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.ac.alvario.R;
import cn.ac.alvario.model.WechatFriendCircleResultModel;
import cn.ac.alvario.net.OssService;
import cn.ac.alvario.utils.FileTool;

import com.bumptech.glide.Glide;
import com.razerdp.github.com.common.entity.PhotoBrowseInfo;
import com.razerdp.github.com.common.entity.PhotoInfo;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import razerdp.friendcircle.activity.ActivityLauncher;
import razerdp.github.com.ui.base.adapter.LayoutId;
import razerdp.github.com.ui.widget.imageview.ForceClickImageView;
import razerdp.github.com.widget.PhotoContents;
import razerdp.github.com.widget.adapter.PhotoContentsBaseAdapter;

@LayoutId(id = R.layout.moments_multi_image)
public class MultiImageMomentsVH extends CircleBaseViewHolder implements PhotoContents.OnItemClickListener {

    private PhotoContents imageContainer;
    private InnerContainerAdapter adapter;
    /**
     * Reused across binds and cleared at the start of each one. The adapter keeps its own copy, so
     * clearing this list does not change what is on screen.
     */
    List<PhotoInfo> photos = new ArrayList<PhotoInfo>();

    public MultiImageMomentsVH(View itemView, int contentId) {
        super(itemView, contentId);
    }

    @Override
    public void onFindView(@NonNull View convertView) {
        imageContainer = findView(imageContainer, R.id.circle_image_container);
        // Only sets the listener when none is set, so any listener already on the container is
        // kept.
        if (imageContainer.getmOnItemClickListener() == null) {
            imageContainer.setmOnItemClickListener(this);
        }

    }


    @Override
    public void onBindDataToView(@NonNull WechatFriendCircleResultModel item, int position, int contentType) {
        // An early return leaves the adapter's data from the previous bind in place.
        if (item.momentEntity == null) {
            return;
        }

        if (item.momentEntity.urls == null) {
            return;
        }

        photos.clear();
        for (String s : item.momentEntity.urls) {
            PhotoInfo photoInfo = new PhotoInfo();
            photoInfo.setUrl(s);
            photos.add(photoInfo);
        }

        // The adapter is created once per holder, and later binds only swap its data.
        if (adapter == null) {
            adapter = new InnerContainerAdapter(getContext(), photos);
            imageContainer.setAdapter(adapter);
        } else {
            adapter.updateData(photos);
        }
    }


    @Override
    public void onItemClick(ImageView itemView, int position) {
        //打开图片浏览界面
        PhotoBrowseInfo photoBrowseInfo = PhotoBrowseInfo.create(adapter.getPhotoUrls(), imageContainer.getContentViewsDrawableRects(), position);
        // The cast requires the holder's context to be an Activity. Any other context throws
        // ClassCastException.
        ActivityLauncher.startToPhotoBrowseActivity((Activity) getContext(), photoBrowseInfo);
    }


    private class InnerContainerAdapter extends PhotoContentsBaseAdapter {

        private Context context;
        private List<PhotoInfo> datas;
        private File cacheDirectory;

        /**
         * The list is copied so the holder can clear its own photos list without touching this
         * one.
         */
        InnerContainerAdapter(Context context, List<PhotoInfo> photos) {
            this.context = context;
            datas = new ArrayList<PhotoInfo>();
            datas.addAll(photos);
            cacheDirectory = FileTool.getIndividualImageCacheDirectory(context);
        }

        @Override
        public ImageView onCreateView(ImageView convertView, ViewGroup parent, int position) {
            // The container's view is reused when it passes one in. A new centre-cropped
            // ForceClickImageView is built only when it passes null.
            if (convertView == null) {
                convertView = new ForceClickImageView(context);
                convertView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return convertView;
        }

        @Override
        public void onBindData(int position, @NonNull ImageView convertView) {
            int layoutWidth = convertView.getWidth();
            int layoutHeight = convertView.getHeight();
            PhotoInfo img = datas.get(position);
            // Skips the ratio when either size is unknown (zero), which also keeps the height from
            // being used as a zero divisor.
            if (img.getWidth() != 0 && img.getHeight() != 0) {
                imageContainer.setSingleAspectRatio(img.getWidth() / img.getHeight());
            }

            String imageName = getLocalFileNameFromUrl(img.getUrl());
            // With no usable file name the cell is left as it is and nothing is loaded.
            if (TextUtils.isEmpty(imageName)) {
                return;
            }
            File file = new File(cacheDirectory.getAbsolutePath(),
                    imageName
            );
            // On a cache hit the image is shown straight from disk and no download starts.
            if (file.exists()) {
                Glide.with(convertView)
                        .load(file)
                        .into(convertView);
                return;
            }

            // The file is saved under the same name in the same directory, so the next bind of
            // this url takes the cache branch above.
            OssService.getInstance()
                    .downloadFile(img.getUrl(), imageName, cacheDirectory.getAbsolutePath(), new OssService.DownloadFileCallback() {
                        @Override
                        public void onSuccess(String localFilePath) {

                            Glide.with(convertView)
                                    .load(localFilePath)
                                    .into(convertView);

                        }

                        @Override
                        public void onFailure() {
                            // A failure is only logged, and the cell keeps whatever image it
                            // already showed.
                            KLog.i("处理的url  >>>  " + img.getUrl());
                        }
                    });

        }


        @Override
        public int getCount() {
            return datas.size();
        }

        /**
         * Replaces the contents in place and tells the container to redraw its cells.
         */
        public void updateData(List<PhotoInfo> photos) {
            this.datas.clear();
            this.datas.addAll(photos);
            notifyDataChanged();
        }

        /**
         * Returns a new list in adapter order, so the tapped position indexes the matching url.
         */
        public List<String> getPhotoUrls() {
            List<String> data = new ArrayList<>();
            for (PhotoInfo photoInfo : datas) {
                data.add(photoInfo.getUrl());
            }
            return data;
        }
    }
}
