/*
 * Runs as an AsyncTask-style task: doInBackground builds the status page address from the stream
 * uri, reads the whole body and parses it. onPostExecute then passes the result to the callback.
 * Every failure, from a bad uri to a timeout or an unreadable page, becomes ShoutcastInfo.empty(),
 * so the callback never gets null from this code.
 */
package com.welletec.devocionales.cristianos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's SHOUTCAST status page (scheme://host:port/7.html);
 * ShoutcastInfo.empty() when it can't.
 */
public class StreamLoader extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Callback {
        void onResult(ShoutcastInfo info);
    }

    private final Callback callback;

    public StreamLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            // Each of the connect and the read gives up after 5 seconds.
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return ShoutcastInfo.parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                // The connection is released whether the read succeeded or failed.
                connection.disconnect();
            }
        }
    }

    /** Not called once cancelled (AsyncTask calls onCancelled instead). */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onResult(info);
    }
}
