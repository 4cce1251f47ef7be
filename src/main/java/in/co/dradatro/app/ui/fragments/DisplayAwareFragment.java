/*
 * Declares two no-argument callbacks, displaying and hiding, for an implementing fragment to
 * provide.
 */
package in.co.dradatro.app.ui.fragments;

public interface DisplayAwareFragment {

	void displaying();

	void hiding();
}
