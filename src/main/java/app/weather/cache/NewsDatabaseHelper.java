package app.weather.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.weather.model.Category;
import app.weather.model.CityLocation;
import app.weather.model.Weather;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * SQLite helper to create the schema for all News x Weather tables
 */
public class NewsDatabaseHelper extends SQLiteOpenHelper
                                implements FeedMarker, WeatherObserver, SchemaMarker, FilterMarker, TopicMarker
{
    private final static Logger log = LoggerFactory.getLogger(NewsDatabaseHelper.class);

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every table. Only filters,
     * custom topics and news feeds are carried over. Weather, forecast, news item and transaction
     * rows are lost.
     */
    private final static int SCHEMA_VERSION = 125;

    /**
     * Backups of news filters, custom topics and news feeds kept while the tables are re-created on upgrade.
     */
    private static List<Category> newsFiltersBackup;
    /**
     * These are static because onUpgrade fills them and the onCreate it calls reads them. onCreate
     * sets each one back to null after restoring, so a later create does not insert the same rows
     * again.
     */
    private static List<CityLocation> customTopicsBackup;
    private static Collection<Weather> newsFeedsBackup;

    private static NewsDatabaseHelper instance = null;

    public synchronized static NewsDatabaseHelper getInstance(Context context)
    {
        if(instance == null)
            instance = new NewsDatabaseHelper(context.getApplicationContext());

        return instance;
    }

    private NewsDatabaseHelper(Context context)
    {
        super(context, "news_weather", null, SCHEMA_VERSION);
    }

    /**
     * Creates the news, custom topic, filter, weather, forecast and transaction tables,
     * then restores any data backed up during an upgrade
     *
     * @param database a non-null SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        log.trace("onCreate()");

        // create the news_feed table and index
        String item = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        String feed = "custom INTEGER, " +
                "name TEXT, " +
                "createDate INTEGER, " +
                "title TEXT, " +
                "description TEXT, " +
                "link TEXT, " +
                "language TEXT, " +
                "author TEXT, " +
                "copyright TEXT, " +
                "pubDate INTEGER, " +
                "updateID TEXT, " +
                "refreshedOnMillis TEXT, " +
                "lastUpdateCode INTEGER, " +
                "lastUpdateDebugMessage TEXT";
        database.execSQL("CREATE TABLE news_feed(" + item + feed + ");");
        // Feed names must be unique, so inserting a second feed with an existing name fails.
        database.execSQL("CREATE UNIQUE INDEX uniqueNameIndex ON news_feed (name)");

        /**
         * create the news_item table and index
         */
        String feedId = "feedId INTEGER, ";
        String feedName = "feedName TEXT, ";
        String news = "title TEXT, " +
                "description TEXT, " +
                "link TEXT, " +
                "category TEXT, " +
                "pubDate INTEGER, " +
                "source TEXT, " +
                "image TEXT";
        database.execSQL("CREATE TABLE news_item(" + item + feedId + feedName + news + ")");
        database.execSQL("CREATE INDEX feedNameIndex ON news_item(feedName)");


        // create custom topic tables
        final String news_feed_name = "name TEXT";
        // news_custom_topic and news_filter_source have the same two columns: an autoincrement _id
        // and a name.
        database.execSQL("CREATE TABLE news_custom_topic(" + item + news_feed_name + ");");

        // create the topic filter tables
        database.execSQL("CREATE TABLE news_filter_source(" + item + news_feed_name + ");");

        // create our weather table
        String weatherRow = "_id INTEGER PRIMARY KEY, ";
        String weatherProperties = "createDate INTEGER, " +
                "provider TEXT, " +
                "city TEXT, " +
                "state TEXT, " +
                "countryCode TEXT, " +
                "countryName TEXT, " +
                "latitude FLOAT, " +
                "longitude FLOAT, " +
                "windSpeed INTEGER, " +
                "windDirection INTEGER, " +
                "humidity INTEGER, " +
                "visibility INTEGER, " +
                "pressure FLOAT, " +
                "sunrise TEXT, " +
                "sunset TEXT, " +
                "temperature INTEGER, " +
                "conditionsCode INTEGER, " +
                "high INTEGER, " +
                "low INTEGER," +
                "lastUpdateDebugCode TEXT, " +
                "lastUpdateCode INTEGER, " +
                "updateId INTEGER";
        database.execSQL("CREATE TABLE weather(" + weatherRow + weatherProperties + ");");

        /**
         * Create daily forecast table
         */
        String forecastRow = "weather_id INTEGER, ";
        String forecastProperties = "date INTEGER, " +
                "high INTEGER, " +
                "low INTEGER, " +
                "conditionCode INTEGER";
        database.execSQL("CREATE TABLE daily_forecast(" + forecastRow + forecastProperties + ")");

        /**
         * Create hourly forecast table
         */
        forecastRow = "weather_id INTEGER, ";
        forecastProperties = "time INTEGER, " +
                "temperature INTEGER, " +
                "windChill INTEGER, " +
                "windDirection INTEGER, " +
                "windSpeed INTEGER, " +
                "precipitation INTEGER, " +
                "humidity INTEGER, " +
                "conditionCode INTEGER";
        database.execSQL("CREATE TABLE hourly_forecast(" + forecastRow + forecastProperties + ");");

        /**
         * Create "transactions" table
         */
        String transactionRow = "transactionId TEXT, ";
        String transactionProperties = "timestamp INTEGER";
        String createSubscriptionTable = "CREATE TABLE transactions(" + transactionRow + transactionProperties + ");";
        database.execSQL(createSubscriptionTable);

        // if we had backed up the news topics, restore it now..
        log.trace("restoreNewsTopics()");
        // Backups exist only right after onUpgrade in this process. On a fresh install they are
        // all null and nothing is inserted. Empty backups are skipped as well.
        if(newsFeedsBackup != null && newsFeedsBackup.size() > 0)
        {
            log.debug("restore newsTopicsBackup size[" + newsFeedsBackup.size() + "]");
            NewsDao.setNewsFeedsNT(newsFeedsBackup, database);
            newsFeedsBackup = null;
        }

        log.trace("restoreCustomTopics()");
        if(customTopicsBackup != null && customTopicsBackup.size() > 0)
        {
            for (CityLocation customTopic : customTopicsBackup)
            {
                // Restored topics get new row ids, because insertTopic writes only the name.
                CustomTopicDao.insertTopic(customTopic, database);
            }
            customTopicsBackup = null;
        }

        // if we had backed up filters, restore it now..
        log.trace("restoreNewsFilters()");
        if(newsFiltersBackup != null && newsFiltersBackup.size() > 0)
        {
            for (Category newsFilter : newsFiltersBackup)
            {
                FilterDao.addFilterNT(newsFilter, database);
            }
            newsFiltersBackup = null;
        }
    }

    /**
     * Backs up news filters, custom topics and news feeds, then drops and re-creates all tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        log.trace("onUpgrade()");
        log.warn("Upgrading database from version " + oldVersion + " to " + newVersion);

        // back up news filters...
        log.trace("backupNewsFilters()");
        try
        {
            // Every backup read must run before the DROP statements below, which leave nothing to
            // read.
            newsFiltersBackup = FilterDao.queryAllFilters(database);
        }
        catch(IllegalStateException e)
        {
            // if we don't have old filters, just log out and carry on
            log.info("Unable to backup news filter, data will be lost", e);
            // Falling back to an empty list lets the upgrade finish, with no filters restored.
            newsFiltersBackup = Collections.emptyList();
        }
        // back up custom topics....
        log.trace("backupCustomTopics()");
        try
        {
            customTopicsBackup = CustomTopicDao.queryAllTopics(database);
        }
        catch(IllegalStateException e)
        {
            // if we don't have old custom topics, just log out and carry on
            log.info("Unable to backup custom topics, data will be lost", e);
            customTopicsBackup = Collections.emptyList();
        }
        // back up news topics..
        log.trace("backupNewsTopics()");
        try
        {
            newsFeedsBackup = NewsDao.queryAllNewsFeeds(database);
        }
        catch(IllegalStateException e)
        {
            // if we don't have old news feeds, just log out and carry on
            log.info("Unable to backup news feeds, data will be lost", e);
            newsFeedsBackup = Collections.emptyList();
        }
        log.debug("backup newsTopicsBackup size[" + newsFeedsBackup.size() + "]");

        // drop tables and re-create
        database.execSQL("DROP INDEX IF EXISTS uniqueNameIndex");
        database.execSQL("DROP TABLE IF EXISTS news_feed");

        database.execSQL("DROP INDEX IF EXISTS feedNameIndex");
        database.execSQL("DROP TABLE IF EXISTS news_item");

        database.execSQL("DROP TABLE IF EXISTS news_filter_source");
        database.execSQL("DROP TABLE IF EXISTS news_custom_topic");

        database.execSQL("DROP TABLE IF EXISTS weather");
        database.execSQL("DROP TABLE IF EXISTS daily_forecast");
        database.execSQL("DROP TABLE IF EXISTS hourly_forecast");
        database.execSQL("DROP TABLE IF EXISTS transactions");

        // Re-creating through onCreate keeps a single schema definition, and it restores the
        // backups taken above.
        onCreate(database);
    }
}
