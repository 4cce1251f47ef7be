package in.co.dradatro.app.presenter;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.extensions.Device;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;
import de.evlabex.accept.sdk.model.Payment;

import in.co.dradatro.app.services.ProfileService;
import in.co.dradatro.app.services.VendorDataService;
import in.co.dradatro.app.util.DeviceInfoProvider;

import java.util.List;

/**
 * Groups the mpos View and Presenter contracts so each side depends only on the other's interface.
 */
public class MposContract {

    public interface View extends BaseView<Presenter> {

        void showFailureDialog(boolean showCancel, boolean goBack, String message);

        void showNotificationDialog(String message);

        void showSuccessDialog(boolean showCancel, boolean goBack, String message);

        void showFailedTransactionWithClickHandle(int requestCode, String message, int title, Payment payment,
                                                  String requestMobile, String requestEmail);

        void showServerFailureDialog();

        void showMposTransactionView();

        /**
         * The delegate is passed on unchanged, and the view later hands it back through
         * Presenter.selectDevice.
         */
        void showTerminalChooser(List<Device> paymentTerminals, boolean canSkip, PaymentFlowController.SelectDeviceDelegate delegate);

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
         * The setXxxError methods return a boolean whose meaning is set by the implementing view.
         */
        boolean setNameError(boolean show);

        boolean setMobileError(boolean show);

        boolean setEmailError(boolean show);

        boolean setAmountError(boolean show);
        void showSuccessTransactionDialog(String id, String msg, String spireId);
        void startMposFormActivity();
        void disableSignatureDialog();
        void showSignatureConfirmationDialog(PaymentFlowController.SignatureConfirmationRequest signatureConfirmationRequest);
        void showMessageDialog(String message);
        /**
         * requestCode and payment have the same meaning as in
         * showFailedTransactionWithClickHandle.
         */
        void byPassForParameters(int requestCode, Payment payment, String message);
        void showSerialNumberText(String message);
        void showCashTypeSelect();
        public void showCardTextDialog(String message);
    }

    public interface Presenter extends BasePresenter {

        void callSpireApis(boolean connect);

        void callSpireFinishApi();

        void callSpireLogout();

        void callSpireAuthenticateApi(boolean bool);

        void cancelPaymentController();

        void createController();

        /**
         * The returned status type is nested in MposActivityPresenter, so this contract depends on
         * that class.
         */
        MposActivityPresenter.PaymentControllerStatus getPaymentControllerStatus();

        void clearView();

        /**
         * All money values (amount, cashback, tipAmount) are passed as strings and are not parsed
         * here.
         */
        void callUpdateSpireTransactionApi(int transactionType, Payment payment, String txn, int customerId,
                                           String customer_mobile, String customer_email,
                                           ProfileService profileService, DeviceInfoProvider deviceInfoProvider,
                                           VendorDataService vendorDataService, String amount, String cashback, String tipAmount ,String vendorTransactionNumber);

        void callSpirePaymentReceiptApi(String flag, String referenceId, String mobile, String email);

        void disableBluetooth();

        /**
         * Takes the terminal list and delegate first given to View.showTerminalChooser, along with
         * the device picked from that list.
         */
        void selectDevice(List<Device> paymentTerminals, Device device, boolean select, PaymentFlowController.SelectDeviceDelegate delegate);

        void handlePaymentInterrupted();

        void callSpireConnectAndConfigure(boolean enable);

        void callGetCustomerMposDetails(String customerMobile, String tepin, int registrationStatus,
                                        ProfileService profileService, DeviceInfoProvider deviceInfoProvider,
                                        VendorDataService vendorDataService);

        void initMposTransactionApi(String userId, String name, String customer_mobile, String customer_email,
                                    int transactionType, String amount, String vendorTransactionNumber, ProfileService profileService,
                                    DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService);

        void downloadTerminalConfigurations(boolean connected);

        void onPayClick(String userId, String name, String customer_mobile, String customer_email,
                        int transactionType, String amount, String vendorTransactionNumber, ProfileService profileService,
                        DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService);

        /**
         * Has the same parameters as onPayClick, so the view can send the same form data to either
         * path.
         */
        void onCashClick(String userId, String name, String customer_mobile, String customer_email,
                         int transactionType, String amount, String vendorTransactionNumber, ProfileService profileService,
                         DeviceInfoProvider deviceInfoProvider, VendorDataService vendorDataService);
        void setCashBackType(AcceptSDK.CashBack cashback);
    }

}
