/*
 * Holds the context, the close listener and a SettingsManager through which the news listeners in
 * this package store the chosen edition; it builds no dialog itself.
 */
package app.ui.dialog;

import android.content.Context;

import app.news.feed2.SettingsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsDialog {

    public static final Logger LOG = LoggerFactory.getLogger(NewsDialog.class);

    public final Context context;
    public final NewsDialogListener listener;
    public final SettingsManager settings;

    /**
     * Throws ExceptionInInitializerError for a null context or listener, so the listeners that
     * call owner.listener never find it null.
     */
    public NewsDialog(Context context, NewsDialogListener listener) {
        if (context == null) {
            throw new ExceptionInInitializerError("context can't be null");
        }
        if (listener == null) {
            throw new ExceptionInInitializerError("listener can't be null");
        }
        this.context = context;
        this.listener = listener;
        settings = new SettingsManager(context);
    }

    public interface NewsDialogListener {
        void onDialogClosed();
    }
}
