/*
 * Collects a user name and password for a user the login flow passes in as userId with its
 * sessionKey, both injected from intent extras before onCreate. onRegister checks the fields in
 * order and stops at the first bad one. It then shows a progress dialog and queues a register
 * request. SimpleListener's click callback closes this screen and opens LoginActivity.
 */
package in.co.dradatro.app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * Opened by the login when the server asks the user to choose a user name and password. The new
 * name is then used to log in again.
 */
public class RegisterActivity extends RoboHoloActivity {

    @Inject
    private ProfileService profileService;

    /**
     * Injected from the intent by RoboHoloActivity.onCreate before super.onCreate runs, so it is
     * set before any click.
     */
    @InjectExtra("userId")
    private int userId;

    @InjectExtra("sessionKey")
    private String sessionKey;

    @InjectView(R.id.text_username)
    private EditText username;

    @InjectView(R.id.text_password)
    private EditText password;

    @InjectView(R.id.text_confirm_password)
    private EditText confirmPassword;

    @InjectView(R.id.toolbar)
    private Toolbar toolbar;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.register);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.dradatro_reg);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Only the first failing check marks its field. For example, an empty name with mismatched
     * passwords flags just the user name, and nothing is sent.
     */
    public void onRegister(View view) {
        String name = username.getText().toString().trim();
        String pass = password.getText().toString().trim();
        if (NullChecker.isEmpty(name)) {
            username.setError(getString(R.string.error_invalid_username));
        } else if (NullChecker.isEmpty(pass)) {
            password.setError(getString(R.string.error_invalid_password));
        } else if (!pass.equals(confirmPassword.getText().toString().trim())) {
            confirmPassword.setError(getString(R.string.error_invalid_password_match));
        } else {
            progressDialog = ProgressDialog.show(this, getString(R.string.label_login), getString(R.string.label_please_wait),
                    true, false);
            RequestInfo request = RequestFactory.register(sessionKey, name, pass, userId);
            // Runs when the user clicks the result dialog. finish comes first so this screen is
            // not left behind the login screen.
            SimpleListener listener = new SimpleListener(this, progressDialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                    startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                }
            });
            // Declared with a raw DataResponse, so the reply is not typed further here.
            DradaTroApp.volleyQueue.add(new DataRequest<DataResponse>(request, listener));
        }
    }
}
