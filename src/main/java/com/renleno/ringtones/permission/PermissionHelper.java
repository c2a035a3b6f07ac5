/*
 * Wraps the runtime-permission and write-settings flows for one fragment and reports success
 * through a single PermissionCallback. requestPermission checks first. It then either asks the
 * system through the fragment or, for the write-settings action, shows a dialog that leads to the
 * system settings screen. The hosting fragment must forward onRequestPermissionsResult to
 * handlePermissionResult and onActivityResult to retryPendingPermission, because both results
 * arrive at the fragment and not here. A denial shows a dialog whose OK button re-asks or opens a
 * settings screen, and awaitingSettings marks that such a screen is open so the later activity
 * result triggers a recheck.
 */
package com.renleno.ringtones.permission;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renleno.ringtones.R;

public class PermissionHelper {

    Fragment fragment;

    /**
     * These fields are static, so currentPermission is shared by every helper instance and holds
     * the permission of the latest requestPermission call on any of them. writeSettingsAction is
     * both the settings intent action and the value that hasPermission, requestPermission and
     * showRationale treat as the write-settings case.
     */
    public static String contactsPermission = Manifest.permission.WRITE_CONTACTS, writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE, writeSettingsAction = "android.settings.action.MANAGE_WRITE_SETTINGS", currentPermission;

    /**
     * Holds only the callback of the latest requestPermission call. A nested request replaces the
     * outer callback, so only the inner one is reached by later results.
     */
    PermissionCallback
            callback;

    public PermissionHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Calls onGranted at once when the permission is already held, passing requestCode through
     * unchanged so the caller can tell its actions apart. Write settings cannot go through the
     * runtime request, so it goes straight to the explanatory dialog.
     */
    public void requestPermission(int requestCode, String permission, PermissionCallback permissionCallback) {
        this.callback = permissionCallback;
        currentPermission = permission;

        if (hasPermission(currentPermission)) {
            callback.onGranted(new String[]{currentPermission}, requestCode);
        } else {
            if (currentPermission.equals(writeSettingsAction)) {
                showRationale(currentPermission, requestCode, true);
            } else {
                askPermission(currentPermission, requestCode);
            }
        }
    }

    /**
     * Below API 23 every permission counts as granted, since runtime checks do not exist there. A
     * null permission is reported as not held.
     */
    public boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else if (permission != null && permission.equals(writeSettingsAction)) {
            return Settings.System.canWrite(fragment.getContext());
        } else {
            return permission != null
                    && ContextCompat.checkSelfPermission(fragment.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void askPermission(String permission, int requestCode) {
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * shouldShow comes from shouldShowRequestPermissionRationale. When it is false after a denial,
     * the system would not show its request dialog again, so the user is sent to the app details
     * screen instead. awaitingSettings lets the returning result trigger a recheck.
     */
    public void askPermissionOrSettings(String permission, int requestCode, boolean shouldShow) {
        if (shouldShow) {
            fragment.requestPermissions(new String[]{permission}, requestCode);
        } else {
            awaitingSettings = true;
            openAppDetails(requestCode, permission);
        }
    }

    /**
     * When no activity handles the intent, nothing opens and awaitingSettings stays as it was set.
     */
    public void openWriteSettings(int requestCode) {
        Intent settingsIntent = new Intent(writeSettingsAction);
        settingsIntent.setData(Uri.parse("package:" + fragment.getActivity().getPackageName()));
        if (settingsIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(settingsIntent, requestCode);
        }
    }

    /**
     * Only the first permission and result are read. An empty result array, which the platform
     * delivers when the request is cancelled, leads to neither callback nor dialog.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onGranted(permissions, requestCode);
            }
        } else if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), permissions[0]);
            showRationale(permissions[0], requestCode, shouldShowRequest);
        }
    }

    boolean awaitingSettings = false;

    /**
     * Runs on every activity result the fragment forwards, but acts only after a settings screen
     * was opened here. If the permission now holds, onGranted fires. Otherwise the dialog is shown
     * with shouldShow false, so OK leads back to settings. The flag is cleared either way so an
     * unrelated result does not repeat this.
     */
    public void retryPendingPermission(int requestCode) {
        if (awaitingSettings) {
            if (hasPermission(currentPermission)) {
                callback.onGranted(new String[]{writeSettingsAction}, requestCode);
            } else {
                showRationale(currentPermission, requestCode, false);
            }
            awaitingSettings = false;
        }
    }

    /**
     * Built once and reused; each showRationale call reassigns its buttons and message and creates
     * a new dialog from it.
     */
    AlertDialog.Builder dialogBuilder;

    public void showRationale(String permission, int requestCode, boolean shouldShow) {
        if (dialogBuilder == null) {
            dialogBuilder = new AlertDialog.Builder(fragment.getContext());
        }
        dialogBuilder.setIcon(R.mipmap.ic_warning_black_24dp);
        // Cancel only dismisses the dialog, which ends that request without calling the callback.
        dialogBuilder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (permission.equals(writeSettingsAction)) {
                    awaitingSettings = true;
                    openWriteSettings(requestCode);
                } else {
                    askPermissionOrSettings(permission, requestCode, shouldShow);
                }
            }
        });
        dialogBuilder.setTitle(R.string.permission_denied);
        dialogBuilder.setMessage(fragment.getString(R.string.permission_needed) + " " + permission);
        dialogBuilder.create().show();
    }

    void openAppDetails(int requestCode, String permission) {
        Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettings.setData(Uri.fromParts("package", fragment.getActivity().getPackageName(), null));
        if (appSettings.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
            fragment.startActivityForResult(appSettings, requestCode);
        }
    }

    public interface PermissionCallback {
        void onGranted(String[] permissions, int requestCode);
    }
}
