package com.galnebex.madbitdspplayer;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import devicestub.DeviceHost;
import devicestub.DspDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does, with the device stand-in behind a bonded Bluetooth device, and
 * waits until the app has read the device's settings. The link stays up for all tests of a class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class WithDevice {
    static DspDevice device;
    MainActivity main;

    static DspDevice newDevice() {
        DspDevice d = new DspDevice("Город", "Трасса", "Ночь");
        d.addFile("/Музыка/01 Дорога.mp3", "Дорога", "Группа А");
        d.addFile("/Музыка/02 Вечер.flac", null, null);
        d.addFile("/Музыка/03 Утро.mp3", null, null);
        d.addFile("/Подкасты/Выпуск 1.mp3", null, null);
        d.addFile("/Запись.wav", null, null);
        return d;
    }

    void attach() throws Exception {
        DeviceHost.bluetooth(device);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Before
    public void startApp() throws Exception {
        if (device == null) {
            device = newDevice();
            attach();
        } else {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        waitFor("the settings to be read",
                () -> Global.madbit_io.files_readed && Global.madbit_io.preset_readed && Global.madbit_io.volume_readed);
        DeviceHost.idle(300);
    }

    /** Lets a pending delayed preset write go out before Robolectric clears the looper. */
    @After
    public void flush() {
        DeviceHost.idle(700);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        DeviceHost.waitFor(what, condition);
    }

    static void idle(int millis) {
        DeviceHost.idle(millis);
    }

    void click(int id) {
        click(main.findViewById(id));
    }

    static void click(View view) {
        view.performClick();
        idle(150);
    }

    /** A finger tap: the view is pressed while its click runs. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(150);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void type(EditText edit, String value) {
        edit.setText(value);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(150);
    }

    /** Touches the bar where the given progress lies, as a finger does. */
    static void touch(SeekBar bar, int progress) {
        int left = bar.getPaddingLeft();
        float x = left + (bar.getWidth() - left - bar.getPaddingRight()) * (progress - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        idle(150);
    }

    static int resourceOf(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static int background(View view) {
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    /** Opens the DSP screen on the given tab. */
    static DSPActivity openDsp(int tab) {
        DSPActivity dsp = Robolectric.buildActivity(DSPActivity.class).setup().get();
        click(dsp.findViewById(tab));
        idle(200);
        return dsp;
    }

    static void channel(DSPActivity dsp, int index) {
        while (Global.madbit_io.current_channel != index) click(dsp.findViewById(R.id.btn_ch_plus));
    }

    /** A byte of the given channel in the current preset block that the device stores. */
    static int at(int channel, int offset) {
        return device.presets[device.currentPreset][56 + channel * 88 + offset];
    }

    static int u16(int channel, int offset) {
        return (at(channel, offset) & 0xFF) + (at(channel, offset + 1) & 0xFF) * 256;
    }

    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
