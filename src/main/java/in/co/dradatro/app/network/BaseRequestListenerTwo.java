package in.co.dradatro.app.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import in.co.dradatro.app.R;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.util.NullChecker;

/**
 * It is a base case, which can be used for most cases. It uses a {@link android.app.Activity} to
 * show the progress and to show dialog to the user.
 *
 * @param <T> The response type.
 */
public abstract class  BaseRequestListenerTwo<T> extends DefaultErrorListenerTwo<T>
        implements DataResponse.Listener<DataResponse<T>> {
    /**
     * This value is compared without regard to case. A null status or any other value shows no
     * dialog.
     */
    public static final String SUCCESS = "Success";
    public static final String SUCCESS_BANKING = "1";
    public static final String FAILED_BANKING = "0";
    private static String LS;

    private final Activity parent;
    private final ProgressDialog progressDialog;
    private final DialogInterface.OnClickListener clickListener;
    private AlertDialog alertDialog;

    /**
     * All dialogs from this listener use this. It closes the dialog first, then calls the optional
     * custom listener.
     */
    private final DialogInterface.OnClickListener defaultClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // alertDialog is assigned before show(), so it cannot be unset when the button is
            // pressed.
            alertDialog.dismiss();

            if (NullChecker.isNotNull(clickListener)) {
                clickListener.onClick(dialog, which);
            }
        }
    };

    /**
     * The superclass receives progressDialog, parent and service. clickListener and service may be
     * null.
     */
    public BaseRequestListenerTwo(Activity parent, ProgressDialog progressDialog,
                                  DialogInterface.OnClickListener clickListener, ProfileService service) {
        super(progressDialog, parent, service);
        LS = getClass().getSimpleName();

        this.parent = parent;
        this.progressDialog = progressDialog;
        this.clickListener = clickListener;
    }

    public BaseRequestListenerTwo(Activity parent, ProgressDialog progressDialog) {
        this(parent, progressDialog, null, null);
    }

    public BaseRequestListenerTwo(Activity parent, ProgressDialog progressDialog,
                                  DialogInterface.OnClickListener clickListener) {
        this(parent, progressDialog, clickListener, null);
    }

    public BaseRequestListenerTwo(Activity parent, ProgressDialog progressDialog, ProfileService service) {
        this(parent, progressDialog, null, service);
    }

    /**
     * Dismisses the progress dialog and, when the status is "Success", shows a dialog with the message from the
     * response. Confirming it invokes the custom click listener, if one was given.
     */
    @Override
    public void onResponse(DataResponse<T> dataResponse) {
        // A null progressDialog, or one that is not showing, is skipped.
        if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Case is ignored, so "SUCCESS" also matches. Other statuses only close the progress
        // dialog.
        if (NullChecker.isNotNull(dataResponse) && SUCCESS.equalsIgnoreCase(dataResponse.status)) {
            alertDialog = new AlertDialog.Builder(parent)
                    .setTitle(R.string.label_completed)
                    .setMessage(dataResponse.message)
                    .setNeutralButton(android.R.string.ok, defaultClickListener)
                    .create();
            alertDialog.show();
        }
    }
}
