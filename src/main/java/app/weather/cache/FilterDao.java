/*
 * Keeps named filter categories in the news_filter_source table: it reads every row, inserts by
 * name and deletes by id. The instance methods take their database from the helper handed to
 * DatabaseAccessor. The static methods take a database as an argument, so a caller can run them on
 * a database it already holds.
 */
package app.weather.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import app.weather.model.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterDao extends DatabaseAccessor {
  public static final Logger LOG = LoggerFactory.getLogger(FilterDao.class);

  public static FilterDao INSTANCE = null;

  public FilterDao(Context context) {
    super(NewsDatabaseHelper.getInstance(context));
  }

  /**
   * Creates one shared instance on the first call and returns it after that, so the contexts given
   * to later calls are ignored; synchronized so two threads cannot each create one.
   */
  public static synchronized FilterDao getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new FilterDao(context);
    }
    return INSTANCE;
  }
  
  public List<Category> getAllFilters() {
    LOG.debug("fetchAllFilters()");
    return queryAllFilters(readableDatabase());
  }

  
  /**
   * Reads the _id and name of every row into a new Category. On SQLiteException it logs and
   * returns the categories read so far, which may be none.
   */
  public static List<Category> queryAllFilters(SQLiteDatabase database) {
    LOG.debug("fetchAllFilters()");
    List<Category> result = new ArrayList<>();
    try {

      Cursor cursor = database.query("news_filter_source", null, null, null, null, null, null, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        Category category = new Category();
        category.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        category.setName(cursor.getString(cursor.getColumnIndex("name")));
        result.add(category);
        cursor.moveToNext();
      }
      cursor.close();

    } catch (SQLiteException e) {
      LOG.error("SQLiteException caught: " + e.getMessage());
      e.printStackTrace();
    }
    return result;
  }
  
  public void removeFilter(long id) {
    LOG.debug("remove()");
    // The id is bound as a string argument; an id with no matching row deletes nothing.
    writableDatabase().delete("news_filter_source", "_id=?", new String[]{String.valueOf(id)});
  }

  public Category addFilter(Category category) {
    LOG.debug("addFilter()");
    addFilterNT(category, writableDatabase());
    return category;
  }

  /**
   * Inserts only the name and writes the new row id into category.id, so the caller's own object
   * changes; insert gives -1 when it fails. A null category inserts nothing and is returned as
   * null.
   */
  public static Category addFilterNT(Category category, SQLiteDatabase database) {
    LOG.debug("addFilter()");
    if (category != null) {
      ContentValues args = new ContentValues();
      args.put("name", category.name);
      // promote id to filter
      category.id = database.insert("news_filter_source", null, args);
    }
    return category;
  }
}
