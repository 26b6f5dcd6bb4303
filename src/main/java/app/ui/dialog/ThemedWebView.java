/*
 * A WebView for static HTML in the current theme's colours. The constructor turns off JavaScript
 * and zoom, sets a fixed user agent and swallows long clicks. loadHtml wraps a given fragment in a
 * page whose body CSS uses ThemeManager's primary text and background colours.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import app.ui.settings.ThemeManager;

/**
 * A {@link WebView} that handles text color utilizing the theme
 */
@SuppressLint("SetJavaScriptEnabled")
public class ThemedWebView extends WebView {
    public ThemedWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(false);
        getSettings().setSupportZoom(false);
        getSettings().setUserAgentString("NawRestClient/200");
        setLongClickable(false);
        // Returning true consumes each long press, so the WebView's default long-press handling
        // does not run.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Sets the HTML content of this view and applies the current theme on top.
     *
     * @param html the html content to display
     */
    public void loadHtml(String html) {
        // Masking with 0x00FFFFFF drops the alpha byte so %06X yields a six-digit CSS colour; for
        // example, 0xFF212121 becomes #212121.
        String bodyColor = String.format("#%06X", ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_PRIMARY) & 0x00FFFFFF);
        String bgColor = String.format("#%06X", ThemeManager.getColor(ThemeManager.ThemeColorAttr.BACKGROUND) & 0x00FFFFFF);

        String css = "body{color: " + bodyColor + "; background-color: " + bgColor + ";}";

        String document = "<html>" +
                "<head>" +
                "<style type=\"text/css\">" +
                css +
                "</style>" +
                "</head>" +
                "<body>" +
                html +
                "</body>" +
                "</html>";

        loadDataWithBaseURL(null, document, "text/html; charset=utf-8", "UTF-8", null);
    }

    /**
     * Lets a caller turn JavaScript back on after the constructor disabled it.
     */
    public void setJavaScriptEnabled(boolean enabled) {
        getSettings().setJavaScriptEnabled(enabled);
    }
}
