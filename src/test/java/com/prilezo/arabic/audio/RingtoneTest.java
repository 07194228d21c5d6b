/*
 * Runs SetRingtoneService on an asset and checks the copy it writes, the media store row it
 * inserts, the default ringtone it sets and the broadcast it answers with. setRingtone builds the
 * start intent, listens for the service's local answer, runs the service synchronously and returns
 * the last answer it received. The provider below is registered under the media authority before
 * the service runs, so the service's inserts land in it and can be read back.
 */
package com.prilezo.arabic.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService, started with the extras the audio screen's setRingtone gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix shared by the service's extra and action names.
     */
    private static final String S = "com.prilezo.arabic.audio.SetRingtoneService.";

    /** The device's media store, which the host provides: it keeps the values of one insert. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so the test can read what the service inserted; it holds only the last insert.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Id 1 is appended to the insert URI, so the expected default ringtone URI below is
            // built with id 1.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type of the last insert, so a type lookup works only after an
            // insert.
            return inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Intent setRingtone(String assetUri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", new AudioItem(assetUri, "Lesson 1", "", AudioItem.Source.ASSET));
        intent.putExtra(S + "AUDIO_FOLDER", "");
        intent.putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // A filter must list every category an answer carries, so CATEGORY_DEFAULT is added to
        // match answers sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                answers.add(answer);
            }
        }, filter);
        // handleIntent runs the service's work on the test thread, and idling the main looper then
        // delivers the local broadcasts it queued.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // Receivers from earlier calls stay registered, but each call reads its own list, whose
        // last entry is this run's answer.
        return answers.get(answers.size() - 1);
    }

    @Test
    public void assetBecomesTheDefaultRingtoneAndAMissingAssetAnswersError() {
        // Registering under the media authority puts the provider where MediaStore URIs point.
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media");
        Context app = RuntimeEnvironment.getApplication();

        assertEquals(S + "RINGTONE_SET", setRingtone("lesson1.wav").getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "lesson1.wav");
        // The copy in the public ringtones folder must have the same length as the asset file.
        assertEquals(new File("src/main/assets/lesson1.wav").length(), copy.length());
        assertEquals(copy.getAbsolutePath(), MediaStoreStandIn.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaStoreStandIn.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone must be the row inserted for the copy's path, with the id 1 the
        // provider returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A missing asset answers ERROR, carrying the asset name as its message.
        Intent error = setRingtone("missing.wav");
        assertEquals(S + "ERROR", error.getAction());
        assertEquals("missing.wav", error.getStringExtra("com.prilezo.arabic.audio.extra.ERROR_MESSAGE"));
    }
}
