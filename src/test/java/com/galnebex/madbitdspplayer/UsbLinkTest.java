/*
 * Runs the common start-up over the USB serial link, with no Bluetooth connection, and checks that
 * the same settings arrive. The RecordingUsbManager shadow is required because DeviceHost.usb
 * takes the app's opened connection from it.
 */
package com.galnebex.madbitdspplayer;

import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import devicestub.DeviceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: with no Bluetooth link, the USB serial link does the same start-up. */
@Config(shadows = DeviceHost.RecordingUsbManager.class)
public class UsbLinkTest extends WithDevice {

    @Override
    void attach() {
        // The activity must exist first, because DeviceHost.usb waits until the app has opened the
        // attached USB device.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceHost.usb(device);
    }

    @Test
    public void usbLinkReadsSettings() {
        waitFor("the settings toast", () -> ShadowToast.showedToast("Прочитаны настройки"));
        assertTrue(ShadowToast.showedToast("Подключен USB"));
        assertFalse(Global.madbit_io.bt_thread.isConnected());
        assertEquals(R.drawable.online, resourceOf((ImageView) main.findViewById(R.id.player_online)));
        ListView presets = main.findViewById(R.id.list_presets);
        assertEquals("2. Трасса", presets.getItemAtPosition(1));
        // Position 2 is the first file, since the root listing sends its two folders before its
        // files.
        assertEquals("Запись.wav", ((ListView) main.findViewById(R.id.list_files)).getItemAtPosition(2));
        assertEquals("Сабвуфер 0дБ", text(main.findViewById(R.id.tw_sub)));

        click(R.id.btn_sub_p);
        waitFor("the subwoofer reply", () -> text(main.findViewById(R.id.tw_sub)).equals("Сабвуфер +1дБ"));
        // Command 46 raised the device's level by one and reported it back.
        assertEquals(1, device.sub);
    }
}
