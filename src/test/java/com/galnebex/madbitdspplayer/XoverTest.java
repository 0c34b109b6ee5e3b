/*
 * Drives the crossover tab and checks the filter bytes that reach the device's stored preset. Each
 * test first selects a channel with channel(), which presses the next-channel button until the
 * app's current channel matches. It then types frequencies, each ending in Enter, or touches bars,
 * and polls the device.
 */
package com.galnebex.madbitdspplayer;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Iterator;

import static org.junit.Assert.assertEquals;

/**
 * Job 9: the crossover page. Block bytes: high-pass at 18 (freq, type, slope * 6, on), low-pass
 * at 24.
 */
public class XoverTest extends WithDevice {
    private DSPActivity dsp;
    private EditText hpf, lpf;

    @Before
    public void openXover() {
        dsp = openDsp(R.id.btn_xover);
        hpf = dsp.findViewById(R.id.ed_hpf_freq);
        lpf = dsp.findViewById(R.id.ed_lpf_freq);
    }

    private void bar(int id, int progress) {
        touch(dsp.findViewById(id), progress);
    }

    @Test
    public void typedHighPassReachesTheDevice() {
        channel(dsp, 0);
        type(hpf, "80");
        waitFor("the device", () -> u16(0, 18) == 80);
    }

    @Test
    public void crossingFrequenciesAreRefusedAndTypedValuesClamped() {
        channel(dsp, 1);
        type(lpf, "1000");
        // The low-pass is already 1000, so a high-pass of 2000 is refused.
        type(hpf, "2000");
        assertEquals("Ошибка. Срез снизу больше среза сверху!", ShadowToast.getTextOfLatestToast());
        // 5 and 30000 are out of range and are stored clamped to 10 and 20000.
        type(hpf, "5");
        type(lpf, "30000");
        waitFor("the device", () -> u16(1, 24) == 20000 && u16(1, 18) == 10);
        type(hpf, "500");
        // 400 under the high-pass of 500 is refused. The high-pass write still goes out and the
        // low-pass keeps 20000.
        type(lpf, "400");
        assertEquals("Ошибка. Срез сверху меньше среза снизу!", ShadowToast.getTextOfLatestToast());
        waitFor("the device", () -> u16(1, 18) == 500);
        assertEquals(20000, u16(1, 24));
        // Equal cut-offs are accepted.
        type(lpf, "500");
        waitFor("the device", () -> u16(1, 24) == 500);
        idle(100);
        assertEquals(1, ((GraphView) dsp.findViewById(R.id.graph)).getSeries().size());
    }

    @Test
    public void linkwitzRileyTakesEvenSlopesAndTheGraphFollows() {
        channel(dsp, 2);
        type(hpf, "80");
        // Linkwitz-Riley takes only even slopes, so progress 3 becomes slope 4. That shows as 24
        // dB/oct and is stored as 4 × 6 = 24 in byte 21, with byte 22 set to on.
        bar(R.id.seek_hpf_slope, 3);
        assertEquals(4, Global.madbit_io.channels[2].hpf_slope);
        idle(100);
        assertEquals("24дБ/окт", text(dsp.findViewById(R.id.text_hpf_slope)));
        assertEquals("Линквиц-Райли", text(dsp.findViewById(R.id.text_hpf_type)));
        Iterator<DataPointInterface> points = ((GraphView) dsp.findViewById(R.id.graph)).getSeries().get(0).getValues(0, 100);
        assertEquals(-24, points.next().getY(), 0);
        waitFor("the device", () -> at(2, 21) == 24 && at(2, 22) == 1);

        bar(R.id.seek_hpf_type, 1);
        // With Bessel (type progress 1), the odd slope 3 is kept: 18 dB/oct.
        bar(R.id.seek_hpf_slope, 3);
        idle(100);
        assertEquals("18дБ/окт", text(dsp.findViewById(R.id.text_hpf_slope)));
        assertEquals("Бессель", text(dsp.findViewById(R.id.text_hpf_type)));
        bar(R.id.seek_lpf_type, 2);
        // Slope 0 switches the high-pass off, so bytes 21 and 22 drop to 0 while byte 20 keeps
        // type 1. Low-pass type 2 lands in byte 26.
        bar(R.id.seek_hpf_slope, 0);
        idle(100);
        assertEquals("Выключен", text(dsp.findViewById(R.id.text_hpf_slope)));
        assertEquals("Баттерворт", text(dsp.findViewById(R.id.text_lpf_type)));
        waitFor("the device", () -> at(2, 20) == 1 && at(2, 21) == 0 && at(2, 22) == 0 && at(2, 26) == 2);
    }

    @Test
    public void pairModeCopiesToTheNextChannelAndBlocksIt() {
        click(dsp.findViewById(R.id.ch_xover_pair));
        channel(dsp, 4);
        type(lpf, "3000");
        bar(R.id.seek_lpf_slope, 2);
        // Pair mode copies channel 4's edits to channel 5, and slope progress 2 is stored there as
        // 12.
        waitFor("both channels", () -> u16(5, 24) == 3000 && at(5, 27) == 12);
        channel(dsp, 5);
        idle(100);
        assertEquals(View.INVISIBLE, dsp.findViewById(R.id.lay_xover_params).getVisibility());
        // The label numbers channels from one, so index 4 is named Channel 5.
        assertEquals("Будут скопированы с Канала 5", text(dsp.findViewById(R.id.txt_blocked)));
        click(dsp.findViewById(R.id.ch_xover_pair));
        idle(100);
        assertEquals(View.VISIBLE, dsp.findViewById(R.id.lay_xover_params).getVisibility());
        // Unticking pair shows channel 5's controls again, holding the copied slope.
        assertEquals(2, ((SeekBar) dsp.findViewById(R.id.seek_lpf_slope)).getProgress());
    }
}
