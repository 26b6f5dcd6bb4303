/*
 * Holds the context, listener and settings shared by the theme listeners in this package, and
 * provides ThemeAdapter, which draws each theme row in that theme's own colours. The settings
 * field is declared as AppComponent but is always built as a SettingsManager, so the listeners
 * cast it back. The listener receives onThemeChanged when a different theme is picked and
 * onDialogClosed when the dialog closes.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrifen.android.nawnry.R;

import app.news.core.AppComponent;
import app.ui.settings.ThemeManager;
import app.news.feed2.SettingsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeDialog {

    public static final Logger LOG = LoggerFactory.getLogger(ThemeDialog.class);

    public final Context context;
    public final ThemeDialogListener listener;
    public final AppComponent settings;

    public ThemeDialog(Context context, ThemeDialogListener listener) {
        this.context = context;
        this.listener = listener;
        settings = new SettingsManager(context);
    }

    public interface ThemeDialogListener {
        void onThemeChanged();

        void onDialogClosed();
    }

    public static class ThemeAdapter extends ArrayAdapter<ThemeManager.Theme> {

        public final LayoutInflater inflater;

        /**
         * Rows use the list_news_item layout, both here for the superclass and for rows inflated
         * in getView.
         */
        public ThemeAdapter(Context context, ThemeManager.Theme[] objects, ThemeCancelListener listener) {
            super(context, R.layout.list_news_item, objects);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
         */
        public static class ThemeViewHolder {
            public TextView titleView;
            public TextView infoView;
            public ImageView iconView;
            public View textField;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeViewHolder holder;
            // A new row is inflated and its views cached; a recycled convertView reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_news_item, null);
                holder = new ThemeViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.news_list_item_title);
                holder.infoView = (TextView) convertView.findViewById(R.id.news_list_item_info);
                holder.textField = convertView.findViewById(R.id.news_list_item_text_field);
                holder.iconView = (ImageView) convertView.findViewById(R.id.news_list_item_icon);
                convertView.setTag(holder);
            } else {
                holder = (ThemeViewHolder) convertView.getTag();
            }

            // Without material support the row comes back as inflated or recycled, with no text or
            // colours set here.
            if (ThemeManager.supportsMaterial()) {
                // keep a copy of previous theme
                ThemeManager.Theme prevTheme = ThemeManager.current;
                // switch theme for getting the proposed configuration
                ThemeManager.apply(getContext(), getItem(position));
                // ThemeManager.current is shared static state; read right after apply, it and the
                // colours below belong to this row's theme, not the one in use.
                ThemeManager.Theme theme = ThemeManager.current;
                // define colors from the theme
                int textPrimary = ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_PRIMARY);
                int textSecondary = ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_SECONDARY);
                int backgroundPrimary = ThemeManager.getColor(ThemeManager.ThemeColorAttr.BACKGROUND);

                // apply the colors to all items in a row
                holder.titleView.setText(getContext().getString(theme.titleRes));
                holder.titleView.setTextColor(textPrimary);
                holder.titleView.setBackgroundColor(backgroundPrimary);
                holder.infoView.setText(getContext().getString(theme.descriptionRes));
                holder.infoView.setTextColor(textSecondary);
                holder.infoView.setBackgroundColor(backgroundPrimary);
                // Theme rows hide the icon and paint the text field and the whole row in the
                // theme's background.
                holder.iconView.setVisibility(View.GONE);
                holder.textField.setBackgroundColor(backgroundPrimary);
                convertView.setBackgroundColor(backgroundPrimary);

                // revert theme to the previous value
                ThemeManager.apply(getContext(), prevTheme);
            }
            // The previous theme has been applied again by now, so drawing a row leaves
            // ThemeManager.current as it found it.
            return convertView;
        }
    }
}
