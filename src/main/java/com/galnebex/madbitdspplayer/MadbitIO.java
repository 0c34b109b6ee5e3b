/*
 * Keeps the app's copy of a DSP and media-player device's state and speaks its framed byte
 * protocol over whichever link is up, Bluetooth first and USB second. Requests go out through
 * sendCMD or sendData. Incoming bytes arrive in onCallback, are queued in fifo and split by
 * parse_data into frames, each with a "[CMD]" marker, a command byte, a length in 4-byte units and
 * a calccrc checksum. Each reply updates public fields (preset and channels, volume, file list,
 * tags, IR and wheel codes, system params), and some replies trigger a follow-up request. Preset
 * writes are debounced on a Handler, so the object must be built on a thread with a Looper, and
 * send_preset only sends once a preset has been read back.
 */
package com.galnebex.madbitdspplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Both link threads get this object as their callback in the constructor, so all received bytes
 * enter through onCallback.
 */
public class MadbitIO implements MyCallback
{
    /**
     * Command byte for a full preset upload; only send_preset_delayed uses it.
     */
    private static final byte PROTOCOL_CMD_PRESET_WRITE = 0x01;

    /**
     * Fixes the size of channels and, with ch_size, the 56 + 10 * 88 = 936-byte preset payload.
     */
    public static final int channels_count = 10;

    public CopyPreset copy_preset = new CopyPreset();

    public USB_Thread usb_thread;
    public BT_Thread bt_thread;

    /**
     * Filter type code written into every EQ band; receive_preset skips that byte rather than
     * reading it back.
     */
    private final int bq_type_peak = 5;

    public boolean channel_xover_pair = false;
    public boolean channel_eq_pair = false;

    /**
     * Set only after receive_preset parses a whole preset, and cleared when the device reports a
     * preset switch or reset; send_preset refuses to send while it is false.
     */
    public boolean preset_readed = false;
    public boolean is_play_status = false;
    public int is_play_status_timer = 0;
    public int current_channel = 0;

    public int current_preset = 0;
    public int current_source = 0;
    public int sub_volume = 0;
    public String current_preset_name = "";

    /**
     * Fourteen 32-bit IR codes kept in long so values above 2^31 stay positive; filled by the IR
     * EEPROM reply and written back by send_ir_params.
     */
    public long ir_codes[] = new long[14];
    /**
     * Slot waiting for a learned IR code, or -1 when not learning; the next IR_CODE frame fills
     * that slot and sets this back to -1.
     */
    public int ir_edit_field = -1;
    /**
     * Index whose stored code matched the last received IR code, or -1 if none matched.
     */
    public int ir_current_field = -1;


    /**
     * Twelve wheel codes, one unsigned byte (0..255) each on the wire; matched with a ±10%
     * tolerance in parse_data.
     */
    public int wheel_codes[] = new int[12];
    public int wheel_edit_field = -1;
    public int wheel_current_field = -1;


    public final int MAX_PRESETS = 8;
    /**
     * Parallel per-preset arrays indexed 0..7, filled one entry per GET_PRESETS_LIST frame.
     */
    public boolean[] presets_enabled = new boolean[MAX_PRESETS];
    public String[] presets_names = new String[MAX_PRESETS];
    public boolean presets_list_changed = false;

    public boolean volume_readed = false;
    public int master_volume = 0;

    public boolean files_readed = false;
    /**
     * Values stored in player_repeat by the device's repeat replies.
     */
    public final byte REPEAT_OFF = 0x00;
    public final byte REPEAT_TRACK = 0x01;
    public final byte REPEAT_FOLDER = 0x02;

    public boolean player_mix = false;
    public int player_repeat = REPEAT_OFF;

    public boolean can_change_type_1_4_channel = false;

    /**
     * Every slot is filled in the constructor, so no channel is null when a preset is parsed.
     */
    public DSPChannel[] channels = new DSPChannel[channels_count];
    public int current_eq = 0;

    public SystemParams sys_params = new SystemParams();

    public int DSP_screen_page = 0;
    public boolean isDSP_enabled = false;

    /**
     * Channels are created before the link threads, so they are in place before either thread
     * holds a reference to this object.
     */
    MadbitIO()
    {
        for (int ch = 0; ch < channels_count; ch++)
        {
            channels[ch] = new DSPChannel();
        }

        bt_thread = new BT_Thread(this);
        usb_thread = new USB_Thread(this);
    }

    public int player_file_pos = 0;
    public int player_file_pos_percent = 0;

    /**
     * Checksum over every byte except index 0: starting at 0x37, each byte's unsigned value plus
     * its index is added modulo 256, and results 255 and 0 become 254 and 1. For {x, 2, 3}: 55 + 2
     * + 1 = 58, then 58 + 3 + 2 = 63. Callers must zero the checksum slot first, as parse_data
     * does.
     */
    public int calccrc(byte []data )
    {
        int crc = 0x37;

        for(int q=1; q<data.length; q++)
        {
            crc += (data[q] & 0xFF) + q ;
            crc = crc & 0xFF;
        }

        if (crc == 255) crc = 254; else
        if (crc == 0) crc  = 1;

        return crc;
    }

    /**
     * Command bytes for the frame header; the same constants select the handlers in parse_data, so
     * changing one value affects both directions.
     */
    public final byte PROTOCOL_CMD_PRESET_READ_EEPROM = 0x02;
    public final byte PROTOCOL_CMD_PRESET_WRITE_EEPROM = 0x03;
    public final byte PROTOCOL_CMD_ERROR = 0x65;

    public final byte PROTOCOL_CMD_READ_SYS = 0x04;
    public final byte PROTOCOL_CMD_WRITE_SYS = 0x05;

    public final byte PROTOCOL_CMD_RESET_PRESET = 0x06;
    public final byte PROTOCOL_CMD_PLAYER_NEXT = 0x0B;
    public final byte PROTOCOL_CMD_PLAYER_PREV = 0x0A;

    public final byte PROTOCOL_CMD_PLAYER_PLAY = 0x0C;
    public final byte PROTOCOL_CMD_PLAYER_PLAY_PAUSE = 0x0D;
    public final byte PROTOCOL_CMD_PLAYER_NEXT_FOLDER = 0x13;
    public final byte PROTOCOL_CMD_PLAYER_PREV_FOLDER = 0x14;

    public final byte PROTOCOL_CMD_PLAYER_FIND_FILE = 0x12;
    public final byte PROTOCOL_CMD_PLAYER_FIND_DIR = 0x13;

    public final byte PROTOCOL_CMD_PLAYER_SET_FOLDER = 0x16;

    public final byte PROTOCOL_CMD_PLAYER_SET_FILE = 0x17;


    public final byte PROTOCOL_CMD_PLAYER_UP_FOLDER = 0x18;

    public final byte PROTOCOL_CMD_PLAYER_ID3_FRAME = 0x1B;

    public final byte PROTOCOL_CMD_PLAYER_POSITION = 0x1C;
    public final byte PROTOCOL_CMD_PLAYER_SET_POSITION = 0x1D;

    public final byte PROTOCOL_CMD_PLAYER_DELETE = 0x1E;
    public final byte PROTOCOL_CMD_PLAYER_CANT_DELETE = 0x26;

    public final byte PROTOCOL_CMD_PLAYER_SCAN = 0x1F;

    public final byte PROTOCOL_CMD_PLAYER_MIX_ON = 0x20;
    public final byte PROTOCOL_CMD_PLAYER_MIX_OFF = 0x21;
    public final byte PROTOCOL_CMD_PLAYER_MIX_CHANGE = 0x22;

    public final byte PROTOCOL_CMD_PLAYER_REPEAT_TRACK = 0x23;
    public final byte PROTOCOL_CMD_PLAYER_REPEAT_OFF = 0x24;
    public final byte PROTOCOL_CMD_PLAYER_REPEAT_CHANGE = 0x25;
    public final byte PROTOCOL_CMD_PLAYER_REPEAT_FOLDER = 0x27;


    public final byte PROTOCOL_CMD_RUX_SET_PRESET = 0x30;
    public final byte PROTOCOL_CMD_RUX_GET_PRESET = 0x31;
    public final byte PROTOCOL_CMD_RUX_SET_SOURCE = 0x34;
    public final byte PROTOCOL_CMD_RUX_GET_SOURCE = 0x35;
    public final byte PROTOCOL_CMD_RUX_INC_SOURCE = 0x36;

    public final byte PROTOCOL_CMD_RUX_SET_SUBWOOFER = 0x2C;
    public final byte PROTOCOL_CMD_RUX_GET_SUBWOOFER = 0x2D;
    public final byte PROTOCOL_CMD_RUX_INC_SUBWOOFER = 0x2E;
    public final byte PROTOCOL_CMD_RUX_DEC_SUBWOOFER = 0x2F;


    public final byte PROTOCOL_CMD_RUX_ENABLE_PRESET = 0x32;
    public final byte PROTOCOL_CMD_RUX_DISABLE_PRESET = 0x33;
    public final byte PROTOCOL_CMD_RUX_GET_PRESETS_LIST = 0x3C;


    public final byte PROTOCOL_CMD_IR_READ_EEPROM = 0x46;
    public final byte PROTOCOL_CMD_IR_WRITE_EEPROM = 0x47;
    public final byte PROTOCOL_CMD_IR_CODE = 0x48;

    public final byte PROTOCOL_CMD_WHEEL_READ_EEPROM = 0x50;
    public final byte PROTOCOL_CMD_WHEEL_WRITE_EEPROM = 0x51;
    public final byte PROTOCOL_CMD_WHEEL_CODE = 0x52;

    public final byte PROTOCOL_CMD_BT_PIN = 0x5A;

    public final byte PROTOCOL_CMD_PLAYER_SEARCH_FILE = 0x19;
    public final byte PROTOCOL_CMD_PLAYER_SEARCH_FOLDER = 0x1A;

    public final byte PROTOCOL_CMD_RUX_GET_VOLUME = 0x29;

    /**
     * Plain acknowledgement; parse_data only logs it and drops the frame.
     */
    public final byte PROTOCOL_CMD_OK = 0x64;

    private final byte PROTOCOL_CMD_RUX_SET_VOLUME = 0x28;

    /**
     * Names and directory flags are appended in pairs and cleared together, so index i of both
     * lists describes the same entry.
     */
    public ArrayList<String> player_file_list = new ArrayList<String>();
    public ArrayList<Boolean> player_file_list_is_dir = new ArrayList<Boolean>();
    public boolean player_file_list_change = false;
    /**
     * Current folder path as last reported by the device; up_dir and set_dir build their requests
     * from it.
     */
    public String player_folder = new String();
    public String player_folder_index = new String();
    public String player_file = new String();
    /**
     * ID3 text fields, cleared on every folder or file change, seeded from the file name on
     * SET_FILE, then overwritten by matching ID3 frames.
     */
    public String player_TIT = new String();
    public String player_TPE = new String();
    public String player_TALB = new String();
    public String player_TCON = new String();
    public String player_TYER = new String();

    /**
     * Lower-cases the query and checks the folder keywords in the order below. With a match, every
     * occurrence of that first keyword is removed and the trimmed rest is sent as a folder search;
     * otherwise the whole lower-cased text is sent as a file search. For "Folder Rock" the device
     * gets "rock" with SEARCH_FOLDER.
     */
    public void search(String text)
    {
        String lowerText = text.toLowerCase();

        if (lowerText.contains("папка"))
        {
            String param = lowerText.replace("папка","").trim();

            sendData( PROTOCOL_CMD_PLAYER_SEARCH_FOLDER, str_to_bytes(param) );
            Log.i("search folder", param);
        } else
        if (lowerText.contains("группа"))
        {
            String param = lowerText.replace("группа","").trim();

            sendData( PROTOCOL_CMD_PLAYER_SEARCH_FOLDER, str_to_bytes(param) );
            Log.i("search folder", param);
        } else
        if (lowerText.contains("исполнитель"))
        {
            String param = lowerText.replace("исполнитель","").trim();

            sendData( PROTOCOL_CMD_PLAYER_SEARCH_FOLDER, str_to_bytes(param) );
            Log.i("search folder", param);
        } else
        if (lowerText.contains("folder"))
        {
            String param = lowerText.replace("folder","").trim();

            sendData( PROTOCOL_CMD_PLAYER_SEARCH_FOLDER, str_to_bytes(param) );
            Log.i("search folder", param);
        } else
        {
            sendData( PROTOCOL_CMD_PLAYER_SEARCH_FILE, str_to_bytes(lowerText) );
            Log.i("search file", lowerText);
        }
    }

    /**
     * Only asks the device to play the name; player_file changes when the device's SET_FILE reply
     * is parsed.
     */
    public void play_file(String fname)
    {
        if (fname == null ) return;
        sendData( PROTOCOL_CMD_PLAYER_SET_FILE, str_to_bytes(fname) );
    }

    /**
     * Cuts at the last '/' when it sits past index 1, and otherwise returns "/": "/music/rock"
     * gives "/music", while "/music" gives "/" because its only slash is at index 0.
     */
    private String path_prev_folder(String dir)
    {
        String prev = "/";

        int last = dir.lastIndexOf('/');

        if (last > 1)
        {
            prev = dir.substring(0, last);
        }

        return prev;
    }

    /**
     * The file list is rebuilt only when the device answers with its own SET_FOLDER frame.
     */
    public void up_dir()
    {
        sendData( PROTOCOL_CMD_PLAYER_SET_FOLDER, str_to_bytes(path_prev_folder(player_folder)) );

        Log.i("up_dir", path_prev_folder(player_folder));
    }

    /**
     * Null names are ignored; the requested path is the current folder, a slash and the name,
     * encoded by str_to_bytes.
     */
    public void set_dir(String fname)
    {
        if (fname == null) return;
        Log.i("fname2=", player_folder + "/" + fname);

        // This decoded copy goes only to the log; the request below encodes the same path again.
        String fname2 = new String(str_to_bytes(player_folder + "/" + fname));
        Log.i("fname3=", fname2);

        sendData( PROTOCOL_CMD_PLAYER_SET_FOLDER, str_to_bytes(player_folder + "/" + fname) );
    }

    /**
     * Low and high byte of a 16-bit value, in the little-endian order the preset layout uses; 1000
     * gives 232 and 3. Meant for 0..65535.
     */
    private byte int16_byte1(int v)
    {
        return (byte)(v%0x100);
    }

    private byte int16_byte2(int v)
    {
        return (byte)(v/0x100);
    }

    /**
     * Bound to the Looper of the thread that builds this object; send_preset posts the delayed
     * preset write on it.
     */
    private Handler myHandler = new Handler();

    /**
     * The device takes attenuation as a positive byte, so master_volume -20 goes out as 20. The
     * value is read through Global.madbit_io rather than through this.
     */
    public void send_volume()
    {
        byte buf[] = new byte[1];

        buf[0] = (byte)(0 - Global.madbit_io.master_volume);

        sendData( PROTOCOL_CMD_RUX_SET_VOLUME, buf );
    }

    /**
     * Ignored until the device has reported its volume. Steps up by 2 below -25 and by 1
     * otherwise, capped at 0: -26 becomes -24, and -1 becomes 0.
     */
    public void inc_volume()
    {
        if (!volume_readed) return;

        if (master_volume < -25) master_volume += 2; else
            master_volume += 1;

        if (master_volume > 0) master_volume = 0;

        send_volume();
    }

    /**
     * Steps down by 2 below -25 and by 4 otherwise, floored at -60: -10 becomes -14, and -59
     * becomes -60.
     */
    public void dec_volume()
    {
        if (!volume_readed) return;

        if (master_volume < -25) master_volume -= 2; else
            master_volume -= 4;

        if (master_volume < -60) master_volume = -60;

        send_volume();
    }


    public Activity mainActivity;
    public Activity DSPActivity;

    /**
     * Encodes as single-byte Windows-1251 and appends a zero terminator, so "abc" becomes four
     * bytes ending in 0. The copy loop indexes by input.length(), which relies on this code page's
     * one byte per character. Null input or a missing charset gives an empty array with no
     * terminator.
     */
    private byte[] str_to_bytes(String input)
    {
        if (input == null) return new byte[0];
        byte[] output = new byte[input.length()+1];
        byte[] input_bytes;

        try
        {
            input_bytes = input.getBytes("WINDOWS-1251");

            for(int q=0; q<input.length(); q++)
            {
                output[q] = input_bytes[q];
            }

            output[input.length()] = 0;

            return output;
        } catch (UnsupportedEncodingException e)
        {
            return new byte[0];
        }
    }

    /**
     * True while a preset write is posted and has not yet run, which keeps a burst of send_preset
     * calls down to one pending write.
     */
    private boolean flag_preset_need_send = false;

    /**
     * Builds the preset when it runs, not when it is posted, so it carries the values left by the
     * last change in the 500 ms window. If a preset switch or reset cleared preset_readed in the
     * meantime, nothing is sent.
     */
    private Runnable send_preset_delayed = new Runnable()
    {
        @Override
        public void run()
        {
            flag_preset_need_send = false;
            if (!preset_readed) return;

            // 936 bytes: a 56-byte header, then one 88-byte block per channel starting at 56 + ch
            // * 88.
            int DSP_preset_size = 56 + channels_count * ch_size;
            byte buf[] = new byte[DSP_preset_size];

            // Fixed leading bytes; receive_preset skips these three when reading.
            buf[0] = 0x00;
            buf[1] = 0x01;
            buf[2] = 0x00;

            byte [] str_bytes = str_to_bytes(current_preset_name);
            // The name fills bytes 3..23, zero-padded; a name of 21 bytes or more is cut to 21
            // with no terminator inside the field.
            for(int i=0; i<21; i++)
            {
                if (i < str_bytes.length)
                    buf[i + 3] = str_bytes[i];
                else
                    buf[i + 3] = 0;
            }

            // Byte 24; the rest of the header up to byte 56 stays zero, matching the 31 bytes
            // receive_preset skips.
            buf[24] = bool_to_byte(can_change_type_1_4_channel);
            Log.i("can_change_", "" + can_change_type_1_4_channel);

            for(int ch=0; ch<channels_count; ch++)
            {
                int offset = 56 + ch * ch_size;
                // Twelve source flags; the digital left/right pair fills the last six slots three
                // times, while receive_preset reads only the first eight.
                buf[offset] = bool_to_byte(channels[ch].source_analog_1); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_analog_2); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_analog_3); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_analog_4); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_analog_5); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_analog_6); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_dig_l); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_dig_r); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_dig_l); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_dig_r); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_dig_l); offset++;
                buf[offset] = bool_to_byte(channels[ch].source_dig_r); offset++;

                buf[offset] = bool_to_byte(channels[ch].mute); offset++;
                // Level goes out as quarter-dB steps of attenuation: -3.5 becomes 14, and
                // receive_preset divides by -4 to get -3.5 back.
                buf[offset] = (byte)(-channels[ch].level * 4); offset++;
                buf[offset] = bool_to_byte(channels[ch].phase180); offset++;

                buf[offset] = 0x00;   offset++; // Поставим 0

                // Delay as samples at 44.1 kHz, truncated: 2 ms gives 88, sent as 88 and 0.
                int v = (int)(channels[ch].delay_ms * 44.1f);
                Log.i("Delay in samples=", Integer.toString(v));
                buf[offset] = int16_byte1(v);  offset++;
                buf[offset] = int16_byte2(v);  offset++;

                buf[offset] = int16_byte1(channels[ch].hpf_freq); offset++;
                buf[offset] = int16_byte2(channels[ch].hpf_freq); offset++;
                buf[offset] = (byte)channels[ch].hpf_type; offset++;
                // Slope index times 6 (index 2 gives 12); the next byte marks the filter enabled
                // whenever the slope is non-zero.
                buf[offset] = (byte)(channels[ch].hpf_slope * 0x06); offset++;
                buf[offset] = bool_to_byte(channels[ch].hpf_slope != 0); offset++;

                buf[offset] = 0x00;  offset++; // Поставим 0

                buf[offset] = int16_byte1(channels[ch].lpf_freq); offset++;
                buf[offset] = int16_byte2(channels[ch].lpf_freq); offset++;
                buf[offset] = (byte)channels[ch].lpf_type; offset++;
                buf[offset] = (byte)(channels[ch].lpf_slope * 0x06); offset++;
                buf[offset] = bool_to_byte(channels[ch].lpf_slope != 0); offset++;

                buf[offset] = 0x00; offset++; // Поставим 0

                // Six bytes per band: frequency low and high, filter type, gain times 5 (-3.2
                // gives -16), Q times 10 (0.7 gives 7), enable flag.
                for(int eq=0; eq<channels[ch].EQ_COUNT; eq++)
                {
                    buf[offset] = int16_byte1(channels[ch].eq_freq[eq]); offset++;
                    buf[offset] = int16_byte2(channels[ch].eq_freq[eq]); offset++;
                    buf[offset] = bq_type_peak;
                    offset++;
                    buf[offset] = (byte)(channels[ch].eq_gain[eq] * 5); offset++;
                    buf[offset] = (byte)(channels[ch].eq_Q[eq] * 10); offset++;
                    buf[offset] = bool_to_byte(channels[ch].eq_enable[eq]); offset++;
                }

                // Ends the channel's fields; any bytes left up to the 88-byte block size stay
                // zero.
                buf[offset] = (byte)channels[ch].channel_type; offset++;
                buf[offset] = bool_to_byte(channels[ch].solo); offset++;

            } // ПОехали рассылать каналы

            Log.i("Protocol", "Preset sent");
            sendData( PROTOCOL_CMD_PRESET_WRITE, buf );
        }
    };

    /**
     * When no preset has been read yet, asks the device for it and returns false, so edits made
     * before that are not sent. Otherwise posts send_preset_delayed 500 ms ahead unless one is
     * already pending, and returns true; further calls inside the window do not push it back.
     */
    public boolean send_preset()
    {
        if (!preset_readed)
        {
            sendCMD(PROTOCOL_CMD_PRESET_READ_EEPROM);
            return false;
        }

        if (!flag_preset_need_send)
        {
            myHandler.postDelayed(send_preset_delayed, 500);
            flag_preset_need_send = true;
        }

        return true;
    }

    /**
     * Hides the soft keyboard for the focused view; does nothing when the activity is null or no
     * view has focus.
     */
    public void hide_keyboard(Activity activity)
    {
        if (activity == null) return;

        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null)
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
    }

    /**
     * Sends a bare command on Bluetooth when connected, else on USB, and returns false when
     * neither is connected. A reset or preset switch clears the pending-send flag so the next
     * send_preset can post again; a write already posted is not removed.
     */
    public boolean sendCMD(byte CMD_CODE)
    {
        if (bt_thread !=null && bt_thread.isConnected())
        {
            if (CMD_CODE == PROTOCOL_CMD_RESET_PRESET || CMD_CODE == PROTOCOL_CMD_RUX_SET_PRESET)
            flag_preset_need_send = false;

            return bt_thread.SendCmd(CMD_CODE);
        } else
        if (usb_thread !=null && usb_thread.isConnected())
        {
            if (CMD_CODE == PROTOCOL_CMD_RESET_PRESET || CMD_CODE == PROTOCOL_CMD_RUX_SET_PRESET)
            flag_preset_need_send = false;

            return usb_thread.SendCmd(CMD_CODE);
        }

        return false;
    }

    /**
     * Same link choice as sendCMD; the payload is handed to the thread's SendData as given.
     */
    public boolean sendData(byte CMD_CODE, byte data[])
    {
        if (bt_thread !=null && bt_thread.isConnected())
        {
            return bt_thread.SendData(CMD_CODE, data);
        } else
        if (usb_thread !=null && usb_thread.isConnected())
        {
            return usb_thread.SendData(CMD_CODE, data);
        }

        return false;
    }

    /**
     * Bytes per channel block, in both the sent and the received preset.
     */
    private final int ch_size = 88;

    /**
     * Queues bytes from either link thread and parses every complete frame. When the queue refuses
     * the bytes, its contents are logged and discarded, so the incoming chunk and any partial
     * frame are lost and parsing starts again at the next marker.
     */
    @Override
    public void onCallback(byte data[])
    {
        if (fifo.add(data) )
        {
            parse_data();
        } else
        {
            Log.i("BT Read", "Full bufer. Clearing");
            Log.i("BT Read", fifo.read_at(0) + " " + fifo.read_at(1) + fifo.read_at(2) + " " + fifo.read_at(3) + " " + fifo.read_at(4) + " " + fifo.read_at(5));
            Log.i("BT Read", new String(fifo.getAll()));
            fifo.clear();
        }
    }

    /**
     * Frame layout: bytes 0..4 hold the marker, then the command, the length in 4-byte units and
     * the checksum, with the payload from byte 8. Lengths count the whole frame, header included.
     */
    private final int OFFSET_CMD = 5;
    private final int OFFSET_SIZEDIV4 = 6;
    private final int OFFSET_CRC = 7;
    private final int OFFSET_DATA = 8;

    /**
     * Receive queue shared by onCallback and parse_data; every offset in parse_data is counted
     * from its head.
     */
    myFifo fifo = new myFifo(5000);

    /**
     * Drops trailing zeros (the terminator, and the padding that rounds frames to 4 bytes) and
     * decodes Windows-1251. An all-zero array gives an empty string; null gives the text "null".
     */
    private String bytes_to_string(byte data[])
    {
        if (data == null) return "null";
        int len = data.length-1;
        while ( (len >= 0) && (data[len] == 0) ) --len; // 0 в конце убираем

        if (len != data.length-1)
        {
            byte data1[] = new byte[len+1];

            for(int q=0; q<data1.length; q++)
            {
                data1[q] = data[q];
            }

            data = data1;
        }

        try
        {
            return new String(data, "windows-1251");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return "Unknown";
        }
    }

    /**
     * Little-endian unsigned 32-bit value held in a long: bytes 112, 17, 1, 0 give 112 + 17 * 256
     * + 65536 = 70000.
     */
    private long uint8_to_uint32(byte byte1, byte byte2, byte byte3, byte byte4)
    {
        return uint8_to_int(byte1) + uint8_to_int(byte2)*0x100L + uint8_to_int(byte3)*0x10000L + uint8_to_int(byte4)*0x1000000L;
    }

    private void ID3_tags_clear()
    {
        player_TIT = "";
        player_TPE = "";
        player_TALB = "";
        player_TCON = "";
        player_TYER = "";
    }

    /**
     * True when code lies within ±10% of target, with integer division: target 100 accepts
     * 90..110, and target 5 accepts 4..5.
     */
    private boolean check_wheel_code(int code, int target)
    {
        int min_ = (target * 90) / 100;
        int max_ = (target * 110) / 100;

        if (code >= min_ && code <= max_) return true; else
        return false;
    }

    /**
     * Blanks up to the last five characters, stopping after the first '.' from the end, then
     * trims: "song.mp3" gives "song" and "track.flac" gives "track". With no dot among the last
     * five characters, all five are still blanked: "abcdefg" gives "ab".
     */
    private String crop_numbers_and_extension(String fname)
    {
        char[] fname_chars = fname.toCharArray();

        int dot = fname_chars.length;

        for(int q=0; q<=4; q++)
        {
            if (dot-1-q < 0) continue;
            char ch = fname_chars[dot-1-q];
            fname_chars[dot-1-q] = ' ';
            if (ch == '.') break;
        }

        return new String(fname_chars).trim();
    }

    /**
     * Picks a label by substring anywhere in the lower-cased name, checking ".flac" first; with no
     * match the result is an empty string.
     */
    private String get_format_string(String fname)
    {
        String fname_l = fname.toLowerCase();
        if (fname_l.contains(".flac")) return "FLAC"; else
        if (fname_l.contains(".mp3")) return "MP3"; else
        if (fname_l.contains(".wav")) return "WAV"; else
            return "";
    }

    /**
     * Takes frames off the queue while at least a header's worth of bytes is queued. Bytes before
     * the first marker are discarded; with no marker, or a frame not fully queued, it returns and
     * waits for the next callback. Each handler below consumes exactly size bytes, through remove,
     * get or both, so the next pass starts on a frame boundary.
     */
    private void parse_data()
    {
        boolean found;
        int i, j;

        while(fifo.length() >= 8)
        {
            found = false;
            // Stops five bytes short of the end so the five-byte comparison stays inside the
            // queued data.
            for(j=0; j<fifo.length()-5; j++)
            {
                if (fifo.read_at(j) == 91 &&
                        fifo.read_at(j+1) == 67 &&
                        fifo.read_at(j+2) == 77 &&
                        fifo.read_at(j+3) == 68 &&
                        fifo.read_at(j+4) == 93) // [CMD]
                {
                    // Removes only the bytes before the marker, leaving the frame at the head so
                    // the OFFSET_ constants index it directly.
                    fifo.remove(j);
                    found = true;
                    break;
                }
            }

            if (!found) return;

            // The length byte counts 4-byte units: 0x03 means a 12-byte frame, 8 header bytes and
            // 4 payload bytes; read unsigned, so at most 1020.
            int size = uint8_to_int(fifo.read_at(OFFSET_SIZEDIV4)) * 4;
            // A zero length would remove nothing below, so the same header would match forever:
            // drop its "[CMD]" and look for the next frame.
            if (size == 0) { fifo.remove(5); continue; }
            if (size > fifo.length()) return;

            // The sender computed the checksum with its own slot zeroed, so the copy zeroes it
            // too.
            int CRC_received = fifo.read_at(OFFSET_CRC) & 0xFF;
            byte buf1[] = new byte[size];

            for(i=0; i<size; i++)
            {
                if (i != OFFSET_CRC)
                { buf1[i] = fifo.read_at(i); } else
                { buf1[i] = 0; }
            }

            int CRC_calc = calccrc(buf1);

            // A bad frame is dropped and parsing stops; any bytes still queued wait for the next
            // onCallback.
            if (CRC_received != CRC_calc)
            {
                Log.e("ERROR CRC", "CRC receive=" + CRC_received + " calc CRC=" + CRC_calc);
                fifo.remove(size);
                return;
            }

            // The signed byte is widened to int; every code matched here is below 0x80, so sign
            // extension does not change the match.
            int cmd_cod = fifo.read_at(OFFSET_CMD);
            switch (cmd_cod)
            {
                // receive_preset sets preset_readed only when the frame is long enough; the flag
                // is cleared here without removing a posted write.
                case PROTOCOL_CMD_PRESET_READ_EEPROM:
                    flag_preset_need_send = false;
                    receive_preset(fifo.get(size));
                    break;

                case PROTOCOL_CMD_RUX_GET_SUBWOOFER:
                    // Read as a signed byte, so values above 127 arrive negative.
                    sub_volume = fifo.read_at(OFFSET_DATA);
                    fifo.remove(size);
                    Log.i("Subwoofer volume", "" + sub_volume );
                    break;

                case PROTOCOL_CMD_READ_SYS:
                    receive_sys_params(fifo.get(size));
                    break;

                // A preset switch invalidates the local copy and asks straight away for the new
                // preset's contents, which blocks send_preset until they arrive.
                case PROTOCOL_CMD_RUX_GET_PRESET:
                    current_preset = fifo.read_at(OFFSET_DATA);
                    preset_readed = false;
                    fifo.remove(size);
                    Log.i("Preset num=", "" + current_preset);
                    sendCMD(PROTOCOL_CMD_PRESET_READ_EEPROM);
                    break;

                case PROTOCOL_CMD_RUX_SET_SOURCE:
                    current_source = uint8_to_int(fifo.read_at(OFFSET_DATA));
                    fifo.remove(size);
                    Log.i("Source", "" + current_source);
                    // Master volume is forced to 0 and sent only when analog_preamp is 60 and the
                    // source is SOURCE_ADC.
                    if (sys_params.analog_preamp == 60)
                    if (current_source == SOURCE_ADC)
                    {
                        master_volume = 0;
                        send_volume();
                    }
                    break;

                // Payload is an enable flag, a preset index, then the name to the end of the
                // frame. The index is read unsigned, so only values of 8 or more are rejected, and
                // such a frame is dropped whole.
                case PROTOCOL_CMD_RUX_GET_PRESETS_LIST:
                    boolean enable = byte_to_bool(fifo.read_at(OFFSET_DATA));
                    int num = uint8_to_int(fifo.read_at(OFFSET_DATA+1));
                    Log.i("GET_PRESETS_LIST="+num, ""+enable);
                    if (num < 0 || num >= MAX_PRESETS)
                    {
                        // Нет такой цифры, все данные теряем
                        fifo.remove(size);
                    } else
                    {
                        // Removes the 8 header bytes plus flag and index, leaving size - 10 bytes
                        // of name for get.
                        fifo.remove(10);
                        presets_enabled[num] = enable;
                        presets_names[num] = bytes_to_string(fifo.get(size - 2 - 8));
                        presets_list_changed = true;
                        Log.i("names=" + num, " " + presets_names[num]);
                    }
                    break;

                case PROTOCOL_CMD_RUX_GET_VOLUME:
                    // The device reports attenuation as a positive byte; storing its negative (20
                    // becomes -20) matches send_volume, and volume_readed unlocks inc_volume and
                    // dec_volume.
                    master_volume = -uint8_to_int(fifo.read_at(OFFSET_DATA));
                    volume_readed = true;
                    fifo.remove(size);
                    Log.i("Protocol", "receive volume=" + master_volume);
                    break;

                case PROTOCOL_CMD_PRESET_WRITE_EEPROM:
                    Toast("Пресет записан успешно");
                    fifo.remove(size);
                    break;

                // After a reset the local copy is invalidated and read again, so send_preset stays
                // blocked until it returns.
                case PROTOCOL_CMD_RESET_PRESET:
                    Toast("Пресет сброшен");
                    preset_readed = false;
                    fifo.remove(size);
                    sendCMD(PROTOCOL_CMD_PRESET_READ_EEPROM);  // считать
                    break;

                case PROTOCOL_CMD_ERROR:
                    Toast("Ошибка!");
                    fifo.remove(size);
                    break;

                // Each such frame adds one entry to both lists; only a SET_FOLDER reply empties
                // them.
                case PROTOCOL_CMD_PLAYER_FIND_FILE:
                    fifo.remove(OFFSET_DATA);
                    String fname1 = bytes_to_string(fifo.get(size-OFFSET_DATA));
                    Log.i("Protocol", "find file =" + fname1);
                    player_file_list.add(fname1);
                    player_file_list_is_dir.add(false);
                    player_file_list_change = true;
                    files_readed = true;
                    break;

                case PROTOCOL_CMD_PLAYER_FIND_DIR:
                    fifo.remove(OFFSET_DATA);
                    String fname2 = bytes_to_string(fifo.get(size-OFFSET_DATA));
                    Log.i("Protocol", "find dir  =" + fname2);
                    player_file_list.add(fname2);
                    player_file_list_is_dir.add(true);
                    player_file_list_change = true;
                    files_readed = true;
                    break;

                // A frame with no payload (size 8) means root. A folder change empties both lists
                // and, away from root, starts them with a "[...]" directory entry.
                case PROTOCOL_CMD_PLAYER_SET_FOLDER:
                    String fname = "/";
                    fifo.remove(OFFSET_DATA);
                    if (size != OFFSET_DATA)
                    {
                        fname = bytes_to_string(fifo.get(size - OFFSET_DATA));
                    }
                    Log.i("Protocol", "Change folder =" + fname);

                    player_folder = fname;
                    player_file_list.clear();
                    player_file_list_is_dir.clear();

                    if (!fname.equals( "/" ))
                    {
                        player_file_list.add("[...]");
                        player_file_list_is_dir.add(true);
                    }

                    ID3_tags_clear();
                    player_file_list_change = true;
                    break;

                // Until ID3 frames arrive, the title field shows the file name without its
                // extension and the artist field shows the format label.
                case PROTOCOL_CMD_PLAYER_SET_FILE:
                    fifo.remove(OFFSET_DATA);
                    String fname3 = bytes_to_string(fifo.get(size-OFFSET_DATA));
                    Log.i("Protocol", "Play file " + fname3);

                    player_file = fname3;
                    ID3_tags_clear();
                    player_TIT = crop_numbers_and_extension(fname3);
                    player_TPE = get_format_string(fname3);
                    player_file_pos = 0;
                    player_file_pos_percent = 0;
                    player_file_list_change = true;
                    break;

                case PROTOCOL_CMD_PLAYER_ID3_FRAME:
                    receive_id3_frame(fifo.get(size));
                    break;

                // Position frames also mark playback as active and set is_play_status_timer to 3.
                case PROTOCOL_CMD_PLAYER_POSITION:
                    is_play_status = true;
                    is_play_status_timer = 3;
                    receive_file_pos(fifo.get(size));
                    break;

                case PROTOCOL_CMD_PLAYER_DELETE:
                    Toast("Удаление файла");
                    fifo.remove(size);
                    break;

                case PROTOCOL_CMD_PLAYER_CANT_DELETE:
                    Toast("Не получилось удалить файл!");
                    fifo.remove(size);
                    break;

                case PROTOCOL_CMD_PLAYER_MIX_ON:
                    player_mix = true; fifo.remove(size);
                    break;
                case PROTOCOL_CMD_PLAYER_MIX_OFF:
                    player_mix = false; fifo.remove(size);
                    break;
                case PROTOCOL_CMD_PLAYER_REPEAT_TRACK:
                    player_repeat = REPEAT_TRACK; fifo.remove(size);
                    break;
                case PROTOCOL_CMD_PLAYER_REPEAT_FOLDER:
                    player_repeat = REPEAT_FOLDER; fifo.remove(size);
                    break;
                case PROTOCOL_CMD_PLAYER_REPEAT_OFF:
                    player_repeat = REPEAT_OFF; fifo.remove(size);
                    break;

                case PROTOCOL_CMD_OK:
                    Log.i("Protocol", "CMD_OK");
                    fifo.remove(size);
                    break;

                // The payload starts with 4 skipped bytes, then 4-byte little-endian codes. Since
                // size is a multiple of 4 and reading starts at byte 12, q + 3 stays inside the
                // frame; codes past the fourteenth are ignored.
                case PROTOCOL_CMD_IR_READ_EEPROM:
                    byte exp_data[] = fifo.get(size);
                    int r=0;
                    for(int q=OFFSET_DATA+4; q<size; q+=4)
                    {
                        if (r < ir_codes.length) ir_codes[r] = uint8_to_uint32(exp_data[q], exp_data[q+1], exp_data[q+2], exp_data[q+3]);r++;
                    }
                    break;
                case PROTOCOL_CMD_IR_CODE:
                    long rec_code;

                    // Four little-endian bytes at the start of the payload.
                    rec_code = uint8_to_uint32(fifo.read_at(OFFSET_DATA), fifo.read_at(OFFSET_DATA+1), fifo.read_at(OFFSET_DATA+2), fifo.read_at(OFFSET_DATA+3));

                    // Outside learning mode the code is looked up (first match wins, -1 when
                    // none); in learning mode it replaces the chosen slot and learning ends.
                    if (ir_edit_field < 0)
                    {
                        ir_current_field = -1;
                        for(int q=0; q<ir_codes.length; q++)
                        if (ir_codes[q] == rec_code)
                        {
                            ir_current_field = q;
                            break;
                        } // Найти совпадение в кодах
                    } else
                    {
                        ir_codes[ir_edit_field] = rec_code;
                        ir_edit_field = -1;
                    }

                    fifo.remove(size);
                    break;

                case PROTOCOL_CMD_WHEEL_READ_EEPROM:
                    // Same 4 skipped bytes as the IR dump, then one unsigned byte per code, up to
                    // twelve.
                    byte wheel_exp_data[] = fifo.get(size);
                    int wr=0;
                    for(int q=OFFSET_DATA+4; q<size; q++)
                    {
                        if (wr < wheel_codes.length) wheel_codes[wr] = uint8_to_int(wheel_exp_data[q]);
                        wr++;
                    }
                    break;
                case PROTOCOL_CMD_WHEEL_CODE:
                    int wheel_rec_code;

                    // One unsigned byte, compared with each stored code by check_wheel_code with
                    // the received value as the target.
                    wheel_rec_code = uint8_to_int(fifo.read_at(OFFSET_DATA));

                    if (wheel_edit_field < 0)
                    {
                        wheel_current_field = -1;
                        for(int q=0; q<wheel_codes.length; q++)
                        if (check_wheel_code(wheel_codes[q], wheel_rec_code))
                        {
                            wheel_current_field = q;
                            break;
                        } // Найти совпадение в кодах
                    } else
                    {
                        wheel_codes[wheel_edit_field] = wheel_rec_code;
                        wheel_edit_field = -1;
                    }

                    fifo.remove(size);
                    break;


                default:
                    // чистим бумеранг от всего не нужного.
                    fifo.remove(size);
                    break;
            }
        }
     }

    /**
     * Payload bytes 0..1 hold a 16-bit little-endian position (0x10, 0x27 gives 10000) and byte 2
     * a percentage; frames with fewer than 4 payload bytes are ignored.
     */
    private void receive_file_pos(byte data[])
    {
        if (data == null) return;
        if (data.length < OFFSET_DATA+4) return;

        int cur_msec = uint16_t_to_int(data[OFFSET_DATA], data[OFFSET_DATA+1]);

        int percent  = uint8_to_int(data[OFFSET_DATA+2]);

        player_file_pos = cur_msec;
        player_file_pos_percent = percent;
    }

    /**
     * The payload holds a 4-character frame ID at bytes 8..11, a big-endian 4-byte size at 12..15
     * and an encoding byte at 18; text starts at byte 19. Frames under 19 bytes are ignored, and
     * only TIT2, TPE1, TALB, TCON and TYER update fields.
     */
    private void receive_id3_frame(byte data[])
    {
        if (data == null) return;
        if (data.length < 19) return;
        char ch;
        String id3_tag2 = null;
        String id3_tag;
        int offset = 19;


        byte b1[] = new byte[4];

        b1[0] = data[8];
        b1[1] = data[9];
        b1[2] = data[10];
        b1[3] = data[11];

        int size1 = uint8_to_int(data[12])*0x1000000 + uint8_to_int(data[13])*0x10000 + uint8_to_int(data[14])*0x100 + uint8_to_int(data[15]);
        Log.i("size=", "" + size1);

        // Any encoding other than 1 is decoded as Windows-1251 over the rest of the frame, with
        // trailing zero padding stripped.
        if (data[18] != 1)
        {
            byte buf1[] = new byte[data.length - 8 - 11];
            for (int i = 0; i < buf1.length; i++)
            {
                buf1[i] = data[offset];
                offset++;
            }
            id3_tag2 = bytes_to_string(buf1);
        } else
        {
            // In ID3v2, encoding 1 is UTF-16 preceded by a byte-order mark; the two mark bytes are
            // skipped and characters are built low byte first.
            offset += 2; // пропустить 2 байта
            // The length is capped to the bytes present and rounded down to even: size 12 in a
            // 40-byte frame gives 10 bytes, five characters.
            int len = size1 - 2;

            if (len > data.length - offset)
            {
                Log.e("wrong ID3 Tag size", "" + len);
                len = data.length - offset;
            }

            id3_tag2 = new String();
            for(int j=0; j<len/2*2; j+=2)
            {
                ch = (char)(uint8_to_int(data[offset]) + uint8_to_int(data[offset+1])*0x100);
                offset += 2;
                id3_tag2 = id3_tag2 + ch;
            }
        }

        id3_tag = bytes_to_string(b1);

        if (id3_tag2 == null) return;
        Log.i("Receive ID3 Tag=" + id3_tag, id3_tag2);

        if (id3_tag.equals("TIT2")) player_TIT = id3_tag2;
        if (id3_tag.equals("TPE1")) player_TPE = id3_tag2;
        if (id3_tag.equals("TALB")) player_TALB = id3_tag2;
        if (id3_tag.equals("TCON")) player_TCON = id3_tag2;
        if (id3_tag.equals("TYER")) player_TYER = id3_tag2;
    }

    /**
     * Little-endian unsigned 16-bit value: 232 and 3 give 1000.
     */
    private int uint16_t_to_int(byte bt1, byte bt2)
    {
        return uint8_to_int(bt1) + uint8_to_int(bt2)*256;
    }

    /**
     * Mirrors the layout of send_preset_delayed, shifted by the 8-byte header: name at 11..31,
     * flag at 32, and 31 skipped bytes put the first channel at 64 = 8 + 56. Short frames are
     * logged and ignored, leaving preset_readed unchanged.
     */
    private void receive_preset(byte data[])
    {
        if (data == null) return;
        if (data.length < OFFSET_DATA + 56 + (channels_count - 1) * ch_size + 80)
        {
            Log.e("ERROR", "preset length too small=" + data.length);
            return;
        }
        byte buf1[] = new byte[21];

        int offset = OFFSET_DATA + 3;

        for(int i=0; i<21; i++)
        {
            buf1[i] = data[offset];
            offset ++;
        }

        current_preset_name = bytes_to_string(buf1);
        can_change_type_1_4_channel = byte_to_bool(data[offset]);
        offset++;

        offset += 31;

        for(int ch=0; ch<channels_count; ch++)
        {
            int offset_curr = offset + ch * ch_size;

            channels[ch].source_analog_1 = byte_to_bool(data[offset_curr]); offset_curr++;
            channels[ch].source_analog_2 = byte_to_bool(data[offset_curr]); offset_curr++;
            channels[ch].source_analog_3 = byte_to_bool(data[offset_curr]); offset_curr++;
            channels[ch].source_analog_4 = byte_to_bool(data[offset_curr]); offset_curr++;
            channels[ch].source_analog_5 = byte_to_bool(data[offset_curr]); offset_curr++;
            channels[ch].source_analog_6 = byte_to_bool(data[offset_curr]); offset_curr++;
            channels[ch].source_dig_l = byte_to_bool(data[offset_curr]); offset_curr++;
            channels[ch].source_dig_r = byte_to_bool(data[offset_curr]); offset_curr++;
            offset_curr += 4; // Пропустим еще 4 источника

            channels[ch].mute = byte_to_bool(data[offset_curr]); offset_curr++;
            // Unsigned quarter-dB attenuation back to dB: 14 gives -3.5.
            channels[ch].level = uint8_to_int(data[offset_curr]);  offset_curr++;
            channels[ch].level = channels[ch].level / -4.0f;
            channels[ch].phase180 = byte_to_bool(data[offset_curr]); offset_curr++;

            offset_curr ++;// пропускаем

            // Samples at 44.1 kHz back to milliseconds: 88 gives about 1.995, so a sent 2 ms does
            // not come back exactly.
            int v = uint8_to_int(data[offset_curr]) + uint8_to_int(data[offset_curr+1])*256;
            offset_curr ++; offset_curr ++;
            channels[ch].delay_ms = v;
            channels[ch].delay_ms /= 44.1f;

            channels[ch].hpf_freq = uint16_t_to_int(data[offset_curr], data[offset_curr+1]);
            offset_curr ++; offset_curr ++;
            channels[ch].hpf_type = data[offset_curr]; offset_curr ++;
            // Slope byte divided by 6 (12 gives 2), then forced to 0 when the following enable
            // byte is 0.
            channels[ch].hpf_slope = data[offset_curr] / 0x06;
            offset_curr ++;
            if (data[offset_curr] == 0) channels[ch].hpf_slope = 0;
            offset_curr ++;

            offset_curr ++;
            channels[ch].lpf_freq = uint16_t_to_int(data[offset_curr], data[offset_curr+1]);
            offset_curr ++; offset_curr ++;
            channels[ch].lpf_type = data[offset_curr]; offset_curr ++;
            channels[ch].lpf_slope = data[offset_curr] / 0x06;
            offset_curr ++;
            if (data[offset_curr] == 0) channels[ch].lpf_slope = 0;
            offset_curr ++;

            offset_curr ++;// пропускаем

            for (int eq = 0; eq < channels[ch].EQ_COUNT; eq++)
            {
                channels[ch].eq_freq[eq] = uint16_t_to_int(data[offset_curr], data[offset_curr+1]);
                offset_curr ++; offset_curr ++;
                offset_curr ++; // пропускаем
                // The gain byte is signed (-16 gives -3.2 dB), while Q is unsigned (7 gives 0.7).
                channels[ch].eq_gain[eq] = data[offset_curr] / 5.0f;
                offset_curr ++;
                channels[ch].eq_Q[eq] = uint8_to_int(data[offset_curr]) / 10.0f;
                offset_curr ++;
                channels[ch].eq_enable[eq] = byte_to_bool(data[offset_curr]); offset_curr ++;
            }

            channels[ch].channel_type = data[offset_curr]; offset_curr ++;
            channels[ch].solo = byte_to_bool(data[offset_curr]);
        }

        Log.i("Protocol", "Preset receive!");
        // Set last, so send_preset is unlocked only after every channel has been filled.
        preset_readed = true;
    }

    /**
     * Posts the toast to the UI thread, because parse_data runs on whichever thread delivers
     * onCallback; nothing is shown while mainActivity is null.
     */
    public void Toast(String text)
    {
        if (mainActivity == null) return;

        final Context context = mainActivity.getApplicationContext();

        if (context != null)
        {
            mainActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, text,  Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    private Toast myToast = null;


    /**
     * Reads thirteen values starting one byte into the payload, matching bytes 1..13 of
     * send_sys_params; frames under 32 bytes are ignored.
     */
    private void receive_sys_params(byte data[])
    {
        int offset = OFFSET_DATA + 1; // первый байт данных пропускаем

        if (data == null) return;
        if (data.length < offset+23)
        {
            Log.e("ERROR", "sys_params length too small=" + data.length);
            return;
        }

        sys_params.source_priority[0] = data[offset]; offset ++;
        sys_params.source_priority[1] = data[offset]; offset ++;
        sys_params.source_priority[2] = data[offset]; offset ++;
        sys_params.source_priority[3] = data[offset]; offset ++;
        sys_params.source_default = data[offset]; offset++;
        sys_params.mix_dig_reduce = uint8_to_int(data[offset]); offset++;
        sys_params.analog_digital_mix = byte_to_bool(data[offset]); offset++;

        sys_params.source_activate_REM_by_signal = byte_to_bool(data[offset]); offset++;
        // The threshold travels as a positive byte and is stored negated; this and the priority,
        // default source, delay and RCA fields are read as signed bytes, the rest unsigned.
        sys_params.source_analog_threshold_db = - data[offset]; offset++;
        sys_params.rem_on_delay_sec = data[offset]; offset++;
        sys_params.RCA_in = data[offset]; offset++;

        sys_params.noise_thresh = uint8_to_int(data[offset]); offset++;
        sys_params.analog_preamp = uint8_to_int(data[offset]); offset++;

        Log.i("Protocol", "Sys params receive!");
    }

    /**
     * 24-byte payload: byte 0 zero, the thirteen values in bytes 1..13, the rest zero. The
     * threshold is negated back, so -40 goes out as 40. Returns whether a link took the data.
     */
    public boolean send_sys_params()
    {
        byte buf[] = new byte[24];
        for (int i = 0; i < buf.length; i++) { buf[i] = 0; }
        buf[0] = 0;

        buf[1] = (byte)sys_params.source_priority[0];
        buf[2] = (byte)sys_params.source_priority[1];
        buf[3] = (byte)sys_params.source_priority[2];
        buf[4] = (byte)sys_params.source_priority[3];
        buf[5] = (byte)sys_params.source_default;
        buf[6] = (byte)sys_params.mix_dig_reduce;
        buf[7] = bool_to_byte(sys_params.analog_digital_mix);

        buf[8] = bool_to_byte(sys_params.source_activate_REM_by_signal);
        buf[9] = (byte)-sys_params.source_analog_threshold_db;
        buf[10] = (byte)sys_params.rem_on_delay_sec;
        buf[11] =  (byte)(sys_params.RCA_in);

        buf[12] =  (byte)(sys_params.noise_thresh);
        buf[13] =  (byte)(sys_params.analog_preamp);

        Log.i("Protocol", "System params sent");
        return sendData( PROTOCOL_CMD_WRITE_SYS, buf );
    }

    /**
     * Bytes of a 32-bit value from lowest to highest: 70000 gives 112, 17, 1 and 0, which
     * uint8_to_uint32 puts back together.
     */
    private byte uint32_byte1(long v)
    {
        return (byte) (v % 0x100);
    }

    private byte uint32_byte2(long v)
    {
        return (byte) (v % 0x10000 / 0x100);
    }

    private byte uint32_byte3(long v)
    {
        return (byte) (v % 0x1000000 / 0x10000);
    }

    private byte uint32_byte4(long v)
    {
        return (byte) (v / 0x1000000);
    }

    /**
     * 60-byte payload: 4 zero bytes, then fourteen 4-byte codes, the same layout the IR EEPROM
     * reply is parsed with.
     */
    public boolean send_ir_params()
    {
        byte buf[] = new byte[60];
        for (int i = 0; i < buf.length; i++) { buf[i] = 0; }

        int offset = 4;
        for(int q=0; q<ir_codes.length; q++)
        {
            buf[offset] = uint32_byte1(ir_codes[q]); offset++;
            buf[offset] = uint32_byte2(ir_codes[q]); offset++;
            buf[offset] = uint32_byte3(ir_codes[q]); offset++;
            buf[offset] = uint32_byte4(ir_codes[q]); offset++;
        }

        Log.i("Protocol", "IR params sent");
        return sendData( PROTOCOL_CMD_IR_WRITE_EEPROM, buf );
    }

    /**
     * 16-byte payload: 4 zero bytes, then twelve one-byte codes; values 128..255 wrap to negative
     * bytes and read back unsigned.
     */
    public boolean send_wheel_params()
    {
        byte buf[] = new byte[16];
        for (int i = 0; i < buf.length; i++) { buf[i] = 0; }

        int offset = 4;
        for(int q=0; q<wheel_codes.length; q++)
        {
            buf[offset] = (byte)wheel_codes[q]; offset++;
        }

        Log.i("Protocol", "wheel params sent");
        return sendData( PROTOCOL_CMD_WHEEL_WRITE_EEPROM, buf );
    }

    /**
     * Source number that, with analog_preamp at 60, makes a SET_SOURCE reply reset master volume.
     */
    public final int SOURCE_ADC = 0;

    private byte bool_to_byte(boolean b)
    {
        if (b) return 0x01; else
            return 0x00;
    }

    private boolean byte_to_bool(byte b)
    {
        return b != 0;
    }

    /**
     * Unsigned view of a byte: -1 gives 255.
     */
    private int uint8_to_int(byte b)
    {
        return b & 0xFF;
    }
}
