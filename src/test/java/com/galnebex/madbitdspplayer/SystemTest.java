/*
 * Drives the system tab of DSPActivity and checks the bytes the shared DspDevice ends up holding
 * in its system, preset, IR and wheel arrays, along with what the app shows or reads back. Writes
 * reach the device asynchronously, so results are polled with waitFor instead of being asserted at
 * once. The device object outlives each test, so several tests read a starting value first and
 * assert relative to it.
 */
package com.galnebex.madbitdspplayer;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 11: the system page. The system block that the device stores: 1-4 source priorities, 5 the
 * default source, 6 mix reduce, 7 mix, 8 REM by signal, 9 threshold, 10 REM delay, 12 noise, 13 preamp.
 */
public class SystemTest extends WithDevice {
    private DSPActivity dsp;

    @Before
    public void openSystem() {
        dsp = openDsp(R.id.btn_system);
    }

    private String label(int id) {
        return text(dsp.findViewById(id));
    }

    @Test
    public void settingsAreWrittenFiveSecondsAfterTheLastChange() {
        // system[1] is the first source priority. The two clicks 3 s apart leave 6 s since the
        // first change but only 3 s since the last.
        int first = device.system[1];
        click(dsp.findViewById(R.id.btn_source1));
        idle(3000);
        click(dsp.findViewById(R.id.btn_source2));
        idle(3000);
        // The value is still unchanged after 6 s, so each change restarts the delay instead of the
        // write going out 5 s after the first one.
        assertEquals(first, device.system[1]);
        // The first button moved on by one, wrapping at 4: a starting value of 3 is expected to
        // become 0.
        waitFor("the write", () -> device.system[1] == (first + 1) % 4);
        assertTrue(ShadowToast.showedToast("Запись системных настроек"));
    }

    @Test
    public void sourceButtonsCycleAndTheDefaultIncludesTheLastActive() {
        String[] names = {"Аналог", "Плеер", "USB audio", "Цифра"};
        // The starting point comes from the app's own copy of the fourth priority.
        int priority = Global.madbit_io.sys_params.source_priority[3];
        for (int i = 1; i <= 4; i++) {
            click(dsp.findViewById(R.id.btn_source4));
            // Four clicks take the label once round. With priority 3, the first click shows
            // names[0].
            assertEquals(names[(priority + i) % 4], label(R.id.btn_source4));
        }
        String[] defaults = {"Аналог", "Плеер", "USB audio", "Цифра", "Последний активный"};
        // The default button's start is found from its label. Five clicks bring it back; from
        // index 4, the first click shows index 0.
        int at = java.util.Arrays.asList(defaults).indexOf(label(R.id.btn_source_default));
        for (int i = 1; i <= 5; i++) {
            click(dsp.findViewById(R.id.btn_source_default));
            assertEquals(defaults[(at + i) % 5], label(R.id.btn_source_default));
        }
    }

    @Test
    public void checkboxesAndBarsAreWrittenAndReadBackWhole() {
        // tap toggles each box, and the device check below expects both set, so both must start
        // cleared.
        tap(dsp.findViewById(R.id.ch_analog_digital_mix));
        tap(dsp.findViewById(R.id.ch_source_activate_REM_by_signal));
        // Progress 60 shows -40 dB while the device stores 40 in byte 9. Likewise, progress 14
        // shows 6 dB and stores 6, and progress 0 shows 1 s and stores 1.
        touch(dsp.findViewById(R.id.seek_threshold), 60);
        touch(dsp.findViewById(R.id.seek_mix_dig_reduce), 14);
        touch(dsp.findViewById(R.id.seek_rem_delay), 0);
        // Progress 25 is stored as 250 in byte 12. The & 0xFF below is needed because Java bytes
        // are signed and 250 reads back as -6.
        touch(dsp.findViewById(R.id.seek_noise_thresh), 25);
        touch(dsp.findViewById(R.id.seek_analog_preamp), 12);
        assertEquals("-40дБ", label(R.id.tw_threshold));
        assertEquals("6дБ", label(R.id.tw_mix_dig_reduce));
        assertEquals("1сек.", label(R.id.tw_rem_delay));
        waitFor("the write", () -> device.system[7] == 1 && device.system[8] == 1 && device.system[9] == 40
                && device.system[6] == 6 && device.system[10] == 1 && (device.system[12] & 0xFF) == 250 && device.system[13] == 12);

        SystemParams sent = Global.madbit_io.sys_params;
        // With a fresh object, every field compared below must come from the device's reply to
        // command 4, which returns the stored system block.
        Global.madbit_io.sys_params = new SystemParams();
        Global.madbit_io.sendCMD((byte) 4);
        // noise_thresh is polled because the write set it to 250.
        waitFor("the read back", () -> Global.madbit_io.sys_params.noise_thresh == 250);
        SystemParams read = Global.madbit_io.sys_params;
        assertEquals(sent.source_analog_threshold_db, read.source_analog_threshold_db);
        assertEquals(sent.mix_dig_reduce, read.mix_dig_reduce);
        assertEquals(sent.rem_on_delay_sec, read.rem_on_delay_sec);
        assertEquals(sent.analog_preamp, read.analog_preamp);
        assertEquals(sent.source_default, read.source_default);
        assertTrue(read.analog_digital_mix && read.source_activate_REM_by_signal);
        // The arrays are compared as strings, since assertEquals on two arrays compares
        // references.
        assertEquals(java.util.Arrays.toString(sent.source_priority), java.util.Arrays.toString(read.source_priority));
    }

    @Test
    public void passwordIsSentOnlyWhenBothFieldsMatch() {
        ((EditText) dsp.findViewById(R.id.ed_bt_pass1)).setText("1234");
        ((EditText) dsp.findViewById(R.id.ed_bt_pass2)).setText("1243");
        click(dsp.findViewById(R.id.btn_bt_pass_save));
        assertEquals("Пароли не совпадают!", ShadowToast.getTextOfLatestToast());
        ((EditText) dsp.findViewById(R.id.ed_bt_pass2)).setText("1234");
        click(dsp.findViewById(R.id.btn_bt_pass_save));
        waitFor("the password", () -> device.password.equals("1234"));
    }

    @Test
    public void presetIsSavedAndResetOnlyWhenBothBoxesAreTicked() {
        click(dsp.findViewById(R.id.btn_preset_save));
        waitFor("the save", () -> ShadowToast.showedToast("Пресет записан успешно"));

        // This edit gives the reset something to undo. u16(0, 18) reads channel 0's bytes 18 and
        // 19 low byte first, so 99 is stored as 99, 0.
        Global.madbit_io.channels[0].hpf_freq = 99;
        Global.madbit_io.send_preset();
        waitFor("the edit", () -> u16(0, 18) == 99);
        // With neither protect box ticked, or only one, the reset must leave 99 in place.
        tap(dsp.findViewById(R.id.btn_preset_preset_reset));
        tap(dsp.findViewById(R.id.ch_preset_reset_protect1));
        tap(dsp.findViewById(R.id.btn_preset_preset_reset));
        idle(500);
        assertEquals(99, u16(0, 18));
        tap(dsp.findViewById(R.id.ch_preset_reset_protect2));
        // With both boxes ticked, the device rebuilds the preset from DSPChannel defaults under
        // the same name, which brings the high-pass back to 10 on both sides.
        tap(dsp.findViewById(R.id.btn_preset_preset_reset));
        waitFor("the reset", () -> ShadowToast.showedToast("Пресет сброшен") && Global.madbit_io.channels[0].hpf_freq == 10);
        assertEquals(10, u16(0, 18));
        assertFalse(dsp.findViewById(R.id.btn_preset_preset_reset).isClickable());
    }

    @Test
    public void typeBoxGoesIntoThePreset() {
        boolean was = Global.madbit_io.can_change_type_1_4_channel;
        tap(dsp.findViewById(R.id.ch_type_protect));
        // Byte 24 of the stored preset is expected to hold the inverse of the flag read before the
        // tap: true gives 0.
        waitFor("the preset", () -> device.presets[device.currentPreset][24] == (was ? 0 : 1));
    }

    @Test
    public void remoteCodesAreLearntRecognisedDeletedAndWritten() {
        ListView ir = dsp.findViewById(R.id.list_files);
        click(row(ir, 0).findViewById(R.id.btn_ir_edit));
        assertEquals(0xFF701E1F, background(row(ir, 0)));
        device.pressIr(0x1234);
        // The device reports 0x1234 as four little-endian bytes, and the label shows it in decimal
        // as 4660.
        waitFor("the learnt code", () -> text(row(ir, 0).findViewById(R.id.tw_ir_name_code)).equals("Громкость+ [4660]"));
        // Row 0's code sits in IR bytes 4 and 5, low byte first.
        waitFor("the write", () -> device.ir[4] == 0x34 && device.ir[5] == 0x12);
        assertTrue(ShadowToast.showedToast("Запись настроек ИК пульта"));
        device.pressIr(0x1234);
        // Pressing the learnt code again marks the row as recognised in another colour.
        waitFor("the recognised code", () -> background(row(ir, 0)) == 0xFF303F9F);
        click(row(ir, 0).findViewById(R.id.btn_ir_delete));
        waitFor("the deleted code", () -> device.ir[4] == 0 && device.ir[5] == 0);

        ListView wheel = dsp.findViewById(R.id.list_wheel);
        // Row 2 of the wheel list learns code 100, which lands in wheel byte 6.
        click(row(wheel, 2).findViewById(R.id.btn_ir_edit));
        device.pressWheel(100);
        waitFor("the wheel code", () -> device.wheel[6] == 100);
        device.pressWheel(108);
        // The test expects code 108 to count as row 2's button even though 100 was learnt.
        waitFor("the recognised button", () -> background(row(wheel, 2)) == 0xFF303F9F);
    }
}
