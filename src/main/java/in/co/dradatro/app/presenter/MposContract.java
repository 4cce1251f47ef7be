/*
 * Pairs the card-terminal payment screen's View with its Presenter, using payment SDK types for
 * terminals, signature requests and payments. The View holds the display side: dialogs for success
 * and failure, form field errors, the terminal chooser and the signature steps. The Presenter
 * exposes the payment steps: authentication, controller setup, terminal selection and
 * configuration, pay and cash actions, transaction updates, receipts and logout. Many presenter
 * methods take ProfileService, DeviceInfoProvider and VendorDataService as arguments on each call
 * instead of receiving them once.
 */
package in.co.dradatro.app.presenter;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.extensions.Device;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;
import de.evlabex.accept.sdk.model.Payment;

import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.util.DeviceInfoProvider;

import java.util.List;

public class MposContract {

    /**
     * Parameterised with this file's Presenter, so BaseView.setPresenter here receives a
     * MposContract.Presenter.
     */
    public interface View extends BaseView<Presenter> {

        void showFailureDialog(boolean logout, boolean kill, String message);

        void showNotificationDialog(String message);

        void showSuccessDialog(boolean logout, boolean kill, String message);

        /**
         * Unlike showFailedTransactionDialog, this carries the failure code, the Payment and
         * separate user and SDK messages, so the click handler has the transaction details.
         */
        void showFailedTransactionWithClickHandle(int title, String message, int code, Payment payment,
                                                  String userErrorMessage, String sdkErrorMessage);

        void showServerFailureDialog();

        void showMposTransactionView();

        /**
         * The chosen terminal goes back through the SDK's SelectDeviceDelegate; firmware is the
         * same flag that Presenter.selectDevice takes.
         */
        void showTerminalChooser(List<Device> paymentTerminals, boolean firmware, PaymentFlowController.SelectDeviceDelegate delegate);

        void showSignatureInstructions(PaymentFlowController.SignatureRequest signatureRequest);

        void clearSignatureView();

        void showSignatureReConfirmDialog();

        void showFailedTransactionDialog(String failureMsg);

        void showToast(String message);

        void showCardImageDialog(int cardType);

        void disableCardDialog();

        void disableFailedDialog();

        void displaySpinnerItems();

        /**
         * The four set...Error methods take the field's validity and return a boolean rather than
         * void.
         */
        boolean setNameError(boolean valid);

        boolean setMobileError(boolean valid);

        boolean setEmailError(boolean valid);

        boolean setAmountError(boolean valid);
        void showSuccessTransactionDialog(String transactionId, String message, String uniqueId);
        void startMposFormActivity();
        void disableSignatureDialog();
        void showSignatureConfirmationDialog(PaymentFlowController.SignatureConfirmationRequest signatureConfirmationRequest);
        void showMessageDialog(String message);
        /**
         * code and payment have the same meaning as in
         * showFailedTransactionWithClickHandle.
         */
        void byPassForParameters(int code, Payment payment, String message);
        void showSerialNumberText(String message);
        void showCashTypeSelect();
        public void showCardTextDialog(String message);
    }

    /**
     * Extends BasePresenter, so every implementation must also supply callCustomerProductsApi.
     */
    public interface Presenter extends BasePresenter {

        void callSpireApis(boolean firmware);

        void callSpireFinishApi();

        void callSpireLogout();

        void callSpireAuthenticateApi(boolean firstOpen);

        void cancelPaymentController();

        void createController();

        /**
         * The status type is nested in MposActivityPresenter, so this contract refers to that
         * implementation class.
         */
        MposActivityPresenter.PaymentControllerStatus getPaymentControllerStatus();

        void clearView();

        /**
         * The amount is passed as a string; the implementation parses it.
         */
        void callUpdateSpireTransactionApi(int code, Payment payment, String message, int vendorId,
                                           String basketName, String productName,
                                           ProfileService profileService, DeviceInfoProvider deviceInfoProvider,
                                           VendorDataService vendorDataService, String amount, String mobile, String name, String email);

        void callSpirePaymentReceiptApi(String transactionId, String uniqueId, String mobile, String email);

        void disableBluetooth();

        /**
         * Takes the full terminal list together with the chosen device and the SDK delegate: the
         * values View.showTerminalChooser receives, plus the choice.
         */
        void selectDevice(List<Device> paymentTerminals, Device device, boolean firmware, PaymentFlowController.SelectDeviceDelegate delegate);

        void handlePaymentInterrupted();

        void callSpireConnectAndConfigure(boolean firmware);

        void callGetCustomerMposDetails(String basket, String productName, int vendorId,
                                        ProfileService profileService, DeviceInfoProvider deviceInfoProvider,
                                        VendorDataService vendorDataService);

        void initMposTransactionApi(String amount, String mobile, String name, String email,
                                    int vendorId, String basket, String productName, ProfileService profileService,
                                    DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService);

        void downloadTerminalConfigurations(boolean firmware);

        /**
         * onPayClick and onCashClick take the same form strings and context arguments as
         * initMposTransactionApi, so the amount still arrives as text.
         */
        void onPayClick(String amount, String mobile, String name, String email,
                        int vendorId, String basket, String productName, ProfileService profileService,
                        DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService);

        void onCashClick(String amount, String mobile, String name, String email,
                         int vendorId, String basket, String productName, ProfileService profileService,
                         DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService);
        /**
         * Takes the SDK's CashBack value; the contract offers no method to read it back.
         */
        void setCashBackType(AcceptSDK.CashBack cashback);
    }

}
