package com.prilezo.arabic.audio;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound (extras AUDIO_ITEM, AUDIO_FOLDER
 * = the playlist's asset folder, RINGTONE_TYPE = a RingtoneManager type). The track, a packaged
 * asset or a remote file, is copied to the public Ringtones, Notifications or Alarms folder,
 * entered in the MediaStore and set with RingtoneManager. The result is broadcast locally as
 * RINGTONE_SET, or as ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.prilezo.arabic.audio.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.prilezo.arabic.audio.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.prilezo.arabic.audio.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            File file = copyToPublicFolder(item, folder, type);
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // An entry left by an earlier copy at this path is dropped, so the file is entered once.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[] {file.getAbsolutePath()});
            Uri ringtone = getContentResolver().insert(table, values);
            if (ringtone == null) {
                throw new IOException("The media store did not take " + file.getAbsolutePath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
            broadcast.setAction("com.prilezo.arabic.audio.SetRingtoneService.RINGTONE_SET");
        } catch (IOException e) {
            broadcast.setAction("com.prilezo.arabic.audio.SetRingtoneService.ERROR");
            broadcast.putExtra("com.prilezo.arabic.audio.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies an asset from the playlist's folder, or fetches a remote file, into the public folder
     * of the sound type; e.g. asset "lesson1.wav" -> ".../Ringtones/lesson1.wav".
     */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        InputStream in = (item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream());
        File directory = Environment.getExternalStoragePublicDirectory(publicFolder(type));
        directory.mkdirs();
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    private static String publicFolder(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }
}
