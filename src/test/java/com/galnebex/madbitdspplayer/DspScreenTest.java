/*
 * Drives DSPActivity through Robolectric against the stubbed device that WithDevice supplies. Each
 * test checks what the screen shows and the bytes that land in a channel's block on the device.
 * Most tests open a page with openDsp, pick a channel, act on a view and then poll with waitFor,
 * because the device is updated after the click rather than during it. The read-back test also
 * puts a blank channel model into Global.madbit_io and asks the device for the block again, so
 * encoding and parsing are both checked in one round trip.
 */
package com.galnebex.madbitdspplayer;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import devicestub.DspDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 6, 7, 12 and 13: the DSP screen, the sources page, the preset block, and IRFragment. */
public class DspScreenTest extends WithDevice {

    /**
     * There are ten channels and they wrap: minus from channel 0 lands on 9, and plus from 9
     * returns to 0. The label is one-based, so channel 0 reads "[1]".
     */
    @Test
    public void channelButtonsWrapAndTappingTheLabelCyclesTheType() {
        DSPActivity dsp = openDsp(R.id.btn_sources);
        View label = dsp.findViewById(R.id.channel_name);
        channel(dsp, 0);
        waitFor("the label", () -> text(label).equals("Канал [1]"));
        click(dsp.findViewById(R.id.btn_ch_minus));
        assertEquals(9, Global.madbit_io.current_channel);
        click(dsp.findViewById(R.id.btn_ch_plus));
        assertEquals(0, Global.madbit_io.current_channel);

        // Each tap on the label moves to the next type, and byte 78 of the block follows the type
        // index. One tap gives 1, ten more reach the subwoofer type, and the twelfth tap wraps
        // back to the first type and to 0, so there are twelve types.
        click(label);
        waitFor("the type", () -> text(label).equals("ВЧ левый [1]"));
        waitFor("the device", () -> at(0, 78) == 1);
        for (int i = 1; i < 11; i++) click(label);
        waitFor("the subwoofer type", () -> text(label).equals("Сабвуфер [1]"));
        click(label);
        waitFor("the first type again", () -> text(label).equals("Канал [1]"));
        waitFor("the device", () -> at(0, 78) == 0);
    }

    @Test
    public void tabsShowTheirPagesAndTheSystemPageHidesTheChannelBar() {
        DSPActivity dsp = openDsp(R.id.btn_eq);
        assertTrue(dsp.findViewById(R.id.EQgraph).isShown());
        // 0xFF303F9F is the background the selected tab button gets.
        assertEquals(0xFF303F9F, background(dsp.findViewById(R.id.btn_eq)));
        click(dsp.findViewById(R.id.btn_system));
        idle(200);
        assertTrue(dsp.findViewById(R.id.btn_preset_save).isShown());
        // A zero-height top panel is how the system page hides the channel bar. Switching to the
        // crossover page must give it a positive height again.
        assertEquals(0, ((ConstraintLayout) dsp.findViewById(R.id.top_panel)).getHeight());
        click(dsp.findViewById(R.id.btn_xover));
        idle(200);
        assertTrue(dsp.findViewById(R.id.graph).isShown());
        assertTrue(dsp.findViewById(R.id.top_panel).getHeight() > 0);
    }

    @Test
    public void aRecreatedScreenHoldsOnlyItsOwnPages() {
        ActivityController<DSPActivity> controller = Robolectric.buildActivity(DSPActivity.class).setup();
        click(controller.get().findViewById(R.id.btn_eq));
        // The count is taken before recreate so the check after it shows the pages were not added
        // a second time on top of the restored ones.
        int fragments = controller.get().getFragmentManager().getFragments().size();
        controller.recreate();
        idle(200);
        DSPActivity dsp = controller.get();
        assertEquals(fragments, dsp.getFragmentManager().getFragments().size());
        assertTrue(dsp.findViewById(R.id.EQgraph).isShown());
        click(dsp.findViewById(R.id.btn_system));
        idle(200);
        assertFalse(dsp.findViewById(R.id.EQgraph).isShown());
    }

    @Test
    public void sourcesPageSetsInputsAndRenamesThePreset() {
        DSPActivity dsp = openDsp(R.id.btn_sources);
        channel(dsp, 1);
        CheckBox analog2 = dsp.findViewById(R.id.check_analog_2);
        boolean was = analog2.isChecked();
        click(analog2);
        // Byte 1 of channel 1's block must follow the checkbox, whichever state it started in.
        waitFor("the input", () -> at(1, 1) == (was ? 0 : 1));

        type(dsp.findViewById(R.id.edPresetName), "Дача");
        // The new name has to reach both the preset stored on the device and the main screen's
        // preset list, where entries read as a one-based number, a dot and the name.
        waitFor("the name", () -> DspDevice.presetName(device.presets[device.currentPreset]).equals("Дача"));
        waitFor("the RUX list", () -> ((ListView) main.findViewById(R.id.list_presets))
                .getItemAtPosition(device.currentPreset).equals((device.currentPreset + 1) + ". Дача"));
    }

    /**
     * Mute is clicked, the other fields are set straight on the model, and then solo is clicked.
     * Right after the solo click byte 12 must not yet hold 1, and the later write carries mute and
     * solo together, so the edits go out as one batch rather than one write per click.
     */
    @Test
    public void editsGoOutTogetherAfterHalfASecondAndReadBackWhole() {
        DSPActivity dsp = openDsp(R.id.btn_outputs);
        channel(dsp, 3);
        DSPChannel c = Global.madbit_io.channels[3];
        click(dsp.findViewById(R.id.ch_mute));
        c.level = -7.25f;
        c.delay_ms = 3.5f;
        c.hpf_freq = 80; c.hpf_type = 1; c.hpf_slope = 2;
        c.lpf_freq = 5000; c.lpf_type = 2; c.lpf_slope = 4;
        c.eq_freq[2] = 315; c.eq_gain[2] = -4.4f; c.eq_Q[2] = 2.5f; c.eq_enable[2] = true;
        c.channel_type = 5; c.phase180 = true; c.source_dig_r = true;
        click(dsp.findViewById(R.id.ch_solo));
        assertNotEquals(1, at(3, 12));
        waitFor("one write with both edits", () -> at(3, 12) == 1 && at(3, 79) == 1);
        // Delay is sent in samples: 3.5 ms at 44.1 kHz is 154.35 samples, stored as 154.
        assertEquals(154, u16(3, 16));

        // After the model is replaced with a blank channel and command 2 is sent, the fields
        // checked below can only come from what the device returns, not from the values set above.
        Global.madbit_io.channels[3] = new DSPChannel();
        Global.madbit_io.sendCMD((byte) 2);
        waitFor("the read back", () -> Global.madbit_io.channels[3].hpf_freq == 80);
        DSPChannel r = Global.madbit_io.channels[3];
        assertEquals(-7.25f, r.level, 0);
        // Delay may differ by one sample (1/44.1 ms) after the trip through whole samples. The
        // level must be exact because -7.25 dB is a whole number of quarter decibels.
        assertEquals(3.5f, r.delay_ms, 1 / 44.1f);
        assertEquals(1, r.hpf_type); assertEquals(2, r.hpf_slope);
        assertEquals(5000, r.lpf_freq); assertEquals(2, r.lpf_type); assertEquals(4, r.lpf_slope);
        assertEquals(315, r.eq_freq[2]); assertEquals(-4.4f, r.eq_gain[2], 1e-6); assertEquals(2.5f, r.eq_Q[2], 1e-6);
        assertTrue(r.eq_enable[2] && r.mute && r.solo && r.phase180 && r.source_dig_r);
        assertEquals(5, r.channel_type);
    }

    @Test
    public void irPageListsItsActions() {
        IRFragment ir = new IRFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ir).commitNow();
        idle(100);
        ListView list = (ListView) ir.getView();
        assertTrue(list.isShown());
        // The IR page is a bare ListView of eleven actions, checked at both ends.
        assertEquals(11, list.getCount());
        assertEquals("Трек+", list.getItemAtPosition(0));
        assertEquals("Предустановка+", list.getItemAtPosition(10));
    }
}
