/*
 * Declares the app-list queries that AppDaoImpl implements: a live list, id and row snapshots,
 * insert and delete.
 */
package com.renleno.ringtones.pojoa;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface AppDao {

    LiveData<List<AppItem>> getAllLive();

    /**
     * The ids of all rows; empty when the table is.
     */
    long[] getAll();

    AppItem[] loadAll();

    void deleteAll(AppItem... apps);

    long insert(AppItem app);

}
