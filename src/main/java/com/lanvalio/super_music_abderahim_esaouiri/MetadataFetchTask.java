/*
 * Runs one blocking HTTP GET on the AsyncTask worker, derives the status page's URL from the
 * stream's URL, and turns the page body into a StreamMetadata through a regex and a seven-way
 * split. Every failure goes through fail(), which records the URI and the error code in fields
 * that onPostExecute reads on the main thread, so success is recognised by errorCode still being
 * 0.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status page (/7.html on the stream's host and port) and parses it into
 * StreamMetadata. Executed with the stream's URI. On the main thread the listener gets
 * onMetadataError first when the fetch failed, then onMetadataLoaded exactly once, with
 * StreamMetadata.empty() on failure. A cancelled task delivers nothing.
 */
public class MetadataFetchTask extends MetadataTask<String, StreamMetadata> {
    /** The server answered with a status other than 200 OK. */
    public static final int ERROR_HTTP_STATUS = -1;
    /** No answer: an I/O failure or a timeout. It may pass, so it is worth trying again. */
    public static final int ERROR_IO = -2;
    /** The answer is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Applies to the connect and to each read, so a dead host fails with ERROR_IO after about ten
     * seconds instead of blocking the worker.
     */
    private static final int TIMEOUT_MS = 10000;
    /** The status page is served only to browsers; other clients get the stream itself. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    /**
     * DOTALL lets the body span lines, the reluctant .*? stops at the first closing tag, and
     * case-insensitivity accepts BODY as well.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String failedUri;
    /**
     * Set only by fail(); all ERROR_ codes are negative, so 0 means the fetch succeeded.
     */
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String uri = params[0];
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(uri, ERROR_HTTP_STATUS);
                }
                StreamMetadata metadata = parse(read(connection.getInputStream()));
                // A 200 answer whose body does not parse is reported as ERROR_NOT_STATUS_PAGE
                // rather than ERROR_IO.
                return (metadata != null) ? metadata : fail(uri, ERROR_NOT_STATUS_PAGE);
            } finally {
                // Runs on the early return for a bad status as well as after reading the body.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed URI (MalformedURLException) and timeouts
            // (SocketTimeoutException), since both are IOExceptions.
            return fail(uri, ERROR_IO);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Reads the fields that fail() set on the worker thread; AsyncTask makes those writes
        // visible here.
        if (errorCode != 0) {
            listener.onMetadataError(failedUri, errorCode);
        }
        listener.onMetadataLoaded(metadata);
    }

    private StreamMetadata fail(String uri, int code) {
        failedUri = uri;
        errorCode = code;
        return StreamMetadata.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The body reads "current listeners,status,peak listeners,max listeners,unique listeners,
     * bitrate,song title"; the title comes last and may itself hold commas. Null when the page is
     * not of that form.
     */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 leaves every comma after the sixth inside the title:
        // "12,1,40,100,9,128,Artist - Song, Live" gives fields[6] = "Artist - Song, Live".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing, but the title is kept as it stands; a
            // single non-numeric field makes the whole page count as not a status page.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Receives the fetch's outcome on the main thread. */
    public interface ResultListener {
        void onMetadataLoaded(StreamMetadata metadata);

        /**
         * Called only when the fetch failed, just before onMetadataLoaded(StreamMetadata.empty()).
         * The first argument is the stream's URI, as given to the task; errorCode is one of the
         * ERROR_* codes.
         */
        default void onMetadataError(String uri, int errorCode) {
        }
    }
}
