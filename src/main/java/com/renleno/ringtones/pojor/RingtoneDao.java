/*
 * Room access contract for pojor rows: live list, id lookup, batch insert.
 */
package com.renleno.ringtones.pojor;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface RingtoneDao {

    LiveData<List<Ringtone>> getAllLive();

    long[] getAll();

    long[] insertAll(Ringtone... ringtones);

}
