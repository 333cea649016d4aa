package solvavo.views;

/**
 * Receives what the dictation view produces.
 */
public interface IFlyListener {
	/**
	 * The dictation ended; hide tells whether the view should be hidden.
	 */
	void onClose(boolean hide);

	void onResult(String text);
}
