/*
 * Empty presenter contract, plus a view bound to the concrete presenter.
 */
package in.co.dradatro.app.presenter;

public class SecondaryHistoryContract {
    public interface Presenter{

    }
    public interface View{
        void setPresenter(SecondaryHistoryPresenter presenter);
    }
}
