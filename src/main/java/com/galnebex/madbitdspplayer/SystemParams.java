/*
 * Holds system-level settings as plain package-visible fields with no behaviour; source_priority
 * starts as four zeroed entries.
 */
package com.galnebex.madbitdspplayer;

public class SystemParams {
    int noise_thresh;
    int analog_preamp;
    int RCA_in;
    boolean analog_digital_mix; // true - mix,  false - digital or analog logic
    int mix_dig_reduce;
    int source_analog_threshold_db;
    int source_default;
    boolean source_activate_REM_by_signal;
    int rem_on_delay_sec;
    int[] source_priority = new int[4];

}
