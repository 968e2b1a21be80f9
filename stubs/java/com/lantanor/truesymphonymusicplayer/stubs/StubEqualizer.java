/*
 * Stand-in for the audio device's equalizer. Robolectric's own shadow reports five bands, no
 * presets and a level range of 0..0; this one answers like a device: five bands from 60 Hz to
 * 14 kHz, levels from -15 dB to +15 dB, and five presets that set every band when used. Registered
 * in src/test/resources/robolectric.properties.
 */
package com.lantanor.truesymphonymusicplayer.stubs;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Implements(Equalizer.class)
public class StubEqualizer extends ShadowEqualizer {
    private static final int[] CENTER_FREQ = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESET_NAMES = {"Normal", "Classical", "Dance", "Flat", "Rock"};
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300},
            {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0},
            {500, 300, -100, 300, 500}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        parameter.order(ByteOrder.nativeOrder());
        int argument = parameter.limit() >= 8 ? parameter.getInt(4) : 0;
        ByteBuffer value = ByteBuffer.allocate(Equalizer.PARAM_STRING_SIZE_MAX).order(ByteOrder.nativeOrder());
        switch (parameter.getInt(0)) {
            case Equalizer.PARAM_NUM_BANDS:
                value.putShort((short) CENTER_FREQ.length);
                break;
            case Equalizer.PARAM_LEVEL_RANGE:
                value.putShort((short) -1500).putShort((short) 1500);
                break;
            case Equalizer.PARAM_CENTER_FREQ:
                value.putInt(CENTER_FREQ[argument]);
                break;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                value.putShort((short) PRESET_NAMES.length);
                break;
            case Equalizer.PARAM_GET_PRESET_NAME:
                value.put(PRESET_NAMES[argument].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            default:
                return Optional.empty();
        }
        value.flip();
        return Optional.of(value);
    }

    /**
     * Using a preset sets each band to the preset's level, as a device does.
     */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer parameter = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        if (parameter.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            for (int band = 0; band < CENTER_FREQ.length; band++) {
                byte[] bandParam = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder())
                        .putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array();
                byte[] level = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(PRESET_LEVELS[preset][band]).array();
                super.native_setParameter(8, bandParam, 2, level);
            }
        }
        return super.native_setParameter(psize, param, vsize, value);
    }
}
