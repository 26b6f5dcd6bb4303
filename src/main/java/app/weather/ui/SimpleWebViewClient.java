/*
 * A WebViewClient that adds no behavior of its own, so pages use the default WebViewClient
 * handling.
 */
package app.weather.ui;

import android.content.Context;
import android.webkit.WebViewClient;

import org.slf4j.LoggerFactory;

public class SimpleWebViewClient extends WebViewClient
{
  static
  {
    LoggerFactory.getLogger(SimpleWebViewClient.class);
  }

  public SimpleWebViewClient(Context context)
  {
  }
}
