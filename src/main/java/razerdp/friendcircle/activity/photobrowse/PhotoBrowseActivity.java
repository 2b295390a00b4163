/*
 * Builds a ViewPager whose adapter creates one ImageView per url when that page is needed and
 * removes it when it is paged away. Each page turns its url into a cache file name with
 * CircleBaseViewHolder.getLocalFileNameFromUrl, then loads the cached file with Glide, or
 * downloads it through OssService first and loads the path it was saved to.
 */
package razerdp.friendcircle.activity.photobrowse;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.net.OssService;
import cn.ac.alvario.utils.FileTool;
import cn.ac.alvario.utils.LogUtils;

import com.bumptech.glide.Glide;
import com.razerdp.github.com.common.entity.PhotoBrowseInfo;

import java.io.File;
import java.util.List;

import razerdp.friendcircle.ui.viewholder.CircleBaseViewHolder;

/**
 * Browses the images of a moment, one page each, starting at the tapped one. Images come from the
 * moments image cache, downloaded into it when missing. A tap closes the browser.
 */
public class PhotoBrowseActivity extends BaseActivity {

    public static final String INTENT_KEY_PHOTO_BROWSE_INFO = "intent_key_photo_browse_info";

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_photo_browse);
        // The browse info must be present; the next lines read its urls and start position without
        // a check.
        PhotoBrowseInfo info = getIntent().getParcelableExtra(INTENT_KEY_PHOTO_BROWSE_INFO);
        viewPager = findViewById(R.id.moments_photo_pager);
        viewPager.setAdapter(new PhotoAdapter(info.getPhotoUrls()));
        // false jumps straight to the tapped image without animating through the earlier pages.
        viewPager.setCurrentItem(info.getCurrentPhotoPosition(), false);
    }

    private class PhotoAdapter extends PagerAdapter {

        private final List<String> urls;
        private final File cacheDirectory;

        PhotoAdapter(List<String> urls) {
            this.urls = urls;
            // Resolved once and shared by all pages.
            cacheDirectory = FileTool.getIndividualImageCacheDirectory(PhotoBrowseActivity.this);
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page is keyed by its own ImageView, which instantiateItem returns and
            // destroyItem removes.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(v -> finish());
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            String url = urls.get(position);
            String imageName = CircleBaseViewHolder.getLocalFileNameFromUrl(url);
            // A url without the http prefix gives no file name, and its page stays blank.
            if (TextUtils.isEmpty(imageName)) {
                return imageView;
            }
            File file = new File(cacheDirectory, imageName);
            // On a hit the image loads straight from disk; on a miss it is downloaded into the
            // same directory under the same name, so the next time the page opens it is a hit.
            if (file.exists()) {
                Glide.with(imageView).load(file).into(imageView);
            } else {
                OssService.getInstance().downloadFile(url, imageName, cacheDirectory.getAbsolutePath(), new OssService.DownloadFileCallback() {
                    @Override
                    public void onSuccess(String localFilePath) {
                        // post moves the Glide call onto the view's UI thread, whatever thread the
                        // callback runs on.
                        imageView.post(() -> Glide.with(imageView).load(localFilePath).into(imageView));
                    }

                    @Override
                    public void onFailure() {
                        // The page stays empty; the download is tried again only when the page is
                        // created again.
                        LogUtils.LOGE("download moment image failed " + url);
                    }
                });
            }
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
