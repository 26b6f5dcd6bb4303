/*
 * Shows a horizontal progress dialog running from 0 to 100 while the WebView loads a page, and
 * hides it when progress reaches 100. The cancelled flag makes every later progress event a no-op
 * once loading completes or the user cancels. A user cancel also calls cancelCallback, which the
 * owner can replace.
 */
package app.weather.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.slf4j.LoggerFactory;

import com.evrifen.android.nawnry.R;

public class ProgressWebChromeClient extends WebChromeClient
{
  public interface CancelCallback
  {
    /**
     * The default callback, so cancelCallback is non-null until someone assigns otherwise.
     */
    CancelCallback NO_OP = new CancelCallback()
    {
      @Override
      public void onCancel()
      {
      }
    };

    void onCancel();
  }

  public final ProgressDialog progressDialog;

  /**
   * Also set when progress reaches 100, so later page loads in the same WebView show no progress
   * dialog.
   */
  public boolean cancelled = false;

  public CancelCallback cancelCallback = CancelCallback.NO_OP;

  static
  {
    LoggerFactory.getLogger(WebChromeClient.class);
  }

  public ProgressWebChromeClient(Context context)
  {
    progressDialog = new ProgressDialog(context);

    progressDialog.setTitle(context.getString(R.string.progress_please_wait));
    progressDialog.setMessage(context.getString(R.string.progress_loading));
    progressDialog.setIndeterminate(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(100);
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        cancelled = true;
        cancelCallback.onCancel();
      }
    });
    // Touching outside does not cancel, so only the back key triggers the cancel listener.
    progressDialog.setCanceledOnTouchOutside(false);
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress)
  {
    if (progressDialog != null && !cancelled)
    {
      // Shown only for unfinished progress, so a load that reports 100 first never shows the
      // dialog.
      if (newProgress < 100)
        progressDialog.show();

      progressDialog.setProgress(newProgress);
      
      if (newProgress >= 100)
      {
        progressDialog.hide();
        cancelled = true;
      }
    }
  }
}
