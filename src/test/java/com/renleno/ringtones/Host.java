/*
 * Static helpers shared by the tests. launch and shutdown bracket a UI test: launch starts the
 * apps server, installs WAV decoding and builds MainActivity, waiting until the list shows three
 * rows; shutdown stops that server and closes the database. launch keeps its server in one static
 * field, so calls must come in pairs and not nested. The waiting helpers drive the paused main
 * looper by hand and give up after ten seconds.
 */
package com.renleno.ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renleno.ringtones.dataProvider.PojoDatabase;
import com.renleno.ringtones.mainui.MainActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's parts for the start and the tests: the device's audio decoding of the bundled WAV
 * files, the recommended-apps server on loopback, and waiting for the app's background work.
 */
public final class Host {

    /** Gives ShadowMediaPlayer each opened sound's duration, read from its WAV header. */
    public static void decodeAudio() {
        // Keyed by the data source each descriptor is turned into. It is filled when a sound is
        // opened and read when the player asks for media info.
        final Map<DataSource, Integer> durations = new ConcurrentHashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The descriptor and offset together name one opened sound, so a sound packed inside a
            // larger file at some offset gets its own key.
            String key = fd + "@" + offset;
            // 44 bytes is the canonical WAV header, and little-endian order matches the RIFF
            // format.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            try {
                // A positional read at the sound's offset leaves the descriptor's own position
                // untouched.
                new FileInputStream(fd).getChannel().read(header, offset);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            // Duration in ms is the data size at byte 40 times 1000, divided by the byte rate at
            // byte 28. For example, 88000 data bytes at 44100 bytes per second gives 1995 ms.
            // Multiplying as long keeps data sizes above about 2 MB from overflowing an int.
            durations.put(DataSource.toDataSource(key), (int) (header.getInt(40) * 1000L / header.getInt(28)));
            return key;
        });
        // Sources not opened through a descriptor get no info from this provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> durations.containsKey(source)
                ? new ShadowMediaPlayer.MediaInfo(durations.get(source), 0) : null);
    }

    /**
     * Set by launch and stopped by shutdown; a second launch before shutdown loses the first
     * server.
     */
    private static MockWebServer server;

    /** Starts the app as a user does, with the apps server up, and waits for its list. */
    public static MainActivity launch() throws Exception {
        server = startAppsServer(RuntimeEnvironment.getApplication());
        decodeAudio();
        // setup runs the activity through create, start and resume, so the list fragment is added
        // by the time it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ringtone_recyclerView);
        // Three is the number of bundled ringtones. Rows appear only after seeding and binding
        // finish on the main looper.
        idleUntil(() -> list.getChildCount() == 3);
        return activity;
    }

    /** Stops what launch started. */
    public static void shutdown() throws Exception {
        server.shutdown();
        closeDatabase();
    }

    /** Registers a device activity that takes the filter's intents: a settings screen, a share target. */
    public static void addActivity(IntentFilter filter) throws Exception {
        // The action becomes the class name, so filters with different actions register distinct
        // components.
        ComponentName target = new ComponentName("com.example.device", filter.getAction(0));
        // startActivity with an implicit intent matches only activities whose filter includes
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(target);
        packageManager.addIntentFilterForActivity(target, filter);
    }

    /** Taps a toolbar's navigation button. */
    public static void navigateUp(Toolbar toolbar) {
        // Clicks every ImageButton child, not just the navigation icon, if a toolbar holds more
        // than one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Runs the queued back navigation, so it has taken effect by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the apps server, answering each path from the file of that name in stubs/appinfox. */
    public static MockWebServer startAppsServer(Context context) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only the last path segment picks the file, so /appinfox/aupdate.json reads
                // stubs/appinfox/aupdate.json relative to the working directory.
                Path file = Paths.get("stubs", "appinfox").resolve(Paths.get(request.getPath()).getFileName().toString());
                try {
                    return new MockResponse().setBody(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // A missing file becomes a 404 rather than failing the dispatcher.
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 takes any free port, which server.url then reports.
        server.start(InetAddress.getLoopbackAddress(), 0);
        pointAppsServerAt(context, server);
        return server;
    }

    /** Sets the app's server setting to the given server. */
    public static void pointAppsServerAt(Context context, MockWebServer server) {
        // commit writes synchronously, so the URL is in place before anything the caller starts
        // reads it.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("apps_server", server.url("/appinfox/").toString()).commit();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time because background work runs on real threads while
        // this loop idles the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping gives background threads time to post their results before the next idle.
            Thread.sleep(10);
        }
        // One more idle flushes work posted by the same change that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the AsyncTasks started so far: their executor runs one at a time, in order. */
    public static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A marker task queued behind all earlier AsyncTasks runs only after they have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Runs a database call off the main thread, where Room allows it. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        // get blocks and rethrows the call's exception wrapped in ExecutionException. Each call
        // makes its own single-thread executor.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** Closes the app's database, which outlives each test, so that the next test opens its own. */
    public static void closeDatabase() throws Exception {
        // Reads PojoDatabase's private static field named instance by reflection, so renaming that
        // field breaks every test that uses this.
        Field instance = PojoDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((PojoDatabase) instance.get(null)).close();
            // Clearing the field makes getInstance build a new database on its next call.
            instance.set(null, null);
        }
    }
}
