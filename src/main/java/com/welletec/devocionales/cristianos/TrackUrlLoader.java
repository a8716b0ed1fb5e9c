package com.welletec.devocionales.cristianos;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads album, artist and year of a remote episode; empty strings when it can't.
 */
public class TrackUrlLoader extends TrackInfoTask<String, String[]> {
    private final Callback callback;

    public TrackUrlLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            release(retriever);
            return emptyTags();
        }
        return readTags(retriever);
    }

    /** Not called once cancelled (AsyncTask calls onCancelled instead). */
    @Override
    protected void onPostExecute(String[] tags) {
        callback.onResult(tags[0], tags[1], tags[2]);
    }
}
