package in.co.dradatro.app.ui;

public interface BasketChangedListener {

	/**
	 * Category and count both arrive as Strings, not numbers.
	 */
	public void onBasketChanged(String category, String count);

}
