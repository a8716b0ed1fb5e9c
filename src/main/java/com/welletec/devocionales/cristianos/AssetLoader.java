package com.welletec.devocionales.cristianos;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads album, artist and year of an episode in assets, then closes the descriptor; empty
 * strings when it can't.
 */
public class AssetLoader extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Callback callback;

    public AssetLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return emptyTags();
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // already unusable
            }
        }
        return readTags(retriever);
    }

    /** Not called once cancelled (AsyncTask calls onCancelled instead). */
    @Override
    protected void onPostExecute(String[] tags) {
        callback.onResult(tags[0], tags[1], tags[2]);
    }
}
