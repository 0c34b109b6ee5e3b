/*
 * Tests the EQ page of DSPActivity: choosing a band, stepping and typing frequency, gain and Q,
 * drawing the curve, and pair mode. Each test checks both the model in Global.madbit_io and the
 * bytes on the device. From the assertions, a band's frequency is a 16-bit value at offset 30,
 * gain is at 33 in fifths of a decibel, Q is at 34 in tenths, and the enable flag is at 35, each
 * moved by 6 per band. openEq runs before every test, so each one starts on the EQ page with the
 * three edit fields found.
 */
package com.galnebex.madbitdspplayer;

import android.view.View;
import android.widget.EditText;

import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 8: the EQ page. A band's bytes in the preset block start at 30 + 6 * band. */
public class EqTest extends WithDevice {
    private DSPActivity dsp;
    private EditText freq, gain, q;

    @Before
    public void openEq() {
        dsp = openDsp(R.id.btn_eq);
        freq = dsp.findViewById(R.id.ed_EQ_freq);
        gain = dsp.findViewById(R.id.ed_EQ_gain);
        q = dsp.findViewById(R.id.ed_EQ_Q);
    }

    /**
     * Picks the channel, then presses the next-band button until the model's current band equals
     * index. index must be a band the button can reach, or the loop never ends.
     */
    private void band(int channel, int index) {
        channel(dsp, channel);
        while (Global.madbit_io.current_eq != index) click(dsp.findViewById(R.id.btn_EQ_nump));
        idle(100);
    }

    private void button(int id) {
        click(dsp.findViewById(id));
    }

    @Test
    public void typedFrequencyReachesTheDevice() {
        band(0, 0);
        type(freq, "120");
        waitFor("the device", () -> u16(0, 30) == 120);
    }

    @Test
    public void bandButtonsGoByFrequencyAndWrapAround() {
        // Bands are shown one-based, so from band 0 plus shows 2. Two minuses go back to band 0
        // and then wrap to the last band, shown as 8 with 16000 Hz, and plus from there wraps to
        // 0, so there are eight bands.
        band(2, 0);
        button(R.id.btn_EQ_nump);
        assertEquals("2", text(dsp.findViewById(R.id.tw_EQ_num)));
        button(R.id.btn_EQ_numm);
        button(R.id.btn_EQ_numm);
        idle(100);
        assertEquals("8", text(dsp.findViewById(R.id.tw_EQ_num)));
        assertEquals("16000", text(freq));
        button(R.id.btn_EQ_nump);
        assertEquals(0, Global.madbit_io.current_eq);
    }

    @Test
    public void frequencyStepsByThirdOctaves() {
        band(4, 0);
        // One step up from the band's starting frequency gives 31 Hz. Three steps down stop at the
        // 20 Hz floor.
        button(R.id.btn_EQ_freqp);
        assertEquals(31, Global.madbit_io.channels[4].eq_freq[0]);
        for (int i = 0; i < 3; i++) button(R.id.btn_EQ_freqm);
        assertEquals(20, Global.madbit_io.channels[4].eq_freq[0]);
        // A typed value that is not on the step list moves to a neighbour: from 700, up gives 800
        // and down gives 500.
        type(freq, "700");
        button(R.id.btn_EQ_freqp);
        assertEquals(800, Global.madbit_io.channels[4].eq_freq[0]);
        type(freq, "700");
        button(R.id.btn_EQ_freqm);
        assertEquals(500, Global.madbit_io.channels[4].eq_freq[0]);
        // A typed value above 20000 is clamped in the field, and stepping up at that ceiling keeps
        // 20000.
        type(freq, "25000");
        assertEquals("20000", text(freq));
        button(R.id.btn_EQ_freqp);
        assertEquals(20000, Global.madbit_io.channels[4].eq_freq[0]);
        waitFor("the device", () -> u16(4, 30) == 20000);
    }

    @Test
    public void gainAndQAreSteppedRoundedAndClamped() {
        band(5, 0);
        DSPChannel c = Global.madbit_io.channels[5];
        button(R.id.btn_EQ_gainp);
        // Gain steps by 0.2 dB. Typed 3.47 is cut to 3.4, which the device gets as 17 (3.4 × 5).
        assertEquals(0.2f, c.eq_gain[0], 1e-6);
        type(gain, "3.47");
        assertEquals("3.4", text(gain));
        waitFor("the device", () -> at(5, 33) == 17);
        // -15 clamps to the -12.0 floor, and text that is not a number leaves the gain unchanged.
        type(gain, "-15");
        assertEquals("-12.0", text(gain));
        type(gain, "abc");
        assertEquals(-12f, c.eq_gain[0], 0);

        // Q has a floor of 0.1 and steps by 0.1 near it. From 1 the step is 0.5, so plus gives 1.5
        // and two minuses give 1.0 and then 0.5. Typed 12 clamps to 10, which the device gets as
        // 100 next to the gain byte -60.
        type(q, "0.04");
        assertEquals("0.1", text(q));
        button(R.id.btn_EQ_Qp);
        assertEquals(0.2f, c.eq_Q[0], 1e-6);
        type(q, "1");
        button(R.id.btn_EQ_Qp);
        assertEquals(1.5f, c.eq_Q[0], 1e-6);
        button(R.id.btn_EQ_Qm);
        button(R.id.btn_EQ_Qm);
        assertEquals(0.5f, c.eq_Q[0], 1e-6);
        type(q, "12");
        assertEquals(10f, c.eq_Q[0], 0);
        waitFor("the device", () -> at(5, 34) == 100 && at(5, 33) == -60);
    }

    @Test
    public void enabledBandsDrawTheCurveAndPairModeCopiesToTheNextChannel() {
        // Pair mode is switched on before the band is chosen, so edits on channel 6 also write
        // channel 7. The enable byte at 30 + 6*3 + 5 must be 1 on both channels, and channel 7's
        // gain byte must be 30, that is 6 dB × 5.
        click(dsp.findViewById(R.id.ch_eq_pair));
        band(6, 3);
        click(dsp.findViewById(R.id.ch_EQ_enable));
        type(gain, "6");
        idle(100);
        GraphView graph = dsp.findViewById(R.id.EQgraph);
        // Only band 3 is enabled, at +6 dB, so the drawn curve peaks at 6.
        assertEquals(6.0, graph.getSeries().get(0).getHighestValueY(), 1e-6);
        waitFor("both channels", () -> at(6, 30 + 6 * 3 + 5) == 1 && at(7, 30 + 6 * 3 + 5) == 1 && at(7, 30 + 6 * 3 + 3) == 30);

        channel(dsp, 7);
        idle(100);
        // While the pair is on, channel 7's own controls are hidden and the label names its source
        // channel one-based. Turning pair mode off shows the controls again.
        assertEquals(View.INVISIBLE, dsp.findViewById(R.id.lay_eq_params).getVisibility());
        assertEquals("Будет скопирован с Канала 7", text(dsp.findViewById(R.id.txt_eq_blocked)));
        click(dsp.findViewById(R.id.ch_eq_pair));
        idle(100);
        assertEquals(View.VISIBLE, dsp.findViewById(R.id.lay_eq_params).getVisibility());
    }
}
