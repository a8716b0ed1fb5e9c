/*
 * Runs each intent in order on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type from the extras and picks the target folder from the type. open() then
 * chooses an asset, HTTP or file source, and copy() writes it to the folder under the uri's last
 * path segment. The copy then replaces any earlier media-store row for the same path and becomes
 * the system default for that type. Any exception on this path, a missing item extra included,
 * turns into the ERROR broadcast, sent through LocalBroadcastManager so only receivers registered
 * with it in this process hear it.
 */
package com.welletec.devocionales.cristianos;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an episode's audio into the public ringtone, notification or alarm folder, registers it
 * with the media store and makes it the default sound of that type; broadcasts RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.welletec.devocionales.cristianos.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.welletec.devocionales.cristianos.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the service sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // TYPE_NOTIFICATION picks Notifications and TYPE_ALARM picks Alarms; every other
            // value, TYPE_RINGTONE included, picks Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // mkdirs' result is not checked; if the folder can't be made, the FileOutputStream in
            // copy throws and the error broadcast reports it.
            dir.mkdirs();
            // For example "audio/ep1.mp3" gives "ep1.mp3", so setting the same episode again
            // overwrites the same file.
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name);
            // open runs before copy, and copy closes that stream in its finally even when writing
            // fails.
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // a copy set before is replaced rather than listed twice
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);
            // insert returns null when the row can't be added; throwing routes that case to the
            // error broadcast.
            if (uri == null) {
                throw new IOException("Could not add " + path + " to the media store");
            }
            // This writes a system setting, so a SecurityException from a missing permission also
            // ends in the catch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ACTION_ERROR);
            // toString gives the exception class name and its message.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The episode's audio: from assets (under folder), a local file, or an HTTP GET. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty
            // folder opens the uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // A connect or read that takes longer than 15 seconds throws and becomes the error
            // broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
