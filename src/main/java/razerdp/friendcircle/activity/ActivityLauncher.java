/*
 * Opens the photo browser for a moment's images by putting the browse info in the intent under the
 * key PhotoBrowseActivity reads back.
 */
package razerdp.friendcircle.activity;

import android.app.Activity;
import android.content.Intent;

import com.razerdp.github.com.common.entity.PhotoBrowseInfo;

import razerdp.friendcircle.activity.photobrowse.PhotoBrowseActivity;

/**
 * Starts the moments screens.
 */
public class ActivityLauncher {

    public static void startToPhotoBrowseActivity(Activity activity, PhotoBrowseInfo info) {
        Intent intent = new Intent(activity, PhotoBrowseActivity.class);
        intent.putExtra(PhotoBrowseActivity.INTENT_KEY_PHOTO_BROWSE_INFO, info);
        activity.startActivity(intent);
        // With zero for both animations the switch to the browser is instant.
        activity.overridePendingTransition(0, 0);
    }
}
