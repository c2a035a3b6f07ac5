/*
 * Exercises AppViewModel's two data paths under Robolectric, each test on a freshly opened
 * database. The first path seeds ringtones from the bundled sounds; the second syncs the
 * recommended-apps list from a loopback server. Each apps test sets the stored version under
 * "apps" in private preferences, may store a row first, points the app at the server, then
 * observes the LiveData until two apps arrive. Host helpers run DAO calls off the main thread and
 * drive the main looper while waiting.
 */
package com.renleno.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.renleno.ringtones.dataProvider.AppViewModel;
import com.renleno.ringtones.dataProvider.PojoDatabase;
import com.renleno.ringtones.pojoa.AppItem;
import com.renleno.ringtones.pojor.Ringtone;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Closing first discards the database a previous test left open. decodeAudio must be in
        // place before seeding, so that a MediaPlayer opened on a bundled sound reports the
        // duration in its WAV header.
        Host.closeDatabase();
        Host.decodeAudio();
    }

    @After
    public void tearDown() throws Exception {
        // Stays null in the ringtone test, which starts no server.
        if (server != null) {
            server.shutdown();
        }
    }

    private int countRingtones() throws Exception {
        return Host.offMain(() -> {
            // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when the table
            // is empty.
            try (Cursor cursor = PojoDatabase.getInstance(app).query("SELECT COUNT(*) FROM pojor", null)) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        });
    }

    @Test
    public void ringtonesAreSeededOnceFromTheBundledSounds() throws Exception {
        AppViewModel viewModel = new AppViewModel(app);
        LiveData<List<Ringtone>> ringtones = viewModel.getRingtones();
        // An observer keeps the LiveData active; without one its query never runs and getValue
        // stays null.
        ringtones.observeForever(list -> { });
        Host.idleUntil(() -> ringtones.getValue() != null && ringtones.getValue().size() == 3);

        // Index 1 is the second of the three bundled sounds, in the order the list returns them.
        Ringtone chime = ringtones.getValue().get(1);
        assertEquals("Chime", chime.getName());
        assertEquals(2000, chime.getDuration());
        assertEquals(".wav", chime.getType());
        assertEquals("musics/chime.wav", chime.getUri());
        assertEquals("Pulse", ringtones.getValue().get(2).getName());

        // A second view model on the same database must not seed again. awaitAsyncTasks lets any
        // seeding task it started finish before the rows are counted.
        new AppViewModel(app).getRingtones();
        Host.awaitAsyncTasks();
        assertEquals(3, countRingtones());
    }

    private List<AppItem> syncApps() throws Exception {
        LiveData<List<AppItem>> apps = new AppViewModel(app).getApps();
        apps.observeForever(list -> { });
        // Two is the number of apps in the list file the server returns.
        Host.idleUntil(() -> apps.getValue() != null && apps.getValue().size() == 2);
        return apps.getValue();
    }

    private void storeApp(String name) throws Exception {
        AppItem item = new AppItem();
        item.setName(name);
        Host.offMain(() -> PojoDatabase.getInstance(app).appItemDao().insert(item));
    }

    @Test
    public void firstSyncStoresTheListAndItsVersion() throws Exception {
        server = Host.startAppsServer(app);
        List<AppItem> apps = syncApps();

        assertEquals("Notes", apps.get(0).getName());
        assertEquals("com.example.alarm", apps.get(1).getPackageName());
        // 3 is the version the server reports, saved only after the list has been fetched.
        assertEquals(3, prefs.getInt("apps", 0));
    }

    @Test
    public void newerVersionReplacesTheStoredList() throws Exception {
        // A stored version below the server's 3 makes the sync fetch the list and replace the
        // stored rows, so Old is gone.
        prefs.edit().putInt("apps", 2).commit();
        storeApp("Old");
        server = Host.startAppsServer(app);

        assertEquals("Notes", syncApps().get(0).getName());
        assertEquals(3, prefs.getInt("apps", 0));
    }

    @Test
    public void sameVersionKeepsTheStoredListAndAsksForNone() throws Exception {
        // With an equal version, the version file is fetched but the list file is not, and the
        // stored row survives.
        prefs.edit().putInt("apps", 3).commit();
        storeApp("Kept");
        server = Host.startAppsServer(app);
        // No observer is attached here, because the assertions read the server's requests and the
        // table directly.
        new AppViewModel(app).getApps();

        assertEquals("/appinfox/aupdate.json", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        // A second request within a second would mean the list was fetched again.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
        assertEquals("Kept", Host.offMain(() -> PojoDatabase.getInstance(app).appItemDao().loadAll())[0].getName());
    }

    @Test
    public void malformedVersionReplyStillLoadsTheList() throws Exception {
        server = new MockWebServer();
        // Responses are served in enqueue order: the unparsable version reply first, then the list
        // file.
        server.enqueue(new MockResponse().setBody("not json"));
        server.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(Paths.get("stubs/appinfox/appx.json")), "UTF-8")));
        server.start(InetAddress.getLoopbackAddress(), 0);
        Host.pointAppsServerAt(app, server);

        assertEquals("Alarm Clock", syncApps().get(1).getName());
        // No version could be parsed, so "apps" stays unset and reads as the default 0, yet the
        // list still loads.
        assertEquals(0, prefs.getInt("apps", 0));
    }
}
