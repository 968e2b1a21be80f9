/*
 * Builds an equalizer screen on top of the shared PlaybackService.equalizer. It has one frequency
 * label and one seek bar per band, a spinner listing the equalizer's presets plus a final "Custom"
 * entry, and buttons that save or reapply levels. Each seek bar's id is its band index, and its
 * progress is the band level minus the lowest level, so progress 0 is the bottom of the range.
 * Custom levels are stored as a Gson JSON list of shorts under "gsoncustomeq" in the "customeq"
 * preferences. On back press the spinner position is saved under "selectedEq" in the "equalizer"
 * preferences, and a local "equalizer" broadcast is sent.
 */
package com.lantanor.truesymphonymusicplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EqActivity extends AppCompatActivity implements  View.OnClickListener{

    private ArrayList<String> presetNames;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Spinner position. Positions below getNumberOfPresets are presets; the next position is
     * Custom.
     */
    private int selectedEq = 0;
    private SharedPreferences prefs;
    /**
     * Custom band levels in millibels, one entry per band, indexed by band number.
     */
    private ArrayList<Short> bandValue = new ArrayList<>();
    /**
     * These fields are read from the equalizer when the activity is constructed, so it must
     * already exist by then. The range array is [lowest, highest] in millibels.
     */
    private short availableBands = PlaybackService.equalizer.getNumberOfBands();
    private final short lowerBandLevelLimit = PlaybackService.equalizer.getBandLevelRange()[0];
    private final short upperBandLevelLimit = PlaybackService.equalizer.getBandLevelRange()[1];
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq);
        sharedPreferences = getSharedPreferences("customeq", Context.MODE_PRIVATE);

        String gsonVal = sharedPreferences.getString("gsoncustomeq",null);
        Type type = new TypeToken<ArrayList<Short>>(){}.getType();
        if(gsonVal != null){
            // A stored list replaces the empty default list wholesale.
            bandValue = new Gson().fromJson(gsonVal, type);
        }else {
            short lowerBandLevelLimit = PlaybackService.equalizer.getBandLevelRange()[0];
            // Midpoint of the band range: -1500 and 1500 give 0. Integer division truncates toward
            // zero, so -1500 and 1501 also give 0.
            short average = (short) ((lowerBandLevelLimit + PlaybackService.equalizer.getBandLevelRange()[1]) / 2);

            bandValue.clear();
            for (short i = 0; i < PlaybackService.equalizer.getNumberOfBands(); i++) {
                bandValue.add(average);
            }
            gsonVal = new Gson().toJson(bandValue);
            // The seeded list is persisted at once, so later launches load it instead of seeding
            // again.
            sharedPreferences.edit().putString("gsoncustomeq", gsonVal).apply();
        }

        // While this screen is open, the hardware volume keys change music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Button btnResetEq = findViewById(R.id.btnResetEq);
        Button btnSaveEq = findViewById(R.id.btnSaveEq);
        btnResetEq.setOnClickListener(this);
        btnSaveEq.setOnClickListener(this);

        initEq();

    }

    //Button listener
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnSaveEq:
                String gsonString;
                bandValue.clear();
                for (short i = 0; i < PlaybackService.equalizer.getNumberOfBands(); i++) {
                    // Save reads the levels the equalizer is applying right now, which the seek
                    // bars keep in step. Whatever is playing, preset or custom, becomes the new
                    // custom set, and bandValue is updated for later resets.
                    bandValue.add(PlaybackService.equalizer.getBandLevel(i));
                }
                gsonString = new Gson().toJson(bandValue);
                // The remove and the put are two separate apply calls; the put comes last, so the
                // key ends up holding the new JSON.
                sharedPreferences.edit().remove("gsoncustomeq").apply();
                sharedPreferences.edit().putString("gsoncustomeq", gsonString).apply();

                break;
            case R.id.btnResetEq:
                // Reset reapplies the current spinner choice. A preset is reloaded from the
                // equalizer; otherwise the levels in bandValue are pushed back to each band.
                if(selectedEq < PlaybackService.equalizer.getNumberOfPresets()) {

                    PlaybackService.equalizer.usePreset((short) selectedEq);
                    final short numberOfBand = PlaybackService.equalizer.getNumberOfBands();
                    final short minEqualizerBandLevel = PlaybackService.equalizer.getBandLevelRange()[0];

                    for (int i = 0; i < numberOfBand; i++) {

                        // findViewById(i) returns band i's seek bar because initSeekBarBand set
                        // each bar's id to its band index.
                        SeekBar seekBar = findViewById(i);
                        // Example: with a range of -1500 to 1500, a level of 300 becomes progress
                        // 1800 out of a maximum of 3000.
                        int level = PlaybackService.equalizer.getBandLevel((short) i);
                        //make sure setProgress value start from 0 to maximum value
                        seekBar.setProgress(level - minEqualizerBandLevel);
                    }

                }else{
                    //apply custom eq value
                    final short minEqualizerBandLevel = PlaybackService.equalizer.getBandLevelRange()[0];
                    // An empty list leaves every band unchanged.
                    if(bandValue.size() != 0) {
                        for (short i = 0; i < PlaybackService.equalizer.getNumberOfBands(); i++) {
                            PlaybackService.equalizer.setBandLevel(i, bandValue.get(i));

                            SeekBar seekBar = findViewById(i);
                            int level = PlaybackService.equalizer.getBandLevel(i);
                            //make sure setProgress value start from 0 to maximum value
                            seekBar.setProgress(level - minEqualizerBandLevel);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the lines below still run during this
        // call.
        super.onBackPressed();
        prefs = getSharedPreferences("equalizer", Context.MODE_PRIVATE);
        prefs.edit().putInt("selectedEq",selectedEq).apply();

        // A local broadcast stays inside this app's process; it carries the action "equalizer" and
        // the extra presets=refresh.
        Intent intent = new Intent("equalizer");
        intent.putExtra("presets", "refresh");
        LocalBroadcastManager.getInstance(EqActivity.this).sendBroadcast(intent);

    }

    private void presetSelect(){
        presetNames = new ArrayList<>();
        //populate list of presets
        spinnerAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,presetNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(R.id.spinnerPreset);
        // Preset names fill positions 0 to n-1, so "Custom" lands at position n, which matches the
        // getNumberOfPresets checks.
        for(short i = 0; i < PlaybackService.equalizer.getNumberOfPresets(); i++) {
            presetNames.add(PlaybackService.equalizer.getPresetName(i));
        }
        presetNames.add("Custom");
        spinner.setAdapter(spinnerAdapter);
        //restore saved preset selection
        prefs = getSharedPreferences("equalizer", Context.MODE_PRIVATE);
        // The saved position is restored before the listener is attached. The spinner still
        // reports its initial selection to the listener once laid out, which applies that preset
        // or the custom levels when the screen opens.
        spinner.setSelection(prefs.getInt("selectedEq", 0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Kept in a field so that reset and the back press use the latest choice.
                selectedEq = pos;

                if(selectedEq < PlaybackService.equalizer.getNumberOfPresets()) {

                    PlaybackService.equalizer.usePreset((short) selectedEq);
                    final short numberOfBand = PlaybackService.equalizer.getNumberOfBands();
                    final short minEqualizerBandLevel = PlaybackService.equalizer.getBandLevelRange()[0];

                    for (int i = 0; i < numberOfBand; i++) {

                        // Each band's bar is found by its band-index id, as in onClick.
                        SeekBar seekBar = findViewById(i);
                        int level = PlaybackService.equalizer.getBandLevel((short) i);
                        //make sure setProgress value start from 0 to maximum value
                        seekBar.setProgress(level - minEqualizerBandLevel);
                    }

                }else{
                    //apply custom eq value
                    final short minEqualizerBandLevel = PlaybackService.equalizer.getBandLevelRange()[0];
                    if(bandValue.size() != 0) {
                        for (short i = 0; i < PlaybackService.equalizer.getNumberOfBands(); i++) {
                            // Writing the band and then moving the bar triggers the bar's
                            // listener, which writes the same level back to the band.
                            PlaybackService.equalizer.setBandLevel(i, bandValue.get(i));

                            SeekBar seekBar = findViewById(i);
                            int level = PlaybackService.equalizer.getBandLevel(i);
                            //make sure setProgress value start from 0 to maximum value
                            seekBar.setProgress(level - minEqualizerBandLevel);
                        }
                    }

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void initEq(){
        LinearLayout linearLayout = findViewById(R.id.layoutEqualizer);

        // Each band appends two rows in band order: a frequency label, then a row holding the min
        // label, the seek bar and the max label.
        for(short i = 0; i < availableBands ; i++){
            //get text view showing frequency for each band and add layout
            TextView freqTextView = new TextView(this);
            // getCenterFreq returns milliHertz, so dividing by 1000 gives whole Hz: 60000 shows
            // "60 Hz".
            freqTextView.setText((PlaybackService.equalizer.getCenterFreq(i) / 1000) + " Hz");
            freqTextView.setTextColor(getResources().getColor(R.color.colorWhite));
            freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            freqTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.addView(freqTextView);

            //initialize textViews on minimum band level and maximum band level
            final TextView minVolumeText = initMinLevel(lowerBandLevelLimit);
            final TextView maxVolumeText = initMaxLevel(upperBandLevelLimit);

            //linear layout to cater minimum, slide bar and maximum volume
            LinearLayout seekBarLayout = new LinearLayout(this);
            seekBarLayout.setOrientation(LinearLayout.HORIZONTAL);

            //seekbar for each band
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the seek bar take the width left over by the two labels.
            layoutParams.weight = 1;
            SeekBar seekBar = initSeekBarBand(i, layoutParams, upperBandLevelLimit, lowerBandLevelLimit);

            //add text view and seekbar to linear layout for seekbar
            seekBarLayout.addView(minVolumeText);
            seekBarLayout.addView(seekBar);
            seekBarLayout.addView(maxVolumeText);
            linearLayout.addView(seekBarLayout);

        }
        // The spinner is set up once, after every band's seek bar exists, since selecting a preset
        // moves all of them.
        presetSelect();
    }

    @SuppressLint("SetTextI18n")
    private TextView initMinLevel(short lowerBandLevelLimit){
        TextView minVolumeText = new TextView(this);
        minVolumeText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Levels are in millibels, so dividing by 100 gives whole decibels: -1500 shows "-15 dB".
        minVolumeText.setText((lowerBandLevelLimit / 100) + " dB");
        minVolumeText.setTextColor(getResources().getColor(R.color.colorWhite));

        return minVolumeText;
    }

    @SuppressLint("SetTextI18n")
    private TextView initMaxLevel(short upperBandLevelLimit){
        TextView maxVolumeText = new TextView(this);
        maxVolumeText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        maxVolumeText.setText((upperBandLevelLimit / 100) + " dB");
        maxVolumeText.setTextColor(getResources().getColor(R.color.colorWhite));

        return maxVolumeText;
    }

    private SeekBar initSeekBarBand(final short bandIndex, LinearLayout.LayoutParams layoutParams,short upperBandLevelLimit, final short lowerBandLevelLimit){
        SeekBar seekBarBand = new SeekBar(this);
        seekBarBand.setId(bandIndex); //band index is needed to control which band to change level later
        seekBarBand.setLayoutParams(layoutParams);
        // Example: a range of -1500 to 1500 gives a maximum of 3000.
        seekBarBand.setMax(upperBandLevelLimit - lowerBandLevelLimit); //set level range of the band
        seekBarBand.setProgress(PlaybackService.equalizer.getBandLevel(bandIndex) - lowerBandLevelLimit); //current level of the band

        seekBarBand.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Undoes the offset: progress 1800 with a lowest level of -1500 sets 300. This
                // runs for user drags and for setProgress calls alike, because b is not checked.
                PlaybackService.equalizer.setBandLevel(bandIndex, (short) (i + lowerBandLevelLimit )); //set current level of the band
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return seekBarBand;

    }

}
