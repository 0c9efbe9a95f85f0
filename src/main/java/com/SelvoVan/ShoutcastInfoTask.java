package com.SelvoVan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Track info of a live stream, from the SHOUTCAST status page /7.html on the stream's host. The
 * page's body is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title"; the song title may itself hold commas. A page in any other form,
 * or no page, gives TrackInfo.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 15000;

    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        if (urls.length == 0 || urls[0] == null) {
            return TrackInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    page.write(buffer, 0, n);
                }
                return parse(page.toString("UTF-8"));
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            return TrackInfo.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a status page, with or without its HTML around the body.
     */
    static TrackInfo parse(String page) {
        if (page == null) {
            return TrackInfo.empty();
        }
        String text = page;
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            int end = start >= 0 ? lower.indexOf("</body>", start) : -1;
            if (end < 0) {
                return TrackInfo.empty();
            }
            text = page.substring(start + 1, end);
        }

        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            return new TrackInfo(fields[6].trim(),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        }
        catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
