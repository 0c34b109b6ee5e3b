/*
 * Shows and edits the output settings of the currently selected DSP channel in Global.madbit_io:
 * level in dB, delay in ms (also shown in cm), phase, mute, solo and the syncro flag. While the
 * fragment is started, a Handler runs a runnable every 100 ms that redraws the texts and
 * checkboxes from the channel data and drives auto-repeat for held +/- buttons. onTouch records
 * which button is held, RefreshScreen counts ticks and calls onClick again after a short hold, and
 * onClick changes one channel or all syncro-flagged channels, clamps the values and then calls
 * send_preset.
 */
package com.galnebex.madbitdspplayer;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Registered as both click and touch listener: clicks apply one step each, touches only track
 * whether a +/- button is held.
 */
public class OutputsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Widget references stay null when the inflated layout lacks that id, and every use is guarded
     * with a null check.
     */
    private CheckBox ch_mute, ch_phase180, ch_solo, ch_syncro;
    private Button btn_level_m, btn_level_p, btn_delay_m, btn_delay_p;
    private TextView tw_level, tw_delay_ms, tw_delay_cm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the Fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_outputs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // CheckBoxes
        ch_phase180 = view.findViewById(R.id.ch_phase180);
        ch_mute = view. findViewById(R.id. ch_mute);
        ch_solo = view.findViewById(R.id. ch_solo);
        // The null checks let layout variants leave out any of these widgets without crashing.
        if( ch_phase180!=null ) ch_phase180.setOnClickListener(this);
        if( ch_mute!=null ) ch_mute.setOnClickListener(this);
        if( ch_solo!=null ) ch_solo.setOnClickListener(this);

        // Buttons
        btn_level_m = view.findViewById(R.id. btn_level_m);
        if( btn_level_m!=null ) {
            btn_level_m.setOnClickListener(this);
            // The touch listener only records the held button for auto-repeat, while the click
            // listener performs the actual step.
            btn_level_m.setOnTouchListener(this);
        }
        btn_level_p = view.findViewById(R.id. btn_level_p);
        if( btn_level_p!=null ) {
            btn_level_p.setOnClickListener(this);
            btn_level_p.setOnTouchListener(this);
        }
        btn_delay_m = view. findViewById(R.id. btn_delay_m);
        if( btn_delay_m!=null ) {
            btn_delay_m.setOnClickListener(this);
            btn_delay_m.setOnTouchListener(this);
        }
        btn_delay_p = view.findViewById(R.id. btn_delay_p);
        if( btn_delay_p!=null ) {
            btn_delay_p.setOnClickListener(this);
            btn_delay_p.setOnTouchListener(this);
        }

        // TextViews
        tw_level = view. findViewById(R.id. tw_level);
        tw_delay_ms = view.findViewById(R.id.tw_delay_ms);
        tw_delay_cm = view. findViewById(R.id.tw_delay_cm);

        // Syncro Checkbox
        ch_syncro = view. findViewById(R.id.ch_syncro);
        if( ch_syncro!=null ) ch_syncro.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing before posting keeps a single queued runnable when onStart and onResume both
        // run, so the refresh rate and auto-repeat speed are not doubled.
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the runnable runs on that thread and may touch views.
     */
    private Handler myHandler = new Handler();
    private Runnable timeUpdaterRunnable = new Runnable() {
        @Override
        public void run() {

            // Refresh Screen
            RefreshScreen();

            // Re-posting itself makes a 100 ms loop that runs until one of the lifecycle callbacks
            // removes it.
            myHandler.postDelayed(this, 100);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every teardown callback removes the runnable, and removing one that is not queued does
        // nothing, so any order of these callbacks stops the loop.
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

    public void RefreshScreen() {
        RefreshScreenText();
        RefreshScreenCheckBoxes();

        // The counter resets on the first tick after btn_touch is cleared, so the click delivered
        // on release still sees the last count.
        if( btn_touch==null ) auto_repeat_timer = 0;
        else {
            // The check happens before the increment, so a hold repeats from the tick where the
            // count is 6, about 0.7 s after the press, and then on each 100 ms tick.
            if( auto_repeat_timer>5 ) {
                Log.i("auto_repeat_timer", "2");
                onClick(btn_touch);
            }
            auto_repeat_timer++;
        }


    }

    private void RefreshScreenText() {

        // The same guards appear in all three methods that read the current channel: no IO object,
        // an index outside 0..channels_count-1 or a null slot skips the work.
        if( Global.madbit_io==null ) return;
        if( Global.madbit_io.current_channel < 0 ||
                Global.madbit_io.current_channel>=MadbitIO.channels_count ) return;
        DSPChannel channel = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if( channel==null ) return;

        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        if( tw_level!=null ) tw_level.setText(String.format("Уровень %.2fдБ",channel.level));

        if( tw_delay_ms!=null ) tw_delay_ms.setText(String.format("Задержка %.2fмс",channel.delay_ms));
        // For example, 1.00 ms is shown as 33.1 cm.
        if( tw_delay_cm!=null ) tw_delay_cm.setText(String.format("%.1fсм",delay_from_ms_to_cm(channel.delay_ms)));

    }

    private void RefreshScreenCheckBoxes() {

        if( Global.madbit_io==null ) return;
        if( Global.madbit_io.current_channel < 0 ||
                Global.madbit_io.current_channel>=MadbitIO.channels_count ) return;
        DSPChannel channel = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if( channel==null ) return;

        // Checkboxes are overwritten from channel data on every tick, so channel data, not the
        // widget state, decides what is shown.
        if( ch_phase180!=null ) ch_phase180.setChecked(channel.phase180);
        if( ch_mute!=null ) ch_mute.setChecked(channel.mute);
        if( ch_solo!=null ) ch_solo.setChecked(channel.solo);
        if( ch_syncro!=null ) ch_syncro.setChecked(channel.syncro_delay_level);
    }

    @Override
    public void onClick(View v) {
        if( Global.madbit_io==null ) return;
        if( Global.madbit_io.current_channel < 0 ||
                Global.madbit_io.current_channel>=MadbitIO.channels_count ) return;
        DSPChannel channel = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if( channel==null ) return;


        int i;
        // One sample at 44.1 kHz is 1/44100 s, so each normal press moves the delay by one sample.
        float delta=0.022675738f; // один отсчёт при 44.1 кГц, мс
        float delta_level=0.25f;
        float max;
        int max_i;
        // syncro is read before the switch because the ch_syncro case flips this flag, and the
        // mute and phase cases need the value from before the click.
        boolean syncro = channel.syncro_delay_level;
        // max_i starts as the current channel, so the limit toast names it if no synced channel
        // sets the extreme.
        max_i = Global.madbit_io.current_channel;

        boolean adaptive=false;
        // After 30 ticks of holding, the step grows to 1 ms or 1 dB. It is applied only when the
        // count is a multiple of 3: at 31 and 32 the method returns, and at 33 it acts.
        if( auto_repeat_timer>30 ) {
            Log.i("onClick", "адаптивный шаг");
            if( (auto_repeat_timer%3)!=0 ) return; // уменьшаем частоту изменений
            adaptive=true;
            delta = 1.0f;
            delta_level = 1.0f;
        }

        switch(v.getId()) {
            case R.id.btn_level_m:
                // In syncro mode the lowest level among synced channels limits the step, and all
                // synced channels then move by the same amount so their offsets stay the same. For
                // example, levels -29.9 and -10 with a 0.25 step give a step of 0.1 and end at -30
                // and -10.1.
                if( channel.syncro_delay_level ) {
                    max = 100.0f;
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level ) {
                        if( max > Global.madbit_io.channels[i].level ) {
                            max = Global.madbit_io.channels[i].level;
                            max_i = i;
                        }
                    }
                    if( (max-delta_level) < -30.0f ) {
                        delta_level = StrictMath.abs(-30.0f - max);
                        Global.madbit_io.Toast("Предел уровня. Канал "+Integer.toString(1+max_i));
                    }
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level )
                        Global.madbit_io.channels[i].level -= delta_level;
                }
                else {
                    // The cast truncates toward zero, so in adaptive mode -3.75 becomes -3 and
                    // then -4: coarse steps land on whole dB.
                    if( adaptive ) channel.level = (int)channel.level;
                    channel.level -= delta_level;
                    if (channel.level < -30.0f) channel.level = -30.0f;
                }
                break;
            case R.id.btn_level_p:
                if( channel.syncro_delay_level ) {
                    max = -100.0f;
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level ) {
                        if( max < Global.madbit_io.channels[i].level ) {
                            max = Global.madbit_io.channels[i].level;
                            max_i = i;
                        }
                    }
                    // The highest synced level limits the upward step at 0 dB. If it is already 0,
                    // the step becomes 0 and only the toast appears.
                    if( (max+delta_level) > 0.0f ) {
                        delta_level = StrictMath.abs(0.0f - max);
                        Global.madbit_io.Toast("Предел уровня. Канал "+Integer.toString(1+max_i));
                    }
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level )
                        Global.madbit_io.channels[i].level += delta_level;
                }
                else {
                    if( adaptive ) channel.level = (int)channel.level;
                    channel.level += delta_level;
                    if (channel.level > 0.0f) channel.level = 0.0f;
                }
                break;
            case R.id.btn_delay_p:
                if( channel.syncro_delay_level ) {
                    max = -100.0f;
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level ) {
                        if( max < Global.madbit_io.channels[i].delay_ms ) {
                            max = Global.madbit_io.channels[i].delay_ms;
                            max_i = i;
                        }
                    }
                    // The largest synced delay caps the step, so that channel lands exactly on 20
                    // ms.
                    if( (max+delta) > 20.0f ) {
                        delta = 20.0f - max;
                        Global.madbit_io.Toast("Предел задержки. Канал "+Integer.toString(1+max_i));
                    }
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level )
                        Global.madbit_io.channels[i].delay_ms += delta;
                }
                else {
                    // For example, 3.4 ms truncates to 3 and then becomes 4.0 ms in adaptive mode.
                    if( adaptive ) channel.delay_ms = (int)channel.delay_ms;
                    channel.delay_ms += delta;
                    if (channel.delay_ms > 20.0f) channel.delay_ms = 20.0f;
                }
                break;
            case R.id.btn_delay_m:
                if( channel.syncro_delay_level ) {
                    max = 100.0f;
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level ) {
                        if( max > Global.madbit_io.channels[i].delay_ms ) {
                            max = Global.madbit_io.channels[i].delay_ms;
                            max_i = i;
                        }
                    }
                    // The step shrinks to the smallest synced delay, which brings that channel to
                    // exactly 0 ms.
                    if( (max-delta) < 0.0f ) {
                        delta = max;
                        Global.madbit_io.Toast("Предел задержки. Канал "+Integer.toString(1+max_i));
                    }
                    for(i=0;i< MadbitIO.channels_count;++i) if( Global.madbit_io.channels[i].syncro_delay_level )
                        Global.madbit_io.channels[i].delay_ms -= delta;
                }
                else {
                    if( adaptive ) channel.delay_ms = (int)channel.delay_ms;
                    channel.delay_ms -= delta;
                    if (channel.delay_ms < 0.0f) channel.delay_ms = 0.0f;
                }
                break;
            case R.id.ch_solo:
                channel.solo = ch_solo.isChecked();
                break;
            case R.id.ch_mute:
                // The current channel takes the checkbox state. In syncro mode every other synced
                // channel has its mute flag inverted rather than copied.
                for(i=0;i< MadbitIO.channels_count;++i) {
                    if( i==Global.madbit_io.current_channel )
                        channel.mute = ch_mute.isChecked();
                    else if( syncro && Global.madbit_io.channels[i].syncro_delay_level )
                        Global.madbit_io.channels[i].mute = !Global.madbit_io.channels[i].mute;
                }
                break;
            case R.id.ch_phase180:
                for(i=0;i<MadbitIO.channels_count;++i) {
                    if( i==Global.madbit_io.current_channel )
                        channel.phase180 = ch_phase180.isChecked();
                    else if( syncro && Global.madbit_io.channels[i].syncro_delay_level )
                        Global.madbit_io.channels[i].phase180 = !Global.madbit_io.channels[i].phase180;
                }
                break;
            case R.id.ch_syncro:
                // The flag is toggled from channel data, not read from the checkbox, and the next
                // tick sets the checkbox to match.
                channel.syncro_delay_level = !channel.syncro_delay_level;
                break;
        }
        // Runs after every click that passes the guards, including ids not handled by the switch
        // and adaptive ticks that change nothing.
        Global.madbit_io.send_preset();
        Log.i("send_preset","OUT1");
    }


    /**
     * Non-null while a finger is down or moving on one of the four +/- buttons, and read on every
     * refresh tick to drive auto-repeat.
     */
    private Button btn_touch = null;
    private int auto_repeat_timer=0;
    @Override
    public boolean onTouch(View v, MotionEvent m) {
        // evt <- { ACTION_DOWN, ACTION_MOVE }

        if( m.getAction() == MotionEvent.ACTION_DOWN || m.getAction() == MotionEvent.ACTION_MOVE ) {
            // The cast holds because only the four Button fields register this listener.
            btn_touch = (Button)v;
            Log.i("onTouch","DOWN/MOVE");
        }
        else {
            btn_touch = null;
            Log.i("onTouch","ACTION "+Integer.toString(m.getAction()));
        }
        // Returning false lets the default handling continue, so the click still fires on release.
        return false; // конечно false - не мешаем on_click'у
    }

    float delay_from_ms_to_cm(float delay_ms) {

        // 33.1 cm per ms equals 331 m/s, so the 20 ms delay limit corresponds to 662 cm.
        return delay_ms*33.1f; // скорость звука
    }
}
