package in.co.dradatro.app.ui;

public interface BasketChangedListener {

	/**
	 * basketName and productName are the selected names, not ids.
	 */
	public void onBasketChanged(String basketName, String productName);

}
