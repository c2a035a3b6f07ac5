/*
 * Checks the two DAOs directly against a freshly opened PojoDatabase. Ringtones inserted together
 * are read back both as ids and through live data, and an app row is stored, read and then
 * deleted. Every call except getAllLive goes through Host.offMain, since by default Room refuses
 * queries on the main thread.
 */
package com.renleno.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.renleno.ringtones.dataProvider.PojoDatabase;
import com.renleno.ringtones.pojoa.AppDao;
import com.renleno.ringtones.pojoa.AppItem;
import com.renleno.ringtones.pojor.Ringtone;
import com.renleno.ringtones.pojor.RingtoneDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PojoDatabase database;

    @Before
    public void setUp() throws Exception {
        // Closes any instance an earlier test left open, so that getInstance opens the one this
        // test uses.
        Host.closeDatabase();
        database = PojoDatabase.getInstance(app);
    }

    private static Ringtone ringtone(String name, long duration) {
        Ringtone ringtone = new Ringtone();
        ringtone.setName(name);
        ringtone.setDuration(duration);
        // Marks the row custom, which the live read later expects to come back true.
        ringtone.setCustom(true);
        return ringtone;
    }

    @Test
    public void ringtonesWrittenTogetherAreReadBack() throws Exception {
        RingtoneDao dao = database.ringtoneDao();
        long[] ids = Host.offMain(() -> dao.insertAll(ringtone("Bell", 1000), ringtone("Chime", 2000)));

        // getAll is expected to return only the first inserted id, even though both rows appear in
        // the live list below.
        assertArrayEquals(new long[]{ids[0]}, Host.offMain(dao::getAll));
        LiveData<List<Ringtone>> live = dao.getAllLive();
        live.observeForever(list -> { });
        Host.idleUntil(() -> live.getValue() != null && live.getValue().size() == 2);
        assertEquals("Chime", live.getValue().get(1).getName());
        assertEquals(2000, live.getValue().get(1).getDuration());
        assertEquals(true, live.getValue().get(1).isCustom());
    }

    @Test
    public void appsAreStoredAndDeleted() throws Exception {
        AppDao dao = database.appItemDao();
        AppItem item = new AppItem();
        item.setPackageName("com.example.notes");
        item.setName("Notes");
        // The item keeps id 0, so the insert leaves the key to the database.
        Host.offMain(() -> dao.insert(item));

        AppItem[] stored = Host.offMain(dao::loadAll);
        assertEquals("com.example.notes", stored[0].getPackageName());
        assertEquals("Notes", stored[0].getName());
        assertEquals(1, Host.offMain(dao::getAll).length);
        Host.offMain(() -> {
            // stored holds the ids that were read back, and those ids are what the delete matches
            // on. Returning null adapts the void call to a Callable.
            dao.deleteAll(stored);
            return null;
        });
        assertEquals(0, Host.offMain(dao::getAll).length);
    }
}
