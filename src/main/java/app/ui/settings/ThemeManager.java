/*
 * Holds the app's theme state in static fields: the current theme, the colours it resolves and the
 * resource ids of its dialog and preference styles. apply() sets the theme on the contexts, then
 * fills these fields in a fixed order. getColor and the style ids give useful values only after
 * apply() has run. Only apply is synchronized; the readers are not.
 */
package app.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;

import com.evrifen.android.nawnry.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {
    public static final Theme DEFAULT_THEME = Theme.DARK;
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ThemeManager.class);
    /**
     * Zero until apply() runs; Android never gives a real resource that id.
     */
    public static int alertDialogRes = 0;
    /**
     * Filled by loadColors. Each apply writes every ThemeColorAttr key again and never clears the
     * map.
     */
    public static final Map<ThemeColorAttr, Integer> colors = new HashMap();
    public static Theme current = DEFAULT_THEME;
    /**
     * Zero until applyPreferenceStyle runs within apply().
     */
    public static int preferenceStyleRes;

    /**
     * displayName is the text that names() lists and fromName matches. For example, "DARK BLUE"
     * maps to BLUE, while "BLUE" matches nothing and yields DARK.
     */
    public enum Theme {
        DARK(R.style.Dark_use, "DARK", R.string.theme_Dark_title, R.string.theme_Dark_description),
        LIGHT(R.style.Light_use, "LIGHT", R.string.theme_Light_title, R.string.theme_Light_description),
        PURPLE(R.style.Purple_use, "PURPLE", R.string.theme_Purple_title, R.string.theme_Purple_description),
        RED(R.style.Red_use, "RED", R.string.theme_Red_title, R.string.theme_Red_description),
        BLUE(R.style.darkBlue_use, "DARK BLUE", R.string.theme_darkBlue_title, R.string.theme_darkBlue_description),
        GREEN(R.style.darkGreen_use, "DARK GREEN", R.string.theme_darkGreen_title, R.string.theme_darkGreen_description),
        GREY(R.style.Grey_use, "GREY", R.string.theme_Grey_title, R.string.theme_Grey_description),
        LIME(R.style.limeGreen_use, "LIME GREEN", R.string.theme_limeGreen_title, R.string.theme_limeGreen_description);
        
        public final int descriptionRes;
        public final String displayName;
        public final int styleRes;
        public final int titleRes;

        private Theme(int styleRes, String displayName, int titleRes, int descriptionRes) {
            this.styleRes = styleRes;
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.displayName = displayName;
        }

        /**
         * Matches displayName exactly and with case. Null, or a name with no match such as "dark
         * blue", returns DARK.
         */
        public static Theme fromName(String name) {
            if (name == null) {
                return DARK;
            }
            for (Theme themeName : values()) {
                if (themeName.displayName.equals(name)) {
                    return themeName;
                }
            }
            return DARK;
        }

        /**
         * Returns display names in declaration order, so index i lines up with values()[i].
         */
        public static String[] names() {
            List<String> list = new ArrayList<>();
            Theme[] themes = values();
            for (Theme theme : themes) {
                list.add(theme.displayName);
            }
            return list.toArray(new String[list.size()]);
        }
    }

    /**
     * loadColors reads the attributes by their position in values(), so the order here sets the
     * index of each attribute. BACKGROUND, TEXT_PRIMARY, TEXT_SECONDARY, CENTER and END use
     * platform attributes; the others use app attributes.
     */
    public enum ThemeColorAttr {
        WEATHER_FORECAST_DIVIDER(R.attr.weatherForecastDividerColor),
        TEMPERATURE_LINE(R.attr.temperatureLineColor),
        TEMPERATURE_FILL(R.attr.temperatureFillColor),
        TEMPERATURE_SCALE_TEXT(R.attr.temperatureScaleTextColor),
        PROBABILITY_LINE(R.attr.probabilityLineColor),
        PROBABILITY_FILL(R.attr.probabilityFillColor),
        PROBABILITY_SCALE_TEXT(R.attr.probabilityScaleTextColor),
        CURSOR_LINE(R.attr.cursorLineColor),
        CURSOR_TEXT(R.attr.cursorTextColor),
        HEADER_TEXT(R.attr.headerFontColor),
        BACKGROUND(android.R.attr.background),
        TEXT_PRIMARY(android.R.attr.textColorPrimary),
        TEXT_SECONDARY(android.R.attr.textColorSecondary),
        NEWS_DIVIDER(R.attr.newsDividerColor),
        CENTER(android.R.attr.centerColor),
        END(android.R.attr.endColor);
        
        public final int attrRes;

        private ThemeColorAttr(int attrRes) {
            this.attrRes = attrRes;
        }
    }

    /**
     * A null theme selects DEFAULT_THEME. loadColors must run before applyPreferenceStyle, because
     * that method falls back to getColor(BACKGROUND).
     */
    public static synchronized void apply(Context context, Theme theme) {
        if (theme == null) {
            current = DEFAULT_THEME;
        } else {
            current = theme;
        }
        // setTheme affects only views inflated afterwards; views that already exist keep the old
        // theme.
        context.getApplicationContext().setTheme(current.styleRes);
        context.setTheme(current.styleRes);
        loadColors(context, current.styleRes, colors);
        applyPreferenceStyle(context);
        TypedArray dialogAttrs = context.obtainStyledAttributes(current.styleRes, new int[]{android.R.attr.alertDialogTheme});
        // If the style defines no alertDialogTheme, the theme style itself is used.
        alertDialogRes = dialogAttrs.getResourceId(0, current.styleRes);
        dialogAttrs.recycle();
        // Needs the preferenceStyleRes set by applyPreferenceStyle above, so it cannot move before
        // that call.
        TypedArray checkboxAttrs = context.obtainStyledAttributes(preferenceStyleRes, new int[]{android.R.attr.checkboxStyle});
        checkboxAttrs.getResourceId(0, preferenceStyleRes);
        checkboxAttrs.recycle();
    }

    /**
     * Looks up preferenceStyle in the current theme's style and falls back to the theme style
     * itself. Each TypedArray is recycled, which returns it to a shared pool, so it must not be
     * used after that.
     */
    public static void applyPreferenceStyle(Context context) {
        TypedArray array = context.obtainStyledAttributes(current.styleRes, new int[]{android.R.attr.preferenceStyle});
        preferenceStyleRes = array.getResourceId(0, current.styleRes);
        array.recycle();
        TypedArray background = context.obtainStyledAttributes(preferenceStyleRes, new int[]{android.R.attr.background});
        background.getColor(0, getColor(ThemeColorAttr.BACKGROUND));
        background.recycle();
    }

    /**
     * True from API 21, Lollipop.
     */
    public static boolean supportsMaterial() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Reads only the cached map. Before any apply(), or for a key that is missing, it logs a
     * warning and returns opaque black.
     */
    public static int getColor(ThemeColorAttr attr) {
        Integer color = colors.get(attr);
        if (color != null) {
            return color.intValue();
        }
        LOG.warn(attr + " NOT FOUND!");
        return Color.BLACK;
    }

    /**
     * Resolves the attribute against the context's current theme, following references. The
     * boolean result of resolveAttribute is ignored, so an attribute that is not found gives the
     * TypedValue's initial data of 0.
     */
    public static int resolveThemeAttr(Context context, int attrResId) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(attrResId, outValue, true);
        return outValue.data;
    }

    /**
     * Builds an attribute array that matches values() index for index, then reads each colour at
     * the same index. Black is used where the style sets no value for an attribute. Existing
     * entries in store are overwritten.
     */
    public static void loadColors(Context context, int styleRes, Map<ThemeColorAttr, Integer> store) {
        int[] attrArray = new int[ThemeColorAttr.values().length];
        for (int i = 0; i < ThemeColorAttr.values().length; i++) {
            attrArray[i] = ThemeColorAttr.values()[i].attrRes;
        }
        TypedArray attributes = context.obtainStyledAttributes(styleRes, attrArray);
        for (int i = 0; i < ThemeColorAttr.values().length; i++) {
            store.put(ThemeColorAttr.values()[i], attributes.getColor(i, Color.BLACK));
        }
        attributes.recycle();
        if (LOG.isDebugEnabled()) {
            for (ThemeColorAttr attr : store.keySet()) {
                // The mask drops alpha before printing, so 0xFF336699 is logged as #336699.
                LOG.debug(attr + " = " + String.format("#%06X", store.get(attr) & 0xFFFFFF));
            }
        }
    }

    // Returns the given text unchanged
    public static String identity(String value) {
        return value;
    }
}
