/*
 * Shows the ringtone currently selected in the activity's AppViewModel, previews it from the app's
 * assets, and offers set-as-ringtone, set-as-notification, set-for-contact, save-to-storage and
 * share actions. Every action goes through performAction, which chains permission requests through
 * PermissionHelper and then hands the ringtone to RingtoneSaver; the saver's onSaveFinished answer
 * is shown as a toast. One integer serves as action, permission request code and save code.
 * permissionHelper and ringtoneSaver are created in onActivityCreated, and permission and activity
 * results are forwarded to the helper so its flows can finish.
 */
package com.renleno.ringtones.ringtone;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.allen.library.SuperTextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.renleno.ringtones.R;
import com.renleno.ringtones.dataProvider.AppViewModel;
import com.renleno.ringtones.mainui.AdManager;
import com.renleno.ringtones.permission.PermissionHelper;
import com.renleno.ringtones.pojor.Ringtone;

import java.io.IOException;

public class RingtoneFragment extends Fragment implements RingtoneSaver.SaveCallback{

    private TextView titleText;
    Ringtone selectedRingtone;
    private Toolbar toolbar;
    /**
     * Used only while building the player; it is closed as soon as the player has taken its data
     * source.
     */
    private AssetFileDescriptor assetDescriptor;
    /**
     * Created lazily by the play button and released in onPause, so null means no prepared preview
     * exists.
     */
    MediaPlayer player;
     private AppViewModel viewModel;
      private AudioManager audioManager;

      AssetManager assetManager;

      LinearLayout
              setRingtoneLayout, setNotificationLayout,
              setContactLayout, saveToStorageLayout;

      SuperTextView
              setRingtoneButton, setNotificationButton,
              setContactButton, saveToStorageButton, playButton;


    private FragmentListener listener;

    PermissionHelper permissionHelper;

    public static RingtoneFragment newInstance() {
        return new RingtoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the host activity, so every fragment of that activity that asks for
        // AppViewModel gets the same instance and the same current ringtone.
        viewModel = ViewModelProviders.of(getActivity()).get(AppViewModel.class);
        assetManager = getContext().getAssets();

        // Used to request and abandon audio focus for the preview.
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.ringtone_fragment, container, false);
        titleText= v.findViewById(R.id.ringtone_name);
        RelativeLayout adView = v.findViewById(R.id.ad_view_container_ring);
        // The banner is added into its own container, which the ad listener later shows or hides.
        loadAd(getContext(), adView);
        // The casts below require an AppCompatActivity host; the toolbar becomes the action bar so
        // the share item from onCreateOptionsMenu appears on it.
        toolbar = v.findViewById(R.id.ringtone_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(toolbar != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
         // Without this call onCreateOptionsMenu would not run and the share action would be
         // missing.
         setHasOptionsMenu(true);

        // selectedRingtone stays null until the first value arrives. RingtoneSaver.saveRingtone
        // ignores a null ringtone, and play does nothing.
        viewModel.getCurrentRingtone().observe(getViewLifecycleOwner(), new Observer<Ringtone>() {
            @Override
            public void onChanged(Ringtone ringtone) {
                // The observer is tied to the view lifecycle owner, so updates stop when this view
                // is destroyed. A new view registers again and receives the latest value, which
                // refreshes the title.
                selectedRingtone = ringtone;
                Log.d("FragmentR", "onChanged: ");
                titleText.setText(selectedRingtone.getName());
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               getActivity().onBackPressed();
            }
        });

          setRingtoneLayout = v.findViewById(R.id.set_as_ring);
        setNotificationLayout = v.findViewById(R.id.set_as_notification);
        setContactLayout = v.findViewById(R.id.set_to_contact);
        saveToStorageLayout = v.findViewById(R.id.save_to_storage);

        playButton = v.findViewById(R.id.set_play);
        setRingtoneButton = v.findViewById(R.id.set_as_ring_simple);
        setNotificationButton = v.findViewById(R.id.set_as_notification_simple);
        setContactButton = v.findViewById(R.id.set_to_contact_simple);
        saveToStorageButton = v.findViewById(R.id.save_to_storage_simple);

        // Each action is bound to both the SuperTextView and its enclosing row, and both send the
        // same code. The RingtoneManager types go on to RingtoneManager as the default to set, 22
        // targets a contact, and 1111 saves to storage.
        setRingtoneButton.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onClickListener(SuperTextView superTextView) {
                performAction(RingtoneManager.TYPE_RINGTONE, selectedRingtone);
            }
        });
        setNotificationButton.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onClickListener(SuperTextView superTextView) {
                performAction(RingtoneManager.TYPE_NOTIFICATION, selectedRingtone);
            }
        });
        setContactButton.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onClickListener(SuperTextView superTextView) {
                performAction(22, selectedRingtone);
            }
        });
        saveToStorageButton.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onClickListener(SuperTextView superTextView) {
                performAction(1111, selectedRingtone);
            }
        });


           setRingtoneLayout.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       performAction(RingtoneManager.TYPE_RINGTONE, selectedRingtone);
                   }
           });
        setNotificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(RingtoneManager.TYPE_NOTIFICATION, selectedRingtone);
            }
        });
        setContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(22, selectedRingtone);
            }
        });
        saveToStorageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(1111, selectedRingtone);
            }
        });

        playButton.setOnSuperTextViewClickListener(new SuperTextView.OnSuperTextViewClickListener() {
            @Override
            public void onClickListener(SuperTextView superTextView) {
                  // The player is built on the first tap and kept until onPause releases it, so
                  // later taps only toggle play and pause. IO errors are printed and not rethrown,
                  // and the player is released again, so nothing plays.
                  if(selectedRingtone == null){
                      return;
                  }
                  if(player == null){
                      player = new MediaPlayer();
                      player.reset();
                      try{
                          // getUri names a file in the app's assets. openFd throws for an asset
                          // stored compressed in the APK, and the preview is then abandoned.
                          assetDescriptor= assetManager.openFd(selectedRingtone.getUri());
                      }catch (IOException io){
                          io.printStackTrace();
                          player.release();
                          player = null;
                          return;
                      }
                      try{
                          // Offset and declared length pick out the asset's bytes inside the APK
                          // file the descriptor points to. The player keeps its own reference, so
                          // the descriptor can be closed right after.
                          player.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(), assetDescriptor.getDeclaredLength());
                          assetDescriptor.close();
                      }catch (IOException io){
                          io.printStackTrace();
                          player.release();
                          player = null;
                          return;
                      }
                      try{
                          // prepare runs synchronously on the main thread, so the first tap waits
                          // for it before playback starts.
                          player.prepare();
                      }catch (IOException io){
                          io.printStackTrace();
                          player.release();
                          player = null;
                          return;
                      }
                  }
                  // The same button toggles: a playing preview pauses and shows the play icon,
                  // otherwise focus is requested and playback starts with the pause icon.
                  if(player.isPlaying()){
                      player.pause();
                      playButton.setLeftIcon(R.drawable.ic_play);

                  }else {
                      // Focus is requested for music playback with full gain; later losses reach
                      // focusListener, which pauses the preview.
                      audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                      player.start();
                      playButton.setLeftIcon(R.drawable.ic_pause_key_svgrepo_com);
                  }
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the share item directly instead of inflating a menu resource; its id is the one
        // onOptionsItemSelected checks.
        menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.share);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            // Share uses code 3333, which needs only the storage permission before RingtoneSaver
            // builds the share intent.
            performAction(3333, selectedRingtone);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentListener; any other host makes attaching fail with a
        // RuntimeException.
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentListener");
        }
    }

       /**
        * Storage access is always requested first, with the action as request code. Once it is
        * granted, 22 asks for contacts access and then opens the contact picker, while 1111 and
        * 3333 save at once. The RingtoneManager types, 1 and 2, also need write-settings access
        * before the saver sets the default. For example, tapping notification runs the storage
        * check, then the write-settings check, then saveRingtone(ringtone, 2, null). Each nested
        * request replaces the helper's stored callback.
        */
       void performAction(final int action, final Ringtone ringtone){
        permissionHelper.requestPermission(action, PermissionHelper.writeStoragePermission, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(String[] permissions, final int requestCode) {
                if(requestCode == 22){
                    permissionHelper.requestPermission(requestCode, PermissionHelper.contactsPermission, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted(String[] permissions, int requestCode) {
                            Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
                            // The picker's result returns to onActivityResult under
                            // pickContactRequestCode, where the chosen contact gets the ringtone.
                            startActivityForResult(intent,pickContactRequestCode);
                        }
                    });
                }else if(requestCode == 1111 || requestCode == 3333){
                    // Saving and sharing need no contact URI, so null is passed.
                    ringtoneSaver.saveRingtone(ringtone, requestCode, null);
                }else {
                    permissionHelper.requestPermission(requestCode, PermissionHelper.writeSettingsAction, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onGranted(String[] permissions, int requestCode) {
                            ringtoneSaver.saveRingtone(ringtone, requestCode, null);
                        }
                    });
                }
            }
        });
    }

    RingtoneSaver ringtoneSaver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // performAction and the result handlers use both objects, so they must exist before any
        // action can run.
        permissionHelper = new PermissionHelper(this);
        ringtoneSaver = new RingtoneSaver(getActivity(), this);
    }
    /**
     * Differs from every action code, so the contact picker's result can be told apart in
     * onActivityResult.
     */
    int pickContactRequestCode = 6888;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Called for every result, not only settings screens. The helper does nothing unless it
        // has a settings screen pending, and otherwise rechecks the permission.
        permissionHelper.retryPendingPermission(requestCode);

        // A cancelled picker returns no data, so nothing is saved.
        if (requestCode == pickContactRequestCode && data != null) {

            Uri contactUri = data.getData();

            String[] projection = {ContactsContract.Data.DISPLAY_NAME};

            Cursor cursor = null;

            try {
                // Querying the display name confirms that the picked contact exists. A thrown
                // exception is swallowed and leaves cursor null, which is handled the same as no
                // match.
                cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
            }
            catch (Exception e) { }

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The contact URI from the picker becomes the row whose custom ringtone
                // RingtoneSaver updates.
                ringtoneSaver.saveRingtone(selectedRingtone, 22,  contactUri);
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results arrive here because the helper requests through this fragment; without this
        // forwarding, granted requests would never reach their callbacks.
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops and frees the preview, and the next tap on play builds a fresh
        // player from the asset.
        if(player != null){
            if(player.isPlaying()){
                player.pause();
                playButton.setLeftIcon(R.drawable.ic_play);
            }
            player.release();
            player = null;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Both loss cases pause the preview and give up focus, so playback does not resume by itself
     * when focus returns. Gain and ducking changes are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange){
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if(player != null){
                        if(player.isPlaying()){
                            player.pause();
                            playButton.setLeftIcon(R.drawable.ic_play);
                        }
                    }
                    audioManager.abandonAudioFocus(focusListener);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if(player != null){
                        if(player.isPlaying()){
                            player.pause();
                            playButton.setLeftIcon(R.drawable.ic_play);
                        }
                    }
                    audioManager.abandonAudioFocus(focusListener);
                    break;
            }
        }
    };

    @Override
    public void onSaveFinished(int request) {
        // RingtoneSaver sends 4444 on failure; that code and 3333 show no toast.
        if(request == RingtoneManager.TYPE_RINGTONE){
            Toast.makeText(getContext(), getString(R.string.ringtone_set)+" Yes", Toast.LENGTH_SHORT).show();
        }else if(request == RingtoneManager.TYPE_NOTIFICATION){
            Toast.makeText(getContext(), getString(R.string.notification_set)+" Yes", Toast.LENGTH_SHORT).show();
        }else if(request == 22){
            Toast.makeText(getContext(), getString(R.string.contact_set)+" Yes", Toast.LENGTH_SHORT).show();
        }else if(request == 1111){
            // The path is rebuilt from selectedRingtone the same way copyAssetToStorage names the
            // copy, with name and type joined without a separator.
            Toast.makeText(getContext(), Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getContext().getPackageName()+"/"+selectedRingtone.getName()+selectedRingtone.getType(), Toast.LENGTH_LONG).show();
        }
    }


    public interface FragmentListener{

    }

    /**
     * Builds a smart banner for the ad unit from AdManager and adds it to the container at once.
     * The listener later hides the container on failure and shows it once an ad has loaded.
     */
    public void loadAd(final Context context, final RelativeLayout container){
          AdRequest adRequest = new AdRequest.Builder().build();
          AdView adView = new AdView(context);
          adView.setAdSize(AdSize.SMART_BANNER);
          adView.setAdUnitId(AdManager.reserveAdUnitId);
          adView.loadAd(adRequest);
          container.addView(adView);
          adView.setAdListener(new AdListener() {
              @Override
              public void onAdFailedToLoad(int errorCode) {
                  super.onAdFailedToLoad(errorCode);
                  if(container!=null) {
                      container.setVisibility(View.GONE);
                  }
              }

              @Override
              public void onAdLoaded() {
                  super.onAdLoaded();
                  if(container!=null) {
                      container.setVisibility(View.VISIBLE);
                  }
              }
          });

    }
}
