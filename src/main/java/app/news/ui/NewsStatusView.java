/*
 * Lets a view expose a refresh-time TextView, a status-message TextView and a visibility flag, and
 * provides NewsStatusHelper to fill them. loadResources must run first; it caches error-code
 * messages, titles and the locale's date and time formats in static fields shared by every view.
 * updateStatus then picks the time text and message from an HttpStatus code and the active flag.
 * setStatusTexts shows or hides each TextView.
 */
package app.news.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import app.news.feed.HttpStatus;

import com.evrifen.android.nawnry.R;

import java.text.DateFormat;
import java.util.Date;

public interface NewsStatusView {

    /**
     * Both getters must return non-null views by the time updateStatus runs, because
     * setStatusTexts sets text and visibility on them directly.
     */
    TextView getStatusMessageTextView();
    TextView getStatsTimeTextView();
    /**
     * TabbedPagerAdapter.getItemPosition keeps a page only while this returns true.
     */
    boolean isStatusMessageVisible();
    void setStatusMessageVisible(boolean visible);

    class NewsStatusHelper {

        public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NewsStatusHelper.class);
        /**
         * Guards the one-time filling in loadResources; updateStatus reads the fields without
         * taking it.
         */
        public static final Object lock = new Object();

        public static String refreshedTitle;
        public static String loadingTitle;
        /**
         * Maps an integer status code to its message; it stays null until loadResources runs,
         * which updateStatus needs to have happened.
         */
        public static SparseArray<String> errorMessages = null;
        public static String defaultErrorMessage = null;
        public static DateFormat dateFormat = null;
        public static DateFormat timeFormat = null;

        public static void loadResources(Context context) {
            synchronized (lock) {
                // Each field is filled only while still null, so the first context to call decides
                // the values and later calls change nothing.
                if (errorMessages==null) {
                    final String[] strings = context.getResources().getStringArray(R.array.error_codes);
                    errorMessages = new SparseArray<>();
                    for (String string : strings) {
                        // Entries take the form code|message, e.g. " 12 | Text " gives key 12 and
                        // message "Text"; entries without exactly one separator are skipped.
                        String[] collect = string.split("\\|");
                        if (collect.length == 2 && collect[0] != null && collect[1] != null) {
                            String errorCode = collect[0].trim();
                            try {
                                // A non-numeric code is logged and its entry skipped; a repeated
                                // code keeps the later message.
                                errorMessages.put(Integer.parseInt(errorCode), collect[1].trim());
                            } catch (NumberFormatException ex) {
                                LOG.error("bad error code, not an integer [" + errorCode + "]");
                            }
                        }
                    }
                }
                if (defaultErrorMessage ==null)
                    defaultErrorMessage = context.getResources().getString(R.string.default_error_code);
                if (dateFormat==null)
                    dateFormat = android.text.format.DateFormat.getDateFormat(context);
                if (timeFormat==null)
                    timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                if (refreshedTitle==null)
                    refreshedTitle = context.getString(R.string.tab_refreshed_title);
                if (loadingTitle==null)
                    loadingTitle = context.getString(R.string.progress_loading);
            }
        }


        public static void updateStatus(boolean stateOfAppIsActive, long updateTime, int status, NewsStatusView newsStatusView) {
            TextView newsStatsTimeTextView = newsStatusView.getStatsTimeTextView();
            TextView newsStatusMessageTextView = newsStatusView.getStatusMessageTextView();
            String time = null;
            String message = null;
            boolean isLoading = HttpStatus.fromCode(status).equals(HttpStatus.LOADING);

            // A non-success status shows the time and message regardless of activity; otherwise,
            // when active, LOADING shows only the loading title and other codes show time and
            // message; when inactive, both stay null and both views are hidden.
            if (!HttpStatus.fromCode(status).success) {
                time = refreshedTitle+" "+formatRefreshedTime(updateTime);
                // A code with no entry yields null, which hides the message view.
                message = errorMessages.get(status);
            }
            else if ( stateOfAppIsActive && isLoading ) {
                time = loadingTitle;
            }
            else if (stateOfAppIsActive) {
                time = refreshedTitle+" "+formatRefreshedTime(updateTime);
                message = errorMessages.get(status);
            }
            setStatusTexts(time, message, newsStatsTimeTextView, newsStatusMessageTextView);
        }

        /**
         * Before loadResources has set both formats this returns an empty string, so the time line
         * holds just the title and a space.
         */
        public static String formatRefreshedTime(long timestamp) {
            Date updateDate = new Date(timestamp);
            return ((dateFormat != null && timeFormat != null)
                    ? dateFormat.format(updateDate)+" "+timeFormat.format(updateDate)
                    : "");
        }
        public static void setStatusTexts(String time, String message, TextView timeTextView, TextView messageTextView) {
            // A null or empty time hides the time view but leaves its old text, whereas an empty
            // message also clears the message text.
            if (time != null && !time.isEmpty()) {
                timeTextView.setText(time);
                timeTextView.setVisibility(View.VISIBLE);
            }
            else {
                timeTextView.setVisibility(View.GONE);
            }
            if (message != null && !message.isEmpty()) {
                messageTextView.setText(message);
                messageTextView.setVisibility(View.VISIBLE);
            }
            else {
                messageTextView.setText("");
                messageTextView.setVisibility(View.GONE);
            }
        }
    }
}
