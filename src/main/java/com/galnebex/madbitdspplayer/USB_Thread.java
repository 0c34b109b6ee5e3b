/*
 * Keeps a serial link over USB to the device. The thread started by the constructor opens the
 * first USB serial port it finds, trying only while Bluetooth is not connected. It then resends
 * settings requests each second until the preset and volume flags in Global.madbit_io, which it
 * clears before each attempt, report them read. After that it sends a keep-alive about every three
 * seconds. SendData frames each command with a header, a length in 4-byte words, a padded payload
 * and a checksum, while an inner thread reads incoming bytes and hands them raw to the callback.
 * The volatile Connected flag is shared by both threads: clearing it ends the reader and the main
 * loop goes back to reconnecting.
 */
package com.galnebex.madbitdspplayer;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class USB_Thread extends Thread implements MyCallback {
    /**
     * Volatile because the main loop, the reader thread and the send path all read and write it.
     */
    public volatile boolean Connected=false;
    /**
     * Sent with no payload as the keep-alive in the final loop of run.
     */
    final public byte PROTOCOL_CMD_OK = 100;
    private USBReadThread read_thread;
    UsbSerialPort port;
    private MyCallback callback = null;

    /**
     * Starts the thread at once, so the callback is stored before start; ccb is also handed to
     * each reader thread.
     */
    USB_Thread(MyCallback ccb) // конструктор
    {
        super("USBThread");
        callback = ccb;
        setPriority(Thread.NORM_PRIORITY+4);
        start();
    }

    private void message(String msg) { Log.i("Сообщение: ", msg); }

    public boolean isConnected() {
        return Connected;
    }

    /**
     * Only clears the flag and does not close the port: the reader stops after its current read
     * and run falls back to reconnecting.
     */
    public void Disconnect() {
        Connected=false;
    }

    /**
     * An interrupt is swallowed, so the wait may end early.
     */
    private void delay_ms(int ms)
    { try { sleep(ms); } catch (InterruptedException e) {} }

    private void preset_refresh()
    {
        if(!Global.madbit_io.preset_readed)
            SendCmd(Global.madbit_io.PROTOCOL_CMD_RUX_GET_PRESET);
    }


    public void run() // основной
    {
        Looper.prepare();
        while(true) {
            while (!Connected) //while not connected - try to connect
            {
                // USB is only tried while Bluetooth is not connected
                boolean BT_not_connected = (!((Global.madbit_io.bt_thread != null) && (Global.madbit_io.bt_thread.isConnected())));
                if (BT_not_connected) {
                    // Cleared before each attempt so that every new link rereads the full
                    // configuration.
                    Global.madbit_io.preset_readed = false;
                    Global.madbit_io.volume_readed = false;
                    if(!USBopen()) delay_ms(3000);
                }
            }
            Global.madbit_io.Toast("Подключен USB");
            // Also ends if the link drops, in which case the following loops are skipped and
            // reconnection starts.
            while(Connected&&(!Global.madbit_io.preset_readed)) // if connected - read full config
            {
                SendCmd(Global.madbit_io.PROTOCOL_CMD_PRESET_READ_EEPROM);
                delay_ms(1000);
            }
            while(Connected&&(!Global.madbit_io.volume_readed)) // if connected - read full config
            {
                SendCmd(Global.madbit_io.PROTOCOL_CMD_RUX_GET_VOLUME);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_RUX_GET_SUBWOOFER);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_RUX_GET_SOURCE);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_RUX_GET_PRESET);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_RUX_GET_PRESETS_LIST);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_READ_SYS);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_IR_READ_EEPROM);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_WHEEL_READ_EEPROM);
                SendCmd(Global.madbit_io.PROTOCOL_CMD_PLAYER_SCAN);
                delay_ms(1000);
            }
            Global.madbit_io.Toast("Прочитаны настройки");
            // Sends PROTOCOL_CMD_OK about every 3 seconds and re-requests RUX_GET_PRESET each second
            // while the preset is still unread.
            while(Connected) // alive loop!!!
            {
                // Three one-second waits before each OK give the roughly three-second keep-alive
                // period.
                for(int i=0;i<3;i++) {
                    delay_ms(1000);
                    preset_refresh();
                }
                SendCmd(PROTOCOL_CMD_OK);
            }
            Global.madbit_io.Toast("Нет соединения");
        }
    }


    /* **********************************************************************************************
    *
    *
    *                         PRIVATE FUNCTIONS
    *
    *
    *
    ************************************************************************************************/
    private boolean USBopen()
    {
        // Every false return makes run wait 3 s and try again; only the first driver and its first
        // port are used.
        if (Global.madbit_io.mainActivity==null) return false;
            UsbManager usbManager = (UsbManager) Global.madbit_io.mainActivity.getSystemService(Context.USB_SERVICE);
            List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
            if (drivers.isEmpty()) return false;

            UsbSerialDriver driver = drivers.get(0);
            UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
            if (connection == null) return false;

            // The last link's reader may still be in a read or closing its port: let it finish
            // before the field points at the new port.
            if (read_thread != null) try { read_thread.join(); } catch (InterruptedException e) {}
            port = driver.getPorts().get(0);
            try {port.open(connection);}
            catch (IOException e) {message("Cant port.open(connection)");return false;}

            // 115200 baud, 8 data bits, one stop bit, no parity; on failure the opened port is
            // closed again.
            try {port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);}
            catch (IOException e) {message("Cant port.setParameters"); try { USBclose(); } catch (IOException ee) {} return false;}

            // Start separate thread to read input UART info; it reads while Connected, so set it first
            Connected = true;
            // The reader starts in its constructor and loops while Connected is true.
            read_thread = new USBReadThread(callback);

        return true;
    }

    /**
     * Waits up to 100 ms; a return of 0 means nothing arrived, and the reader skips it.
     */
    private int USBread(byte[] usb_receive_buf) throws IOException {
        return port.read(usb_receive_buf, 100);
    }
    private void USBwrite(byte[] usb_send_buf) throws IOException {
         port.write(usb_send_buf, 100);
    }
    private void USBclose() throws IOException {   port.close();   }



/**
 * An empty payload gives an 8-byte packet whose length field is 2.
 */
public boolean SendCmd(byte cmd)
{
    return SendData(cmd, new byte[]{});
}

/**
 * Adds each byte from index 1 (the leading '[' is skipped) plus its index, modulo 256, starting
 * from 0x37. Results 0xFF and 0 become 0xFE and 1. For command 100 with no payload, the running
 * sum goes 55, 123, 202, 17, 114, 219, 227, 234, so 0xEA is sent.
 */
public int calccrc(byte[] data) {
    int offs;
    int crc = 0x37;
    for (offs = 1; offs < data.length; offs++)
        crc = (crc + (data[offs] & 0xFF) + offs) & 0xFF;
    if (crc == 0xFF) crc = 0xFE;
    if (crc == 0) crc++;
    return crc;
}

public boolean SendData(byte cmd, byte[] data)
{
    if(!Connected) { message("Нет соединения"); return false; }

    byte[] packet;
    int i, lendata = data.length;
    // Rounds the payload up to a multiple of 4: 5 bytes become 8, and 0 stays 0.
    if (lendata % 4 != 0) lendata = (lendata / 4) * 4 + 4;
    packet = new byte[8 + lendata];

    packet[0] = '[';
    packet[1] = 'C';
    packet[2] = 'M';
    packet[3] = 'D';
    packet[4] = ']';
    packet[5] = cmd;
    // Total length in 4-byte words, e.g. 16 bytes gives 4; the byte cast keeps only the low 8
    // bits.
    packet[6] = (byte) (packet.length / 4);
    // Zeroed before the checksum so this slot adds only its index, 7.
    packet[7] = 0;
    for (i = 0; i < data.length; i++)
        packet[8 + i] = data[i];
    packet[7] = (byte) calccrc(packet);
    try {  USBwrite(packet); }
    catch (IOException e) { Connected = false; message("Не могу отправить данные"); try { USBclose(); } catch (IOException ee) {} return false; }
    return true;
    }


    /* **********************************************************************************************
    *
    *                       USB Read Thread
    *                A separate thread for obtaining information from input
    *                       and passing it to the callback
    *
    ***********************************************************************************************/
    public class USBReadThread extends Thread {
        private MyCallback callback = null;
        /**
         * Starts at 0, so the first read IOException already brings it to -1 and drops the link.
         */
        private int read_timeout = 0;

        USBReadThread(MyCallback cb)
        {
            super("USBReadThread");
            callback = cb;
            setPriority(Thread.NORM_PRIORITY+5);
            start();
        }

        public void run() {
            // One 50000-byte buffer is reused for every read, and each chunk is copied into an
            // array of its exact length before being passed on.
            int ulen = 50000;
            byte[] usb_receive_buf = new byte[ulen];
            int i,b;
            while(Connected)
            {
                try
                {
                    i = USBread(usb_receive_buf);
                    if(i > 0)
                    {
                        Log.i("USBRead", i + "bytes");
                        byte[] data = new byte[i];
                        for(b = 0; b < i; b++)
                            data[b] = usb_receive_buf[b];
                        // Logs the chunk decoded as UTF-8; the callback still gets the raw bytes.
                        Log.i("UART:", new String(data,"UTF-8"));
                        if (callback != null) callback.onCallback(data);
                    }
                } catch (IOException e) {
                        Log.e("Error", "USBReadThread IOException can not read USB");
                        read_timeout--;
                        if (read_timeout <= 0) {
                            Disconnect();
                            Connected = false;
                            // Closing the port here means the next USBopen starts from a fresh
                            // open.
                            try { USBclose(); } catch (IOException ee) {}
                        }
                }
            }
        }
    }


    /**
     * Forwards to the stored callback; the reader thread is given that callback directly, so this
     * runs only when something calls this object's onCallback.
     */
    @Override
    public void onCallback(byte[] received_bytes)
    {
        if (callback != null) callback.onCallback(received_bytes);
    }



}
