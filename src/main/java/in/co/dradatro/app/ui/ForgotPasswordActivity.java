/*
 * Handles a password-reset request for a typed username. The tapped handler checks the trimmed
 * field, shows a cancelable progress dialog, builds the request through RequestFactory and adds it
 * to the app-wide Volley queue. The listener gets the progress dialog and a click callback that
 * closes this screen. Blank input never reaches the network; it only marks the field with an
 * error.
 */
package in.co.dradatro.app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;

import in.co.dradatro.app.R;
import in.co.dradatro.app.core.DradaTroApp;
import in.co.dradatro.app.network.DataRequest;
import in.co.dradatro.app.network.DataResponse;
import in.co.dradatro.app.network.RequestFactory;
import in.co.dradatro.app.network.RequestInfo;
import in.co.dradatro.app.network.SimpleListener;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.ui.support.RoboHoloActivity;
import in.co.dradatro.app.util.NullChecker;

import roboguice.inject.InjectView;

public class ForgotPasswordActivity extends RoboHoloActivity {
    @SuppressWarnings("unused")
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

    @Inject
    private ProfileService profileService;

    @InjectView(R.id.text_username)
    private EditText username;

    /**
     * Replaced on every valid submit; the cancel callback reads this field, so it dismisses
     * whichever dialog was shown last.
     */
    private ProgressDialog progressDialog;

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.forgot_password);
        // Runs after setContentView so the injected toolbar is already bound to the inflated
        // layout.
        setupActionBar();
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.dradatro_reg);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Takes a View so it can act as a click handler; the view itself is never read.
     */
    public void onForgotPassword(View view) {
        // Trimming means input such as "   " counts as empty and goes to the error branch instead
        // of being sent.
        if (!NullChecker.isEmpty(username.getText().toString().trim())) {
            progressDialog = ProgressDialog.show(this, getString(R.string.label_forgot_password), getString(R.string.label_please_wait),
                    true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            progressDialog.dismiss();
                        }
                    });
            RequestInfo request = RequestFactory.forgotPassword((username.getText().toString().trim()));
            // SimpleListener receives the same dialog plus this callback, which finishes the
            // activity when its dialog button is clicked.
            final SimpleListener onForgotPasswordListener = new SimpleListener(ForgotPasswordActivity.this, progressDialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ForgotPasswordActivity.this.finish();
                }
            });

            DataRequest<DataResponse> forgotPassword = new DataRequest<>(request, onForgotPasswordListener);
            // The request goes onto a static queue shared across the app, not one owned by this
            // activity.
            DradaTroApp.volleyQueue.add(forgotPassword);
        } else {
            username.setError(getString(R.string.error_invalid_username));
        }
    }
}
