/*
 * Launcher (not part of the default test run): starts the app in its host, Robolectric, against the
 * DspDevice stand-in, over Bluetooth, or over USB serial with -Dlink=usb. It keeps the main looper
 * running until the app has read the device's settings, prints what the RUX and player pages show
 * and the toasts, and writes PNG screenshots of the pages under target/screens.
 *     mvn -q test -Dtest=StartApp [-Dlink=usb]
 */
package devicestub;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnebex.madbitdspplayer.DSPActivity;
import com.galnebex.madbitdspplayer.MainActivity;
import com.galnebex.madbitdspplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.RecordingUsbManager.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int toastsPrinted;

    @Test
    public void start() throws IOException {
        DspDevice device = new DspDevice("Город", "Трасса", "Ночь");
        device.attenuation = 15;
        device.sub = 3;
        device.source = 1;
        device.addFile("/Музыка/01 Дорога.mp3", "Дорога", "Группа А");
        device.addFile("/Музыка/02 Вечер.flac", "Вечер", null);
        device.addFolder("/Подкасты");
        device.addFile("/Запись.wav", null, null);
        boolean usb = "usb".equals(System.getProperty("link"));
        if (!usb) DeviceHost.bluetooth(device);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (usb) DeviceHost.usb(device);
        DeviceHost.waitFor("the app to read the device's settings", () -> {
            printNewToasts();
            return ShadowToast.showedToast("Прочитаны настройки");
        });
        DeviceHost.waitFor("the pages to show the settings",
                () -> rows(main, R.id.list_files).contains("Музыка") && rows(main, R.id.list_presets).contains("Ночь"));
        DeviceHost.idle(500);
        printNewToasts();

        System.out.println("Link: " + (usb ? "USB serial" : "Bluetooth"));
        System.out.println("RUX page: " + text(main, R.id.tw_source) + " | " + text(main, R.id.tw_volume)
                + " | " + text(main, R.id.tw_sub) + "\n  presets: " + rows(main, R.id.list_presets));
        System.out.println("Player page: folder " + text(main, R.id.tw_path) + ", volume " + text(main, R.id.tw_volume2)
                + "\n  list: " + rows(main, R.id.list_files));

        ViewPager pager = main.findViewById(R.id.viewpager);
        screenshot(main, "player");
        pager.setCurrentItem(1, false);
        DeviceHost.idle(300);
        screenshot(main, "rux");

        DSPActivity dsp = Robolectric.buildActivity(DSPActivity.class).setup().get();
        int[] tabs = {R.id.btn_sources, R.id.btn_eq, R.id.btn_xover, R.id.btn_outputs, R.id.btn_system};
        String[] names = {"dsp-sources", "dsp-eq", "dsp-xover", "dsp-outputs", "dsp-system"};
        for (int i = 0; i < tabs.length; i++) {
            dsp.findViewById(tabs[i]).performClick();
            DeviceHost.idle(300);
            screenshot(dsp, names[i]);
        }
        System.out.println("Screenshots: " + new File("target/screens").getAbsolutePath());
    }

    private void printNewToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsPrinted)), "text"));
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rows(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) rows.append(i == 0 ? "" : ", ").append(list.getItemAtPosition(i));
        return rows.toString();
    }

    private static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
