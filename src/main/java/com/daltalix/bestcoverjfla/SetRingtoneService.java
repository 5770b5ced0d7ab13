package com.daltalix.bestcoverjfla;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link android.app.IntentService} that makes a track the device's ringtone, notification
 * sound or alarm sound: it copies the track into the matching public folder, enters the copy in
 * MediaStore and sets it as the default with {@link RingtoneManager}.
 * <p/>
 * Extras: AUDIO_ITEM (the {@link AudioItem}), AUDIO_FOLDER (the playlist's asset folder) and
 * RINGTONE_TYPE (1, 2 or 4, RingtoneManager's types). Answers with a toast and the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.daltalix.bestcoverjfla.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.daltalix.bestcoverjfla.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.daltalix.bestcoverjfla.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.daltalix.bestcoverjfla.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.daltalix.bestcoverjfla.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on the IntentService's single worker thread, one intent at a time, so two requests
     * never copy at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is absent, the type is the ringtone, which also takes the default branch
        // below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        int label;
        // Picks the public folder the copy goes to and the label named in every message.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                label = R.string.alarm_sound;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                label = R.string.ringtone;
                break;
        }
        // A live stream has no end, so there is no file to copy.
        if (item.source.isLive()) {
            report(false, getString(R.string.unable_to_set_live_stream, getString(label)));
            return;
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs also returns false when the folder already exists, so its result is ignored;
            // a real failure shows up when the copy is opened.
            dir.mkdirs();
            // The same track always maps to the same file name, so setting it again overwrites the
            // earlier copy.
            File file = new File(dir, fileNameOf(item));
            // The copy is always on the primary external storage, so its entry is in the external table.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Deleting a MediaStore entry can delete its file too, so the old entry goes before the copy.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            copyTrack(item, folder, file);
            Uri uri = enterInMediaStore(table, file, titleOf(item, file), type);
            // The setting stores the content uri returned by insert, not the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            report(true, getString(R.string.ringtone_set, getString(label), titleOf(item, file)));
        } catch (IOException | RuntimeException e) {
            // A RuntimeException here is mostly a SecurityException: settings or storage not allowed.
            report(false, getString(R.string.unable_to_set_ringtone, getString(label)));
        }
    }

    /**
     * try-with-resources closes both streams, also when reading or writing fails.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream and may fill less than the buffer, so
            // only count bytes are written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Without a folder, the uri is an asset path on its own; otherwise it is relative to
            // the folder. For example, folder "tones" and uri "a.mp3" open "tones/a.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any response other than 200 becomes an IOException, which onHandleIntent reports as a
        // failure.
        if (code != HttpURLConnection.HTTP_OK) {
            // No stream is handed on in this case, so the connection is released before throwing.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private Uri enterInMediaStore(Uri table, File file, String title, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file));
        // For each of the three known types exactly one flag is true, so the copy is listed only
        // under its own kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(table, values);
        // insert returns null when the provider refuses the row. Turning that into an IOException
        // lets the caller's single catch report it.
        if (uri == null) {
            throw new IOException("MediaStore did not take " + file);
        }
        return uri;
    }

    // The uri's last segment, made safe as a file name (remote uris may carry any characters).
    private static String fileNameOf(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "track";
        }
        // Keeps word characters, dots, hyphens and spaces and turns anything else into "_". For
        // example, "a:b*.mp3" becomes "a_b_.mp3", and no slash survives.
        return name.replaceAll("[^\\w.\\- ]", "_");
    }

    /**
     * The item's own title, or the file name when it has none.
     */
    private static String titleOf(AudioItem item, File file) {
        return TextUtils.isEmpty(item.title) ? file.getName() : item.title;
    }

    private static String mimeTypeOf(File file) {
        String name = file.getName();
        // Only the text after the last dot counts, so "a.b.MP3" is looked up as "mp3". It is
        // lowercased first because MimeTypeMap keys are lowercase.
        int dot = name.lastIndexOf('.');
        String type = (dot < 0) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        // RingtoneManager accepts only audio types; most bundled and remote tracks are MP3.
        return (type != null) ? type : "audio/mpeg";
    }

    private void report(boolean success, final String message) {
        // Uses the application context because the toast may show after this service has already
        // stopped.
        final Context context = getApplicationContext();
        // A toast needs a looper; this worker thread has none.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
        Intent broadcast = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Receivers hear this broadcast only if their filters list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
