/*
 * Contract for moving basket balance to a retailer. The presenter loads the retailers and sends a
 * quick transfer. The view shows the retailer list, messages and the refreshed basket balance,
 * with one error per kind of invalid input.
 */
package in.co.dradatro.app.presenter;

import in.co.dradatro.app.models.Retailer;

import java.util.List;

public class SecondaryTransferContract {
    public interface Presenter{

        void callRetailerInfoApi(int basketId, String sessionKey, int customerId);

        /**
         * amount is the raw text from the form; the presenter checks it before sending any
         * request.
         */
        void callQuickTransferApi(String sessionKey, int basketId, String amount, Retailer selectedRetailer, int userId, String deviceId);
    }

    public interface View extends BaseView<Presenter> {

        void setRetailerData(List<Retailer> retailers);

        void showFailureDialog(boolean logout, boolean kill, String message);

        void showServerFailureDialog();

        void showMessage(String message, boolean killActivity);

        void setBasketBalance(int basketId, String response);

        void setBasketData();

        void setInvalidRetailerError();

        void setInvalidAmountError();

        void setZeroAmountError();

    }
}
