/*
 * Inflates the start layout and wires its two buttons, each of which opens a new screen. This
 * screen stays underneath, since nothing here calls finish.
 */
package com.bribero.microphonemicannouncer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen the splash opens; it leads to the Bluetooth screen and to My Recordings.
 */
public class COM_BRIBERO_StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first: before it, findViewById returns null and the listener
        // calls below would throw.
        setContentView(R.layout.com_bribero_activity_start);
        findViewById(R.id.start_bluetooth).setOnClickListener(view ->
                startActivity(new Intent(this, COM_BRIBERO_BluetoothActivity.class)));
        findViewById(R.id.start_recordings).setOnClickListener(view ->
                startActivity(new Intent(this, COM_BRIBERO_MyRecordings.class)));
    }
}
