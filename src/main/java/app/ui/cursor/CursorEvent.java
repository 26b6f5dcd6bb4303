package app.ui.cursor;

import app.weather.model2.HourlyForecast;

/**
 * Cursor message passed to listeners, carrying the forecast at the cursor position.
 */
public class CursorEvent {
	/**
	 * Listeners read the forecast at the cursor position from cursorView.
	 */
	public HourlyForecast cursorView;


	public CursorEvent(int viewIndex, HourlyForecast cursorView) {
		super();
		this.cursorView = cursorView;
	}
}
