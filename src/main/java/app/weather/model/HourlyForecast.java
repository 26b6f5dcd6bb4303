/*
 * Immutable forecast item built through its builder, which fills defaults and derives a lowercased
 * host from the url when none is given. Two items are equal when their text and host match.
 * Weather relies on this to drop duplicates and excluded items.
 */
package app.weather.model;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.joda.time.DateTime;

public class HourlyForecast implements Serializable {
    
    public final long id;
    public final String name;
    public final String text;
    public final String imageUrl;
    public final String url;
    public final String category;
    public final DateTime time;
    public final String host;
    public final String group;
    
    public HourlyForecast(HourlyForecastBuilder builder) {
        this.id = builder.id;
        this.name = builder.name;
        // Every "..." is removed from the text, and a null builder text throws here.
        this.text = builder.text.replace("...", "");
        this.imageUrl = builder.imageUrl;
        this.url = builder.url;
        this.category = builder.category;
        this.time = builder.time;
        this.host = builder.host;
        this.group = builder.group;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // -- Handles very most trivial scenarios.
        if (this == o) {
            return true;
        }
        // -- Handles null references.
        if (o == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a HourlyForecast.
        if (o.getClass() != HourlyForecast.class) {
            return false;
        }
        // -- Casts to the right type.
        HourlyForecast other = (HourlyForecast) o;
        // -- Compares the text and the host of the two objects.
        if (text != null ? !text.equals(other.text) : other.text != null) {
            return false;
        }
        // Id, name, time, url and the other fields do not affect equality, so two items with the
        // same text and host from different times count as one.
        return host != null ? host.equals(other.host) : other.host == null;
    }

    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        return 31 * result + (host != null ? host.hashCode() : 0);
    }

    @Override
    public String toString() {
        // A text over 42 characters is cut to 42, trimmed, and given three dots, so a 50-character
        // text becomes at most 45 characters.
        return text.length() > 42 ? text.substring(0, 42).trim() + "..." : text ;
    }
    
    public static class HourlyForecastBuilder {
        public long id;
        public String name;
        public final String text;
        public String imageUrl;
        public String url;
        public String category;
        public DateTime time;
        public String host;
        public String group;
        
        /**
         * The text must not be null, because the constructor calls replace on it. The host starts
         * null so that build derives it from the url.
         */
        public HourlyForecastBuilder(String text) {
            this.id = -1;
            this.host = null;
            this.name = "";
            this.text = text;
            this.imageUrl = "";
            this.url = "";
            this.category = "";
            this.time = null;
            this.group = "";
        }

        /**
         * The copy keeps the source's host, so build does not derive it again even if the url is
         * changed.
         */
        public HourlyForecastBuilder(HourlyForecast hourlyForecast) {
            this.id = hourlyForecast.id;
            this.name = hourlyForecast.name;
            this.text = hourlyForecast.text;
            this.imageUrl = hourlyForecast.imageUrl;
            this.url = hourlyForecast.url;
            this.category = hourlyForecast.category;
            this.time = hourlyForecast.time;
            this.host = hourlyForecast.host;
            this.group = hourlyForecast.group;
        }
        
        public HourlyForecastBuilder setCategory(String category) {
            this.category = category;
            return this;
        }
        public HourlyForecastBuilder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }
        public HourlyForecastBuilder setGroup(String group) {
            this.group = group;
            return this;
        }
        public HourlyForecastBuilder setUrl(String url) {
            this.url = url;
            return this;
        }
        public HourlyForecastBuilder setTime(DateTime time) {
            this.time = time;
            return this;
        }
        public HourlyForecast build() {
            // Derive the host from the url when none was given
            if (host == null) {
                if (url == null) {
                    host = "Unknown";
                } else {
                    // With the default empty url the URL constructor throws for lack of a
                    // protocol, so the host becomes Unknown.
                    try {
                        host = new URL(url).getHost();
                        if (host == null) {
                            host = "Unknown";
                        } else {
                            host = host.toLowerCase().replaceFirst("^www\\.", "");
                        }
                    } catch (MalformedURLException e) {
                        host = "Unknown";
                    }
                }
            }
            if (host == null) {
                host = "Unknown";
            }
            return new HourlyForecast(this);
        }
    }
}
