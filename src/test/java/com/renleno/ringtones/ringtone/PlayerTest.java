/*
 * Tests the ringtone player fragment opened on the first row, Bell. It covers preview playback,
 * saving the WAV file to external storage, setting it as ringtone, notification sound or a
 * contact's ringtone, and the permission paths that come before these. Each test starts from
 * Host.launch, opens the player, and waits for background work through the toast that work ends
 * with. System settings are read back through Settings.System and contacts through a test
 * ContentProvider. Permission and settings screens are answered with receiveResult on the intents
 * the fragment started.
 */
package com.renleno.ringtones.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.renleno.ringtones.Host;
import com.renleno.ringtones.R;
import com.renleno.ringtones.mainui.MainActivity;
import com.renleno.ringtones.pojor.Ringtone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Prefix of media-store audio URIs; set sounds are checked only to start with it, so any
     * inserted row id passes.
     */
    private static final String MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
    private MainActivity activity;
    private ShadowActivity shadow;
    private RingtoneFragment player;

    /** The device's contacts: one contact, whose updates are kept. */
    public static class Contacts extends ContentProvider {
        /**
         * The values from the last update call; null until one happens.
         */
        ContentValues updated;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row holding Ann in the single projected column. With a longer
            // projection, addRow would throw on the one-value row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ann"});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = values;
            // Reports one row changed, so the caller sees the update succeed.
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Host.launch();
        shadow = shadowOf(activity);
        ((RecyclerView) activity.findViewById(R.id.ringtone_recyclerView)).getChildAt(0).performClick();
        // Runs the transaction started by tapping row 0, Bell, so every test acts on Bell.wav.
        shadowOf(Looper.getMainLooper()).idle();
        // The player replaced the list in the content view, so it is the fragment found there now.
        player = (RingtoneFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does what the user does, then waits for the toast that the app's background work ends with. */
    private void awaitToast(Runnable action) throws Exception {
        // Counts before acting, so a toast already shown by earlier steps doesn't end the wait.
        int toasts = ShadowToast.shownToastCount();
        action.run();
        Host.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    /**
     * Presses the positive button of the most recent dialog, whichever rationale or confirmation
     * was shown last.
     */
    private void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String system(String name) {
        return Settings.System.getString(activity.getContentResolver(), name);
    }

    private File saved() {
        // Where the app saves Bell; the tests below expect this file to hold 8044 bytes.
        return new File(Environment.getExternalStorageDirectory(), "com.renleno.ringtones/Bell.wav");
    }

    @Test
    public void previewTogglesAndLeavingReleases() {
        tap(R.id.set_play);
        // player.player is the fragment's package-visible MediaPlayer, reachable because this test
        // shares its package.
        assertTrue(player.player.isPlaying());
        assertEquals(R.drawable.ic_pause_key_svgrepo_com, icon());
        tap(R.id.set_play);
        assertTrue(!player.player.isPlaying());
        assertEquals(R.drawable.ic_play, icon());

        tap(R.id.set_play);
        Host.navigateUp(activity.findViewById(R.id.ringtone_toolbar));
        // Leaving the player releases it and sets the field to null.
        assertNull(player.player);
    }

    @Test
    public void playOnAPlayerRestoredWithoutItsRingtoneDoesNothing() {
        Bundle state = new Bundle();
        // Saves state, then builds a new activity from it, which restores the player fragment
        // without its ringtone data.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // activity now refers to the restored one, so tap acts on its views.
        tap(R.id.set_play);
        // The icon stays on play because the tap did nothing.
        assertEquals(R.drawable.ic_play, icon());
    }

    private int icon() {
        // The play control is a TextView, and its icon is the start compound drawable.
        return shadowOf(((TextView) activity.findViewById(R.id.set_play)).getCompoundDrawablesRelative()[0]).getCreatedFromResId();
    }

    @Test
    public void setsTheRingtoneAfterWriteSettingsAndTheNotificationSound() throws Exception {
        grant(STORAGE);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Denies the write-settings app op, so the app has to ask the user for it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        IntentFilter writeSettings = new IntentFilter(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        writeSettings.addDataScheme("package");
        // Registers a screen for that action so the app's request to open it resolves.
        Host.addActivity(writeSettings);

        tap(R.id.set_as_ring_simple);
        // Confirms the explanation dialog, after which the app opens the settings screen.
        pressOk();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Granting the op before the result comes back lets the app carry on when it returns.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        awaitToast(() -> shadow.receiveResult(settings.intent, Activity.RESULT_OK, null));

        // The ringtone becomes a media-store audio URI once the file is inserted there.
        assertTrue(system(Settings.System.RINGTONE).startsWith(MEDIA));
        assertEquals("Ringtone set: Yes", ShadowToast.getTextOfLatestToast());
        assertEquals(8044, saved().length());

        // Write access is already granted, so the notification sound is set without another
        // prompt.
        awaitToast(() -> tap(R.id.set_as_notification));
        assertTrue(system(Settings.System.NOTIFICATION_SOUND).startsWith(MEDIA));
        assertEquals("Notification sound set: Yes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsThePickedContactsRingtone() throws Exception {
        // Both permissions are granted so that neither prompt appears.
        grant(STORAGE, Manifest.permission.WRITE_CONTACTS);
        // Registers Contacts under the contacts authority so that resolver calls reach it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        tap(R.id.set_to_contact_simple);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // Contact id 7 is arbitrary, since the provider answers every URI the same way.
        Uri ann = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        awaitToast(() -> shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(ann)));

        // The app writes the media URI into the picked contact's CUSTOM_RINGTONE column.
        assertTrue(contacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE).startsWith(MEDIA));
        assertEquals("Contact ringtone set: Yes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesToStorage() throws Exception {
        grant(STORAGE);
        // Storage is the only requirement, so the save starts at once.
        awaitToast(() -> tap(R.id.save_to_storage_simple));

        assertEquals(8044, saved().length());
        // The toast text is the saved file's absolute path.
        assertEquals(saved().getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStorageShowsTheRationaleThenAsksAgainOrOpensTheAppDetails() throws Exception {
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addDataScheme("package");
        Host.addActivity(details);
        String[] storage = {STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Without storage permission, the full set-as-ringtone button asks for it first.
        tap(R.id.set_as_ring);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // With the rationale flag true, the next denial shows the explanation dialog instead of
        // sending the user to settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Delivers a denial for request code 1 straight to the fragment's callback.
        player.onRequestPermissionsResult(1, storage, denied);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Nothing was set while the permission was missing.
        assertNull(system(Settings.System.RINGTONE));
        pressOk();
        // OK on the rationale asks for the permission again, which shows up as a new request.
        assertNotSame(request, shadow.getLastRequestedPermission());

        // A false rationale flag after a denial is how the platform signals that it won't ask
        // again; OK on the dialog then opens the app's details screen.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        player.onRequestPermissionsResult(1, storage, denied);
        pressOk();
        ShadowActivity.IntentForResult appDetails = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appDetails.intent.getAction());
        grant(STORAGE);
        // Coming back from the details screen with the permission now granted resumes the pending
        // action.
        awaitToast(() -> shadow.receiveResult(appDetails.intent, Activity.RESULT_OK, null));
        assertTrue(system(Settings.System.RINGTONE).startsWith(MEDIA));
    }

    @Test
    public void failedCopyAndMissingRingtoneShowNothing() throws Exception {
        List<Integer> results = new ArrayList<>();
        // Wraps the fragment's callback so that each result code passed back is recorded.
        RingtoneSaver saver = new RingtoneSaver(activity, result -> {
            results.add(result);
            player.onSaveFinished(result);
        });
        Ringtone missing = new Ringtone();
        missing.setName("Missing");
        missing.setType(".wav");
        missing.setUri("musics/missing.wav");
        missing.setCustom(true);

        // A null ringtone and a missing asset are each expected to end without the fragment
        // showing a toast.
        saver.saveRingtone(null, 1111, null);
        saver.saveRingtone(missing, 1111, null);
        Host.idleUntil(() -> !results.isEmpty());
        // By the time the wait ends, exactly one result, 4444, has been recorded for the two
        // calls.
        assertEquals(List.of(4444), results);
        // onSaveFinished shows no toast for that result.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void bannerSlotHidesWhenNoAdLoads() {
        // Without a loaded ad the banner container is GONE, so it takes up no space.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container_ring).getVisibility());
    }
}
