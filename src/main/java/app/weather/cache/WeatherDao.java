/*
 * Caches one weather record per observation id in SQLite across three tables: a weather row keyed
 * by _id, plus any number of daily_forecast and hourly_forecast rows linked by weather_id.
 * getWeather reads the row and its forecasts back into a CurrentConditions, or builds one from the
 * Observation alone when no row exists. updateCache replaces an id's rows in all three tables
 * inside one transaction and then vacuums the database. Columns and fields are paired by hand in
 * both methods, so a column that is added or renamed must change in both.
 */
package app.weather.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.weather.model2.CurrentConditions;
import app.weather.model2.DailyForecast;
import app.weather.model2.HourlyForecast;
import app.weather.model2.Observation;
import app.weather.net.WeatherRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeatherDao extends DatabaseAccessor implements WeatherRepository {

    public static final Logger log = LoggerFactory.getLogger(WeatherDao.class);
    public static WeatherDao instance = null;

    public WeatherDao(Context context) {
        // Every instance goes through NewsDatabaseHelper.getInstance, so the weather tables live
        // in that helper's database.
        super(NewsDatabaseHelper.getInstance(context));
    }

    /**
     * Lazily creates one shared instance; synchronized so that concurrent first calls do not build
     * two. Any Context passed after the first call is ignored.
     */
    public static synchronized WeatherDao getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDao(context);
        }
        return instance;
    }

    @Override
    public CurrentConditions getWeather(Observation obs) {
        log.trace("getWeather(" + obs + ")");

        // The observation id is the key for the weather row and the weather_id for both forecast
        // tables.
        final long weatherId = obs.id;
        CurrentConditions weather = null;

        Cursor cursor = readableDatabase().query("weather", null, "_id = ?",
                new String[]{Long.toString(weatherId)}, null, null, null, null);
        log.debug("found " + cursor.getCount() + " weather in the DB");
        // Only the first matching row is used. With none, weather stays null and the default below
        // is returned.
        if (cursor.moveToFirst()) {
            // The stored updateId becomes the Observation's second value; updateCache writes
            // weather.timestamp into that column.
            Observation observation = new Observation.Builder(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getLong(cursor.getColumnIndex("updateId"))).build();
            CurrentConditions.Builder builder = new CurrentConditions.Builder(observation);
            // createDate holds the moment updateCache wrote the row, not the observation time.
            builder.date = readDate(cursor, "createDate");
            // Column and field names differ here: provider fills provider2, lastUpdateDebugCode
            // fills provider and lastUpdateCode fills status, mirroring the writes in updateCache.
            builder.provider2 = cursor.getString(cursor.getColumnIndex("provider"));
            builder.city = cursor.getString(cursor.getColumnIndex("city"));
            builder.state = cursor.getString(cursor.getColumnIndex("state"));
            builder.countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
            builder.countryName = cursor.getString(cursor.getColumnIndex("countryName"));
            builder.latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
            builder.longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
            builder.windSpeed = cursor.getInt(cursor.getColumnIndex("windSpeed"));
            builder.windDirection = cursor.getString(cursor.getColumnIndex("windDirection"));
            builder.humidity = cursor.getInt(cursor.getColumnIndex("humidity"));
            builder.visibility = cursor.getInt(cursor.getColumnIndex("visibility"));
            builder.pressure = cursor.getFloat(cursor.getColumnIndex("pressure"));
            builder.sunrise = readDate(cursor, "sunrise");
            builder.sunset = readDate(cursor, "sunset");
            builder.temperature = cursor.getInt(cursor.getColumnIndex("temperature"));
            builder.conditionCode = cursor.getInt(cursor.getColumnIndex("conditionsCode"));
            builder.high = cursor.getInt(cursor.getColumnIndex("high"));
            builder.low = cursor.getInt(cursor.getColumnIndex("low"));
            builder.provider = cursor.getString(cursor.getColumnIndex("lastUpdateDebugCode"));
            builder.status = cursor.getInt(cursor.getColumnIndex("lastUpdateCode"));

            log.trace("getDailyForecasts()");
            List<DailyForecast> forecasts = new ArrayList<>();

            // The query has no ORDER BY, so forecasts arrive in whatever order SQLite returns the
            // rows.
            Cursor dfCursor = readableDatabase().query("daily_forecast", null, "weather_id = ?",
                    new String[]{Long.toString(weatherId)}, null, null, null, null);
            // On an empty result moveToFirst fails and isAfterLast is true, so the loop adds
            // nothing and an empty array is stored.
            dfCursor.moveToFirst();
            while (!dfCursor.isAfterLast()) {

                DailyForecast.Builder dfBuilder = new DailyForecast.Builder();
                // Daily dates are stored as the start-of-day millisecond value, so only the local
                // date comes back.
                dfBuilder.date = readDate(dfCursor, "date").toLocalDate();
                dfBuilder.high = dfCursor.getInt(dfCursor.getColumnIndex("high"));
                dfBuilder.low = dfCursor.getInt(dfCursor.getColumnIndex("low"));
                dfBuilder.weatherCode = dfCursor.getInt(dfCursor.getColumnIndex("conditionCode"));

                forecasts.add(dfBuilder.build());
                dfCursor.moveToNext();
            }
            dfCursor.close();
            // The list is copied into an array because the builder's forecast fields are arrays.
            DailyForecast[] dailyForecasts = new DailyForecast[forecasts.size()];
            for (int i = 0; i < dailyForecasts.length; i++) {
                dailyForecasts[i] = forecasts.get(i);
            }
            builder.dailyForecasts = dailyForecasts;

            log.trace("getForecasts()");
            List<HourlyForecast> hourlyForecasts = new ArrayList<>();

            Cursor hfCursor = readableDatabase().query("hourly_forecast", null, "weather_id = ?",
                    new String[]{Long.toString(weatherId)}, null, null, null, null);
            hfCursor.moveToFirst();
            while (!hfCursor.isAfterLast()) {
                HourlyForecast.Builder hfBuilder = new HourlyForecast.Builder();

                hfBuilder.time = readDate(hfCursor, "time");
                hfBuilder.temperature = hfCursor.getInt(hfCursor.getColumnIndex("temperature"));
                hfBuilder.windSpeed = hfCursor.getInt(hfCursor.getColumnIndex("windSpeed"));
                hfBuilder.windDirection = hfCursor.getString(hfCursor.getColumnIndex("windDirection"));
                // The precipitation column carries the visibility field, matching how updateCache
                // writes it.
                hfBuilder.visibility = hfCursor.getInt(hfCursor.getColumnIndex("precipitation"));
                hfBuilder.humidity = hfCursor.getInt(hfCursor.getColumnIndex("humidity"));
                hfBuilder.conditionCode = hfCursor.getInt(hfCursor.getColumnIndex("conditionCode"));

                hourlyForecasts.add(hfBuilder.build());
                hfCursor.moveToNext();
            }
            hfCursor.close();
            HourlyForecast[] hourlyForecastArray = new HourlyForecast[hourlyForecasts.size()];
            for (int i = 0; i < hourlyForecastArray.length; i++) {
                hourlyForecastArray[i] = hourlyForecasts.get(i);
            }
            builder.hourlyForecasts = hourlyForecastArray;

            weather = builder.build();
        }
        // Closed after the forecast cursors, whose queries run only when the main row exists.
        cursor.close();

        // A missing row yields a CurrentConditions built only from obs instead of null.
        if (weather == null) {
            log.debug("getWeather(" + weatherId + ") not found, returning default ");
            weather = new CurrentConditions.Builder(obs).build();
        }
        log.debug("getWeather(" + weatherId + ") returning [" + weather + "]");
        return weather;
    }

    @Override
    public void updateCache(CurrentConditions weather) {
        log.trace("updateCache(" + weather.timestamp + ")");

        SQLiteDatabase db = writableDatabase();
        // All deletes and inserts share this transaction, so they are committed or rolled back
        // together.
        db.beginTransaction();

        try {
            // One id argument serves all three tables: _id in weather and weather_id in both
            // forecast tables.
            String[] whereArgs = new String[]{Long.toString(weather.id)};

            // clear all of the old values
            db.delete("weather", "_id = ?", whereArgs);
            db.delete("daily_forecast", "weather_id = ?", whereArgs);
            db.delete("hourly_forecast", "weather_id = ?", whereArgs);

            // If either forecast array is null, only the deletes are committed. The id then drops
            // out of the cache, and getWeather returns the default for it.
            if (weather.dailyForecasts == null || weather.hourlyForecasts == null) {
                db.setTransactionSuccessful();
            } else {

                // The values below are read from this rebuilt copy, whose converter is
                // DEFAULT_CONVERTER, not from the caller's object; reassigning weather makes every
                // later read use the copy.
                CurrentConditions.Builder converted = new CurrentConditions.Builder(weather);
                converted.converter = CurrentConditions.DEFAULT_CONVERTER;
                weather = converted.build();

                ContentValues wValues = new ContentValues();
                wValues.put("_id", weather.id);
                // createDate is the time of this write; the weather's own timestamp goes to
                // updateId.
                wValues.put("createDate", new Date().getTime());
                wValues.put("provider", weather.provider2);
                wValues.put("city", weather.city);
                wValues.put("state", weather.state);
                wValues.put("countryCode", weather.getCountryCode());
                wValues.put("countryName", weather.countryName);
                wValues.put("latitude", weather.latitude);
                wValues.put("longitude", weather.longitude);
                wValues.put("windSpeed", weather.getWindSpeed());
                wValues.put("windDirection", weather.getWindDirection());
                wValues.put("humidity", weather.getHumidity());
                wValues.put("visibility", weather.visibility);
                wValues.put("pressure", weather.pressure);
                // A null sunrise or sunset leaves that column unset in the new row.
                if (weather.sunrise != null) wValues.put("sunrise", weather.sunrise.getMillis());
                if (weather.sunset != null) wValues.put("sunset", weather.sunset.getMillis());
                wValues.put("temperature", weather.getTemperature());
                wValues.put("conditionsCode", weather.conditionCode);
                wValues.put("high", weather.getHigh());
                wValues.put("low", weather.getLow());
                wValues.put("lastUpdateDebugCode", weather.provider);
                wValues.put("lastUpdateCode", weather.status);
                wValues.put("updateId", weather.timestamp);
                db.insert("weather", null, wValues);

                for (DailyForecast forecast : weather.dailyForecasts) {
                    ContentValues dfValues = new ContentValues();
                    // Each daily date is stored as millis at the start of that day, which
                    // getWeather turns back into a date.
                    dfValues.put("date", forecast.getDate().toDateTimeAtStartOfDay().getMillis());
                    dfValues.put("low", forecast.getLow());
                    dfValues.put("high", forecast.getHigh());
                    dfValues.put("conditionCode", forecast.getWeatherCode());
                    dfValues.put("weather_id", weather.id);
                    db.insert("daily_forecast", null, dfValues);
                }

                for (HourlyForecast forecast : weather.hourlyForecasts) {
                    ContentValues hfValues = new ContentValues();
                    hfValues.put("time", forecast.time.getMillis());
                    hfValues.put("temperature", forecast.temperature);
                    hfValues.put("windSpeed", forecast.getWindSpeed());
                    hfValues.put("windDirection", forecast.getWindDirection());
                    // forecast.visibility is written to the precipitation column, the pairing
                    // getWeather reads back.
                    hfValues.put("precipitation", forecast.visibility);
                    hfValues.put("humidity", forecast.getHumidity());
                    hfValues.put("conditionCode", forecast.conditionCode);
                    hfValues.put("weather_id", weather.id);
                    db.insert("hourly_forecast", null, hfValues);
                }

                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. Because setTransactionSuccessful was not
            // reached, endTransaction rolls everything back, deletes included, so the previous
            // cache for this id remains.
            log.error("problem inserting into DB", e);
        } finally {
            db.endTransaction();
            // VACUUM runs after every call, failed ones included. SQLite refuses it inside a
            // transaction, so it has to come after endTransaction.
            db.execSQL("VACUUM");
        }
    }
}
