/*
 * Feeds raw byte chunks straight into MadbitIO.onCallback and checks the fields it fills, with no
 * activity running. Frames are built with DspDevice.frame so the header and checksum match what
 * the device sends. The tests then corrupt, split, prefix or join those frames to exercise the
 * receive buffer. io is the shared Global.madbit_io, so later checks in a test read fields that
 * earlier frames in the same test have set.
 */
package com.galnebex.madbitdspplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Arrays;

import devicestub.DspDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12's receive side: the frames the device sends, as MadbitIO takes them in and parses them. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private final MadbitIO io = Global.madbit_io;

    /**
     * Each int is cut to a byte, so a value like 0xFE arrives as the signed byte -2.
     */
    private static byte[] frame(int cmd, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) bytes[i] = (byte) data[i];
        return DspDevice.frame(cmd, bytes);
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void badCrcIsDroppedGarbageSkippedAndSplitFramesJoined() {
        // Frame 41 with its byte 6 zeroed must be thrown away without blocking the frame 45 joined
        // after it in the same chunk.
        byte[] empty = frame(41);
        empty[6] = 0;
        io.onCallback(join(empty, frame(45, 3)));
        assertEquals(3, io.sub_volume);

        // Changing byte 7 breaks the checksum, so the volume frame is dropped and volume_readed
        // stays false.
        byte[] bad = frame(41, 12);
        bad[7]++;
        io.onCallback(bad);
        assertFalse(io.volume_readed);

        byte[] good = frame(41, 17);
        // Junk before the frame is skipped, and the first nine bytes are held until the rest
        // arrives in a second chunk. The volume byte 17 is then read as -17 dB.
        io.onCallback(join("xx[CM".getBytes(), Arrays.copyOf(good, 9)));
        assertFalse(io.volume_readed);
        io.onCallback(Arrays.copyOfRange(good, 9, good.length));
        assertTrue(io.volume_readed);
        assertEquals(-17, io.master_volume);
    }

    @Test
    public void fullBufferIsCleared() {
        // 4996 zero bytes fill the receive buffer, and the frame sent right after them is lost
        // when the buffer is cleared. The frame after that parses again, with 0xFE read as -2.
        io.onCallback(new byte[4996]);
        io.onCallback(frame(45, 5));
        assertEquals(0, io.sub_volume);
        io.onCallback(frame(45, 0xFE));
        assertEquals(-2, io.sub_volume);
    }

    @Test
    public void playerFramesFillTheModel() {
        Charset cp1251 = Charset.forName("windows-1251");
        // Frame 23 carries a file name. The title drops the extension, and the artist field shows
        // the extension in capitals.
        io.onCallback(DspDevice.frame(23, "05 Песня.mp3\0".getBytes(cp1251)));
        assertEquals("05 Песня", io.player_TIT);
        assertEquals("MP3", io.player_TPE);

        byte[] text = "Исполнитель".getBytes(cp1251);
        // Frame 27 carries an ID3v2 text frame: a four-letter id, a four-byte size whose low byte
        // is at index 7, two flag bytes, and the encoding byte at index 10. The size counts the
        // text plus the encoding byte.
        byte[] id3 = join("TPE1\0\0\0\0\0\0\0".getBytes(), text);
        id3[7] = (byte) (text.length + 1);
        io.onCallback(DspDevice.frame(27, id3));
        assertEquals("Исполнитель", io.player_TPE);

        // Encoding 1 is UTF-16 with a byte-order mark. Size 7 is 1 encoding byte, 2
        // byte-order-mark bytes and 4 text bytes.
        byte[] utf16 = join("TIT2\0\0\0\0\0\0\1".getBytes(), new byte[]{(byte) 0xFF, (byte) 0xFE, 0x1F, 0x04, 0x30, 0x04});
        utf16[7] = 7;
        io.onCallback(DspDevice.frame(27, utf16));
        assertEquals("Па", io.player_TIT);

        // The position is little-endian: 0x2D + 0x01 × 256 = 301. The third byte is the
        // percentage.
        io.onCallback(frame(28, 0x2D, 0x01, 42, 0));
        assertEquals(301, io.player_file_pos);
        assertEquals(42, io.player_file_pos_percent);
        assertTrue(io.is_play_status);
    }

    @Test
    public void presetsListEntryOutOfRangeIsSkipped() {
        // The first frame names slot 9, which is out of range; it must be skipped without stopping
        // the second frame, which fills slot 5.
        io.onCallback(join(frame(60, 1, 9, 'X', 0),
                DspDevice.frame(60, join(new byte[]{1, 5}, "Ночь\0".getBytes(Charset.forName("windows-1251"))))));
        assertEquals("Ночь", io.presets_names[5]);
        assertTrue(io.presets_enabled[5]);
    }

    @Test
    public void remoteAndWheelCodesAreRecognisedOrLearnt() {
        // After four leading bytes, each remote code is a 32-bit little-endian value, so 34 12 00
        // 00 gives 0x1234.
        io.onCallback(frame(70, 0, 0, 0, 0, 0x34, 0x12, 0, 0, 0x78, 0x56, 0x34, 0x12));
        assertEquals(0x1234, io.ir_codes[0]);
        assertEquals(0x12345678L, io.ir_codes[1]);
        // A received code that equals a stored one reports that field. When ir_edit_field is set,
        // the code is learnt into that slot instead and editing ends with -1.
        io.onCallback(frame(72, 0x78, 0x56, 0x34, 0x12));
        assertEquals(1, io.ir_current_field);
        io.ir_edit_field = 3;
        io.onCallback(frame(72, 0x21, 0x43, 0, 0));
        assertEquals(0x4321, io.ir_codes[3]);
        assertEquals(-1, io.ir_edit_field);

        // Wheel codes are one byte each after four leading bytes. A received 109 is reported as
        // field 1, and 125 as no field.
        io.onCallback(frame(80, 0, 0, 0, 0, 200, 100));
        assertEquals(100, io.wheel_codes[1]);
        io.onCallback(frame(82, 109));
        assertEquals(1, io.wheel_current_field);
        io.onCallback(frame(82, 125));
        assertEquals(-1, io.wheel_current_field);
    }
}
