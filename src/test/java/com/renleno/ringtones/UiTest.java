/*
 * Drives MainActivity after Host.launch as a user would. It checks the rows for the bundled
 * ringtones, the play button in the list, opening the player and returning, the policy menu and
 * sharing through the file provider. Rows are read straight from the RecyclerView's children, so
 * positions are positions on screen. Each tap is followed by idling the main looper, so fragment
 * transactions and click handlers have run before the asserts. The list fragment's mediaPlayer
 * field is read by reflection.
 */
package com.renleno.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renleno.ringtones.mainui.MainActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // launch waits for three rows, so positions 0 to 2 are bound before any test runs.
        activity = Host.launch();
        list = activity.findViewById(R.id.ringtone_recyclerView);
    }

    @After
    public void tearDown() throws Exception {
        Host.shutdown();
    }

    private String row(int position) {
        View row = list.getChildAt(position);
        return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.duration)).getText();
    }

    private int playIcon(int position) {
        // Identifies the icon by the drawable resource the play view's background was created
        // from.
        return shadowOf(list.getChildAt(position).findViewById(R.id.play).getBackground()).getCreatedFromResId();
    }

    private void tapPlay(int position) {
        list.getChildAt(position).findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheBundledRingtones() {
        // Durations read as minutes and seconds, taken from each WAV header: Bell gives one second
        // and Pulse three.
        assertEquals("Bell 00:01", row(0));
        assertEquals("Pulse 00:03", row(2));
        // The progress view is hidden once the list has loaded.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void durationsDoNotDependOnTheTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata's half-hour offset would shift a duration formatted as a time of day, turning
        // 1000 ms into 30:01, so the row must still read 00:01.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // A new activity, so its rows are formatted under the changed zone.
            list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.ringtone_recyclerView);
            Host.idleUntil(() -> list.getChildCount() == 3);
            assertEquals("Bell 00:01", row(0));
        } finally {
            // Restoring the default keeps the changed zone from leaking into other tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void playIconPreviewsPausesAndSwitchesRows() {
        // The list fragment is the only one added at launch.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        tapPlay(0);
        // The same player object is reused when switching rows, so the later checks use this
        // reference.
        MediaPlayer player = ReflectionHelpers.getField(fragment, "mediaPlayer");
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(R.drawable.ic_pause_black_24dp, playIcon(0));

        // A second tap on the playing row pauses instead of restarting.
        tapPlay(0);
        assertTrue(!player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playIcon(0));

        // Resumes row 0, then tapping row 1 moves playback there and resets row 0's icon.
        tapPlay(0);
        tapPlay(1);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playIcon(0));
        assertEquals(R.drawable.ic_pause_black_24dp, playIcon(1));

        // Simulates another app taking audio focus, through the listener the app passed with its
        // last focus request.
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss pauses playback and brings the play icon back.
        assertTrue(!player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playIcon(1));
    }

    @Test
    public void rowTapOpensThePlayerAndNavigationComesBack() {
        // Tapping a row anywhere but its play button opens the player for that ringtone.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chime", ((TextView) activity.findViewById(R.id.ringtone_name)).getText().toString());

        Host.navigateUp(activity.findViewById(R.id.ringtone_toolbar));
        // ringtone_name exists only in the player, so null means the player was popped.
        assertNull(activity.findViewById(R.id.ringtone_name));
        // Looked up again because the list's view is recreated when its fragment comes back from
        // the back stack.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.ringtone_recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void leavingTheListReleasesItsPlayerAndComingBackPlaysAgain() throws Exception {
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        tapPlay(0);
        // Opening the player must release the preview player, leaving it in the END state.
        MediaPlayer first = ReflectionHelpers.getField(fragment, "mediaPlayer");
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        Host.navigateUp(activity.findViewById(R.id.ringtone_toolbar));
        // The list view is new after returning, so the reference is refreshed and the rows are
        // awaited again.
        list = activity.findViewById(R.id.ringtone_recyclerView);
        Host.idleUntil(() -> list.getChildCount() == 3);
        tapPlay(0);
        // The same fragment object comes back from the back stack; mediaPlayer is read again
        // because the released player can no longer play.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(fragment, "mediaPlayer")).isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, playIcon(0));
    }

    @Test
    public void menuOpensThePolicyPage() {
        // clickMenuItem goes through onOptionsItemSelected, where the policy item replaces the
        // list.
        shadowOf(activity).clickMenuItem(R.id.policy);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView);
        // The page loads a bundled asset; the WebView shadow records the URL instead of rendering
        // it.
        assertEquals("file:///android_asset/permision/per.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shareSendsTheSavedFileThroughTheFileProvider() throws Exception {
        // Storage is granted up front so that sharing proceeds without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("audio/*");
        // Registers a receiver for audio shares so that the send intent resolves.
        Host.addActivity(filter);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.share);
        ShadowActivity shadow = shadowOf(activity);
        // The chooser is started asynchronously, so the test polls until it appears.
        Host.idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent sits inside the chooser under EXTRA_INTENT. Its stream URI uses the
        // fileprovider authority and the ringtones path and names the saved file Bell.wav.
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.renleno.ringtones.fileprovider/ringtones/Bell.wav", stream.toString());
    }
}
