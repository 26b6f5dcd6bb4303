package app.common.text.helpers;

import android.content.Context;
import android.util.TypedValue;

import app.weather.model2.UnitAware;

import com.evrifen.android.nawnry.R;

import org.slf4j.Logger;

/**
 * Text and size helpers shared by the views and the weather source.
 */
public class StringUtils {

    /**
     * Logs the message with the exception's own message appended, and the exception itself.
     */
    public static void logWithMessage(Exception ex, StringBuilder message, Logger log) {
        log.error(message.append(ex.getMessage()).toString(), ex);
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Wind speed in the converter's unit, the unit's name and the direction, as R.string.weather_wind
     * lays them out.
     */
    public static String formatWind(Context context, UnitAware wind) {
        return String.format(context.getString(R.string.weather_wind),
                String.valueOf(wind.getWindSpeed()), wind.getConverter().getWindSpeedUnit(), wind.getWindDirection());
    }
}
