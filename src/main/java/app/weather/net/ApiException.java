/*
 * Exception carrying a numeric code, whose message ends with that code in brackets; for example,
 * message "Bad key" with code 7 reads "Bad key [7]".
 */
package app.weather.net;

public class ApiException extends Exception {
    private final int code;

    public ApiException(final String message, final int code) {
        super(message);

        this.code = code;
    }

    public int getCode() { return code; }

    @Override
    public String getMessage() { return super.getMessage() + " [" + code + "]"; }
}
