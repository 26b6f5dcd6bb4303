package app.ui.cursor;

/**
 * Interface to listen for cursor events.
 */
public interface CursorListener {

	/**
	 * Receives an event holding the forecast at the cursor position.
	 */
	void onCursorEvent(CursorEvent event);
}
