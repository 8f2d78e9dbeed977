package com.zenterel.keyboard;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/** Asks for the microphone for voice typing, which an input method can't ask for itself. */
public class MicPermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
