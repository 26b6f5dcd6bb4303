/*
 * Loads a URL in this WebView and presents it inside a full-screen AlertDialog. A
 * ProgressWebChromeClient shows load progress, and cancelling that progress dialog cancels the
 * AlertDialog. The back button, the open-in-browser button and cancelling the dialog each call
 * clearCookies, which removes cookies only while the "clearCookies" preference is true, its
 * default. Changes in window visibility pause or resume the WebView and set paused, which
 * onDetachedFromWindow reads to decide whether to destroy it.
 */
package app.weather.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.news.feed2.SettingsManager;

import com.evrifen.android.nawnry.R;

public class DialogWebView extends WebView
{
  public final Context context;

  public final SettingsManager preferences;

  /**
   * Set to true when the window becomes GONE and to false when it becomes VISIBLE. INVISIBLE
   * leaves it unchanged.
   */
  public boolean paused = false;

  public static final Logger LOG = LoggerFactory.getLogger(DialogWebView.class);

  public DialogWebView(Context context)
  {
    super(context);
    this.context = context;
    this.preferences = new SettingsManager(context);
  }

  /**
   * Uses the asynchronous CookieManager API from API 22 (LOLLIPOP_MR1) on, passing no completion
   * callback and then flushing the cookie store to disk. Older releases go through
   * CookieSyncManager, syncing the removal of both persistent and session cookies.
   */
  public static void clearCookies(Context context, SettingsManager preferences)
  {
    if (preferences.prefs.getBoolean("clearCookies", true))
    {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
      {
        LOG.debug("Using ClearCookies for API >= " + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
      }
      else
      {
        LOG.debug("Using ClearCookies for API < " + android.os.Build.VERSION_CODES.LOLLIPOP_MR1);
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
        cookieSyncMngr.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
        cookieSyncMngr.stopSync();
        cookieSyncMngr.sync();
      }
    }
  }

  /**
   * Each call configures the settings, installs new clients, starts the load, and then builds and
   * shows a new dialog holding this view. JavaScript is enabled, but scripts cannot open windows.
   */
  @Override
  public void loadUrl(final String url)
  {
    getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    getSettings().setJavaScriptEnabled(true);
    getSettings().setSupportMultipleWindows(false);

    setWebViewClient(new SimpleWebViewClient(context));

    final ProgressWebChromeClient chromeClient = new ProgressWebChromeClient(context);
    setWebChromeClient(chromeClient);

    // Loading starts before the dialog exists. Chrome client callbacks arrive on the UI thread
    // after this method returns, so cancelCallback is already set when the first progress event
    // arrives.
    super.loadUrl(url);

    // Create AlertDialog
    final AlertDialog dialog = new AlertDialog.Builder(context).
        setCancelable(true).
        setView(this).
        setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            clearCookies(context, preferences);
          }
        }).
        setNegativeButton(R.string.back, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int i)
          {
            clearCookies(context, preferences);
            dialogInterface.dismiss();
          }
        }).
        setNeutralButton(R.string.openInBrowser, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialogInterface, int i)
          {
            clearCookies(context, preferences);
            dialogInterface.dismiss();
            // Opens the same URL that was passed in, not the page currently shown, which may
            // differ after navigation.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
          }
        })
        .create();

    // Assigned after create() because it refers to dialog. Until then the client holds its NO_OP
    // callback.
    chromeClient.cancelCallback = new ProgressWebChromeClient.CancelCallback()
    {
      @Override
      public void onCancel()
      {
        dialog.cancel();
      }
    };

    // Setup Layout
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    Window window = dialog.getWindow();
    // Copies the window's current attributes so that only the size changes to fill the screen.
    params.copyFrom(window.getAttributes());
    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
    params.flags = window.getAttributes().flags;

    dialog.show();
    // The full-screen attributes are applied after show().
    dialog.getWindow().setAttributes(params);
  }

  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();

    // The WebView is destroyed only if its window last became GONE. Exceptions from destroy are
    // swallowed, so detaching never throws from here.
    if (paused)
    {
      try
      {
        destroy();
      }
      catch (Exception e)
      {
        // ignored
      }
    }
  }

  @Override
  public void onWindowVisibilityChanged(int visibility)
  {
    super.onWindowVisibilityChanged(visibility);

    if (visibility == GONE)
    {
      try
      {
        // Looked up by reflection as a public method of WebView. If the lookup or call fails, the
        // exception is ignored and only the timers are paused.
        WebView.class.getMethod("onPause", new Class[0]).invoke(this);
      }
      catch (Exception e)
      {
        // ignored
      }

      // pauseTimers is process-wide, so it also pauses JavaScript timers in every other WebView
      // until resumeTimers runs.
      pauseTimers();
      paused = true;
    }
    else if (visibility == VISIBLE)
    {
      try
      {
        WebView.class.getMethod("onResume", new Class[0]).invoke(this);
      }
      catch (Exception e)
      {
        // ignored
      }

      resumeTimers();
      paused = false;
    }
  }
}
