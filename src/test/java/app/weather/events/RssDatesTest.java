/*
 * Checks RssDates.parse on pubDate strings with named zones and numeric offsets, and on an
 * unreadable one.
 */
package app.weather.events;

import static org.junit.Assert.assertEquals;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The news refresh reads each article's pubDate through RssDates.
@RunWith(RobolectricTestRunner.class)
public class RssDatesTest {

    @Test
    public void zoneNamesAndNumericOffsetsGiveTheSameInstant() {
        long expected = new DateTime("2018-06-05T19:03:00Z").getMillis();
        // Each line names one instant: 14:03 EST plus 5 hours, 15:03 EDT plus 4, and 21:03 +0200
        // minus 2 all give 19:03 UTC.
        assertEquals(expected, RssDates.parse("Tue, 05 Jun 2018 14:03:00 EST").getMillis());
        assertEquals(expected, RssDates.parse("Tue, 05 Jun 2018 19:03:00 GMT").getMillis());
        assertEquals(expected, RssDates.parse("Tue, 5 Jun 2018 15:03:00 EDT").getMillis());
        assertEquals(expected, RssDates.parse("Tue, 05 Jun 2018 21:03:00 +0200").getMillis());
    }

    @Test
    public void unreadableDateIsTheEpoch() {
        // An unparseable string yields millisecond 0 rather than an exception.
        assertEquals(0L, RssDates.parse("yesterday").getMillis());
    }
}
