/*
 * Maps numeric weather condition codes from a CurrentConditions object to localized text and
 * drawable icons. getConditionText looks the code up in the static conditionStrings table and, for
 * code 113 only, swaps in a different text at night. getConditionIcon chooses by provider: when
 * provider2 is "yahoo" it uses a switch over that provider's codes, and otherwise it calls
 * getIconForCode, which works from the same code set as the text table. Night is decided by
 * isNight from the current time and the conditions' sunrise and sunset. The table is public static
 * state, filled once when the class loads.
 */
package app.news.feed2;

import android.util.SparseIntArray;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.NawApplication;

import org.slf4j.LoggerFactory;
import app.weather.model2.CurrentConditions;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;

public class WeatherConditions
{
  static
  {
    LoggerFactory.getLogger(WeatherConditions.class);
  }

  /**
   * Keys are condition codes and values are string resource ids. The initial capacity of 48 equals
   * the number of entries put below, so filling it needs no regrowth. Codes not listed here fall
   * back to the default passed to get().
   */
  public static SparseIntArray conditionStrings = new SparseIntArray(48);
  static
  {
    conditionStrings.put(113, R.string.weather_conditions_113);
    conditionStrings.put(116, R.string.weather_conditions_116);
    conditionStrings.put(119, R.string.weather_conditions_119);
    conditionStrings.put(122, R.string.weather_conditions_122);
    conditionStrings.put(143, R.string.weather_conditions_143);
    conditionStrings.put(176, R.string.weather_conditions_176);
    conditionStrings.put(179, R.string.weather_conditions_179);
    conditionStrings.put(182, R.string.weather_conditions_182);
    conditionStrings.put(185, R.string.weather_conditions_185);
    conditionStrings.put(200, R.string.weather_conditions_200);
    conditionStrings.put(227, R.string.weather_conditions_227);
    conditionStrings.put(230, R.string.weather_conditions_230);
    conditionStrings.put(248, R.string.weather_conditions_248);
    conditionStrings.put(260, R.string.weather_conditions_260);
    conditionStrings.put(263, R.string.weather_conditions_263);
    conditionStrings.put(266, R.string.weather_conditions_266);
    conditionStrings.put(281, R.string.weather_conditions_281);
    conditionStrings.put(284, R.string.weather_conditions_284);
    conditionStrings.put(293, R.string.weather_conditions_293);
    conditionStrings.put(296, R.string.weather_conditions_296);
    conditionStrings.put(299, R.string.weather_conditions_299);
    conditionStrings.put(302, R.string.weather_conditions_302);
    conditionStrings.put(305, R.string.weather_conditions_305);
    conditionStrings.put(308, R.string.weather_conditions_308);
    conditionStrings.put(311, R.string.weather_conditions_311);
    conditionStrings.put(314, R.string.weather_conditions_314);
    conditionStrings.put(317, R.string.weather_conditions_317);
    conditionStrings.put(320, R.string.weather_conditions_320);
    conditionStrings.put(323, R.string.weather_conditions_323);
    conditionStrings.put(326, R.string.weather_conditions_326);
    conditionStrings.put(329, R.string.weather_conditions_329);
    conditionStrings.put(332, R.string.weather_conditions_332);
    conditionStrings.put(335, R.string.weather_conditions_335);
    conditionStrings.put(338, R.string.weather_conditions_338);
    conditionStrings.put(350, R.string.weather_conditions_350);
    conditionStrings.put(353, R.string.weather_conditions_353);
    conditionStrings.put(356, R.string.weather_conditions_356);
    conditionStrings.put(359, R.string.weather_conditions_359);
    conditionStrings.put(362, R.string.weather_conditions_362);
    conditionStrings.put(365, R.string.weather_conditions_365);
    conditionStrings.put(368, R.string.weather_conditions_368);
    conditionStrings.put(371, R.string.weather_conditions_371);
    conditionStrings.put(374, R.string.weather_conditions_374);
    conditionStrings.put(377, R.string.weather_conditions_377);
    conditionStrings.put(386, R.string.weather_conditions_386);
    conditionStrings.put(389, R.string.weather_conditions_389);
    conditionStrings.put(392, R.string.weather_conditions_392);
    conditionStrings.put(395, R.string.weather_conditions_395);
  }

  public static String getConditionText(CurrentConditions conditions)
  {
    if (conditions != null)
    {
      // Passed as the default for get(), so a code missing from the table, such as 999, resolves
      // to the "unavailable" text.
      int key = R.string.widget_weather_unavailable;
      Integer value = conditionStrings.get(conditions.conditionCode, key);

      // Code 113 is shown as "clear" instead of its own text at night
      if (value == R.string.weather_conditions_113)
        if (isNight(conditions))
          value = R.string.weather_conditions_clear;

      // Resolved through the application context, so the NawApplication context must be set before
      // this is called.
      return NawApplication.getAppContext().getString(value);
    }

    // A null conditions object also yields the "unavailable" text.
    return NawApplication.getAppContext().getString(R.string.widget_weather_unavailable);
  }

  public static int getConditionIcon(CurrentConditions conditions)
  {
    // Kept when conditions is null, or when a Yahoo code has no case below, such as 17, 18, 25 or
    // any value outside 0 to 47.
    int iconResId = R.drawable.ic_dialog_alert_holo_dark;

    if (conditions != null)
    {
      // Yahoo uses its own set of condition codes
      if (conditions.provider2 != null && conditions.provider2.equals("yahoo"))
      {
        // There is no default case, so unmatched codes keep the alert icon. Night is not checked
        // here; these codes carry it themselves, as 27/29 and 31/33 map to night icons.
        switch (conditions.conditionCode)
        {
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 37:
          case 38:
          case 39:
          case 45:
          case 47:
            iconResId = R.drawable.weather_thunderstorms;  // Thunderstorms
            break;

          case 41:
          case 42:
          case 43:
          case 46:
          case 5:
          case 7:
          case 13:
          case 14:
          case 15:
          case 16:
            iconResId = R.drawable.weather_snow;  // Snow
            break;

          case 10:
          case 8:
          case 9:
          case 40:
          case 6:
          case 11:
          case 12:
          case 35:
            iconResId = R.drawable.weather_drizzle;  // Drizzle
            break;

          case 19:
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
            iconResId = R.drawable.weather_haze;  // Haze
            break;

          case 26:
            iconResId = R.drawable.weather_cloudy;  // Cloudy
            break;

          case 27:
          case 29:
            iconResId = R.drawable.weather_cloudy_night;  // Cloudy night
            break;

          case 28:
          case 30:
          case 44:
            iconResId = R.drawable.weather_mostly_cloudy;  // Mostly cloudy
            break;

          case 32:
          case 34:
          case 36:
            iconResId = R.drawable.weather_sunny;  // Sunny
            break;

          case 31:
          case 33:
            iconResId = R.drawable.weather_moon;  // Moon
            break;
        }
      }
      else
      {
        // Every provider other than "yahoo", including a null provider2, goes through this path.
        // isNight reads sunrise and sunset from conditions.
        iconResId = getIconForCode(conditions.conditionCode, isNight(conditions));
      }
    }

    return iconResId;
  }

  /**
   * Returns true only when now is strictly before sunrise or strictly after sunset, so the exact
   * sunrise and sunset instants count as day. The comparison is between instants, so the time zone
   * of DateTime.now() does not affect the result. conditions must be non-null.
   */
  public static boolean isNight(CurrentConditions conditions)
  {
    AbstractInstant now = DateTime.now();
    return now.isBefore(conditions.sunrise) || now.isAfter(conditions.sunset);
  }

  /**
   * Only thunderstorms (200, 386, 389, 392), drizzle (299 to 308, 356, 359), cloudy (119, 122) and
   * clear (113) have night variants; every other case ignores night. For example, 113 with night
   * true returns weather_moon, and 116 returns partly cloudy either way.
   */
  public static int getIconForCode(int code, boolean night)
  {
    switch (code)
    {
      case 200:
      case 386:
      case 389:
      case 392:
        return night ? R.drawable.weather_thunderstorms_night : R.drawable.weather_thunderstorms;  // Thunderstorms
      case 299:
      case 302:
      case 305:
      case 308:
      case 356:
      case 359:
        return night ? R.drawable.weather_drizzle_night : R.drawable.weather_drizzle;  // Drizzle
      case 116:
        return R.drawable.weather_partly_cloudy;  // Partly cloudy
      case 119:
      case 122:
        return night ? R.drawable.weather_cloudy_night : R.drawable.weather_cloudy;  // Cloudy
      case 248:
      case 260:
        return R.drawable.weather_haze;  // Haze
      case 179:
      case 182:
      case 185:
      case 227:
      case 230:
      case 281:
      case 284:
      case 311:
      case 314:
      case 317:
      case 320:
      case 323:
      case 326:
      case 329:
      case 332:
      case 335:
      case 338:
      case 350:
      case 362:
      case 365:
      case 368:
      case 371:
      case 374:
      case 377:
      case 395:
        return R.drawable.weather_snow;  // Snow
      case 143:
      case 176:
      case 263:
      case 266:
      case 293:
      case 296:
      case 353:
        return R.drawable.weather_slight_drizzle;  // Slight drizzle
      case 113:
        return night ? R.drawable.weather_moon : R.drawable.weather_sunny;
      default:
        // Any code without a case falls back to the alert icon, which is the same default
        // getConditionIcon uses.
        return R.drawable.ic_dialog_alert_holo_dark;
    }
  }
}
