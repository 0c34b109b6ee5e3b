/*
 * Drives the main remote-control screen: a preset list, a master volume slider with step buttons,
 * subwoofer and input source controls, and a button into the DSP screen. User actions become
 * commands sent through Global.madbit_io. A Handler tick every 100 ms reads the device state kept
 * in Global.madbit_io and redraws only the parts whose cached old_* copy differs. The same tick
 * repeats a held volume button by calling onClick while btn_touch is set. The tick runs from
 * onStart/onResume until onPause, and each start first removes any pending post so only one chain
 * runs.
 */
package com.galnebex.madbitdspplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class RUXFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnTouchListener, View.OnClickListener,
        ListView.OnItemClickListener, ListView.OnItemLongClickListener{
    /**
     * Inflates fragment_rux without attaching it; the views are wired later, in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rux, container, false);
    }

    /**
     * Menu item ids for the preset context menu, dispatched in onContextItemSelected: IDM_A
     * copies, IDM_B pastes and IDM_C clears the copy buffer.
     */
    public static final int IDM_A = 101;
    public static final int IDM_B = 102;
    public static final int IDM_C = 103;

    ListView list_presets;
    SeekBar seek_volume;
    private ImageButton btn_volp, btn_volm;
    private View btn_touch = null;
    TextView tw_volume, tw_source, tw_sub;
    Button btn_sub_p, btn_sub_m;
    ImageView player_online;
    private Button button_dsp;
    /**
     * Command code that onProgressChanged sends with a one-byte attenuation payload.
     */
    private final byte PROTOCOL_CMD_RUX_SET_VOLUME = 40;

    /**
     * Cached last-drawn values. Starting at 1000 makes the first RefreshScreen redraw every field
     * unless the device value is itself 1000. old_preset also decides which row getView
     * highlights.
     */
    private int old_volume = 1000, old_sub_volume = 1000, old_source = 1000, old_preset = 1000;
    /**
     * Last preset names seen, compared with equals in RefreshScreen. They start as null, so any
     * non-null device name triggers the first list rebuild.
     */
    private String old_presets_names[] = new String[Global.madbit_io.MAX_PRESETS];
    myAdapter adapter;

    private String source_names[] = { "Аналог", "Плеер", "USB audio", "Цифра", "Bluetooth" };

    /**
     * Set when the hidden DSP mode is switched on, so the next tick rebuilds the list and the rows
     * redraw with visible checkboxes.
     */
    private boolean need_refresh_check_boxes = false;

    /**
     * Wires each view the layout provides and skips any that findViewById does not find. The
     * adapter wraps UIListPresets itself, so later edits to that list appear after
     * notifyDataSetChanged.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        int i;

        // Eight numbered placeholders fill the list until the names arrive from the device. A view
        // made again for this fragment keeps the rows it has.
        if(UIListPresets.isEmpty())
            for(i = 0; i<Global.madbit_io.MAX_PRESETS; i++)
                UIListPresets.add((i+1) + ".");

        ListView list_presets = getView().findViewById(R.id.list_presets);
        if(list_presets==null) return;

        adapter = new myAdapter(getView().getContext(), android.R.layout.simple_list_item_1, UIListPresets);

        list_presets.setOnItemClickListener(this);
        registerForContextMenu(list_presets);
        list_presets.setAdapter(adapter);

        tw_volume = view.findViewById(R.id.tw_volume);

        seek_volume = view.findViewById(R.id.seek_volume);
        if(seek_volume!=null) seek_volume.setOnSeekBarChangeListener(this);

        tw_source = view.findViewById(R.id.tw_source);
        if(tw_source!=null) tw_source.setOnClickListener(this);

        tw_sub = view.findViewById(R.id.tw_sub);
        if(tw_sub!=null) tw_sub.setOnClickListener(this);

        btn_sub_p = view.findViewById(R.id.btn_sub_p);
        if(btn_sub_p!=null) btn_sub_p.setOnClickListener(this);

        btn_sub_m = view.findViewById(R.id.btn_sub_m);
        if(btn_sub_m!=null) btn_sub_m.setOnClickListener(this);

        btn_volp = view.findViewById(R.id.btn_volp_rux);
        if(btn_volp!=null) btn_volp.setOnTouchListener(this);

        btn_volm = view.findViewById(R.id.btn_volm_rux);
        if(btn_volm!=null) btn_volm.setOnTouchListener(this);

        // The DSP button shows only when DSP mode is on; INVISIBLE keeps its space in the layout.
        button_dsp = view.findViewById(R.id.button_dsp);
        if(button_dsp!=null) {
            button_dsp.setOnClickListener(this);
            if(Global.madbit_io.isDSP_enabled) {
                button_dsp.setVisibility(View.VISIBLE);
            }
            else {
                button_dsp.setVisibility(View.INVISIBLE);
            }
        }

        player_online = view.findViewById(R.id.player_online1);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // There is no menu until DSP mode is on and the presets have been read from the device.
        // Labels use 1-based numbers, so current_preset 0 reads as 1.
        if(!Global.madbit_io.isDSP_enabled) return;
        if(!Global.madbit_io.preset_readed) return;

        super.onCreateContextMenu(menu, v, menuInfo);

        // An empty copy buffer offers copying the current preset; a filled buffer offers pasting
        // it over the current preset or clearing the buffer.
        if(Global.madbit_io.copy_preset.isEmpty()) {
            menu.add(0, IDM_A, 0, "Копировать пресет " + (Global.madbit_io.current_preset + 1));
        } else {
            menu.add(0, IDM_B, 0, "Вставить пресет " + (Global.madbit_io.copy_preset.get_num_preset() + 1) + " вместо " + (Global.madbit_io.current_preset + 1));
            menu.add(0, IDM_C, 0, "Очистить буфер копирования");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case IDM_A:
                Global.madbit_io.copy_preset.Copy();
                return true;
            case IDM_B:
                Global.madbit_io.copy_preset.Paste();
                return true;
            case IDM_C:
                Global.madbit_io.copy_preset.Clear();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Only user drags send anything; progress set by RefreshScreen arrives with fromUser false and
     * is ignored, so redraws never echo back to the device. Progress maps to dB as progress - 60,
     * and the device gets the attenuation as a positive byte: progress 40 gives -20 dB and payload
     * 20. Nothing is sent until the volume has been read from the device.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int volume;

        if(!fromUser) return;

        if(seekBar==seek_volume) {
            if (!Global.madbit_io.volume_readed) return;

            volume = progress - 60;

            if (Global.madbit_io == null) return;
            // Stored before sending, so the next RefreshScreen sees no change and does not move
            // the slider back.
            Global.madbit_io.master_volume = volume;

            byte[] volume_buf = new byte[1];
            volume_buf[0] = (byte) (0 - volume);

            Global.madbit_io.sendData(PROTOCOL_CMD_RUX_SET_VOLUME, volume_buf);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    /**
     * Builds each preset row from preset_item, with a checkbox that enables or disables that
     * preset on the device and a highlight on the current preset.
     */
    private class myAdapter extends ArrayAdapter<String> implements CompoundButton.OnCheckedChangeListener {
        myAdapter(Context context, int textViewResourceId, ArrayList<String> objects){
            super(context,textViewResourceId, objects);
        }

        // convertView не используется
        public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Inflates a fresh row every time. The checked state is set before the listener is
            // attached, so drawing a row never sends an enable or disable command. Row 0's
            // checkbox is disabled, and checkboxes are hidden unless DSP mode is on.
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.preset_item, parent, false);

            CheckBox ch = view.findViewById(R.id.ch_preset);
            Button btn_copy = view.findViewById(R.id.btn_copy);
            if(position>=0 && position<Global.madbit_io.MAX_PRESETS) ch.setChecked(Global.madbit_io.presets_enabled[position]);
            if(position==0) ch.setEnabled(false);
            if(Global.madbit_io.isDSP_enabled) {
                ch.setVisibility(View.VISIBLE);
            }
            else {
                ch.setVisibility(View.INVISIBLE);
            }
            ch.setOnCheckedChangeListener(this);
            // номер пресета хранится в цвете текста, его читает onCheckedChanged
            ch.setTextColor(position);

            TextView textView = view.findViewById(R.id.tw_preset);
            LinearLayout llColors = view.findViewById(R.id.llColors);

            // These bounds and null checks come after the checkbox setup, so such a row still has
            // a working checkbox but no text.
            if(position>=getCount()) return view;

            String str = getItem(position);

            if(str==null) return view;

            textView.setText(str);
            // Rows are compared with old_preset, the cached current preset, which RefreshScreen
            // updates just before calling notifyDataSetChanged.
            if(position==old_preset) {
                llColors.setBackgroundColor(0xff303f9f);
                btn_copy.setVisibility(View.INVISIBLE);
            } else {
                btn_copy.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * Reads the preset index back from the text color set in getView. Index 0 and anything at
         * or past MAX_PRESETS are dropped, so the first preset cannot be toggled. The local
         * enabled flag is updated before the command goes out.
         */
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int ch_preset = buttonView.getCurrentTextColor();

            if(ch_preset<=0) return;
            if(ch_preset>=Global.madbit_io.MAX_PRESETS) return;

            Global.madbit_io.presets_enabled[ch_preset] = isChecked;

            byte tmpBuf[] = new byte[1];
            tmpBuf[0] = (byte)ch_preset;

            if(isChecked) {
                // RUX_ENABLE_PRESET enables the preset and RUX_DISABLE_PRESET disables it. The
                // single payload byte is the preset index.
                Global.madbit_io.sendData(Global.madbit_io.PROTOCOL_CMD_RUX_ENABLE_PRESET, tmpBuf);
                Log.i("Preset", ch_preset + " ON");
            } else  {
                Global.madbit_io.sendData(Global.madbit_io.PROTOCOL_CMD_RUX_DISABLE_PRESET, tmpBuf);
                Log.i("Preset", ch_preset + " OFF");
            }

        }
    }

    ArrayList<String> UIListPresets = new ArrayList<String>();

    private Handler myHandler = new Handler();
    /**
     * Each run redraws, reposts itself for 100 ms later and then, while a volume button is held,
     * clicks it again. A held button therefore steps about ten times a second.
     */
    private Runnable timeUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            RefreshScreen();
            myHandler.postDelayed(this, 100);

            if(btn_touch!=null) onClick(btn_touch);
        }
    };

    /**
     * Each block compares a device value with its old_* cache and touches the views only on a
     * change. For example, master_volume -20 sets the label to -20дБ and the slider to 40.
     */
    private void RefreshScreen() {
        if(old_volume!= Global.madbit_io.master_volume) {
            old_volume = Global.madbit_io.master_volume;

            if(tw_volume!=null) tw_volume.setText(Integer.toString(old_volume) + "дБ");
            if(seek_volume!=null) seek_volume.setProgress(60+old_volume);
        }

        if(old_source!= Global.madbit_io.current_source) {
            old_source = Global.madbit_io.current_source;

            if(tw_source!=null) {
                // An out-of-range source returns from the whole method, so the subwoofer, preset,
                // status and list checks wait one tick. old_source is already stored, so the next
                // tick passes this block.
                if(old_source<0) return;
                if(old_source>=source_names.length) return;
                tw_source.setText("Источник: " + source_names[old_source]);
            }
        }

        if(old_sub_volume!=Global.madbit_io.sub_volume) {
            old_sub_volume =Global.madbit_io.sub_volume;

            if(tw_sub!=null) {
                // Positive levels get an explicit plus sign; zero and negative levels print as the
                // number is.
                if(old_sub_volume>0)
                    tw_sub.setText("Сабвуфер +" + old_sub_volume + "дБ");
                else
                    tw_sub.setText("Сабвуфер " + old_sub_volume + "дБ");
            }
        }

        if(old_preset!= Global.madbit_io.current_preset) {
            old_preset = Global.madbit_io.current_preset;
            if(adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        }

        // The player counts as online when either the Bluetooth or the USB link reports Connected;
        // a missing thread counts as not connected.
        if(player_online!=null) {
            boolean online = false;

            if(Global.madbit_io.bt_thread !=null) online |= Global.madbit_io.bt_thread.Connected;
            if(Global.madbit_io.usb_thread !=null) online |= Global.madbit_io.usb_thread.Connected;

            if(online)
                player_online.setImageResource(R.drawable.online);
            else player_online.setImageResource(R.drawable.offline);
        }

        // The one-shot flag is consumed here, so it forces exactly one rebuild.
        boolean need_reload = need_refresh_check_boxes;
        if(need_refresh_check_boxes) need_refresh_check_boxes = false;

        // Null names are skipped and keep their cached value, so a name going back to null does
        // not rebuild the list by itself.
        for(int i=0; i<Global.madbit_io.presets_names.length; i++) {
            if(Global.madbit_io.presets_names[i] !=null) {
                if(!Global.madbit_io.presets_names[i].equals(old_presets_names[i])) {
                    old_presets_names[i] = Global.madbit_io.presets_names[i];
                    need_reload = true;
                }
            }
        }

        if(!need_reload) return;

        // Rebuilds every row in place with 1-based numbers; a preset with no name shows only its
        // number, e.g. "3. ".
        UIListPresets.clear();
        for(int i = 0; i < Global.madbit_io.MAX_PRESETS; i++) {
            if(Global.madbit_io.presets_names[i] !=null)
                UIListPresets.add(((i+1) + ". " + Global.madbit_io.presets_names[i]));
            else UIListPresets.add(((i+1) + ". "));
        }
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Any action other than down or move, such as up or cancel, clears btn_touch and ends the
     * repeat. Returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int actionMasked = event.getAction();

        if(actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_MOVE) {
            // A tap can end before the next tick reads btn_touch, so the press steps at once.
            if(actionMasked == MotionEvent.ACTION_DOWN) onClick(v);
            btn_touch = v;
            Log.i("onTouch", "DOWN/MOVE");
        } else {
            btn_touch = null;
            Log.i("onTouch", "ACTION " + event.getAction());
        }

        return false;
    }


    /**
     * Counts consecutive taps on the subwoofer label while DSP mode is off; the tenth tap turns
     * DSP mode on.
     */
    private int dsp_enable_click_counter = 0;

    @Override
    public void onClick(View v) {
        // Subwoofer steps and source changes are single commands; their labels change only when
        // RefreshScreen sees new values in Global.madbit_io.
        if(v==btn_sub_p) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_RUX_INC_SUBWOOFER);
        else if(v==btn_sub_m) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_RUX_DEC_SUBWOOFER);
        else if(v==tw_source) Global.madbit_io.sendCMD(Global.madbit_io.PROTOCOL_CMD_RUX_INC_SOURCE);
        else {
            // Volume steps go through inc_volume/dec_volume, and they also run from the tick while
            // a button is held.
            if(v==btn_volp) Global.madbit_io.inc_volume();
            if(v==btn_volm) Global.madbit_io.dec_volume();
            if(v==button_dsp) startActivity(new Intent(Global.madbit_io.mainActivity, DSPActivity.class));
            // Any other view reaching this branch, including a repeated volume step, resets the
            // counter, so the ten taps must come in a row. Once DSP mode is on, tw_sub taps also
            // fall through to the reset.
            if(v==tw_sub && !Global.madbit_io.isDSP_enabled) {
                dsp_enable_click_counter ++;
                if(dsp_enable_click_counter == 10) {
                    Global.madbit_io.isDSP_enabled = true;
                    button_dsp.setVisibility(View.VISIBLE);
                    need_refresh_check_boxes = true;
                }
            } else dsp_enable_click_counter = 0;
        }
    }



    /**
     * Selects the tapped preset on the device; the row highlight moves only once current_preset
     * changes and RefreshScreen notices it.
     */
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long i) {
        // Only indices 0..7 are valid, and each fits the single payload byte of RUX_SET_PRESET.
        if(pos<0) return;
        if(pos>=Global.madbit_io.MAX_PRESETS) return;

        byte tmpBuf[] = new byte[1];
        tmpBuf[0] = (byte)pos;

        // The same SET_PRESET frame is sent three times in a row.
        Global.madbit_io.sendData(Global.madbit_io.PROTOCOL_CMD_RUX_SET_PRESET, tmpBuf);
        Global.madbit_io.sendData(Global.madbit_io.PROTOCOL_CMD_RUX_SET_PRESET, tmpBuf);
        Global.madbit_io.sendData(Global.madbit_io.PROTOCOL_CMD_RUX_SET_PRESET, tmpBuf);

        Log.i("Set preset", "" + pos);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("RUXlist", "longClick");
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps a single chain even when onStart and onResume both post.
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every later lifecycle step also removes the tick, so no redraw runs against a paused or
        // destroyed view.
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
