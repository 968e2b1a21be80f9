/*
 * Checks EqActivity's band and preset controls, and that MainActivity applies the choice
 * EqActivity stores in shared preferences. Levels are in millibels, and each band's seek bar shows
 * level + 1500, so progress 0–3000 covers -1500 to 1500 mB (-15 to 15 dB). Tests open the screen
 * from the main equalizer button, pick spinner entries and compare the equalizer with the seek
 * bars.
 */
package com.lantanor.truesymphonymusicplayer;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EqualizerTest extends AppHarness {
    /**
     * Expected levels per band, in millibels, for preset index 4 (Rock) and index 1 (Classical).
     */
    private static final short[] ROCK = {500, 300, -100, 300, 500};
    private static final short[] CLASSICAL = {500, 300, -200, 400, 400};

    @Test
    public void eqScreenShowsBandsAndPresetsAndMainActivityAppliesTheKeptChoice() {
        start();
        assertTrue(PlaybackService.equalizer.getEnabled());
        EqActivity eq = openEq();
        LinearLayout bands = eq.findViewById(R.id.layoutEqualizer);
        // Frequency labels and band rows alternate: 5 bands give 10 children, with a label at even
        // positions and its band row at the odd position after it.
        assertEquals(10, bands.getChildCount());
        assertEquals("60 Hz", ((TextView) bands.getChildAt(0)).getText().toString());
        assertEquals("14000 Hz", ((TextView) bands.getChildAt(8)).getText().toString());
        LinearLayout firstBand = (LinearLayout) bands.getChildAt(1);
        assertEquals("-15 dB", ((TextView) firstBand.getChildAt(0)).getText().toString());
        assertEquals(3000, ((SeekBar) firstBand.getChildAt(1)).getMax());
        assertEquals("15 dB", ((TextView) firstBand.getChildAt(2)).getText().toString());
        Spinner presets = eq.findViewById(R.id.spinnerPreset);
        assertEquals(6, presets.getCount());
        assertEquals("Rock", presets.getItemAtPosition(4));
        assertEquals("Custom", presets.getItemAtPosition(5));

        select(eq, 4);
        assertLevels(eq, ROCK);
        ((SeekBar) eq.findViewById(0)).setProgress(0);
        eq.onBackPressed();
        run();
        assertEquals(4, eq.getSharedPreferences("equalizer", Context.MODE_PRIVATE).getInt("selectedEq", 0));
        assertLevels(null, ROCK);
    }

    @Test
    public void presetAndCustomSelectionsSetTheBandsAndResetRestoresThem() {
        // Stored before start, so applyEqualizer in onCreate picks preset 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("equalizer", Context.MODE_PRIVATE).edit().putInt("selectedEq", 1).apply();
        start();
        assertLevels(null, CLASSICAL);
        EqActivity eq = openEq();
        select(eq, 5);
        assertLevels(eq, new short[]{0, 0, 0, 0, 0});

        short[] custom = {-700, 200, 0, 900, -1500};
        for (int band = 0; band < custom.length; band++) {
            ((SeekBar) eq.findViewById(band)).setProgress(custom[band] + 1500);
        }
        eq.findViewById(R.id.btnSaveEq).performClick();
        ((SeekBar) eq.findViewById(3)).setProgress(0);
        // Reset after Save brings back the saved Custom levels and undoes band 3's unsaved move to
        // progress 0.
        eq.findViewById(R.id.btnResetEq).performClick();
        assertLevels(eq, custom);

        select(eq, 4);
        ((SeekBar) eq.findViewById(0)).setProgress(0);
        eq.findViewById(R.id.btnResetEq).performClick();
        assertLevels(eq, ROCK);

        // leaving with Custom chosen: MainActivity applies the saved levels over whatever is set
        select(eq, 5);
        eq.onBackPressed();
        // Applied after leaving but before the looper runs, so the levels asserted below can only
        // come from MainActivity reapplying Custom.
        PlaybackService.equalizer.usePreset((short) 3);
        run();
        assertLevels(null, custom);
    }

    private EqActivity openEq() {
        press(R.id.btnEq);
        // The button only records the intent, so EqActivity is built from that recorded intent.
        ActivityController<EqActivity> eq = Robolectric.buildActivity(EqActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        run();
        return eq.get();
    }

    private void select(EqActivity eq, int position) {
        ((Spinner) eq.findViewById(R.id.spinnerPreset)).setSelection(position);
        run();
    }

    /** Checks the equalizer's band levels and, when a screen is given, its seek bars. */
    private static void assertLevels(EqActivity eq, short[] levels) {
        for (short band = 0; band < levels.length; band++) {
            assertEquals(levels[band], PlaybackService.equalizer.getBandLevel(band));
            if (eq != null) {
                // Example: a level of 500 must show as progress 2000.
                assertEquals(levels[band] + 1500, ((SeekBar) eq.findViewById(band)).getProgress());
            }
        }
    }
}
