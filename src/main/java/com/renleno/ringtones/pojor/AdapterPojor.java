package com.renleno.ringtones.pojor;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renleno.ringtones.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

public class AdapterPojor extends BaseQuickAdapter<Ringtone, BaseViewHolder> {

    String tag = "AdapterPictures";
    /**
     * Durations are milliseconds formatted as a clock time, so 65000 shows as 01:05; only minutes
     * and seconds appear.
     */
    SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
    DecimalFormat sizeFormat = new DecimalFormat("##0.00");
    Random random = new Random();

    public AdapterPojor() {
        super(R.layout.row_ringtones);
    }

    @Override
    protected void convert(BaseViewHolder holder, Ringtone ringtone) {
        bindRingtone(holder, ringtone);
    }

    protected void bindRingtone(BaseViewHolder holder, Ringtone ringtone) {
        // Taps on the play button go to the item-child click listener, not the row click.
        holder.setText(R.id.name, ringtone.getName())
                .setText(R.id.duration, durationFormat.format(ringtone.getDuration()))
                .addOnClickListener(R.id.play);
        if (ringtone.playing)
            holder.setBackgroundRes(R.id.play, R.drawable.ic_pause_black_24dp);
        else
            holder.setBackgroundRes(R.id.play, R.drawable.ic_play_arrow_black_24dp);
    }

}
