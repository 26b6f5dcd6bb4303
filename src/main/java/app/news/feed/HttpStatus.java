/*
 * Maps integer status codes to named constants, each with a success flag, and fromCode resolves a
 * code by exact match first, then by the 3xx, 4xx or 5xx range.
 */
package app.news.feed;

public enum HttpStatus {
    /**
     * Only LOADING and OK are marked successful; every other constant, including all the HTTP
     * codes, carries false.
     */
    LOADING(-1, true),
    UNKNOWN(0, false),
    UNSUPPORTED(10, false),
    EXCEPTION(11, false),
    IO_EXCEPTION(12, false),
    NO_BODY(13, false),
    GPS_TIMEOUT(14, false),
    LOCATION_NOT_DEFINED(15, false),
    UNKNOWN_GOOGLE_HOST_EXCEPTION(16, false),
    SSL_EXCEPTION(17, false),
    OK(200, true),
    /**
     * REDIRECTED, CLIENT_ERROR and SERVER_ERROR take single-digit codes, so they never collide
     * with a three-digit HTTP code and serve as fromCode's range fallbacks.
     */
    REDIRECTED(3, false),
    MULTIPLE_CHOICES(300, false),
    MOVED_PERMANENTLY(301, false),
    FOUND(302, false),
    SEE_OTHER(303, false),
    NOT_MODIFIED(304, false),
    USE_PROXY(305, false),
    SWITCH_PROXY(306, false),
    TEMPORARY_REDIRECT(307, false),
    PERMANENT_REDIRECT(308, false),
    CLIENT_ERROR(4, false),
    BAD_REQUEST(400, false),
    UNAUTHORIZED(401, false),
    PAYMENT_REQUIRED(402, false),
    FORBIDDEN(403, false),
    NOT_FOUND(404, false),
    METHOD_NOT_ALLOWED(405, false),
    NOT_ACCEPTABLE(406, false),
    PROXY_AUTHENTICATED_REQUIRED(407, false),
    REQUEST_TIME_OUT(408, false),
    CONFLICT(409, false),
    GONE(410, false),
    LENGTH_REQUIRED(411, false),
    PRECONDITION_FAILED(412, false),
    PAYLOAD_TOO_LARGE(413, false),
    URI_TOO_LONG(414, false),
    UNSUPPORTED_MEDIA_TYPE(415, false),
    RANGE_NOT_SATISFIABLE(416, false),
    EXCEPTION_FAILED(417, false),
    MISDIRECTED_REQUEST(421, false),
    UNPROCESSABLE_ENTITY(422, false),
    LOCKED(423, false),
    FAILED_DEPENDENCY(424, false),
    UPGRADE_REQUIRED(426, false),
    PRECONDITION_REQUIRED(428, false),
    TOO_MANY_REQUESTS(429, false),
    REQUEST_HEADER_FIELDS_TOO_LARGE(431, false),
    UNAVAILABLE(451, false),
    SERVER_ERROR(5, false),
    INTERNAL_SERVER_ERROR(500, false),
    NOT_IMPLEMENTED(501, false),
    BAD_GATEWAY(502, false),
    SERVICE_UNAVAILABLE(503, false),
    GATEWAY_TIMED_OUT(504, false),
    HTTP_VERSION_NOT_SUPPORTED(505, false),
    VARIANT_ALSO_NEGOTIATES(506, false),
    INSUFFICIENTT_STORAGE(507, false),
    LOOP_DETECTED(508, false),
    NOT_EXTENDED(510, false),
    NETWORK_AUTHENTICATION_REQUIRED(511, false);

    public int code = 0;
    public boolean success = true;

    private HttpStatus(int code, boolean success) {
        this.code = code;
        this.success = success;
    }

    /**
     * Scans constants in declaration order and returns the first with an equal code; the codes are
     * distinct, so at most one matches, and 404 yields NOT_FOUND directly.
     */
    public static HttpStatus fromCode(int code) {
        for(HttpStatus status : HttpStatus.values()) {
            if(status.code == code) {
                return status;
            }
        }
        // Reached only without an exact match: 418 is not listed, so it yields CLIENT_ERROR here,
        // while 600 or -5 pass every check and yield UNKNOWN.
        if(code >= 300 && code <= 399) { return REDIRECTED; }
        if(code >= 400 && code <= 499) { return CLIENT_ERROR; }
        if(code >= 500 && code <= 599) { return SERVER_ERROR; }
        return UNKNOWN;
    }
}
