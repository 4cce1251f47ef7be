/*
 * Keeps its view and registers itself with that view on construction; it defines nothing else.
 */
package in.co.dradatro.app.presenter;

public class SecondaryHistoryPresenter implements SecondaryHistoryContract.Presenter {

    private SecondaryHistoryContract.View view;

    public SecondaryHistoryPresenter(SecondaryHistoryContract.View view){
        this.view = view;
        this.view.setPresenter(this);
    }
}
