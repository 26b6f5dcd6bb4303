package app.ui.cursor;

import app.weather.model2.HourlyForecast;

/**
 * Cursor message passed to listeners, carrying the forecast at the cursor position.
 */
public class CursorEvent {
	/**
	 * The forecast at the cursor position, which listeners read.
	 */
	public HourlyForecast forecast;


	public CursorEvent(int viewIndex, HourlyForecast forecast) {
		super();
		this.forecast = forecast;
	}
}
