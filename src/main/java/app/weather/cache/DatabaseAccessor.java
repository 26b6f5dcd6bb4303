/*
 * Base class for the DAOs: it holds a NewsDatabaseHelper, opens readable or writable databases
 * through it, and turns millisecond date columns into joda DateTime values.
 */
package app.weather.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import org.joda.time.DateTime;

public abstract class DatabaseAccessor
{
    private NewsDatabaseHelper helper;

    protected DatabaseAccessor(NewsDatabaseHelper helper)
    {
        this.helper = helper;
    }

    protected SQLiteDatabase readableDatabase()
    {
        return helper.getReadableDatabase();
    }

    protected SQLiteDatabase writableDatabase()
    {
        return helper.getWritableDatabase();
    }


    protected static DateTime readDate(Cursor cursor, String columnName)
    {
        long value = cursor.getLong(cursor.getColumnIndex(columnName));
        // A stored 0 means no date, so 0 gives null, while 1000 gives a DateTime one second after
        // the epoch.
        Date date = value != 0 ? new Date(value) : null;

        return date != null ? new DateTime(date) : null;
    }
}
