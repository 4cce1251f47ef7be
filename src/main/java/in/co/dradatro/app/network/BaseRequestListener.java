package in.co.dradatro.app.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import in.co.dradatro.app.R;
import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.util.NullChecker;

/**
 * It is a base case, which can be used for most cases. It uses a {@link Activity} to
 * show the progress and to show dialog to the user.
 *
 * @param <T> The response type.
 */
public abstract class  BaseRequestListener<T> extends DefaultErrorListener<T>
        implements DataResponse.Listener<DataResponse<T>> {
    /**
     * The match against this value ignores case. A null status or any other value shows no dialog.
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
     * This is shared by every dialog the listener shows. It closes the dialog before passing the
     * click on, and the custom listener is optional.
     */
    private final DialogInterface.OnClickListener defaultClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // alertDialog is always assigned before show(), so it is set by the time the button
            // can be pressed.
            alertDialog.dismiss();

            if (NullChecker.isNotNull(clickListener)) {
                clickListener.onClick(dialog, which);
            }
        }
    };

    /**
     * parent, progressDialog and service are also passed to the superclass. clickListener and
     * service may be null.
     */
    public BaseRequestListener(Activity parent, ProgressDialog progressDialog,
                               DialogInterface.OnClickListener clickListener, ProfileService service) {
        super(progressDialog, parent, service);
        LS = getClass().getSimpleName();

        this.parent = parent;
        this.progressDialog = progressDialog;
        this.clickListener = clickListener;
    }

    public BaseRequestListener(Activity parent, ProgressDialog progressDialog) {
        this(parent, progressDialog, null, null);
    }

    public BaseRequestListener(Activity parent, ProgressDialog progressDialog,
                               DialogInterface.OnClickListener clickListener) {
        this(parent, progressDialog, clickListener, null);
    }

    public BaseRequestListener(Activity parent, ProgressDialog progressDialog, ProfileService service) {
        this(parent, progressDialog, null, service);
    }

    /**
     * Dismisses the progress dialog and, when the status is "Success", shows a dialog with the message from the
     * response. Confirming it invokes the custom click listener, if one was given.
     */
    @Override
    public void onResponse(DataResponse<T> dataResponse) {
        // progressDialog may be null, and a dialog that is not showing is left alone.
        if (NullChecker.isNotNull(progressDialog) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // "success" or "SUCCESS" also match. Any other status only closes the progress dialog.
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
