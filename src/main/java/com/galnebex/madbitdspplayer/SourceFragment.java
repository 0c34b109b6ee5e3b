/*
 * Shows which digital and analog inputs feed the currently selected DSP channel, and lets the user
 * edit them and the current preset's name. A 100 ms Handler tick copies the channel's source flags
 * and the preset name from Global.madbit_io into the views. A checkbox click writes the new flag
 * into the channel and sends the whole preset with send_preset. The name field cannot take focus
 * until it is touched, and the tick leaves its text alone while it has focus, so typing is not
 * overwritten; pressing Enter stores the name and sends the preset.
 */
package com.galnebex.madbitdspplayer;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

public class SourceFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_source, container, false);
    }

    CheckBox check_dig_l, check_dig_r;
    CheckBox check_analog_1, check_analog_2, check_analog_3;
    CheckBox check_analog_4, check_analog_5, check_analog_6;

    /**
     * Posted from onStart and onResume after any pending run is removed, and removed from onPause
     * onward, so only one chain runs while the fragment is visible.
     */
    private Handler myHandler = new Handler();
    private Runnable timeUpdaterRunnable = new Runnable() {
        @Override
        public void run() {
            RefreshScreen();
            myHandler.postDelayed(this, 100);
        }
    };

    EditText edPresetName;

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        check_dig_l= view.findViewById(R.id.check_dig_l);
        check_dig_r= view.findViewById(R.id.check_dig_r);
        check_analog_1= view.findViewById(R.id.check_analog_1);
        check_analog_2= view.findViewById(R.id.check_analog_2);
        check_analog_3= view.findViewById(R.id.check_analog_3);
        check_analog_4= view.findViewById(R.id.check_analog_4);
        check_analog_5= view.findViewById(R.id.check_analog_5);
        check_analog_6= view.findViewById(R.id.check_analog_6);

        if(check_dig_l!=null) check_dig_l.setOnClickListener(this);
        if(check_dig_r!=null) check_dig_r.setOnClickListener(this);

        if(check_analog_1!=null) check_analog_1.setOnClickListener(this);
        if(check_analog_2!=null) check_analog_2.setOnClickListener(this);
        if(check_analog_3!=null) check_analog_3.setOnClickListener(this);
        if(check_analog_4!=null) check_analog_4.setOnClickListener(this);
        if(check_analog_5!=null) check_analog_5.setOnClickListener(this);
        if(check_analog_6!=null) check_analog_6.setOnClickListener(this);


        edPresetName = view.findViewById(R.id.edPresetName);
        if(edPresetName!=null) edPresetName.setOnKeyListener(this);
        if(edPresetName!=null) edPresetName.setOnTouchListener(this);
        // Starting unfocusable keeps the field from grabbing focus and the keyboard on its own;
        // onTouch enables focus when the user taps it.
        if(edPresetName!=null) edPresetName.setFocusable(false);
        if(edPresetName!=null) edPresetName.setFocusableInTouchMode(false);
    }

    @Override
    public void onStart() {
        super.onStart();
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

    /**
     * Returns without drawing while no valid channel is selected. The checkboxes are reset from
     * the channel on every tick, so model changes made elsewhere show within about 100 ms;
     * setChecked does not go through onClick, so this sends nothing.
     */
    private void RefreshScreen() {
        if(Global.madbit_io==null) return;

        if(Global.madbit_io.current_channel < 0) return;
        if(Global.madbit_io.current_channel >= MadbitIO.channels_count) return;

        DSPChannel channel = Global.madbit_io.channels[Global.madbit_io.current_channel];

        if(channel==null) return;

        if(check_dig_l!=null) check_dig_l.setChecked(channel.source_dig_l);
        if(check_dig_r!=null) check_dig_r.setChecked(channel.source_dig_r);
        if(check_analog_1!=null) check_analog_1.setChecked(channel.source_analog_1);
        if(check_analog_2!=null) check_analog_2.setChecked(channel.source_analog_2);
        if(check_analog_3!=null) check_analog_3.setChecked(channel.source_analog_3);
        if(check_analog_4!=null) check_analog_4.setChecked(channel.source_analog_4);
        if(check_analog_5!=null) check_analog_5.setChecked(channel.source_analog_5);
        if(check_analog_6!=null) check_analog_6.setChecked(channel.source_analog_6);

        if(edPresetName!=null) {
            if(!edPresetName.isFocused()) edPresetName.setText(Global.madbit_io.current_preset_name);
        }
    }

    @Override
    public void onClick(View view) {
        // By the time a click arrives the checkbox has already toggled, so isChecked holds the new
        // state. Only the clicked box's flag changes, but the full preset is sent on every click,
        // even for a view that matches none of the boxes.
        if(Global.madbit_io==null) return;

        if(Global.madbit_io.current_channel < 0) return;
        if(Global.madbit_io.current_channel >= MadbitIO.channels_count) return;

        DSPChannel channel = Global.madbit_io.channels[Global.madbit_io.current_channel];

        if(channel==null) return;

        if(check_dig_l == view) channel.source_dig_l = check_dig_l.isChecked();
        if(check_dig_r == view) channel.source_dig_r = check_dig_r.isChecked();
        if(check_analog_1 == view) channel.source_analog_1 = check_analog_1.isChecked();
        if(check_analog_2 == view) channel.source_analog_2 = check_analog_2.isChecked();
        if(check_analog_3 == view) channel.source_analog_3 = check_analog_3.isChecked();
        if(check_analog_4 == view) channel.source_analog_4 = check_analog_4.isChecked();
        if(check_analog_5 == view) channel.source_analog_5 = check_analog_5.isChecked();
        if(check_analog_6 == view) channel.source_analog_6 = check_analog_6.isChecked();

        Global.madbit_io.send_preset();
        Log.i("send_preset", "src1");
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Returns false, so the EditText still handles every key. The key action is not tested, so
        // both the down and the up event of Enter run the block. current_preset_name is set before
        // send_preset so the sent preset carries the new name, and presets_names is updated
        // afterwards so the preset list shows it on its next tick.
        if(Global.madbit_io==null) return false;

        if(Global.madbit_io.current_preset < 0) return false;
        // Outside 0..MAX_PRESETS-1 the key is passed on unsaved, because the name is also written
        // into presets_names at that index.
        if(Global.madbit_io.current_preset >= Global.madbit_io.MAX_PRESETS) return false;

        if(i==KeyEvent.KEYCODE_ENTER) {
            Global.madbit_io.current_preset_name = ((EditText)view).getText().toString();
            Global.madbit_io.send_preset();
            Log.i("send_preset", "src2");
            Global.madbit_io.presets_names[Global.madbit_io.current_preset] = ((EditText)view).getText().toString();
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Makes the field focusable on its first touch; returning false then lets the EditText
        // take focus and open the keyboard as usual.
        edPresetName.setFocusable(true);
        edPresetName.setFocusableInTouchMode(true);

        return false;
    }
}
