/*
 * Uses a VideoView created in code as the whole content, attaches a MediaController to it, and
 * starts playing the URL from the "link" extra. The extra is injected before onCreate, so link is
 * set when it is parsed.
 */
package in.co.dradatro.app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.LogUtil;

import roboguice.inject.InjectExtra;

/**
 * Plays the video at the URL given in the "link" extra.
 */
public class VideoViewActivity extends RoboHoloActivity {

    private static final String TAG = VideoViewActivity.class.getSimpleName();

    @InjectExtra("link")
    private String link;

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        // There is no layout file; the view itself is the content, so the MediaController is
        // anchored to it.
        setContentView(videoView);
        LogUtil.d(TAG, "Playing " + link);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(link));
        // start can be called before the video is prepared; VideoView begins playback once
        // preparation finishes.
        videoView.start();
    }
}
