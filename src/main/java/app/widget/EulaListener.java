package app.widget;

import app.ui.dialog.EulaDialog;

/**
 * Tests whether user agreed to the End User License Agreement.
 * <p>Continues the widget configuration if user did agree to the EULA.
 * <p>Finishes activity if user did <b>not</b> agree to the EULA.
 */
public class EulaListener implements EulaDialog.EulaCallback {
	public final WidgetConfigActivity activity;
	
	public EulaListener(WidgetConfigActivity widgetConfigActivity) {
		this.activity = widgetConfigActivity;
	}

	/**
	 * @param accepted whether the user agreed to the EULA
	 */
	@Override
	public void onResult(boolean accepted) {
		// Accepting continues to the changelog dialog through showEula(). Declining finishes the
		// activity, which keeps the RESULT_CANCELED set in onCreate().
		if (accepted) {
			WidgetConfigActivity.showEula(activity);					
		} else {
			WidgetConfigActivity.LOG.info("User did not agree to the EULA, so we are killing ourselves");
		    activity.finish();		    
		}
	}
}
