package app.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.ui.dialog.ChangelogDialog;
import app.ui.dialog.EulaDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widget config screen.
 * <p>Shows the EULA, then the Changelog dialog.
 * <p>Updates the widget when the user dismisses the Changelog dialog.
 */
public abstract class WidgetConfigActivity extends Activity {
	//------------------------------------------------------------------------------------------- Static	
	public static final Logger LOG = LoggerFactory.getLogger(WidgetConfigActivity.class);
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the starting intent has no extras or carries no id.
	 */
	public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	public abstract int getLayoutId();
	
	/**
	 * Callback from the EULA listener.
	 */
	public static void showEula(WidgetConfigActivity activity) {
		activity.showEulaDialog();		
	}

	/**
	 * Callback from the changelog dialog listener.
	 */
	public static void updateWidgetCallback(WidgetConfigActivity activity) {
		activity.updateWidget();		
	}

	/**
	 * Updates the app widget and terminates the configuration activity.
	 */
	public final void updateWidget() {
		LOG.trace("updateWidget()");
				
		//The App Widget is bound to this activity now. Get a handle on the RemoteViews (the Java representation of the widget rendered in the home screen).
		int layoutId = getLayoutId();
		final RemoteViews views = new RemoteViews(getPackageName(), layoutId);
		
		//Tell the App Widget to render this RemoteViews object when it lives in the host process (usually the home screen)
        AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
        
        // Make sure to pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The host expects RESULT_OK with the same widget id before finish(), or the configuration
        // counts as cancelled.
        setResult(RESULT_OK, resultValue);
		                
        //We're basically done. Stop this activity.
        LOG.debug("Broadcasting ACTION_WIDGET_CONFIGURED intent...");
        Intent intent = new Intent();
        intent.setAction("com.evrifen.naw.intent.action.WIDGET_CONFIGURED");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Sent through the application context with the widget id, so receivers of this action
        // learn which widget was configured.
        getApplicationContext().sendBroadcast(intent);
        finish();     
	}

	
	//----------------------------------------------------------------------------- Activity methods
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.trace("onCreate()");
		
		super.onCreate(savedInstanceState);
		// Set first so that finishing without reaching updateWidget(), for example by declining
		// the EULA, reports the configuration to the widget host as cancelled.
		this.setResult(RESULT_CANCELED);

		//Find the appWidgetId from the Intent that started this config activity
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		//If they gave us an intent without the widget id, just bail.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
		
		//New installs show the eula first, then the changelog dialog.
		new EulaDialog(this, new EulaListener(this)).show();		
	}
		
	/**
	 * Shows the changelog dialog and updates the widget when it is dismissed.
	 */
	public final void showEulaDialog() {
    	// Runs only after the EULA is accepted; dismissing the changelog is the step that
    	// completes configuration.
    	new ChangelogDialog(this, new ChangelogDialog.ChangelogCallback() {
			@Override
			public void onDismiss() {
				updateWidgetCallback(WidgetConfigActivity.this);				
			}
    	}).show(false);
	}
}
