/*
 * Keeps a Bluetooth serial link to a paired MADBIT device alive on its own thread. The constructor
 * starts run(), which loops forever: it connects unless the USB thread is connected, re-requests
 * device state until the shared Global.madbit_io read flags turn true, then sends a keep-alive
 * about every four seconds until Connected goes false. Connect() opens an RFCOMM socket and starts
 * a BTReadThread that passes each chunk of received bytes to the callback. SendData frames each
 * command with a header, 4-byte padding and a checksum, and a failed write sends run() back to
 * reconnecting.
 */
package com.galnebex.madbitdspplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BT_Thread  extends Thread implements MyCallback
{
	/**
	 * Volatile because run(), BTReadThread and callers of SendData or Disconnect read and write it
	 * from different threads; false is what drives run() back into its connect loop.
	 */
	public volatile boolean Connected = false;
	private static String address = "00:00:00:00:00";

	private static final String TAG = "bluetooth1";

	private static final int REQUEST_ENABLE_BT = 1;

	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter btAdapter = null;
	private BluetoothSocket btSocket = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;
	private MyCallback callback=null;

	private BTReadThread read_thread;

    public final byte PROTOCOL_CMD_OK = 100;

	protected BluetoothAdapter mBluetoothAdapter;

	/**
	 * Because start() is called here, run() begins as soon as the object exists, with Connected
	 * false, so its first act is a connection attempt.
	 */
	BT_Thread(MyCallback callback)
	{
		super("BTThread");
		this.callback = callback;
		setPriority(9);
		start();
	}

	private void message(String message)
	{
		Log.i("Сообщение: ", message);
	}

	public boolean isConnected()
	{
		return Connected;
	}

	/**
	 * Only clears the flag and leaves the socket open; run() leaves its current loop the next time
	 * it tests the flag.
	 */
	public void Disconnect()
	{
		Connected = false;
	}

	/**
	 * Interruption is swallowed, so a sleep may end early and the caller carries on regardless.
	 */
	private void delay_ms(int mseconds)
	{
		try
		{
			sleep(mseconds);
		} catch (InterruptedException e)
		{
		}
	}

	private void preset_refresh()
	{
		if (!Global.madbit_io.preset_readed)
		{
			SendCmd(Global.madbit_io.PROTOCOL_CMD_RUX_GET_PRESET);
		}
	}

	/**
	 * Counts is_play_status_timer down by one per call, about once a second from run(): a value of
	 * 3 clears is_play_status on the third call, and 0 leaves everything unchanged.
	 */
	private void play_pause_refresh()
	{
		if (Global.madbit_io.is_play_status_timer > 0)
		{
			Global.madbit_io.is_play_status_timer--;
			if (Global.madbit_io.is_play_status_timer == 0)
			{
				Global.madbit_io.is_play_status = false;
			}
		}
	}

	@Override
	public void run()
	{
		Looper.prepare();
		while (true)
		{
			boolean need_connect = true;
			while (!Connected)
			{
				// No Bluetooth attempt is made while the USB link is up; need_connect is reset to
				// true each pass so the USB check is repeated.
				if (Global.madbit_io.usb_thread != null && Global.madbit_io.usb_thread.isConnected())
				{
					need_connect = false;
				}

				if (need_connect)
				{
					// Clearing the read flags before each attempt makes the loops after connection
					// request all device state again.
					Global.madbit_io.preset_readed = false;
					Global.madbit_io.volume_readed = false;
					Global.madbit_io.files_readed = false;

					Connected = Connect();
					if (!Connected)
					{
						delay_ms(3000);
					}
				}
				need_connect = true;
			}
			Global.madbit_io.Toast("Подключен");

			// keep requesting the device state until the answers have been read
			while (Connected && !Global.madbit_io.preset_readed)
			{
				SendCmd(Global.madbit_io.PROTOCOL_CMD_PRESET_READ_EEPROM);
				delay_ms(1000);
			}
			// Each pass resends the whole batch; only volume_readed is tested, so the other
			// answers are not waited for here.
			while (Connected && !Global.madbit_io.volume_readed)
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
			// One pass takes about 4 s: three 1-s ticks running the refresh helpers, a
			// PROTOCOL_CMD_OK keep-alive, a file scan request while files_readed is false, then 1
			// s more. A failed send clears Connected and ends the loop.
			while (Connected)
			{
				for(int i=0;i<3;i++)
				{
					delay_ms(1000);
					preset_refresh();
					play_pause_refresh();
				}
				SendCmd(PROTOCOL_CMD_OK);
				if (!Global.madbit_io.files_readed)
				{
					SendCmd(Global.madbit_io.PROTOCOL_CMD_PLAYER_SCAN);
					Log.i("PROTOCOL_CMD_PLAYER_SCA","");
				}
				delay_ms(1000);
			}
			Global.madbit_io.Toast("Нет соединения");
		}
	}

	/**
	 * Needs mainActivity because the enable-Bluetooth request is launched from it. Takes the first
	 * bonded device whose name contains MADBIT or AT+NAME and returns after that one, true or
	 * false, without trying other matches; on success outStream is set and a BTReadThread is
	 * already running on inStream.
	 */
	private boolean Connect()
	{
		if (Global.madbit_io.mainActivity == null)
		{
			return false;
		}

		if (mBluetoothAdapter == null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (mBluetoothAdapter == null)
		{
			message("Ошибка. Bluetooth не поддерживается на этом устройстве.");
			return false;
		}

		if (!mBluetoothAdapter.isEnabled())
		{
			// The flag makes the enable prompt appear once while the adapter stays off; it is
			// reset once the adapter is on, so the prompt can appear again the next time.
			if (!bt_enable_intent_is_send)
			{
				bt_enable_intent_is_send=true;
				Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				Global.madbit_io.mainActivity.startActivityForResult(turnBTon, REQUEST_ENABLE_BT);
				message("Ошибка. Bluetooth модуль выключен.");
			}
			return false;
		}
		bt_enable_intent_is_send=false;

		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0)
		{
			for (BluetoothDevice device : pairedDevices)
			{
				String deviceName = device.getName();
				message("Сопряженное устройство:" + deviceName);

				if (deviceName.contains("MADBIT") ||
						deviceName.contains("AT+NAME"))
				{
					message("Подключение...");
					try
					{
						btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
					} catch (IOException e)
					{
						message("Не могу создать сокет1");
						return false;
					}
					try
					{
						btSocket.connect();
					} catch (IOException e)
					{
						message("Не могу создать сокет2");
						closeSocket();
						return false;
					}

					try
					{
						outStream = btSocket.getOutputStream();
						inStream = btSocket.getInputStream();
						read_thread = new BT_Thread.BTReadThread(callback, inStream);
					} catch (IOException e)
					{
						message("Не могу создать поток");
						return false;
					}

					return true;
				}
			}
		}
		if (Global.madbit_io.mainActivity != null)
		{
			if (BTsearch == true)
			{
				return false;
			}
		}
		return false;
	}

	private boolean closeSocket()
	{
		if (btSocket == null)
		{
			return false;
		}
		try
		{
			btSocket.close();
		} catch (IOException e)
		{
			message("Не могу закрыть сокет");
			return false;
		}
		outStream = null;
		return true;
	}

	public boolean SendCmd(byte cmd)
	{
		return SendData(cmd, new byte[]
				{});
	}

	/**
	 * Adds each byte from index 1 on plus its index, modulo 256, to a seed of 0x37; byte 0 is
	 * excluded and byte 7 is still zero when SendData calls this. For SendCmd(100): 55, +1+67=123,
	 * +2+77=202, +3+68=273→17, +4+93=114, +5+100=219, +6+2=227, +7+0=234. A result of 0xFF becomes
	 * 0xFE and 0 becomes 1, so the checksum never takes those two values.
	 */
	public int calccrc(byte[] data)
	{
		int crc = 0x37;
		for (int i = 1; i < data.length; i++)
		{
			int d = data[i]&0xff;
			crc += i + d;
			crc &= 0xFF;
		}

		if (crc == 0xff)
		{
			crc = 0xfe;
		}

		if (crc == 0)
		{
			crc = 1;
		}

		return crc;
	}

	public boolean SendData(byte cmd, byte[] data)
	{
		if (!Connected)
		{
			message("Нет соединения");
			return false;
		}
		if (outStream == null)
		{
			Connected = false;
			return false;
		}
		// Pads the payload to a multiple of 4 and adds the 8-byte header: 5 payload bytes give 8 +
		// 8 = 16 bytes with byte 6 = 4, and an empty payload gives 8 bytes with byte 6 = 2.
		int totalLen = data.length;
		if (totalLen % 4 != 0)
		{
			totalLen = (data.length / 4 * 4) + 4;
		}
		totalLen = totalLen + 8; // length of header

		byte[] sendData = new byte[totalLen];
		sendData[0] = '[';
		sendData[1] = 'C';
		sendData[2] = 'M';
		sendData[3] = 'D';
		sendData[4] = ']';
		sendData[5] = cmd;
		sendData[6] = (byte)(sendData.length / 4);
		sendData[7] = 0x00; // crc
		for (int i = 0; i < data.length; i++)
		{
			sendData[8 + i] = data[i];
		}

		// Has to run after the payload is copied, because the checksum covers it.
		sendData[7] = (byte)calccrc(sendData);

		try
		{
			outStream.write(sendData);
		} catch (IOException e)
		{
			Connected = false;
			message("Не могу отправить данные");
			closeSocket();
			return false;
		}
		return true;
	}

	public void onCallback(byte[] result)
	{
		if (callback != null)
		{
			callback.onCallback(result);
		}
	}

	/**
	 * When a found device's name contains MADBIT it requests bonding (createBond exists from API
	 * 19), then unregisters itself, stops discovery and clears BTsearch; other devices are only
	 * logged.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			message("BroadcastReceiver onReceive");
			String action = intent.getAction();
			// Когда найдено новое устройство
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Получаем объект BluetoothDevice из интента
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				String deviceName = device.getName();
				String deviceHardwareAddress = device.getAddress(); // MAC address
				message( "Найдено устройство Bluetooth " + deviceName);

				if (deviceName.contains("MADBIT"))
				{
					if (Build.VERSION.SDK_INT > 18)
					{
						device.createBond();
					}
					message("Выключаем поиск устройств Bluetooth");
					context.unregisterReceiver(receiver);
					mBluetoothAdapter.cancelDiscovery();
					BTsearch = false;
				}

			}
			else
				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
				{
					message("Сканирование Bluetooth окончено");
				}
				else
					if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
					{
						message("Сканирование Bluetooth начато");
					}

		}
	};

	private boolean bt_enable_intent_is_send=false;
	private boolean BTsearch = false;

	public class BTReadThread extends Thread
	{
		InputStream inStream = null;
		private MyCallback callback = null;
		private int read_timeout=0;

		BTReadThread(MyCallback cb, InputStream is)
		{
			super("BTReadThread");
			callback = cb;
			inStream = is;
			setPriority(Thread.MAX_PRIORITY);
			start();
		}

		public void run()
		{
			byte[] buf = new byte[50000];
			int count = 0;

			if (inStream == null)
			{
				return;
			}

			BufferedInputStream buffer_inStream = new BufferedInputStream(inStream);

			// The read size comes from available(), so read() takes only what is already buffered
			// and the loop polls; a count of 0 gives no callback.
			while (inStream != null)
			{
				try
				{
					// выполняется попытка чтения из потока
					count = buffer_inStream.available();
					count = buffer_inStream.read(buf, 0, count);

					// read_timeout starts at 0, so an IOException before any successful read
					// disconnects at once; after a read it is 100, so 100 failures in a row are
					// needed.
					read_timeout=100;
					if (count > 0)
					{
						byte[] data = new byte[count];
						for (int i = 0; i < count; i++)
						{
							data[i] = buf[i];
						}

						if (callback != null)
						{
							callback.onCallback(data);
						}
					}
				} catch (IOException e)
				{
					Log.e("Error", "BTReadThread IOException can not read BT");
					read_timeout--;
					if (read_timeout<=0)
					{
						// This clears the outer Connected flag so run() reconnects. Closing the
						// stream closes this link's socket, which btSocket may no longer hold. A null
						// inStream ends this loop.
						Disconnect();
						try
						{
							inStream.close();
						} catch (IOException ignored)
						{
						}
						inStream = null;
					}
				}
			}

		}
	}
}
