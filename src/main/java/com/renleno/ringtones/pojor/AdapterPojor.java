package com.renleno.ringtones.pojor;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.renleno.ringtones.R;

import java.text.DecimalFormat;
import java.util.Random;

public class AdapterPojor extends BaseQuickAdapter<Ringtone, BaseViewHolder> {

    String tag = "AdapterPojor";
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
        // Durations are milliseconds shown as whole minutes and seconds, so 65000 shows as 01:05.
        holder.setText(R.id.name, ringtone.getName())
                .setText(R.id.duration, String.format("%02d:%02d", ringtone.getDuration() / 60000, ringtone.getDuration() / 1000 % 60))
                .addOnClickListener(R.id.play);
        if (ringtone.playing)
            holder.setBackgroundRes(R.id.play, R.drawable.ic_pause_black_24dp);
        else
            holder.setBackgroundRes(R.id.play, R.drawable.ic_play_arrow_black_24dp);
    }

}
