/*
 * Reads, inserts and deletes rows of the news_custom_topic table, whose columns are _id and name,
 * and maps each row to a CityLocation. A lazily built, synchronized singleton reaches the database
 * through the shared NewsDatabaseHelper. Its instance methods open a readable or writable database
 * and pass it to static methods that do the querying and inserting. NewsDatabaseHelper calls those
 * static methods directly with the database it is creating or upgrading.
 */
package app.weather.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.weather.model.CityLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.List;

public class CustomTopicDao extends DatabaseAccessor
{
    private final static Logger log = LoggerFactory.getLogger(CustomTopicDao.class);

    /**
     * Built on the first getInstance call, and only the Context given then is used; later calls
     * ignore their argument.
     */
    private static CustomTopicDao instance = null;

    public synchronized static CustomTopicDao getInstance(Context context)
    {
        if(instance == null)
            instance = new CustomTopicDao(context);

        return instance;
    }

    private CustomTopicDao(Context context)
    {
        super(NewsDatabaseHelper.getInstance(context));
    }

    public List<CityLocation> fetchAllTopics()
    {
        log.trace("fetchAllTopics()");
        return queryAllTopics(readableDatabase());
    }

    /**
     * Query custom topic table for all attributes in the table
     * @param database, a non-null SQLiteDatabase reference
     */
    static List<CityLocation> queryAllTopics(SQLiteDatabase database)
    {
        log.trace("fetchAllTopics()");
        List<CityLocation> topics = new ArrayList<CityLocation>();
        try
        {
            Cursor topicCursor = database.query("news_custom_topic",
                    null, /* Columns */
                    null, /* Selection */
                    null, /* Selection Args */
                    null, /* group by */
                    null, /* having */
                    null, /* order by */
                    null); // limit
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
            // never runs and an empty list is returned.
            for (topicCursor.moveToFirst(); !topicCursor.isAfterLast(); topicCursor.moveToNext())
            {
                //_id, name
                final CityLocation.CityLocationBuilder builder = new CityLocation.CityLocationBuilder();
                // The row's _id becomes the CityLocation's city id, and name is the only other
                // column read.
                builder.setCityId(topicCursor.getLong(topicCursor.getColumnIndex("_id")));
                builder.setName(topicCursor.getString(topicCursor.getColumnIndex("name")));
                topics.add(builder.build());
            }
            topicCursor.close();
        }
        catch (SQLiteException e)
        {
            log.error("SQLiteException caught: " + e.getMessage());
            e.printStackTrace();
        }

        return topics;
    }

    public void removeTopic(long id)
    {
        log.trace("remove()");
        // The id is bound as a selection argument, and an id with no matching row deletes nothing.
        String where = "_id=?";
        String[] whereArgs = new String[]{String.valueOf(id)};
        writableDatabase().delete("news_custom_topic", where, whereArgs);
    }

    public CityLocation addTopic(CityLocation topic)
    {
        log.trace("addTopic()");
        return insertTopic(topic, writableDatabase());
    }

    static CityLocation insertTopic(CityLocation topic, SQLiteDatabase database)
    {
        log.trace("addTopic()");
        // A null topic is returned as null without touching the database.
        if (topic != null)
        {
            ContentValues values = new ContentValues();
            // Only name is written because _id comes from AUTOINCREMENT; SQLiteDatabase.insert
            // returns -1 on failure, and the returned copy then carries that -1.
            values.put("name", topic.name);
            long _id = database.insert("news_custom_topic", null, values);
            // return a copy of the topic carrying its new row id
            final CityLocation.CityLocationBuilder builder = new CityLocation.CityLocationBuilder(topic);
            builder.setCityId(_id);
            topic = builder.build();
        }

        return topic;
    }
}
