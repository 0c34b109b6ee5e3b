/*
 * Stand-in for the car-audio DSP and music player device, which is hardware and is not rebuilt.
 * A plain replacement that speaks the device's serial protocol both ways: frames "[CMD]", command,
 * length of the whole frame in 4-byte words, crc, data zero-padded to a multiple of 4; strings in
 * windows-1251, ending in zero. It keeps its own state (eight presets, volume, subwoofer, source,
 * the system block, IR and wheel codes, the Bluetooth password, and a file tree given by its
 * starter) and answers from it on its own thread, reading the app's bytes from one stream and
 * writing its replies to another, so it can sit behind a Bluetooth socket or a USB connection.
 */
package devicestub;

import com.galnebex.madbitdspplayer.DSPChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DspDevice {
    private static final int PRESET_SIZE = 56 + 10 * 88;
    private static final int CHANNEL_SIZE = 88;
    /** Every file plays this long. */
    private static final int FILE_SECONDS = 180;
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final byte[] HEADER = "[CMD]".getBytes(CP1251);
    private static final int ERROR = 101;

    public final byte[][] presets = new byte[8][];
    public final boolean[] enabled = new boolean[8];
    public volatile int currentPreset, attenuation = 20, sub, source;
    /** The 24-byte system block: byte 0 unused, then source priorities 1..4, default source, ... */
    public volatile byte[] system = {0, 0, 1, 2, 3, 10, 0, 0, 0, 40, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public volatile byte[] ir = new byte[60], wheel = new byte[16];
    public volatile String password = "";

    /** Files and folders by path; a file maps to its title and artist (either may be null), a folder to null. */
    private final Map<String, String[]> tree = new LinkedHashMap<>();
    public volatile String folder = "/", playing;
    public volatile boolean isPlaying, mix;
    public volatile int position, repeat;

    private volatile boolean attached;
    private InputStream fromApp;
    private OutputStream toApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public DspDevice(String... presetNames) {
        for (int i = 0; i < presets.length; i++) {
            presets[i] = defaultPreset(i < presetNames.length ? presetNames[i] : "");
            enabled[i] = i < presetNames.length;
        }
    }

    /** A preset block holding the values a new DSPChannel starts with, under the given name. */
    private static byte[] defaultPreset(String name) {
        byte[] block = new byte[PRESET_SIZE];
        block[1] = 1;
        byte[] text = name.getBytes(CP1251);
        System.arraycopy(text, 0, block, 3, Math.min(text.length, 20));
        for (int ch = 0; ch < 10; ch++) {
            DSPChannel c = new DSPChannel();
            int o = 56 + ch * CHANNEL_SIZE + 12;
            block[o] = (byte) (c.mute ? 1 : 0);
            block[o + 1] = (byte) (-c.level * 4);
            block[o + 2] = (byte) (c.phase180 ? 1 : 0);
            put16(block, o + 4, (int) (c.delay_ms * 44.1f));
            o += 6;
            int[][] filters = {{c.hpf_freq, c.hpf_type, c.hpf_slope}, {c.lpf_freq, c.lpf_type, c.lpf_slope}};
            for (int[] f : filters) {
                put16(block, o, f[0]);
                block[o + 2] = (byte) f[1];
                block[o + 3] = (byte) (f[2] * 6);
                block[o + 4] = (byte) (f[2] != 0 ? 1 : 0);
                o += 6;
            }
            for (int eq = 0; eq < 8; eq++, o += 6) {
                put16(block, o, c.eq_freq[eq]);
                block[o + 2] = 5;
                block[o + 3] = (byte) (c.eq_gain[eq] * 5);
                block[o + 4] = (byte) (c.eq_Q[eq] * 10);
                block[o + 5] = (byte) (c.eq_enable[eq] ? 1 : 0);
            }
            block[o] = (byte) c.channel_type;
            block[o + 1] = (byte) (c.solo ? 1 : 0);
        }
        return block;
    }

    private static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    public static String presetName(byte[] block) {
        return text(Arrays.copyOfRange(block, 3, 24), 0);
    }

    public synchronized void addFolder(String path) {
        if (path.equals("/") || tree.containsKey(path)) return;
        addFolder(parent(path));
        tree.put(path, null);
    }

    public synchronized void addFile(String path, String title, String artist) {
        addFolder(parent(path));
        tree.put(path, new String[]{title, artist});
    }

    public synchronized boolean exists(String path) {
        return tree.containsKey(path);
    }

    /** Starts answering: reads the app's bytes from fromApp on a thread of its own, replies into toApp. */
    public void attach(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        attached = true;
        Thread thread = new Thread(this::run, "DspDevice");
        thread.setDaemon(true);
        thread.start();
    }

    /** Drops the link: the app's next write fails. */
    public void detach() {
        attached = false;
        try {
            fromApp.close();
            toApp.close();
        } catch (IOException ignored) {
        }
    }

    /** A button of the IR remote is pressed: the device reports its 4-byte code. */
    public void pressIr(long code) {
        send(72, new byte[]{(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)});
    }

    /** A steering-wheel button is pressed: the device reports its 1-byte code. */
    public void pressWheel(int code) {
        send(82, new byte[]{(byte) code});
    }

    private void run() {
        byte[] buf = new byte[4096];
        long nextSecond = System.currentTimeMillis() + 1000;
        try {
            while (attached) {
                int count = fromApp.available();
                if (count > 0) {
                    count = fromApp.read(buf, 0, Math.min(count, buf.length));
                    received.write(buf, 0, count);
                    parse();
                } else {
                    Thread.sleep(5);
                }
                if (System.currentTimeMillis() >= nextSecond) {
                    nextSecond += 1000;
                    second();
                }
            }
        } catch (IOException | InterruptedException e) {
            attached = false;
        }
    }

    /** Takes every whole frame out of the received bytes; a frame with a bad crc is dropped. */
    private void parse() {
        byte[] bytes = received.toByteArray();
        int start = 0;
        while (true) {
            int at = indexOfHeader(bytes, start);
            if (at < 0) {
                start = Math.max(start, bytes.length - HEADER.length + 1);
                break;
            }
            int size = at + 7 <= bytes.length ? (bytes[at + 6] & 0xFF) * 4 : Integer.MAX_VALUE;
            if (size < 8) {
                start = at + 1;
                continue;
            }
            if (bytes.length - at < size) {
                start = at;
                break;
            }
            byte[] frame = Arrays.copyOfRange(bytes, at, at + size);
            int crc = frame[7] & 0xFF;
            frame[7] = 0;
            if (crc(frame) == crc) handle(frame[5] & 0xFF, Arrays.copyOfRange(frame, 8, size));
            start = at + size;
        }
        received.reset();
        received.write(bytes, start, bytes.length - start);
    }

    private static int indexOfHeader(byte[] bytes, int from) {
        for (int i = from; i + HEADER.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + HEADER.length), HEADER)) return i;
        }
        return -1;
    }

    private static int crc(byte[] frame) {
        int crc = 0x37;
        for (int i = 1; i < frame.length; i++) crc = (crc + (frame[i] & 0xFF) + i) & 0xFF;
        if (crc == 0xFF) return 0xFE;
        return crc == 0 ? 1 : crc;
    }

    public static byte[] frame(int cmd, byte[] data) {
        byte[] frame = new byte[8 + (data.length + 3) / 4 * 4];
        System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
        frame[5] = (byte) cmd;
        frame[6] = (byte) (frame.length / 4);
        System.arraycopy(data, 0, frame, 8, data.length);
        frame[7] = (byte) crc(frame);
        return frame;
    }

    private synchronized void send(int cmd, byte[] data) {
        try {
            toApp.write(frame(cmd, data));
            toApp.flush();
        } catch (IOException e) {
            attached = false;
        }
    }

    private static String text(byte[] data, int from) {
        int end = from;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, from, end - from, CP1251);
    }

    private static byte[] bytes(String text) {
        byte[] encoded = text.getBytes(CP1251);
        return Arrays.copyOf(encoded, encoded.length + 1);
    }

    private synchronized void handle(int cmd, byte[] data) {
        int n = data.length > 0 ? data[0] & 0xFF : 0;
        switch (cmd) {
            case 1: presets[currentPreset] = Arrays.copyOf(data, PRESET_SIZE); break;
            case 2: send(2, presets[currentPreset]); break;
            case 3: send(3, new byte[0]); break;
            case 4: send(4, system); break;
            case 5: system = Arrays.copyOf(data, 24); break;
            case 6:
                presets[currentPreset] = defaultPreset(presetName(presets[currentPreset]));
                send(6, new byte[0]);
                break;
            case 40: attenuation = n; break;
            case 41: send(41, new byte[]{(byte) attenuation}); break;
            case 46: case 47: sub += cmd == 46 ? 1 : -1; // fall through: report the new level
            case 45: send(45, new byte[]{(byte) sub}); break;
            case 48: if (n < presets.length) currentPreset = n; // fall through: report the current preset
            case 49: send(49, new byte[]{(byte) currentPreset}); break;
            case 50: case 51: if (n < enabled.length) enabled[n] = cmd == 50; break;
            case 54: source = (source + 1) % 5; // fall through: report the new source
            case 53: send(52, new byte[]{(byte) source}); break;
            case 60:
                for (int i = 0; i < presets.length; i++) {
                    byte[] name = bytes(presetName(presets[i]));
                    byte[] entry = new byte[2 + name.length];
                    entry[0] = (byte) (enabled[i] ? 1 : 0);
                    entry[1] = (byte) i;
                    System.arraycopy(name, 0, entry, 2, name.length);
                    send(60, entry);
                }
                break;
            case 70: send(70, ir); break;
            case 71: ir = Arrays.copyOf(data, 60); break;
            case 80: send(80, wheel); break;
            case 81: wheel = Arrays.copyOf(data, 16); break;
            case 90: password = text(data, 0); break;
            case 31: list(); break;
            case 22: openFolder(text(data, 0)); break;
            case 23: play(child(folder, text(data, 0))); break;
            case 12: isPlaying = playing != null; break;
            case 13: isPlaying = playing != null && !isPlaying; break;
            case 11: case 10: step(cmd == 11 ? 1 : -1); break;
            case 29:
                position = FILE_SECONDS * Math.min(n, 100) / 100;
                if (playing != null) sendPosition();
                break;
            case 30:
                if (playing == null) {
                    send(38, new byte[0]);
                    break;
                }
                tree.remove(playing);
                playing = null;
                isPlaying = false;
                send(30, new byte[0]);
                list();
                break;
            case 34:
                mix = !mix;
                send(mix ? 32 : 33, new byte[0]);
                break;
            case 37:
                repeat = (repeat + 1) % 3;
                send(repeat == 0 ? 36 : repeat == 1 ? 35 : 39, new byte[0]);
                break;
            case 25: case 26: search(text(data, 0).toLowerCase(), cmd == 26); break;
            default: break; // 100 keep-alive, and anything else, needs no answer
        }
    }

    /** Once a second: a playing file moves on and its position is reported; at its end it stops. */
    private synchronized void second() {
        if (!isPlaying || playing == null) return;
        position = Math.min(position + 1, FILE_SECONDS);
        if (position == FILE_SECONDS) isPlaying = false;
        sendPosition();
    }

    private void sendPosition() {
        send(28, new byte[]{(byte) position, (byte) (position >> 8), (byte) (position * 100 / FILE_SECONDS), 0});
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String child(String dir, String name) {
        return dir.equals("/") ? "/" + name : dir + "/" + name;
    }

    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private List<String> children(String dir, boolean folders) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String[]> e : tree.entrySet()) {
            if (parent(e.getKey()).equals(dir) && (e.getValue() == null) == folders) result.add(e.getKey());
        }
        return result;
    }

    /** Reports the current folder, then its folders and files. */
    private void list() {
        send(22, bytes(folder));
        for (String dir : children(folder, true)) send(19, bytes(name(dir)));
        for (String file : children(folder, false)) send(18, bytes(name(file)));
    }

    private void openFolder(String path) {
        path = path.replaceAll("/+", "/");
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (!path.equals("/") && !(tree.containsKey(path) && tree.get(path) == null)) {
            send(ERROR, new byte[0]);
            return;
        }
        folder = path;
        list();
    }

    /** Starts a file: reports its name, then its ID3 title and artist where it has them. */
    private void play(String path) {
        String[] tags = tree.get(path);
        if (tags == null) {
            send(ERROR, new byte[0]);
            return;
        }
        playing = path;
        position = 0;
        isPlaying = true;
        send(23, bytes(name(path)));
        String[] ids = {"TIT2", "TPE1"};
        for (int i = 0; i < ids.length; i++) {
            if (tags[i] == null) continue;
            // ID3v2 text frame: id, size (big-endian, encoding byte included), flags, encoding 0, text
            byte[] value = tags[i].getBytes(CP1251);
            byte[] id3 = new byte[11 + value.length];
            System.arraycopy(ids[i].getBytes(CP1251), 0, id3, 0, 4);
            id3[7] = (byte) (value.length + 1);
            id3[6] = (byte) ((value.length + 1) >> 8);
            System.arraycopy(value, 0, id3, 11, value.length);
            send(27, id3);
        }
    }

    /** Plays the next or previous file of the playing file's folder, going round. */
    private void step(int direction) {
        if (playing == null) return;
        List<String> files = children(parent(playing), false);
        play(files.get(Math.floorMod(files.indexOf(playing) + direction, files.size())));
    }

    /** Opens the first folder, or opens the folder of and plays the first file, whose name holds the text. */
    private void search(String text, boolean forFolder) {
        for (Map.Entry<String, String[]> e : tree.entrySet()) {
            if ((e.getValue() == null) == forFolder && name(e.getKey()).toLowerCase().contains(text)) {
                folder = forFolder ? e.getKey() : parent(e.getKey());
                list();
                if (!forFolder) play(e.getKey());
                return;
            }
        }
        send(ERROR, new byte[0]);
    }
}
