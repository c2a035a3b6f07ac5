/*
 * Hands AppRepository's LiveData to the UI, with one repository per view model, so every observer
 * of the same view model instance shares the current ringtone.
 */
package com.renleno.ringtones.dataProvider;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.renleno.ringtones.pojoa.AppItem;
import com.renleno.ringtones.pojor.Ringtone;

import java.util.List;

public class AppViewModel extends AndroidViewModel {
    AppRepository repository;

    public AppViewModel(Application application) {
        super(application);
        repository = new AppRepository(application);
        Log.d("AppViewModel", "onCreate");

    }

    /**
     * Each call reaches the repository, which restarts asset loading or the network fetch, so
     * observers should call these once and keep the result.
     */
    public LiveData<List<Ringtone>> getRingtones (){
        return repository.getRingtones();
    }

    public LiveData<List<AppItem>> getApps() {
        return repository.getApps();
    }

    public LiveData<Ringtone> getCurrentRingtone(){
        return repository.getCurrentRingtone();
    }
    public void setCurrentRingtone(Ringtone ringtone){
        repository.setCurrentRingtone(ringtone);
    }
}
