package http;

/**
 * Per-request options of {@link HttpClient}.
 */
public class RequestOptions {

    /** Shows a progress dialog while the request runs. */
    public boolean showProgress;

    /** Keeps the registered {@link RequestErrorListener} from reporting this request's errors. */
    public boolean silentErrors;

    /** A 401 answer goes to {@link RequestErrorListener#onNotLoggedIn}; when false it is a plain failure. */
    public boolean requireAuth = true;

    /** Hands every HTTP status, errors included, to {@link ResponseCallback#onResponse}. */
    public boolean handleAllCodes;
}
