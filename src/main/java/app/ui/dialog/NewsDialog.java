package app.ui.dialog;

import android.content.Context;

import app.news.feed2.SettingsManager;

import e.c.b_2;
import e.c.c_2;

public class NewsDialog {

    public static final b_2 LOG = c_2.a(NewsDialog.class);

    public final Context context;
    public final NewsDialogListener listener;
    public final SettingsManager settings;

    /**
     * Null context or listener is rejected here, so the listener classes use owner.settings and
     * owner.listener without checks.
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
    }
}
