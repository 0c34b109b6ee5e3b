/*
 * Holds one channel's DSP settings as public fields: input source switches, level, delay, channel
 * type, mute, solo, phase and delay/level sync flags, high- and low-pass filter settings, and
 * parametric EQ bands stored as parallel arrays indexed by band. The MyCallback method is
 * implemented with an empty body.
 */
package com.galnebex.madbitdspplayer;

public class DSPChannel implements MyCallback {
    public final int EQ_COUNT = 8;

    public boolean source_analog_1;
    public boolean source_analog_2;
    public boolean source_analog_3;
    public boolean source_analog_4;
    public boolean source_analog_5;
    public boolean source_analog_6;
    public boolean source_dig_l;
    public boolean source_dig_r;

    public float level;
    public float delay_ms;
    /**
     * Values 0 to 10 index DSPActivity's labels, and 100 marks a subwoofer.
     */
    public int channel_type;
    public boolean mute;
    public boolean solo;
    public boolean phase180;
    public boolean syncro_delay_level;

    public int hpf_freq = 10;
    public int hpf_slope = 0;
    public int hpf_type = 0;
    public int lpf_freq = 20000;
    public int lpf_slope = 0;
    public int lpf_type = 0;
    public int[] eq_freq = {25, 50, 100, 500, 1000, 5000, 10000, 16000};
    public float[] eq_gain = new float[EQ_COUNT];
    public float[] eq_Q = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    public boolean[] eq_enable = {false, false, false, false, false, false, false, false};

    @Override
    public void onCallback(byte[] arr) {

    }
}
