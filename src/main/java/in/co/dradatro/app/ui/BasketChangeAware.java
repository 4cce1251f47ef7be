/*
 * Lets an object be told a basket changed, with no details passed.
 */
package in.co.dradatro.app.ui;

public interface BasketChangeAware {
	public void basketChanged();
}
