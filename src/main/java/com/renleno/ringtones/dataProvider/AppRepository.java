/*
 * Supplies ringtone and app lists to the UI as LiveData backed by the Room database, and fills
 * that data in the background. Ringtones are loaded once from the bundled "musics" assets when the
 * ringtone table is empty. Apps come from a JSON list fetched over HTTP with OkHttp. getApps first
 * reads a version file, and a version above the one stored in preferences deletes the stored apps
 * so that fetchAppList, which downloads only into an empty table, loads them again. The selected
 * ringtone is kept only in memory, in a MutableLiveData.
 */
package com.renleno.ringtones.dataProvider;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renleno.ringtones.R;
import com.renleno.ringtones.pojoa.AppDao;
import com.renleno.ringtones.pojoa.AppItem;
import com.renleno.ringtones.pojor.Ringtone;
import com.renleno.ringtones.pojor.RingtoneDao;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRepository {
    Application application;
    Ringtone [] ringtones;
    AppItem appItem;
    private final MutableLiveData<Ringtone> currentRingtone = new MutableLiveData<>();
    LiveData<List<AppItem>> apps;
    PojoDatabase database;
    AppDao appItemDao;
    RingtoneDao ringtoneDao;
    SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Written in the update callback and read right after it, in the same callback, to decide
     * whether stored apps are dropped.
     */
    private boolean appsUpdated;
    private OkHttpClient httpClient;

    public AppRepository(Application application){
        this.application = application;
        database = PojoDatabase.getInstance(application);
        appItemDao = database.appItemDao();
        ringtoneDao = database.ringtoneDao();
        // The preferences file is named after the package; key "apps" holds the last list version
        // seen, and key "apps_server" the base address of the list files.
        prefs = application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        httpClient = new OkHttpClient();
    }
    public LiveData<Ringtone> getCurrentRingtone(){
        return currentRingtone;
    }
    /**
     * MutableLiveData.setValue must be called on the main thread.
     */
    public void setCurrentRingtone(Ringtone ringtone){
        currentRingtone.setValue(ringtone);
    }
    public LiveData<List<Ringtone>> getRingtones() {
        // The live query is returned before loading finishes, so observers first see the current
        // rows and then receive the inserted ringtones once Room notices the table change.
        LiveData<List<Ringtone>> currentRingtones = ringtoneDao.getAllLive();
        loadLocalRingtones();
        return currentRingtones;
    }
    public void loadLocalRingtones(){
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Loading runs only while the table has no rows, so a fresh database is filled
                // once; later calls do nothing.
                long[] ids = ringtoneDao.getAll();
                if(ids.length <= 0){
                    AssetManager manager = application.getAssets();
                    String [] ringtoneNames = application.getResources().getStringArray(R.array.ringtone_names);
                    try {
                        String[] ringtoneFiles = manager.list("musics");
                        // The i-th asset file is paired with the i-th entry of
                        // R.array.ringtone_names, so that array must list names in the order
                        // manager.list returns the files.
                        ringtones = new Ringtone[ringtoneFiles.length];
                        for(int i = 0; i < ringtoneFiles.length; i++) {
                            AssetFileDescriptor afd = manager.openFd("musics/" + ringtoneFiles[i]);
                            // The player is prepared only to read the clip's duration in
                            // milliseconds and is released right after.
                            MediaPlayer mp = new MediaPlayer();
                            mp.reset();
                            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                            mp.prepare();
                            String fileName = ringtoneFiles[i];
                            // last four characters of the file name, e.g. ".mp3"
                            String type = fileName.substring(fileName.length() - 4, fileName.length());
                            Ringtone ringtone = new Ringtone();
                            ringtone.setType(type);
                            ringtone.setCustom(true);
                            ringtone.setDuration(mp.getDuration());
                            ringtone.setName(ringtoneNames[i]);
                            ringtone.setUri("musics/" + ringtoneFiles[i]);
                            // Length in bytes of the asset as stored in the package.
                            ringtone.setSize(afd.getLength());
                            mp.release();
                            afd.close();
                            ringtones[i] =  ringtone;
                        }
                        // All ringtones go in with one call after the loop, so an exception on any
                        // file skips the insert, leaving the table empty for the next call to
                        // retry.
                        ringtoneDao.insertAll(ringtones);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                return null;


            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }


    public LiveData<List<AppItem>> getApps(){
        apps = appItemDao.getAllLive();
        fetchAppUpdate();
        return apps;
    }

    public void fetchAppUpdate(){
        // The stored base address has the file name appended directly, so it must end with a
        // slash.
        String updateUrl = prefs.getString("apps_server", "https://appdata.example/apps/appinfox/") + "aupdate.json";
        Request req = new Request.Builder()
                .url(updateUrl)
                .build();
        // OkHttp runs these callbacks on its own background threads, which is why blocking DAO
        // calls can be made inside them.
        httpClient.newCall(req).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // A failed version check still tries the list, which downloads only if no apps are
                // stored.
                fetchAppList();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject updates = new JSONObject(response.body().string());
                    // With 3 stored and 4 from the server, appsUpdated becomes true and 4 is
                    // saved; with 3 from the server it stays false. The default 0 makes any
                    // positive first version count as an update.
                    if(updates.getInt("xrecomendVersion") > prefs.getInt("apps",0)){
                        appsUpdated = true;
                        prefsEditor.putInt("apps",updates.getInt("xrecomendVersion"));
                        // commit writes synchronously, so the new version is saved before the list
                        // is fetched.
                        prefsEditor.commit();
                    }else {
                        appsUpdated = false;
                    }

                    // a newer list version drops the stored apps so fetchAppList loads them again
                    if(appItemDao.getAll().length > 0 && appsUpdated){
                        appItemDao.deleteAll(appItemDao.loadAll());
                    }

                    fetchAppList();
                }catch (JSONException e){
                    e.printStackTrace();
                    // A body without the version key still falls back to loading the list.
                    fetchAppList();
                }
            }
        });    }

    public void fetchAppList() {

        // The list is downloaded only into an empty table: on first run or after a version bump
        // cleared it.
        if(appItemDao.getAll().length <= 0){

            String listUrl = prefs.getString("apps_server", "https://appdata.example/apps/appinfox/") + "appx.json";
            Request request = new Request.Builder()
                    .url(listUrl)
                    .build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        JSONObject jRoot = new JSONObject(response.body().string());
                        JSONArray array = jRoot.getJSONArray("appx");
                        // Each entry of "appx" needs "package", "name" and "icon"; rows are
                        // inserted one by one, so a JSONException partway keeps earlier rows, and
                        // the non-empty table then blocks refetching until the version rises.
                        for (int i = 0; i < array.length(); i++) {
                            appItem = new AppItem();
                            appItem.setPackageName(array.getJSONObject(i).getString("package"));
                            appItem.setName(array.getJSONObject(i).getString("name"));
                            appItem.setIcon(array.getJSONObject(i).getString("icon"));
                            appItemDao.insert(appItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }




}
