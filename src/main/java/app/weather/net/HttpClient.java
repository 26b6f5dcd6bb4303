/*
 * Sends one HTTP POST and records the reply. A caller fills an HttpRequest with a URL, a body and
 * optional properties and headers, then passes it to send together with an HttpResponse. send
 * writes the status code into that response and, for codes below 400, the whole reply body. Error
 * replies are logged line by line instead of stored, and once the write is attempted the
 * connection is disconnected whether or not an exception follows. With debug logging on, both
 * objects are printed through their toString methods after the exchange.
 */
package app.weather.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

public class HttpClient {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HttpClient.class);

    /**
     * Holder of what send needs; headers and properties both end up as request properties on the
     * connection.
     */
    public class HttpRequest {
        public String              url;
        public String              body;
        public Map<String, String> headers;
        public Map<String, String> properties;

        /**
         * Renders each map entry as [key=value]; a null map shows as empty brackets.
         */
        @Override
        public String toString() {
            final StringBuilder headerPairs = new StringBuilder();
            if (headers != null) {
                for (final Map.Entry<String, String> header : headers.entrySet()) {
                    headerPairs.append(new StringBuilder("[")
                           .append(header.getKey())
                           .append("=")
                           .append(header.getValue())
                           .append("]").toString());
                }
            }

            final StringBuilder propertyPairs = new StringBuilder();
            if (properties != null) {
                for (final Map.Entry<String, String> entry : properties.entrySet()) {
                    propertyPairs.append(new StringBuilder("[")
                            .append(entry.getKey())
                            .append("=")
                            .append(entry.getValue())
                            .append("]").toString());
                }
            }

            return new StringBuilder("URL[").append(url)
                   .append("] body[").append(body)
                   .append("] headers[").append(headerPairs.toString())
                   .append("] properties[").append(propertyPairs.toString())
                   .append("]").toString();
        }
    }

    /**
     * Filled in place by send; body keeps its earlier value when the status is 400 or more.
     */
    public class HttpResponse {
        public  int     statusCode;
        public  String  body;

        @Override
        public String toString() {
            return new StringBuilder("code [")
                           .append(statusCode)
                           .append("] body[")
                           .append(body)
                           .append("]").toString();
        }
    }

    /**
     * Throws IOException from connecting, writing or reading. Because httpResponse is updated in
     * place, after a failed read it can hold a status code but no body.
     */
    public static void send(final HttpRequest request, final HttpResponse httpResponse) throws IOException {
        final URL httpUrl = new URL(request.url);
        final HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();

        // Output must be enabled before getOutputStream is called, or the body cannot be written.
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("POST");
        // A chunk length of 0 or less selects the default chunk size, so the body streams without
        // a Content-Length header.
        urlConnection.setChunkedStreamingMode(0);
        // Connect and read timeouts of 5000 ms.
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);

        final Map<String, String> requestProperties = request.properties;
        if (requestProperties != null) {
            for (final Map.Entry<String, String> entry : requestProperties.entrySet()) {
                LOG.debug(new StringBuilder("Setting requestProperty [").append(entry.getKey())
                           .append(":")
                           .append(entry.getValue())
                           .append("]").toString());

                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Applied after the properties, so a header with the same key replaces that property,
        // because setRequestProperty overwrites an existing key.
        final Map<String, String> requestHeaders = request.headers;
        if (requestHeaders != null) {
            for (final Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                LOG.debug("Setting header ["+entry.getKey()+":"+entry.getValue()+"]");

                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        try {
            final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            // The body is encoded as UTF-8 whatever the platform default charset is.
            out.write(request.body.getBytes(Charset.forName("UTF-8")));
            out.close();

            LOG.info("urlConnection.getResponseCode() = " + urlConnection.getResponseCode());
            httpResponse.statusCode = urlConnection.getResponseCode();

            // Codes of 400 and above read the error stream, because getInputStream throws for
            // those codes.
            if (httpResponse.statusCode >= 400) {
                // An error answer without a body has no error stream.
                final InputStream error = urlConnection.getErrorStream();
                if (error != null) {
                    final BufferedReader errorReader = new BufferedReader(new InputStreamReader(error));
                    String line;
                    while ((line = errorReader.readLine()) != null) {
                        LOG.warn(line);
                    }
                }
            } else {
                // readStream collects the whole reply as one string.
                final InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                httpResponse.body = readStream(input);
            }
        } finally {
            // Runs even when writing or reading throws, releasing the connection before the
            // exception reaches the caller.
            urlConnection.disconnect();
        }

        // Guarded so the request and response strings, which include whole bodies, are only built
        // when debug output will be written.
        if (LOG.isDebugEnabled()) {
            LOG.debug("######### BEGIN ##########");
            LOG.debug("request [" + request + "]");
            LOG.debug("response [" + httpResponse + "]");
            LOG.debug("#########  END  ##########");
        }
    }

    /**
     * The \A pattern matches only at the start of input, so the Scanner's single token spans the
     * whole stream; an empty stream gives "".
     */
    public static String readStream(final InputStream is) {
        final java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
