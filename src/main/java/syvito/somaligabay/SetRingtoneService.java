/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, asset
 * folder and sound kind from the intent extras, with TYPE_RINGTONE when the kind is missing.
 * setRingtone opens the audio, writes it through the MediaStore and sets the default, and copy
 * moves the bytes. Every IOException or RuntimeException is caught in onHandleIntent, so exactly
 * one broadcast goes out per intent.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound: the audio (an asset, or the
 * download of a remote file) is copied to the public folder of that kind, entered in the
 * MediaStore and set as the default. The result goes out as a RINGTONE_SET or ERROR broadcast.
 * Live streams are refused.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error action and switches to RINGTONE_SET only after setRingtone returns.
        // A refused item, a null intent and a thrown exception therefore all report ERROR.
        String action = "syvito.somaligabay.SetRingtoneService.ERROR";
        AudioItem item = intent != null
            ? (AudioItem) intent.getParcelableExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM") : null;
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            String folder = intent.getStringExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
            try {
                setRingtone(item, folder, type);
                action = "syvito.somaligabay.SetRingtoneService.RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Anything that is neither alarm nor notification, including an unknown type value, goes
        // to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment, e.g. bell.mp3 for a URI ending in
        // /tones/bell.mp3. An empty or missing segment falls back to "ringtone", which has no
        // extension and so gets no MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "ringtone";
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in;
        // Asset items are looked up under the folder extra when it is non-empty: folder audio and
        // uri bell.mp3 open audio/bell.mp3. Other items are read from their URL, which downloads a
        // remote file.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }

        // From Android 10 the MediaStore names the file and hands out its stream; before, the
        // file is written in the public folder and then entered by its path.
        ContentResolver resolver = getContentResolver();
        // Stays null if the MediaStore insert fails. That case becomes an IOException only after
        // the input stream has been closed.
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // copy closes the output stream itself, whether or not the copy succeeds.
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before API 29 the row points at the already written file through the DATA
                // column, so the file must exist before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            // Closes the input on every path, including an insert that returned null and left the
            // input unread.
            in.close();
        }

        if (uri == null) {
            throw new IOException("MediaStore refused " + name);
        }

        // Passes the same type value, so the new MediaStore row becomes the default for that kind.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
