/*
 * Stores weather feeds and their hourly forecasts in two SQLite tables. news_feed holds one row
 * per feed, found by name, and news_item holds the forecasts, tied to their feed by feedName and
 * feedId. A topic (Location) is the refresh-status view of a feed row, while a Weather is the full
 * row plus its forecasts; the cursor helpers build these objects, and addNewsFeedNT writes them
 * back with the same column mapping. Static methods ending in NT open no transaction, so callers
 * can combine them inside one. The synchronized instance writers wrap each call in one transaction
 * and run VACUUM after it ends.
 */
package app.weather.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

import app.news.feed.HttpStatus;
import app.weather.model.HourlyForecast;
import app.weather.model.Location;
import app.weather.model.Weather;
import app.weather.net.NewsStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsDao extends DatabaseAccessor implements NewsStore {
  public static final Logger LOG = LoggerFactory.getLogger(NewsDao.class);

  public static NewsDao INSTANCE = null;

  public NewsDao(Context context) {
    super(NewsDatabaseHelper.getInstance(context));
  }

  /**
   * Creates the accessor on the first call and returns the same one after that; only the first
   * call's context is used.
   */
  public static synchronized NewsDao getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new NewsDao(context);
    }
    return INSTANCE;
  }

  /**
   * Get the earliest [createDate] value of any feed in the database.
   */
  public synchronized DateTime getEarliestCreateDate() {
    SQLiteDatabase database = readableDatabase();
    // An aggregate without GROUP BY always yields exactly one row, so moveToFirst succeeds even on
    // an empty table, where MIN is NULL. createDate holds the insert time written by
    // addNewsFeedNT.
    final String query = "SELECT MIN(createDate) AS createDate FROM news_feed";
    Cursor cursor = database.rawQuery(query, null);
    cursor.moveToFirst();
    // readDate, inherited from DatabaseAccessor, turns the column into a DateTime; on an empty
    // table it receives the NULL minimum.
    DateTime result = readDate(cursor, "createDate");
    cursor.close();
    return result;
  }

  /**
   * Reads only the name and status columns, which is exactly the projection queryNewsTopics asks
   * for. The topic id comes from updateID, not from the row's _id.
   */
  public static Location topicFromCursor(Cursor cursor) {
    long id;
    try {
      // prevent crash on empty update id
      id = Long.parseLong(cursor.getString(cursor.getColumnIndex("updateID")));
    } catch (NumberFormatException | IllegalStateException e) {
      // A NULL updateID reaches Long.parseLong as null and throws NumberFormatException, so it
      // also lands here. The fallback is the current time, which changes on every read.
      id = System.currentTimeMillis();
    }
    // refreshedOnMillis is stored as text by addNewsFeedNT, so it is read as a string and parsed.
    // lastUpdateCode becomes the type and lastUpdateDebugMessage the key.
    return new Location.LocationBuilder(cursor.getString(cursor.getColumnIndex("name")))
        .setId(id)
        .setUpdateTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("refreshedOnMillis"))))
        .setType(cursor.getInt(cursor.getColumnIndex("lastUpdateCode")))
        .setKey(cursor.getString(cursor.getColumnIndex("lastUpdateDebugMessage")))
        .build();
  }
  /**
   * Rebuilds a full feed from a news_feed row and attaches the forecast list found under its name
   * in itemsByTopic. Status columns that cannot be read take defaults instead of failing: -1 for
   * the refresh time, the current time for the update id, HTTP OK for the code and an empty
   * message.
   */
  public static Weather feedFromCursor(Cursor cursor, Map<String, List<HourlyForecast>> itemsByTopic){
    String topicName = cursor.getString(cursor.getColumnIndex("name"));
    // -1 marks a refresh time that could not be parsed, such as an empty string.
    long refreshedOnTimestamp = -1L;
    try { // prevent crash on empty timestamp
      refreshedOnTimestamp = Long.parseLong(cursor.getString(cursor.getColumnIndex("refreshedOnMillis")));
    } catch (NumberFormatException|IllegalStateException e) {
    }
    long updateId;
    try {
      // prevent crash on empty update id
      updateId = Long.parseLong(cursor.getString(cursor.getColumnIndex("updateID")));
    } catch (NumberFormatException|IllegalStateException e) {
      updateId = System.currentTimeMillis();
    }
    int updateCode;
    try {
      // fall back to OK if the update code cannot be read
      updateCode = cursor.getInt(cursor.getColumnIndex("lastUpdateCode"));
    } catch (NumberFormatException|IllegalStateException e) {
      updateCode = HttpStatus.OK.code;
    }
    String debugMessage = "";
    try {
      // keep an empty message if the column cannot be read
      debugMessage = cursor.getString(cursor.getColumnIndex("lastUpdateDebugMessage"));
    } catch (IllegalStateException e) {
    }

    Weather.WeatherBuilder builder = new Weather.WeatherBuilder(topicName);
    // Column names differ from field names. custom holds the daytime flag (1 is true, anything
    // else false), link the short description, language the icon code and author the unit.
    // addNewsFeedNT writes them the same way.
    builder.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
    builder.daytime = cursor.getLong(cursor.getColumnIndex("custom")) == 1;
    builder.title = cursor.getString(cursor.getColumnIndex("title"));
    builder.description = cursor.getString(cursor.getColumnIndex("description"));
    builder.shortDescription = cursor.getString(cursor.getColumnIndex("link"));
    builder.iconCode = cursor.getString(cursor.getColumnIndex("language"));
    builder.unit = cursor.getString(cursor.getColumnIndex("author"));
    // The feed's createDate comes from the pubDate column. The row's own createDate column holds
    // the insert time and is not read here.
    builder.createDate = new DateTime(cursor.getLong(cursor.getColumnIndex("pubDate")));
    builder.updateTime = refreshedOnTimestamp;
    builder.type = updateCode;
    builder.key = debugMessage;
    // A name missing from the map passes null. queryAllNewsFeeds builds its map from all feed
    // names, so there every row finds an entry, though it may be empty.
    builder.setHourlyForecasts(itemsByTopic.get(topicName));
    // locationId carries the updateID, the same value topicFromCursor uses as the topic id.
    builder.locationId = updateId;
    return new Weather(builder);
  }

  /**
   * Selects only the status columns of every news_feed row, so the topics carry no forecasts. No
   * ORDER BY is given, so the order is whatever SQLite returns.
   */
  public static synchronized Collection<Location> queryNewsTopics(SQLiteDatabase database) {
    List<Location> topics = new ArrayList<>();
    Cursor cursor = database.query("news_feed", new String[]{
        "name",
        "refreshedOnMillis",
        "lastUpdateCode",
        "lastUpdateDebugMessage",
        "updateID",
    },
        null,
        null,
        null,
        null,
        null,
        null
    );
    // On an empty result the cursor is already after the last row, so the loop body never runs.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      topics.add(NewsDao.topicFromCursor(cursor));
      cursor.moveToNext();
    }
    cursor.close();
    LOG.trace("getNewsTopics() returning[" + topics.toString() + "]");
    return topics;
  }
  /**
   * Deletes each topic's items and feed rows inside one transaction and reports true if at least
   * one row was removed.
   */
  public synchronized boolean removeNewsTopics(Collection<Location> topics) {
    LOG.debug("removeNewsTopics([" + topics.toString() + "])");
    boolean changes = false;
    SQLiteDatabase database = writableDatabase();
    database.beginTransaction();
    try {
      for (Location topic : topics) {
        if (deleteNewsTopicNT(topic, database)) {
          changes = true;
        }
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // VACUUM cannot run inside an open transaction, so it comes after endTransaction; because it
      // sits in finally, it also runs after a rollback.
      database.execSQL("VACUUM");
    }

    return changes;
  }
  public synchronized Collection<Location> getNewsTopics() {
    LOG.debug("getNewsTopics()");
    return queryNewsTopics(readableDatabase());
  }

  /**
   * Opens no transaction of its own; putNewsTopics supplies one. Topics equal to no stored topic
   * get a new feed and are returned. The rest update the stored row with the same name, writing
   * only changed columns.
   */
  public static Collection<Location> putNewsTopicsNT(Collection<Location> topics, SQLiteDatabase database) {
    LOG.debug("putNewsTopics([" + topics.toString() + "])");
    // Read inside the caller's transaction, so the comparison sees rows written earlier in that
    // same transaction.
    Collection<Location> oldNewsTopics = queryNewsTopics(database);
    Collection<Location> newNewsTopics = new ArrayList<>(topics);
    // Relies on Location.equals to decide which topics already exist.
    newNewsTopics.removeAll(oldNewsTopics);
    LOG.trace("newNewsTopics[" + newNewsTopics.toString()+"]");
    if (!newNewsTopics.isEmpty()) {
      // A new topic is stored as a whole feed row through addNewsFeedNT, the same path full feeds
      // take, which fills its status columns.
      for (Location newTopic : newNewsTopics) {
        // create new feed for this topic
        addNewsFeedNT(new Weather(new Weather.WeatherBuilder(newTopic)), database);
      }
    }
    // Everything left after removing the new topics is treated as already stored and updated in
    // place.
    Collection<Location> updateTopics = new ArrayList<>(topics);
    updateTopics.removeAll(newNewsTopics);
    LOG.debug("updateNewsTopicsNT(" + updateTopics.toString() + ")");
      for (Location changedTopic : updateTopics) {
          // Topics with a null or empty name are skipped, because the update below matches rows by
          // name.
          if (changedTopic != null &&
              changedTopic.name != null && !changedTopic.name.isEmpty()) {
            Location oldTopic = null;
            // Takes the first stored topic with the same name. The update below still touches
            // every row that has that name.
            for (Location topic : oldNewsTopics) {
              if (topic.name.equals(changedTopic.name)) {
                oldTopic = topic;
                break;
              }
            }
            if (oldTopic != null) {
              ContentValues args = new ContentValues();
              if (oldTopic.updateTime != changedTopic.updateTime) {
                LOG.trace("updateNewsTopicsNT: RefreshedOnMillis was ["+oldTopic.updateTime+"] now [" + changedTopic.updateTime + "]");
                args.put("refreshedOnMillis", changedTopic.updateTime);
              }
              if (oldTopic.type != changedTopic.type) {
                LOG.trace("updateNewsTopicsNT: LastUpdateCode was ["+oldTopic.type+"] now [" + changedTopic.type + "]");
                args.put("lastUpdateCode", changedTopic.type);
              }
              // The first check compares references, so a null on either side counts as a change
              // and the new value, null included, is written. Two distinct string objects also
              // count, even when their text is equal.
              if (oldTopic.key != changedTopic.key || (changedTopic.key != null && !changedTopic.key.equals(oldTopic.key))) {
                LOG.trace("updateNewsTopicsNT: LastUpdateDebugMessage was ["+oldTopic.key+"] now [" + changedTopic.key + "]");
                args.put("lastUpdateDebugMessage", changedTopic.key);
              }
              if (oldTopic.id != changedTopic.id) {
                LOG.trace("updateNewsTopicsNT: UpdateID was ["+oldTopic.id+"] now [" + changedTopic.id + "]");
                args.put("updateID", changedTopic.id);
              }
              // Android's update rejects empty ContentValues, so a topic with nothing changed
              // issues no statement.
              if (args.size() > 0) {
                database.update("news_feed", args, "name=?", new String[]{changedTopic.name});
              }
            }
          }
      }
    LOG.trace("input [" + topics.toString() + "] new[" + newNewsTopics.toString()+"]");
    // Returns the topics that were inserted, as the caller passed them, not the stored feeds.
    return newNewsTopics;
  }

  public synchronized Collection<Location> putNewsTopics(Collection<Location> topics) {
    // After a failure the exception still propagates past the finally block, so this empty default
    // is never returned in that case.
    Collection<Location> newNewsTopics = Collections.emptyList();
    LOG.debug("putNewsTopics()");
    SQLiteDatabase database = writableDatabase();
    database.beginTransaction();
    try {
      newNewsTopics = putNewsTopicsNT(topics, database);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      database.execSQL("VACUUM");
    }
    return newNewsTopics;
  }

  // Query News
  public static Map<String, List<HourlyForecast>> mapItemsByFeed(List<Pair<String,String>> selection, SQLiteDatabase database) {
    // Maps each feed name to its stored forecasts. Each pair is a WHERE clause and its single
    // argument, and the argument becomes the map key, so the clause must match news_item.feedName
    // for the key to name a feed. A repeated name replaces its earlier entry with an equal list.
    List<Pair<String, String>> selections = selection;
    // A null or empty selection means all feeds. The names come from news_feed with GROUP BY name,
    // so each name appears once and every feed gets a key, even one with no items.
    if (selections == null || selections.isEmpty()) {
      selections = new ArrayList<>();
      // one selection per distinct feed name
      Cursor feedNames = database.query("news_feed",
          new String[]{ "name"},
          null, null,
          "name", null, null, null);
      feedNames.moveToFirst();
      while (!feedNames.isAfterLast()) {
        selections.add(new Pair<>("feedName = ?",
            feedNames.getString(feedNames.getColumnIndex("name"))));
        feedNames.moveToNext();
      }
      feedNames.close();
    }

    Map<String, List<HourlyForecast>> newsItemsByFeedName = new HashMap<>();
    // read all from db
      for (Pair<String, String> feedSelection : selections) {
        List<HourlyForecast> values = new ArrayList<>();
      Cursor cursor = database.query("news_item",
          null, feedSelection.first, new String[]{feedSelection.second}, null, null, null, null);
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        HourlyForecast item = newsItemFromCursor(cursor);
        // A row that cannot be read ends this feed's list there; the rows after it are not read.
        if (item == null) {
          break;
        } else {
          // attach
          values.add(item);
        }
        cursor.moveToNext();
      }
      cursor.close();
        newsItemsByFeedName.put(feedSelection.second, values);
      }
    return newsItemsByFeedName;
  }
  /**
   * Builds one (clause, name) pair per topic for matching news_item rows by feedName; a topic
   * listed twice gives two equal pairs.
   */
  public static List<Pair<String, String>> topicNamePairs(Collection<Location> topics) {
    List<Pair<String, String>> selections = new ArrayList<>();
      for (Location topic : topics) {
        selections.add(new Pair<>("feedName = ?", topic.name));
      }
    return selections;
  }
  public synchronized Collection<HourlyForecast> getNewsItemsForTopics(Collection<Location> topics) {
    LOG.debug("getNewsItemsForTopics(" + topics.toString()+")");
    Collection<HourlyForecast> items = new ArrayList<>();
    // An empty list must not reach mapItemsByFeed, which would then read every feed's items
    // instead of none.
    if (!topics.isEmpty()) {
      List<Pair<String, String>> selection = topicNamePairs(topics);
      SQLiteDatabase database = readableDatabase();
      Map<String, List<HourlyForecast>> map = mapItemsByFeed(selection, database);
      // Forecasts are appended feed by feed in HashMap order, not in the order of the topics.
      for (List<HourlyForecast> forecasts : map.values()) {
        items.addAll(forecasts);
      }
    }

    LOG.trace("NewsItems [" + items.toString() + "]");
    return items;
  }
  /**
   * Reads every forecast into a map first, then every feed row, and attaches each row's list by
   * name; this takes two queries instead of one per feed.
   */
  public static synchronized List<Weather> queryAllNewsFeeds(SQLiteDatabase database) {
    List<Weather> feeds = new ArrayList<>();
    LOG.debug("getAllNewsFeeds()");
    Map<String, List<HourlyForecast>> itemsMap = mapItemsByFeed(null, database);
    Cursor cursor = database.query("news_feed", null, null, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      feeds.add(NewsDao.feedFromCursor(cursor, itemsMap));
      cursor.moveToNext();
    }
    cursor.close();
    LOG.debug("getAllNewsFeeds returning " + feeds.size() + " items");
    return feeds;
  }
  /**
   * @return  List of all news feeds with their news items
   */
  public synchronized List<Weather> getAllNewsFeeds() {
    return queryAllNewsFeeds(readableDatabase());
  }

  /**
   * Deletes forecasts by feedName and feed rows by name, and returns true when the two counts add
   * up to more than zero. For example, 0 items and 1 feed row give 1. The caller supplies the
   * transaction.
   */
  public static boolean deleteNewsTopicNT(Location topic, SQLiteDatabase database) {
    LOG.debug("deleteNewsTopicNT()");
    int result = 0;
    result += database.delete(
        "news_item",
        "feedName=?",
        new String[]{topic.name});
    result += database.delete(
        "news_feed",
        "name=?",
        new String[]{topic.name});
    return result > 0;
  }

  /**
   * Same as removeNewsTopics for a single topic, except that the result of the delete is
   * discarded.
   */
  public synchronized void deleteNewsTopic(Location topic) {
    LOG.trace("deleteNewsTopic [" + topic + "]");
    SQLiteDatabase database = writableDatabase();
    database.beginTransaction();
    try {
      deleteNewsTopicNT(topic, database);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      database.execSQL("VACUUM");
    }
  }

  /**
   * Inserts a news feed and its news items.
   *
   * @param newsFeed to insert
   * @return a copy of the input object with the new id set (or null for null input)
   */
  public static Weather addNewsFeedNT(Weather newsFeed, SQLiteDatabase database) {
    // Null input is only logged and is returned as null.
    if (newsFeed == null) {
      LOG.debug("addNewsFeedNT(null)");
    } else {
      LOG.debug("addNewsFeedNT(" + newsFeed.toString() + ")");
      ContentValues args = new ContentValues();
      args.put("custom", newsFeed.daytime ? 1 : 0);
      args.put("name", newsFeed.name);
      // Records the wall-clock time of this insert, which getEarliestCreateDate reads; the feed's
      // own createDate goes to pubDate below.
      args.put("createDate", new Date().getTime());
      args.put("title", newsFeed.title);
      args.put("description", newsFeed.description);
      args.put("link", newsFeed.shortDescription);
      args.put("language", newsFeed.iconCode);
      args.put("author", newsFeed.unit);
      args.put("copyright", newsFeed.provider);
      // Stored as text; topicFromCursor and feedFromCursor parse it back.
      args.put("refreshedOnMillis", Long.toString(newsFeed.updateTime));
      args.put("lastUpdateCode", newsFeed.type);
      args.put("lastUpdateDebugMessage", newsFeed.key);

      BaseDateTime pubDate = newsFeed.createDate;
      // A null createDate leaves pubDate out of the insert, so the column gets whatever the schema
      // gives it.
      if (pubDate != null) {
        args.put("pubDate", pubDate.getMillis());
      }

      Weather.WeatherBuilder builder = new Weather.WeatherBuilder(newsFeed);
      // insert returns the new row id, or -1 when the insert fails.
      builder.rowId = database.insert("news_feed", null, args);
      // Items are read from this rebuilt copy, which carries the new rowId.
      newsFeed = new Weather(builder);
      ContentValues nargs;
      // Each forecast is written under the new feed's rowId, which getAllNewsItems matches. Its
      // fields go to the columns newsItemFromCursor reads back: text to title, imageUrl to
      // description, url to link, host to source and group to image.
      for (HourlyForecast newsItem : newsFeed.getHourlyForecasts()) {
        nargs = new ContentValues();
        nargs.put("feedId", newsFeed.rowId);
        nargs.put("feedName", newsFeed.name);
        nargs.put("title", newsItem.text);
        nargs.put("description", newsItem.imageUrl);
        nargs.put("link", newsItem.url);
        nargs.put("category", newsItem.category);
        BaseDateTime timeStamp = newsItem.time;
        if (timeStamp != null) {
          nargs.put("pubDate", timeStamp.getMillis());
        }
        nargs.put("source", newsItem.host);
        nargs.put("image", newsItem.group);

        database.insert("news_item", null, nargs);
      }
    }
    return newsFeed;
  }

  /**
   * Replaces each feed whole: its row and items are deleted by name and inserted again, so rowId and
   * item ids change on every call. The result has one entry per input, in input order.
   */
  public static synchronized List<Weather> setNewsFeedsNT(Collection<Weather> newsFeeds, SQLiteDatabase database) {
    List<Weather> result = new ArrayList<>(newsFeeds.size());
    // Each feed is passed to deleteNewsTopicNT as a topic, so stored rows are matched by name
    // only.
    for (Weather newsFeed : newsFeeds) {
      // delete feed from database
      deleteNewsTopicNT(newsFeed, database);
      // re-add it
      result.add(addNewsFeedNT(newsFeed, database));
    }
    return result;
  }
  /**
   * Runs setNewsFeedsNT in one transaction, so either all the given feeds are replaced or, on an
   * exception, none are.
   */
  public synchronized List<Weather> setNewsFeeds(List<Weather> newsFeeds) {
    LOG.trace("setNewsFeed ["+newsFeeds.toString()+"]");
    List<Weather> result = Collections.emptyList();
    SQLiteDatabase database = writableDatabase();
    database.beginTransaction();
    try {
      result = setNewsFeedsNT(newsFeeds, database);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      database.execSQL("VACUUM");
    }
    return result;
  }
  public synchronized Weather setNewsFeed(Weather newsFeed) {
    LOG.trace("setNewsFeed ["+newsFeed+"]");
    // Wraps the feed in a one-element list; the replaced feed is the only entry of the result.
    return setNewsFeeds(Arrays.asList(newsFeed)).get(0);
  }

  /**
   * Returns the stored feeds for the given topics, each with its forecasts. A topic with no feed
   * row adds nothing, and a repeated topic adds its feed again.
   */
  public synchronized List<Weather> getNewsFeedsForTopics(List<Location> topics) {
    LOG.debug("getNewsFeedsForTopics("+topics.toString()+")");
    List<Weather> feeds = new ArrayList<>();
    if (!topics.isEmpty()) {
      // one query per topic keeps the order of the given topics
      List<Pair<String, String>> feedNamePairs = new ArrayList<>();
      for (Location topic : topics) {
        feedNamePairs.add(new Pair<>("name = ?", topic.name));
      }
      List<Pair<String, String>> itemNamePairs = topicNamePairs(topics);
      SQLiteDatabase database = readableDatabase();
      // Forecasts for all topics are read in one pass before the feed rows, then attached by name.
      Map<String, List<HourlyForecast>> itemsMap = mapItemsByFeed(itemNamePairs, database);
      for (Pair<String, String> feedNamePair : feedNamePairs) {
        Cursor cursor = database.query("news_feed", null,
            feedNamePair.first, new String[]{feedNamePair.second}, null, null, null, null);
        cursor.moveToFirst();
        // Every row with this name is added, so duplicate names yield several feeds.
        while (!cursor.isAfterLast()) {
          feeds.add(NewsDao.feedFromCursor(cursor, itemsMap));
          cursor.moveToNext();
        }
        cursor.close();
      }
    }
    LOG.trace("getNewsFeedsForTopics("+topics.toString()+") returning " + feeds.size() + " items");
    return feeds;
  }

  /**
   * Lists one feed's stored forecasts, stopping at the first row that newsItemFromCursor cannot
   * read.
   */
  public synchronized List<HourlyForecast> getAllNewsItems(Weather newsFeed) {
    LOG.debug("getAllNewsItems()");
    List<HourlyForecast> items = new ArrayList<>();
    // Matches by the feed's row id (rowId), not by name.
    Cursor cursor = readableDatabase().query("news_item", null, "feedId=" + newsFeed.rowId, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      HourlyForecast item = newsItemFromCursor(cursor);
      if (item == null) {
        break;
      }
      items.add(item);
      cursor.moveToNext();
    }
    cursor.close();
    LOG.trace("loaded " + items.size() + " items from NewsDao");
    return items;
  }


  /**
   * Maps one news_item row back to a forecast, reversing addNewsFeedNT's column choices. If the
   * cursor throws IllegalStateException it logs and returns null, and callers treat null as the
   * end of readable rows.
   */
  public static HourlyForecast newsItemFromCursor(Cursor cursor) {
    HourlyForecast newsItem = null;
    try {
      HourlyForecast.HourlyForecastBuilder builder = new HourlyForecast.HourlyForecastBuilder(cursor.getString(cursor.getColumnIndex("title")));
      builder.host = cursor.getString(cursor.getColumnIndex("source"));
      builder.id = cursor.getLong(cursor.getColumnIndex("_id"));
      builder.name = cursor.getString(cursor.getColumnIndex("feedName"));
      builder.imageUrl = cursor.getString(cursor.getColumnIndex("description"));
      builder.url = cursor.getString(cursor.getColumnIndex("link"));
      builder.category = cursor.getString(cursor.getColumnIndex("category"));
      // pubDate becomes the forecast time, read as epoch milliseconds.
      builder.time = new DateTime(cursor.getLong(cursor.getColumnIndex("pubDate")));
      builder.group = cursor.getString(cursor.getColumnIndex("image"));
      newsItem = builder.build();
    } catch (IllegalStateException e) {
      LOG.warn("Problem getting news item: ", e);
    }
    return newsItem;
  }

}
