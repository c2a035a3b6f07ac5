/*
 * Room database offering the app and ringtone DAOs, with one shared instance per process returned
 * by getInstance.
 */
package com.renleno.ringtones.dataProvider;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.renleno.ringtones.pojoa.AppDao;
import com.renleno.ringtones.pojor.RingtoneDao;

public abstract class PojoDatabase extends RoomDatabase {
    private static PojoDatabase instance;
    public abstract AppDao appItemDao();
    public abstract RingtoneDao ringtoneDao();
    /**
     * synchronized makes concurrent first calls build only one instance.
     */
    public static synchronized PojoDatabase getInstance (Context context){
        if (instance == null){
            // The application context keeps the instance from holding an Activity; the database
            // file is named "pojo".
            instance = Room.databaseBuilder(context.getApplicationContext()
                    ,PojoDatabase.class
                    ,"pojo")
                    .build();
        }
        return instance;
    }


}
