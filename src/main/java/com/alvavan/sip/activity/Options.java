/*
 * Settings screen with three spinners for platform, transport and audio frame count. Pressing save
 * writes each choice into SunnoFactory configuration under "platform", "tunnel" and
 * "audio_frames", then returns RESULT_OK to the caller and closes.
 */
package com.alvavan.sip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.alvavan.sunno.R;
import com.alvavan.sunno.SunnoFactory;

public class Options extends Activity implements View.OnClickListener {

    Spinner platformSpinner, transportSpinner, frameSpinner;
    String[] platformItems, transportItems, frameItems;
    Button saveButton;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);

        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        // For platform and transport, the list position is stored, not the label, so reordering
        // these arrays changes the saved meaning.
        platformItems = new String[] { "Live", "QC", "Development" };

        platformSpinner = (Spinner) findViewById(R.id.platformSpinner);
        ArrayAdapter<String> pad = new ArrayAdapter<String>(this,
           android.R.layout.simple_spinner_item, platformItems);
        pad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        platformSpinner.setAdapter(pad);
        // Each spinner opens on its first entry; the current configuration is not read back into
        // the screen.
        platformSpinner.setSelection(0);


        transportItems = new String[] { "Udp", "Http", "Auto" };

        transportSpinner = (Spinner) findViewById(R.id.transportSpinner);
        ArrayAdapter<String> tad = new ArrayAdapter<String>(this,
           android.R.layout.simple_spinner_item, transportItems);
        tad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transportSpinner.setAdapter(tad);
        transportSpinner.setSelection(0);

        frameItems = new String[] { "1", "2", "4", "6", "8", "10" };

        frameSpinner = (Spinner) findViewById(R.id.frameSpinner);
        ArrayAdapter<String> fad = new ArrayAdapter<String>(this,
           android.R.layout.simple_spinner_item, frameItems);
        fad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameSpinner.setAdapter(fad);
        frameSpinner.setSelection(0);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the save button registers this listener, so any click saves all three settings.
     */
    public void onClick (View v) {
        // ArrayAdapter uses the position as the item id, so "QC" saves "1" and the "Http"
        // transport saves "1".
        SunnoFactory.setConfiguration("platform", Integer.toString((int) platformSpinner.getSelectedItemId()));
        SunnoFactory.setConfiguration("tunnel", Integer.toString((int) transportSpinner.getSelectedItemId()));
        // Frames store the label, not the position: picking "4", at position 2, saves "4".
        String numFrames = frameItems[(int)frameSpinner.getSelectedItemId()];
        SunnoFactory.setConfiguration("audio_frames", numFrames);

        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
    }

}
