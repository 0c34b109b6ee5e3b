/*
 * Shows and edits the crossover settings (high-pass and low-pass cutoff, slope and type) of the
 * channel selected in Global.madbit_io. A Handler reruns RefreshScreen every 100 ms while the
 * fragment is started. Each run copies the channel's values into the seek bars, labels and text
 * fields, and redraws the response graph when a value has changed since the last draw. User edits
 * flow the other way: Enter in a frequency field, or a user-driven seek bar move, writes into the
 * DSPChannel, mirrors it to the paired odd channel when pairing is on, and calls send_preset. The
 * poller and the input handlers share the channel object and the cached old_* values.
 */
package com.galnebex.madbitdspplayer;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.Arrays;

public class XoverFragment extends Fragment implements View.OnKeyListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private Handler myHandler = new Handler();
    /**
     * The runnable reposts itself after each run, so one post starts a loop that lasts until
     * removeCallbacks is called.
     */
    private Runnable timeUpdaterRunnable = new Runnable()
    {
       public void run()
       {
           RefreshScreen();
           myHandler.postDelayed(this, 100);
       }
    };
    /**
     * Static, so the last refreshed channel is shared by every instance of this fragment. The
     * value -1 matches no channel and makes the next RefreshScreen treat the channel as newly
     * selected: it drops edit focus and reloads both frequency fields.
     */
    private static int old_channel=-1;
    /**
     * These hold the last values drawn on the graph. They start at -1 so the first poll finds a
     * difference whenever the channel holds non-negative values.
     */
    private int old_hpf_freq=-1;
    private int old_lpf_freq=-1;
    private int old_hpf_slope=-1;
    private int old_lpf_slope=-1;
    private int old_hpf_type=-1;
    private int old_lpf_type=-1;
    EditText ed_hpf_freq;
    EditText ed_lpf_freq;
    TextView text_hpf_slope;
    TextView text_lpf_type;
    TextView text_hpf_type;
    TextView text_lpf_slope;
    SeekBar seek_hpf_slope;
    SeekBar seek_lpf_slope;
    SeekBar seek_hpf_type;
    SeekBar seek_lpf_type;
    GraphView graphic;
    CheckBox ch_xover_pair;
    LinearLayout lay_xover_params;
    TextView txt_blocked;

    /**
     * Indexed by hpf_type and lpf_type after RefreshScreen clamps them to 0..2. Type 0 gets the
     * even-slope rule in onProgressChanged.
     */
    final String[] xover_types = {"Линквиц-Райли", "Бессель", "Баттерворт"};
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)
    {
        return inflater.inflate(R.layout.fragment_xover, container, false);
    }

    // Maps 10 Hz..20 kHz onto 0..100 with a quarter of the axis per decade
    private int scale_hz_to_graphic_x(int a)
    {
        // Clamps the input, then maps each decade linearly using integer division. So 100 Hz gives
        // 25, 1000 Hz gives 50, 10000 Hz gives 75 and 20000 Hz gives 75+25*9999/10099 = 99. The
        // top decade is stretched to 20100, so 20100 lands on 100.
        if(a < 10)    a = 10;
        if(a > 20100) a = 20100;
        if(a <= 100)    return 25*(a-10)/90;
        if(a >= 101 && a <= 1000)  return 25+25*(a-101)/899;
        if(a >= 1001 && a <= 10000)    return 50+25*(a-1001)/8999;
        if(a >= 10001)    return 75+25*(a-10001)/10099;
        return 0;
    }
    private boolean need_update_graphic()
    {
        if(Global.madbit_io==null) return false;
        if(Global.madbit_io.current_channel<0) return false;
        if(Global.madbit_io.current_channel>=MadbitIO.channels_count) return false;
        DSPChannel ch = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(ch==null) return false;
        // Only the first differing field is cached per call. When several values change together,
        // the following polls keep returning true until all six caches match, and each of those
        // polls redraws.
        if(ch.hpf_freq!=old_hpf_freq)
        {
            old_hpf_freq = ch.hpf_freq;
            return true;
        }
        if(ch.lpf_freq!=old_lpf_freq)
        {
            old_lpf_freq = ch.lpf_freq;
            return true;
        }
        if(ch.hpf_slope!=old_hpf_slope)
        {
            old_hpf_slope = ch.hpf_slope;
            return true;
        }
        if(ch.lpf_slope!=old_lpf_slope)
        {
            old_lpf_slope = ch.lpf_slope;
            return true;
        }
        if(ch.hpf_type!=old_hpf_type)
        {
            old_hpf_type = ch.hpf_type;
            return true;
        }
        if(ch.lpf_type!=old_lpf_type)
        {
            old_lpf_type = ch.lpf_type;
            return true;
        }
        return false;
    }
    private void update_graphic()
    {
        if(Global.madbit_io==null) return;
        if(Global.madbit_io.current_channel<0) return;
        if(Global.madbit_io.current_channel>=MadbitIO.channels_count) return;
        DSPChannel ch = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(ch==null) return;
        if(graphic==null) return;
        // Clears the old curve. One series is rebuilt from four points: the stopband end below the
        // HPF, the HPF cutoff, the LPF cutoff and the stopband end above the LPF.
        graphic.removeAllSeries();
        int hpf_freq = ch.hpf_freq;
        int lpf_freq = ch.lpf_freq;
        // Each slope step is 6 dB per octave, so the outer points sit one octave past each cutoff
        // at -6*slope dB. For example, hpf_freq 100 and hpf_slope 2 give a point at 50 Hz and -12
        // dB, plotted at x = 25*40/90 = 11.
        int hpf_freq_down = hpf_freq/2;
        int lpf_freq_up = lpf_freq * 2;
        int hpf_db = -6*ch.hpf_slope;
        int lpf_db = -6*ch.lpf_slope;
        // A 6 dB/oct slope would reach only -6 dB after one octave. Doubling the dB and going one
        // more octave keeps the same steepness but ends at -12 dB; for example, an HPF at 100 Hz
        // gives a point at 25 Hz, -12 dB.
        if(hpf_db==-6)
        {
            hpf_db*=2;
            hpf_freq_down/=2;
        }
        if(lpf_db==-6)
        {
            lpf_db*=2;
            lpf_freq_up*=2;
        }
        // Slope 0 means the filter is off, so the curve runs flat out to the graph edge (10 Hz or
        // 20100 Hz, x 0 or 100). Slopes above 2 give endpoints below -12 dB, which the fixed
        // viewport cuts off.
        if(hpf_db==0) hpf_freq_down=10;
        if(lpf_db==0) lpf_freq_up=20100;

        DataPoint [] points = new DataPoint[]
                        {
                            new DataPoint(scale_hz_to_graphic_x(hpf_freq_down), hpf_db),
                            new DataPoint(1+scale_hz_to_graphic_x(hpf_freq), 0),
                            new DataPoint(scale_hz_to_graphic_x(lpf_freq), 0),
                            new DataPoint(scale_hz_to_graphic_x(lpf_freq_up), lpf_db)
                        };
        // GraphView takes points only in ascending x. The HPF point sits 1 to the right of the HPF,
        // so it falls after the LPF point when the LPF is at or just above the HPF.
        Arrays.sort(points, EQFragment.BY_X);
        LineGraphSeries<DataPoint> series = new LineGraphSeries<>(points);
        series.setThickness(8);
        series.setDrawBackground(true);
        series.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        graphic.addSeries(series);
    }
    private void graphic_create()
    {
        // getView() already returns the inflated view here because graphic_create runs from
        // onViewCreated.
        graphic = getView().findViewById(R.id.graph);
        if(graphic==null) return;
        // Fixed bounds: x 0..100 matches scale_hz_to_graphic_x, and y -12..+6 dB holds the 0 dB
        // passband and the -12 dB endpoints.
        graphic.getViewport().setXAxisBoundsManual(true);
        graphic.getViewport().setYAxisBoundsManual(true);
        graphic.getViewport().setMinX(0);
        graphic.getViewport().setMaxX(100);
        graphic.getViewport().setMinY(-12);
        graphic.getViewport().setMaxY(6);
        // The five evenly spaced x labels fall at 0, 25, 50, 75 and 100, the decade marks of
        // scale_hz_to_graphic_x. The four y labels split -12..+6 into 6 dB steps.
        graphic.getGridLabelRenderer().setNumHorizontalLabels(5);
        graphic.getGridLabelRenderer().setNumVerticalLabels(4);
        graphic.getGridLabelRenderer().setHumanRounding(false);
        StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graphic);
        staticLabelsFormatter.setHorizontalLabels(new String[] {"10Гц", "100Гц", "1кГц", "10kГц", "20kГц"});
        staticLabelsFormatter.setVerticalLabels(new String[] {"-12дБ", "-6дБ", "0дБ", "+6дБ"});
        graphic.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);
        update_graphic();
    }
    private void unfocus_edits()
    {
        // Turning focusability off takes focus away from a focused field, and turning it back on
        // lets the user tap in again. Once a field is unfocused, RefreshScreen overwrites its text
        // with the channel value.
        if(ed_hpf_freq!=null) {ed_hpf_freq.setFocusable(false); ed_hpf_freq.setFocusableInTouchMode(false); ed_hpf_freq.setFocusable(true); ed_hpf_freq.setFocusableInTouchMode(true);}
        if(ed_lpf_freq!=null) {ed_lpf_freq.setFocusable(false); ed_lpf_freq.setFocusableInTouchMode(false); ed_lpf_freq.setFocusable(true); ed_lpf_freq.setFocusableInTouchMode(true);}
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        ch_xover_pair = view.findViewById(R.id.ch_xover_pair);
        if(ch_xover_pair!=null)
        {
            // Requires Global.madbit_io to exist when the view is created.
            ch_xover_pair.setChecked(Global.madbit_io.channel_xover_pair);
            ch_xover_pair.setOnCheckedChangeListener(this);
            old_channel=-1;
        }
        txt_blocked = view.findViewById(R.id.txt_blocked);
        lay_xover_params = view.findViewById(R.id.lay_xover_params);
        ed_hpf_freq = view.findViewById(R.id.ed_hpf_freq);
        ed_lpf_freq = view.findViewById(R.id.ed_lpf_freq);
        if(ed_hpf_freq!=null) ed_hpf_freq.setOnKeyListener(this);
        if(ed_lpf_freq!=null) ed_lpf_freq.setOnKeyListener(this);
        text_hpf_slope = view.findViewById(R.id.text_hpf_slope);
        text_lpf_slope = view.findViewById(R.id.text_lpf_slope);
        text_hpf_type = view.findViewById(R.id.text_hpf_type);
        text_lpf_type = view.findViewById(R.id.text_lpf_type);
        seek_hpf_slope = view.findViewById(R.id.seek_hpf_slope);
        seek_lpf_slope = view.findViewById(R.id.seek_lpf_slope);
        seek_hpf_type = view.findViewById(R.id.seek_hpf_type);
        seek_lpf_type = view.findViewById(R.id.seek_lpf_type);
        if(seek_hpf_slope!=null) seek_hpf_slope.setOnSeekBarChangeListener(this);
        if(seek_lpf_slope!=null) seek_lpf_slope.setOnSeekBarChangeListener(this);
        if(seek_hpf_type!=null) seek_hpf_type.setOnSeekBarChangeListener(this);
        if(seek_lpf_type!=null) seek_lpf_type.setOnSeekBarChangeListener(this);
        graphic_create();
    }

    @Override
    public void onStart(){
        super.onStart();
        //сбрасываем обработчик, если был
        myHandler.removeCallbacks(timeUpdaterRunnable);
        //стартуем обработчик
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }
    @Override
    public void onResume(){
        super.onResume();
        // onStart has already posted the runnable. Removing it before posting again leaves a
        // single 100 ms loop instead of two.
        myHandler.removeCallbacks(timeUpdaterRunnable);
        myHandler.postDelayed(timeUpdaterRunnable, 100);
    }
    @Override
    public void onPause(){
        super.onPause();
        // Every teardown callback from onPause onward removes the runnable, so no refresh runs
        // against a paused or destroyed view.
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    @Override
    public void onStop(){
        super.onStop();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
        myHandler.removeCallbacks(timeUpdaterRunnable);
    }
    private void RefreshScreen()
    {
        if(Global.madbit_io==null) return;
        if(Global.madbit_io.current_channel<0) return;
        if(Global.madbit_io.current_channel>=MadbitIO.channels_count) return;
        DSPChannel ch = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(ch==null) return;
        // Runs for odd channels in pair mode too; the panel is only made invisible, so its widgets
        // keep updating.
        update_pair_visible();
        if(need_update_graphic()) update_graphic();
        // On a channel switch, focus is dropped before the fields are refilled, so a half-typed
        // value from the previous channel is replaced.
        if(Global.madbit_io.current_channel!=old_channel) unfocus_edits();
        // These setProgress calls reach onProgressChanged with fromUser false, which returns at
        // once, so polling never sends a preset.
        if(seek_hpf_slope!=null) seek_hpf_slope.setProgress(ch.hpf_slope);
        if(seek_lpf_slope!=null) seek_lpf_slope.setProgress(ch.lpf_slope);
        if(seek_hpf_type!=null) seek_hpf_type.setProgress(ch.hpf_type);
        if(seek_lpf_type!=null) seek_lpf_type.setProgress(ch.lpf_type);
        // A focused field keeps what the user is typing unless the channel changed, so the 100 ms
        // poll does not overwrite input in progress.
        if(ed_hpf_freq!=null) if(!ed_hpf_freq.isFocused() || Global.madbit_io.current_channel!=old_channel) ed_hpf_freq.setText(Integer.toString(ch.hpf_freq));
        if(ed_lpf_freq!=null) if(!ed_lpf_freq.isFocused() || Global.madbit_io.current_channel!=old_channel) ed_lpf_freq.setText(Integer.toString(ch.lpf_freq));
        // Updated only after the checks above, because they compare against the previous channel.
        old_channel = Global.madbit_io.current_channel;
        if(text_hpf_slope !=null)
        {
            // Each slope step is 6 dB/oct, so slope 4 shows 24; slope 0 shows the off text.
            if(ch.hpf_slope==0) text_hpf_slope.setText("Выключен");
            else text_hpf_slope.setText((6*ch.hpf_slope) + "дБ/окт");
        }
        if(text_lpf_slope !=null)
        {
            if(ch.lpf_slope==0) text_lpf_slope.setText("Выключен");
            else text_lpf_slope.setText((6*ch.lpf_slope) + "дБ/окт");
        }
        if(text_hpf_type !=null)
        {
            int t = ch.hpf_type;
            // Clamped so an out-of-range type value cannot index past xover_types.
            if(t<0)t=0;
            if(t>2)t=2;
            text_hpf_type.setText(xover_types[t]);
         }
        if(text_lpf_type !=null)
        {
            int t = ch.lpf_type;
            if(t<0)t=0;
            if(t>2)t=2;
            text_lpf_type.setText(xover_types[t]);
        }
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if(Global.madbit_io==null) return false;
        if(Global.madbit_io.current_channel<0) return false;
        if(Global.madbit_io.current_channel>=MadbitIO.channels_count) return false;
        DSPChannel ch = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(ch==null) return false;
        // Only Enter commits a value. Other keys return false, so the EditText handles them as
        // usual.
        if(keyCode==KeyEvent.KEYCODE_ENTER)
        {
                int val;
                // Text that is not an int (empty, or too large for int) is consumed and ignored,
                // and the channel is left unchanged.
                try {val = Integer.valueOf(((EditText) v).getText().toString());} catch (NumberFormatException e) {return true;}
                // Clamped to 10..20000 Hz: 5 becomes 10 and 30000 becomes 20000.
                if (val > 20000) val = 20000;
                if (val < 10) val = 10;
                if (v == ed_hpf_freq)
                {
                    // The HPF may equal the LPF but not exceed it. A rejected value shows a toast
                    // and returns before anything is copied or sent.
                    if (val > ch.lpf_freq) {Global.madbit_io.Toast("Ошибка. Срез снизу больше среза сверху!");return true;}
                    ch.hpf_freq = val;
                    update_graphic();
                }
                if (v == ed_lpf_freq)
                {
                    if (val < ch.hpf_freq) {Global.madbit_io.Toast("Ошибка. Срез сверху меньше среза снизу!");return true;}
                    ch.lpf_freq = val;
                    update_graphic();
                }
            // Copies to the partner channel before send_preset, so that channel already holds the
            // new values when the preset is sent.
            copy_pair_parameters();
            Global.madbit_io.send_preset();
            Log.i("send_preset", "X1");
            // Returning false leaves the Enter event to default handling.
            return false;
        }
        return false;
    }
    @Override public void onClick(View v) {}
    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
    @Override
    public void onProgressChanged(SeekBar seek_bar, int progress, boolean fromUser)
    {
        // Ignores the setProgress calls made by RefreshScreen.
        if(!fromUser) return;
        if(Global.madbit_io==null) return;
        if(Global.madbit_io.current_channel<0) return;
        if(Global.madbit_io.current_channel>=MadbitIO.channels_count) return;
        DSPChannel ch = Global.madbit_io.channels[Global.madbit_io.current_channel];
        if(ch==null) return;
        // Drops focus so the next poll refills the frequency fields from the channel.
        unfocus_edits();
        // The progress value is stored directly as a slope step count or a type index.
        if(seek_bar==seek_hpf_slope) ch.hpf_slope=seek_bar.getProgress();
        if(seek_bar==seek_lpf_slope) ch.lpf_slope=seek_bar.getProgress();
        if(seek_bar==seek_hpf_type) ch.hpf_type=seek_bar.getProgress();
        if(seek_bar==seek_lpf_type) ch.lpf_type=seek_bar.getProgress();
        // Linkwitz-Riley needs an even slope
        if(ch.hpf_type==0)
        {
            // Odd slopes round up: 3 becomes 4, turning 18 into 24 dB/oct. The rounding runs for
            // both filters on any bar move, and the bar shows the rounded value after the next
            // poll.
            int p = ch.hpf_slope;
            if (p % 2 == 1) p++;
            ch.hpf_slope = p;
        }
        if(ch.lpf_type==0)
        {
            int p = ch.lpf_slope;
            if (p % 2 == 1) p++;
            ch.lpf_slope = p;
        }
        copy_pair_parameters();
        Global.madbit_io.send_preset();
        Log.i("send_preset", "X2");
        update_graphic();
    }
    private void copy_pair_parameters()
    {
        // Copies only in pair mode and only when an even channel is edited. All six values go to
        // the next index, so channel 2 is copied to channel 3. The channels array therefore needs
        // an element after each even channel that is edited.
        if(!Global.madbit_io.channel_xover_pair) return;
        if(Global.madbit_io.current_channel%2!=0) return;
        DSPChannel src = Global.madbit_io.channels[Global.madbit_io.current_channel];
        DSPChannel dst = Global.madbit_io.channels[Global.madbit_io.current_channel+1];
        if(src==null) return;
        if(dst==null) return;
        dst.hpf_freq  = src.hpf_freq;
        dst.hpf_slope = src.hpf_slope;
        dst.hpf_type  = src.hpf_type;
        dst.lpf_freq  = src.lpf_freq;
        dst.lpf_slope = src.lpf_slope;
        dst.lpf_type  = src.lpf_type;
    }
    private void update_pair_visible()
    {
        if(Global.madbit_io.channel_xover_pair)
        {
            // In pair mode an odd channel's settings come from its even partner, so the panel is
            // hidden and the notice shown. INVISIBLE keeps the panel's space in the layout.
            if(Global.madbit_io.current_channel%2==0)
            {
                if(txt_blocked!=null) txt_blocked.setVisibility(View.GONE);
                if(lay_xover_params!=null) lay_xover_params.setVisibility(View.VISIBLE);
            }
            else
            {
                if(txt_blocked!=null)
                {
                    txt_blocked.setVisibility(View.VISIBLE);
                    txt_blocked.setText("Будут скопированы с Канала "+ Global.madbit_io.current_channel);
                }
                if(lay_xover_params!=null) lay_xover_params.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if(txt_blocked!=null) txt_blocked.setVisibility(View.GONE);
            if(lay_xover_params!=null) lay_xover_params.setVisibility(View.VISIBLE);
        }

    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Resetting old_channel makes the next poll treat the channel as new: it drops focus and
        // reloads the frequency fields.
        Global.madbit_io.channel_xover_pair = isChecked;
        old_channel = -1;
    }
}
