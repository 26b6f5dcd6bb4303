package app.weather.events;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

// Parses the RFC 822 dates used in RSS feeds.
public class RssDates {

    public static final Logger LOG = LoggerFactory.getLogger(RssDates.class);

    /**
     * Locale.US parses English day and month names on any device; Z takes only numeric offsets
     * such as -0500, hence the zone table below.
     */
    public static final DateTimeFormatter RFC_FORMAT = DateTimeFormat.forPattern(
            "EEE, dd MMM yyyy HH:mm:ss Z"
    ).withLocale(Locale.US);

    // numeric offsets for the zone names that RFC 822 allows
    public static Map<String, String> TIMEZONE_OFFSETS = new HashMap<String, String>() {
        {
            put("A", "-0100");
            put("B", "-0200");
            put("C", "-0300");
            put("D", "-0400");
            put("E", "-0500");
            put("F", "-0600");
            put("G", "-0700");
            put("H", "-0800");
            put("I", "-0900");
            put("K", "-1000");
            put("L", "-1100");
            put("M", "-1200");
            put("N", "+0100");
            put("O", "+0200");
            put("P", "+0300");
            put("Q", "+0400");
            put("R", "+0500");
            put("S", "+0600");
            put("T", "+0700");
            put("U", "+0800");
            put("V", "+0900");
            put("W", "+1000");
            put("X", "+1100");
            put("Y", "+1200");
            put("UT", "+0000");
            put("GMT", "+0000");
            put("EST", "-0500");
            put("EDT", "-0400");
            put("CST", "-0600");
            put("CDT", "-0500");
            put("MST", "-0700");
            put("MDT", "-0600");
            put("PST", "-0800");
            put("PDT", "-0700");
        }
    };

    /**
     * Never returns null: a parse failure is logged and yields the epoch, DateTime(0);
     * withOffsetParsed keeps the offset from the text as the zone.
     */
    public static DateTime parse(String s) {
        try {
            return RFC_FORMAT.withOffsetParsed().parseDateTime(normalizeZone(s));
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            LOG.info("Failed to parse [" + s + "]", e);
            return new DateTime(0);
        }
    }

    // replaces a zone name at the end of the date with its numeric offset
    public static String normalizeZone(String value) {
        String zone;
        // 28 characters is a one-digit day with a three-letter zone, e.g. "Tue, 5 Jun 2018
        // 14:03:00 GMT", or a two-digit day with a two-letter one; stripping the prefix leaves
        // only the zone.
        if (value.length() == 28) {
            zone = value.replaceAll(
                    "[a-zA-Z]{3}, [0-9]{1,2} [a-zA-Z]{3} [0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2} ",
                    ""
            );
        } else {
            zone = value.replaceAll(
                    "[a-zA-Z]{3}, [0-9]{1,2} [a-zA-Z]{3} [0-9]{4} [0-9]{2}:[0-9]{2}:[0-9]{2} ",
                    ""
            );
        }
        // An unmatched prefix or an already numeric zone misses the table, so the text is returned
        // unchanged.
        String offset = TIMEZONE_OFFSETS.get(zone);
        if (offset != null) {
            value = value.substring(0, value.length() - zone.length()) + offset;
        }
        return value;
    }
}
