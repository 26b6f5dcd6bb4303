/*
 * Removes transactions rows older than one day from the shared news database, through one lazily
 * created accessor. getInstance builds it on the first call. After that, doHousekeeping can run at
 * any time and only logs SQLite failures.
 */
package app.weather.cache;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import org.joda.time.DateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HousekeepingDao extends DatabaseAccessor {
  public static final Logger LOG = LoggerFactory.getLogger(HousekeepingDao.class);
  public static HousekeepingDao INSTANCE = null;

  public HousekeepingDao(Context context) {
    super(NewsDatabaseHelper.getInstance(context));
  }

  public static synchronized HousekeepingDao getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new HousekeepingDao(context);
    }
    return INSTANCE;
  }

  /**
   * Run housekeeping-operations on the database: deletes transactions older than one day
   */
  public void doHousekeeping() {
    LOG.debug("doHousekeeping()");
    try {
      // The cutoff is in epoch seconds, the unit this comparison assumes for timestamp: now at
      // 90,000,000 ms minus 86,400,000 ms gives 3,600,000 ms, which becomes 3,600.
      long yesterday = DateTime.now().minusDays(1).getMillis() / 1000L;
      final String where = "timestamp < ?";
      final String[] args = new String[]{Long.toString(yesterday)};
      // delete returns the number of rows removed, and that count is logged.
      final long l = writableDatabase().delete("transactions", where, args);
      LOG.info("Deleted " + l + " old transactions");
    } catch (SQLiteException e) {
      LOG.error("SQLiteException caught: " + e.getMessage());
      e.printStackTrace();
    }
  }

}
