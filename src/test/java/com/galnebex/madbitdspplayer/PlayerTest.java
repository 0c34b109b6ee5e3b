/*
 * Drives the player page of the main activity against the stubbed device's file tree, where the
 * root lists three rows and /Музыка lists four, with the up row first. Navigation goes through
 * tapRow, which clicks a list row by its text. Most checks poll with waitFor until the device
 * state, the path label or the list catches up. openMusic and play wait on both sides, so a test
 * that calls them starts from a known folder or from a file known to be playing.
 */
package com.galnebex.madbitdspplayer;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 4: the player page. */
public class PlayerTest extends WithDevice {

    private ListView files() {
        return main.findViewById(R.id.list_files);
    }

    /**
     * Finds the row by its text and clicks it with its position as the id, then fails the test if
     * no row has that text.
     */
    private void tapRow(String name) {
        ListView list = files();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(row(list, i), i, i);
                idle(150);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private String path() {
        return text(main.findViewById(R.id.tw_path));
    }

    /**
     * From another folder it goes up one level unless already at the root, then opens Музыка. When
     * already in /Музыка it only waits.
     */
    private void openMusic() {
        if (!path().equals("/Музыка")) {
            if (!path().equals("/")) tapRow("[...]");
            waitFor("the root", () -> path().equals("/") && files().getCount() == 3);
            tapRow("Музыка");
        }
        waitFor("the folder", () -> files().getCount() == 4 && path().equals("/Музыка"));
    }

    private void play(String name) {
        tapRow(name);
        // Matches on the end of the device's path because the row shows only the file name.
        waitFor(name + " to play", () -> device.playing != null && device.playing.endsWith(name));
    }

    @Test
    public void browseFoldersAndPlayAFile() {
        openMusic();
        assertEquals("[...]", files().getItemAtPosition(0));
        assertEquals("01 Дорога.mp3", files().getItemAtPosition(1));

        play("01 Дорога.mp3");
        waitFor("the tags", () -> text(main.findViewById(R.id.tw_artist)).equals("Группа А"));
        assertEquals("Дорога", text(main.findViewById(R.id.tw_song_name)));
        // The playing file's row gets the highlight colour and an mp3 icon, and the up row gets
        // the folder icon.
        assertEquals(0xFF303F9F, background(row(files(), 1)));
        assertEquals(R.drawable.mp3, resourceOf((ImageView) row(files(), 1).findViewById(R.id.player_file_icon)));
        assertEquals(R.drawable.folder, resourceOf((ImageView) row(files(), 0).findViewById(R.id.player_file_icon)));
        waitFor("the position", () -> text(main.findViewById(R.id.tw_time)).equals("0:02"));
        assertEquals(1, ((SeekBar) main.findViewById(R.id.seek_play_process)).getProgress());
        ImageButton playButton = main.findViewById(R.id.btn_play);
        // While a file plays, the play button shows the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, resourceOf(playButton));

        click(playButton);
        waitFor("the pause", () -> !device.isPlaying);
        click(R.id.btn_next);
        waitFor("the next file", () -> device.playing.endsWith("02 Вечер.flac"));
        // For the FLAC file the title is the name without its extension and the artist line reads
        // FLAC, the same fallback FrameTest checks for frame 23.
        assertEquals("02 Вечер", text(main.findViewById(R.id.tw_song_name)));
        assertEquals("FLAC", text(main.findViewById(R.id.tw_artist)));
        click(R.id.btn_prev);
        waitFor("the previous file", () -> device.playing.endsWith("01 Дорога.mp3"));
    }

    @Test
    public void upRowOpensTheParentAndMarksTheFolderLeft() {
        openMusic();
        // After going up, the folder just left is the highlighted row in the parent's list.
        tapRow("[...]");
        waitFor("the root", () -> path().equals("/") && files().getCount() == 3);
        idle(200);
        assertEquals("Музыка", files().getItemAtPosition(0));
        assertEquals(0xFF303F9F, background(row(files(), 0)));
    }

    /**
     * Search plays the matching podcast file. The first delete removes it and leaves one row in
     * the list, and a second delete gets the refusal toast.
     */
    @Test
    public void deleteRemovesThePlayingFileOrSaysItCannot() {
        ((SearchView) main.findViewById(R.id.edit_find)).setQuery("выпуск", true);
        waitFor("the file", () -> "/Подкасты/Выпуск 1.mp3".equals(device.playing));
        click(R.id.btn_delete);
        waitFor("the delete", () -> ShadowToast.showedToast("Удаление файла"));
        assertFalse(device.exists("/Подкасты/Выпуск 1.mp3"));
        waitFor("the list", () -> files().getCount() == 1);
        click(R.id.btn_delete);
        waitFor("the refusal", () -> ShadowToast.showedToast("Не получилось удалить файл!"));
    }

    @Test
    public void mixAndRepeatShowTheDeviceState() {
        Button mix = main.findViewById(R.id.btn_mix);
        Button repeat = main.findViewById(R.id.btn_repeat);
        // Mix shows green when on and gray when off.
        click(mix);
        waitFor("mix on", () -> mix.getCurrentTextColor() == Color.GREEN);
        click(mix);
        waitFor("mix off", () -> mix.getCurrentTextColor() == Color.GRAY);
        // Each repeat tap moves to the next mode: TRK and FLR show green and RPT shows gray.
        String[] labels = {"TRK", "FLR", "RPT"};
        for (String label : labels) {
            click(repeat);
            waitFor(label, () -> text(repeat).equals(label));
            assertEquals(label.equals("RPT") ? Color.GRAY : Color.GREEN, repeat.getCurrentTextColor());
        }
    }

    @Test
    public void touchingTheProgressBarSeeks() {
        openMusic();
        play("02 Вечер.flac");
        // The touch at 36 must move the device to at least position 64 and the time label into the
        // 1:0x range.
        touch(main.findViewById(R.id.seek_play_process), 36);
        waitFor("the seek", () -> device.position >= 64);
        waitFor("the time", () -> text(main.findViewById(R.id.tw_time)).startsWith("1:0"));
    }

    @Test
    public void searchOpensFoldersByFolderWordsAndPlaysFilesOtherwise() {
        SearchView search = main.findViewById(R.id.edit_find);
        // A query with the word Папка opens the matching folder. A query without it plays the
        // matching file and opens that file's folder.
        search.setQuery("Папка подк", true);
        waitFor("the folder", () -> path().equals("/Подкасты"));
        search.setQuery("утро", true);
        waitFor("the file", () -> device.playing != null && device.playing.equals("/Музыка/03 Утро.mp3"));
        waitFor("the folder of the file", () -> path().equals("/Музыка"));
    }

    @Test
    public void aVolumeButtonStepsOnATapAndRepeatsWhileHeld() {
        View up = main.findViewById(R.id.btn_volp);
        int before = device.attenuation;
        long now = SystemClock.uptimeMillis();
        // Holding the button for 450 ms must give at least three steps. master_volume is the
        // negative of attenuation, so before + master_volume counts the steps taken.
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(450);
        up.dispatchTouchEvent(MotionEvent.obtain(now, now + 450, MotionEvent.ACTION_UP, 5, 5, 0));
        int steps = before + Global.madbit_io.master_volume;
        assertTrue("steps " + steps, steps >= 3);
        // Another 300 ms after release must add no step, and this page's second volume label must
        // read the new value in dB.
        idle(300);
        assertEquals(before - steps, -Global.madbit_io.master_volume);
        waitFor("the device", () -> device.attenuation == before - steps);
        assertEquals((before - steps) * -1 + "дБ", text(main.findViewById(R.id.tw_volume2)));
        // A single tap then adds exactly one step.
        tap(up);
        assertEquals(steps - before + 1, Global.madbit_io.master_volume);
    }
}
