/*
 * Holds one clipboard copy of a preset's DSP settings. Copy snapshots the current preset number,
 * its name, the can_change_type_1_4_channel flag and every channel's settings from the shared
 * Global.madbit_io into its own DSPChannel objects and marks itself non-empty, while Clear only
 * marks it empty again. Paste writes the snapshot back into Global.madbit_io, stores the copied
 * name in the current preset's presets_names slot and calls send_preset. Paste does not test the
 * empty flag, so isEmpty is how a caller tells whether Copy has run since the last Clear.
 */
package com.galnebex.madbitdspplayer;

public class CopyPreset
{
    private DSPChannel[] channels;
    private boolean empty =true;
    public boolean isEmpty() { return empty; }
    /**
     * Number of the preset that was current during Copy; Paste does not use it, so it is read only
     * through get_num_preset.
     */
    private int copy_preset_number =0;
    public int get_num_preset() { return copy_preset_number; }

    /**
     * Channel values stay in place; only the flag changes.
     */
    public void Clear()
    {
        empty=true;
    }

    private boolean can_change_type_1_4_channel=false;
    private String current_preset_name="";

    /**
     * Allocates the channels_count snapshot channels once, and each Copy overwrites them in place.
     */
    CopyPreset()
    {
        channels = new DSPChannel[MadbitIO.channels_count];
        current_preset_name = "";
        for (int j = 0; j < MadbitIO.channels_count; j++)
        {
            channels[j]=new DSPChannel();
        }
    }

    /**
     * Copies field by field, and the EQ arrays element by element, instead of assigning live
     * DSPChannel or array references, so later edits to the live preset leave the snapshot
     * unchanged. empty is cleared only after every channel is copied.
     */
    public void Copy()
    {
        copy_preset_number =Global.madbit_io.current_preset;
        can_change_type_1_4_channel=Global.madbit_io.can_change_type_1_4_channel;
        current_preset_name=Global.madbit_io.current_preset_name;

        for (int i=0;i<MadbitIO.channels_count;i++) {
            channels[i].mute = Global.madbit_io.channels[i].mute;
            channels[i].solo = Global.madbit_io.channels[i].solo;
            channels[i].phase180 = Global.madbit_io.channels[i].phase180;
            channels[i].level = Global.madbit_io.channels[i].level;
            channels[i].delay_ms = Global.madbit_io.channels[i].delay_ms;
            channels[i].source_dig_l = Global.madbit_io.channels[i].source_dig_l;
            channels[i].source_dig_r = Global.madbit_io.channels[i].source_dig_r;
            channels[i].source_analog_1 = Global.madbit_io.channels[i].source_analog_1;
            channels[i].source_analog_2 = Global.madbit_io.channels[i].source_analog_2;
            channels[i].source_analog_3 = Global.madbit_io.channels[i].source_analog_3;
            channels[i].source_analog_4 = Global.madbit_io.channels[i].source_analog_4;
            channels[i].source_analog_5 = Global.madbit_io.channels[i].source_analog_5;
            channels[i].source_analog_6 = Global.madbit_io.channels[i].source_analog_6;
            channels[i].channel_type = Global.madbit_io.channels[i].channel_type;
            channels[i].syncro_delay_level = Global.madbit_io.channels[i].syncro_delay_level;

            channels[i].hpf_freq = Global.madbit_io.channels[i].hpf_freq;
            channels[i].hpf_slope = Global.madbit_io.channels[i].hpf_slope;
            channels[i].hpf_type = Global.madbit_io.channels[i].hpf_type;
            channels[i].lpf_freq = Global.madbit_io.channels[i].lpf_freq;
            channels[i].lpf_slope = Global.madbit_io.channels[i].lpf_slope;
            channels[i].lpf_type = Global.madbit_io.channels[i].lpf_type;

            for (int j = 0; j < channels[i].EQ_COUNT; j++)
            {
                channels[i].eq_freq[j] = Global.madbit_io.channels[i].eq_freq[j];
                channels[i].eq_gain[j] = Global.madbit_io.channels[i].eq_gain[j];
                channels[i].eq_Q[j] = Global.madbit_io.channels[i].eq_Q[j];
                channels[i].eq_enable[j] = Global.madbit_io.channels[i].eq_enable[j];
            }
        }
        empty=false;
    }
    /**
     * Writes into whichever preset is current now, not the one copied: copy preset 2 named X,
     * switch to preset 5 and paste, and preset 5 gets preset 2's settings and the name X.
     * current_preset itself is not changed.
     */
    public void Paste()
    {
        Global.madbit_io.can_change_type_1_4_channel=can_change_type_1_4_channel;
        Global.madbit_io.current_preset_name=current_preset_name;
        for (int i=0;i<MadbitIO.channels_count;i++) {
            Global.madbit_io.channels[i].mute = channels[i].mute;
            Global.madbit_io.channels[i].solo = channels[i].solo;
            Global.madbit_io.channels[i].phase180 = channels[i].phase180;
            Global.madbit_io.channels[i].level = channels[i].level;
            Global.madbit_io.channels[i].delay_ms = channels[i].delay_ms;
            Global.madbit_io.channels[i].source_dig_l = channels[i].source_dig_l;
            Global.madbit_io.channels[i].source_dig_r = channels[i].source_dig_r;
            Global.madbit_io.channels[i].source_analog_1 = channels[i].source_analog_1;
            Global.madbit_io.channels[i].source_analog_2 = channels[i].source_analog_2;
            Global.madbit_io.channels[i].source_analog_3 = channels[i].source_analog_3;
            Global.madbit_io.channels[i].source_analog_4 = channels[i].source_analog_4;
            Global.madbit_io.channels[i].source_analog_5 = channels[i].source_analog_5;
            Global.madbit_io.channels[i].source_analog_6 = channels[i].source_analog_6;
            Global.madbit_io.channels[i].channel_type = channels[i].channel_type;
            Global.madbit_io.channels[i].syncro_delay_level = channels[i].syncro_delay_level;

            Global.madbit_io.channels[i].hpf_freq = channels[i].hpf_freq;
            Global.madbit_io.channels[i].hpf_slope = channels[i].hpf_slope;
            Global.madbit_io.channels[i].hpf_type = channels[i].hpf_type;
            Global.madbit_io.channels[i].lpf_freq = channels[i].lpf_freq;
            Global.madbit_io.channels[i].lpf_slope = channels[i].lpf_slope;
            Global.madbit_io.channels[i].lpf_type = channels[i].lpf_type;

            for (int j = 0; j < channels[i].EQ_COUNT; j++)
            {
                Global.madbit_io.channels[i].eq_freq[j] = channels[i].eq_freq[j];
                Global.madbit_io.channels[i].eq_gain[j] = channels[i].eq_gain[j];
                Global.madbit_io.channels[i].eq_Q[j] = channels[i].eq_Q[j];
                Global.madbit_io.channels[i].eq_enable[j] = channels[i].eq_enable[j];
            }
        }

        // send_preset is called last, after every channel field and both name copies have been
        // written.
        Global.madbit_io.presets_names[Global.madbit_io.current_preset]=current_preset_name;
        Global.madbit_io.send_preset();
    }
}
