package com.daltalix.bestcoverjfla;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a live stream's SHOUTcast status page (the stream address plus "/7.html") and hands on
 * its fields as {@link ShoutcastInfo}; {@link ShoutcastInfo#empty()} when there is none.
 * <p/>
 * The page's body is one line: current listeners, stream status, peak listeners, maximum
 * listeners, unique listeners, bitrate, song title.
 */
final class HtmlFetchTask extends MetadataTask<String> {

    /** Receives the outcome of a status page fetch, per item (the screens' HtmlFetchListener callbacks). */
    interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onStatus(String html, int status);
    }

    // SHOUTcast v1 serves 7.html only to browsers; other agents get the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int FIELD_COUNT = 7;

    HtmlFetchTask(MetadataHandler handler) {
        super(handler);
    }

    @Override
    Metadata read(String streamUri) {
        final String address = streamUri.endsWith("/")
                ? streamUri.substring(0, streamUri.length() - 1) : streamUri;
        final String page = this.fetch(address + "/7.html");
        return page != null ? parse(page) : ShoutcastInfo.empty();
    }

    /** The page's text, or null when the server gives none. */
    private String fetch(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any other code, including other 2xx, counts as no page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final StringBuilder page = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                final char[] buffer = new char[1024];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            return page.toString();
        } catch (IOException e) {
            // An unreachable server: the stream simply has no info to show.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The fields of a status page; {@link ShoutcastInfo#empty()} when it has no body, too few
     * fields or a count that is not a number. The title is the rest of the line, so it may hold
     * commas.
     */
    static ShoutcastInfo parse(String html) {
        // Tags are found case-insensitively in a lowered copy; the fields are cut from the
        // original, so the title keeps its case.
        final String lower = html.toLowerCase(Locale.ROOT);
        final int bodyTag = lower.indexOf("<body");
        // No body tag gives -1 here and then -1 for the end, so the page counts as empty.
        final int start = bodyTag >= 0 ? lower.indexOf('>', bodyTag) : -1;
        final int end = start >= 0 ? lower.indexOf("</body", start) : -1;
        if (end < 0) {
            return ShoutcastInfo.empty();
        }
        // The limit keeps commas in the title: "5,1,9,32,4,128,Artist, Song" gives seven fields,
        // the last "Artist, Song".
        final String[] fields = html.substring(start + 1, end).split(",", FIELD_COUNT);
        // Fewer than seven fields means no song title or a page of another kind.
        if (fields.length < FIELD_COUNT) {
            return ShoutcastInfo.empty();
        }
        try {
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
