/*
 * Drives the same launch path as the UI tests, then writes the toolbar title and one line per list
 * row to standard output, using the row views name and duration.
 */
package com.renleno.ringtones;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.renleno.ringtones.mainui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host, and prints what the screen shows:
 * mvn -B test -Dtest=Start. It asserts nothing, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch();
        RecyclerView list = activity.findViewById(R.id.ringtone_recyclerView);

        System.out.println("Screen: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // launch returns once three rows are attached, so this loop prints three lines.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            TextView duration = list.getChildAt(i).findViewById(R.id.duration);
            System.out.println("  " + name.getText() + "  " + duration.getText());
        }
        // Stops the apps server launch started and closes the database.
        Host.shutdown();
    }
}
