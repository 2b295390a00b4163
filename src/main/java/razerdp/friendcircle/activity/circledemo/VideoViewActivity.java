/*
 * Plays one video url full screen. A static helper starts the screen with the url as an extra,
 * onCreate plays it with standard media controls, the screen closes itself when playback ends, and
 * onDestroy stops playback.
 */
package razerdp.friendcircle.activity.circledemo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;

/**
 * Plays the video of a moment from its url.
 */
public class VideoViewActivity extends BaseActivity {

    public static final String INTENT_KEY_VIDEO_URL = "intent_key_video_url";

    /**
     * The url is carried only as an intent extra, under the key onCreate reads.
     */
    public static void startVideoViewActivity(Activity activity, String videoUrl) {
        Intent intent = new Intent(activity, VideoViewActivity.class);
        intent.putExtra(INTENT_KEY_VIDEO_URL, videoUrl);
        activity.startActivity(intent);
    }

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_video);
        videoView = findViewById(R.id.moments_video_view);
        videoView.setMediaController(new MediaController(this));
        // When playback completes, the screen finishes and returns to the one that opened it
        // without needing a tap.
        videoView.setOnCompletionListener(mp -> finish());
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(INTENT_KEY_VIDEO_URL)));
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and releases the player when the screen goes away, including when it is
        // left mid-video.
        videoView.stopPlayback();
    }
}
