package in.co.dradatro.app.presenter;

import in.co.dradatro.app.models.Retailer;

import java.util.List;

public class SecondaryTransferContract {
    public interface Presenter{

        /**
         * The implementation posts these ids and session key and answers through setRetailerData.
         */
        void callRetailerInfoApi(int basketId, String sessionKey, int customerId);

        /**
         * The implementation treats s as the session key and s1 as the amount string. id is the
         * user id.
         */
        void callQuickTransferApi(String s, int quickTransferSelectedBasket, String s1, Retailer retailer, int id, String deviceId);
    }

    public interface View extends BaseView<Presenter> {

        void setRetailerData(List<Retailer> retailers);

        void showFailureDialog(boolean b, boolean b1, String s);

        void showServerFailureDialog();

        void showMessage(String response, boolean b);

        /**
         * The balance arrives as the raw string from the server, keyed by basket.
         */
        void setBasketBalance(int basketId, String response);

        void setBasketData();

        void setInvalidRetailerError();

        void setInvalidAmountError();

        /**
         * Reported separately from setInvalidAmountError. It is used when the amount parses to 0.
         */
        void setZeroAmountError();

    }
}
