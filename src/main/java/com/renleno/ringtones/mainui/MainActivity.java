/*
 * Swaps fragments in the activity's content view. On a first launch it adds the ringtone list and
 * asks the view model to sync the apps list. After that, the player and the policy page each
 * replace whatever is shown, through one helper that records every swap on the back stack. The
 * activity serves as the listener of both fragments named RingtoneFragment, the one in the pojor
 * package and the one in the ringtone package.
 */
package com.renleno.ringtones.mainui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.renleno.ringtones.R;
import com.renleno.ringtones.dataProvider.AppViewModel;
import com.renleno.ringtones.policy.PolicyFragment;
import com.renleno.ringtones.pojor.RingtoneFragment;

/**
 * The launcher: hosts the ringtone list, the player and the policy page, one at a time. The
 * player and the policy page go on the back stack, so Back returns to the list.
 */
public class MainActivity extends AppCompatActivity
        implements RingtoneFragment.PlaybackListener, com.renleno.ringtones.ringtone.RingtoneFragment.FragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager restores the fragments itself;
        // adding here again would put a second list over the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, RingtoneFragment.newInstance())
                    .commit();
            // Syncs the recommended-apps list into the database.
            ViewModelProviders.of(this).get(AppViewModel.class).getApps();
        }
    }

    @Override
    public void showPlayer() {
        show(com.renleno.ringtones.ringtone.RingtoneFragment.newInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The policy entry is added in code, with no menu resource, and returning true lets the
        // menu show.
        menu.add(Menu.NONE, R.id.policy, Menu.NONE, R.string.policy);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.policy) {
            show(PolicyFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Used for both the player and the policy page, so opening the policy page from the player
     * stacks two entries and Back pops them one at a time.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }
}
