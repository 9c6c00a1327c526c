/*
 * Checks and requests the runtime permissions an activity needs: location, plus Bluetooth scan and
 * connect on Android 12 and later. requestPermission records each permission's current grant
 * state, asks the system for all of them, then reports whether every one was already granted
 * before that request.
 */
package com.valnevex.cordova.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private final Activity activity;
    /**
     * Built once per instance: four entries from API level S upward, otherwise only the two
     * location permissions.
     */
    private final List<String> permissionRequired = new ArrayList<String>() {{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.ACCESS_FINE_LOCATION);
            add(Manifest.permission.ACCESS_COARSE_LOCATION);
            add(Manifest.permission.BLUETOOTH_SCAN);
            add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION);
            add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }};

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public boolean requestPermission() {
        List<Integer> results = new ArrayList<>();
        for (String permission : permissionRequired) {
            results.add(ContextCompat.checkSelfPermission(this.activity, permission));
        }
        // The request runs asynchronously and the user's answer reaches the activity's callback
        // under request code 10, so the returned value never reflects it.
        ActivityCompat.requestPermissions(this.activity, permissionRequired.toArray(new String[0]), 10);
        return isPermissionGranted(results);
    }

    public boolean isPermissionGranted(List<Integer> results) {
        boolean isGranted = true;
        for (Integer result : results) {
            // Once one result is denied the flag stays false; an empty list yields true.
            if (result != PackageManager.PERMISSION_GRANTED || !isGranted) {
                isGranted = false;
            }
        }
        return isGranted;
    }
}
