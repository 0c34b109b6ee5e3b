/*
 * Sends hardware key-down events to both the main screen and the DSP screen and waits for the
 * stubbed device to follow. Volume keys change master_volume in Global.madbit_io and the device
 * attenuation, which holds the same value with the sign flipped. Media keys control playback of a
 * file started through the search box.
 */
package com.galnebex.madbitdspplayer;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.SearchView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 3: hardware keys on both activities. */
public class KeysTest extends WithDevice {

    /**
     * Only a key-down event is sent; no key-up follows.
     */
    private static void press(Activity activity, int key) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void volumeAndMediaKeysWorkOnBothScreens() {
        int attenuation = device.attenuation;
        press(main, KeyEvent.KEYCODE_VOLUME_UP);
        waitFor("volume up", () -> device.attenuation == attenuation - 1);
        DSPActivity dsp = openDsp(R.id.btn_sources);
        press(dsp, KeyEvent.KEYCODE_VOLUME_DOWN);
        // After one step up, the DSP screen's down key lands 3 dB below the start, which is a 4 dB
        // step at that level.
        waitFor("volume down", () -> device.attenuation == attenuation + 3);

        ((SearchView) main.findViewById(R.id.edit_find)).setQuery("дорога", true);
        waitFor("a file to play", () -> device.isPlaying);
        press(dsp, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor("pause", () -> !device.isPlaying);
        press(main, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor("play", () -> device.isPlaying);
        press(dsp, KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitFor("pause", () -> !device.isPlaying);
        press(dsp, KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("next", () -> "/Музыка/02 Вечер.flac".equals(device.playing));
        press(main, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitFor("previous", () -> "/Музыка/01 Дорога.mp3".equals(device.playing));
    }

    @Test
    public void volumeStepsAreFinerNearTheTopAndStopAtTheLimits() {
        // Twenty presses are more than enough to reach the -60 dB floor.
        for (int i = 0; i < 20; i++) press(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(-60, Global.madbit_io.master_volume);
        waitFor("the floor", () -> device.attenuation == 60 && text(main.findViewById(R.id.tw_volume)).equals("-60дБ"));
        // Below the top, up steps by 2 dB: -60 to -58, sixteen more to -26, then -24, and the next
        // press moves only 1 dB to -23. A down press from -23 moves 4 dB to -27.
        press(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(-58, Global.madbit_io.master_volume);
        for (int i = 0; i < 16; i++) press(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(-26, Global.madbit_io.master_volume);
        press(main, KeyEvent.KEYCODE_VOLUME_UP);
        press(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(-23, Global.madbit_io.master_volume);
        press(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(-27, Global.madbit_io.master_volume);
        // Thirty presses stop at the 0 dB ceiling.
        for (int i = 0; i < 30; i++) press(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, Global.madbit_io.master_volume);
        waitFor("the top", () -> device.attenuation == 0 && text(main.findViewById(R.id.tw_volume)).equals("0дБ"));
    }
}
