package in.co.dradatro.app.ui;

import in.co.dradatro.app.ui.support.RoboHoloActivity;

/**
 * Base of the screens that drive the card reader: the same AppCompat + RoboGuice activity as
 * RoboHoloActivity (members and extras injected before onCreate, views once the content is set).
 */
public class SpireBaseActivity extends RoboHoloActivity {
}
