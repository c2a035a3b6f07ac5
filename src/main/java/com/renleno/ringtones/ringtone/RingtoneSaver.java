/*
 * Turns a ringtone into a file on disk, then sets it as the default ringtone or notification
 * sound, assigns it to a contact, registers it with the media scanner or shares it. saveRingtone
 * picks the file path and may first copy a bundled asset to external storage on a background task.
 * writeToTarget then performs the action for the code it is given. Outcomes are reported through
 * SaveCallback.onSaveFinished, with the action code on success or 4444 on failure; a null ringtone
 * gets no answer at all.
 */
package com.renleno.ringtones.ringtone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.renleno.ringtones.pojor.Ringtone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RingtoneSaver {

    Context context;
    ContentResolver resolver;
    SaveCallback callback;
    Uri shareUri;
    public RingtoneSaver(Context context, SaveCallback callback) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.callback = callback;
    }

    /**
     * When isCustom is true, getUri names an asset that is first copied to storage, and the copy's
     * path is used. Otherwise getUri is used directly as the file path. The file name is name and
     * type joined, and uri is read only for code 22.
     */
    public void saveRingtone(final Ringtone ringtone, final int requestCode, final Uri uri){
        if(ringtone != null){
            if(ringtone.isCustom()){
                copyAssetToStorage(ringtone.getUri(), ringtone.getName()+ringtone.getType(), new PathCallback() {
                    @Override
                    public void onPathReady(String path) {
                        writeToTarget(path, ringtone.getName()+ringtone.getType(), requestCode, uri);
                    }
                });
            }else {
                writeToTarget(ringtone.getUri(), ringtone.getName()+ringtone.getType(), requestCode, uri);
            }
        }
    }

      /**
       * Both are fields reused across calls; values is cleared before each use so columns from an
       * earlier call do not carry over.
       */
      Uri savedUri = null;
    ContentValues values = new ContentValues();
    // 1111 scans the saved file, 3333 shares it, other actions set it as ringtone, notification or contact ringtone
    void writeToTarget(final String path, String name, int action, Uri uri){
        Uri dirUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try{

            if(action == 1111){
                // scanFile needs a live connection, so it runs in onMediaScannerConnected, and the
                // connection is dropped once the scan completes. onSaveFinished is called right
                // after connect, before the scan has run.
                scanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                        try{
                            scanner.scanFile(path, null);
                        }catch (Exception e){

                        }
                    }

                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        scanner.disconnect();
                    }
                });
                scanner.connect();
                callback.onSaveFinished(action);

            }else if(action==3333){
                Intent
                        shareIntent = new Intent(Intent.ACTION_SEND);


                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    shareUri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".fileprovider", new File(path));
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }else {
                    shareUri = Uri.parse("file://"+path);
                }
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.setType("audio/*");
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(Intent.createChooser(shareIntent, "Share"));
                    callback.onSaveFinished(action);
                } else {
                    // No app can receive the share, so it is reported as failure.
                    callback.onSaveFinished(4444);
                }

            }else {
                // An existing MediaStore audio row for this path is reused, with column 0 of the
                // result read as its id. Otherwise a new row is inserted with the path and name,
                // so setting the same file twice does not add a second row.
                Cursor cursor = resolver.query(dirUri, null, "_data=?", new String[]{path}, null);

                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToFirst();

                    long id = cursor.getLong(0);

                    savedUri = ContentUris.withAppendedId(dirUri, id);

                    cursor.close();
                }else {
                    if(cursor != null){
                        cursor.close();
                    }
                    values.clear();

                    values.put(MediaStore.MediaColumns.DATA, path);
                    values.put(MediaStore.MediaColumns.TITLE, name);

                    savedUri = resolver.insert(dirUri, values);
                }

                if(action == 22){
                    values.clear();
                    // The contact row from the picker gets the media URI as its custom ringtone.
                    values.put(ContactsContract.CommonDataKinds.Callable.CUSTOM_RINGTONE, savedUri.toString());
                    resolver.update(uri, values, null, null);
                }else {
                    // Here action is a RingtoneManager type, so it selects which default is
                    // replaced.
                    RingtoneManager.setActualDefaultRingtoneUri(context, action, savedUri);
                }
                callback.onSaveFinished(action);
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any exception in these steps, for example from a missing permission or a null URI
            // returned by insert, is reported as 4444.
            callback.onSaveFinished(4444);
        }

    }
    File packageDir;
    /**
     * A non-empty file already at the target name is reused without copying, and the callback runs
     * at once on the calling thread. Otherwise the copy runs on an AsyncTask, and the callback
     * fires on the main thread once the file is confirmed non-empty.
     */
    void copyAssetToStorage(final String assetName, final String targetFile, final PathCallback callback){
        if(packageDir == null){
            packageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+context.getPackageName());
        }

        // mkdirs also returns false when the directory already exists, so neither call's result is
        // acted on.
        if (!packageDir.mkdirs()) {
            packageDir.mkdirs();
        }

        // Each call keeps its own file, so copies started together do not swap targets.
        final File outputFile = new File(packageDir, targetFile);
        if(outputFile != null && outputFile.exists() && outputFile.length() > 0){
            callback.onPathReady(outputFile.getAbsolutePath());
        }else {
            AsyncTask copy = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    // The arguments are unused; the asset name and target file come from the
                    // enclosing call.
                    return copyAssetFile((String[]) objects);
                }

                @Override
                protected void onPostExecute(Object o) {
                    onCopyFinished((String) o);
                }

                protected String copyAssetFile(String... strings) {
                    try (InputStream inputStream = context.getResources().getAssets().open(assetName);
                         FileOutputStream outputStream = new FileOutputStream(outputFile)) {

                        byte[] buffer = new byte[1024];
                        int read;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((read = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                        outputStream.flush();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // A partial copy is removed, so it is neither reported nor reused.
                        outputFile.delete();
                    }
                    return outputFile.getAbsolutePath();
                }
                protected void onCopyFinished(String path) {
                    super.onPostExecute(path);
                    if(outputFile != null && outputFile.exists() && outputFile.length() > 0){
                        callback.onPathReady(path);
                    }else {
                        // The callback parameter shadows the field, so the failure goes to the
                        // saver's SaveCallback rather than to the path callback.
                        RingtoneSaver.this.callback.onSaveFinished(4444);
                    }
                }
            };
            copy.execute(new String[0]);
        }
    }
    interface PathCallback{
        void onPathReady(String path);
    }

    MediaScannerConnection scanner;

    /**
     * Receives the action code on success or 4444 on failure.
     */
    public interface SaveCallback {
        void onSaveFinished(int action);
    }
}
