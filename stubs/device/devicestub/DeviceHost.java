/*
 * The host's part (Robolectric) for the launcher and the tests, no more: it bonds one device whose
 * name BT_Thread matches, with a DspDevice behind the socket Robolectric hands out; or it attaches
 * the DspDevice as a USB serial device. It waits for the app by idling the main looper while the
 * app's own threads run.
 */
package devicestub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.galnebex.madbitdspplayer.Global;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private DeviceHost() {
    }

    /** Bonds a Bluetooth device named as BT_Thread expects and puts the stand-in behind its socket. */
    public static void bluetooth(DspDevice device) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bonded).setName("AT+NAME");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        // Robolectric hands every caller one shared socket: the app will get this one too.
        BluetoothSocket socket = bonded.createRfcommSocketToServiceRecord(SERIAL_PORT);
        // Robolectric's socket is a pair of pipes that hold 1024 bytes each. A writer that fills one
        // waits up to a second for the reader to wake it, and the app's reader never waits. So the
        // stand-in hands over only what fits, and wakes a waiting app writer after each read.
        PipedInputStream fromApp = shadowOf(socket).getOutputStreamSink();
        InputStream appSide = socket.getInputStream();
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        device.attach(new FilterInputStream(fromApp) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = super.read(b, off, len);
                synchronized (fromApp) {
                    fromApp.notifyAll();
                }
                return count;
            }
        }, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    int count = Math.min(len, 256);
                    while (appSide.available() > 1024 - count) Thread.yield();
                    feeder.write(b, off, count);
                    off += count;
                    len -= count;
                }
            }

            @Override
            public void close() throws IOException {
                feeder.close();
            }
        });
    }

    /**
     * Attaches a CDC serial device and, once the app has opened it, puts the stand-in behind the
     * app's connection. Needs RecordingUsbManager among the test's shadows.
     */
    public static void usb(DspDevice device) {
        // Robolectric's UsbRequest completes only once its whole buffer is full, so the stand-in's
        // bulk IN endpoint sends one-byte packets.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "DSP", "DSP", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        RecordingUsbManager.opened = null;
        shadowOf(manager).addOrUpdateUsbDevice(usb, true);
        waitFor("the app to open the USB device",
                () -> RecordingUsbManager.opened != null && Global.madbit_io.usb_thread.isConnected());
        UsbDeviceConnection connection = RecordingUsbManager.opened;
        device.attach(shadowOf(connection).getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                shadowOf(connection).writeIncomingData(Arrays.copyOfRange(b, off, off + len));
            }
        });
    }

    /** Runs the main looper, in step with the clock, until the condition holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            idle(20);
        }
    }

    /** Lets the given time pass for the main looper and, roughly, for the app's threads. */
    public static void idle(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Records the connection that the app opens, so the stand-in can be put behind it. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        static volatile UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opened = super.openDevice(device);
            return opened;
        }
    }
}
