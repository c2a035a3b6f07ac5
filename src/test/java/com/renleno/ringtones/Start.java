package com.renleno.ringtones;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renleno.ringtones.mainui.MainActivity;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host, and prints what the screen shows:
 * mvn -B test -Dtest=Start. It asserts nothing, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = Host.startAppsServer(app);
        Host.decodeAudio();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ringtone_recyclerView);
        Host.idleUntil(() -> list.getChildCount() > 0);

        System.out.println("Screen: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            TextView duration = list.getChildAt(i).findViewById(R.id.duration);
            System.out.println("  " + name.getText() + "  " + duration.getText());
        }
        server.shutdown();
    }
}
