package app.ui.cursor;

/**
 * Interface to listen for cursor events.
 */
public interface CursorListener {

	/**
	 * Receives an event whose cursorView holds the forecast at the cursor position.
	 */
	void onCursorEvent(CursorEvent event);
}
