/*
 * Decides whether a changelog is due and, if so, shows it as a vertical list of titled sections
 * inside a scrolling alert dialog. show compares the last-seen changelog number stored in
 * SettingsManager with NawApplication.getVersionCode() and adds, newest first, each section
 * numbered above the seen one. addSection turns one string array into bullet rows and joins lines
 * marked with a trailing plus. The callback is told whenever show ends without a dialog and when
 * the dialog is cancelled or confirmed. Only the path with no sections and the OK button (through
 * ChangelogClickListener, which reads prefs and callback from here) record the current version as
 * seen.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.NawApplication;

import app.news.core.AppComponent;
import app.news.feed2.SettingsManager;

/**
 * A simple changelog dialog to show the changes / improvements to the user
 */
public class ChangelogDialog {

    public final Context context;
    /**
     * A new SettingsManager is made for each dialog; ChangelogClickListener also writes the seen
     * version through it.
     */
    public final SettingsManager prefs;
    public final ChangelogCallback callback;

    /**
     * Creates a dialog from the passed context with a callback that is notified once the dialog
     * is dismissed or not shown.
     *
     * @param context  the context to use
     * @param callback the callback for changes
     */
    public ChangelogDialog(Context context, ChangelogCallback callback) {
        this.context = context;
        prefs = new SettingsManager(context);
        this.callback = callback;
    }

    /**
     * Shows this dialog, respecting the provided flag to force the dialog to be shown.
     *
     * @param force If this is set to true, the dialog is always shown.
     */
    public void show(boolean force) {
        // The dialog is due when forced, when nothing has been seen yet (-1) and the installer
        // source is AppComponent.AppInfo.UNKNOWN, or when a seen number exists but differs from
        // the running version code. A -1 with a known installer source, or a seen number equal to
        // the version code, goes to the else branch, which only notifies the callback.
        if (force || (-1 == prefs.getSeenChangeLog() && AppComponent.AppInfo.UNKNOWN == prefs.getInstallerSource()) ||
                (-1 != prefs.getSeenChangeLog() && prefs.getSeenChangeLog() != NawApplication.getVersionCode())) {

            // Each section check compares against this value. Forcing uses 0 and the first case
            // passes -1, so both include every section. For example, a stored 150 keeps 218, 211,
            // 209, 200, 152 and 151 (six sections) and skips 150 and older.
            int changelogId = force ? 0 : prefs.getSeenChangeLog();

            boolean rtl = false;
            try {
                // rtl later decides in addSection whether lines are prepended and which side the
                // bullet goes on; it stays false when the call is unavailable.
                rtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            } catch (NoSuchMethodError ignored) {
                // older platforms lack getLayoutDirection()
            }

            LinearLayout li = new LinearLayout(context);
            li.setOrientation(LinearLayout.VERTICAL);

            // 218
            if (changelogId < 218)
                addSection(li, R.string.changelogTitle_218, R.array.changelog_218, rtl);
            // 211
            if (changelogId < 211)
                addSection(li, R.string.changelogTitle_211, R.array.changelog_211, rtl);
            // 209
            if (changelogId < 209)
                addSection(li, R.string.changelogTitle_209, R.array.changelog_209, rtl);
            // 200
            if (changelogId < 200)
                addSection(li, R.string.changelogTitle_200, R.array.changelog_200, rtl);
            // 152
            if (changelogId < 152)
                addSection(li, R.string.changelogTitle_152, R.array.changelog_152, rtl);
            // 151
            if (changelogId < 151)
                addSection(li, R.string.changelogTitle_151, R.array.changelog_151, rtl);
            // 150
            if (changelogId < 150)
                addSection(li, R.string.changelogTitle_150, R.array.changelog_150, rtl);
            // 149
            if (changelogId < 149)
                addSection(li, R.string.changelogTitle_149, R.array.changelog_149, rtl);
            // 148
            if (changelogId < 148)
                addSection(li, R.string.changelogTitle_148, R.array.changelog_148, rtl);
            // 147
            if (changelogId < 147)
                addSection(li, R.string.changelogTitle_147, R.array.changelog_147, rtl);
            // 146
            if (changelogId < 146)
                addSection(li, R.string.changelogTitle_146, R.array.changelog_146, rtl);
            // 145
            if (changelogId < 145)
                addSection(li, R.string.changelogTitle_145, R.array.changelog_145, rtl);
            // 144
            if (changelogId < 144)
                addSection(li, R.string.changelogTitle_144, R.array.changelog_144, rtl);
            // 142
            if (changelogId < 142)
                addSection(li, R.string.changelogTitle_142, R.array.changelog_142, rtl);
            // 140
            if (changelogId < 140)
                addSection(li, R.string.changelogTitle_140, R.array.changelog_140, rtl);
            // 138
            if (changelogId < 138)
                addSection(li, R.string.changelogTitle_138, R.array.changelog_138, rtl);
            // 135
            if (changelogId < 135)
                addSection(li, R.string.changelogTitle_135, R.array.changelog_135, rtl);
            // 131
            if (changelogId < 131)
                addSection(li, R.string.changelogTitle_131, R.array.changelog_131, rtl);


            ScrollView sv = null;
            // When every check fails the list stays empty and no ScrollView is made, for example
            // with a stored 218 and a different version code.
            if (li.getChildCount() > 0) {
                sv = new ScrollView(context);
                sv.setFillViewport(true);
                sv.addView(li);
            }

            // With nothing to show, the version is recorded at once so the same check does not
            // trigger again, and the callback is still notified.
            if (sv == null) {
                prefs.setSeenChangeLog(NawApplication.getVersionCode());
                callback.onDismiss();
            } else {
                // setCancelable(force) means only a forced dialog closes on back or an outside
                // touch. A regular one closes only through OK, which records the version.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                        .setTitle(R.string.changelog_dialog_title)
                        .setView(sv)
                        .setCancelable(force)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Cancelling only notifies the callback; the stored seen number is
                            // left as it was.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.onDismiss();
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new ChangelogClickListener(this));
                alertDialogBuilder.show();
            }
        } else {
            callback.onDismiss();
        }
    }

    /**
     * Adds one bold 15sp title row, then one row per bullet built from the string array. A line
     * ending in '+' loses that character and sets spanCount to 2, which merges it with the next
     * two lines. For ["a+", "b", "c"]: the first line leaves "a", "b" only lowers spanCount to 1,
     * and "c" emits the single row "\t•abc". Text still in the buffer when the array ends adds no
     * row.
     */
    public final void addSection(LinearLayout li, int titleResId, int linesResId, boolean rtl) {
        String title = context.getResources().getString(titleResId);
        String[] lines = context.getResources().getStringArray(linesResId);

        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setTextSize(15f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        li.addView(tv);

        StringBuilder bullet = new StringBuilder();

        int spanCount = 0;
        for (String line : lines) {
            // In right-to-left layouts each line is put in front of the buffer instead of after
            // it.
            if (rtl)
                bullet.insert(0, line);
            else
                bullet.append(line);

            if (line.endsWith("+")) {
                bullet.deleteCharAt(bullet.length() - 1);
                spanCount = 2;
            } else {
                // spanCount counts down the remaining lines of a joined bullet; a row is emitted
                // only once it is at most 1.
                if (spanCount > 1)
                    spanCount--;
                else {
                    TextView bulletView = new TextView(context);
                    // The bullet and tab go after the text for RTL and before it otherwise.
                    if (rtl)
                        bulletView.setText(bullet.toString() + "•\t");
                    else
                        bulletView.setText("\t•" + bullet.toString());
                    li.addView(bulletView);
                    bullet.setLength(0);
                }
            }
        }
    }

    /**
     * A simple callback for when the changelog is dismissed or not shown at all.
     */
    public interface ChangelogCallback {
        /**
         * Invoked by show when it ends without a dialog, and by the dialog's OK and cancel
         * handlers.
         */
        void onDismiss();
    }
}
