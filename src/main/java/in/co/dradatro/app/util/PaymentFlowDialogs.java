/*
 * Builds and shows the dialogs of a payment's signature step and the card reader choice, and
 * reports each answer through a small listener interface instead of a return value. Every method
 * builds an AlertDialog and shows it at once, so it must run on the UI thread with a live
 * activity. Most of these dialogs cannot be closed by back or an outside touch, so someone must
 * press a button. The nothing-drawn warning and the reader chooser can be dismissed that way, and
 * only the chooser reports it. Only showSignatureConfirmation returns its dialog, so the caller
 * can close it.
 */
package in.co.dradatro.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import in.co.dradatro.app.R;

import java.util.List;

/**
 * The dialogs of a card payment that the card holder or merchant answers: signature
 * instructions and warnings, signature confirmation and the choice of a card reader.
 */
public class PaymentFlowDialogs {

    /**
     * Answers from showConfirmSignatureRequestCancellation: Yes calls the confirmed method and No
     * calls the skipped one.
     */
    public interface SignatureRequestCancelListener {
        void onSignatureRequestCancellationConfirmed();

        void onSignatureRequestCancellationSkipped();
    }

    /**
     * Answers from showSignatureConfirmation, used only when a listener is passed.
     */
    public interface SignatureConfirmationListener {
        void onSignatureConfirmedIsOK();

        void onSignatureConfirmedIsNotOK();
    }

    /**
     * Result of showTerminalChooser: either the chosen element of the list it was given, or a
     * cancel when the chooser is closed without a choice.
     */
    public interface TerminalChooserListener<T> {
        void onDeviceSelected(T device);

        void onSelectionCanceled();
    }

    /**
     * Gives each reader its label in the chooser; it is called once per device, in list order,
     * before the dialog appears.
     */
    public interface DeviceToStringConverter<T> {
        String displayNameForDevice(T device);
    }

    /**
     * Tells the card holder to sign; OK hands over to the signature pad through the listener.
     */
    public static void showSignatureInstructions(Activity activity, final View.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_signature)
                .setMessage(R.string.label_signature_instructions)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The listener gets a null view, since no view was clicked, so it must not
                        // rely on its argument.
                        listener.onClick(null);
                    }
                })
                .show();
    }

    public static void showNothingDrawnWarning(Activity activity) {
        // A null button listener makes OK only close the warning; nothing is reported back.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_signature)
                .setMessage(R.string.label_signature_nothing_drawn)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showConfirmSignatureRequestCancellation(Activity activity, final SignatureRequestCancelListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_signature)
                .setMessage(R.string.label_signature_cancel_confirmation)
                .setCancelable(false)
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself after either button, so the listener only
                        // decides what happens next.
                        listener.onSignatureRequestCancellationConfirmed();
                    }
                })
                .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSignatureRequestCancellationSkipped();
                    }
                })
                .show();
    }

    /**
     * Shows the signature. With a listener the merchant answers whether it matches the card;
     * signedInApplication tells whether it was drawn on this device or on the reader. Without a
     * listener the dialog only shows it.
     */
    public static Dialog showSignatureConfirmation(Activity activity, Bitmap signature, boolean signedInApplication,
                                                   final SignatureConfirmationListener listener) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(signature);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.label_signature)
                .setView(imageView)
                .setCancelable(false);
        // Without a listener, no buttons are added and the dialog is not cancelable. It stays open
        // until the caller dismisses the returned Dialog.
        if (listener != null) {
            // signedInApplication only chooses the message text; the image and the buttons are the
            // same either way.
            builder.setMessage(signedInApplication ? R.string.label_signature_confirm : R.string.label_signature_confirm_on_terminal)
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onSignatureConfirmedIsOK();
                        }
                    })
                    .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onSignatureConfirmedIsNotOK();
                        }
                    });
        } else {
            builder.setMessage(R.string.label_signature_confirm_on_terminal);
        }
        return builder.show();
    }

    public static <T> void showTerminalChooser(Activity activity, final List<T> devices, DeviceToStringConverter<T> converter,
                                               final TerminalChooserListener<T> listener) {
        // Names are built up front in list order, so the row index a tap delivers maps straight
        // back into devices.
        String[] names = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            names[i] = converter.displayNameForDevice(devices.get(i));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_choose_terminal)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position; a list dialog closes itself after a
                        // tap.
                        listener.onDeviceSelected(devices.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Fires on back or an outside touch. A row tap dismisses rather than
                        // cancels, so a single showing never reports both a selection and a
                        // cancel.
                        listener.onSelectionCanceled();
                    }
                })
                .show();
    }
}
