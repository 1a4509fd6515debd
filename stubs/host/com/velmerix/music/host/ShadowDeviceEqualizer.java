package com.velmerix.music.host;

// The Android host's equalizer, which Robolectric's ShadowEqualizer leaves mostly out (it knows
// only a band count: no level range, centre frequencies, presets or preset levels). A plain
// five-band equalizer like a phone's: levels -1500..1500 mB, centre frequencies 60 Hz to 14 kHz,
// ten named presets whose levels usePreset applies to the bands. Band levels and the current
// preset are kept by ShadowAudioEffect's parameter store. Test class path only; a test asks for it
// with @Config(shadows = ShadowDeviceEqualizer.class).

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Implements(Equalizer.class)
public class ShadowDeviceEqualizer extends ShadowAudioEffect {
    private static final short MIN_LEVEL = -1500;
    private static final short MAX_LEVEL = 1500;
    /** Centre frequencies in milliHertz, as the effect reports them. */
    private static final int[] CENTER_FREQS = {60000, 230000, 910000, 3600000, 14000000};
    private static final String[] PRESET_NAMES = {"Normal", "Classical", "Dance", "Flat", "Folk",
            "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    /** Band levels in millibels, one row a preset. */
    private static final short[][] PRESET_LEVELS = {
            {300, 0, 0, 0, 300},
            {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100},
            {0, 0, 0, 0, 0},
            {300, 0, 0, 200, -100},
            {400, 100, 900, 300, 0},
            {500, 300, 0, 100, 300},
            {400, 200, -200, 200, 500},
            {-100, 200, 500, 100, -200},
            {500, 300, -100, 300, 500},
    };

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int param = key.getInt(0);
        int arg = key.limit() >= 8 ? key.getInt(4) : -1;
        switch (param) {
            case Equalizer.PARAM_NUM_BANDS:
                return Optional.of(shorts((short) CENTER_FREQS.length));
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(shorts(MIN_LEVEL, MAX_LEVEL));
            case Equalizer.PARAM_BAND_LEVEL:
                return Optional.of(shorts((short) 0));
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(ints(CENTER_FREQS[arg]));
            case Equalizer.PARAM_BAND_FREQ_RANGE:
                return Optional.of(ints(arg == 0 ? 0 : (CENTER_FREQS[arg - 1] + CENTER_FREQS[arg]) / 2,
                        arg == CENTER_FREQS.length - 1 ? 20000000 : (CENTER_FREQS[arg] + CENTER_FREQS[arg + 1]) / 2));
            case Equalizer.PARAM_CURRENT_PRESET:
                return Optional.of(shorts((short) -1));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(shorts((short) PRESET_NAMES.length));
            case Equalizer.PARAM_GET_PRESET_NAME:
                // NUL-terminated, as the effect writes it into the caller's reused buffer.
                byte[] name = PRESET_NAMES[arg].getBytes(StandardCharsets.ISO_8859_1);
                return Optional.of(ByteBuffer.wrap(java.util.Arrays.copyOf(name, name.length + 1)));
            default:
                return Optional.empty();
        }
    }

    /** Stores the parameter; choosing a preset also sets every band to the preset's level. */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int status = super.native_setParameter(psize, param, vsize, value);
        ByteBuffer key = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        if (status == 0 && key.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            short preset = ByteBuffer.wrap(value, 0, vsize).order(ByteOrder.nativeOrder()).getShort(0);
            if (preset >= 0 && preset < PRESET_LEVELS.length) {
                for (int band = 0; band < CENTER_FREQS.length; band++) {
                    byte[] bandKey = ints(Equalizer.PARAM_BAND_LEVEL, band).array();
                    byte[] level = shorts(PRESET_LEVELS[preset][band]).array();
                    super.native_setParameter(bandKey.length, bandKey, level.length, level);
                }
            }
        }
        return status;
    }

    private static ByteBuffer shorts(short... values) {
        ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (short value : values) buffer.putShort(value);
        buffer.rewind();
        return buffer;
    }

    private static ByteBuffer ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
        for (int value : values) buffer.putInt(value);
        buffer.rewind();
        return buffer;
    }
}
