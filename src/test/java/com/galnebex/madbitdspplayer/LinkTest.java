/*
 * Checks the Bluetooth link to the stubbed device end to end on the main screen. After the connect
 * and settings toasts, the online icons, source, volume, preset list and file list must show
 * values read from the device. It then empties the adapter's bonded devices and detaches the stub,
 * and waits for both icons to go offline and for the no-connection toast.
 */
package com.galnebex.madbitdspplayer;

import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the Bluetooth link connects, reads the device's settings, and goes offline when it drops. */
public class LinkTest extends WithDevice {

    @Test
    public void bluetoothLinkReadsSettingsAndShowsWhenItDrops() {
        // Once the settings toast has shown, the connect toast can be checked without waiting.
        waitFor("the settings toast", () -> ShadowToast.showedToast("Прочитаны настройки"));
        assertTrue(ShadowToast.showedToast("Подключен"));
        ImageView playerOnline = main.findViewById(R.id.player_online);
        ImageView ruxOnline = main.findViewById(R.id.player_online1);
        assertEquals(R.drawable.online, resourceOf(playerOnline));
        assertEquals(R.drawable.online, resourceOf(ruxOnline));
        assertEquals("Источник: Аналог", text(main.findViewById(R.id.tw_source)));
        assertEquals("-20дБ", text(main.findViewById(R.id.tw_volume)));
        ListView presets = main.findViewById(R.id.list_presets);
        assertEquals("3. Ночь", presets.getItemAtPosition(2));
        ListView files = main.findViewById(R.id.list_files);
        assertEquals("Музыка", files.getItemAtPosition(0));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        device.detach();
        waitFor("the link to drop", () -> resourceOf(playerOnline) == R.drawable.offline);
        assertEquals(R.drawable.offline, resourceOf(ruxOnline));
        waitFor("the toast", () -> ShadowToast.showedToast("Нет соединения"));
    }
}
