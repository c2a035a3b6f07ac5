/*
 * Lists ringtones from the shared AppViewModel and plays a looping asset preview when a row's play
 * button is tapped. onAttach requires the host to implement PlaybackListener. onCreate builds the
 * adapter and subscribes to the ringtone list, and onCreateView wires the toolbar, the list and
 * the click handlers and creates the MediaPlayer. A row tap makes that ringtone current and asks
 * the host to show the player. A play tap toggles or switches playback in the one MediaPlayer,
 * tracked through playingPosition and each Ringtone's playing flag. onStop pauses, onDestroyView
 * releases the player, and the audio focus listener pauses on focus loss.
 */
package com.renleno.ringtones.pojor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.renleno.ringtones.R;
import com.renleno.ringtones.dataProvider.AppViewModel;

import java.io.IOException;
import java.util.List;

public class RingtoneFragment extends Fragment {

    RecyclerView recyclerView;
    AdapterPojor adapter;
    Ringtone selectedRingtone;
    /**
     * Latest list from the view model. Click handlers index it by adapter position, so it must
     * stay the list last passed to setNewData.
     */
    List<Ringtone> ringtones;
    ProgressBar progressBar;

    AppViewModel viewModel;
    /**
     * Taken in onAttach; play taps open each ringtone's uri as a file inside the app assets.
     */
    AssetManager assets;

    private PlaybackListener listener;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private AssetFileDescriptor fileDescriptor;
    /**
     * The last play button whose icon was set. The focus listener flips it back to the play icon
     * when it pauses.
     */
    private ImageView playIcon;

    public static RingtoneFragment newInstance() {
        return new RingtoneFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        assets = context.getAssets();

        // A host that doesn't implement the interface fails here at attach time instead of on the
        // first row tap.
        if (context instanceof PlaybackListener) {
            listener = (PlaybackListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlaybackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AdapterPojor();
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        viewModel = ViewModelProviders.of(getActivity()).get(AppViewModel.class);
        // The fragment, not its view, owns this observation. progressBar is still null if data
        // arrives before the first onCreateView, which is why the check is needed.
        viewModel.getRingtones().observe(this, new Observer<List<Ringtone>>() {
            @Override
            public void onChanged(List<Ringtone> ringtoneList) {
                ringtones = ringtoneList;
                adapter.setNewData(ringtones);
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ringtones, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (toolbar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = view.findViewById(R.id.progress);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        recyclerView = view.findViewById(R.id.ringtone_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With isFirstOnly(false), the scale-in animation runs each time a row scrolls into view,
        // not only the first time.
        adapter.openLoadAnimation(BaseQuickAdapter.SCALEIN);
        adapter.isFirstOnly(false);
        recyclerView.setAdapter(adapter);
        // Each created view gets a fresh player, and onDestroyView releases it.
        mediaPlayer = new MediaPlayer();

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                selectedRingtone = ringtones.get(position);
                viewModel.setCurrentRingtone(selectedRingtone);
                listener.showPlayer();
            }
        });

        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                selectedRingtone = ringtones.get(position);
                viewModel.setCurrentRingtone(selectedRingtone);

                // Same row as the last one started: the player already holds this file, so the tap
                // only pauses or resumes without reloading.
                if (playingPosition == position) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        selectedRingtone.setPlaying(false);
                    } else {
                        // Focus is requested again on resume because the focus listener gives it
                        // up after any loss.
                        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        selectedRingtone.setPlaying(true);

                        mediaPlayer.start();
                    }

                    // The tapped row is on screen, so its play view is looked up to swap the icon
                    // at once.
                    playIcon = (ImageView) RingtoneFragment.this.adapter.getViewByPosition(recyclerView, position, R.id.play);
                    if (selectedRingtone.playing)
                        playIcon.setBackgroundResource(R.drawable.ic_pause_black_24dp);
                    else
                        playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);

                } else {
                    // Switching rows first marks the previous one stopped. If that row is off
                    // screen, getViewByPosition returns null, and notifyItemChanged redraws it
                    // from its flag when it is bound again.
                    if (playingPosition != -1) {
                        ringtones.get(playingPosition).setPlaying(false);
                        playIcon = (ImageView) RingtoneFragment.this.adapter.getViewByPosition(recyclerView, playingPosition, R.id.play);
                        if (playIcon != null)
                            playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                        else
                            RingtoneFragment.this.adapter.notifyItemChanged(playingPosition);
                    }


                    try {
                        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                        // reset returns the player to idle from whatever state it is in, so a new
                        // data source can be set.
                        mediaPlayer.reset();
                        fileDescriptor = assets.openFd(selectedRingtone.getUri());
                        // The start offset and declared length limit playback to this asset's
                        // bytes inside the package file.
                        mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
                        // The descriptor can be closed as soon as setDataSource returns.
                        fileDescriptor.close();
                        // Looping keeps the preview going until it is paused, so playingPosition
                        // keeps naming a row that is playing.
                        mediaPlayer.setLooping(true);
                        // prepare is synchronous, so the click handler waits until the file is
                        // ready.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                        selectedRingtone.setPlaying(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing plays, so no row is recorded as started.
                        playingPosition = -1;
                        return;
                    }

                    playIcon = (ImageView) RingtoneFragment.this.adapter.getViewByPosition(recyclerView, position, R.id.play);
                    playIcon.setBackgroundResource(R.drawable.ic_pause_black_24dp);
                }

                // Reached after a toggle or a successful load; the failure path returns before
                // this.
                playingPosition = position;
            }
        });

        if (ringtones != null) {
            adapter.setNewData(ringtones);
            progressBar.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only pauses, so the player keeps its file and a tap on the same row resumes it. This
        // relies on playingPosition being set whenever the player is playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ringtones.get(playingPosition).setPlaying(false);
            adapter.notifyItemChanged(playingPosition);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's player goes with it; the next view makes a new one, and its first play tap
        // loads the file again.
        mediaPlayer.release();
        // Null tells onStop and the focus listener that there is no player to pause.
        mediaPlayer = null;
        // Reset so the next tap on any row, even the last one played, takes the load path.
        playingPosition = -1;
    }

    /**
     * Adapter position of the ringtone loaded in the player, or -1 when none is loaded. It decides
     * between toggling and loading a new file.
     */
    int playingPosition = -1;
    /* Handles audio focus when playing a sound file */
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            // Both loss cases pause, clear the row's flag and give up focus, and a later play tap
            // requests focus again. Transient loss is not resumed by itself, and other changes
            // such as a gain are ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        ringtones.get(playingPosition).setPlaying(false);
                        if (playIcon != null) {
                            playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }
                    audioManager.abandonAudioFocus(focusListener);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        ringtones.get(playingPosition).setPlaying(false);
                        if (playIcon != null) {
                            playIcon.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                        }
                    }
                    audioManager.abandonAudioFocus(focusListener);
                    break;
            }
        }
    };

    /**
     * Implemented by the host activity. showPlayer is called after a row tap has set the current
     * ringtone in the view model.
     */
    public interface PlaybackListener {
        public void showPlayer();
    }
}
