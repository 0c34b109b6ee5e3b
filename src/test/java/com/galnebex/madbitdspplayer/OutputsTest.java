/*
 * Works the outputs page of DSPActivity: the level and delay buttons, a held button that repeats,
 * the mute, phase and solo checkboxes, and the sync group that moves several channels together.
 * Each test picks its own channel, checks the label text at once, and polls for the device bytes
 * listed in the class comment.
 */
package com.galnebex.madbitdspplayer;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 10: the outputs page. Block bytes: mute 12, level * -4 at 13, phase 14, delay in samples 16, solo 79. */
public class OutputsTest extends WithDevice {
    private DSPActivity dsp;

    @Before
    public void openOutputs() {
        dsp = openDsp(R.id.btn_outputs);
    }

    private void button(int id) {
        click(dsp.findViewById(id));
    }

    private String label(int id) {
        return text(dsp.findViewById(id));
    }

    @Test
    public void levelButtonStepsAQuarterDecibel() {
        channel(dsp, 0);
        // One step is 0.25 dB, so the level byte, level × -4, becomes 1.
        button(R.id.btn_level_m);
        assertEquals("Уровень -0.25дБ", label(R.id.tw_level));
        waitFor("the device", () -> at(0, 13) == 1);
    }

    @Test
    public void delayStepsOneSampleAndBothStopAtTheirLimits() {
        channel(dsp, 1);
        // Level stops at 0 dB going up and delay stops at 0 ms going down, so both labels stay at
        // zero.
        button(R.id.btn_level_p);
        button(R.id.btn_delay_m);
        assertEquals("Уровень 0.00дБ", label(R.id.tw_level));
        assertEquals("Задержка 0.00мс", label(R.id.tw_delay_ms));
        // One delay step is one sample, about 0.0227 ms at 44.1 kHz, shown as 0.02, and the device
        // gets 1.
        button(R.id.btn_delay_p);
        assertEquals("Задержка 0.02мс", label(R.id.tw_delay_ms));
        assertEquals("0.8см", label(R.id.tw_delay_cm));
        waitFor("the device", () -> u16(1, 16) == 1);
    }

    @Test
    public void holdingAButtonRepeatsFasterAndStopsAtTheFloor() {
        channel(dsp, 2);
        View minus = dsp.findViewById(R.id.btn_level_m);
        long now = SystemClock.uptimeMillis();
        // A touch down with no touch up holds the button. The main looper is then run by clock
        // time so the repeat timer fires.
        minus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        float level = Global.madbit_io.channels[2].level;
        // After 2 s the level has moved further than a single 0.25 step but is still above -6.
        assertTrue("level " + level, level < -2 && level > -6);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        minus.dispatchTouchEvent(MotionEvent.obtain(now, now + 14000, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(200);
        // After 14 s in all it rests at the -30 dB floor, sent as 120 (30 × 4).
        assertEquals("Уровень -30.00дБ", label(R.id.tw_level));
        waitFor("the device", () -> at(2, 13) == 120);
    }

    @Test
    public void mutePhaseAndSoloReachTheDevice() {
        channel(dsp, 3);
        button(R.id.ch_mute);
        button(R.id.ch_phase180);
        button(R.id.ch_solo);
        waitFor("the device", () -> at(3, 12) == 1 && at(3, 14) == 1 && at(3, 79) == 1);
    }

    @Test
    public void syncGroupSharesOneStepAndStopsAtItsFirstLimit() {
        // Channel 5 goes to -0.25 before joining the group, and channel 4, at 0 dB, joins too.
        // Plus then hits channel 4's top limit, so the whole group is refused with a toast that
        // names that channel one-based as 5.
        channel(dsp, 5);
        button(R.id.btn_level_m);
        button(R.id.ch_syncro);
        channel(dsp, 4);
        button(R.id.ch_syncro);
        button(R.id.btn_level_p);
        assertEquals("Предел уровня. Канал 5", ShadowToast.getTextOfLatestToast());
        // A down step moves each member 0.25 from its own level, and mute and delay also apply to
        // both channels.
        button(R.id.btn_level_m);
        assertEquals(-0.25f, Global.madbit_io.channels[4].level, 0);
        assertEquals(-0.5f, Global.madbit_io.channels[5].level, 0);
        button(R.id.ch_mute);
        assertTrue(Global.madbit_io.channels[4].mute && Global.madbit_io.channels[5].mute);
        button(R.id.btn_delay_p);
        waitFor("the device", () -> u16(4, 16) == 1 && u16(5, 16) == 1 && at(5, 13) == 2 && at(5, 12) == 1);
    }
}
