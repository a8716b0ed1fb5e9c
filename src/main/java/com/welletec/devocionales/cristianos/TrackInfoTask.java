package com.welletec.devocionales.cristianos;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track-info dialog, so the screen can keep and cancel
 * any of them.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface Callback {
        void onResult(String album, String artist, String year);
    }

    /** Album, artist and year ("" when missing) of the retriever's source; releases it. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                    orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                    orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))};
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }

    static String[] emptyTags() {
        return new String[]{"", "", ""};
    }

    private static String orEmpty(String s) {
        return s != null ? s : "";
    }
}
