/*
 * Shows the player's state, polled from the shared Global.madbit_io object, and turns taps into
 * commands sent through that object. A Handler loop calls RefreshScreen every 100 ms to update the
 * buttons, time, seek bar and online icon. It rebuilds the file list only when the list, the
 * current file or the folder changes. The loop runs from onStart or onResume until a later
 * lifecycle callback removes it. onTouch marks a held volume button, and the loop sends one volume
 * step per tick while it stays held.
 */
package com.galnebex.madbitdspplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class PlayerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        SearchView.OnQueryTextListener, SeekBar.OnSeekBarChangeListener {
    ImageButton btn_play;
    ImageButton btn_next;
    ImageButton btn_prev;
    ImageButton btn_delete;
    TextView tw_path;
    SearchView edit_find;
    ListView list_files;
    TextView tw_artist;
    TextView tw_song_name;
    TextView tw_time;
    TextView tw_volume2;
    SeekBar seek_play_process;
    myAdapter adapter;
    Button btn_mix;
    Button btn_repeat;
    private ImageButton btn_volp,btn_volm;

    ImageView player_online;
    /**
     * Created on the main thread, so the refresh loop and its view updates run on the UI thread.
     */
    private Handler myHandler = new Handler();
    /**
     * Each run posts itself again, so one post in onStart keeps the loop alive until
     * removeCallbacks cancels the pending run.
     */
    private Runnable timeUpdaterRunnable = new Runnable()
    {
        public void run()  {
            RefreshScreen();
            myHandler.postDelayed(this,100);
            // repeat the volume step while a volume button is held
            if (btn_touch!=null) onClick(btn_touch);
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.fragment_player, container, false);
    }
    /**
     * The root view passed to onViewCreated. RefreshScreen needs it for the adapter's Context and
     * skips rebuilding the list while it is null.
     */
    View v;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        v=view;

        btn_play = view.findViewById(R.id.btn_play);
        btn_next = view.findViewById(R.id.btn_next);
        btn_prev = view.findViewById(R.id.btn_prev);

        if (btn_play!=null) btn_play.setOnClickListener(this);
        if (btn_next!=null) btn_next.setOnClickListener(this);
        if (btn_prev!=null) btn_prev.setOnClickListener(this);

        tw_path = view.findViewById(R.id.tw_path);
        edit_find = view.findViewById(R.id.edit_find);
        if (edit_find!=null) edit_find.setOnQueryTextListener(this);

        list_files=view.findViewById(R.id.list_files);
        if (list_files!=null) list_files.setOnItemClickListener(this);
        else Log.i("error", "list_files==null");
        tw_artist=view.findViewById(R.id.tw_artist);
        tw_song_name=view.findViewById(R.id.tw_song_name);
        tw_time=view.findViewById(R.id.tw_time);
        tw_volume2=view.findViewById(R.id.tw_volume2);
        seek_play_process=view.findViewById(R.id.seek_play_process);
        if (seek_play_process!=null) seek_play_process.setOnSeekBarChangeListener(this);

        btn_mix=view.findViewById(R.id.btn_mix);
        if (btn_mix!=null) btn_mix.setOnClickListener(this);

        btn_repeat=view.findViewById(R.id.btn_repeat);
        if (btn_repeat!=null) btn_repeat.setOnClickListener(this);

        btn_delete = view.findViewById(R.id.btn_delete);
        if (btn_delete!=null) btn_delete.setOnClickListener(this);

        btn_volp = view.findViewById(R.id.btn_volp);
        if (btn_volp!=null) btn_volp.setOnTouchListener(this);
        btn_volm = view.findViewById(R.id.btn_volm);
        if (btn_volm!=null) btn_volm.setOnTouchListener(this);

        // Marks the list as changed so the first refresh tick after the view is created fills the
        // ListView.
        Global.madbit_io.player_file_list_change=true;
        player_online=view.findViewById(R.id.player_online);

    }
    /**
     * Returns the live row when pos is on screen, otherwise a new row from the adapter that is not
     * attached to the list. For example, if the first visible row is 10 and there are 5 children,
     * pos 12 gives child 2 and pos 20 gives a new view.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if ((pos >= firstListItemPosition) && (pos <= lastListItemPosition) )
            return listView.getChildAt(pos - firstListItemPosition);
        else
            return listView.getAdapter().getView(pos, null, listView);
    }
    /**
     * Scrolling must happen on the UI thread, so the call is posted through mainActivity. It does
     * nothing while mainActivity is null, and position 0 is only logged, never scrolled to.
     */
    public void list_scroll_on_main_thread(final int position)
    {
        if (Global.madbit_io.mainActivity==null) return;
        if (Global.madbit_io.mainActivity.getApplicationContext()!=null) {
            Global.madbit_io.mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (position>0) list_files.smoothScrollToPosition(position);
                    Log.i("list_files","smoothScrollToPosition "+position);
                }
            });
        }
    }
    /**
     * Run on every tick. Cheap fields are written each time, while the mix and repeat buttons and
     * the list are touched only when their source values change.
     */
    private void RefreshScreen()
    {
        // old_mix starts false, so btn_mix keeps its layout colour until player_mix is first seen
        // true.
        if (old_mix!=Global.madbit_io.player_mix) {
            old_mix = Global.madbit_io.player_mix;
            if (btn_mix != null) {
                if (old_mix) btn_mix.setTextColor(Color.GREEN);
                else btn_mix.setTextColor(Color.GRAY);
            }
        }
        if (tw_volume2!=null) tw_volume2.setText(Integer.toString(Global.madbit_io.master_volume)+"дБ");
        if (player_online!=null)
        {

            boolean Connected=false;
            if (Global.madbit_io.bt_thread != null) {
                Connected |= Global.madbit_io.bt_thread.Connected;
            }
            if (Global.madbit_io.usb_thread != null) {
                Connected |= Global.madbit_io.usb_thread.Connected;
            }
            if (Connected) player_online.setImageResource(R.drawable.online);
            else player_online.setImageResource(R.drawable.offline);
        }
        if (btn_play!=null)
        {
            if (Global.madbit_io.is_play_status) btn_play.setImageResource(android.R.drawable.ic_media_pause);
            else btn_play.setImageResource(android.R.drawable.ic_media_play);
        }
        if (old_repeat!=Global.madbit_io.player_repeat)
        {
            old_repeat = Global.madbit_io.player_repeat;
            if (btn_repeat!=null)
            {
                if (old_repeat==Global.madbit_io.REPEAT_OFF)
                    {
                        btn_repeat.setTextColor(Color.GRAY);
                        btn_repeat.setText("RPT");
                    }
                    else
                    {
                        btn_repeat.setTextColor(Color.GREEN);
                        if (old_repeat==Global.madbit_io.REPEAT_TRACK)
                            btn_repeat.setText("TRK");
                        else
                            btn_repeat.setText("FLR");
                    }
            }
        }
        if (tw_artist!=null) tw_artist.setText(Global.madbit_io.player_TPE);
        if (tw_song_name!=null) tw_song_name.setText(Global.madbit_io.player_TIT);
        if (tw_time!=null)
        {
            // The position is in whole seconds. For example, 3725 gives 1 hour, 2 minutes and 5
            // seconds, shown as "1:2:05", and 75 gives "1:15". Only the seconds get a leading
            // zero.
            int hours = Global.madbit_io.player_file_pos / 3600;
            int minutes = (Global.madbit_io.player_file_pos % 3600) / 60;
            int seconds = (Global.madbit_io.player_file_pos % 60);
            String Text;
            if (hours>0) Text=hours+":"+minutes+":"; else Text=minutes+":";
            if (seconds<10)
                Text=Text+"0"+seconds;
            else
                Text=Text+seconds;
            tw_time.setText(Text);
        }
        if (seek_play_process!=null)
        if (!seek_bar_block) seek_play_process.setProgress(Global.madbit_io.player_file_pos_percent);
        boolean force_refresh=false;
        if (list_files!=null)
        {
            // The list is rebuilt when its row count differs from player_file_list or UIListFiles,
            // or when the current file changed, so the highlighted row moves.
            if (list_files.getCount()!=Global.madbit_io.player_file_list.size()) force_refresh=true;
            if (UIListFiles.size()!=list_files.getCount()) force_refresh=true;
            if (!oldfile.equals(Global.madbit_io.player_file)) {
                force_refresh=true;
                oldfile=Global.madbit_io.player_file;
            }
        }
        if (force_refresh) Log.i("Player","force_refresh");
        boolean path_changed=false;
        // A folder change also forces a rebuild and, through path_changed, stops the old scroll
        // position from being restored.
        if ((tw_path!=null) && !(tw_path.getText().equals(Global.madbit_io.player_folder))) {
            path_changed = true;
            force_refresh = true;
        }
        if (Global.madbit_io.player_file_list_change || force_refresh) {
            if ((list_files != null) && (v != null) ) {
                int first_position = list_files.getFirstVisiblePosition();
                int last_position  = list_files.getLastVisiblePosition();

                UIListFiles.clear();
                // Ends up as the index of the last entry equal to player_file, or 0 when no entry
                // matches.
                int bluelight_position=0;
                for (int i = 0; i < Global.madbit_io.player_file_list.size(); i++) {
                    String str=Global.madbit_io.player_file_list.get(i);
                    UIListFiles.add(str);
                    if (str.equals(Global.madbit_io.player_file))
                    {
                        bluelight_position=i;
                    }
                }
                Log.i("bluelight_position",""+bluelight_position);

                Log.i("first_p",""+first_position);
                Log.i("last_p",""+last_position);


                adapter = new myAdapter(v.getContext(), android.R.layout.simple_list_item_1, UIListFiles);

                // setAdapter resets the scroll position, so the state is saved first and restored
                // afterwards for the same folder. After a folder change the new list starts at the
                // top.
                Parcelable state = list_files.onSaveInstanceState();

                list_files.setAdapter(adapter);

                if (!path_changed) list_files.onRestoreInstanceState(state);


                // The list scrolls only when the current file is at or near the top edge or at or
                // past the last visible row. For example, with rows 5 to 14 visible, index 6 or 14
                // scrolls and index 10 does not.
                if (bluelight_position<=(first_position+1)) list_scroll_on_main_thread(bluelight_position);
                if (bluelight_position>=last_position) list_scroll_on_main_thread(bluelight_position);

                // Cleared only after an actual rebuild, so a change flagged while the view was
                // missing is applied on a later tick.
                Global.madbit_io.player_file_list_change=false;

            }
            if (tw_path!=null)
            {
                // Updated after the rebuild, so on the next tick the shown path matches
                // player_folder and no longer forces a rebuild.
                if (Global.madbit_io.player_folder!=null) tw_path.setText(Global.madbit_io.player_folder);
                else tw_path.setText("");
            }
        }
    }
    /**
     * Set by onTouch while a volume button is pressed and read by the refresh loop on every tick.
     * Holding the button repeats the volume step about ten times per second. The volume buttons
     * have no click listener: onTouch takes the first step on the press, and the loop the rest.
     */
    View btn_touch=null;
    /**
     * Each branch compares the caller against a stored button, so one listener serves every
     * button. The held-volume repeat also comes through here.
     */
    @Override
    public void onClick(View caller) {
        if (Global.madbit_io==null) return;
        if (caller==btn_play) {
            Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_PLAY_PAUSE);
            // The flag is flipped locally, so the next tick shows the new play or pause icon
            // without waiting for a status update.
            Global.madbit_io.is_play_status=!Global.madbit_io.is_play_status;
            if (Global.madbit_io.is_play_status) Global.madbit_io.is_play_status_timer=2;
        }
        if (caller==btn_next) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_NEXT);
        if (caller==btn_prev) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_PREV);
        if (caller==btn_mix) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_MIX_CHANGE);
        if (caller==btn_repeat) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_REPEAT_CHANGE);
        if (caller==btn_delete) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_PLAYER_DELETE);
        if (caller==btn_volp) Global.madbit_io.inc_volume();
        if (caller==btn_volm) Global.madbit_io.dec_volume();
    }
    boolean list_indexed_state=false;
    /**
     * Starts as "~", so the first tick that sees a different player_file rebuilds and highlights
     * the list.
     */
    String oldfile="~";
    /**
     * Last values applied to the mix and repeat buttons, compared each tick so these buttons are
     * rewritten only on change.
     */
    private boolean old_mix=false;
    private int old_repeat=0;

    /**
     * Holds the names shown in the list. Each rebuild clears and refills it, then hands it to a
     * new myAdapter.
     */
    ArrayList<String> UIListFiles =new ArrayList<String>();
    private class myAdapter extends ArrayAdapter<String> {
        myAdapter(Context context, int resource, ArrayList<String> objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View my_row = inflater.inflate(R.layout.list_item, parent, false);

            TextView filename =my_row.findViewById(R.id.tw_filename);
            ImageView icon=my_row.findViewById(R.id.player_file_icon);
            LinearLayout ll=my_row.findViewById(R.id.llColors);

            if (position < getCount()) {
                String item_s=getItem(position);
                if (item_s!=null)
                {
                    filename.setText(item_s);
                    if (item_s.equals(Global.madbit_io.player_file)){
                        ll.setBackgroundColor(0xFF303F9F);
                    }
                }
                if (icon!=null)
                {
                    // The icon is chosen by a case-insensitive substring match. For example,
                    // "Song.FLAC" gets the flac icon, and a name with none of the three
                    // extensions, such as a folder name, gets the folder icon.
                    item_s=item_s.toLowerCase();
                    if (item_s.contains(".flac"))
                        icon.setImageResource(R.drawable.flac);
                    else
                    if (item_s.contains(".mp3"))
                        icon.setImageResource(R.drawable.mp3);
                    else
                    if (item_s.contains(".wav"))
                        icon.setImageResource(R.drawable.wav);
                    else
                        icon.setImageResource(R.drawable.folder);
                }
            }


            return my_row;
        }

    }

    private void set_dir(String dir_name)
    {
        Global.madbit_io.set_dir(dir_name);
    }
    private void play_file(String fname)
    {
        Global.madbit_io.play_file(fname);
    }
    private void up_dir()
    {
        Global.madbit_io.up_dir();
    }
    /**
     * Returns the text after the last '/'. For example, "/music/rock" gives "rock", a name with no
     * slash is returned whole, and a trailing slash gives an empty string.
     */
    private String get_last_name_from_path(String path)
    {
        int position = path.lastIndexOf('/');
        return path.substring(position + 1, path.length());
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        if (Global.madbit_io==null) return;
        Log.i("Position",""+position);
        // Outside the root folder, row 0 is the entry for going up one level.
        if (!Global.madbit_io.player_folder.equals("/"))
        if (position==0)
        {
            // Setting player_file to the folder being left makes the parent's list highlight that
            // folder and scroll to it once it loads.
            Global.madbit_io.player_file=get_last_name_from_path(Global.madbit_io.player_folder);
            Log.i("set_dir","[...]");
            Log.i("player_file",Global.madbit_io.player_file);
            up_dir();
            return;
        }
        // player_file_list and player_file_list_is_dir share indexes, so the same position picks
        // the name and whether it is a folder.
        String fname=Global.madbit_io.player_file_list.get(position);
        Log.i("fname1=",fname);
        if (Global.madbit_io.player_file_list_is_dir.get(position))
        {
            set_dir(fname);
        }
        else
        {
            play_file(fname);
        }

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.i("Search", query);
        if (Global.madbit_io==null) return false;
        Global.madbit_io.search(query);
        // Returning false lets SearchView run its default submit handling after the search is
        // sent.
        return false;

    }
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are sent, which keeps the loop's own setProgress calls from echoing back
        // as commands.
        if (fromUser) {
            // The first byte carries the percentage, capped at 100, and the other three stay zero.
            // For example, progress 42 sends {42, 0, 0, 0}.
            byte[] b = new byte[4];
            if (progress <= 100) b[0] = (byte) (progress); else b[0] = 100;
            Global.madbit_io.sendData(Global.madbit_io.PROTOCOL_CMD_PLAYER_SET_POSITION, b);
            // Stored locally so the bar stays in place on the next refresh after the drag ends.
            Global.madbit_io.player_file_pos_percent=progress;
        }
    }

    private boolean seek_bar_block=false;
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seek_bar_block=true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seek_bar_block=false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Down and move events keep btn_touch set, while up, cancel and any other action clear it,
        // which stops the repeat.
        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A tap can end before the next tick reads btn_touch, so the press steps at once.
                if (motionEvent.getAction()==MotionEvent.ACTION_DOWN) onClick(view);
                btn_touch=view;
                Log.i("onTouch","DOWN/MOVE");
                break;
            default:
                btn_touch=null;
                Log.i("onTouch","ACTION "+motionEvent.getAction());
        }

        // Returning false leaves the event unconsumed, so the button's own touch handling, such as
        // its pressed state, still runs.
        return false;
    }
    private int divider=0;
    @Override
    public void onStart() {
        super.onStart();
        // onStart and onResume both post the loop. Removing any pending run first keeps a single
        // chain of runs.
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable,100);
    }
    @Override
    public void onResume() {

        super.onResume();
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable,100);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop, and with it the held-volume repeat, whenever the fragment leaves the
        // foreground. Each later callback removes it again, which does nothing if no run is
        // pending.
        myHandler.removeCallbacks(timeUpdaterRunnable);

    }
    @Override
    public void onStop() {
        super.onStop();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }

}
