/*
 * Numeric category codes 1000 to 1005 that ExceptionEngine stores in ServerException.code to
 * classify a failure.
 */
package jxd.eim.https.error;

public class ERROR {
    public static final int HTTP_ERROR = 1003;
    public static final int NETWORD_ERROR = 1002;
    public static final int NET_NO_CONNECT = 1005;
    public static final int PARSE_ERROR = 1001;
    public static final int RESULT_ERROR = 1004;
    public static final int UNKNOWN = 1000;
}
