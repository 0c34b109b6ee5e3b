/*
 * Tests the RUX page of the main activity: selecting presets, the volume, source and subwoofer
 * controls, the hidden unlock of the DSP screen, and the preset list's long-press menu. select
 * waits until the stubbed device, the model in Global.madbit_io and preset_readed all agree, so
 * later checks see the chosen preset's data. The menu helpers call the fragment's
 * onCreateContextMenu and onContextItemSelected directly with a ContextMenuBuilder instead of
 * performing a long press.
 */
package com.galnebex.madbitdspplayer;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the RUX page. */
public class RuxTest extends WithDevice {

    private ListView presets() {
        return main.findViewById(R.id.list_presets);
    }

    /**
     * Returns only after the device and the model both hold position as the current preset and
     * preset_readed is set.
     */
    private void select(int position) {
        presets().performItemClick(row(presets(), position), position, position);
        waitFor("preset " + position, () -> device.currentPreset == position && Global.madbit_io.current_preset == position
                && Global.madbit_io.preset_readed);
        idle(300);
    }

    private void unlockDsp() {
        // Taps the subwoofer label until isDSP_enabled is set, so it makes no taps when the flag
        // is already on.
        for (int i = 0; !Global.madbit_io.isDSP_enabled; i++) click(R.id.tw_sub);
        idle(200);
    }

    private Fragment rux() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RUXFragment) return fragment;
        }
        throw new AssertionError("No RUX page");
    }

    /** Long-press menu of the preset list, as the fragment builds it. */
    private ContextMenu menu() {
        Fragment rux = rux();
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        rux.onCreateContextMenu(menu, presets(), null);
        return menu;
    }

    /**
     * Rebuilds the menu on each call, so the titles reflect the current selection and copy buffer.
     * Fails the test if no item has the title.
     */
    private void choose(String title) {
        Fragment rux = rux();
        ContextMenu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                rux.onContextItemSelected(item);
                idle(150);
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    @Test
    public void tappingAPresetSelectsIt() {
        select(2);
        // Only the selected row is highlighted; row 0 is left with background 0.
        waitFor("the highlight", () -> background(row(presets(), 2)) == 0xff303f9f);
        assertEquals(0, background(row(presets(), 0)));
        assertEquals("Ночь", Global.madbit_io.current_preset_name);
        select(0);
    }

    @Test
    public void sliderLabelsAndSubwooferButtonsTalkToTheDevice() {
        // A touch at 45 on the volume slider must set attenuation 15 and the label -15дБ.
        touch(main.findViewById(R.id.seek_volume), 45);
        waitFor("the volume", () -> device.attenuation == 15);
        assertEquals("-15дБ", text(main.findViewById(R.id.tw_volume)));

        int source = device.source;
        click(R.id.tw_source);
        // Tapping the source label steps to the next of five sources and wraps with % 5. The label
        // shows the name at the device's index.
        waitFor("the next source", () -> device.source == (source + 1) % 5);
        String[] names = {"Аналог", "Плеер", "USB audio", "Цифра", "Bluetooth"};
        waitFor("the label", () -> text(main.findViewById(R.id.tw_source)).equals("Источник: " + names[device.source]));

        int sub = device.sub;
        // The subwoofer minus button lowers the level by 1 dB.
        click(R.id.btn_sub_m);
        waitFor("the subwoofer", () -> device.sub == sub - 1);
        waitFor("the label", () -> text(main.findViewById(R.id.tw_sub)).equals("Сабвуфер " + (sub - 1) + "дБ"));
    }

    @Test
    public void volumeButtonsStepOnATapAndTenTimesASecondWhileHeld() {
        View up = main.findViewById(R.id.btn_volp_rux);
        int start = Global.madbit_io.master_volume;
        // A tap is one step, and a 450 ms hold then gives 3 to 7 more, so the repeat rate is
        // checked loosely.
        tap(up);
        assertEquals(start + 1, Global.madbit_io.master_volume);
        long now = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(450);
        up.dispatchTouchEvent(MotionEvent.obtain(now, now + 450, MotionEvent.ACTION_UP, 5, 5, 0));
        int steps = Global.madbit_io.master_volume - start - 1;
        assertTrue("steps " + steps, steps >= 3 && steps <= 7);
        waitFor("the device", () -> device.attenuation == -Global.madbit_io.master_volume);
    }

    @Test
    public void aViewMadeAgainKeepsEightPresetRows() {
        Fragment rux = rux();
        // Detaching and attaching rebuilds the fragment's view. The list must still hold eight
        // rows, not a second set added to the first.
        main.getSupportFragmentManager().beginTransaction().detach(rux).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(rux).commitNow();
        idle(200);
        assertEquals(8, presets().getCount());
        assertEquals("3. Ночь", presets().getItemAtPosition(2));
    }

    @Test
    public void tenTapsOnTheSubwooferLabelUnlockTheDspScreen() {
        View dspButton = main.findViewById(R.id.button_dsp);
        // The block is skipped when an earlier test has already unlocked the screen, because the
        // flag lives in the shared model. Otherwise nine taps leave the button and the preset
        // checkboxes hidden, and the tenth shows them.
        if (!Global.madbit_io.isDSP_enabled) {
            for (int i = 0; i < 9; i++) click(R.id.tw_sub);
            assertEquals(View.INVISIBLE, dspButton.getVisibility());
            assertEquals(View.INVISIBLE, row(presets(), 1).findViewById(R.id.ch_preset).getVisibility());
            click(R.id.tw_sub);
        }
        assertEquals(View.VISIBLE, dspButton.getVisibility());
        idle(200);
        CheckBox third = row(presets(), 2).findViewById(R.id.ch_preset);
        assertEquals(View.VISIBLE, third.getVisibility());
        // The first preset's checkbox is shown but disabled. The third one's checkbox toggles the
        // device's enabled flag for preset 2.
        assertFalse(row(presets(), 0).findViewById(R.id.ch_preset).isEnabled());
        boolean enabled = device.enabled[2];
        click(third);
        waitFor("the preset switch", () -> device.enabled[2] != enabled);

        click(dspButton);
        // Robolectric records the started activity instead of launching it, so the test checks the
        // intent's target class.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DSPActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void contextMenuCopiesPastesAndClearsAPreset() {
        unlockDsp();
        select(0);
        // With nothing copied, the first menu item offers to copy the selected preset, numbered
        // one-based.
        assertEquals("Копировать пресет 1", menu().getItem(0).getTitle());
        choose("Копировать пресет 1");
        select(1);
        // After a copy, another preset's menu has two items: paste over it and clear the copy
        // buffer. Pasting puts preset 1's name, Город, onto preset 2 on the device and in the
        // list.
        assertEquals(2, menu().size());
        choose("Вставить пресет 1 вместо 2");
        waitFor("the pasted preset", () -> "Город".equals(devicestub.DspDevice.presetName(device.presets[1])));
        waitFor("the list", () -> "2. Город".equals(presets().getItemAtPosition(1)));
        choose("Очистить буфер копирования");
        // Clearing the buffer brings the copy item back, now for preset 2.
        assertEquals("Копировать пресет 2", menu().getItem(0).getTitle());
        select(0);
    }
}
