/*
 * Common view contract: take the presenter, and show or close a dialog.
 */
package in.co.dradatro.app.presenter;

public interface BaseView<T> {

    void setPresenter(T presenter);

    /**
     * Title and message are ints; the presenters in this code pass R.string resource ids.
     */
    void showDialog(int title, int message);

    void disableDialog();

}
