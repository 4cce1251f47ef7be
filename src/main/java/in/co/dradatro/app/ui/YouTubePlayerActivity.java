package in.co.dradatro.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.LogUtil;

import roboguice.inject.InjectExtra;

/**
 * Shows the YouTube video whose id is given in the "linkId" extra by opening its page, then
 * closes.
 */
public class YouTubePlayerActivity extends RoboHoloActivity {

    private static final String TAG = YouTubePlayerActivity.class.getSimpleName();
    private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

    @InjectExtra("linkId")
    private String linkId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "Opening video " + linkId);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WATCH_URL + linkId)));
        finish();
    }
}
