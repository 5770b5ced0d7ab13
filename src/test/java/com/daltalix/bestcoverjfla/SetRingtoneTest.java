/*
 * Drives the Audio513099 screen's long-press menu to set tracks as ringtone, alarm or notification
 * sound, under Robolectric, with ServiceHost handing the started service its intent. setUp grants
 * storage and write-settings access, fakes mounted external storage and a media provider that
 * takes legacy inserts, and registers for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
 * It then runs the app until the list shows its five rows. The success tests pick a row and a menu
 * group, then check the copied file, the newest MediaStore insert, the default sound URI and the
 * toast. The other tests withdraw a permission, the phone or the storage and check the prompt or
 * toast, and that SetRingtoneService was not started. Menu group 1 sets the ringtone, 2 the
 * notification sound and 3 the alarm.
 */
package com.daltalix.bestcoverjfla;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen lets setUp wait for row 4's view holder without scrolling the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SetRingtoneTest {

    private static final String PREFIX = "com.daltalix.bestcoverjfla.SetRingtoneService.";

    /**
     * Actions in arrival order; assertSet takes the oldest each time, so every set must be matched
     * by one broadcast.
     */
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction());
        }
    };
    private Application app;
    private ActivityController<Audio513099> controller;
    private Audio513099 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.install(app);
        // Reports every track as 60 s long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        // The app targets API 28 (legacy storage: MediaStore takes _data); Robolectric's scoped-storage fake does not.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Fixes the ids the fake provider hands out, so assertSet can work out the URI of the
        // newest row from the number of inserts.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(76);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // setup() takes the activity through create, start and resume.
        screen = (controller = Robolectric.buildActivity(Audio513099.class).setup()).get();
        list = screen.findViewById(R.id.recycler);
        // The menu helpers need a laid-out view holder for the row they press, up to row 4.
        assertTrue(ServiceHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5
                && list.findViewHolderForAdapterPosition(4) != null, 30_000));
    }

    // The broadcast manager outlives a test: a screen or receiver left there would hear the next test.
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void allowWriteSettings(boolean allowed) {
        // A refusal is MODE_ERRORED, which the screen has to handle by asking for the setting.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The item of this group in the menu the row's long press builds, or null. */
    private MenuItem menuItem(int position, int group) {
        // Builds the same menu a long press on that row would, and returns the first item of the
        // group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) {
        // True means the screen handled the choice.
        assertTrue(screen.onContextItemSelected(menuItem(position, group)));
    }

    /** The service sent RINGTONE_SET, and the asset's copy in the folder is the default sound of the type. */
    private void assertSet(int type, String folder, String asset, String flag, String toast) throws Exception {
        // The first broadcast after the choice must be RINGTONE_SET; an ERROR here fails the test.
        assertTrue(ServiceHost.runUntil(() -> !sent.isEmpty(), 20_000));
        assertEquals(PREFIX + "RINGTONE_SET", sent.remove(0));
        // The copy in the public folder must be byte for byte the asset the playlist folder ships.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        try (InputStream in = app.getAssets().open("Audio513099/playlist_952098_612866_513099/" + asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The newest insert is the one for this set, with its file path and the type's flag set to
        // true.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(flag));
        // The default URI of the type is the external audio URI with the id the fake assigned to
        // that newest row.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 76 + inserts.size()),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void assertRingtoneSet() throws Exception {
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.ogg",
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "First Tone is now your ringtone.");
    }

    /** Takes every service intent started so far; true if one was for SetRingtoneService. */
    private boolean ringtoneStarted() {
        boolean started = false;
        // Empties Robolectric's record of started services, so each call sees only the starts made
        // since the last one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= SetRingtoneService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void setAsRingtoneMakesTheCopiedTrackTheDefault() throws Exception {
        // Row 0, group 1: First Tone, track1.ogg, becomes the ringtone. Row 1, group 3: Second
        // Tone, track2.mp3, becomes the alarm.
        select(0, 1);
        assertRingtoneSet();
        select(1, 3);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track2.mp3",
                MediaStore.Audio.AudioColumns.IS_ALARM, "Second Tone is now your alarm sound.");
    }

    @Test
    public void writeSettingsAskedFirstThenTheFlowGoesOn() throws Exception {
        // With write-settings refused, choosing the ringtone first shows a dialog asking for it.
        allowWriteSettings(false);
        select(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the work queued by the button click takes place.
        shadowOf(screen.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The settings screen is opened for result with request code 50, aimed at this package.
        assertEquals(50, request.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        // Nothing reaches SetRingtoneService while the setting is still refused.
        assertFalse(ringtoneStarted());
        allowWriteSettings(true);
        // The result is CANCELED, yet the ringtone is set: the flow resumes because the access is
        // now granted, not because of the result code.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertRingtoneSet();
    }

    @Test
    public void storagePermissionDeniedStartsNothing() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        select(0, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The request is answered with a refusal, after which no service may start.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(ringtoneStarted());
    }

    @Test
    public void refusedWithAToast() {
        // Row 3 is a live stream, which is refused as a ringtone with a toast.
        select(3, 1);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());

        // This item is taken before the phone type is cleared, so it stays usable once the rebuilt
        // menu no longer offers it.
        MenuItem ringtone = menuItem(0, 1);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the ringtone choice is refused with the wifi toast.
        assertTrue(screen.onContextItemSelected(ringtone));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // The rebuilt menu drops the ringtone item but still offers the notification sound.
        assertNull(menuItem(0, 1));
        assertNotNull(menuItem(0, 2));

        // With storage unmounted, even the notification sound is refused, and the service is never
        // started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(0, 2);
        assertEquals("No external storage is available: unable to set the notification sound.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneStarted());
    }
}
