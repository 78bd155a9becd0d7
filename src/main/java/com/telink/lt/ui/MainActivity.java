/*
 * Shows the advertising scan screen and, on first creation only, asks for the runtime permissions
 * that BLE scanning and connecting need on the running Android version.
 */
package com.telink.lt.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telink.lt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * launcher: holds the scan screen
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with the permission request.
     */
    private static final int REQUEST_CODE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on first creation: after a configuration change the fragment manager restores the
        // fragment, so adding it again would stack a second copy, and the permissions are not
        // asked again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new AdvScanFragment()).commit();
            requestPermissions();
        }
    }

    /**
     * asks once for what scanning and connecting need on the running SDK
     */
    private void requestPermissions() {
        // Android 12 and later use the Bluetooth scan and connect permissions; earlier versions
        // need fine location for BLE scanning.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only permissions not yet granted are requested, and nothing is asked when all are
        // granted.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE_PERMISSION);
        }
    }
}
